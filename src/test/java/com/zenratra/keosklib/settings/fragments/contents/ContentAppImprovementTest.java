/*
 * Robolectric tests of the "Help improve the app" toggle in the settings. Turning it off opts out
 * of analytics only after a delay, at once if the settings row is left, and is dropped if the
 * toggle is turned back on in time; turning it on takes effect at once. The test reads the result
 * in two places: the GoogleAnalytics opt-out, and the flag kept by AppConfig. Both are turned on
 * again before each test. idle advances main-looper time, and openAppImprovement waits for the
 * toggle after opening its row.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Looper;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContentAppImprovementTest extends KioskTestCase {

    @Before
    public void analyticsOn() {
        // both outlive a test in this JVM (singletons)
        analytics().setAppOptOut(false);
        // The instance is created with the application context; the asserts later read the same
        // flag through getInstance() without one.
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).setGoogleAnalyticsOptOut(false);
    }

    @Test
    public void optingOutStopsAnalyticsAfterTenSecondsAndTheToggleStaysOff() throws Exception {
        CoverManager kiosk = openKiosk();
        tapMenuRow(kiosk, "Settings");
        ToggleButton toggle = openAppImprovement(kiosk);
        // A checked toggle means analytics are on.
        assertTrue(toggle.isChecked());

        toggle.performClick();
        // Nine seconds after the click the opt-out has not happened; two more seconds, eleven in
        // all, apply it. The delay therefore ends between nine and eleven seconds.
        idle(9);
        assertFalse(analytics().getAppOptOut());
        idle(2);
        assertTrue(analytics().getAppOptOut());
        assertTrue(AppConfig.getInstance().isGoogleAnalyticsOptOut());

        // Opening another row and coming back shows the toggle as stored, which is still off.
        tapMenuRow(kiosk, "Storage management");
        assertFalse(openAppImprovement(kiosk).isChecked());
    }

    @Test
    public void leavingRightAfterOptingOutAppliesItAndOptingInTakesEffectAtOnce() throws Exception {
        CoverManager kiosk = openKiosk();
        tapMenuRow(kiosk, "Settings");
        // Leaving for another row straight after the click applies the opt-out without any
        // waiting.
        openAppImprovement(kiosk).performClick();
        tapMenuRow(kiosk, "Legal information");
        assertTrue(analytics().getAppOptOut());
        assertTrue(AppConfig.getInstance().isGoogleAnalyticsOptOut());

        ToggleButton toggle = openAppImprovement(kiosk);
        assertFalse(toggle.isChecked());
        // Opting back in changes both flags without idling the looper.
        toggle.performClick();
        assertFalse(analytics().getAppOptOut());
        assertFalse(AppConfig.getInstance().isGoogleAnalyticsOptOut());
    }

    @Test
    public void optingBackInWithinTheTenSecondsKeepsAnalyticsOn() throws Exception {
        CoverManager kiosk = openKiosk();
        tapMenuRow(kiosk, "Settings");
        ToggleButton toggle = openAppImprovement(kiosk);
        // Off at zero seconds, back on at three, then ten more seconds: thirteen in all, past the
        // delay. Analytics are still on, so the pending opt-out was dropped.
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

    /**
     * Advances the main looper's clock by the given seconds, running every task that falls due in
     * that time.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static ToggleButton openAppImprovement(final CoverManager kiosk) throws Exception {
        tapMenuRow(kiosk, "Help improve the app");
        // A one-element array lets the anonymous Callable store the view it finds, which a local
        // variable captured by it could not take.
        final ToggleButton[] toggle = new ToggleButton[1];
        // Waits, with a limit of 10000, until the toggle exists and is shown.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                toggle[0] = (ToggleButton) kiosk.findViewById(R.id.toggle_appImprovement);
                return toggle[0] != null && toggle[0].isShown();
            }
        }, 10000);
        return toggle[0];
    }
}
