/*
 * Exercises the magazine viewer as the kiosk opens it: startFromKiosk asks the kiosk for its read
 * intent, keeps it in sViewerIntent and builds the viewer from it. closeViewer, or a test, later
 * hands the viewer's result back to the kiosk with that same intent. Tests drive the page pager
 * with fake drags, synthesized touches and the right menu's rows, and wait on loaded images, menu
 * state or shown text instead of fixed delays. Helpers near the end build double taps and
 * two-finger pinches, and a shadow answers the account service's token request for the mail share.
 */
package com.zenratra.keosklib.viewer;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.list.MagazineArchiveListViewAdapter;
import com.zenratra.keosklib.cover.list.MagazineArchiveListViewItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.index.ListViewAdapter;
import com.zenratra.keosklib.magazine.search.SearchListAdapter;
import com.zenratra.keosklib.offline.MagazineOfflineCheck;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.thumbnail.ThumbnailsListAdapter;
import com.zenratra.keosklib.viewer.pages.DoublePageFragment;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;
import com.zenratra.keosklib.viewer.smarticle.SmarticleActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MagazineViewerTest extends KioskTestCase {

    @Before
    public void startLikeAFreshProcess() throws Exception {
        freshProcessStatics();
    }

    @Test
    public void opensOnThePageImageSwipesToTheNextPageAndReopensWhereTheReaderLeft() throws Exception {
        CoverManager kiosk = openKiosk();
        final MagazineViewer viewer = openFromKiosk(kiosk, "mag-1003");
        // The first spread shows page 1 alone, as the right page with no left page.
        assertArrayEquals(new int[] {-1, 1}, shownPages(viewer));
        // the page image: the four tiles of the page's pdf
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return loadedImages(currentPage(viewer).getView()) == 4;
            }
        }, 20000);

        swipeToNextPage(viewer);
        assertArrayEquals(new int[] {2, -1}, shownPages(viewer));
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return loadedImages(currentPage(viewer).getView()) >= 4;
            }
        }, 20000);

        // Closing hands the result back through sViewerIntent so the kiosk can open the magazine
        // again; the reopened viewer starts on pager item 1, where the swipe left it.
        closeViewer(kiosk, viewer);
        MagazineViewer reopened = openFromKiosk(kiosk, "mag-1003");
        assertEquals(1, reopened.getPagerCurrentItem());
        assertArrayEquals(new int[] {2, -1}, shownPages(reopened));
    }

    @Test
    public void doubleTapZoomsThePageInAndOutAndPinchZoomsIn() throws Exception {
        MagazineViewer viewer = openFromKiosk(openKiosk(), "mag-1003");
        final ZoomScrollView page = currentPage(viewer).getZoomScrollView();
        // The scale the page has before any gesture, used as the fit-to-screen reference for every
        // check below.
        final float fitScale = page.getScale();

        // Two taps at one point, built by doubleTap; the scale must then rise above twice the fit
        // scale.
        doubleTap(page, 160, 235);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return page.getScale() > fitScale * 2;
            }
        }, 10000);

        doubleTap(page, 160, 235);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // A second double tap zooms back out; 0.01 leaves room for rounding in the
                // animated scale.
                return Math.abs(page.getScale() - fitScale) < 0.01f;
            }
        }, 10000);

        // The span grows from 180 to 300 pixels, a factor of about 1.67, so a scale above 1.3
        // times fit shows that the pinch zoomed in.
        pinch(page, 160, 235, 180, 300);
        assertTrue("scale after the pinch: " + page.getScale(), page.getScale() > fitScale * 1.3f);
    }

    @Test
    public void pagesMenuShowsTheThumbnailsOfEverySpreadAndJumpsToTheTappedPage() throws Exception {
        final MagazineViewer viewer = openFromKiosk(openKiosk(), "mag-1003");
        openMenu(viewer);
        tap(viewer, findText(viewer, viewer.getString(R.string.pages_item)));
        final ListView thumbnails = shownList(viewer, ThumbnailsListAdapter.class);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Three rows on screen, with five page images loaded among them.
                return thumbnails.getChildCount() == 3 && loadedImages(thumbnails) == 5;
            }
        }, 20000);
        // Texts of all eight rows in order; the two empty texts come first and last, around page
        // numbers 1 to 6.
        assertEquals(Arrays.asList("", "1", "2", "3", "4", "5", "6", ""), rowTexts(thumbnails));

        // Row 2 holds pages 4 and 5; a tap at three quarters of its width lands on its right half,
        // and the viewer then shows page 5 on the right.
        View spread45 = thumbnails.getChildAt(2);
        tapAt(viewer, spread45, 0.75f, 0.5f);
        waitForMenuClosed(viewer);
        assertArrayEquals(new int[] {-1, 5}, shownPages(viewer));
    }

    @Test
    public void indexMenuListsTheContentsAndJumpsToTheEntrysFirstPage() throws Exception {
        final MagazineViewer viewer = openFromKiosk(openKiosk(), "mag-1003");
        // Opens the menu, taps the index row and waits until exactly three rows are shown.
        ListView index = menuRowList(viewer, R.string.index_item, ListViewAdapter.class, 3);
        assertTrue(texts(index).containsAll(Arrays.asList("Neuer Rat gewählt", "Stadtfest am Fluss")));

        // This entry's first page is 2; the tap jumps there and closes the menu.
        tap(viewer, findText(index, "Neuer Rat gewählt"));
        waitForMenuClosed(viewer);
        assertArrayEquals(new int[] {2, -1}, shownPages(viewer));
    }

    @Test
    public void searchListsThePagesWithTheWordAndJumpsToAHitOrToastsWhenNothingIsFound() throws Exception {
        final MagazineViewer viewer = openFromKiosk(openKiosk(), "mag-1003");
        openMenu(viewer);
        // No page holds this word, so the wait in search ends on the no-results toast and no hit
        // list is shown.
        search(viewer, "Zebrastreifen");
        assertEquals(viewer.getString(R.string.search_no_results), ShadowToast.getTextOfLatestToast());

        search(viewer, "Stadtfest");
        final ListView hits = shownList(viewer, SearchListAdapter.class);
        // Exactly one page holds the word; tapping its row jumps to page 4.
        assertEquals(1, hits.getAdapter().getCount());
        tap(viewer, hits.getChildAt(0));
        waitForMenuClosed(viewer);
        assertArrayEquals(new int[] {4, -1}, shownPages(viewer));
    }

    @Test
    public void favoriteRowPutsTheMagazineIntoMineFavoritesAndTakesItOutAgain() throws Exception {
        CoverManager kiosk = openKiosk();
        // The first call marks mag-1003 as a favorite and the second unmarks it; each call opens
        // and closes the viewer.
        tapFavoriteRow(kiosk);
        assertEquals(1, mineList(kiosk, kiosk.getString(R.string.favorites_mine_item)).getCount());
        // The only cover in the favorites list is mag-1003, whose title is Daily Courier 03/2024.
        assertEquals("Daily Courier 03/2024", ((CoverItem) tapFirstCover(kiosk).getSerializableExtra("coverItem")).getTitle());

        tapFavoriteRow(kiosk);
        assertEquals(0, mineList(kiosk, kiosk.getString(R.string.favorites_mine_item)).getCount());
    }

    @Test
    public void archiveRowListsTheTitlesIssuesAndTheKioskOpensTheTappedOne() throws Exception {
        CoverManager kiosk = openKiosk();
        MagazineViewer viewer = openFromKiosk(kiosk, "mag-1003");
        ListView archive = menuRowList(viewer, R.string.archive_item, MagazineArchiveListViewAdapter.class, 3);
        assertTrue(texts(archive).containsAll(Arrays.asList("Daily Courier 03/2024", "Daily Courier 02/2024", "Daily Courier 01/2024")));

        tap(viewer, findText(archive, "Daily Courier 01/2024"));
        // Choosing an issue finishes the viewer; the kiosk gets the result through sViewerIntent
        // and then asks to read mag-1001, the 01/2024 issue.
        assertTrue(viewer.isFinishing());
        shadowOf(kiosk).receiveResult(sViewerIntent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        assertEquals("mag-1001", ((CoverItem) viewerIntent(kiosk).getSerializableExtra("coverItem")).getMagazineExternalId());
    }

    @Test
    public void issueDownloadedFromTheArchiveGetsItsOwnPages() throws Exception {
        final MagazineViewer viewer = openFromKiosk(openKiosk(), "mag-1003");
        ListView archive = menuRowList(viewer, R.string.archive_item, MagazineArchiveListViewAdapter.class, 3);
        View row = findText(archive, "Daily Courier 01/2024");
        // Climbs from the matched text view up to its row view, where that row's own download
        // button can be found.
        while (!(row instanceof MagazineArchiveListViewItem)) {
            row = (View) row.getParent();
        }
        tap(viewer, row.findViewById(R.id.list_download_button));
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Ends once exactly one download record exists for the active user and magazine id
                // 1001.
                return DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(viewer).select(DatabaseFacade.getActiveUserID(viewer), "1001").size() == 1;
            }
        }, 30000);
        // stored for reading offline: 01/2024 has 4 pages, 03/2024 has 6
        assertEquals(4, new MagazineOfflineCheck(viewer).getMagazineXml(false, 0, "1001", 0, 0, 0).getPageList().size());
    }

    @Test
    @Config(shadows = GoogleAccountService.class)
    public void shareCopiesTheMagazineLinkPostsItThroughAddThisAndMailsItToTheRecipient() throws Exception {
        MagazineViewer viewer = openShareWithAGoogleAccount();
        tap(viewer, findText(viewer, viewer.getString(R.string.copy_link_share_item)));

        String link = "https://magazines.example/apps/#/html5/grp-courier/mag-1003/page/1";
        // The copy-link row puts page 1's web link on the clipboard and shows a toast.
        assertEquals(link, clipboardText());
        assertEquals(viewer.getString(R.string.recommend_center_url_copied), ShadowToast.getTextOfLatestToast());

        // without the Facebook app the share goes through the AddThis page
        tap(viewer, findText(viewer, viewer.getString(R.string.facebook_share_item)));
        Dialog addThis = ShadowDialog.getLatestDialog();
        // Inside the forwarded URL the link's # is encoded as %23, so the whole link stays a
        // single query value.
        assertEquals("https://api.addthis.com/oexchange/0.8/forward/facebook/offer?url=https://magazines.example/apps/%23/html5/grp-courier/mag-1003/page/1",
                shadowOf((WebView) addThis.findViewById(R.id.addthis_web_view)).getLastLoadedUrl());
        // Closes this dialog so the next share row opens a new one, which getLatestDialog then
        // returns.
        addThis.findViewById(R.id.addthis_close_button).performClick();
        tap(viewer, findText(viewer, viewer.getString(R.string.twitter_share_item)));
        assertEquals("https://api.addthis.com/oexchange/0.8/forward/twitter/offer?url=https://magazines.example/apps/%23/html5/grp-courier/mag-1003/page/1",
                shadowOf((WebView) ShadowDialog.getLatestDialog().findViewById(R.id.addthis_web_view)).getLastLoadedUrl());

        tap(viewer, findText(viewer, viewer.getString(R.string.email_share_item)));
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        // The subject field is prefilled with the magazine's title.
        assertEquals("Daily Courier 03/2024", ((EditText) preview.findViewById(R.id.share_subject_subjectinput)).getText().toString());
        ((EditText) preview.findViewById(R.id.share_email_emailinput)).setText("friend@example.org");
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits until KioskServer has received the mail sent by the positive button.
                return KioskServer.getMails().size() > 0;
            }
        }, 30000);
        String mail = KioskServer.getMails().get(0);
        assertTrue(mail, mail.contains("RCPT TO:<friend@example.org>"));
        assertTrue(mail, mail.contains("Subject: Daily Courier 03/2024"));
        // the html body is quoted-printable
        String html = mail.replace("=\r\n", "").replace("=3D", "=");
        assertTrue(mail, html.contains("<a href='" + link) && html.contains("small.jpg'></table>"));
    }

    @Test
    @Config(shadows = GoogleAccountService.class)
    public void emailShareToAMistypedAddressToastsThatTheMailWasNotSent() throws Exception {
        MagazineViewer viewer = openShareWithAGoogleAccount();
        tap(viewer, findText(viewer, viewer.getString(R.string.email_share_item)));
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) preview.findViewById(R.id.share_email_emailinput)).setText("friend@example org");
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Share failed, the email was not sent");
    }

    /** The share menu of mag-1003's viewer, on a device with a Google account whose mail token is given. */
    private static MagazineViewer openShareWithAGoogleAccount() throws Exception {
        // GoogleAccountService hands back a token for the first account of this type, so at least
        // one must be added here.
        Account account = new Account("reader@gmail.example", "com.google");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(account);
        // A token stored for the mail scope; getAuthToken returns it when the overridden
        // getAuthTokenByFeatures forwards there.
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(account, "oauth2:https://mail.google.com/", "reader-token");
        MagazineViewer viewer = openFromKiosk(openKiosk(), "mag-1003");
        openMenu(viewer);
        tap(viewer, findText(viewer, viewer.getString(R.string.share_item)));
        return viewer;
    }

    @Test
    public void aDeeplinksPageIsKeptWhenThePurchaseSyncEndsBeforeTheMagazineArrives() throws Exception {
        // Starts the kiosk from a deep link asking for page 5 of mag-1003, then builds the viewer
        // from the intent the kiosk sends.
        Intent intent = awaitViewerIntent(KioskStart.launchKiosk(Uri.parse("keosk://magazine?mag_ext_id=mag-1003&page=5")));
        final MagazineViewer viewer = Robolectric.buildActivity(MagazineViewer.class, intent).setup().get();
        // the launch's purchase sync ends before the magazine's XML has arrived
        LocalBroadcastManager.getInstance(viewer).sendBroadcastSync(new Intent(Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_FINISHED.getActionString()));
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return currentPage(viewer) != null && loadedImages(currentPage(viewer).getView()) > 0;
            }
        }, 30000);
        // The deep link's page is kept: page 5 is shown on the right.
        assertArrayEquals(new int[] {-1, 5}, shownPages(viewer));
    }

    @Test
    public void theDownloadRowDownloadsAfterTapsWhileOffline() throws Exception {
        MagazineViewer viewer = openFromKiosk(openKiosk(), "mag-1003");
        openMenu(viewer);
        setOnline(false);
        // Three taps while offline must not stop a later tap from downloading once the network is
        // back.
        for (int i = 0; i < 3; i++) {
            tapShown(viewer, R.id.download_last_item);
        }
        setOnline(true);
        tapShown(viewer, R.id.download_last_item);
        // The unload label appearing is taken as the sign that the download finished.
        waitForText(viewer, viewer.getString(R.string.unload_item));
    }

    @Test
    public void swipingPastTheLastPageOfAFreeMagazineOpensTheMenu() throws Exception {
        final MagazineViewer viewer = openFromKiosk(openKiosk(), "mag-1003");
        // Three swipes reach the last page, 6, which is shown alone on the left.
        for (int i = 0; i < 3; i++) {
            swipeToNextPage(viewer);
        }
        assertArrayEquals(new int[] {6, -1}, shownPages(viewer));
        assertFalse(viewer.isMenuVisible());

        // No next page exists, so the drag cannot move the pager; the menu is expected to open
        // instead.
        dragPastTheEnd(viewer);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return viewer.isMenuVisible();
            }
        }, 10000);
        assertTrue(findText(viewer, viewer.getString(R.string.archive_item)).isShown());
    }

    @Test
    public void magazineForSaleOpensAsATeaserOfItsPreviewPagesThatEndsOnTheBuyPage() throws Exception {
        CoverManager kiosk = openKiosk();
        // Selects the category holding mag-3001 first, so its cover is in the kiosk's current list
        // when the viewer is opened.
        showCategory(kiosk, "mag-3001");
        final MagazineViewer viewer = openFromKiosk(kiosk, "mag-3001");
        // Only the two preview pages are in the content and in the pager.
        assertEquals(2, viewer.getMagazineContent().getPageList().size());
        assertEquals(2, pager(viewer).getAdapter().getCount());

        swipeToNextPage(viewer);
        assertArrayEquals(new int[] {2, -1}, shownPages(viewer));
        dragPastTheEnd(viewer);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                TextView title = (TextView) viewer.findViewById(R.id.buy_menu_title);
                ListView prices = (ListView) viewer.findViewById(R.id.menu_price_list);
                // The buy page counts as shown once its title is visible and the price list has an
                // adapter with at least one row.
                return viewer.isMenuVisible() && title != null && title.isShown() && prices.getAdapter() != null
                        && prices.getAdapter().getCount() > 0;
            }
        }, 20000);
        assertEquals("Travel Journal Spring 2024", ((TextView) viewer.findViewById(R.id.buy_menu_title)).getText().toString());
    }

    @Test
    public void articleButtonOfAnArticlePageOpensTheArticleViewerOnThePagesArticle() throws Exception {
        // Set before openKiosk, so the value is in place when the kiosk and viewer start.
        setStartupMetaData("com.zenratra.viewer.defaultStart", "PDF");
        CoverManager kiosk = openKiosk();
        showCategory(kiosk, "mag-2001");
        MagazineViewer viewer = openFromKiosk(kiosk, "mag-2001");
        swipeToNextPage(viewer);
        // the button fades in when the host draws the next frame
        viewer.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        // tapShown taps the article button, which appears only after the draw above.
        tapShown(viewer, R.id.smarticle_button);

        // the kiosk opens the article viewer with the page viewer's article list and pages
        shadowOf(kiosk).receiveResult(sViewerIntent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        // awaitViewerIntent returns the next start intent the kiosk sends, here the one for the
        // article viewer.
        SmarticleActivity articles = Robolectric.buildActivity(SmarticleActivity.class, awaitViewerIntent(kiosk)).setup().get();
        waitForText(articles, "Shares climbed for a fifth week in a row as inflation eased across the euro area.");
    }

    @Test
    public void zoomToolRowOpensABarThatStepsThroughTheScenesOfThePage() throws Exception {
        CoverManager kiosk = openKiosk();
        showCategory(kiosk, "mag-4001");
        MagazineViewer viewer = openFromKiosk(kiosk, "mag-4001");
        openMenu(viewer);
        // Taps the row labelled with the zoom tool string.
        tap(viewer, viewer.getString(R.string.zoom_tool));
        // The bar counts scenes as current/total, and this page has two.
        waitForText(viewer, "1/2");

        tap(viewer, viewer.findViewById(R.id.zoommenu_rightarrow));
        waitForText(viewer, "2/2");
        tap(viewer, viewer.findViewById(R.id.zoommenu_leftarrow));
        waitForText(viewer, "1/2");
        tap(viewer, viewer.getString(R.string.done));
        // Done closes the bar, and the action bar is hidden again.
        assertFalse(viewer.getActionBar().isShowing());
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The device's account service: Robolectric's stand-in lacks the token request by features that
     * the mail share makes, so it answers it with the token of the first account of the type.
     */
    @Implements(AccountManager.class)
    public static class GoogleAccountService extends ShadowAccountManager {
        @Implementation
        protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features,
                Activity activity, Bundle addAccountOptions, Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback,
                Handler handler) {
            // Forwards to getAuthToken with the first account of the given type and the caller's
            // options, activity, callback and handler; with no account of that type the [0] index
            // throws.
            return getAuthToken(getAccountsByType(accountType)[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
        }
    }

    /**
     * Intent of the latest viewer started by startFromKiosk. closeViewer and the tests pass it to
     * receiveResult so the kiosk can match the result to its read request. Each start overwrites
     * it, so a close always refers to the most recent start.
     */
    private static Intent sViewerIntent;

    /** Picks the kiosk category (as the shop list of the left menu does) whose covers hold the magazine. */
    public static void showCategory(final CoverManager kiosk, String magExtId) throws Exception {
        // Selects each category in turn and stops at the first whose cover list holds the
        // magazine.
        for (int index = 0; index < kiosk.getCategoryItems().size(); index++) {
            // The list object before the selection; the wait ends once the kiosk has swapped in
            // another list object.
            final CoverItemList before = kioskList(kiosk);
            kiosk.categorySelection(kiosk.getCategoryItems().get(index).getCategoryId(), index);
            KioskStart.runUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return kioskList(kiosk) != before;
                }
            }, 30000);
            for (CoverItem item : kioskList(kiosk).getCoverItems()) {
                if (magExtId.equals(item.getMagazineExternalId())) {
                    return;
                }
            }
        }
        // Every category was tried and none held the magazine.
        throw new AssertionError(magExtId + " is in no category of the kiosk");
    }

    /**
     * Opens the magazine as the kiosk does for a tapped cover (its read request), with the cover item
     * of the kiosk's list, and waits until the viewer shows its first spread with the page image.
     */
    public static MagazineViewer openFromKiosk(CoverManager kiosk, String magExtId) throws Exception {
        final MagazineViewer viewer = startFromKiosk(kiosk, magExtId);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Besides content and a current page, at least one image of that page must have
                // loaded.
                return viewer.getMagazineContent() != null && currentPage(viewer) != null
                        && loadedImages(currentPage(viewer).getView()) > 0;
            }
        }, 30000);
        return viewer;
    }

    /** Starts the viewer the kiosk asks for when the magazine is to be read. */
    public static MagazineViewer startFromKiosk(CoverManager kiosk, String magExtId) throws Exception {
        // Stored before the viewer is built so later receiveResult calls can hand its result back.
        sViewerIntent = readIntent(kiosk, kioskCover(kiosk, magExtId));
        return Robolectric.buildActivity(MagazineViewer.class, sViewerIntent).setup().get();
    }

    /**
     * With the server out of reach, starts the viewer the kiosk asks for and waits until it shows
     * the magazine from what the device stored.
     */
    public static MagazineViewer startOutOfReach(CoverManager kiosk, String magExtId) throws Exception {
        // Stopping the server first leaves the viewer only what the device stored.
        KioskServer.stop();
        final MagazineViewer viewer = startFromKiosk(kiosk, magExtId);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for content and a page only, not for loaded images.
                return viewer.getMagazineContent() != null && currentPage(viewer) != null;
            }
        }, 30000);
        return viewer;
    }

    /** Back in the viewer: it closes and hands its result to the kiosk, which can open a magazine again. */
    public static void closeViewer(CoverManager kiosk, MagazineViewer viewer) {
        viewer.onBackPressed();
        // Passes the viewer's result code and intent to the kiosk, paired with the intent that
        // started the viewer.
        shadowOf(kiosk).receiveResult(sViewerIntent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
    }

    /** Waits until the right menu has closed (after a tap that jumps to a page). */
    public static void waitForMenuClosed(final MagazineViewer viewer) throws Exception {
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !viewer.isMenuVisible();
            }
        }, 10000);
    }

    public static void openMenu(final MagazineViewer viewer) throws Exception {
        tap(viewer, viewer.findViewById(R.id.menu_drag_indicator));
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return viewer.isMenuVisible();
            }
        }, 10000);
        // Lets 500 ms of further work run before the caller taps a row.
        idleFor(500);
    }

    /** Types the text into the search field of the menu and presses the keyboard's search key. */
    public static void search(final MagazineViewer viewer, String text) throws Exception {
        // Clears earlier toasts so an old toast cannot end the wait below.
        ShadowToast.reset();
        EditText field = (EditText) viewer.findViewById(R.id.search);
        field.setText(text);
        // Calls the field's editor action with the search action, as the keyboard's search key
        // would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Ends on either outcome: a toast, such as no results, or a shown list backed by a
                // SearchListAdapter.
                return ShadowToast.getTextOfLatestToast() != null
                        || findShown(viewer.getWindow().getDecorView(), listOf(SearchListAdapter.class)) != null;
            }
        }, 20000);
        idleFor(500);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        collectTexts(view, texts);
        return texts;
    }

    /** The texts of all rows of the list, also those scrolled out of sight. */
    private static List<String> rowTexts(ListView list) {
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built by the adapter with no recycled view, so rows out of sight are
            // read too.
            collectTexts(list.getAdapter().getView(i, null, list), texts);
        }
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Depth first: a view's own text comes before its children's, and children go in index
        // order.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The shown list of the right menu whose adapter is of the given type. */
    /** Taps the right menu's row and waits until its list shows this many rows. */
    private static ListView menuRowList(MagazineViewer viewer, int row, Class<?> adapterType, final int rows) throws Exception {
        openMenu(viewer);
        tap(viewer, findText(viewer, viewer.getString(row)));
        final ListView list = shownList(viewer, adapterType);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Exact count: the wait ends only when this many rows are laid out.
                return list.getChildCount() == rows;
            }
        }, 20000);
        return list;
    }

    public static ListView shownList(Activity activity, Class<?> adapterType) throws Exception {
        return (ListView) waitForShown(activity, listOf(adapterType), 20000);
    }

    private static ViewMatch listOf(final Class<?> adapterType) {
        return new ViewMatch() {
            public boolean matches(View view) {
                // Matches only a ListView whose adapter is an instance of the given type.
                return view instanceof ListView && adapterType.isInstance(((ListView) view).getAdapter());
            }
        };
    }

    /** Opens the magazine, taps the Favorite row of the right menu and closes the viewer. */
    private static void tapFavoriteRow(CoverManager kiosk) throws Exception {
        MagazineViewer viewer = openFromKiosk(kiosk, "mag-1003");
        openMenu(viewer);
        tap(viewer, findText(viewer, viewer.getString(R.string.favorite_item)));
        closeViewer(kiosk, viewer);
    }

    /** A swipe towards the next page on the last spread: the pager has no page to go to. */
    public static void dragPastTheEnd(MagazineViewer viewer) throws Exception {
        ViewPager pager = pager(viewer);
        pager.beginFakeDrag();
        // Ten steps of -30 drag 300 pixels towards the next page.
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(-30);
        }
        pager.endFakeDrag();
        // Unlike swipeToNextPage, no page change is awaited, because none can happen here.
        settle(pager);
    }

    public static ViewPager pager(MagazineViewer viewer) {
        return (ViewPager) viewer.findViewById(R.id.viewPager);
    }

    public static DoublePageFragment currentPage(MagazineViewer viewer) {
        ViewPager pager = pager(viewer);
        // Null while the adapter is missing or its fragment list is too short for the current
        // item, for example current item 1 with only one fragment.
        if (pager.getAdapter() == null || ((MagazinePagerAdapter) pager.getAdapter()).getFragments().size() <= pager.getCurrentItem()) {
            return null;
        }
        return (DoublePageFragment) ((MagazinePagerAdapter) pager.getAdapter()).getFragments().get(pager.getCurrentItem());
    }

    /** {left, right} page the viewer shows, -1 for none. */
    public static int[] shownPages(MagazineViewer viewer) {
        return viewer.convertPagerPageToMagazinePage(viewer.getPagerCurrentItem());
    }

    /** A finger swipe from right to left over the pager, until the pager settles. */
    public static void swipeToNextPage(final MagazineViewer viewer) throws Exception {
        final ViewPager pager = pager(viewer);
        final int before = pager.getCurrentItem();
        pager.beginFakeDrag();
        for (int i = 0; i < 10; i++) {
            pager.fakeDragBy(-30);
        }
        pager.endFakeDrag();
        // computeScroll runs on every poll to advance the pager's scroll; the wait needs a new
        // current item, an ended fake drag and a page fragment for that item.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                pager.computeScroll();
                return pager.getCurrentItem() != before && !pager.isFakeDragging() && currentPage(viewer) != null;
            }
        }, 10000);
        settle(pager);
    }

    /** Lets the pager's scroll animation run to its end (the host draws frames). */
    public static void settle(final ViewPager pager) throws Exception {
        // One second of uptime from now; each poll calls computeScroll until then, so the scroller
        // can reach its final position.
        final long end = SystemClock.uptimeMillis() + 1000;
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                pager.computeScroll();
                return SystemClock.uptimeMillis() > end;
            }
        }, 10000);
    }

    private static void doubleTap(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Down and up 50 ms apart, then a second pair starting 150 ms after the first down, inside
        // the platform's double-tap timeout, all at the same point.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time + 150, time + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time + 150, time + 200, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Two fingers around (x, y) moving apart from fromSpan to toSpan pixels. */
    private static void pinch(View view, float x, float y, float fromSpan, float toSpan) throws Exception {
        long time = SystemClock.uptimeMillis();
        // Pointer ids 0 and 1, both of the finger tool type.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // First finger down alone: pointerCount 1 uses only the first entry of the properties and
        // coords arrays.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, properties, coords(x, y, fromSpan, 1), 0, 0, 1, 1, 0, 0, 0, 0));
        // The pointer index shifted into the action's high bits marks pointer 1 as the finger
        // going down; the same is done for its later lift.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords(x, y, fromSpan, 2), 0, 0, 1, 1, 0, 0, 0, 0));
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            // Linear steps: from 180 to 300, step 1 gives 192, step 5 gives 240 and step 10 gives
            // 300.
            float span = fromSpan + (toSpan - fromSpan) * i / steps;
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10 + 20 * i, MotionEvent.ACTION_MOVE, 2, properties, coords(x, y, span, 2), 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The last move is at time + 210; the second finger lifts 10 ms later and the first 10 ms
        // after that.
        long last = time + 10 + 20 * steps + 10;
        view.dispatchTouchEvent(MotionEvent.obtain(time, last, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords(x, y, toSpan, 2), 0, 0, 1, 1, 0, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, last + 10, MotionEvent.ACTION_UP, 1, properties, coords(x, y, toSpan, 1), 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static MotionEvent.PointerCoords[] coords(float x, float y, float span, int count) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer 0 sits half the span left of x and any other half the span right: x 160 with
            // span 180 gives 70 and 250.
            coords[i].x = x + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return coords;
    }
}
