/*
 * Robolectric tests of how the start activity CoverManagerStartup decides whether to open the
 * CoverManager kiosk. They cover the app token taken from the startup meta data, an offline start,
 * and deeplinks that arrive either at a cold start or while the kiosk runs. Each test sets meta
 * data or network state and starts the launcher. It then polls with KioskStart.runUntil until an
 * asynchronous result appears and reads the activity the shadow recorded as started next, where
 * null means no kiosk was opened. Tests that stop KioskServer restart it in a finally block, so
 * the tests after them find it running.
 */
package com.zenratra.keosklib.cover;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.Button;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.MagazineViewer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CoverManagerStartupTest extends KioskTestCase {

    /** Each test starts as a fresh process would: no database or preferences kept from the one before. */
    @Before
    public void freshProcess() throws Exception {
        freshProcessStatics();
    }

    @Test
    public void startAuthenticatesAndOpensTheKioskWithCovers() throws Exception {
        CoverManager kiosk = openKiosk();
        // NEWS is a category title that appears only once covers are shown, so this proves the
        // kiosk got past authentication and loaded data, not merely that it started.
        assertTrue(KioskStart.visibleTexts(kiosk).contains("NEWS"));
    }

    @Test
    public void expiredAppTokenShowsTheExpiryPageAndNoKiosk() throws Exception {
        // For an expired token the page's button must carry the exit label, and after the tap the
        // start activity must be finishing.
        CoverManagerStartup startup = startWithExpiryPage("expired-app-token", R.string.exit);
        assertTrue(startup.isFinishing());
    }

    @Test
    public void startWithoutAppTokenClosesWithoutKiosk() throws Exception {
        // With no token there is no page or dialog to wait for, so the test only waits, for up to
        // 30000 ms, until the activity finishes.
        setStartupMetaData("com.zenratra.startup.appToken", null);
        final CoverManagerStartup startup = startLauncher();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return startup.isFinishing();
            }
        }, 30000);
        // No intent at all was sent, so neither the kiosk nor any other activity was opened.
        assertNull(shadowOf(startup).getNextStartedActivity());
    }

    @Test
    public void nearExpiryTokenWarnsAndOpensTheKioskWhenClosed() throws Exception {
        // A near-expiry token shows the same page but with the close label, and the tap must lead
        // on to the kiosk instead of ending the app.
        CoverManagerStartup startup = startWithExpiryPage("expiring-app-token", R.string.close);
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(CoverManager.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void unknownAppTokenShowsAnErrorAndClosesWithoutKiosk() throws Exception {
        setStartupMetaData("com.zenratra.startup.appToken", "unknown-app-token");
        final CoverManagerStartup startup = startLauncher();
        // Waits for the alert raised by the rejected token.
        AlertDialog dialog = waitForNewAlert(null);
        assertEquals(startup.getString(R.string.error), shadowOf(dialog).getTitle().toString());
        // Only the end of the message is fixed, so any text before the close-app suffix is
        // accepted.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith(startup.getString(R.string.close_app)));
        // The kiosk must not be started while the dialog is still open.
        assertNull(shadowOf(startup).getNextStartedActivity());
        // Confirming the dialog must end the app, checked for up to 5000 ms, and still start
        // nothing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return startup.isFinishing();
            }
        }, 5000);
        assertNull(shadowOf(startup).getNextStartedActivity());
    }

    @Test
    public void offlineStartOpensTheKioskWithoutAuthentication() throws Exception {
        // Being offline alone would not stop a request from being made, so the server is stopped
        // as well and no authentication can succeed.
        setOnline(false);
        // offline, the server cannot be reached either
        KioskServer.stop();
        try {
            CoverManager kiosk = KioskStart.launchKiosk(null);
            SharedPreferences prefs = kiosk.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
            // Neither the uuidKey nor the appId is stored, and the database has no active user;
            // this holds only because freshProcess cleared the state of earlier tests.
            assertFalse(prefs.contains("uuidKey"));
            assertFalse(prefs.contains("appId"));
            assertNull(DatabaseFacade.getActiveUser(new DatabaseFacade.DatabaseResponse(), kiosk));
        } finally {
            // The server is restarted even when an assertion fails, or every later test would
            // start offline.
            KioskServer.start();
        }
    }

    @Test
    public void deeplinkOpensTheViewerAtTheLinkedPage() throws Exception {
        // the manifest's deeplink scheme is "keosk"; the app reads only the query parameters
        Uri link = Uri.parse("keosk://magazine?mag_ext_id=mag-1003&page=3");
        // Asks the package manager which activities take a browsable VIEW intent for the link.
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_VIEW, link).addCategory(Intent.CATEGORY_BROWSABLE), PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(1, handlers.size());
        // Exactly one handler is found and it is the start activity, so a link always passes
        // through startup before reaching the kiosk.
        assertEquals(CoverManagerStartup.class.getName(), handlers.get(0).activityInfo.name);

        final CoverManager kiosk = KioskStart.launchKiosk(link);
        // The kiosk is expected to pass the link on as a viewer intent.
        Intent viewerIntent = awaitViewerIntent(kiosk);
        assertEquals(MagazineViewer.class.getName(), viewerIntent.getComponent().getClassName());
        // The query's mag_ext_id=mag-1003 becomes the external id of the CoverItem given to the
        // viewer.
        assertEquals("mag-1003", ((CoverItem) viewerIntent.getSerializableExtra("coverItem")).getMagazineExternalId());
        // The default of 0 keeps a missing extra from passing as page 3.
        assertEquals(3, viewerIntent.getIntExtra("page", 0));
    }

    @Test
    public void deeplinkWhileTheKioskRunsOpensTheMagazineInIt() throws Exception {
        CoverManagerStartup first = startLauncher();
        ActivityController<CoverManager> kiosk = Robolectric.buildActivity(CoverManager.class, awaitStartedActivity(first)).setup();
        waitForCovers(kiosk.get());
        // No viewer is open before the link arrives, so the viewer checked later can only come
        // from the link.
        assertNull(viewerIntent(kiosk.get()));

        // the link brings the start activity to the front, then the kiosk back with the new intent
        Uri link = Uri.parse("keosk://magazine?mag_ext_id=mag-2001&page=5");
        // The kiosk is paused and stopped first, as it would be when the start activity comes to
        // the front.
        kiosk.pause().stop();
        CoverManagerStartup second = Robolectric.buildActivity(CoverManagerStartup.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        // The running kiosk receives the intent the second start activity forwards, not a new
        // instance, and must open mag-2001 at page 5.
        kiosk.newIntent(awaitStartedActivity(second)).restart().resume();
        Intent viewerIntent = awaitViewerIntent(kiosk.get());
        assertEquals("mag-2001", ((CoverItem) viewerIntent.getSerializableExtra("coverItem")).getMagazineExternalId());
        assertEquals(5, viewerIntent.getIntExtra("page", 0));
    }

    @Test
    public void deeplinkToAnUnknownMagazineShowsDownloadFailedAndNoViewer() throws Exception {
        final CoverManager kiosk = KioskStart.launchKiosk(Uri.parse("keosk://magazine?mag_ext_id=mag-9999&page=2"));
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Polls until the latest toast equals the download_failed string.
                return kiosk.getString(R.string.download_failed).equals(ShadowToast.getTextOfLatestToast());
            }
        }, 30000);
        // A failed download must not leave a viewer intent behind.
        assertNull(viewerIntent(kiosk));
    }

    /**
     * Starts with the app token and waits for the server's page about its expiry, whose button has
     * this label; no kiosk is opened before the button is tapped.
     */
    private static CoverManagerStartup startWithExpiryPage(String appToken, int label) throws Exception {
        setStartupMetaData("com.zenratra.startup.appToken", appToken);
        CoverManagerStartup startup = startLauncher();
        // The button is looked up at once but is expected to stay hidden until the server's page
        // has loaded, which the loop polls for.
        final Button button = (Button) startup.findViewById(R.id.close_web_view_button);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return button.isShown();
            }
        }, 30000);
        // The label tells the two pages apart: exit for an expired token, close for one about to
        // expire.
        assertEquals(startup.getString(label), button.getText().toString());
        assertNull(shadowOf(startup).getNextStartedActivity());
        // The tap is sent as a single ACTION_UP touch event at (0, 0) with no ACTION_DOWN before
        // it, and each caller checks what follows.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        return startup;
    }
}
