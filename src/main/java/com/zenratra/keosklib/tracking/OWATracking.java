package com.zenratra.keosklib.tracking;

import android.content.Context;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.Util;

import de.spring.mobile.oewa.SpringMobileOEWA;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Pattern;

// ÖWA Tracker class using the SpringMobileOEWA Android library
public final class OWATracking {

    // enum values of the different OWA tracking events and their associated values and keys
    public static enum OWATrackingEvent {
        /**
         * The event value is the prefix of the "cp" channel parameter; the key is the parameter
         * name that carries the encoded magazine title.
         */
        MAGAZINE_OPENED("RedCont/Gesundheit/Medizin/", "magazine_opened"), MAGAZINE_DOWNLOADED("RedCont/Gesundheit/Medizin/epstart/", "magazine_downloaded");

        private OWATrackingEvent(String eventValue, String eventKey) {
            this.mEventValue = eventValue;
            this.mEventKey = eventKey;
        }

        private String mEventValue;
        private String mEventKey;

        public String getEventValue() {
            return mEventValue;
        }

        public String getEventKey() {
            return mEventKey;
        }
    }

    // enum values of the different the OWA site names we have to choose from
    private static enum OWASiteName {
        PHONE("a1-medp"), TABLET("a2-medp");

        private OWASiteName(String siteName) {
            this.mSiteName = siteName;
        }

        private String mSiteName;

        public String getSiteName() {
            return mSiteName;
        }
    }

    private static final boolean DEBUG = false;

    // singleton instance and more or less local variables
    private static OWATracking sInstance = null;
    private SpringMobileOEWA mOWATracker = null;
    private boolean mEnabled = false;

    // constructor, the object is declared private to make it a singleton
    private OWATracking() {
    }

    // retrieve the singleton instance
    public static OWATracking getInstance() {
        // Lazy creation without synchronization, so getInstance is meant to be called from a
        // single thread.
        if (sInstance == null) {
            OWATracking.sInstance = new OWATracking();
        }
        return sInstance;
    }

    // sets the "enabled" flag
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    // sets up the tracker with the site name matching the device size
    private void setupTracker(Context context) {
        OWASiteName siteName = null;
        boolean isPhoneLayout = false;
        // Devices with a diagonal under 7 are tracked under the phone site name and all others
        // under the tablet one. The choice is made once, when the first event is tracked.
        if (Util.getDeviceDiagonalSize(context) < 7) {
            // we have a phone
            isPhoneLayout = true;
        }
        if (isPhoneLayout) {
            siteName = OWASiteName.PHONE;
        } else {
            siteName = OWASiteName.TABLET;
        }
        mOWATracker = new SpringMobileOEWA(siteName.getSiteName(), context.getString(R.string.app_name), context);
        mOWATracker.setDebug(DEBUG);
    }

    // function that should be called to create a tracking event
    public void trackEvent(OWATrackingEvent event, String magazineTitle, Context context) {
        // When tracking is disabled nothing is created or sent, and the tracker is not even set
        // up.
        if (mEnabled) {
            // setup tracker first if it has not been setup until now
            if (mOWATracker == null) {
                setupTracker(context);
            }

            // the encodedMagazineTitle of the magazine without umlauts and invalid characters
            String encodedMagazineTitle = createEncodedMagazineTitle(magazineTitle);

            // needed to create the channel parameter "cp" which is different
            // if the magazine is downloaded
            String downloadEpendValue = "";

            // creating a parameter map to pass to to the tracker
            HashMap<String, Object> parameterMap = new HashMap<String, Object>();

            if (event == OWATrackingEvent.MAGAZINE_DOWNLOADED) {
                downloadEpendValue = "/epend";
            }
            parameterMap.put(event.getEventKey(), encodedMagazineTitle);
            // For example, title "Mein Heft" downloaded gives
            // "RedCont/Gesundheit/Medizin/epstart/Mein_Heft/epend".
            parameterMap.put("cp", event.getEventValue() + encodedMagazineTitle + downloadEpendValue);
            CommitTask ct = new CommitTask(mOWATracker);
            ct.executeOnThreadPool(parameterMap);
        }
    }

    // removes Umlauts and invalid characters from the magazine title
    private String createEncodedMagazineTitle(String magazineTitle) {
        // On Java 8 and later, split("") returns no leading empty element; the loop below starts
        // at index 0 and so also replaces the first character.
        String[] magazineTitleArray = magazineTitle.split("");

        // replace Umlauts first
        ArrayList<String> umlauts = new ArrayList<String>(
                Arrays.asList("ä", "Ä", "é", "ö", "Ö", "ü", "Ü", "ß", " "));
        ArrayList<String> replacements = new ArrayList<String>(Arrays.asList("ae", "Ae", "e", "oe", "Oe", "ue", "Ue",
                "ss", "_"));

        for (int i = 0; i < magazineTitleArray.length; i++) {
            if (umlauts.contains(magazineTitleArray[i])) {
                magazineTitleArray[i] = replacements.get(umlauts.indexOf(magazineTitleArray[i]));
            }
        }

        // remove all invalid characters
        final Pattern p = Pattern.compile("[^a-zA-Z0-9_\\-*]");
        // Arrays.toString adds brackets, commas and spaces, e.g. "[M, e, i, n]"; the pattern
        // strips them along with every other character outside letters, digits, "_", "-" and "*",
        // leaving the joined characters.
        return p.matcher(Arrays.toString(magazineTitleArray)).replaceAll("");
    }

    // AsyncTask for the "commit" call of the ÖWA tracker in order to make it async
    private class CommitTask extends AsyncTaskThreadPool<HashMap<String, Object>, Void, Void> {
        private final SpringMobileOEWA mTracker;

        public CommitTask(SpringMobileOEWA tracker) {
            mTracker = tracker;
        }

        @Override
        protected Void doInBackground(HashMap<String, Object>... params) {
            // A null tracker means no event is sent; params[0] is the single parameter map passed
            // to executeOnThreadPool.
            if (mTracker != null) {
                mTracker.commit(params[0]);
            }
            return null;
        }
    }
}
