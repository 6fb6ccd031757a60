/*
 * Robolectric tests for the article viewer opened from the kiosk link for magazine "mag-2001".
 * openArticleViewer builds the viewer and waits for the overview teaser "Markets rally into
 * spring" before returning. The tests check teaser layout and article opening, and an article for
 * sale that leads to the buy menu. They also cover reading with the stub server stopped and no
 * network, an overview that arrives while the viewer is paused, and keeping the opened article
 * across recreation.
 */
package com.zenratra.keosklib.viewer.smarticle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmarticleActivityTest extends KioskTestCase {

    @Test
    public void overviewShowsTheTeasersAndATapOpensTheArticleText() throws Exception {
        SmarticleActivity viewer = openArticleViewer(viewerIntentFromKiosk());
        // the teaser's lines fit its box
        TextView teaser = (TextView) findText(viewer, "Why the savings account is back and what it pays.");
        // The view's height must be at least the laid-out text height, so no teaser line is cut
        // off at the bottom.
        assertTrue(teaser.getHeight() >= teaser.getLayout().getHeight());

        tap(viewer, "Markets rally into spring");
        waitForText(viewer, "Shares climbed for a fifth week in a row as inflation eased across the euro area.");
        assertTrue(KioskStart.visibleTexts(viewer).contains("Analysts expect the central bank to hold rates until the summer, while bond yields fell."));
    }

    @Test
    public void articleForSaleShowsItsTeaserAndTapToBuyOpensTheBuyPage() throws Exception {
        final SmarticleActivity viewer = openArticleViewer(viewerIntentFromKiosk());

        tap(viewer, "The new rules of saving");
        waitForText(viewer, "Buy this issue to read the whole article.");
        assertTrue(KioskStart.visibleTexts(viewer).contains("Why the savings account is back and what it pays."));
        // Searching the joined list text rejects any shown string that contains this part of the
        // full article body.
        assertFalse(KioskStart.visibleTexts(viewer).toString().contains("We compare twelve offers"));

        findText(viewer.getWindow().getDecorView(), "Buy this issue to read the whole article.").performClick();
        waitForText(viewer, "Single issue");
        assertTrue(viewer.isMenuVisible());
        // the menu's handle lies left of the rows
        View handle = viewer.findViewById(R.id.menu_drag_indicator_phone);
        int[] handleAt = new int[2];
        int[] rowAt = new int[2];
        handle.getLocationInWindow(handleAt);
        findText(viewer, "Single issue").getLocationInWindow(rowAt);
        // The row's left edge must lie at or past the handle's right edge.
        assertTrue(rowAt[0] >= handleAt[0] + handle.getWidth());
    }

    @Test
    public void articleListAndOpenedArticleAreReadFromTheDatabaseOffline() throws Exception {
        Intent intent = viewerIntentFromKiosk();
        SmarticleActivity online = openArticleViewer(intent);
        tap(online, "Markets rally into spring");
        waitForText(online, "Shares climbed for a fifth week in a row as inflation eased across the euro area.");

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so the finally block can restore it.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Both the stub server and the reported network are taken away, so any download attempt
        // fails and the viewer must show what it already has.
        KioskServer.stop();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            // The same intent that showed the article online is reused, so the offline viewer
            // opens the same magazine.
            SmarticleActivity offline = openArticleViewer(intent);
            AlertDialog alert = waitForNewAlert(null);
            assertEquals(offline.getString(R.string.internet_connection_lost_title), shadowOf(alert).getTitle().toString());
            alert.dismiss();

            tap(offline, "Markets rally into spring");
            waitForText(offline, "Shares climbed for a fifth week in a row as inflation eased across the euro area.");
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network);
            KioskServer.start();
        }
    }

    @Test
    public void overviewThatArrivesWhileTheViewerIsPausedIsShownWhenItResumes() throws Exception {
        Intent intent = viewerIntentFromKiosk();
        // the overview call waits until the viewer is paused
        final List<Runnable> held = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable call) {
                // Only the method name in the caller's stack is matched, so any execute reached
                // from a method named downloadArticlesOverview is held. All other tasks run at
                // once on the shared pool.
                for (StackTraceElement caller : new Throwable().getStackTrace()) {
                    if (caller.getMethodName().equals("downloadArticlesOverview")) {
                        held.add(call);
                        return;
                    }
                }
                AsyncTask.THREAD_POOL_EXECUTOR.execute(call);
            }
        });
        // The viewer is paused before the held overview download runs, so its result can only
        // arrive while paused.
        ActivityController<SmarticleActivity> viewer = Robolectric.buildActivity(SmarticleActivity.class, intent).setup().pause();
        // The override is cleared before the held calls are released.
        ShadowPausedAsyncTask.overrideExecutor(null);
        for (Runnable call : held) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(call);
        }
        // This gives the released download time to finish while the viewer is still paused.
        idleFor(5000);
        viewer.resume();
        waitForText(viewer.get(), "Markets rally into spring");
    }

    @Test
    public void anOpenedArticleIsShownAgainWhenTheViewerIsRecreated() throws Exception {
        ActivityController<SmarticleActivity> viewer = Robolectric.buildActivity(SmarticleActivity.class, viewerIntentFromKiosk()).setup();
        waitForText(viewer.get(), "Markets rally into spring");
        tap(viewer.get(), "Markets rally into spring");
        waitForText(viewer.get(), "Shares climbed for a fifth week in a row as inflation eased across the euro area.");

        viewer.recreate();
        // shownView looks only for a visible title, so the restored viewer must show the article
        // itself and not just the overview.
        TextView title = (TextView) shownView(viewer.get().getWindow().getDecorView(), R.id.article_title);
        assertEquals("Markets rally into spring", title.getText().toString());
    }

    private static Intent viewerIntentFromKiosk() throws Exception {
        return awaitViewerIntent(KioskStart.launchKiosk(Uri.parse("keosk://open?mag_ext_id=mag-2001")));
    }

    private static SmarticleActivity openArticleViewer(Intent intent) throws Exception {
        SmarticleActivity viewer = Robolectric.buildActivity(SmarticleActivity.class, intent).setup().get();
        // Callers start with the overview already shown, since its first teaser title is on
        // screen.
        waitForText(viewer, "Markets rally into spring");
        return viewer;
    }
}
