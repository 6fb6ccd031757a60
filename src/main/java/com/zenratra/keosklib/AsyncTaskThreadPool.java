/*
 * Subclasses call executeOnThreadPool instead of execute to use the shared pool; everything else
 * is plain AsyncTask.
 */
package com.zenratra.keosklib;

import android.os.AsyncTask;

/**
 * An AsyncTask which can be started on the shared thread pool, so that several tasks run in
 * parallel and a blocking get() on one of them does not wait for the others.
 */
public abstract class AsyncTaskThreadPool<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public AsyncTaskThreadPool() {
        super();
    }

    /**
     * Starts the task on AsyncTask.THREAD_POOL_EXECUTOR and returns it, so callers can wait for the
     * result with get().
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnThreadPool(Params... params) {
        // As with execute, a task starts only once; a second call throws IllegalStateException.
        return executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
