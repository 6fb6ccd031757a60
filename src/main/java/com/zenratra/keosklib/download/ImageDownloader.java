/*
 * Puts images into ImageViews from a memory cache, a cache directory or the network, and can also
 * just fill the cache directory. downloadImage checks the memory cache on the caller's thread and
 * shows the loading drawable. It then starts a task whose download step calls load, which takes
 * the "file:" path, the direct network read when there is no cache directory, or the cached-file
 * path with its age check and fallback; decodeBytes then scales the image by the sample-size
 * settings. The task's listener stores the bitmap in memory and sets it only if the view still
 * maps to the same key in mImageViewKeys, so a reused view is not overwritten by a late result.
 */
package com.zenratra.keosklib.download;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.util.LruCache;
import android.widget.ImageView;

import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews. Network images are kept in the cache directory under the md5 hash
 * of their url (plus the file extension, if one is set) or under the cache file name the caller
 * gives; a url "file:name" loads the file name[.extension] from the cache directory without any
 * network access. Decoded bitmaps are kept in a memory cache if useMemoryCache is set.
 * Files are read through Encryption.decryptInputStream, so encrypted and plain files both work.
 * Without an ImageView, the image is only downloaded into the cache directory.
 */
public class ImageDownloader extends AbstractGenericDownloader<Bitmap> {

    private static final String LOG_TAG = ImageDownloader.class.getSimpleName();
    private static final String FILE_SCHEME = "file:";
    private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

    public interface SimpleImageDownloadListener {
        void onDownloadStarted();

        void onDownloadFinished(ImageView image);

        void onDownloadAborted(boolean cancelled, String errorMessage);
    }

    private final File mCacheDir;
    private final int mMaxCacheFileAgeDays;
    private final int mMaxImageSize;
    private final String mFileExtension;
    private final LruCache<String, Bitmap> mMemoryCache;
    /**
     * Holds the last requested key per view; weak keys let a view be collected while it is still
     * listed, and every read and write is done under a lock on the map itself.
     */
    private final Map<ImageView, String> mImageViewKeys = new WeakHashMap<ImageView, String>();

    /**
     * Sampling settings read by decodeBytes on every decode; 0 leaves the size to the max-size
     * check, or to no scaling when nothing else applies.
     */
    private int mInSampleSize = 0;
    private boolean mFitToSize = false;
    private int mReqWidth = 0;
    private int mReqHeight = 0;

    /**
     * @param useMemoryCache     keep decoded bitmaps in memory
     * @param cacheDir           directory of the cached image files (may be null: no file cache)
     * @param memoryCacheSize    number of bitmaps kept in memory
     * @param maxCacheFileAge    days after which a cached file is downloaded again (the old file
     *                           is still used if that fails); 0 or less: never
     * @param maxImageSize       decoded images are scaled down until no side is larger; -1: off
     * @param fileExtension      extension of the cache files, or null
     */
    public ImageDownloader(boolean useMemoryCache, File cacheDir, int memoryCacheSize, int maxCacheFileAge, int maxImageSize, String fileExtension) {
        mCacheDir = cacheDir;
        mMaxCacheFileAgeDays = maxCacheFileAge;
        mMaxImageSize = maxImageSize;
        mFileExtension = fileExtension;
        // A memoryCacheSize of 0 or less turns the memory cache off even if useMemoryCache is set;
        // every later use checks mMemoryCache for null.
        if (useMemoryCache && memoryCacheSize > 0) {
            mMemoryCache = new LruCache<String, Bitmap>(memoryCacheSize);
        } else {
            mMemoryCache = null;
        }
    }

    /**
     * Decodes images with the given sample size, or, with fitToSize, with the largest power of two
     * sample size that keeps the image at least reqWidth x reqHeight.
     */
    public void setInSampleSize(int sampleSize, boolean fitToSize, int reqWidth, int reqHeight) {
        // Only later decodes see these values, so set them before starting the downloads that
        // should use them.
        mInSampleSize = sampleSize;
        mFitToSize = fitToSize;
        mReqWidth = reqWidth;
        mReqHeight = reqHeight;
    }

    public void downloadImage(String url, ImageView imageView, Drawable loadingImage, Drawable errorImage,
                              SimpleImageDownloadListener listener, int threadPriority) {
        downloadImage(url, imageView, loadingImage, errorImage, listener, null, threadPriority);
    }

    public void downloadImage(final String url, final ImageView imageView, Drawable loadingImage, final Drawable errorImage,
                              final SimpleImageDownloadListener listener, final String cacheFileName, final int threadPriority) {
        // The memory-cache and view key joins url and cache file name, e.g. url "a" with name "b"
        // gives "a|b", so one url stored under two names gets two memory entries.
        final String key = cacheFileName != null ? url + "|" + cacheFileName : url;
        if (imageView != null) {
            synchronized (mImageViewKeys) {
                // Recorded before any early return, so a pending task for this view's previous key
                // stops matching and will not set its bitmap.
                mImageViewKeys.put(imageView, key);
            }
            Bitmap cached = mMemoryCache != null && url != null ? mMemoryCache.get(key) : null;
            // A memory hit calls both listener methods at once on the calling thread and starts no
            // task.
            if (cached != null) {
                imageView.setImageBitmap(cached);
                if (listener != null) {
                    listener.onDownloadStarted();
                    listener.onDownloadFinished(imageView);
                }
                return;
            }
            if (loadingImage != null) {
                imageView.setImageDrawable(loadingImage);
            }
        }

        DataDownloadListener<Bitmap> dataListener = new DataDownloadListener<Bitmap>() {
            @Override
            public void onDownloadStart(AbstractGenericDownloader<Bitmap>.DataDownloaderTask task) {
                if (listener != null) {
                    listener.onDownloadStarted();
                }
            }

            @Override
            public void onDownloadComplete(Bitmap bitmap, boolean fromCache) {
                // Without an ImageView, load skips decoding and the bitmap is null, so nothing is
                // cached or shown, but the listener still gets onDownloadFinished with a null
                // view.
                if (bitmap != null && mMemoryCache != null) {
                    mMemoryCache.put(key, bitmap);
                }
                if (imageView != null && bitmap != null && isCurrentKey(imageView, key)) {
                    imageView.setImageBitmap(bitmap);
                }
                if (listener != null) {
                    listener.onDownloadFinished(imageView);
                }
            }

            @Override
            public void onDownloadAbort(boolean cancelled, String errorMessage) {
                // A cancelled download leaves the view as it is; the error drawable only replaces
                // the image of the view's current request.
                if (imageView != null && errorImage != null && !cancelled && isCurrentKey(imageView, key)) {
                    imageView.setImageDrawable(errorImage);
                }
                if (listener != null) {
                    listener.onDownloadAborted(cancelled, errorMessage);
                }
            }

            @Override
            public void onBytesReceived(int bytesReceived, int totalBytes) {
            }
        };

        startTask(new DataDownloaderTask(dataListener) {
            @Override
            protected Bitmap download() throws Exception {
                // Checked inside the task, so a null url fails the download rather than the call
                // to downloadImage.
                if (url == null) {
                    throw new IOException("no image url");
                }
                // 0 keeps the thread's current priority; any other value applies only to this
                // download, and afterwards the thread is set to THREAD_PRIORITY_BACKGROUND
                // whatever it was before.
                if (threadPriority != 0) {
                    setThreadPriority(threadPriority);
                }
                try {
                    return load(url, cacheFileName, imageView != null, this);
                } finally {
                    if (threadPriority != 0) {
                        setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    }
                }
            }
        });
    }

    private static void setThreadPriority(int priority) {
        try {
            Process.setThreadPriority(priority);
        } catch (SecurityException e) {
            Log.w(LOG_TAG, "cannot set thread priority " + priority + ": " + e.getMessage());
        }
    }

    private boolean isCurrentKey(ImageView imageView, String key) {
        synchronized (mImageViewKeys) {
            // A missing entry returns null, which never equals key, so the answer is false.
            return key.equals(mImageViewKeys.get(imageView));
        }
    }

    private String withExtension(String name) {
        return mFileExtension != null ? name + "." + mFileExtension : name;
    }

    private Bitmap load(String url, String cacheFileName, boolean decode, DataDownloaderTask task) throws IOException {
        // "file:" names a file in the cache directory only: e.g. "file:cover" with extension "jpg"
        // reads cacheDir/cover.jpg without network access, and fails when the file or the
        // directory is missing.
        if (url.startsWith(FILE_SCHEME)) {
            if (mCacheDir == null) {
                throw new FileNotFoundException("no cache directory for " + url);
            }
            File file = new File(mCacheDir, withExtension(url.substring(FILE_SCHEME.length())));
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            task.setFromCache(true);
            return decode ? decodeFile(file) : null;
        }

        // Without a cache directory the whole response is read into memory and nothing is stored;
        // when decode is false the bytes are simply dropped.
        if (mCacheDir == null) {
            HttpURLConnection connection = openConnection(url, null);
            try {
                InputStream in = connection.getInputStream();
                try {
                    byte[] data = Util.readBytes(in);
                    return decode ? decodeBytes(data) : null;
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        // A caller's cache file name is used exactly as given, with no extension added; otherwise
        // the name is the md5 of the url plus the extension.
        String fileName = cacheFileName != null ? cacheFileName : withExtension(Util.createMd5Hash(url));
        File file = new File(mCacheDir, fileName);
        // An empty file does not count as cached, so one left by an interrupted write is
        // downloaded again.
        boolean cached = file.exists() && file.length() > 0;
        // DAY_IN_MILLIS is a long, so the product is computed as a long: 7 days gives 604,800,000
        // ms, and a file 8 days old is expired and downloaded again.
        boolean expired = cached && mMaxCacheFileAgeDays > 0
                && System.currentTimeMillis() - file.lastModified() > mMaxCacheFileAgeDays * DAY_IN_MILLIS;
        if (cached && !expired) {
            task.setFromCache(true);
        } else {
            if (!mCacheDir.exists()) {
                mCacheDir.mkdirs();
            }
            try {
                downloadToFile(url, file, task);
            } catch (IOException e) {
                // A failed refresh of an expired file falls back to the old file; with no old
                // file, or after a cancel, the error is passed on.
                if (!cached || task.isCancelled()) {
                    throw e;
                }
                Log.d(LOG_TAG, "using old cache file for " + url + ": " + e.getMessage());
                task.setFromCache(true);
            }
        }
        return decode ? decodeFile(file) : null;
    }

    private Bitmap decodeFile(File file) throws IOException {
        // A null result from decryptInputStream is turned into an IOException.
        InputStream in = Encryption.decryptInputStream(new FileInputStream(file));
        if (in == null) {
            throw new IOException("cannot read " + file);
        }
        try {
            return decodeBytes(Util.readBytes(in));
        } finally {
            in.close();
        }
    }

    private Bitmap decodeBytes(byte[] data) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sampleSize = mInSampleSize;
        // The bounds-only decode reads width and height without allocating pixels; it is skipped
        // when neither fit nor max size is set, and mInSampleSize is then used as it is.
        if (mFitToSize || mMaxImageSize > 0) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (mFitToSize && mReqWidth > 0 && mReqHeight > 0) {
                sampleSize = 1;
                // E.g. a 1000x800 image with 200x150 required: 2 gives 500x400, 4 gives 250x200,
                // and 8 would give a width of 125, so 4 is kept in place of mInSampleSize.
                while (bounds.outWidth / (sampleSize * 2) >= mReqWidth && bounds.outHeight / (sampleSize * 2) >= mReqHeight) {
                    sampleSize *= 2;
                }
            }
            if (mMaxImageSize > 0) {
                // Continuing the example with a max size of 200: 1000/4 = 250 is still too big, so
                // 8 is used (125); this step only raises the size and never lowers the fit result.
                sampleSize = Math.max(sampleSize, 1);
                while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > mMaxImageSize) {
                    sampleSize *= 2;
                }
            }
        }
        // A size of 1 or less leaves the decoder's default of no scaling.
        if (sampleSize > 1) {
            options.inSampleSize = sampleSize;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // decodeByteArray returns null when the data cannot be decoded, and this becomes an
        // IOException so the task fails.
        if (bitmap == null) {
            throw new IOException("cannot decode image");
        }
        return bitmap;
    }
}
