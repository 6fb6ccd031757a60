/*
 * Checks the purchase handling that the start activity CoverManagerStartup runs on each launch. On
 * the first launch it restores store purchases; on later launches it synchronizes them. The
 * payment provider and print-subscription-only metadata decide whether this happens at all.
 * startApp tears down the kiosk left by the previous launch, starts the launcher, and follows its
 * intent into a new CoverManager. The start activity stays open until the toast for restore or
 * synchronization appears. The helpers poll with KioskStart.runUntil for up to 30 seconds, against
 * the latest toast or the finishing state.
 */
package com.zenratra.keosklib.payment;

import android.app.Application;
import android.content.Intent;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.start.KioskStart;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import billingstub.google.GooglePlayBilling;
import database.Purchase;
import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LaunchPurchaseSynchronizerTest extends KioskTestCase {

    /**
     * Holds the kiosk from the most recent startApp, so that the next call can destroy it before
     * starting again.
     */
    private ActivityController<CoverManager> mKiosk;

    @Test
    public void firstLaunchRestoresStorePurchasesAndLaterLaunchesSynchronize() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Makes the billing stub report purchases as paid. The finally block turns this off again
        // so other tests are not affected.
        GooglePlayBilling.setAnswersPaidForTest(true);
        try {
            // an issue bought in the store before the app was installed here
            GooglePlayBilling store = GooglePlayBilling.getInstance(app);
            // Buys through the billing stub, then reads back the purchase JSON. Its orderId is
            // registered with the server so the restore can match it to "issue.mag-2001".
            store.getBuyIntent(3, app.getPackageName(), "issue.mag-2001", GooglePlayBilling.ITEM_TYPE_INAPP, "2001");
            String purchaseData = store.getPurchases(3, app.getPackageName(), GooglePlayBilling.ITEM_TYPE_INAPP, null)
                    .getStringArrayList(GooglePlayBilling.INAPP_PURCHASE_DATA_LIST).get(0);
            KioskServer.registerPurchase(new JSONObject(purchaseData).getString("orderId"), "issue.mag-2001");

            final CoverManagerStartup first = startApp();
            // The start activity must still be open until the restore toast shows; only then does
            // it finish.
            assertFalse(first.isFinishing());
            awaitToast(R.string.restore_successfull);
            assertTrue(first.isFinishing());
            boolean restored = false;
            for (Purchase purchase : DatabaseFacade.getPurchases(null, app)) {
                // ORs over all stored purchases; the test passes only if one has magazine id
                // "2001" and is marked registered.
                restored |= "2001".equals(purchase.getMagID()) && purchase.getRegistered();
            }
            assertTrue(restored);

            // The second start of the same install synchronizes instead of restoring, and again
            // finishes only after its toast.
            final CoverManagerStartup later = startApp();
            assertFalse(later.isFinishing());
            awaitToast(R.string.synchronization_successfull);
            assertTrue(later.isFinishing());
        } finally {
            GooglePlayBilling.setAnswersPaidForTest(false);
        }
    }

    @Test
    public void paymentProviderDecidesWhetherTheLaunchSynchronizes() throws Exception {
        // no payment: the start activity closes as soon as the kiosk opens
        setStartupMetaData("com.zenratra.startup.paymentProvider", "ALL_FREE");
        // With ALL_FREE, the start activity is already finishing by the time startApp returns, and
        // no restore or synchronization toast appears.
        assertTrue(startApp().isFinishing());
        assertNoPurchaseToast();

        // no store and not print-subscription-only: no user id, no synchronization
        setStartupMetaData("com.zenratra.startup.paymentProvider", "NONE");
        // With NONE, the test waits for the activity to finish before checking, so that a late
        // toast would be caught.
        awaitFinished(startApp());
        assertNoPurchaseToast();

        // print-subscription-only: synchronized without a user id
        setStartupMetaData("com.zenratra.viewer.isPakOnly", Boolean.TRUE);
        awaitFinished(startApp());
        awaitToast(R.string.synchronization_successfull);

        // Amazon gives a user id
        setStartupMetaData("com.zenratra.viewer.isPakOnly", null);
        setStartupMetaData("com.zenratra.startup.paymentProvider", "AMAZON");
        awaitFinished(startApp());
        awaitToast(R.string.synchronization_successfull);
    }

    /** Starts the app as the launcher does (closing the kiosk of an earlier start); returns the start activity once it has opened the kiosk. */
    private CoverManagerStartup startApp() throws Exception {
        if (mKiosk != null) {
            // Runs the earlier kiosk's lifecycle down in order (pause, stop, destroy) before the
            // launcher starts again.
            mKiosk.pause().stop().destroy();
        }
        // Clearing toasts here means the awaits and checks see only toasts from this launch.
        ShadowToast.reset();
        CoverManagerStartup startup = startLauncher();
        Intent next = awaitStartedActivity(startup);
        assertEquals(CoverManager.class.getName(), next.getComponent().getClassName());
        // setup() creates, starts and resumes the kiosk with the intent the start activity sent.
        mKiosk = Robolectric.buildActivity(CoverManager.class, next).setup();
        return startup;
    }

    /**
     * Fails if either the restore-started or the synchronization-started toast was shown since the
     * last reset.
     */
    private static void assertNoPurchaseToast() {
        Application app = RuntimeEnvironment.getApplication();
        for (int text : new int[] {R.string.restore_started, R.string.synchronization_started}) {
            assertFalse(app.getString(text), ShadowToast.showedToast(app.getString(text)));
        }
    }

    private static void awaitFinished(final CoverManagerStartup startup) throws Exception {
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return startup.isFinishing();
            }
        }, 30000);
    }

    /**
     * Compares only the latest toast, so the wait ends once the expected text is the newest one
     * shown.
     */
    private static void awaitToast(int text) throws Exception {
        final String expected = RuntimeEnvironment.getApplication().getString(text);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 30000);
    }
}
