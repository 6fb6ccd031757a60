/*
 * Authenticates the app by POSTing the app token and device details to the auth endpoint, then
 * routes the reply by HTTP status. A 204 is handled before any parsing and goes only to the
 * specialised listener's onSuccess, with a null response. Every other status is first parsed with
 * Gson. A parsed body goes to the matching specialised callback and then to the generic listener's
 * onCallFinished; an unparseable body becomes onCallAborted. shouldDownloadData is always true, so
 * the request is never answered from a cache.
 */
package com.zenratra.keosklib.serverapi.auth;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;

public class AuthentificateAppIDAPICall extends AbstractGenericAPICall<AuthentificateAppIDAPICall.AppIDResponse>
{
    /**
     * Optional receiver of the status-specific callbacks; every use is null-checked. It must be
     * set before the response arrives, or those callbacks are skipped.
     */
    private AuthentificateAppIDApiCallListener mAuthentificateAppIDApiCallListener;


    public void setAuthentificateAppIDApiCallListener(AuthentificateAppIDApiCallListener authentificateAppIDApiCallListener)
    {
        this.mAuthentificateAppIDApiCallListener = authentificateAppIDApiCallListener;
    }

    public static class AppIDResponse extends GenericAuthentificatorApiCallResponse
    {
    }


    /**
     * Adds a callback for a 404 to the shared authentication callbacks.
     */
    public interface AuthentificateAppIDApiCallListener extends GenericAuthentificatorListener<AppIDResponse>
    {
        void onAppIDInvalid(String url, AppIDResponse genericApiCallResponse, int status_code);
    }

    public AuthentificateAppIDAPICall(String app_token,
                                      String udid,
                                      String appID,
                                      String resolution,
                                      String language,
                                      String os)
    {
        super(null);

        // A null store selects CookieManager's default in-memory store. ACCEPT_ORIGINAL_SERVER
        // accepts only cookies whose domain matches the host that sent them. Because this becomes
        // the process-wide default, each construction replaces any cookie handler installed
        // earlier.
        CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(cookieManager);

        setUrlString(Util.getServerUrlBase() + "/clientapi/v2/auth/app");
        // Sends the parameters below in a POST body. device_type is always the constant "iPad".
        setPutParamDataType(PutParamDataType.POST);

        getPutParameters().put("app_token", app_token);
        getPutParameters().put("device_type", "iPad");
        getPutParameters().put("resolution", resolution);
        getPutParameters().put("language", language);
        getPutParameters().put("client_os", os);
        getPutParameters().put("udid", udid);
    }

    @Override
    protected void onResponseReceived(String result, int status_code)
    {
        // On a 204 the body is not parsed and the generic listener is not notified at all. Code
        // waiting for onCallFinished therefore hears nothing on this path.
        if(status_code == HttpURLConnection.HTTP_NO_CONTENT)
        {
            if (mAuthentificateAppIDApiCallListener != null)
            {
                mAuthentificateAppIDApiCallListener.onSuccess(getUrlString(), null, status_code);
            }
        }
        else
        {
            Gson gson = new Gson();
            AppIDResponse appIDResponse = null;
            try
            {
                appIDResponse = gson.fromJson(result, AppIDResponse.class);
            } catch (JsonParseException e)
            {
                e.printStackTrace();
            }

            // If Gson yields no object or the body is not JSON, the call is aborted as a parse failure instead of being
            // dispatched.
            if (appIDResponse != null)
            {
                if (mAuthentificateAppIDApiCallListener != null)
                {
                    switch (status_code)
                    {
                        // A 200 always goes to onSuccessWithExpirationWarning. Unlike the UUID
                        // call, no warning date is checked here.
                        case HttpURLConnection.HTTP_OK:
                            mAuthentificateAppIDApiCallListener.onSuccessWithExpirationWarning(getUrlString(), appIDResponse, status_code);
                            break;
                        case HttpURLConnection.HTTP_NO_CONTENT:
                            mAuthentificateAppIDApiCallListener.onSuccess(getUrlString(), appIDResponse, status_code);
                            break;
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            mAuthentificateAppIDApiCallListener.onAppTokenInvalid(getUrlString(), appIDResponse, status_code);
                            break;
                        // This 404 callback exists only in this class; AuthentificateUUIDApiCall
                        // has no equivalent.
                        case HttpURLConnection.HTTP_NOT_FOUND:
                            mAuthentificateAppIDApiCallListener.onAppIDInvalid(getUrlString(), appIDResponse, status_code);
                            break;
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            mAuthentificateAppIDApiCallListener.onNotValidated(getUrlString(), appIDResponse, status_code);
                            break;
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            mAuthentificateAppIDApiCallListener.onError(getUrlString(), appIDResponse, status_code);
                            break;
                        case HttpURLConnection.HTTP_GONE:
                            mAuthentificateAppIDApiCallListener.onAppTokenExpired(getUrlString(), appIDResponse, status_code);
                            break;
                        // Any other status, such as 401, reaches no specialised callback but still
                        // falls through to the generic onCallFinished below.
                        default:
                    }
                }
                // The generic listener runs after the specialised one, for every parsed response,
                // including the error statuses.
                if (getGenericListener() != null)
                    getGenericListener().onCallFinished(getUrlString(), appIDResponse, status_code);
            } else
            {
                if (getGenericListener() != null)
                    getGenericListener().onCallAborted(getUrlString(), false, status_code, "Failed to parse response");
            }

        }
    }

    @Override
    protected boolean shouldDownloadData()
    {
        // Authentication is always sent to the network and never served from stored data.
        return true;
    }
}
