package com.zenratra.keosklib.viewer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.smarticle.SmarticleActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewerSwitchTest {

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Test
    public void backFromTheArticlesOpensThePagesRememberedPerMagazineAndTheMenuToggleSwitchesBack() throws Exception {
        Uri magazineLink = Uri.parse("keosk://open?mag_ext_id=mag-2001");
        final CoverManager kiosk = KioskStart.launchKiosk(magazineLink);
        Intent articlesIntent = nextViewer(kiosk);
        assertEquals(SmarticleActivity.class.getName(), articlesIntent.getComponent().getClassName());
        final SmarticleActivity articles = Robolectric.buildActivity(SmarticleActivity.class, articlesIntent).setup().get();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return KioskStart.visibleTexts(articles).contains("Markets rally into spring");
            }
        }, 20000);

        // Back in the article overview: the article viewer closes and the kiosk opens the pages
        articles.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent result = closedWith(articles, MagazineOverviewAbstract.ACTION_LAUNCH_PDF);
        shadowOf(kiosk).receiveResult(articlesIntent, Activity.RESULT_OK, result);
        Intent pagesIntent = nextViewer(kiosk);
        assertEquals(MagazineViewer.class.getName(), pagesIntent.getComponent().getClassName());
        assertEquals(articles.getCurrentMagazinePageNumber(), pagesIntent.getIntExtra("page", -1));

        // The choice is remembered: opening the magazine again from the kiosk shows the pages
        // (the started viewers are taken off the host's list first, so it starts the kiosk)
        while (shadowOf(kiosk).getNextStartedActivity() != null) {
        }
        final CoverManager laterKiosk = KioskStart.launchKiosk(magazineLink);
        Intent reopened = nextViewer(laterKiosk);
        assertEquals(MagazineViewer.class.getName(), reopened.getComponent().getClassName());

        // The toggle in the page viewer's right menu switches back to the articles
        final MagazineViewer pages = Robolectric.buildActivity(MagazineViewer.class, reopened).setup().get();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return pages.getMagazineContent() != null;
            }
        }, 30000);
        pages.findViewById(R.id.magazine_pdf_article_button).performClick();
        result = closedWith(pages, MagazineOverviewAbstract.ACTION_LAUNCH_SMARTICLE);
        shadowOf(laterKiosk).receiveResult(reopened, Activity.RESULT_OK, result);
        Intent switchedBack = nextViewer(laterKiosk);
        assertEquals(SmarticleActivity.class.getName(), switchedBack.getComponent().getClassName());
        assertTrue(switchedBack.getBooleanExtra(MagazineOverviewAbstract.ARTICLE_OPEN_FROM_SWITCH, false));
    }

    private static Intent closedWith(Activity viewer, int action) {
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Intent result = shadowOf(viewer).getResultIntent();
        assertEquals(action, result.getIntExtra(MagazineOverviewAbstract.ACTION_ON_CLOSE_EXTRA, -1));
        return result;
    }

    private static Intent nextViewer(final CoverManager kiosk) throws Exception {
        final Intent[] intent = new Intent[1];
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                ShadowActivity.IntentForResult started = shadowOf(kiosk).getNextStartedActivityForResult();
                if (started != null) {
                    assertEquals(101, started.requestCode);
                    intent[0] = started.intent;
                }
                return intent[0] != null;
            }
        }, 30000);
        return intent[0];
    }
}
