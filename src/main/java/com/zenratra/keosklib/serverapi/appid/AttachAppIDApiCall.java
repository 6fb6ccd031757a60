/*
 * Sends a PUT to the server's udid/key auth path and reports the outcome through the generic
 * listener. Status 204 becomes a finished call carrying a successful AttachAppIDResponse. Statuses
 * 400, 403, 404, 412, 460 and 500 become an aborted call carrying the "error" field read from the
 * JSON body. Any other status matches no case, so no listener callback is made for it.
 */
package com.zenratra.keosklib.serverapi.appid;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Util;

import java.util.Locale;

public class AttachAppIDApiCall extends AbstractGenericAPICall<AttachAppIDApiCall.AttachAppIDResponse> {
    public AttachAppIDApiCall(Context context, String udid, String key) {
        super(context);
        // udid and key are put into the path exactly as given, with no encoding; for example, udid
        // "a1" and key "k9" give <base>/clientapi/v1/auth/udid/a1/key/k9.
        setUrlString(Util.getServerUrlBase() + String.format(Locale.US, "/clientapi/v1/auth/udid/%s/key/%s", udid, key));
        setRequestMethod("PUT");
    }

    @Override
    protected boolean shouldDownloadData() {
        // There is no cached copy for this call, so it always asks for a download.
        return true;
    }

    @Override
    protected void onResponseReceived(String response, int status) {
        AttachAppIDResponse attachAppIDResponse;
        switch (status) {
            case 204:
                // A 204 carries no body, so the success object is built locally with no error
                // instead of being parsed.
                attachAppIDResponse =  new AttachAppIDResponse(true, null);
                if (getGenericListener() != null) {
                    getGenericListener().onCallFinished(getUrlString(), attachAppIDResponse, status);
                }
                break;
            case 400:
            case 403:
            case 412:
            case 460:
            case 404:
            case 500:
                // Error bodies are expected to be JSON with an "error" field. If a body does not
                // parse to an object, the error passed on is null.
                Gson gson = new Gson();
                String error = null;
                try {
                    attachAppIDResponse = gson.fromJson(response, AttachAppIDResponse.class);
                    if (attachAppIDResponse != null) {
                        error = attachAppIDResponse.error;
                    }
                } catch (JsonParseException e) {
                    // body is not usable JSON; error stays null
                }
                if (getGenericListener() != null) {
                    // The cancelled flag is false here because the server did answer; only the
                    // status and the parsed error are passed on.
                    getGenericListener().onCallAborted(getUrlString(), false, status, error);
                }
                break;
        }

    }

    /**
     * item for the call
     */
    public static class AttachAppIDResponse {
        /**
         * Only the 204 path sets this to true; a parsed error body leaves it false unless the JSON
         * itself has a "success" key.
         */
        private boolean success;

        private String error;

        public AttachAppIDResponse(boolean success, String error) {
            this.success = success;
            this.error = error;

        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }
    }
}
