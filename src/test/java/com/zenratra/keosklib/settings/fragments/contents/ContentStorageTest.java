/*
 * Checks Storage management on a tablet layout with the coverflow. It covers the count of
 * downloaded magazines, the list of downloads from which a long press removes one, and the choice
 * of a maximum number of magazines. It also covers clearing the cache and refusing a download once
 * the maximum is reached. Each test starts through freshProcessWithTheCoverflow and uses the
 * MagazineDownloadTest helpers to open issue details, start downloads and read downloaded titles
 * and pending downloads. The local helpers reach the storage screen through Settings and treat the
 * first child of the main fragment's view as the list of maximums. They tap and read rows by their
 * text and check image, idling the main looper after each tap.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.util.Paths;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.zenratra.keosklib.magazine.download.MagazineDownloadTest.COURIER_1;
import static com.zenratra.keosklib.magazine.download.MagazineDownloadTest.COURIER_2;
import static com.zenratra.keosklib.magazine.download.MagazineDownloadTest.COURIER_3;
import static com.zenratra.keosklib.magazine.download.MagazineDownloadTest.downloadButton;
import static com.zenratra.keosklib.magazine.download.MagazineDownloadTest.downloadedTitles;
import static com.zenratra.keosklib.magazine.download.MagazineDownloadTest.flipToDetails;
import static com.zenratra.keosklib.magazine.download.MagazineDownloadTest.freshProcessWithTheCoverflow;
import static com.zenratra.keosklib.magazine.download.MagazineDownloadTest.openDetails;
import static com.zenratra.keosklib.magazine.download.MagazineDownloadTest.openIssue;
import static com.zenratra.keosklib.magazine.download.MagazineDownloadTest.pager;
import static com.zenratra.keosklib.magazine.download.MagazineDownloadTest.pendingDownloads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Left menu -> Settings -> Storage management in the kiosk (tablet, coverflow).
 */
@Config(qualifiers = "xlarge-land")
public class ContentStorageTest extends KioskTestCase {

    @Before
    public void startLikeAFreshProcessWithTheCoverflow() throws Exception {
        // Runs before every test, so downloads and files from one test don't reach the next.
        freshProcessWithTheCoverflow();
    }

    @Test
    public void storageCountsTheDownloadsListsThemForRemovalAndStoresTheChosenMaximum() throws Exception {
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        // This download's folder is the one checked later under the magazine id 1003.
        View details = openDetails(kiosk, null, COURIER_3);
        downloadButton(details).performClick();
        View storage = openStorage(kiosk);
        final TextView count = (TextView) storage.findViewById(R.id.storage_management_number_of_downloaded_magazines);
        TextView maximum = (TextView) storage.findViewById(R.id.storage_management_max_magazines_number);
        // Before any choice, the maximum reads 25.
        assertEquals("25", maximum.getText().toString());
        // the count follows the download as it finishes
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return count.isShown() && count.getText().toString().equals("1");
            }
        }, 30000);

        // the maximum: 25 until another is chosen
        ListView choices = maximumChoices(kiosk, storage);
        assertEquals(Arrays.asList("25 magazines"), checkedRows(choices));
        // Choosing a row moves the check rather than adding one, so exactly one row stays checked.
        tapRow(choices, "10 magazines");
        assertEquals(Arrays.asList("10 magazines"), checkedRows(choices));
        // Back closes the choice list; the storage view is fetched again from the main fragment
        // because the earlier view may have been replaced.
        kiosk.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        storage = mainFragment(kiosk).getView();
        assertEquals("10", ((TextView) storage.findViewById(R.id.storage_management_max_magazines_number)).getText().toString());

        // the downloads: a long press removes one
        storage.findViewById(R.id.storage_management_magazines_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping the magazines container shows the downloads as the first child of the fragment's
        // view.
        ListView downloads = (ListView) ((ViewGroup) mainFragment(kiosk).getView()).getChildAt(0);
        assertEquals(1, downloads.getCount());
        // The long-click listener is called directly for position 0, the only download.
        downloads.getOnItemLongClickListener().onItemLongClick(downloads, downloads.getChildAt(0), 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(kiosk.getString(R.string.delete_confirmation), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final File folder = new File(Paths.getPath(kiosk, Paths.PathType.MAGAZINE, "1003"));
        // The folder is removed after the confirmation returns, so this polls until it is gone.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !folder.exists();
            }
        }, 30000);
        assertEquals(0, downloadedTitles(kiosk).size());
        assertTrue(mainFragment(kiosk) instanceof ContentStorage);
        // With no downloads left the page is still ContentStorage, and the magazines container is
        // hidden.
        assertFalse(mainFragment(kiosk).getView().findViewById(R.id.storage_management_magazines_container).isShown());
    }

    @Test
    public void clearingTheCacheWaitsForRunningDownloadsAndKeepsTheDownloadedMagazines() throws Exception {
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        View details = openDetails(kiosk, null, COURIER_3);
        final Button button = downloadButton(details);
        // a stopped download leaves its magazine folder
        openIssue(details, COURIER_2);
        button.performClick();
        final File otherMagazine = new File(Paths.getPath(kiosk, Paths.PathType.MAGAZINE, "1002"));
        final File covers = new File(Paths.getPath(kiosk, Paths.PathType.COVERS, null));
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return otherMagazine.exists() && covers.list().length > 0;
            }
        }, 30000);
        button.performClick();
        openIssue(details, COURIER_3);
        button.performClick();
        View storage = openStorage(kiosk);

        storage.findViewById(R.id.storage_management_clear_cache).performClick();
        // While COURIER_3 still downloads, the tap shows no confirmation dialog at all.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // Once COURIER_3 has finished, the next tap asks for confirmation.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return downloadedTitles(kiosk).size() == 1;
            }
        }, 30000);
        storage.findViewById(R.id.storage_management_clear_cache).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(kiosk.getString(R.string.clear_confirmation), shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the loading animation runs until the clearing is done
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The loading dialog must close, and both the stopped download's folder and every
                // cover file must be gone.
                return !loading.isShowing() && !otherMagazine.exists() && covers.list().length == 0;
            }
        }, 30000);
        // The finished magazine's files and title survive the clearing.
        assertTrue(new File(Paths.getPath(kiosk, Paths.PathType.MAGAZINE, "1003"), "gallery_2_1.jpg").exists());
        assertEquals(Arrays.asList(COURIER_3), downloadedTitles(kiosk));
    }

    @Test
    public void aFullStorageRefusesTheNextDownloadAndTheMaximumStaysAboveTheDownloads() throws Exception {
        // every issue is free with this provider, so enough magazines are on offer
        setStartupMetaData("com.zenratra.startup.paymentProvider", "ALL_FREE");
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        View courier = openDetails(kiosk, null, COURIER_3);
        // Three issues on the same details view, then the first Money item, make four downloads.
        for (String title : new String[] {COURIER_3, COURIER_2, COURIER_1}) {
            openIssue(courier, title);
            downloadButton(courier).performClick();
        }
        waitForDownloads(kiosk, 3);
        // findViewWithTag(0) picks the pager page tagged 0, whose details are then flipped open.
        View money = pager(kiosk).findViewWithTag(0);
        flipToDetails(money);
        downloadButton(money).performClick();
        waitForDownloads(kiosk, 4);

        // with 4 downloaded, 5 is a maximum above them
        View storage = openStorage(kiosk);
        // With 4 downloaded, 5 is accepted as a maximum above them.
        tapRow(maximumChoices(kiosk, storage), "5 magazines");

        // The NEWS pager is captured before switching category and passed to openDetails with the
        // title.
        ViewPager newsPager = pager(kiosk);
        clickMenuRow(kiosk, kiosk.getString(R.string.back_label));
        tapMenuRow(kiosk, kiosk.getString(R.string.shop_item));
        tapMenuRow(kiosk, "LIFESTYLE");
        View reisezeit = openDetails(kiosk, newsPager, "Reisezeit 1/2024");
        downloadButton(reisezeit).performClick();
        // The fifth download fills the storage up to the chosen maximum of 5.
        waitForDownloads(kiosk, 5);

        View travel = pager(kiosk).findViewWithTag(0);
        flipToDetails(travel);
        Button travelButton = downloadButton(travel);
        travelButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A sixth download is refused: the out-of-space dialog appears, the button keeps its
        // download label and nothing is queued.
        AlertDialog full = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(kiosk.getString(R.string.out_of_space_dialog), shadowOf(full).getTitle().toString());
        assertEquals(kiosk.getString(R.string.download_btn), travelButton.getText().toString());
        assertEquals(0, pendingDownloads(kiosk).size());

        // Yes opens the storage screen; a maximum not above the 5 downloads is not taken
        full.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        storage = mainFragment(kiosk).getView();
        assertEquals("5", ((TextView) storage.findViewById(R.id.storage_management_number_of_downloaded_magazines)).getText().toString());
        ListView choices = maximumChoices(kiosk, storage);
        // With 5 downloaded, 10 is taken but 5 is not, since the maximum must stay above the
        // downloads; so 10 remains the only checked row.
        tapRow(choices, "10 magazines");
        tapRow(choices, "5 magazines");
        assertEquals(Arrays.asList("10 magazines"), checkedRows(choices));
    }

    // ---------------------------------------------------------------- helpers

    private static void waitForDownloads(final CoverManager kiosk, final int count) throws Exception {
        // A longer limit of 60 seconds, since several downloads may have to finish in turn.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return downloadedTitles(kiosk).size() == count;
            }
        }, 60000);
    }

    private static View openStorage(CoverManager kiosk) throws Exception {
        tapMenuRow(kiosk, kiosk.getString(R.string.settings_item));
        tapMenuRow(kiosk, kiosk.getString(R.string.storage_management_settings_item));
        // After the two menu taps, the main fragment is the storage screen, and its view is
        // returned.
        return mainFragment(kiosk).getView();
    }

    /** Taps the maximum on the storage screen and returns the list of maximums to choose from. */
    private static ListView maximumChoices(CoverManager kiosk, View storage) {
        // The choices replace the storage view as the first child of the main fragment's view,
        // which the cast below assumes.
        storage.findViewById(R.id.storage_management_max_magazines_download_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) ((ViewGroup) mainFragment(kiosk).getView()).getChildAt(0);
    }

    private static List<String> checkedRows(ListView list) {
        List<String> checked = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView gives a fresh row whose check image reflects the adapter's
            // current state.
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.storage_management_max_download_list_item_checked_image).getVisibility() == View.VISIBLE) {
                checked.add(((TextView) row.findViewById(R.id.storage_management_max_download_list_item_text)).getText().toString());
            }
        }
        return checked;
    }

    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(R.id.storage_management_max_download_list_item_text)).getText().toString())) {
                // Position and id are both i; idling afterwards runs the posted update before the
                // caller reads the rows.
                list.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row's text equals the requested text.
        throw new AssertionError("no row " + text);
    }
}
