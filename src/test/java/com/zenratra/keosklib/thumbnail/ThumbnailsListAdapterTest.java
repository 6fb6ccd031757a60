/*
 * Checks that page thumbnails loaded once are shown from the device later. A first online run
 * shows the pages menu so the thumbnails load, then closes the viewer. The test then turns the
 * network off, stops the stub server and reopens the viewer. The thumbnails have to show again,
 * and tapping one still has to jump to its page.
 */
package com.zenratra.keosklib.thumbnail;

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

public class ThumbnailsListAdapterTest extends KioskTestCase {

    @Rule
    public final TestRule mFreshProcess = freshProcessWithServer();

    @Test
    public void thumbnailsShownBeforeAreShownFromTheDeviceWhenItIsOffline() throws Exception {
        CoverManager kiosk = openKiosk();
        MagazineViewer viewer = MagazineViewerTest.openFromKiosk(kiosk, "mag-1003");
        showThumbnails(viewer);
        MagazineViewerTest.closeViewer(kiosk, viewer);

        setOnline(false);
        final MagazineViewer offline = MagazineViewerTest.startOutOfReach(kiosk, "mag-1003");
        // The start without a server raises an alert dialog, and it is dismissed before the menu
        // is used.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ListView thumbnails = showThumbnails(offline);

        // Row 1 holds the spread of pages 2 and 3. A tap a quarter of the way across lands on its
        // left page, so the viewer shows {2, -1}.
        tapAt(offline, thumbnails.getChildAt(1), 0.25f, 0.5f);
        MagazineViewerTest.waitForMenuClosed(offline);
        assertArrayEquals(new int[] {2, -1}, MagazineViewerTest.shownPages(offline));
    }

    /** The pages row of the menu: the spreads with the thumbnails of their pages. */
    private static ListView showThumbnails(MagazineViewer viewer) throws Exception {
        MagazineViewerTest.openMenu(viewer);
        tap(viewer, findText(viewer, viewer.getString(R.string.pages_item)));
        final ListView thumbnails = MagazineViewerTest.shownList(viewer, ThumbnailsListAdapter.class);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Three rows are laid out and five images are loaded among them. Row 0 has page 1
                // beside a blank slot, and rows 1 and 2 hold two pages each, so 1 + 2 + 2 = 5. The
                // adapter itself has 4 spreads.
                return thumbnails.getChildCount() == 3 && loadedImages(thumbnails) == 5;
            }
        }, 20000);
        assertEquals(4, thumbnails.getAdapter().getCount());
        return thumbnails;
    }
}
