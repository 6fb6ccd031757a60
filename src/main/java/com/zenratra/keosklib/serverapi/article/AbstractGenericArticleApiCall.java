/*
 * Intercepts the responses of article calls so that a 403 starts a fresh authentication and never
 * reaches the subclass. Every other status goes on to onArticleApiCallResponseReceived. While
 * reauthentication runs, this object is the Authentificator's listener. Success asks the generic
 * listener to send the call again, while a failure or an expired token reports the call as
 * aborted, using mStatusCode and not a new status.
 */
package com.zenratra.keosklib.serverapi.article;

import android.content.Context;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.util.Log;

import java.util.Date;

/**
 * an abstract implementation for all api calls which deal with article content:
 * if the authentification token has expired, a new authentification will be requested
 */
public abstract class AbstractGenericArticleApiCall<ResponseObject> extends AbstractGenericAPICall<ResponseObject> implements Authentificator.AuthentificatorListener {
    private final static String LOG_TAG = AbstractGenericArticleApiCall.class.getSimpleName();

    public AbstractGenericArticleApiCall(Context context) {
        super(context);
    }

    @Override
    protected void onResponseReceived(String response, int status) {
        // A 403 is treated as an expired authentication, and its response body is dropped.
        if (status == 403) {
            if (getContext() != null) {
                Log.i(LOG_TAG, "need to reauthentificate the application");
                // A new Authentificator is created for each 403, with this call as its listener;
                // the result comes back through onAuthentified, onAborted or onAppTokenExpired.
                Authentificator authentificator = new Authentificator();
                authentificator.setListener(this);
                authentificator.authentificate(getContext());
            } else {
                Log.i(LOG_TAG, "cannot reauthentificate the application: mContext = null");
                if (getGenericListener() != null) {
                    // mStatusCode is not declared in this class, so it comes from the superclass
                    // and not from the status argument.
                    getGenericListener().onCallAborted(getUrlString(), false, mStatusCode, "Authentification expired. Cannot authentificate, because context is not available.");
                }
            }
        } else {
            Log.i(LOG_TAG, "app is authentificated, continue as usual");
            onArticleApiCallResponseReceived(response, status);
        }
    }

    /**
     * Subclasses receive every response whose status is not 403 and must report either a finished
     * or an aborted call themselves.
     */
    protected abstract void onArticleApiCallResponseReceived(String response, int status);

    @Override
    public void onAuthentified(String appId) {
        // The new appId is not used here. The call does not repeat itself; it only tells the
        // caller to send it again.
        Log.i(LOG_TAG, "app was reauthentified, api call must be sent again");
        if (getGenericListener() != null) {
            getGenericListener().onCallNeedsToBeSentAgain(getUrlString());
        }
    }

    @Override
    public void onAppTokenWarning(Date warningDate, String warningLink, String message) {}

    @Override
    public void onAborted(boolean cancelled, String errorMessage) {
        Log.i(LOG_TAG, "app reauthentification failed: cancelled: " + cancelled + "; errorMessage: " + errorMessage);
        if (getGenericListener() != null) {
            getGenericListener().onCallAborted(getUrlString(), cancelled, mStatusCode, errorMessage);
        }
    }

    @Override
    public void onAppTokenExpired(Date date, String expiredLink, String errorMessage) {
            // Reports the expiry as an abort that was not cancelled, passing on the
            // authenticator's message.
            Log.i(LOG_TAG, "app reauthentification failed: expireDate: " + date.toString() + "; expiredLink: " + expiredLink + "; message" + errorMessage);
        if (getGenericListener() != null) {
            getGenericListener().onCallAborted(getUrlString(), false, mStatusCode, errorMessage);
        }
    }
}
