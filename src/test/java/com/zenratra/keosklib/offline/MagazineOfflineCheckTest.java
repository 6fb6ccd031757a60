package com.zenratra.keosklib.offline;

import android.app.AlertDialog;
import android.content.DialogInterface;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MagazineOfflineCheckTest {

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
    public void magazineReadBeforeOpensFromItsStoredXmlWhenTheServerIsOutOfReach() throws Exception {
        CoverManager kiosk = MagazineViewerTest.launchKiosk();
        MagazineViewer viewer = MagazineViewerTest.openFromKiosk(kiosk, "mag-1003");
        MagazineViewerTest.closeViewer(kiosk, viewer);

        KioskServer.stop();
        final MagazineViewer offline = MagazineViewerTest.startFromKiosk(kiosk, "mag-1003");
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return offline.getMagazineContent() != null && MagazineViewerTest.currentPage(offline) != null;
            }
        }, 30000);
        assertEquals(6, offline.getMagazineContent().getPageList().size());
        assertEquals(4, MagazineViewerTest.pager(offline).getAdapter().getCount());
        assertArrayEquals(new int[] {-1, 1}, MagazineViewerTest.shownPages(offline));
        // not downloaded: the reader learns that only what is stored can be shown
        assertConnectionLostAlert();
        assertFalse(offline.isFinishing());
    }

    @Test
    public void magazineNeverReadAlertsThatTheConnectionIsLostAndClosesWhenTheServerIsOutOfReach() throws Exception {
        CoverManager kiosk = MagazineViewerTest.launchKiosk();
        KioskServer.stop();
        final MagazineViewer viewer = MagazineViewerTest.startFromKiosk(kiosk, "mag-1003");
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        }, 30000);
        AlertDialog alert = assertConnectionLostAlert();
        assertFalse(viewer.isFinishing());

        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return viewer.isFinishing();
            }
        }, 10000);
        assertNull(viewer.getMagazineContent());
    }

    private static AlertDialog assertConnectionLostAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(alert.getContext().getString(R.string.internet_connection_lost_title), shadowOf(alert).getTitle().toString());
        return alert;
    }
}
