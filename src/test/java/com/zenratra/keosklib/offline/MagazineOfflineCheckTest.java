/*
 * Covers how the viewer behaves when the server cannot be reached, in three cases. An issue read
 * before opens from its stored XML and warns that the connection is lost. An issue never read
 * shows the same alert and closes once it is confirmed. A downloaded issue loads its page images
 * from its files. Each test starts from a fresh process with the server running.
 * assertConnectionLostAlert checks the most recent alert, so it must follow the alert being shown.
 */
package com.zenratra.keosklib.offline;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.grid.CustomGridView;
import com.zenratra.keosklib.magazine.download.MagazineDownloadTest;
import com.zenratra.keosklib.sidemenu.menuflipper.covermenu.CoverMenuConstants;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.MagazineViewer;
import com.zenratra.keosklib.viewer.MagazineViewerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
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

public class MagazineOfflineCheckTest extends KioskTestCase {

    /**
     * Gives every test a fresh process with the stub server running.
     */
    @Rule
    public final TestRule mFreshProcess = freshProcessWithServer();

    @Test
    public void magazineReadBeforeOpensFromItsStoredXmlWhenTheServerIsOutOfReach() throws Exception {
        CoverManager kiosk = openKiosk();
        // Opening and closing the issue once while online is what leaves its XML stored for the
        // offline start.
        MagazineViewer viewer = MagazineViewerTest.openFromKiosk(kiosk, "mag-1003");
        MagazineViewerTest.closeViewer(kiosk, viewer);

        final MagazineViewer offline = MagazineViewerTest.startOutOfReach(kiosk, "mag-1003");
        // The content holds six pages while the pager holds four items, so the page list and the
        // pager are checked separately.
        assertEquals(6, offline.getMagazineContent().getPageList().size());
        assertEquals(4, MagazineViewerTest.pager(offline).getAdapter().getCount());
        assertArrayEquals(new int[] {-1, 1}, MagazineViewerTest.shownPages(offline));
        // not downloaded: the reader learns that only what is stored can be shown
        assertConnectionLostAlert();
        assertFalse(offline.isFinishing());
    }

    @Test
    public void magazineNeverReadAlertsThatTheConnectionIsLostAndClosesWhenTheServerIsOutOfReach() throws Exception {
        CoverManager kiosk = openKiosk();
        // The server stops before the viewer starts, so the very first load fails and nothing gets
        // stored.
        KioskServer.stop();
        final MagazineViewer viewer = MagazineViewerTest.startFromKiosk(kiosk, "mag-1003");
        // The alert appears asynchronously, so the test polls until an AlertDialog is the latest
        // dialog and is showing.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
            }
        }, 30000);
        AlertDialog alert = assertConnectionLostAlert();
        assertFalse(viewer.isFinishing());

        // Confirming the alert finishes the viewer. Its content stays null because it was never
        // loaded.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return viewer.isFinishing();
            }
        }, 10000);
        assertNull(viewer.getMagazineContent());
    }

    @Test
    public void downloadedMagazineShowsItsPageImagesFromItsFilesWhenOfflineAndOutOfReach() throws Exception {
        final CoverManager kiosk = openKiosk();
        // Downloads through the kiosk and waits until the issue appears in the downloaded titles,
        // for up to 60 seconds.
        kiosk.onDownloadButtonPressed(kioskCover(kiosk, "mag-1003"));
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MagazineDownloadTest.downloadedTitles(kiosk).size() == 1;
            }
        }, 60000);

        // Going offline and stopping the server together means every image must come from the
        // downloaded files.
        setOnline(false);
        KioskServer.stop();
        openMine(kiosk, CoverMenuConstants.MINE_MENU.READ_OFFLINE);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shownView(kiosk, CustomGridView.class).getCount() == 1;
            }
        }, 30000);
        final MagazineViewer viewer = startViewer(tapFirstCover(kiosk));
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Images load asynchronously, so the test polls for the count of loaded images in
                // the current page's view.
                return loadedImages(MagazineViewerTest.currentPage(viewer).getView()) == 4;
            }
        }, 20000);
        // the next page: its four tiles and the five pictures of its gallery
        MagazineViewerTest.swipeToNextPage(viewer);
        assertArrayEquals(new int[] {2, -1}, MagazineViewerTest.shownPages(viewer));
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return loadedImages(MagazineViewerTest.currentPage(viewer).getView()) == 9;
            }
        }, 20000);
    }

    /**
     * Fetches the latest alert, checks that it is showing and carries the connection-lost title,
     * and returns it so the caller can press its button.
     */
    private static AlertDialog assertConnectionLostAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(alert.getContext().getString(R.string.internet_connection_lost_title), shadowOf(alert).getTitle().toString());
        return alert;
    }
}
