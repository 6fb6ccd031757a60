/*
 * Registers this device's push token with the server by sending a PUT of token, language, time
 * zone and device type to a URL keyed by the app token and the device uuid. The response carries
 * no data, and only status 204 is reported to the listener.
 */
package com.zenratra.keosklib.serverapi.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Util;

import java.util.Locale;

/**
 * Request to register the push token at the server to get tailored notifications (using IDs)
 */
public class MessagingRegistrationApiCall extends AbstractGenericAPICall<Void> {

    private static final String PUSH_TOKEN = "push_token";
    private static final String LANGUAGE = "language";
    private static final String TIME_ZONE = "time_zone";
    private static final String DEVICE_TYPE = "device_type";
    private static final String DEVICE_TYPE_VALUE = "Android";

    /**
     * Expected response code for a successful call
     */
    private static final int SUCCCES = 204;

    public MessagingRegistrationApiCall(Context context, String registrationId, String language, String timezone) {
        super(context);

        String appToken = AppConfig.getInstance().getAppToken();
        // The uuid comes from the private preferences file MyDataDocument under uuidKey. It is
        // read once here, so the URL is fixed when the call is built.
        SharedPreferences myPrefs = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        String uuid = myPrefs.getString("uuidKey", null);
        setUrlString(String.format(Locale.US, Util.getServerUrlBase() + "/clientapi/v1/push/app/%s/udid/%s", appToken, uuid));
        getPutParameters().put(PUSH_TOKEN, registrationId);
        getPutParameters().put(LANGUAGE, language);
        getPutParameters().put(TIME_ZONE, timezone);
        getPutParameters().put(DEVICE_TYPE, DEVICE_TYPE_VALUE);
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onResponseReceived(String result, int statusCode) {
        // Only 204 reaches the listener, with null data and the URL as key; any other status
        // returns without a callback.
        if (statusCode == SUCCCES) {
            if (getGenericListener() != null) {
                getGenericListener().onCallFinished(getUrlString(), null, SUCCCES);
            }
        }
    }
}
