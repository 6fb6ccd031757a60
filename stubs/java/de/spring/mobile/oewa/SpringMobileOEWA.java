// Stand-in for the ÖWA measurement library of spring GmbH (de.spring.mobile.oewa), not served by any registry.
// commit() does not send to the measurement server: it logs each committed parameter map,
// together with the site and application names, in debug mode.
package de.spring.mobile.oewa;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SpringMobileOEWA {

    private static final String LOG_TAG = "SpringMobileOEWA";

    private final String mSiteName;
    private final String mApplicationName;
    private boolean mDebug = false;

    public SpringMobileOEWA(String siteName, String applicationName, Context context) {
        mSiteName = siteName;
        mApplicationName = applicationName;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public void commit(Map<String, Object> parameters) {
        Map<String, Object> event = new HashMap<String, Object>(parameters);
        event.put("site", mSiteName);
        event.put("application", mApplicationName);
        if (mDebug) {
            Log.d(LOG_TAG, "commit " + event);
        }
    }
}
