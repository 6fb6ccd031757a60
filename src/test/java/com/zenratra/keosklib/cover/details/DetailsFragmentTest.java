/*
 * Starts the kiosk with the details view as its startup view on an extra-large landscape screen
 * and waits until the newest issue's title shows. It then checks that issue's description, opens
 * the archive grid and clicks its second entry, expecting the other issue's title to appear.
 */
package com.zenratra.keosklib.cover.details;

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
        setStartupMetaData("com.zenratra.startup.defaultView", "DETAILS");
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        // Cover data arrives asynchronously, so the title is polled for up to 30 seconds instead
        // of being asserted at once.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return KioskStart.visibleTexts(kiosk).contains("Money Weekly Week 10");
            }
        }, 30000);
        assertTrue(KioskStart.visibleTexts(kiosk).contains("Markets, money and the economy every week."));

        kiosk.findViewById(R.id.archiveButton).performClick();
        GridView archive = shownView(kiosk, GridView.class);
        assertEquals(2, archive.getCount());
        // Runs pending main-looper work so the grid has child views before getChildAt(1) is
        // clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        archive.performItemClick(archive.getChildAt(1), 1, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> texts = KioskStart.visibleTexts(kiosk);
        // The whole list of visible texts is the failure message, so a mismatch shows what was on
        // screen instead.
        assertTrue(texts.toString(), texts.contains("Daily Courier 03/2024"));
    }
}
