/*
 * Runs the network check on the task's background thread and passes the result to an optional
 * listener from onPostExecute. doInBackground gets its Context by reflection on the process's
 * current application, so callers need none. Every failure — no application, no
 * ConnectivityManager, no active network — gives false.
 */
package com.zenratra.keosklib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenratra.keosklib.AsyncTaskThreadPool;

/**
 * Checks in the background whether the device has a connected network (the active network of the
 * ConnectivityManager). The result is the task's result and is also handed to the listener on the
 * UI thread.
 */
public class CheckForInternetConnection extends AsyncTaskThreadPool<Void, Void, Boolean> {

    private static final String LOG_TAG = CheckForInternetConnection.class.getSimpleName();

    public interface InternetConnectionListener {
        void onInternetConnectionCheckFinished(boolean connected);
    }

    /**
     * Optional; without a listener the result is available only as the task's result.
     */
    private InternetConnectionListener mListener;

    public CheckForInternetConnection() {
        super();
    }

    public void setListener(InternetConnectionListener listener) {
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Context context = getApplicationContext();
        // If the reflective lookup failed, the check reports no connection rather than throwing.
        if (context == null) {
            Log.w(LOG_TAG, "no application context, cannot check the connection");
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // No active network gives null here, e.g. in airplane mode; a network that is present but
        // not connected also gives false.
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    protected void onPostExecute(Boolean connected) {
        if (mListener != null) {
            // Guards the unboxing, so a null result reaches the listener as false.
            mListener.onInternetConnectionCheckFinished(connected != null && connected);
        }
    }

    /**
     * The callers have no Context at hand, so the application of the running process is used.
     */
    private static Context getApplicationContext() {
        try {
            // currentApplication is static, so invoke gets a null target; any failure of the
            // lookup, cast or call lands in the catch.
            Object application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return (Context) application;
        } catch (Exception e) {
            Log.w(LOG_TAG, "cannot get the application: " + e);
            return null;
        }
    }
}
