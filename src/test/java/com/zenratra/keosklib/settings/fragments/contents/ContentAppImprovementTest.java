package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentAppImprovementTest {

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Before
    public void analyticsOn() {
        // both outlive a test in this JVM (singletons)
        analytics().setAppOptOut(false);
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).setGoogleAnalyticsOptOut(false);
    }

    @Test
    public void optingOutStopsAnalyticsAfterTenSecondsAndTheToggleStaysOff() throws Exception {
        CoverManager kiosk = openKiosk();
        tapMenuRow(kiosk, "Settings");
        ToggleButton toggle = openAppImprovement(kiosk);
        assertTrue(toggle.isChecked());

        toggle.performClick();
        idle(9);
        assertFalse(analytics().getAppOptOut());
        idle(2);
        assertTrue(analytics().getAppOptOut());
        assertTrue(AppConfig.getInstance().isGoogleAnalyticsOptOut());

        int hits = EasyTracker.getTracker().getHits().size();
        tapMenuRow(kiosk, "Storage management");
        assertEquals(hits, EasyTracker.getTracker().getHits().size());
        assertFalse(openAppImprovement(kiosk).isChecked());
    }

    @Test
    public void leavingRightAfterOptingOutAppliesItAndOptingInTakesEffectAtOnce() throws Exception {
        CoverManager kiosk = openKiosk();
        tapMenuRow(kiosk, "Settings");
        openAppImprovement(kiosk).performClick();
        tapMenuRow(kiosk, "Legal information");
        assertTrue(analytics().getAppOptOut());
        assertTrue(AppConfig.getInstance().isGoogleAnalyticsOptOut());

        ToggleButton toggle = openAppImprovement(kiosk);
        assertFalse(toggle.isChecked());
        toggle.performClick();
        assertFalse(analytics().getAppOptOut());
        assertFalse(AppConfig.getInstance().isGoogleAnalyticsOptOut());
    }

    @Test
    public void optingBackInWithinTheTenSecondsKeepsAnalyticsOn() throws Exception {
        CoverManager kiosk = openKiosk();
        tapMenuRow(kiosk, "Settings");
        ToggleButton toggle = openAppImprovement(kiosk);
        toggle.performClick();
        idle(3);
        toggle.performClick();
        idle(10);
        assertTrue(toggle.isChecked());
        assertFalse(analytics().getAppOptOut());
        assertFalse(AppConfig.getInstance().isGoogleAnalyticsOptOut());
    }

    private static GoogleAnalytics analytics() {
        return GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static ToggleButton openAppImprovement(final CoverManager kiosk) throws Exception {
        tapMenuRow(kiosk, "Help improve the app");
        final ToggleButton[] toggle = new ToggleButton[1];
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                toggle[0] = (ToggleButton) kiosk.findViewById(R.id.toggle_appImprovement);
                return toggle[0] != null && toggle[0].isShown();
            }
        }, 10000);
        return toggle[0];
    }

    private static CoverManager openKiosk() throws Exception {
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return KioskStart.coverCount(kiosk) > 0;
            }
        }, 30000);
        return kiosk;
    }

    /** Opens the left menu if it is closed and taps the row with this text (scrolling the menu to it). */
    private static void tapMenuRow(final CoverManager kiosk, final String text) throws Exception {
        if (!kiosk.isMenuVisible()) {
            kiosk.findViewById(R.id.menu_toggle_button).performClick();
        }
        final View[] row = new View[1];
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                row[0] = findRow(kiosk.getWindow().getDecorView(), text);
                if (row[0] == null) {
                    scrollShownLists(kiosk.getWindow().getDecorView());
                }
                return row[0] != null;
            }
        }, 10000);
        ListView list = (ListView) row[0].getParent();
        int position = list.getPositionForView(row[0]);
        list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        }, 1000);
    }

    private static void scrollShownLists(View view) {
        if (view instanceof ListView && view.isShown()) {
            ListView list = (ListView) view;
            list.setSelection(list.getFirstVisiblePosition() + Math.max(1, list.getChildCount() - 1));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scrollShownLists(group.getChildAt(i));
            }
        }
    }

    private static View findRow(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getParent() instanceof ListView && containsText(view, text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findRow(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean containsText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
