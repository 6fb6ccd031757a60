package com.zenratra.keosklib.thumbnail;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.MagazineViewer;
import com.zenratra.keosklib.viewer.MagazineViewerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailsListAdapterTest {

    @Before
    public void startServer() throws Exception {
        KioskServer.start();
        MagazineViewerTest.freshProcessStatics();
    }

    @After
    public void stopServer() {
        KioskServer.stop();
    }

    @Test
    public void thumbnailsShownBeforeAreShownFromTheDeviceWhenItIsOffline() throws Exception {
        CoverManager kiosk = MagazineViewerTest.launchKiosk();
        MagazineViewer viewer = MagazineViewerTest.openFromKiosk(kiosk, "mag-1003");
        showThumbnails(viewer);
        MagazineViewerTest.closeViewer(kiosk, viewer);

        KioskServer.stop();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final MagazineViewer offline = MagazineViewerTest.startFromKiosk(kiosk, "mag-1003");
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return offline.getMagazineContent() != null && MagazineViewerTest.currentPage(offline) != null;
            }
        }, 30000);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ListView thumbnails = showThumbnails(offline);

        MagazineViewerTest.tapAt(offline, thumbnails.getChildAt(1), 0.25f, 0.5f);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !offline.isMenuVisible();
            }
        }, 10000);
        assertArrayEquals(new int[] {2, -1}, MagazineViewerTest.shownPages(offline));
    }

    /** The pages row of the menu: the spreads with the thumbnails of their pages. */
    private static ListView showThumbnails(MagazineViewer viewer) throws Exception {
        MagazineViewerTest.openMenu(viewer);
        MagazineViewerTest.tap(viewer, MagazineViewerTest.findText(viewer, viewer.getString(R.string.pages_item)));
        final ListView thumbnails = MagazineViewerTest.shownList(viewer, ThumbnailsListAdapter.class);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return thumbnails.getChildCount() == 3 && MagazineViewerTest.loadedImages(thumbnails) == 5;
            }
        }, 20000);
        assertEquals(4, thumbnails.getAdapter().getCount());
        return thumbnails;
    }
}
