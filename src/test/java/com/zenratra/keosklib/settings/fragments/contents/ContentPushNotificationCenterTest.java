/*
 * Checks the push notification page under Settings. It shows the servers' titles and notification
 * kinds with four toggles, and a toggle turned off stays off after leaving the page and opening it
 * again. The second test turns a toggle off but leaves the page while offline. That gives the
 * internet-off toast, and the toggle reads checked again once the page is reopened online, so the
 * change was not kept. openPushPage polls the main container for ToggleButtons because the page
 * fills them in after it loads.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.widget.ToggleButton;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ContentPushNotificationCenterTest extends KioskTestCase {

    @Test
    public void pushSettingsShowTheServersTogglesAndATurnedOffOneStaysOffAfterLeaving() throws Exception {
        CoverManager kiosk = openKiosk();
        tapMenuRow(kiosk, "Settings");
        List<ToggleButton> toggles = openPushPage(kiosk);
        List<String> texts = KioskStart.visibleTexts(kiosk);
        assertTrue(texts.contains("Daily Courier"));
        assertTrue(texts.contains("Money Weekly"));
        assertTrue(texts.contains("New issue"));
        assertTrue(texts.contains("Special offers"));
        assertEquals(4, toggles.size());
        assertTrue(toggles.get(0).isChecked());

        // The change is committed by leaving the page through another menu row, so reopening reads
        // the kept state rather than the live view.
        toggles.get(0).performClick();
        tapMenuRow(kiosk, "Legal information");

        toggles = openPushPage(kiosk);
        assertFalse(toggles.get(0).isChecked());
        assertTrue(toggles.get(1).isChecked());
        assertTrue(toggles.get(2).isChecked());
    }

    @Test
    public void aChangeLeftWithoutConnectionIsNotSentAndTheUserIsTold() throws Exception {
        CoverManager kiosk = openKiosk();
        tapMenuRow(kiosk, "Settings");
        List<ToggleButton> toggles = openPushPage(kiosk);
        // The toggle is turned off while online, but the page is left offline; after reconnecting,
        // the same toggle reads checked again.
        toggles.get(1).performClick();

        setOnline(false);
        tapMenuRow(kiosk, "Legal information");
        assertEquals(kiosk.getString(R.string.internet_off), ShadowToast.getTextOfLatestToast());

        setOnline(true);
        toggles = openPushPage(kiosk);
        assertTrue(toggles.get(1).isChecked());
    }

    private static List<ToggleButton> openPushPage(final CoverManager kiosk) throws Exception {
        tapMenuRow(kiosk, "Push notifications");
        final List<ToggleButton> toggles = new ArrayList<ToggleButton>();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Cleared before every poll so the list holds only the toggles of the current
                // view, not ones collected from an earlier pass.
                toggles.clear();
                collect(kiosk.findViewById(R.id.main_container), ToggleButton.class, toggles);
                return !toggles.isEmpty();
            }
        }, 15000);
        return toggles;
    }
}
