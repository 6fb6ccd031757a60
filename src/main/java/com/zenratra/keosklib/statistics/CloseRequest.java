/*
 * Tells the statistics server that a session has ended by POSTing the session id as the form field
 * "s" to the track_close endpoint. The id is passed as the first argument when the task runs, and
 * a null id sends nothing. Network and URL errors are printed and then dropped, so the task never
 * reports a result.
 */
package com.zenratra.keosklib.statistics;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.util.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class CloseRequest extends AsyncTaskThreadPool<String, Void, Void> {


    /**
     * Built once per task instance from the base URL that Util returns.
     */
    private final String  mCloseRequestUrl = Util.getStatisticsServerUrlBase() + "/1.0/api/track_close.php";

    @Override
    protected Void doInBackground(String... params) {
        // Requires at least one argument, because params[0] is read without a length check.
        if (params[0] != null) { // no need to end empty sessions
            closeSession(params[0]);
        }
        return null;
    }




    private void closeSession (String sessionId) {
        DataOutputStream outputStream = null;
        HttpsURLConnection conn = null;
        try {
            URL url = new URL(mCloseRequestUrl);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

            outputStream = new DataOutputStream(conn.getOutputStream());
            String urlParameters = "s=" + URLEncoder.encode(sessionId, "UTF-8");

            // URL encoding leaves only ASCII characters, so the platform-default charset used by
            // getBytes doesn't change the bytes.
            outputStream.write(urlParameters.getBytes());
            outputStream.close();
            // Reading the response code makes the request complete and wait for the reply; the
            // code itself is discarded.
            conn.getResponseCode();



        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on both success and failure, so the connection is released in either case.
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
