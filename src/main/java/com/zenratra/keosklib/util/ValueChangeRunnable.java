/*
 * Polls a callback through a Handler. The caller posts the runnable once; each run asks the
 * callback about the same initial values and, while the answer is false, posts itself again 50 ms
 * later. stop sets a volatile flag and removes any pending post.
 */
package com.zenratra.keosklib.util;

import android.os.Handler;

/**
 * Asks its callback whether the given values have changed, and asks again a little later
 * until the callback answers true or the runnable is stopped.
 *
 * @param <T> type of the watched values
 */
public class ValueChangeRunnable<T> implements Runnable {

    // delay between two checks in ms
    private static final long CHECK_INTERVAL = 50;

    private final Handler mHandler;
    private final ValueChangeCallback<T> mCallback;
    private final T[] mInitialValues;
    private volatile boolean mStopped = false;

    public interface ValueChangeCallback<T> {
        /**
         * @param values the values at the time the runnable was created
         * @return true if the values have changed (and the change was handled), false to check again
         */
        boolean valuesChanged(T... values);
    }

    public ValueChangeRunnable(Handler handler, ValueChangeCallback<T> callback, T[] initialValues) {
        mHandler = handler;
        mCallback = callback;
        mInitialValues = initialValues;
    }

    @Override
    public void run() {
        if (mStopped) {
            return;
        }
        // mStopped is read again after the callback because the callback may call stop itself.
        // Without this check the runnable would post one more run, which would then return at
        // once.
        if (!mCallback.valuesChanged(mInitialValues) && !mStopped) {
            mHandler.postDelayed(this, CHECK_INTERVAL);
        }
    }

    /**
     * Stops the checks; a check already posted does nothing.
     */
    public void stop() {
        mStopped = true;
        mHandler.removeCallbacks(this);
    }
}
