/*
 * Streams one URL into a named file in a directory through a .part file, and by default wraps the
 * output in Encryption.encryptOutputStream. The encrypt choice is read when downloadFile is
 * called, so a later setMustNotEncrypt does not change a download already requested. The task
 * starts immediately through startTask, reports progress through copyStream, and completes with a
 * null Void result.
 */
package com.zenratra.keosklib.download;

import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads a file into a directory. The file is stored encrypted (see util.Encryption) unless
 * setMustNotEncrypt(true) was called before the download (audio, video and pdf files, which are
 * handed to other apps). The file appears under its name only when it is complete.
 */
public class FileDownloader extends AbstractGenericDownloader<Void> {

    private static final String LOG_TAG = FileDownloader.class.getSimpleName();

    private boolean mMustNotEncrypt = false;

    public FileDownloader() {
    }

    public void setMustNotEncrypt(boolean mustNotEncrypt) {
        mMustNotEncrypt = mustNotEncrypt;
    }

    public void downloadFile(final String url, DataDownloadListener<Void> listener, final File destinationDir, final String fileName) {
        // Captured now, so the setting in force at the call decides this download.
        final boolean encrypt = !mMustNotEncrypt;
        startTask(new DataDownloaderTask(listener) {
            @Override
            protected Void download() throws Exception {
                // A missing directory or name fails inside the task, so the listener gets an abort
                // instead of the caller getting an exception.
                if (destinationDir == null || fileName == null) {
                    throw new IOException("no destination for " + url);
                }
                // mkdirs returns false when the directory appeared meanwhile; the second exists
                // check accepts that case.
                if (!destinationDir.exists() && !destinationDir.mkdirs() && !destinationDir.exists()) {
                    throw new IOException("cannot create " + destinationDir);
                }
                File target = new File(destinationDir, fileName);
                File tmp = new File(destinationDir, fileName + ".part");
                Log.d(LOG_TAG, "download " + url + " to " + target + (encrypt ? " (encrypted)" : ""));
                HttpURLConnection connection = openConnection(url, null);
                try {
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(tmp);
                    if (encrypt) {
                        // copyStream counts the bytes read from the network, so progress reflects
                        // the download, not the encrypted size on disk.
                        out = Encryption.encryptOutputStream(out);
                    }
                    try {
                        copyStream(in, out, connection.getContentLength(), this);
                    } finally {
                        out.close();
                        in.close();
                    }
                    // The old file is deleted before the rename because File.renameTo may not
                    // replace an existing target.
                    if (target.exists() && !target.delete()) {
                        throw new IOException("cannot replace " + target);
                    }
                    if (!tmp.renameTo(target)) {
                        throw new IOException("cannot write " + target);
                    }
                } finally {
                    // A failed or cancelled download leaves no .part file behind; after a
                    // successful rename it no longer exists.
                    connection.disconnect();
                    if (tmp.exists()) {
                        tmp.delete();
                    }
                }
                // The listener's onDownloadComplete receives null as data; success is known
                // because no error message was stored.
                return null;
            }
        });
    }
}
