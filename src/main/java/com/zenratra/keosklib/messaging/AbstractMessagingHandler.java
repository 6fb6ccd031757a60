/*
 * Splits cloud messaging registration between a service-specific subclass and shared server code.
 * The subclass obtains a registration id, and sendRegistrationIdToBackend posts it with the
 * default locale's language and time zone on the API thread pool. The outcome is only logged, and
 * nothing here sends the id again.
 */
package com.zenratra.keosklib.messaging;

import android.content.Context;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.messaging.MessagingRegistrationApiCall;
import com.zenratra.keosklib.util.Log;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Base of the cloud messaging handlers: the subclass registers with its messaging service and
 * hands the registration id to {@link #sendRegistrationIdToBackend}, which registers it with the
 * server together with the device's language and time zone.
 */
public abstract class AbstractMessagingHandler {

    private static final String LOG_TAG = AbstractMessagingHandler.class.getSimpleName();

    /**
     * Kept for the API call the base class makes and for the subclasses' use.
     */
    protected final Context mContext;

    public AbstractMessagingHandler(Context c) {
        mContext = c;
    }

    /**
     * Registers the app with the messaging service (asynchronously where the service needs it).
     *
     * @param senderId the project number the server gave
     */
    public abstract void registerAppToCloudMessaging(String senderId);

    /**
     * @return the registration id, "" if there is none
     */
    public abstract String getRegistrationId();

    /**
     * Sends the registration id to the server; callable from any thread.
     */
    protected void sendRegistrationIdToBackend(String registrationId) {
        // The language is the default locale's code, e.g. "de", and the time zone its ID, e.g.
        // "Europe/Berlin", both read at call time.
        MessagingRegistrationApiCall registrationApiCall = new MessagingRegistrationApiCall(mContext, registrationId,
                Locale.getDefault().getLanguage(), TimeZone.getDefault().getID());
        registrationApiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<Void>() {
            @Override
            public void onCallFinished(String urlString, Void response, int statusCode) {
                Log.i(LOG_TAG, "registration id sent to the server");
            }

            @Override
            public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
                Log.w(LOG_TAG, "registration id not sent: " + errorMessage);
            }

            @Override
            public void onCallNeedsToBeSentAgain(String urlString) {
            }
        });
        // Runs asynchronously, which is why callers on any thread may use this method.
        registrationApiCall.executeOnThreadPool();
    }
}
