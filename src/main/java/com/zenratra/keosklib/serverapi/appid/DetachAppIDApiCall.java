/*
 * Sends a DELETE to the same udid/key path that the attach call uses and reports the outcome
 * through the generic listener. A 200 body is parsed with Gson into a DetachAppIDResponse and
 * passed on as a finished call. Every other status goes to onCallAborted with the "error" field
 * that parseError extracts, or null when the body gives none.
 */
package com.zenratra.keosklib.serverapi.appid;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Util;

import java.util.Locale;

public class DetachAppIDApiCall extends AbstractGenericAPICall<DetachAppIDApiCall.DetachAppIDResponse> {
    public DetachAppIDApiCall(Context context, String udid, String key) {
        super(context);
        setUrlString(Util.getServerUrlBase() + String.format(Locale.US, "/clientapi/v1/auth/udid/%s/key/%s", udid, key));
        setRequestMethod("DELETE");
    }

    @Override
    protected boolean shouldDownloadData() {
        // There is no cached copy for this call, so it always asks for a download.
        return true;
    }

    @Override
    protected void onResponseReceived(String response, int status) {
        Gson gson = new Gson();

        // Statuses other than 200 are passed to the listener as aborted calls, including the 404
        // and 460 that the attach call handles.
        switch (status) {
            case 200:
                // A JsonParseException from a malformed 200 body is not caught in this method, and
                // an empty body makes Gson return null, which is then passed to onCallFinished.
                DetachAppIDResponse detachAppIDResponse = gson.fromJson(response, DetachAppIDResponse.class);
                if (getGenericListener() != null) {
                    getGenericListener().onCallFinished(getUrlString(), detachAppIDResponse, status);
                }
                break;
            case 400:
            case 403:
            case 412:
            case 500:
            // The listed cases fall through to default, so they are handled exactly like any other
            // status that is not 200.
            default:
                String error = parseError(gson, response);
                if (getGenericListener() != null) {
                    getGenericListener().onCallAborted(getUrlString(), false, status, error);
                }
                break;
        }

    }

    /**
     * Returns the body's "error" field, or null when the body is empty, cannot be parsed, or has
     * no such key; for example, {"error":"unknown key"} gives "unknown key".
     */
    private static String parseError(Gson gson, String response) {
        try {
            DetachAppIDResponse parsed = gson.fromJson(response, DetachAppIDResponse.class);
            return parsed != null ? parsed.error : null;
        } catch (JsonParseException e) {
            return null;
        }
    }

    /**
     * item for the call
     */
    public static class DetachAppIDResponse {
        /**
         * udid and key are filled by Gson from the matching keys of a 200 body; an error body
         * normally fills only error.
         */
        private String udid;
        private String key;
        private String error;

        public DetachAppIDResponse(String udid, String key, String error) {
            this.udid = udid;
            this.key = key;
            this.error = error;

        }

        public String getUdid() {
            return udid;
        }

        public void setUdid(String udid) {
            this.udid = udid;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getError() {
            return error;
        }

        public void setError(String error) {
            this.error = error;
        }
    }
}
