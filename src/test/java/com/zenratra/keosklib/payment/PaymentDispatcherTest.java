/*
 * Robolectric tests of how payment dispatching behaves for the payment provider given in the
 * startup meta data. Before each test, a local-broadcast receiver collects every payment response
 * intent into mPaymentAnswers, and answered() looks answers up there by action. The tests drive
 * the kiosk's UI and then check three things: the services the application started, the collected
 * answers, and the toasts shown.
 */
package com.zenratra.keosklib.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.sidemenu.menuflipper.covermenu.CoverMenuConstants;
import com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu.MagazineMenuConstants;
import com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu.RightMenuAbstract;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.MagazineViewer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The provider rules of the payment dispatching: an all-free app makes no payment requests, and
 * an app whose store cannot bill says so when an issue is to be bought.
 */
@Config(qualifiers = "w1280dp-h800dp-land")
public class PaymentDispatcherTest extends KioskTestCase {

    // every answer of a payment service
    private final List<Intent> mPaymentAnswers = new ArrayList<Intent>();

    /**
     * Runs before each test. JUnit creates a new test instance per test, so mPaymentAnswers always
     * starts empty, while the singletons that outlive an instance are cleared explicitly.
     */
    @Before
    public void forgetThePreviousTest() throws Exception {
        forgetSingletons();
        IntentFilter filter = new IntentFilter();
        // The filter takes every action of the enum, so an answer of any kind is recorded, not
        // only the ones a test asserts on.
        for (Constants.PaymentResponseActions action : Constants.PaymentResponseActions.values()) {
            filter.addAction(action.getActionString());
        }
        // The receiver is registered with the LocalBroadcastManager, which delivers sends through
        // the main looper. Answers therefore only reach the list once that looper runs.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mPaymentAnswers.add(intent);
            }
        }, filter);
    }

    @Test
    public void allFreeAppSendsNoPaymentRequestsNotEvenToRestore() throws Exception {
        // ALL_FREE is the provider under test: restoring purchases must reach no payment code at
        // all.
        setStartupMetaData("com.zenratra.startup.paymentProvider", "ALL_FREE");
        CoverManager kiosk = openKiosk();
        openMine(kiosk, CoverMenuConstants.MINE_MENU.RESTORE_PURCHASES);
        kiosk.findViewById(R.id.button_restorePurchases).performClick();

        Intent started;
        // getNextStartedService removes each started service from the shadow's queue and returns
        // null when none are left. The loop therefore checks every service started so far and
        // fails on any whose class lies in the payment package.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertFalse(started.toString(), started.getComponent().getClassName().startsWith("com.zenratra.keosklib.payment."));
        }
        // Idling the main looper delivers any queued local broadcasts first; without it the empty
        // check could pass only because nothing was delivered yet.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(mPaymentAnswers.isEmpty());
        // A restore in an all-free app must not even announce itself with the restore_started
        // toast.
        assertFalse(ShadowToast.showedToast(kiosk.getString(R.string.restore_started)));
    }

    @Test
    public void storeThatCannotBillAnswersBuyWithPaymentNotAvailable() throws Exception {
        // Provider NONE means a store that cannot bill. The kiosk opens in the details view, and
        // issues open in the PDF viewer.
        setStartupMetaData("com.zenratra.startup.paymentProvider", "NONE");
        setStartupMetaData("com.zenratra.startup.defaultView", "DETAILS");
        setStartupMetaData("com.zenratra.viewer.defaultStart", "PDF");
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        // Waits, with a limit of 30000, until the imageUp view exists and is shown, before it is
        // clicked.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return kiosk.findViewById(R.id.imageUp) != null && kiosk.findViewById(R.id.imageUp).isShown();
            }
        }, 30000);

        kiosk.findViewById(R.id.imageUp).performClick();
        // The click only records the viewer's start intent; the intent is popped from the shadow
        // and the viewer is built from it through its whole lifecycle by setup().
        final MagazineViewer viewer = Robolectric.buildActivity(MagazineViewer.class, shadowOf(kiosk).getNextStartedActivity()).setup().get();
        // Both the loaded magazine content and the billing-supported answer are needed before the
        // buy menu is used.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return viewer.getMagazineContent() != null && answered(Constants.PaymentResponseActions.BILLING_SUPPORTED_FINISHED) != null;
            }
        }, 30000);
        // The default of true makes a missing SUPPORTED_BOOLEAN extra fail the assertion as well.
        assertFalse(answered(Constants.PaymentResponseActions.BILLING_SUPPORTED_FINISHED)
                .getBooleanExtra(Constants.BillingSupportedExtras.SUPPORTED_BOOLEAN.getExtraString(), true));

        // The list is private to RightMenuAbstract, so it is read by reflection with getField,
        // naming the class that declares it.
        ListView main = (ListView) getField(viewer.getRightMenu(), RightMenuAbstract.class, "mListViewMain");
        for (int i = 0; i < main.getAdapter().getCount(); i++) {
            // Rows are compared by identity with the BUY enum constant; every matching row is
            // clicked, with its position also used as the row id.
            if (main.getAdapter().getItem(i) == MagazineMenuConstants.MAGAZINE_MENU_ENUM.BUY) {
                main.performItemClick(main.getAdapter().getView(i, null, main), i, i);
            }
        }
        // The buy click must end in the payment_not_available toast, the latest one shown.
        assertEquals(viewer.getString(R.string.payment_not_available), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the first collected answer with the given action, in arrival order, or null while
     * none has arrived; the runUntil condition above relies on that null.
     */
    private Intent answered(Constants.PaymentResponseActions action) {
        for (Intent answer : mPaymentAnswers) {
            if (action.getActionString().equals(answer.getAction())) {
                return answer;
            }
        }
        return null;
    }
}
