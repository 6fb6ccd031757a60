/*
 * Sends one visit-tracking request to the statistics server as a background task and turns the XML
 * reply into a VisitResponseObject. Callers first set the visit fields and the listener through
 * the setters, then start the task. doInBackground calls getSessionId, which opens an HTTPS
 * connection, posts the form body built by getPostParameters, and hands the response stream to
 * parseXML, which stores the result in mResponseData. The listener then receives mResponseData.
 * When the connection, request or parsing fails, the exception is only printed and the listener
 * gets whatever mResponseData holds, which is null if no reply was ever parsed.
 */
package com.zenratra.keosklib.statistics;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class VisitRequest extends AsyncTaskThreadPool<Void, Void, String> implements XmlModel {

    /**
     * Tag for the warning logged when closing the streams in getSessionId fails.
     */
    private final String mTAG = VisitRequest.class.getSimpleName();

    // stores the url of the statistics server
    private final String mVisitRequestUrl = Util.getStatisticsServerUrlBase() + "/1.0/api/track_visit.php";

    // the serializer via the simple framework
    private final Serializer mSerializer = new Persister();

    //Callback to inform app that task is finished
    private VisitRequestListener mVisitRequestListener;

    // the parameters that have to be set from the outside
    private String mUid = null;
    /**
     * Each field left null is omitted from the POST body; getPostParameters appends the non-null
     * ones in this declaration order.
     */
    private String mMagid = null;
    private String mUrl = null;
    private String mRef = null;
    private String mClient = null;
    private String mClientVersion = null;
    private String mDevice = null;
    private String mOS = null;
    private String mOsVersion = null;
    private String mResolution = null;
    private String mFlash = null;
    private String mJs = null;
    private String mMvm = null;

    // stores the response object
    VisitResponseObject mResponseData = null;

    // callback interface to inform main class that session id has been fetched
    public interface VisitRequestListener {
        void onVisitRequestFinished(VisitResponseObject response);
    }

    // sets the listener that is informed when the request has finished
    public void setVisitRequestListener(VisitRequestListener visitRequestListener) {
        mVisitRequestListener = visitRequestListener;
    }

    public void setUid(String value) {
        mUid = value;
    }
    public void setMagid(String value) {
        mMagid = value;
    }
    public void setUrl(String value) {
        mUrl = value;
    }
    public void setRef(String value) {
        mRef = value;
    }
    public void setClient(String value) {
        mClient = value;
    }
    public void setClientVersion(String value) {
        mClientVersion = value;
    }
    public void setDevice(String value) {
        mDevice = value;
    }
    public void setOs(String value) {
        mOS = value;
    }
    public void setOsVersion(String value) {
        mOsVersion = value;
    }
    public void setResolution(String value) {
        mResolution = value;
    }
    public void setFlash(String value) {
        mFlash = value;
    }
    public void setJs(String value) {
        mJs = value;
    }
    public void setMvm(String value) { mMvm = value;}

    // runs the request in the background and informs the listener
    @Override
    protected String doInBackground(Void... params) {
        // retrieve session id
        getSessionId();

        // This runs after getSessionId returns, whether or not the request succeeded, and on the
        // same thread that executes doInBackground.
        if(mVisitRequestListener != null) {
            mVisitRequestListener.onVisitRequestFinished(mResponseData);
        }
        // The String result type is not used; the response is delivered only through the listener.
        return null;
    }

    // parses the xml response of the statistics server
    private void parseXML(InputStream inputStream) {
        try {
            // With strict set to false, Simple XML skips elements and attributes that have no
            // matching field in VisitResponseObject instead of failing; if reading throws,
            // mResponseData keeps its previous value.
            mResponseData = mSerializer.read(VisitResponseObject.class, inputStream, false);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    // function retrieving the session id from the server
    private void getSessionId() {
        InputStream inputStream = null;
        HttpsURLConnection connection = null;
        DataOutputStream outputStream = null;
        try {
            // open connection
            URL url = new URL(mVisitRequestUrl);
            connection = (HttpsURLConnection) url.openConnection();

            // send post request
            connection.setDoOutput(true);
            // The body is sent as form data and built from plain key=value pairs by
            // getPostParameters.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            outputStream = new DataOutputStream(connection.getOutputStream());
            // The body must be written before getInputStream is called, because that call sends
            // the request and reads the reply, after which the request body can no longer be
            // written.
            outputStream.write(getPostParameters().getBytes("UTF-8"));

            // get data of response
            inputStream = connection.getInputStream();
            // parseXML reads the stream to build mResponseData before the finally block closes the
            // stream.
            parseXML(inputStream);

        } catch(MalformedURLException e) {
            e.printStackTrace();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if(outputStream != null) {
                    outputStream.close();
                }
                if(inputStream != null) {
                    inputStream.close();
                }
                if(connection != null) {
                    connection.disconnect();
                }
            } catch(IOException e) {
                Log.w(mTAG, "Error while trying to close OutputStream");
            }
        }
    }

    // puts the parameters set outside the class together and encloses them
    private String getPostParameters() {
        // Starts as null so the first field that is present gets no leading '&' and each later
        // field is appended after one; values are inserted as given. For example, uid "7", magid
        // null and url "x" give "uid=7&urlString=x".
        String parameterString = null;
        if(mUid != null) {
            parameterString = "uid=" + mUid;
        }
        if(mMagid != null) {
            if(parameterString != null) {
                parameterString += "&magid=" + mMagid;
            } else {
                parameterString = "magid=" + mMagid;
            }
        }
        if(mUrl != null) {
            if(parameterString != null) {
                // The URL is sent under the key urlString, not url.
                parameterString += "&urlString=" + mUrl;
            } else {
                parameterString = "urlString=" + mUrl;
            }
        }
        if(mRef != null) {
            if(parameterString != null) {
                parameterString += "&ref=" + mRef;
            } else {
                parameterString = "ref=" + mRef;
            }
        }
        if(mClient != null) {
            if(parameterString != null) {
                parameterString += "&client=" + mClient;
            } else {
                parameterString = "client=" + mClient;
            }
        }
        if(mClientVersion != null) {
            if(parameterString != null) {
                parameterString += "&client_version=" + mClientVersion;
            } else {
                parameterString = "client_version=" + mClientVersion;
            }
        }
        if(mDevice != null) {
            if(parameterString != null) {
                parameterString += "&device=" + mDevice;
            } else {
                parameterString = "device=" + mDevice;
            }
        }
        if(mOS != null) {
            if(parameterString != null) {
                parameterString += "&os=" + mOS;
            } else {
                parameterString = "os=" + mOS;
            }
        }
        if(mOsVersion != null) {
            if(parameterString != null) {
                parameterString += "&os_version=" + mOsVersion;
            } else {
                parameterString = "os_version=" + mOsVersion;
            }
        }
        if(mResolution != null) {
            if(parameterString != null) {
                parameterString += "&resolution=" + mResolution;
            } else {
                parameterString = "resolution=" + mResolution;
            }
        }
        if(mFlash != null) {
            if(parameterString != null) {
                parameterString += "&flash=" + mFlash;
            } else {
                parameterString = "flash=" + mFlash;
            }
        }
        if(mJs != null) {
            if(parameterString != null) {
                parameterString += "&js=" + mJs;
            } else {
                parameterString = "js=" + mJs;
            }
        }
        if(mMvm != null) {
            if(parameterString != null) {
                parameterString += "&mvm=" + mMvm;
            } else {
                parameterString = "mvm=" + mMvm;
            }
        }
        // Returns null when every field is null.
        return parameterString;
    }
}
