/*
 * Checks that cover lists loaded while online are read back when the kiosk starts with no
 * connection. It launches once online, then stops the server and goes offline. It expects the same
 * two covers, and the first cover must still open with its title.
 */
package com.zenratra.keosklib.offline;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.grid.CustomGridView;

import org.junit.Test;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;

/**
 * The cover lists the kiosk keeps: read back offline.
 */
public class CoversOfflineCheckTest extends KioskTestCase {

    @Test
    public void withoutAConnectionTheKioskShowsTheCoversItLoadedBefore() throws Exception {
        CoverManager kiosk = launch().get();
        assertEquals(2, shownView(kiosk, CustomGridView.class).getCount());

        // The server is stopped and the device set offline together, so neither the network nor
        // the server can supply the covers.
        KioskServer.stop();
        setOnline(false);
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
