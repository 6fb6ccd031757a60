/*
 * Checks that a downloaded issue can be removed from its details card. The test clicks the same
 * button twice: once to download, once to remove. After the removal it expects several results:
 * the files are gone, the downloaded-titles list is empty, the database row is gone, and the
 * offline list in the side menu is empty. Each asynchronous effect is polled with
 * KioskStart.runUntil or waitForLabel rather than assumed.
 */
package com.zenratra.keosklib.magazine.download;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.util.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.Callable;

import static com.zenratra.keosklib.magazine.download.MagazineDownloadTest.COURIER_3;
import static com.zenratra.keosklib.magazine.download.MagazineDownloadTest.downloadButton;
import static com.zenratra.keosklib.magazine.download.MagazineDownloadTest.downloadedTitles;
import static com.zenratra.keosklib.magazine.download.MagazineDownloadTest.openDetails;
import static com.zenratra.keosklib.magazine.download.MagazineDownloadTest.pager;
import static com.zenratra.keosklib.magazine.download.MagazineDownloadTest.waitForLabel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Removing a downloaded magazine with the Remove button of its details in the kiosk.
 */
@Config(qualifiers = "xlarge-land")
public class UnloadDownloadedMagazineTest extends KioskTestCase {

    /**
     * Resets the kiosk to a fresh-process state before each test, using the shared setup from
     * MagazineDownloadTest.
     */
    @Before
    public void startLikeAFreshProcessWithTheCoverflow() throws Exception {
        MagazineDownloadTest.freshProcessWithTheCoverflow();
    }

    @Test
    public void removeDeletesTheFilesAndTheMagazineLeavesReadOffline() throws Exception {
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        View details = openDetails(kiosk, null, COURIER_3);
        Button button = downloadButton(details);
        // The first click starts the download. When it finishes, the button's label turns into the
        // remove label, so waiting for that label means the download is done.
        button.performClick();
        waitForLabel(button, R.string.unload_btn);
        // The issue's files live in the MAGAZINE path for id "1003"; the gallery image proves that
        // page assets were actually written.
        final File folder = new File(Paths.getPath(kiosk, Paths.PathType.MAGAZINE, "1003"));
        assertEquals(true, new File(folder, "gallery_2_1.jpg").exists());

        // The same button now removes the issue, and its label returns to the download label.
        button.performClick();
        waitForLabel(button, R.string.download_btn);
        // The label can change before the folder is deleted, so the test polls for the folder to
        // disappear, for up to 30 seconds.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !folder.exists();
            }
        }, 30000);
        assertEquals(0, downloadedTitles(kiosk).size());
        assertNull(DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(kiosk).select("1003"));

        // Keeps the current pager so the wait below can tell when the read-offline screen has put
        // a new pager in its place.
        final ViewPager kioskPager = pager(kiosk);
        tapMenuRow(kiosk, kiosk.getString(R.string.mine_item));
        tapMenuRow(kiosk, kiosk.getString(R.string.read_offline_mine_item));
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return pager(kiosk) != kioskPager && pager(kiosk).getAdapter() != null;
            }
        }, 30000);
        assertEquals(0, pager(kiosk).getAdapter().getCount());
    }
}
