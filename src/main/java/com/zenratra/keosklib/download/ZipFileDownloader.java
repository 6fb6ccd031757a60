/*
 * Downloads a zip into a temporary file inside the destination directory and unpacks every entry
 * there, all within one task passed to startTask. The temporary file is deleted whatever happens,
 * and the written files are tracked so that a failed download, a cancel or a rejected entry
 * deletes them again. Each entry's path is checked against the directory's canonical path before
 * anything is written.
 */
package com.zenratra.keosklib.download;

import com.zenratra.keosklib.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a zip file (thumbnails, index images) and extracts all its entries into a directory.
 * If the download or the extraction fails, the extracted files are removed again, so the
 * directory stays empty and the download can be retried.
 */
public class ZipFileDownloader extends AbstractGenericDownloader<Void> {

    private static final String LOG_TAG = ZipFileDownloader.class.getSimpleName();
    /**
     * Kept inside the destination directory and removed in the finally block whether or not
     * extraction worked.
     */
    private static final String TEMP_ZIP_NAME = ".download.zip";

    public ZipFileDownloader() {
    }

    public void downloadAndExtract(final String url, DataDownloadListener<Void> listener, final File destinationDir) {
        startTask(new DataDownloaderTask(listener) {
            @Override
            protected Void download() throws Exception {
                if (destinationDir == null) {
                    throw new IOException("no destination for " + url);
                }
                // exists is checked again after a failed mkdirs, so a directory created by someone
                // else in the meantime still counts as success.
                if (!destinationDir.exists() && !destinationDir.mkdirs() && !destinationDir.exists()) {
                    throw new IOException("cannot create " + destinationDir);
                }
                File zipFile = new File(destinationDir, TEMP_ZIP_NAME);
                List<File> extracted = new ArrayList<File>();
                boolean success = false;
                try {
                    Log.d(LOG_TAG, "download " + url + " to " + destinationDir);
                    downloadToFile(url, zipFile, this);
                    extract(zipFile, destinationDir, extracted);
                    success = true;
                } finally {
                    // Runs on success and on failure; only on failure are the extracted files
                    // removed, and directories made for entries are not in the list and remain.
                    zipFile.delete();
                    if (!success) {
                        for (File file : extracted) {
                            file.delete();
                        }
                    }
                }
                return null;
            }

            private void extract(File zipFile, File destinationDir, List<File> extracted) throws IOException {
                // The trailing separator stops a sibling such as "/data/mag2" from passing as
                // inside "/data/mag".
                String destinationPath = destinationDir.getCanonicalPath() + File.separator;
                ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile));
                try {
                    ZipEntry entry;
                    byte[] buffer = new byte[8192];
                    while ((entry = zis.getNextEntry()) != null) {
                        // A cancel is only seen between entries, so an entry already being copied
                        // is finished first.
                        if (isCancelled()) {
                            throw new IOException("download cancelled");
                        }
                        File file = new File(destinationDir, entry.getName());
                        // An entry such as "../x" resolves outside the directory and stops the
                        // whole extraction, which then deletes the files already written.
                        if (!file.getCanonicalPath().startsWith(destinationPath)) {
                            throw new IOException("zip entry outside of the destination: " + entry.getName());
                        }
                        if (entry.isDirectory()) {
                            file.mkdirs();
                            continue;
                        }
                        File parent = file.getParentFile();
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs();
                        }
                        // Added before writing, so a partly written file is removed on failure
                        // too.
                        extracted.add(file);
                        OutputStream out = new FileOutputStream(file);
                        try {
                            int len;
                            // ZipInputStream.read returns -1 at the end of the current entry
                            // rather than the archive, so this loop copies exactly one entry.
                            while ((len = zis.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                            }
                        } finally {
                            out.close();
                        }
                    }
                } finally {
                    zis.close();
                }
            }
        });
    }

}
