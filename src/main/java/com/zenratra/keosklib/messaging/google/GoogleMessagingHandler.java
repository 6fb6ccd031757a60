package com.zenratra.keosklib.messaging.google;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.messaging.AbstractMessagingHandler;
import com.zenratra.keosklib.util.Log;

import java.io.IOException;

/**
 * Registers with Google Cloud Messaging and caches the registration ID together with the app
 * version code that obtained it.
 */
public class GoogleMessagingHandler extends AbstractMessagingHandler {

    private static final String LOG_TAG = GoogleMessagingHandler.class.getSimpleName();

	public static final boolean NOTIFICATION_ENABLED = true;

    /** GCM Registration ID. **/
	public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String EXTRA_MESSAGE = "message";

    private String mRegID;
    private final GoogleCloudMessaging mGCM;

    public GoogleMessagingHandler(Context c) {
        super(c);
        mGCM = GoogleCloudMessaging.getInstance(c);
    }

    @Override
    public void registerAppToCloudMessaging(String senderId) {
        // Check device for Google Play Services APK.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        // Without Google Play Services nothing is registered or sent; only a log entry is written.
        if (resultCode == ConnectionResult.SUCCESS) {
            if (getRegistrationId().isEmpty()) {
                // Registration does network I/O, so it runs off the main thread.
                startAsyncRegistration(senderId);
            } else {
                sendRegistrationIdToBackend(getRegistrationId());
            }
        } else {
            Log.i(LOG_TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void startAsyncRegistration(final String senderId) {
        // doInBackground stores the ID and onPostExecute sends it, so the backend only hears about
        // an ID after it was persisted.
        new AsyncTaskThreadPool<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String msg;
                try {
                    // Google Cloud Messaging registration (senderID is the identification to the Google Cloud Messaging Service)
                    mRegID = mGCM.register(senderId);
                    msg = "Device registered, registration ID=" + mRegID;

                    // Persist the regID - no need to register again.
                    storeRegistrationId(mRegID);
                } catch (IOException ex) {
                    // On failure mRegID keeps its previous value, so onPostExecute may send that
                    // older ID if one was set.
                    msg = "Error: " + ex.getMessage();
                }
                Log.d(LOG_TAG, msg);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // Guards both the failed first registration (null) and an empty result.
                if (mRegID != null && !mRegID.isEmpty()) {
                    sendRegistrationIdToBackend(mRegID);
                }
            }
        }.executeOnThreadPool();
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    protected void storeRegistrationId(String regId) {
        // Must use the same preference file and keys as getRegistrationId, or stored IDs will
        // never be found.
        final SharedPreferences prefs = mContext.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        int appVersion = getAppVersion();
        Log.i(LOG_TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit writes synchronously; acceptable here because this runs on the background thread.
        editor.commit();
    }

    /** @return Application's version code from the {@code PackageManager}. */
    protected int getAppVersion() {
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            // Used to invalidate the stored ID after an app update.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    @Override
    public String getRegistrationId() {
        final SharedPreferences prefs = mContext.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(LOG_TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID since the existing regID is not guaranteed to work with the new app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        // Any version difference, even a downgrade, forces a new registration.
        if (registeredVersion != currentVersion) {
            Log.i(LOG_TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
}
