package com.zenratra.keosklib.offline;

import android.content.Context;
import android.net.ConnectivityManager;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.grid.CustomGridView;
import com.zenratra.keosklib.util.Util;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cover lists the kiosk keeps: read back offline.
 */
public class CoversOfflineCheckTest extends KioskTestCase {

    @Test
    public void withoutAConnectionTheKioskShowsTheCoversItLoadedBefore() throws Exception {
        CoverManager kiosk = launch().get();
        assertEquals(2, shownView(kiosk, CustomGridView.class).getCount());

        // the kept list of the first category, as the offline check reads it
        CoverItemList kept = new CoversOfflineCheck(kiosk, Util.getCoverJSONUrl(kiosk, 1, 0, 0)).getCoverXml();
        assertEquals(2, kept.getCoverItems().size());
        assertEquals("Money Weekly Week 10", kept.getCoverItems().get(0).getTitle());
        assertEquals("Daily Courier 03/2024", kept.getCoverItems().get(1).getTitle());

        KioskServer.stop();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            CoverManager offlineKiosk = launch().get();
            waitForCategory(offlineKiosk, "NEWS");
            assertEquals(2, shownView(offlineKiosk, CustomGridView.class).getCount());
            assertEquals("Money Weekly Week 10", ((CoverItem) tapFirstCover(offlineKiosk).getSerializableExtra("coverItem")).getTitle());
        } finally {
            KioskServer.start();
        }
    }
}
