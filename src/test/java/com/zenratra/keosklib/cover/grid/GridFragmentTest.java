/*
 * Opens an issue from the phone kiosk and closes it, then checks the left menu's "Mine" lists. The
 * history list holds the issue just read, and tapping it starts that issue again. The read-offline
 * list is empty, and opening it shows a toast saying so.
 */
package com.zenratra.keosklib.cover.grid;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.viewer.MagazineViewerTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The "Mine" lists of the left menu, shown in the cover grid (phone).
 */
public class GridFragmentTest extends KioskTestCase {

    @Test
    public void mineHistoryShowsTheMagazineReadAndAnEmptyOfflineListSaysSo() throws Exception {
        CoverManager kiosk = openKiosk();
        // Reading mag-1003 and closing the viewer is what puts it into the history.
        MagazineViewerTest.closeViewer(kiosk, MagazineViewerTest.openFromKiosk(kiosk, "mag-1003"));

        assertEquals(1, mineList(kiosk, kiosk.getString(R.string.history_mine_item)).getCount());
        assertEquals("Daily Courier 03/2024", ((CoverItem) tapFirstCover(kiosk).getSerializableExtra("coverItem")).getTitle());
        // Nothing was downloaded, so the offline list has no items.
        assertEquals(0, mineList(kiosk, kiosk.getString(R.string.read_offline_mine_item)).getCount());
        assertTrue(ShadowToast.showedToast(kiosk.getString(R.string.read_offline_toast_message)));
    }
}
