package com.zenratra.keosklib.sidemenu.menuflipper.covermenu;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoverMenuLayoutTest {

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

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
        assertEquals("LEGAL INFORMATION", ((TextView) kiosk.findViewById(R.id.category_title_text_view)).getText().toString());

        kiosk.findViewById(R.id.menu_toggle_button).performClick();
        tapShown(kiosk, R.id.back_arrow);
        tapMenuRow(kiosk, "Powered by");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(kiosk.getString(R.string.powered_by_link), browser.getDataString());
    }

    private static CoverManager openKiosk() throws Exception {
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return KioskStart.coverCount(kiosk) > 0;
            }
        }, 30000);
        while (shadowOf(kiosk).getNextStartedActivity() != null) {
            // only what the user starts from here on is looked at
        }
        return kiosk;
    }

    private static boolean shows(CoverManager kiosk, String text) {
        return KioskStart.visibleTexts(kiosk).contains(text);
    }

    /** Opens the left menu if it is closed and taps the shown row with this text. */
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

    private static void tapShown(final CoverManager kiosk, final int id) throws Exception {
        final View[] view = new View[1];
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                view[0] = shownView(kiosk.getWindow().getDecorView(), id);
                return view[0] != null;
            }
        }, 10000);
        view[0].performClick();
    }

    private static View shownView(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shownView(group.getChildAt(i), id);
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
