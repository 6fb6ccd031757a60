/*
 * Adds an authentication check in front of the server responses of its subclasses. A 403 status
 * starts a new Authentificator run, with this object as its listener, instead of passing the body
 * on. Every other status goes to the subclass hook onPrintAboConnApiCallResponseReceived. The
 * Authentificator outcome is then forwarded to the generic listener. On success it is asked to
 * send the same URL again, and on failure or an expired token the call ends as aborted.
 */
package com.zenratra.keosklib.serverapi.pak;

import android.content.Context;

import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.util.Log;

import java.util.Date;

/**
 * Generic SuperClass for all AboApiCalls
 *
 * Automatically provides the logic for reauthentification
 *
 *
 * @param <ResponseObject> represents the object, which is returned from one of the API calls
 */
public abstract class AbstractGenericPrintAboConnApiCall<ResponseObject> extends AbstractGenericAPICall<ResponseObject> implements Authentificator.AuthentificatorListener {

    public static final int RETRY_LIMIT = 3;
    private static final String LOG_TAG = AbstractGenericPrintAboConnApiCall.class.getSimpleName();
    private static final boolean PRINT_ABO_ENABLED = true;

    /**
     * Once enabled, the flag can't be disabled back without app update
     *
     * @return whether the print abo connection is enabled
     */
    public static boolean isPrintAboEnabled() {
        // The value is fixed at compile time, so every caller sees the same answer.
        return PRINT_ABO_ENABLED;
    }



    public AbstractGenericPrintAboConnApiCall(Context context) {
        super(context);
    }

    /**
     * This is called only for statuses other than 403. Subclasses parse the body and notify their
     * own listeners here.
     */
    protected abstract void onPrintAboConnApiCallResponseReceived(String result, int statusCode);

    @Override
    protected void onResponseReceived(String result, int statusCode) {

            if (statusCode == 403) {
                // Reauthentication needs a Context, so without one the call is aborted at once
                // with an explanatory message.
                if(getContext() != null) {
                    Log.i(LOG_TAG, "need to reauthentificate the application");
                    Authentificator authentificator = new Authentificator();
                    authentificator.setListener(this);
                    authentificator.authentificate(getContext());
                }
                else{
                    Log.i(LOG_TAG, "cannot reauthentificate the application: mContext = null");
                    if(getGenericListener() != null){
                        getGenericListener().onCallAborted(getUrlString(), false, mStatusCode, "Authentification expired. Cannot authentificate, because context is not available.");
                    }
                }
            } else {
                Log.i(LOG_TAG, "app is authentificated, continue as usual");
                onPrintAboConnApiCallResponseReceived(result, statusCode);
            }



    }

    @Override
    public void onAuthentified(String new_app_id) {
        // The request is not repeated here. The generic listener receives the URL and decides
        // whether to send it again.
        Log.i(LOG_TAG, "app was reauthentified, api call must be sent again");

        if(getGenericListener() != null){
            getGenericListener().onCallNeedsToBeSentAgain(getUrlString());
        }
    }


    @Override
    public void onAborted(boolean cancelled, String errorMessage) {
        Log.i(LOG_TAG, "app reauthentification failed: cancelled: " + cancelled + "; errorMessage: " + errorMessage);

        if(getGenericListener() != null){
            getGenericListener().onCallAborted(getUrlString(), cancelled, mStatusCode, errorMessage);
        }
    }


    @Override
    public void onAppTokenExpired(Date expiredDate, String expiredLink, String message) {
        // A token expiry ends the call as a non-cancelled abort that carries the server message.
        Log.i(LOG_TAG, "app reauthentification failed: expireDate: " + expiredDate.toString() + "; expiredLink: " + expiredLink + "; message" + message);
        if(getGenericListener() != null){
            getGenericListener().onCallAborted(getUrlString(), false, mStatusCode, message);
        }
    }


    /**
     * A token warning is not treated as an error, so this callback neither finishes nor aborts the
     * call.
     */
    @Override
    public void onAppTokenWarning(Date warningDate, String warningLink, String message) {
        //do nothing here
    }

}
