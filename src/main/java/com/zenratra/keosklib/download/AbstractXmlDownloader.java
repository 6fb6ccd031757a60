/*
 * Fetches a document, deserializes it on the worker thread and can keep the raw bytes on disk.
 * downloadXml snapshots the current put parameters and posts a task. The task uses a fresh cache
 * file if one exists; otherwise it fetches with the parameters as GET query or POST body,
 * deserializes, and writes the cache only after deserialization succeeded. Cache files are named
 * by an MD5 hash of the URL and encoded parameters, so different parameters keep separate entries.
 */
package com.zenratra.keosklib.download;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Downloads an xml (or json) document and turns it into an object with deserializeFromInputStream,
 * which subclasses implement and which runs on a worker thread.
 *
 * With useFileCache the raw answer is kept in the cache directory (named after the url and the
 * put parameters) and is used again while it is younger than maxCacheFileAge seconds.
 */
public abstract class AbstractXmlDownloader<T> extends AbstractGenericDownloader<T> {

    private static final String LOG_TAG = AbstractXmlDownloader.class.getSimpleName();
    private static final String CACHE_FILE_SUFFIX = ".xmlcache";

    private final File mCacheDir;
    /**
     * Seconds; 0 or less disables the file cache in getCacheFile.
     */
    private final int mMaxCacheFileAge;
    private final boolean mUseFileCache;
    /**
     * Any value other than POST, including null, sends the parameters in the query string.
     */
    private AbstractGenericAPICall.PutParamDataType mPutParamDataType = null;
    /**
     * Insertion order is kept, so the same parameters always encode to the same form string and
     * cache key.
     */
    private final Map<String, String> mPutParameters = new LinkedHashMap<String, String>();

    protected AbstractXmlDownloader(File cacheDir, int maxCacheFileAge, boolean useFileCache) {
        mCacheDir = cacheDir;
        mMaxCacheFileAge = maxCacheFileAge;
        mUseFileCache = useFileCache;
    }

    protected abstract T deserializeFromInputStream(InputStream inputStream) throws Exception;

    protected void setPutParamDataType(AbstractGenericAPICall.PutParamDataType putParamDataType) {
        mPutParamDataType = putParamDataType;
    }

    /**
     * Returns the live map; changes apply to later downloadXml calls, because each call copies it.
     */
    protected Map<String, String> getPutParameters() {
        return mPutParameters;
    }

    public void downloadXml(final String url, DataDownloadListener<T> listener) {
        // The copy makes edits to the put parameters after this call leave this download
        // unchanged.
        final Map<String, String> parameters = new LinkedHashMap<String, String>(mPutParameters);
        postStartTask(new DataDownloaderTask(listener) {
            @Override
            protected T download() throws Exception {
                File cacheFile = getCacheFile(url, parameters);
                if (cacheFile != null && cacheFile.exists()
                        && System.currentTimeMillis() - cacheFile.lastModified() < mMaxCacheFileAge * 1000L) {
                    Log.d(LOG_TAG, "xml from cache: " + url);
                    InputStream is = new FileInputStream(cacheFile);
                    try {
                        setFromCache(true);
                        return deserializeFromInputStream(is);
                    } finally {
                        is.close();
                    }
                }

                byte[] data = fetch(url, parameters, this);
                // A download cancelled during the fetch skips deserialization and caching;
                // onCancelled reports the abort.
                if (isCancelled()) {
                    return null;
                }
                // Parsing comes before caching, so a document that fails to deserialize is never
                // written to the cache.
                T result = deserializeFromInputStream(new ByteArrayInputStream(data));
                if (cacheFile != null) {
                    writeCacheFile(cacheFile, data);
                }
                return result;
            }
        });
    }

    private byte[] fetch(String url, Map<String, String> parameters, DataDownloaderTask task) throws IOException {
        Map<String, String> postParameters = null;
        String urlString = url;
        if (!parameters.isEmpty()) {
            if (mPutParamDataType == AbstractGenericAPICall.PutParamDataType.POST) {
                postParameters = parameters;
            } else {
                // The separator is "&" when the URL already carries a query, for example
                // "list?a=1" becomes "list?a=1&b=2".
                urlString = url + (url.contains("?") ? "&" : "?") + AbstractGenericAPICall.buildFormString(parameters);
            }
        }
        Log.d(LOG_TAG, "download xml: " + urlString);
        HttpURLConnection connection = openConnection(urlString, postParameters);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                copyStream(in, out, connection.getContentLength(), task);
            } finally {
                in.close();
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private File getCacheFile(String url, Map<String, String> parameters) {
        if (!mUseFileCache || mCacheDir == null || mMaxCacheFileAge <= 0) {
            return null;
        }
        // The "|" separates the URL from the encoded parameters inside the hashed key.
        String key = url + "|" + AbstractGenericAPICall.buildFormString(parameters);
        return new File(mCacheDir, Util.createMd5Hash(key) + CACHE_FILE_SUFFIX);
    }

    private void writeCacheFile(File cacheFile, byte[] data) {
        try {
            if (!mCacheDir.exists()) {
                mCacheDir.mkdirs();
            }
            File tmp = new File(cacheFile.getPath() + ".part");
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // A failed rename drops the new data together with its .part file.
            if (!tmp.renameTo(cacheFile)) {
                tmp.delete();
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "cannot write xml cache file " + cacheFile + ": " + e.getMessage());
        }
    }
}
