/*
 * Drives the kiosk on a large landscape screen with the details view set as the startup default,
 * through KioskStart and the base test case's helpers. Each test waits on visible text or view
 * identity rather than fixed delays. It then checks the details area: its archive grid, and what a
 * network drop and return does to the details already shown, both in normal mode and while search
 * results are listed in the menu.
 */
package com.zenratra.keosklib.cover.details;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The kiosk on a tablet whose manifest asks for the details view.
 */
@Config(qualifiers = "xlarge-land")
public class DetailsFragmentTest extends KioskTestCase {

    @Test
    public void tabletShowsTheNewestCoverInDetailsAndTheCategoryCoversInItsArchive() throws Exception {
        // Set before the launch, so the kiosk starts with this value already in place.
        setStartupMetaData("com.zenratra.startup.defaultView", "DETAILS");
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return KioskStart.visibleTexts(kiosk).contains("Money Weekly Week 10");
            }
        }, 30000);
        assertTrue(KioskStart.visibleTexts(kiosk).contains("Markets, money and the economy every week."));

        kiosk.findViewById(R.id.archiveButton).performClick();
        GridView archive = shownView(kiosk, GridView.class);
        assertEquals(2, archive.getCount());
        // Runs the main-thread work queued by the archive click first, so the grid's rows exist
        // before getChildAt(1) is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Position 1 is the second of the two archive covers; the assertion below expects its
        // title to be shown after the click.
        archive.performItemClick(archive.getChildAt(1), 1, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> texts = KioskStart.visibleTexts(kiosk);
        assertTrue(texts.toString(), texts.contains("Daily Courier 03/2024"));
    }

    @Test
    public void aReloadReplacesTheDetailsShownInsteadOfAddingAnother() throws Exception {
        setStartupMetaData("com.zenratra.startup.defaultView", "DETAILS");
        CoverManager kiosk = KioskStart.launchKiosk(null);
        waitForText(kiosk, "Money Weekly Week 10");
        // The details container is captured once, and its first child is the view shown before the
        // reload; both are compared by identity later.
        final ViewGroup details = (ViewGroup) mainFragment(kiosk).getView().findViewById(R.id.grid_parent);
        final View first = details.getChildAt(0);

        // the kiosk loads the covers again into the details shown
        reconnect(kiosk);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Ends as soon as the container's last child is no longer the old view, that is,
                // once the reload has put a new view into it.
                return details.getChildAt(details.getChildCount() - 1) != first;
            }
        }, 30000);
        // The wait ends when the new view appears, so 2000 ms more are let run before checking
        // that the old view was removed and exactly one is left.
        idleFor(2000);
        assertEquals(1, details.getChildCount());
        findText(details.getChildAt(0), "Money Weekly Week 10");
    }

    @Test
    public void coversReloadedWhileSearchResultsAreListedShowInNewDetails() throws Exception {
        setStartupMetaData("com.zenratra.startup.defaultView", "DETAILS");
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        waitForText(kiosk, "Money Weekly Week 10");
        // Kept so the wait below can tell a newly created details fragment from this one by
        // identity.
        final Fragment before = mainFragment(kiosk);
        kiosk.findViewById(R.id.menu_toggle_button).performClick();
        search(kiosk, "daily courier");
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return menuRows(kiosk).contains("Daily Courier");
            }
        }, 30000);

        // in search mode the reloaded covers go to a new details fragment before it is attached
        reconnect(kiosk);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Both parts are needed: the fragment must be new and must already have created
                // its view, or findText below would be handed null.
                return mainFragment(kiosk) != before && mainFragment(kiosk).getView() != null;
            }
        }, 30000);
        idleFor(2000);
        findText(mainFragment(kiosk).getView(), "Money Weekly Week 10");
    }

    /** The device's network drops and comes back. */
    private static void reconnect(CoverManager kiosk) {
        setOnline(false);
        kiosk.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Delivers the first broadcast while the device still reads as offline; without this idle
        // both broadcasts could be handled after setOnline(true) and no drop would be seen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        setOnline(true);
        kiosk.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
