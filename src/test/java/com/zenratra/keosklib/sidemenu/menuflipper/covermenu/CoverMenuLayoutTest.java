/*
 * Checks the kiosk's cover menu from end to end. Each tapped row has to show its page text,
 * Settings has to show the app version, and the Legal page has to put its name in the category
 * header. Powered by has to start a view intent for the powered_by_link string. Before that last
 * row, the test toggles the menu and taps the back arrow.
 */
package com.zenratra.keosklib.sidemenu.menuflipper.covermenu;

import android.content.Intent;
import android.widget.TextView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CoverMenuLayoutTest extends KioskTestCase {

    @Test
    public void aboutPrivacyLegalAndPoweredByOpenTheirPagesAndSettingsShowTheVersion() throws Exception {
        CoverManager kiosk = openKiosk();

        tapMenuRow(kiosk, "About");
        assertTrue(shows(kiosk, kiosk.getString(R.string.menu_content_about_text)));
        tapMenuRow(kiosk, "Privacy");
        assertTrue(shows(kiosk, kiosk.getString(R.string.menu_content_privacy_text)));

        tapMenuRow(kiosk, "Settings");
        assertTrue(shows(kiosk, "Version: 1.0"));
        tapMenuRow(kiosk, "Legal information");
        assertTrue(shows(kiosk, kiosk.getString(R.string.menu_content_legal_text)));
        // The header is read from category_title_text_view and is expected in capitals, while the
        // row is tapped by its mixed-case label.
        assertEquals("LEGAL INFORMATION", ((TextView) kiosk.findViewById(R.id.category_title_text_view)).getText().toString());

        kiosk.findViewById(R.id.menu_toggle_button).performClick();
        tapShown(kiosk, R.id.back_arrow);
        tapMenuRow(kiosk, "Powered by");
        // The browser intent is taken from the application shadow's queue of started activities,
        // not from the kiosk, because any activity the app starts is recorded there.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(kiosk.getString(R.string.powered_by_link), browser.getDataString());
    }

    /**
     * True when the text is among what KioskStart.visibleTexts reports for the kiosk's shown
     * views.
     */
    private static boolean shows(CoverManager kiosk, String text) {
        return KioskStart.visibleTexts(kiosk).contains(text);
    }
}
