/*
 * Drives the left-menu search on a phone. A query lists matching titles as menu rows, and clicking
 * one puts an OverviewListViewFragment with that title's issues in the main area. Clicking an
 * issue there starts the viewer, and back returns to the cover category. A query without hits
 * shows a toast and leaves the menu's first row unchanged.
 */
package com.zenratra.keosklib.cover.search;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Searching the kiosk from the left menu (phone).
 */
public class OverviewListViewFragmentTest extends KioskTestCase {

    @Test
    public void aSearchListsTheMatchingTitlesATitleListsItsIssuesToReadAndBackShowsTheCoversAgain() throws Exception {
        final CoverManager kiosk = launch().get();
        // The search field is in the left menu, which has to be opened first.
        kiosk.findViewById(R.id.menu_toggle_button).performClick();
        search(kiosk, "daily courier");
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return menuRows(kiosk).contains("Daily Courier");
            }
        }, 30000);
        // Only the one matching title is listed, with no other rows next to it.
        assertEquals(1, menuRows(kiosk).size());

        clickMenuRow(kiosk, "Daily Courier");
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return KioskStart.visibleTexts(kiosk).contains("Daily Courier 01/2024");
            }
        }, 30000);
        // The main fragment is now the results fragment, whose ListView holds the title's issues.
        OverviewListViewFragment results = (OverviewListViewFragment) mainFragment(kiosk);
        ListView list = firstView(results.getView(), ListView.class);
        // Daily Courier has three issues, and the first row is the newest, 03/2024.
        assertEquals(3, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent viewer = shadowOf(kiosk).getNextStartedActivityForResult().intent;
        assertEquals("Daily Courier 03/2024", ((CoverItem) viewer.getSerializableExtra("coverItem")).getTitle());

        // Back from the issue list returns to the covers, shown by the NEWS category coming back.
        kiosk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForCategory(kiosk, "NEWS");
    }

    @Test
    public void aSearchWithoutHitsSaysSo() throws Exception {
        final CoverManager kiosk = launch().get();
        kiosk.findViewById(R.id.menu_toggle_button).performClick();
        search(kiosk, "zeppelin");
        waitForToast(kiosk.getString(R.string.search_no_results));
        // With no hits the menu still starts with the shop entry, so no result rows were put in
        // front of it.
        assertEquals(kiosk.getString(R.string.shop_item), menuRows(kiosk).get(0));
    }
}
