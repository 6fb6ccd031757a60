/*
 * Inserts a re-authentification step between the generic call's answer and its subclass. A 403 is
 * not passed on; instead a new Authentificator starts with this call as its listener. The outcome
 * of that re-auth is turned into a callback on the generic listener. Success does not run the
 * request again; it asks the listener to resend it. Failures arrive as onCallAborted with the
 * stored status, which is still the original 403.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.util.Log;

import java.util.Date;

/**
 * Base of all api calls for the kiosk overview (covers, categories, groups, search):
 * if the authentification has expired (403), the app is authentificated again and the
 * listener is asked to send the call again
 *
 * @param <ResponseObject> represents the object, which is returned from one of the API calls
 */
public abstract class AbstractGenericOverviewApiCall<ResponseObject> extends AbstractGenericAPICall<ResponseObject> implements Authentificator.AuthentificatorListener {
    private static final String LOG_TAG = AbstractGenericOverviewApiCall.class.getSimpleName();

    public AbstractGenericOverviewApiCall(Context context) {
        super(context);
    }

    /**
     * Every response except a 403 arrives here, cached responses with an empty body.
     */
    protected abstract void onOverviewApiCallResponseReceived(String result, int statusCode);

    @Override
    protected void onResponseReceived(String result, int statusCode) {
        if (statusCode == 403) {
            if (getContext() != null) {
                Log.i(LOG_TAG, "need to reauthentificate the application");
                // A fresh Authentificator is created for each 403, and this call receives its
                // outcome.
                Authentificator authentificator = new Authentificator();
                authentificator.setListener(this);
                authentificator.authentificate(getContext());
            } else {
                Log.i(LOG_TAG, "cannot reauthentificate the application: mContext = null");
                if (getGenericListener() != null) {
                    // Without a context no re-auth can start, so the call is aborted with the 403
                    // status.
                    getGenericListener().onCallAborted(getUrlString(), false, mStatusCode, "Authentification expired. Cannot authentificate, because context is not available.");
                }
            }
        } else {
            Log.i(LOG_TAG, "app is authentificated, continue as usual");
            // All other statuses reach the subclass, error statuses such as 404 and cached empty
            // bodies with 200 included.
            onOverviewApiCallResponseReceived(result, statusCode);
        }
    }

    @Override
    public void onAuthentified(String appId) {
        Log.i(LOG_TAG, "app was reauthentified, api call must be sent again");
        if (getGenericListener() != null) {
            // Only the url is passed; sending the call again is left to the listener.
            getGenericListener().onCallNeedsToBeSentAgain(getUrlString());
        }
    }

    @Override
    public void onAborted(boolean cancelled, String errorMessage) {
        Log.i(LOG_TAG, "app reauthentification failed: cancelled: " + cancelled + "; errorMessage: " + errorMessage);
        if (getGenericListener() != null) {
            // mStatusCode still holds the original 403, so the listener sees that status together
            // with the re-auth's error text.
            getGenericListener().onCallAborted(getUrlString(), cancelled, mStatusCode, errorMessage);
        }
    }

    @Override
    public void onAppTokenExpired(Date expireDate, String expiredLink, String message) {
        Log.i(LOG_TAG, "app reauthentification failed: expireDate: " + expireDate + "; expiredLink: " + expiredLink + "; message" + message);
        if (getGenericListener() != null) {
            getGenericListener().onCallAborted(getUrlString(), false, mStatusCode, message);
        }
    }

    @Override
    public void onAppTokenWarning(Date warningDate, String warningLink, String message) {
        //do nothing here
    }
}
