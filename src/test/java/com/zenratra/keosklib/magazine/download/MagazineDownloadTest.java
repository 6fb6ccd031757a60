/*
 * Tests downloads from the details pages of the tablet coverflow: starting, stopping at each
 * stage, the limit on downloads at once, refusal without connection or server, and resuming after
 * a lost connection. A download's state is read from the details button label (download, stop,
 * unload), the progress bar, the database's downloaded cover items and the Temp table, whose rows
 * are the pending downloads. openDetails finds a coverflow page by title and flipToDetails turns
 * it to its details. openIssue then picks an issue in that page's archive grid, so one details
 * page can start downloads of several issues. Every test begins from fresh process state with the
 * coverflow as default view.
 */
package com.zenratra.keosklib.magazine.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.coverflow.PagerContainer;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import database.Temp;
import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads from the kiosk's details view (tablet, coverflow): the Download button of a cover's
 * details, its progress bar and Stop, and the rules around it. The helpers at the end are shared
 * with UnloadDownloadedMagazineTest and ContentStorageTest.
 */
@Config(qualifiers = "xlarge-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MagazineDownloadTest extends KioskTestCase {

    /**
     * Issue titles of the category whose magazine ids are 1003, 1002 and 1001, in that order.
     */
    public static final String COURIER_3 = "Daily Courier 03/2024";
    public static final String COURIER_2 = "Daily Courier 02/2024";
    public static final String COURIER_1 = "Daily Courier 01/2024";

    @Before
    public void startLikeAFreshProcessWithTheCoverflow() throws Exception {
        freshProcessWithTheCoverflow();
    }

    @Test
    public void downloadShowsProgressAndTheMagazineIsThenReadOfflineFromEncryptedFiles() throws Exception {
        CoverManager kiosk = KioskStart.launchKiosk(null);
        View details = openDetails(kiosk, null, COURIER_3);
        final Button button = downloadButton(details);
        final ProgressBar progress = (ProgressBar) details.findViewById(R.id.details_view_download_progress_bar);

        // Clicking turns the button into Stop, shows an indeterminate bar and adds a Temp row for
        // magazine 1003 before any file arrives.
        button.performClick();
        assertEquals(kiosk.getString(R.string.stop_btn), button.getText().toString());
        assertTrue(progress.isShown() && progress.isIndeterminate());
        assertEquals(Arrays.asList("1003"), pendingDownloads(kiosk));
        // The bar becomes determinate once the list of files is known; a maximum above 10 means
        // the issue has more than ten files.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isIndeterminate();
            }
        }, 30000);
        assertTrue(progress.getMax() > 10);
        // The unload label marks the end of the download; at that point the bar is hidden, the
        // issue is listed as downloaded and its Temp row is gone.
        waitForLabel(button, R.string.unload_btn);
        assertFalse(progress.isShown());
        assertEquals(Arrays.asList(COURIER_3), downloadedTitles(kiosk));
        assertEquals(0, pendingDownloads(kiosk).size());

        // a gallery image of page 2 is stored encrypted, and the app's reader gets the picture back
        File gallery = new File(Paths.getPath(kiosk, Paths.PathType.MAGAZINE, "1003"), "gallery_2_1.jpg");
        // The first two bytes are compared with the JPEG start-of-image marker; they differ, so
        // the file on disk is not a plain JPEG.
        byte[] head = new byte[2];
        FileInputStream in = new FileInputStream(gallery);
        in.read(head);
        in.close();
        assertFalse(head[0] == (byte) 0xff && head[1] == (byte) 0xd8);
        // Util.getDrawableFromFile still returns the 384 by 512 picture, so it reads the stored
        // form back into the image.
        Drawable picture = Util.getDrawableFromFile(gallery.getPath());
        assertNotNull(picture);
        assertEquals(384, picture.getIntrinsicWidth());
        assertEquals(512, picture.getIntrinsicHeight());

        // The current pager is kept so openDetails waits for the pager of the offline list instead
        // of reusing this one.
        ViewPager kioskPager = pager(kiosk);
        tapMenuRow(kiosk, kiosk.getString(R.string.mine_item));
        tapMenuRow(kiosk, kiosk.getString(R.string.read_offline_mine_item));
        View offline = openDetails(kiosk, kioskPager, COURIER_3);
        // The offline list shows the downloaded issue, and its details offer unload.
        waitForLabel(downloadButton(offline), R.string.unload_btn);
    }

    @Test
    public void stopEndsTheDownloadAtEveryStage() throws Exception {
        // every issue is free with this provider, so Money Weekly can be downloaded as well
        setStartupMetaData("com.zenratra.startup.paymentProvider", "ALL_FREE");
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        View courier = openDetails(kiosk, null, COURIER_3);
        // Coverflow pages are tagged with their position; page 0 is Money Weekly.
        View money = pager(kiosk).findViewWithTag(0);

        // stopped at once, while the magazine's XML is still loading
        flipToDetails(money);
        Button moneyButton = downloadButton(money);
        moneyButton.performClick();
        // A second click right after the first stops the download before the XML has loaded.
        moneyButton.performClick();
        // Runs the posted stop work so the label and the Temp table have settled before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(kiosk.getString(R.string.download_btn), moneyButton.getText().toString());
        assertEquals(0, pendingDownloads(kiosk).size());

        // stopped while the list of its files is made
        flipToDetails(courier);
        Button button = downloadButton(courier);
        openIssue(courier, COURIER_1);
        button.performClick();
        // Magazine 1001's folder appears while the list of its files is made, so its existence
        // marks that stage.
        final File folder = new File(Paths.getPath(kiosk, Paths.PathType.MAGAZINE, "1001"));
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return folder.exists();
            }
        }, 30000);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(kiosk.getString(R.string.download_btn), button.getText().toString());

        // stopped while its files come in
        openIssue(courier, COURIER_2);
        button.performClick();
        // A determinate bar with progress above zero means files are being transferred.
        final ProgressBar progress = (ProgressBar) courier.findViewById(R.id.details_view_download_progress_bar);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isIndeterminate() && progress.getProgress() > 0;
            }
        }, 30000);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(kiosk.getString(R.string.download_btn), button.getText().toString());
        assertEquals(0, pendingDownloads(kiosk).size());

        // the largest issue, started after all three, runs to its end; the stopped ones never do
        openIssue(courier, COURIER_3);
        button.performClick();
        waitForLabel(button, R.string.unload_btn);
        assertEquals(Arrays.asList(COURIER_3), downloadedTitles(kiosk));
        assertEquals(0, pendingDownloads(kiosk).size());
        openIssue(courier, COURIER_2);
        assertEquals(kiosk.getString(R.string.download_btn), button.getText().toString());
    }

    @Test
    public void aFourthDownloadAtOnceIsRefused() throws Exception {
        // every issue is free with this provider, so four downloads are on offer in one category
        setStartupMetaData("com.zenratra.startup.paymentProvider", "ALL_FREE");
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        View courier = openDetails(kiosk, null, COURIER_3);
        View money = pager(kiosk).findViewWithTag(0);
        // Each issue is selected in the one details page before its download starts, giving three
        // downloads at once.
        for (String title : new String[] {COURIER_3, COURIER_2, COURIER_1}) {
            openIssue(courier, title);
            downloadButton(courier).performClick();
        }
        flipToDetails(money);
        Button moneyButton = downloadButton(money);
        assertEquals(kiosk.getString(R.string.download_btn), moneyButton.getText().toString());
        moneyButton.performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The fourth download is refused with a download-limit dialog, and confirming it leaves
        // the button on Download.
        assertEquals(kiosk.getString(R.string.download_limit), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(kiosk.getString(R.string.download_btn), moneyButton.getText().toString());
        // Only the three Courier ids stay pending, sorted by pendingDownloads.
        assertEquals(Arrays.asList("1001", "1002", "1003"), pendingDownloads(kiosk));
        // the three go on to their end
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return downloadedTitles(kiosk).size() == 3;
            }
        }, 60000);
        assertEquals(0, pendingDownloads(kiosk).size());
    }

    @Test
    public void withoutConnectionOrServerTheDownloadIsRefusedWithADialog() throws Exception {
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        View details = openDetails(kiosk, null, COURIER_3);
        Button button = downloadButton(details);

        setOnline(false);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // While offline the click shows the internet-off dialog and nothing is queued.
        assertEquals(kiosk.getString(R.string.internet_off), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(kiosk.getString(R.string.download_btn), button.getText().toString());
        assertEquals(0, pendingDownloads(kiosk).size());

        // online, but the magazine's XML cannot be fetched
        setOnline(true);
        // The server is restarted in finally so later tests find it running even when an assertion
        // fails.
        KioskServer.stop();
        try {
            button.performClick();
            KioskStart.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                    // Without a server the XML fetch fails, shown by the corrupt-XML dialog title.
                    return kiosk.getString(R.string.corrupt_xml).equals(shadowOf(dialog).getTitle().toString());
                }
            }, 30000);
            assertEquals(kiosk.getString(R.string.download_btn), button.getText().toString());
            assertEquals(0, pendingDownloads(kiosk).size());
            assertEquals(0, downloadedTitles(kiosk).size());
        } finally {
            KioskServer.start();
        }
    }

    @Test
    public void aDownloadCutOffByALostConnectionGoesOnWhenTheKioskIsResumed() throws Exception {
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        View details = openDetails(kiosk, null, COURIER_3);
        final Button button = downloadButton(details);
        final ProgressBar progress = (ProgressBar) details.findViewById(R.id.details_view_download_progress_bar);
        button.performClick();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !progress.isIndeterminate() && progress.getProgress() > 0;
            }
        }, 30000);

        setOnline(false);
        KioskServer.stop();
        try {
            waitForLabel(button, R.string.download_btn);
            // The cut-off download goes back to Download but keeps its Temp row for 1003, and this
            // row is what the resume picks up.
            assertEquals(Arrays.asList("1003"), pendingDownloads(kiosk));
            assertEquals(0, downloadedTitles(kiosk).size());
        } finally {
            KioskServer.start();
            setOnline(true);
        }

        // the user leaves the kiosk and comes back
        new Instrumentation().callActivityOnPause(kiosk);
        new Instrumentation().callActivityOnResume(kiosk);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return downloadedTitles(kiosk).size() > 0;
            }
        }, 30000);
        assertEquals(Arrays.asList(COURIER_3), downloadedTitles(kiosk));
        assertEquals(0, pendingDownloads(kiosk).size());
    }

    // ---------------------------------------------------------------- helpers

    /** A fresh process whose kiosk shows the coverflow, whose covers open their details. */
    public static void freshProcessWithTheCoverflow() throws Exception {
        // Clears static state as in a new process, then makes the coverflow the kiosk's startup
        // view.
        freshProcessStatics();
        setStartupMetaData("com.zenratra.startup.defaultView", "COVERFLOW");
    }

    public static List<String> downloadedTitles(Context context) {
        List<String> titles = new ArrayList<String>();
        // Titles come in the order the database returns the downloaded cover items.
        for (Object item : DatabaseFacade.getDownloadedCoverItems(null, context).getCoverItems()) {
            titles.add(((CoverItem) item).getTitle());
        }
        return titles;
    }

    public static List<String> pendingDownloads(Context context) {
        List<String> magIds = new ArrayList<String>();
        for (Temp temp : DatabaseManager.getInstance().getDAOFactory().getTempDAO(context).select(null)) {
            magIds.add(temp.getMagID());
        }
        // Sorted so that assertions do not depend on the order in which the Temp rows were
        // inserted.
        Collections.sort(magIds);
        return magIds;
    }

    public static Button downloadButton(View details) {
        // In details the download state shares the single-issue purchase button, whose label is
        // Download, Stop or Unload.
        return (Button) details.findViewById(R.id.details_purchase_single_issue_button);
    }

    public static void waitForLabel(final Button button, final int label) throws Exception {
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The label is compared with the string resource itself, so the check follows the
                // current locale.
                return button.getText().toString().equals(button.getContext().getString(label));
            }
        }, 30000);
    }

    public static ViewPager pager(Activity kiosk) {
        PagerContainer container = shownView(kiosk, PagerContainer.class);
        // Returns null while no PagerContainer is shown, for example during a change of list.
        return container == null ? null : container.getViewPager();
    }

    /**
     * Waits for a coverflow (another one than old) and taps its covers until the one with this
     * title shows its details; returns that page.
     */
    public static View openDetails(final Activity kiosk, final ViewPager old, String title) throws Exception {
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                ViewPager pager = pager(kiosk);
                // The comparison with old is by reference, so it waits for a replaced pager and
                // not just a refreshed one.
                return pager != null && pager != old && pager.getAdapter() != null && pager.getAdapter().getCount() > 0;
            }
        }, 30000);
        ViewPager pager = pager(kiosk);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            pager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
            // The page is looked up by its position tag after idling, once the pager has created
            // it.
            View page = pager.findViewWithTag(i);
            flipToDetails(page);
            if (title.equals(((TextView) page.findViewById(R.id.txtTitleUp)).getText().toString())) {
                return page;
            }
        }
        // Reached only when no page of the pager has the title.
        throw new AssertionError("no cover " + title);
    }

    /** Taps the cover and waits until its details show their buttons (prices or Download). */
    public static void flipToDetails(View page) throws Exception {
        page.findViewById(R.id.imageView1).performClick();
        // Advances the main looper's clock by two seconds so delayed work started by the tap runs
        // before the button is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        final Button button = downloadButton(page);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until the button no longer says loading, meaning the prices or the
                // download state are known.
                return !button.getText().toString().equals(button.getContext().getString(R.string.loading));
            }
        }, 30000);
    }

    /** Taps the issues in the details' archive grid until the one with this title is shown. */
    public static void openIssue(final View details, String title) throws Exception {
        final AdapterView<?> grid = (AdapterView<?>) details.findViewById(R.id.details_view_grid);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // More than one entry is required, so an archive that is only partly filled is not
                // searched.
                return grid.getAdapter() != null && grid.getCount() > 1;
            }
        }, 30000);
        for (int i = 0; i < grid.getCount(); i++) {
            // Each click uses a view newly made by the adapter and passes the position as the id,
            // so it works even for entries without a laid-out child.
            grid.performItemClick(grid.getAdapter().getView(i, null, (ViewGroup) grid), i, i);
            shadowOf(Looper.getMainLooper()).idle();
            // The details' title field shows the selected issue, which is how a match is
            // recognised.
            if (title.equals(((TextView) details.findViewById(R.id.txtTitleUp)).getText().toString())) {
                return;
            }
        }
        throw new AssertionError("no issue " + title);
    }
}
