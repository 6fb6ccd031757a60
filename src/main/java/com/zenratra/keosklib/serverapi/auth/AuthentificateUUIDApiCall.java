/*
 * Registers the device UUID with the auth endpoint and reports the outcome by HTTP status. The
 * constructor installs a process-wide cookie manager and builds the POST body; the UUID is sent
 * under "udid". Every response, whatever its status, is parsed into UUIDResponse, whose key field
 * carries the issued app id. A 200 is split into a plain success or an expiration warning,
 * depending on whether a warning date is present. Other known statuses map to their own callbacks,
 * and the generic listener then gets onCallFinished. A body that does not parse aborts the call.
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

public class AuthentificateUUIDApiCall extends AbstractGenericAPICall<AuthentificateUUIDApiCall.UUIDResponse>
{
    private AuthentificateUUIDApiCallListener mAuthentificateUUIDApiCallListener;

    public static class UUIDResponse extends GenericAuthentificatorApiCallResponse
    {
        /**
         * Set by Gson from the JSON "key" field; there is no setter. Authentificator stores this
         * value as the app id.
         */
        private String key;

        public String getKey()
        {
            return key;
        }
    }

    /**
     * Adds nothing to the shared callbacks. A 404 therefore has no specialised callback here and
     * only reaches the generic listener.
     */
    public interface AuthentificateUUIDApiCallListener extends GenericAuthentificatorListener<UUIDResponse>
    {

    }

    public AuthentificateUUIDApiCall(String appToken,
                                     String uuid,
                                     String resolution,
                                     String language,
                                     String os)
    {
        super(null);

        // Same cookie setup as the app-id call: a default in-memory store, accepting only the
        // origin server's cookies, replacing the process-wide handler each time.
        CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(cookieManager);

        setUrlString(Util.getServerUrlBase() + "/clientapi/v2/auth/app");
        setPutParamDataType(PutParamDataType.POST);

        getPutParameters().put("app_token", appToken);
        getPutParameters().put("device_type", "iPad");
        getPutParameters().put("resolution", resolution);
        getPutParameters().put("language", language);
        getPutParameters().put("client_os", os);
        getPutParameters().put("udid", uuid);
    }

    public void setAuthentificateUUIDApiCallListener(AuthentificateUUIDApiCallListener authentificateUUIDApiCallListener)
    {
        this.mAuthentificateUUIDApiCallListener = authentificateUUIDApiCallListener;
    }

    @Override
    protected void onResponseReceived(String result, int status_code)
    {
            // There is no early 204 branch, so an empty-bodied response of any status parses to
            // null and ends in onCallAborted.
            Gson gson = new Gson();
            // A body that parses to nothing or is not JSON leads to onCallAborted with "Failed to
            // parse response".
            UUIDResponse uuidResponse = null;
            try
            {
                uuidResponse = gson.fromJson(result, UUIDResponse.class);
            } catch (JsonParseException e)
            {
                e.printStackTrace();
            }

            if (uuidResponse != null)
            {
                if (mAuthentificateUUIDApiCallListener != null)
                {
                    switch (status_code)
                    {
                        case HttpURLConnection.HTTP_OK:
                            // Any non-empty warning date sends a 200 to the warning callback. A
                            // null or "" date sends it to plain onSuccess.
                            if( uuidResponse.getWarning_date() != null && !"".equals(uuidResponse.getWarning_date()))
                            {
                                mAuthentificateUUIDApiCallListener.onSuccessWithExpirationWarning(getUrlString(), uuidResponse, status_code);
                            }
                            else
                            {
                                mAuthentificateUUIDApiCallListener.onSuccess(getUrlString(), uuidResponse, status_code);
                            }
                            break;
                        case HttpURLConnection.HTTP_FORBIDDEN:
                            mAuthentificateUUIDApiCallListener.onAppTokenInvalid(getUrlString(), uuidResponse, status_code);
                            break;
                        case HttpURLConnection.HTTP_BAD_REQUEST:
                            mAuthentificateUUIDApiCallListener.onNotValidated(getUrlString(), uuidResponse, status_code);
                            break;
                        case HttpURLConnection.HTTP_INTERNAL_ERROR:
                            mAuthentificateUUIDApiCallListener.onError(getUrlString(), uuidResponse, status_code);
                            break;
                        case HttpURLConnection.HTTP_GONE:
                            mAuthentificateUUIDApiCallListener.onAppTokenExpired(getUrlString(), uuidResponse, status_code);
                            break;
                        // Unlisted statuses, including 404 and 204, skip the specialised listener.
                        default:
                    }
                }
                // Runs after the specialised callback for every parsed response, whether it
                // succeeded or failed.
                if (getGenericListener() != null)
                    getGenericListener().onCallFinished(getUrlString(), uuidResponse, status_code);
            } else
            {
                if (getGenericListener() != null)
                    getGenericListener().onCallAborted(getUrlString(), false, status_code, "Failed to parse response");
            }
    }

    @Override
    protected boolean shouldDownloadData()
    {
        return true;
    }
}
