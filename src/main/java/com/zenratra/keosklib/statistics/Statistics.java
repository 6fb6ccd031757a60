/*
 * Turns viewer events into a map of visit parameters and sends each map as a VisitRequest on one
 * serial background thread. The session id in the answer is kept in the shared preferences until
 * closeSession takes it out and ends it with a CloseRequest. sendVisit always queues closeSession
 * ahead of its own request on the same executor, and that order is what makes each visit end the
 * one before it. Without a connection, or without a session id in the answer, the map is written
 * as an encoded key=value string to the offline table. sendOfflineTracking later parses that
 * string back into a request.
 */
package com.zenratra.keosklib.statistics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.OfflineTrackingInterface;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import database.OfflineTracking;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends the reading statistics of the magazines to the statistics server.
 *
 * Every event (magazine opened, pages shown, magazine downloaded) is sent as a visit
 * (VisitRequest); the server answers with a session id, which is closed (CloseRequest) when the
 * next visit starts or the magazine is closed, so the server knows how long it lasted. The id of
 * the open session is kept in the preferences, so a session left open when the app ended is
 * closed at the next launch. Visits that cannot be sent are stored in the OfflineTracking table
 * and sent with sendOfflineTracking at the next launch with a connection.
 */
public class Statistics {

    private static final String LOG_TAG = Statistics.class.getSimpleName();

    private static final String CLIENT = "android";
    private static final String OS = "Android";
    /**
     * Sent as mvm: full for a magazine that is not for sale, teaser for one that is.
     */
    private static final String ACCESS_FULL = "full";
    private static final String ACCESS_TEASER = "teaser";

    /**
     * Created under getInstance's lock; every event goes through this one instance, so all events
     * share mOpenVisitUrl and the serial executor.
     */
    private static Statistics sInstance;

    // the url of the visit whose session is open
    private String mOpenVisitUrl;

    // visits and closes run one after the other, so a close always finds the session id of the
    // visit before it
    private final Executor mSerialExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        // The one worker thread is a daemon named after the class, so it never keeps the VM from
        // exiting.
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, LOG_TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    private Statistics() {
    }

    public static synchronized Statistics getInstance() {
        if (sInstance == null) {
            sInstance = new Statistics();
        }
        return sInstance;
    }

    /**
     * A magazine was opened in the viewer.
     *
     * @param referrer where the magazine was opened from, may be null
     */
    public void magazineOpenedEvent(Context context, String magId, String ownerId, boolean isForSale, String referrer) {
        // Only this event sends a referrer; the other events pass null, which is left out when a
        // visit is stored.
        sendVisit(context, magId, "magazine/" + ownerId + "/" + magId, referrer, isForSale);
    }

    /**
     * The viewer shows the given pages (-1 for a side without page).
     */
    public void magazinePageOpenedEvent(int leftPage, int rightPage, Context context, String magId, String ownerId, boolean isForSale) {
        String pages;
        // Two different pages give a range: left 4 and right 5 give "4-5", so the url ends in
        // "/page/4-5".
        if (leftPage > 0 && rightPage > 0 && leftPage != rightPage) {
            pages = leftPage + "-" + rightPage;
        } else {
            // Otherwise one number is used: left -1 and right 1 give "1", left 3 and right 3 give
            // "3", and -1 on both sides gives "-1".
            pages = String.valueOf(leftPage > 0 ? leftPage : rightPage);
        }
        String url = "magazine/" + ownerId + "/" + magId + "/page/" + pages;
        // a page that is already the open visit is no new visit
        if (url.equals(mOpenVisitUrl)) {
            // closeSession resets mOpenVisitUrl to null, so after a close the same page counts as
            // a new visit again.
            return;
        }
        sendVisit(context, magId, url, null, isForSale);
    }

    /**
     * The magazine was closed: ends the session of the last visit.
     */
    public void magazineCloseEvent(Context context, String ownerId, String magId) {
        closeSession(context);
    }

    /**
     * All files of a magazine were downloaded.
     */
    public void magazineDownloadedEvent(Context context, String magId, String ownerId) {
        sendVisit(context, magId, "magazine/" + ownerId + "/" + magId + "/download", null, false);
    }

    /**
     * Closes a session left open by the last run and sends the visits stored while offline; each
     * visit is removed once the server has taken it.
     */
    public void sendOfflineTracking(Context context) {
        // The application context is what the listeners and queued tasks keep for later, so they
        // hold no activity.
        final Context appContext = context.getApplicationContext();
        // Queued first on the serial executor, so the session left by the last run ends before any
        // stored visit is sent again.
        closeSession(appContext);
        final OfflineTrackingInterface offlineTracking = DatabaseManager.getInstance().getDAOFactory().getOfflineTrackingDAO(appContext);
        List<OfflineTracking> storedVisits = offlineTracking.selectAll();
        Log.d(LOG_TAG, "sending " + storedVisits.size() + " offline visits");
        for (final OfflineTracking storedVisit : storedVisits) {
            // parseParameters decodes the stored values and createVisitRequest encodes them again,
            // so the request gets the same values a live visit would.
            VisitRequest visitRequest = createVisitRequest(parseParameters(storedVisit.getUrl()));
            visitRequest.setVisitRequestListener(new VisitRequest.VisitRequestListener() {
                @Override
                public void onVisitRequestFinished(VisitResponseObject response) {
                    // A stored visit without an answer stays in the table and is tried again at
                    // the next call; no connection check is made here.
                    if (response != null && response.getSessionId() != null) {
                        offlineTracking.delete(storedVisit.getId());
                        // the time spent is not known any more, so the session ends right away
                        new CloseRequest().executeOnThreadPool(response.getSessionId());
                    }
                }
            });
            // Stored visits go through the same serial executor, one after the other, after the
            // close queued above.
            visitRequest.executeOnExecutor(mSerialExecutor);
        }
    }

    private void sendVisit(Context context, String magId, String url, String referrer, boolean isForSale) {
        final Context appContext = context.getApplicationContext();
        final Map<String, String> parameters = new LinkedHashMap<String, String>();
        parameters.put("uid", Authentificator.getUUID(appContext));
        parameters.put("magid", magId);
        parameters.put("url", url);
        parameters.put("ref", referrer);
        parameters.put("client", CLIENT);
        // A missing app version stays null in the map and is left out only in the stored form.
        parameters.put("client_version", getAppVersion(appContext));
        parameters.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        parameters.put("os", OS);
        parameters.put("os_version", Build.VERSION.RELEASE);
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        // Locale.US keeps the digits plain ASCII, e.g. "1080x1920".
        parameters.put("resolution", String.format(Locale.US, "%dx%d", metrics.widthPixels, metrics.heightPixels));
        parameters.put("flash", "0");
        parameters.put("js", "0");
        parameters.put("mvm", isForSale ? ACCESS_TEASER : ACCESS_FULL);

        // the visit before this one ends now
        closeSession(appContext);
        // Set even when the visit is only stored, so the same page reported again is still not
        // counted twice.
        mOpenVisitUrl = url;

        // Offline, only the close is queued; the visit gets no live session, and its session is
        // opened and closed at once when it is resent.
        if (!Util.isInternetConnectionAvailable(appContext)) {
            storeVisit(appContext, parameters);
            return;
        }

        VisitRequest visitRequest = createVisitRequest(parameters);
        visitRequest.setVisitRequestListener(new VisitRequest.VisitRequestListener() {
            @Override
            public void onVisitRequestFinished(VisitResponseObject response) {
                // called on the worker thread of the request
                if (response != null && response.getSessionId() != null) {
                    // commit writes synchronously, so the id is already stored when this callback
                    // returns and the next queued close can read it.
                    getPreferences(appContext).edit().putString(Util.KEY_SESSION_CURRENT_USER, response.getSessionId()).commit();
                } else {
                    // A failed or empty answer also stores the visit, so it is resent later; the
                    // close queued for the previous session still runs.
                    storeVisit(appContext, parameters);
                }
            }
        });
        visitRequest.executeOnExecutor(mSerialExecutor);
    }

    private void closeSession(final Context appContext) {
        // Reset at once on the calling thread, while the preferences are read only when the
        // executor reaches this task, after every request queued before it.
        mOpenVisitUrl = null;
        mSerialExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = getPreferences(appContext);
                String sessionId = preferences.getString(Util.KEY_SESSION_CURRENT_USER, null);
                if (sessionId != null) {
                    // The id is removed before the close is sent, so a close that fails is not
                    // retried, and a second closeSession finds nothing to end.
                    preferences.edit().remove(Util.KEY_SESSION_CURRENT_USER).commit();
                    new CloseRequest().executeOnThreadPool(sessionId);
                }
            }
        });
    }

    private void storeVisit(Context appContext, Map<String, String> parameters) {
        Log.d(LOG_TAG, "statistics server not reachable, visit stored");
        // The stored string keeps the values encoded, and the row gets the time of storing.
        DatabaseManager.getInstance().getDAOFactory().getOfflineTrackingDAO(appContext)
                .insert(buildParameters(parameters), new Date());
    }

    private static VisitRequest createVisitRequest(Map<String, String> parameters) {
        VisitRequest visitRequest = new VisitRequest();
        // VisitRequest joins the values as they are, so they are sent url encoded
        visitRequest.setUid(encode(parameters.get("uid")));
        visitRequest.setMagid(encode(parameters.get("magid")));
        visitRequest.setUrl(encode(parameters.get("url")));
        visitRequest.setRef(encode(parameters.get("ref")));
        visitRequest.setClient(encode(parameters.get("client")));
        visitRequest.setClientVersion(encode(parameters.get("client_version")));
        visitRequest.setDevice(encode(parameters.get("device")));
        visitRequest.setOs(encode(parameters.get("os")));
        visitRequest.setOsVersion(encode(parameters.get("os_version")));
        visitRequest.setResolution(encode(parameters.get("resolution")));
        visitRequest.setFlash(encode(parameters.get("flash")));
        visitRequest.setJs(encode(parameters.get("js")));
        visitRequest.setMvm(encode(parameters.get("mvm")));
        return visitRequest;
    }

    /**
     * The stored form of a visit: its parameters as key=value pairs joined with "&", values url
     * encoded, null values left out.
     */
    private static String buildParameters(Map<String, String> parameters) {
        // Entries keep their insertion order, e.g.
        // "uid=...&magid=12&url=magazine%2F7%2F12&client=android..."; a null ref or client_version
        // simply has no pair.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    private static Map<String, String> parseParameters(String stored) {
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        // A null row gives an empty map, and createVisitRequest then sets every field to null.
        if (stored == null) {
            return parameters;
        }
        for (String pair : stored.split("&")) {
            int separator = pair.indexOf('=');
            // A pair with no '=' or with an empty key is skipped; values never hold a raw '&',
            // because buildParameters encodes it as %26.
            if (separator > 0) {
                // Reverses encode, e.g. "magazine%2F7%2F12" becomes "magazine/7/12".
                parameters.put(pair.substring(0, separator), decode(pair.substring(separator + 1)));
            }
        }
        return parameters;
    }

    private static String encode(String value) {
        if (value == null) {
            return null;
        }
        try {
            // UTF-8 is a charset every Java runtime must support, so the fallback returns the
            // value unencoded only in theory.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    private static SharedPreferences getPreferences(Context context) {
        // The open session id lives in this app-private preferences file under
        // Util.KEY_SESSION_CURRENT_USER.
        return context.getSharedPreferences(Util.MY_PRIVATE_DOCUMENT, Context.MODE_PRIVATE);
    }

    private static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives no version, so the visit is sent without client_version.
            return null;
        }
    }
}
