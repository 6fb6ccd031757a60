/*
 * Plays the switch between the article viewer and the page viewer for one magazine by hand. Each
 * viewer is built from the intent the kiosk started and then made to finish. Its result is handed
 * back to the kiosk with receiveResult, and the kiosk's next viewer intent is checked.
 */
package com.zenratra.keosklib.viewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.smarticle.SmarticleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ViewerSwitchTest extends KioskTestCase {

    @Test
    public void backFromTheArticlesOpensThePagesRememberedPerMagazineAndTheMenuToggleSwitchesBack() throws Exception {
        Uri magazineLink = Uri.parse("keosk://open?mag_ext_id=mag-2001");
        final CoverManager kiosk = KioskStart.launchKiosk(magazineLink);
        Intent articlesIntent = awaitViewerIntent(kiosk);
        assertEquals(SmarticleActivity.class.getName(), articlesIntent.getComponent().getClassName());
        // The kiosk's start is only recorded, so the test builds the viewer from that intent. It
        // waits for a headline so the list is loaded before back is pressed.
        final SmarticleActivity articles = Robolectric.buildActivity(SmarticleActivity.class, articlesIntent).setup().get();
        waitForText(articles, "Markets rally into spring");

        // Back in the article overview: the article viewer closes and the kiosk opens the pages
        articles.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent result = closedWith(articles, MagazineOverviewAbstract.ACTION_LAUNCH_PDF);
        shadowOf(kiosk).receiveResult(articlesIntent, Activity.RESULT_OK, result);
        Intent pagesIntent = awaitViewerIntent(kiosk);
        assertEquals(MagazineViewer.class.getName(), pagesIntent.getComponent().getClassName());
        // The page viewer must open at the page the article viewer was on.
        assertEquals(articles.getCurrentMagazinePageNumber(), pagesIntent.getIntExtra("page", -1));

        // The choice is remembered: opening the magazine again from the kiosk shows the pages
        // (the started viewers are taken off the host's list first, so it starts the kiosk)
        while (shadowOf(kiosk).getNextStartedActivity() != null) {
        }
        // The next viewer must be the page viewer, which holds only if the switch stored for
        // mag-2001 outlives the first kiosk.
        final CoverManager laterKiosk = KioskStart.launchKiosk(magazineLink);
        Intent reopened = awaitViewerIntent(laterKiosk);
        assertEquals(MagazineViewer.class.getName(), reopened.getComponent().getClassName());

        // The toggle in the page viewer's right menu switches back to the articles
        MagazineViewer pages = startViewer(reopened);
        pages.findViewById(R.id.magazine_pdf_article_button).performClick();
        result = closedWith(pages, MagazineOverviewAbstract.ACTION_LAUNCH_SMARTICLE);
        shadowOf(laterKiosk).receiveResult(reopened, Activity.RESULT_OK, result);
        Intent switchedBack = awaitViewerIntent(laterKiosk);
        assertEquals(SmarticleActivity.class.getName(), switchedBack.getComponent().getClassName());
        // False as the default makes a missing extra fail.
        assertTrue(switchedBack.getBooleanExtra(MagazineOverviewAbstract.ARTICLE_OPEN_FROM_SWITCH, false));
    }

    /**
     * Asserts that a viewer is finishing with RESULT_OK and that its result intent has the given
     * action under ACTION_ON_CLOSE_EXTRA, with -1 when the extra is absent. It returns that intent
     * so the caller can pass it to receiveResult.
     */
    private static Intent closedWith(Activity viewer, int action) {
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals(action, result.getIntExtra(MagazineOverviewAbstract.ACTION_ON_CLOSE_EXTRA, -1));
        return result;
    }
}
