/*
 * A Robolectric test of the viewer's copy-link action. On the article overview it yields the
 * magazine's reader link for the page shown; in an open article it yields the article's share
 * link. copyLink drives the menu through clickText and returns the clipboard text. The article
 * case waits until the share links are stored in the database before copying.
 */
package com.zenratra.keosklib.serverapi.article;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.smarticle.SmarticleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArticleShareApiCallTest extends KioskTestCase {

    @Test
    public void copyLinkGivesTheOpenArticlesShareLinkAndOnTheOverviewTheMagazineLink() throws Exception {
        Intent intent = awaitViewerIntent(KioskStart.launchKiosk(Uri.parse("keosk://open?mag_ext_id=mag-2001")));
        final SmarticleActivity viewer = Robolectric.buildActivity(SmarticleActivity.class, intent).setup().get();
        waitForText(viewer, "Markets rally into spring");

        // on the overview: the magazine's reader link at the page shown (the app's share function is HTML5)
        String page = "/page/" + viewer.getCurrentMagazinePageNumber();
        String magazineLink = copyLink(viewer);
        assertTrue(magazineLink, magazineLink.startsWith("https://apps.reader-one.example/apps/"));
        assertTrue(magazineLink, magazineLink.endsWith("/html5/grp-money/mag-2001" + page));

        tap(viewer, "Markets rally into spring");
        waitForText(viewer, "Shares climbed for a fifth week in a row as inflation eased across the euro area.");
        // the share links arrive after the article; they are kept in the database
        final String shareUrl = Util.getServerUrlBase() + "/clientapi/v1/articles/art-2001-1/share_links";
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(viewer).select(shareUrl).size() == 1;
            }
        }, 20000);
        // Copying only after that row exists makes the copied link the article's share link.
        String articleLink = copyLink(viewer);
        assertTrue(articleLink, articleLink.startsWith("https://"));
        assertTrue(articleLink, articleLink.endsWith("/share/articles/art-2001-1"));
    }

    /**
     * Opens the menu, chooses Share and then Copy link, and checks the copied toast. It closes the
     * menu with back keys before reading the clipboard, so each call starts from a closed menu.
     */
    private static String copyLink(SmarticleActivity viewer) throws Exception {
        tapShown(viewer, R.id.menu_drag_indicator);
        waitForText(viewer, viewer.getString(R.string.share_item));
        clickText(viewer, viewer.getString(R.string.share_item));
        waitForText(viewer, viewer.getString(R.string.copy_link_share_item));
        clickText(viewer, viewer.getString(R.string.copy_link_share_item));
        assertEquals(viewer.getString(R.string.recommend_center_url_copied), ShadowToast.getTextOfLatestToast());
        // Each back key is followed by one second of main-looper time, so that posted and delayed
        // work can hide the menu before visibility is checked again.
        while (viewer.isMenuVisible()) {
            viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return clipboardText();
    }

    /**
     * Clicks the view showing the text. First it climbs from that view until the next parent is an
     * AdapterView or is no View, which finds the list row holding the text, if any.
     */
    private static void clickText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        View child = view;
        while (child.getParent() instanceof View && !(child.getParent() instanceof AdapterView)) {
            child = (View) child.getParent();
        }
        // A view with its own listener, or one outside any list, gets a plain click. Inside a list
        // row, an item click is sent instead, with the row's position and id. For example, text
        // inside the second row of a ListView gives position 1 from getPositionForView.
        if (view.hasOnClickListeners() || !(child.getParent() instanceof AdapterView)) {
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) child.getParent();
            int position = list.getPositionForView(child);
            list.performItemClick(child, position, list.getItemIdAtPosition(position));
        }
    }
}
