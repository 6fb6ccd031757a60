/*
 * Watches connectivity only between onResume and onPause, using a broadcast receiver. Every
 * reading is compared with the last known state in mConnected, so the abstract hooks fire only on
 * a real change. A change to connected first calls onConnectionEstablished and then starts a new
 * Authentificator. The inner listener forwards that run's results to the onAuthentification*
 * hooks. The Authentificator is replaced on each reconnect and detached on destroy, so callbacks
 * from an older run no longer reach the activity.
 */
package com.zenratra.keosklib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.sidemenu.SidemenuActivity;
import com.zenratra.keosklib.util.Log;

import java.util.Date;

/**
 * A side menu activity that watches the network connection while it is in the foreground. Losing
 * the connection calls onConnectionLost. When it comes back, onConnectionEstablished is called and
 * the device authenticates again; the outcome arrives in the onAuthentification* hooks. A change
 * that happened while the activity was paused is reported when it resumes.
 */
public abstract class AbstractConnectionMonitoringActivity extends SidemenuActivity {

    private static final String LOG_TAG = AbstractConnectionMonitoringActivity.class.getSimpleName();

    /**
     * Last reported connection state. It is seeded in onCreate, so the first onResume fires no
     * hook unless the state changed in between.
     */
    private boolean mConnected;
    /**
     * Guards against registering twice, and against unregistering a receiver that was never
     * registered, which the platform rejects with an exception.
     */
    private boolean mReceiverRegistered = false;
    /**
     * The current re-authentication run, or null before the first reconnect and after onDestroy.
     */
    private Authentificator mAuthentificator;

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // The intent's extras are not read; the state is queried again, and
                // updateConnectionState drops it if it matches the last one.
                updateConnectionState(isConnected());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConnected = isConnected();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mReceiverRegistered) {
            registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mReceiverRegistered = true;
        }
        // Catches a change that happened while paused, when no receiver was registered.
        updateConnectionState(isConnected());
    }

    @Override
    protected void onPause() {
        if (mReceiverRegistered) {
            unregisterReceiver(mConnectivityReceiver);
            mReceiverRegistered = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mAuthentificator != null) {
            // Detaching the listener stops a still-running authentication from calling hooks on a
            // destroyed activity.
            mAuthentificator.setListener(null);
            mAuthentificator = null;
        }
        super.onDestroy();
    }

    private boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as disconnected.
        if (cm == null) {
            return false;
        }
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo yields null, which also counts as
        // disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }

    private void updateConnectionState(boolean connected) {
        // Repeated reports of the same state are ignored, such as a broadcast arriving after
        // onResume already read that state.
        if (connected == mConnected) {
            return;
        }
        mConnected = connected;
        if (connected) {
            Log.i(LOG_TAG, "connection established");
            // The hook runs before authentification starts, so subclasses learn of the reconnect
            // before any authentification result.
            onConnectionEstablished();
            authentificate();
        } else {
            Log.i(LOG_TAG, "connection lost");
            onConnectionLost();
        }
    }

    private void authentificate() {
        if (mAuthentificator != null) {
            // The previous run is detached rather than stopped, so only the newest run reports
            // results.
            mAuthentificator.setListener(null);
        }
        mAuthentificator = new Authentificator();
        mAuthentificator.setListener(new ReauthentificationListener());
        mAuthentificator.authentificate(this);
    }

    /**
     * Maps the Authentificator's outcome to the hooks. A token warning is followed by
     * onAuthentified for the same call; it is reported once, as a success with warning.
     */
    private class ReauthentificationListener implements Authentificator.AuthentificatorListener {

        /**
         * Kept per run: each authentificate() creates a new listener, so a warning from an earlier
         * run never suppresses a later success.
         */
        private boolean mWarningReported = false;

        @Override
        public void onAborted(boolean canceled, String errorMessage) {
            onAuthentificationAborted(canceled, errorMessage);
        }

        @Override
        public void onAuthentified(String appID) {
            if (!mWarningReported) {
                onAuthentificationSucceeded();
            }
        }

        @Override
        public void onAppTokenExpired(Date expireDate, String expiredLink, String message) {
            onAuthentificationAppTokenExpired(expireDate, expiredLink, message);
        }

        @Override
        public void onAppTokenWarning(Date warningDate, String warningLink, String message) {
            mWarningReported = true;
            onAuthentificationSucceededWithAppTokenWarning(warningDate, warningLink, message);
        }
    }

    protected abstract void onConnectionLost();

    protected abstract void onConnectionEstablished();

    protected abstract void onAuthentificationSucceeded();

    protected abstract void onAuthentificationSucceededWithAppTokenWarning(Date warningDate, String warningLink, String message);

    protected abstract void onAuthentificationAppTokenExpired(Date expireDate, String expiredLink, String message);

    protected abstract void onAuthentificationAborted(boolean cancelled, String errorMessage);
}
