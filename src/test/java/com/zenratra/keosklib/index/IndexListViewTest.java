package com.zenratra.keosklib.index;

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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IndexListViewTest {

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
    public void indexShownBeforeIsListedFromTheStoredIndexWhenTheDeviceIsOffline() throws Exception {
        CoverManager kiosk = MagazineViewerTest.launchKiosk();
        MagazineViewer viewer = MagazineViewerTest.openFromKiosk(kiosk, "mag-1003");
        showIndex(viewer);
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
        ListView index = showIndex(offline);
        assertTrue(MagazineViewerTest.loadedImages(index) > 0);

        MagazineViewerTest.tap(offline, MagazineViewerTest.findText(index, "Neuer Rat gewählt"));
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !offline.isMenuVisible();
            }
        }, 10000);
        assertArrayEquals(new int[] {2, -1}, MagazineViewerTest.shownPages(offline));
    }

    private static ListView showIndex(MagazineViewer viewer) throws Exception {
        MagazineViewerTest.openMenu(viewer);
        MagazineViewerTest.tap(viewer, MagazineViewerTest.findText(viewer, viewer.getString(R.string.index_item)));
        final ListView index = MagazineViewerTest.shownList(viewer, ListViewAdapter.class);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return index.getChildCount() == 3;
            }
        }, 20000);
        assertEquals(3, index.getAdapter().getCount());
        return index;
    }
}
