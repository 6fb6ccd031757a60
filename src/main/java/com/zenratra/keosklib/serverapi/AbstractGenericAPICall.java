/*
 * Runs one HTTP request to the kiosk server for a subclass and returns the outcome by two routes.
 * The body and status of any answer, error statuses included, go to onResponseReceived. An
 * IOException or a cancel goes straight to the listener's onCallAborted. Subclasses set the url,
 * and optionally the method, parameter type and parameters, before the task runs, because
 * doInBackground reads those fields. A subclass can also keep an answer body in the database under
 * its url and read it back when shouldDownloadData reports that no download is needed.
 */
package com.zenratra.keosklib.serverapi;

import android.content.Context;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import database.MagListXML;

/**
 * Base class of all calls to the client api of the kiosk server.
 *
 * The request runs on the thread pool; the answer (status code and body, also for error
 * statuses) is handed to onResponseReceived on the UI thread. If shouldDownloadData returns
 * false, no request is sent and onResponseReceived gets an empty body, so the subclass can use its
 * cached data.
 *
 * @param <ResponseObject> the object the call delivers to its GenericApiCallListener
 */
public abstract class AbstractGenericAPICall<ResponseObject> extends AsyncTaskThreadPool<Void, Void, String> {

    private static final String LOG_TAG = AbstractGenericAPICall.class.getSimpleName();
    /**
     * Timeouts are in milliseconds: 15 s to connect and 30 s of silence while reading.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    /**
     * How the put parameters are sent: POST as form parameters of a POST request, JSON as the
     * raw JSON body (stored under the key JSON.toString()) of a PUT request.
     * Without a data type, parameters are sent as form parameters of a PUT request.
     */
    public enum PutParamDataType {
        POST,
        JSON
    }

    public interface GenericApiCallListener<T> {
        /**
         * The status is passed along and need not be 200; MagazineProductsApiCall delivers error
         * answers this way.
         */
        void onCallFinished(String urlString, T response, int statusCode);

        /**
         * cancelled is true only for a task cancel. A failed transfer gives false, with the status
         * reached so far, or 0 if none arrived.
         */
        void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage);

        /**
         * Used when the same request must be sent again, as after re-authentification in
         * AbstractGenericOverviewApiCall.
         */
        void onCallNeedsToBeSentAgain(String urlString);
    }

    private final Context mContext;
    private String mUrlString;
    private String mRequestMethod = null;
    private PutParamDataType mPutParamDataType = null;
    /**
     * Insertion order is kept, so buildFormString lists parameters in the order they were put.
     */
    private final Map<String, String> mPutParameters = new LinkedHashMap<String, String>();
    private GenericApiCallListener<ResponseObject> mGenericListener;
    /**
     * Set only when the transfer throws an IOException, and passed on to onCallAborted.
     */
    private String mErrorMessage = null;

    /**
     * Stays 0 until a response code is read, and is set to 200 when no download is needed.
     */
    protected int mStatusCode = 0;

    protected AbstractGenericAPICall(Context context) {
        super();
        mContext = context;
    }

    protected Context getContext() {
        return mContext;
    }

    protected void setUrlString(String urlString) {
        mUrlString = urlString;
    }

    public String getUrlString() {
        return mUrlString;
    }

    /**
     * Keeps the answer under the url, replacing the one kept before (a downloaded magazine is read
     * offline with the kept answers).
     */
    protected void keepAnswer(String response) {
        MagListXMLInterface magListXML = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(mContext);
        // Deleting first keeps at most one row per url, so getKeptAnswer's first row is this
        // answer. getBytes here and new String in getKeptAnswer both use the platform default
        // charset, so the text reads back unchanged.
        magListXML.delete(mUrlString);
        magListXML.insert(mUrlString, response.getBytes(), 0, null);
    }

    // the answer kept under the url, or null
    protected String getKeptAnswer() {
        List<MagListXML> kept = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(mContext).select(mUrlString);
        return kept.size() != 0 ? new String(kept.get(0).getXml()) : null;
    }

    protected void setRequestMethod(String requestMethod) {
        mRequestMethod = requestMethod;
    }

    protected void setPutParamDataType(PutParamDataType putParamDataType) {
        mPutParamDataType = putParamDataType;
    }

    protected Map<String, String> getPutParameters() {
        // The live map is returned, so subclasses fill the parameters in directly.
        return mPutParameters;
    }

    public void setListener(GenericApiCallListener<ResponseObject> listener) {
        mGenericListener = listener;
    }

    protected GenericApiCallListener<ResponseObject> getGenericListener() {
        return mGenericListener;
    }

    /**
     * Called on the UI thread with the body and the http status of the answer. An empty body with
     * status 200 means that no request was sent because shouldDownloadData returned false.
     */
    protected abstract void onResponseReceived(String response, int statusCode);

    /**
     * Called on the worker thread before the request; false means the cached data is still valid.
     */
    protected abstract boolean shouldDownloadData();

    @Override
    protected String doInBackground(Void... params) {
        try {
            // When no download is needed the network is skipped, and the answer is an empty body
            // with status 200.
            if (!shouldDownloadData()) {
                mStatusCode = HttpURLConnection.HTTP_OK;
                return "";
            }
        } catch (Exception e) {
            // A failing cache check is only logged, and the request is sent anyway.
            Log.w(LOG_TAG, "cache check failed for " + mUrlString + ": " + e.getMessage());
        }
        HttpURLConnection connection = null;
        try {
            String method = getEffectiveRequestMethod();
            String body = null;
            String contentType = null;
            String urlString = mUrlString;
            // JSON mode sends the map's entry under "JSON" (the enum's name) as the body and
            // ignores all other entries. Without that entry no body is written.
            if (mPutParamDataType == PutParamDataType.JSON) {
                body = mPutParameters.get(PutParamDataType.JSON.toString());
                contentType = "application/json; charset=UTF-8";
            } else if (!mPutParameters.isEmpty()) {
                if ("GET".equals(method) || "DELETE".equals(method)) {
                    urlString = urlString + (urlString.contains("?") ? "&" : "?") + buildFormString(mPutParameters);
                } else {
                    body = buildFormString(mPutParameters);
                    contentType = "application/x-www-form-urlencoded; charset=UTF-8";
                }
            }

            Log.d(LOG_TAG, method + " " + urlString);
            connection = (HttpURLConnection) new URL(urlString).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setUseCaches(false);
            connection.setRequestMethod(method);
            if (body != null) {
                // Content-Length must count UTF-8 bytes, not characters, so the length is taken
                // from the encoded array.
                byte[] bodyBytes = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                connection.setFixedLengthStreamingMode(bodyBytes.length);
                OutputStream os = connection.getOutputStream();
                try {
                    os.write(bodyBytes);
                } finally {
                    os.close();
                }
            }

            mStatusCode = connection.getResponseCode();
            InputStream is;
            // From status 400 on, getInputStream throws, so the body is read from the error
            // stream. That stream can be null, which leaves an empty body that still reaches
            // onResponseReceived.
            if (mStatusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                is = connection.getErrorStream();
            } else {
                is = connection.getInputStream();
            }
            String response = "";
            if (is != null) {
                try {
                    response = new String(Util.readBytes(is), "UTF-8");
                } finally {
                    is.close();
                }
            }
            Log.d(LOG_TAG, "status " + mStatusCode + " for " + urlString);
            return response;
        } catch (IOException e) {
            Log.w(LOG_TAG, "call failed: " + mUrlString + ": " + e);
            mErrorMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
            // null marks a failed transfer for onPostExecute; a completed exchange returns at
            // least "".
            return null;
        } finally {
            if (connection != null) {
                // Runs on success and failure alike, so the connection is always released.
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String response) {
        if (response == null) {
            if (mGenericListener != null) {
                mGenericListener.onCallAborted(mUrlString, false, mStatusCode, mErrorMessage);
            }
            return;
        }
        onResponseReceived(response, mStatusCode);
    }

    @Override
    protected void onCancelled(String response) {
        if (mGenericListener != null) {
            mGenericListener.onCallAborted(mUrlString, true, mStatusCode, "cancelled");
        }
    }

    private String getEffectiveRequestMethod() {
        // An explicit method wins. Otherwise POST type gives POST, JSON type or any parameter
        // gives PUT, and anything else gives GET. For example, parameters with neither type nor
        // method give a PUT with a form body.
        if (mRequestMethod != null) {
            return mRequestMethod;
        }
        if (mPutParamDataType == PutParamDataType.POST) {
            return "POST";
        }
        if (mPutParamDataType == PutParamDataType.JSON || !mPutParameters.isEmpty()) {
            return "PUT";
        }
        return "GET";
    }

    /**
     * Joins the parameters as key=value pairs. The values are sent as the callers put them (they
     * encode values themselves where needed).
     */
    public static String buildFormString(Map<String, String> parameters) {
        // An empty map gives "". A null value gives "key=" with nothing after it.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=');
            if (entry.getValue() != null) {
                sb.append(entry.getValue());
            }
        }
        return sb.toString();
    }
}
