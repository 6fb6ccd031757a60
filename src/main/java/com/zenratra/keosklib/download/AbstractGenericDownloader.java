/*
 * Runs downloads as AsyncTasks and tracks the started ones so they can be cancelled together. A
 * subclass builds a DataDownloaderTask whose download() does the work. startTask or postStartTask
 * then registers the task in the running list, reports onDownloadStart on the UI thread and
 * executes the task on the chosen executor. When the task ends, finish() removes it from the list
 * and lets only the first of onPostExecute or onCancelled notify the listener, so each task ends
 * with at most one complete or abort call. The static helpers open HTTP connections, copy streams
 * with progress and cancellation checks, and write files through a .part file.
 */
package com.zenratra.keosklib.download;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Base of all downloaders: every download runs as a DataDownloaderTask on the thread pool (or on
 * the executor set with setCustomExecutor) and reports to its DataDownloadListener on the UI
 * thread.
 *
 * @param <T> the type of the downloaded data
 */
public abstract class AbstractGenericDownloader<T> {

    private static final String LOG_TAG = AbstractGenericDownloader.class.getSimpleName();
    /**
     * Milliseconds, as HttpURLConnection expects: 15 s to connect, and READ_TIMEOUT gives 30 s of
     * silence per read.
     */
    protected static final int CONNECT_TIMEOUT = 15000;
    protected static final int READ_TIMEOUT = 30000;
    /**
     * Bytes per read in copyStream, so the cancellation check runs at least every 8 KiB.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Created lazily by getMainHandler and shared by all downloaders in the process.
     */
    private static Handler sMainHandler;

    /**
     * The default pool runs downloads in parallel; start reads this field when it executes a task,
     * so setCustomExecutor affects only tasks started afterwards.
     */
    private Executor mExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
    /**
     * Tasks registered but not yet finished; every access synchronizes on the list itself, and
     * cancelDownloads relies on it to reach all active tasks.
     */
    private final List<DataDownloaderTask> mRunningTasks = new ArrayList<DataDownloaderTask>();

    /**
     * One download. Subclasses create it with the work to do in download(), which runs on a
     * worker thread.
     */
    public abstract class DataDownloaderTask extends AsyncTask<Void, Integer, T> {

        private final DataDownloadListener<T> mListener;
        private boolean mFromCache = false;
        private String mErrorMessage = null;
        /**
         * Set by the first finish() call, so a second end callback notifies nobody.
         */
        private boolean mFinished = false;

        public DataDownloaderTask(DataDownloadListener<T> listener) {
            mListener = listener;
        }

        /**
         * Does the download on the worker thread; an exception aborts the download.
         */
        protected abstract T download() throws Exception;

        /**
         * Marks the result as taken from a cache instead of the network.
         */
        protected void setFromCache(boolean fromCache) {
            mFromCache = fromCache;
        }

        /**
         * Reports the progress to the listener (on the UI thread).
         */
        public void reportBytesReceived(int bytesReceived, int totalBytes) {
            // AsyncTask's publishProgress delivers the pair to onProgressUpdate on the UI thread
            // as values[0] and values[1].
            publishProgress(bytesReceived, totalBytes);
        }

        @Override
        protected T doInBackground(Void... params) {
            // A failure is signalled by mErrorMessage, not by a null result, so a download that
            // legitimately returns null, as FileDownloader's Void does, still completes.
            try {
                return download();
            } catch (Exception e) {
                Log.w(LOG_TAG, "download failed: " + e);
                // Exceptions without a message fall back to toString, so the listener never gets a
                // null error text.
                mErrorMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
                return null;
            } catch (OutOfMemoryError e) {
                Log.w(LOG_TAG, "download failed: " + e);
                mErrorMessage = e.toString();
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress that arrives after cancel is dropped, so the listener sees no bytes after
            // its abort.
            if (mListener != null && !isCancelled()) {
                mListener.onBytesReceived(values[0], values[1]);
            }
        }

        @Override
        protected void onPostExecute(T result) {
            // false means another end callback already ran for this task.
            if (!finish()) {
                return;
            }
            if (mListener != null) {
                // cancelled=false marks a failure; any run without a stored message counts as
                // complete, even with a null result.
                if (mErrorMessage != null) {
                    mListener.onDownloadAbort(false, mErrorMessage);
                } else {
                    mListener.onDownloadComplete(result, mFromCache);
                }
            }
        }

        @Override
        protected void onCancelled(T result) {
            if (!finish()) {
                return;
            }
            if (mListener != null) {
                mListener.onDownloadAbort(true, "download cancelled");
            }
        }

        /**
         * Always removes the task from the list, and returns true only on the first call; both end
         * callbacks run on the UI thread.
         */
        private boolean finish() {
            synchronized (mRunningTasks) {
                mRunningTasks.remove(this);
            }
            if (mFinished) {
                return false;
            }
            mFinished = true;
            return true;
        }

        private void register() {
            synchronized (mRunningTasks) {
                // The contains check matters because postStartTask registers a task and start
                // registers it again.
                if (!mRunningTasks.contains(this)) {
                    mRunningTasks.add(this);
                }
            }
        }

        private void start() {
            // A task cancelled before it began, for example by cancelDownloads between
            // postStartTask and the posted start, is never executed.
            if (isCancelled()) {
                return;
            }
            register();
            final DataDownloaderTask task = this;
            // When start runs on the main thread, onDownloadStart runs at once, before execution
            // begins, so the listener gets the task before any progress.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.onDownloadStart(task);
                    }
                }
            });
            // AsyncTask expects execution from the main thread; postStartTask guarantees that,
            // while startTask runs on the caller's thread.
            executeOnExecutor(mExecutor);
        }
    }

    /**
     * Starts the given task on the executor of this downloader.
     */
    protected void startTask(DataDownloaderTask task) {
        task.start();
    }

    /**
     * Runs the downloads of this downloader on the given executor instead of the shared pool.
     */
    public void setCustomExecutor(Executor executor) {
        // null restores the shared AsyncTask pool.
        if (executor != null) {
            mExecutor = executor;
        } else {
            mExecutor = AsyncTask.THREAD_POOL_EXECUTOR;
        }
    }

    /**
     * Cancels all running downloads; their listeners get onDownloadAbort(true, ...).
     */
    public void cancelDownloads(boolean mayInterruptIfRunning) {
        List<DataDownloaderTask> tasks;
        synchronized (mRunningTasks) {
            // The list is copied under the lock and the tasks are cancelled outside it, so
            // finish() can remove tasks meanwhile without disturbing the iteration.
            tasks = new ArrayList<DataDownloaderTask>(mRunningTasks);
        }
        for (DataDownloaderTask task : tasks) {
            // With true the worker thread is interrupted; either way copyStream stops at its next
            // buffer once isCancelled turns true.
            task.cancel(mayInterruptIfRunning);
        }
    }

    /**
     * Starts the given task from the UI thread's queue, so that the caller of the download method
     * has returned (and finished its own bookkeeping) before the work begins.
     */
    protected void postStartTask(final DataDownloaderTask task) {
        // Registering right away lets cancelDownloads reach the task before the posted start has
        // run.
        task.register();
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                task.start();
            }
        });
    }

    protected static void runOnUiThread(Runnable runnable) {
        // On the main looper the runnable runs in place, which keeps it ahead of anything the
        // caller does next; other threads post it to the main queue.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }

    /**
     * synchronized so two threads cannot each create a handler on first use.
     */
    private static synchronized Handler getMainHandler() {
        if (sMainHandler == null) {
            sMainHandler = new Handler(Looper.getMainLooper());
        }
        return sMainHandler;
    }

    /**
     * Opens the url (GET, or with the given parameters as form body of a POST) and throws an
     * IOException for http error statuses.
     */
    protected static HttpURLConnection openConnection(String urlString, Map<String, String> postParameters) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        // A null or empty map leaves the request a GET; only parameters make it a form POST.
        if (postParameters != null && !postParameters.isEmpty()) {
            byte[] body = AbstractGenericAPICall.buildFormString(postParameters).getBytes("UTF-8");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Fixed-length streaming sends Content-Length as the exact body size and avoids
            // buffering the body inside the connection.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream os = connection.getOutputStream();
            try {
                os.write(body);
            } finally {
                os.close();
            }
        }
        // getResponseCode sends the request and returns -1 for a reply that is not valid HTTP.
        // Statuses below 400 reach the caller.
        int status = connection.getResponseCode();
        if (status >= HttpURLConnection.HTTP_BAD_REQUEST || status < 0) {
            // The caller never receives this connection, so it is released here before throwing.
            connection.disconnect();
            throw new IOException("HTTP " + status + " for " + urlString);
        }
        return connection;
    }

    /**
     * Copies the stream and reports the progress to the task; stops with an IOException when the
     * task is cancelled.
     */
    protected static long copyStream(InputStream in, OutputStream out, int totalBytes, AbstractGenericDownloader<?>.DataDownloaderTask task) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long received = 0;
        long lastReport = 0;
        int len;
        while ((len = in.read(buffer)) != -1) {
            // Checked before each chunk is written; the thrown IOException ends download(), and
            // since the task is cancelled the listener gets onCancelled rather than an error.
            if (task != null && task.isCancelled()) {
                throw new IOException("download cancelled");
            }
            out.write(buffer, 0, len);
            received += len;
            // Progress goes out every 64 KiB and at the exact end. For 200000 bytes in full 8 KiB
            // reads, it is reported at 65536, 131072, 196608 and 200000.
            if (task != null && (received - lastReport >= 64 * 1024 || received == totalBytes)) {
                lastReport = received;
                // When the length is unknown, getContentLength gives -1, and the total reported
                // equals the bytes received so far.
                task.reportBytesReceived((int) received, totalBytes > 0 ? totalBytes : (int) received);
            }
        }
        // Covers the tail after the last 64 KiB step when the length was unknown or did not match,
        // so the final count is always reported.
        if (task != null && received != lastReport) {
            task.reportBytesReceived((int) received, totalBytes > 0 ? totalBytes : (int) received);
        }
        return received;
    }

    /**
     * Downloads the url into the file through a temporary file, so the target exists only when
     * complete.
     */
    protected static void downloadToFile(String urlString, File target, AbstractGenericDownloader<?>.DataDownloaderTask task) throws IOException {
        HttpURLConnection connection = openConnection(urlString, null);
        // The partial file sits next to the target, so the rename stays in one directory.
        File tmp = new File(target.getPath() + ".part");
        try {
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                copyStream(in, out, connection.getContentLength(), task);
            } finally {
                out.close();
                in.close();
            }
            // The old target is deleted first because File.renameTo may not replace an existing
            // file.
            if (target.exists() && !target.delete()) {
                throw new IOException("cannot replace " + target);
            }
            if (!tmp.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
        } finally {
            // Runs after success and after failure: it drops the connection and removes a leftover
            // .part file, which after a successful rename no longer exists.
            connection.disconnect();
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }
}
