/*
 * Checks that a magazine's index, once shown online, can be shown again offline from what was
 * stored. The test runs in a fresh process with a server: it opens mag-1003 from the kiosk, shows
 * the index and closes the viewer. It then goes offline, starts the issue again, dismisses the
 * alert shown, reopens the index and checks that its images load. Tapping an entry must close the
 * menu and show page 2. showIndex opens the index through the viewer's menu and waits until its
 * three rows are laid out.
 */
package com.zenratra.keosklib.index;

import android.widget.ListView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.MagazineViewer;
import com.zenratra.keosklib.viewer.MagazineViewerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IndexListViewTest extends KioskTestCase {

    /**
     * Each test gets a fresh process and a running server, so no index stored by an earlier test
     * is present.
     */
    @Rule
    public final TestRule mFreshProcess = freshProcessWithServer();

    @Test
    public void indexShownBeforeIsListedFromTheStoredIndexWhenTheDeviceIsOffline() throws Exception {
        CoverManager kiosk = openKiosk();
        MagazineViewer viewer = MagazineViewerTest.openFromKiosk(kiosk, "mag-1003");
        showIndex(viewer);
        MagazineViewerTest.closeViewer(kiosk, viewer);

        setOnline(false);
        // Starting the viewer offline shows an alert, which is dismissed so the menu can be
        // reached.
        final MagazineViewer offline = MagazineViewerTest.startOutOfReach(kiosk, "mag-1003");
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ListView index = showIndex(offline);
        // Images in the index rows must come from storage, since the network is off.
        assertTrue(loadedImages(index) > 0);

        tap(offline, findText(index, "Neuer Rat gewählt"));
        MagazineViewerTest.waitForMenuClosed(offline);
        // Page 2 is shown with -1 as the second entry of shownPages.
        assertArrayEquals(new int[] {2, -1}, MagazineViewerTest.shownPages(offline));
    }

    private static ListView showIndex(MagazineViewer viewer) throws Exception {
        MagazineViewerTest.openMenu(viewer);
        tap(viewer, findText(viewer, viewer.getString(R.string.index_item)));
        final ListView index = MagazineViewerTest.shownList(viewer, ListViewAdapter.class);
        // Rows are laid out asynchronously, so the child count is polled up to 20 seconds before
        // the adapter count is checked.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return index.getChildCount() == 3;
            }
        }, 20000);
        assertEquals(3, index.getAdapter().getCount());
        return index;
    }
}
