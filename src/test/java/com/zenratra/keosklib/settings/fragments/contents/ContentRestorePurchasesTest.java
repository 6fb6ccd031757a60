/*
 * Checks Restore purchases from the Mine menu when nothing was bought. Offline, a tap only shows
 * the internet-off toast and no further restore answer arrives. Online, the restore finishes
 * without purchases or error, shows only the started toast and closes the loading dialog.
 * launchKioskAfterItsRestore clears singletons and registers a local broadcast receiver for
 * RESTORE_FINISHED that appends into the caller's list. It then waits for the answer of the
 * restore run at first start, so the list in the test starts at one answer.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.sidemenu.menuflipper.covermenu.CoverMenuConstants;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mine -> Restore purchases, with the store stand-in answering unpaid (nothing bought).
 */
public class ContentRestorePurchasesTest extends KioskTestCase {

    // the RESTORE_FINISHED answers of the payment service
    private final List<Intent> mRestoreAnswers = new ArrayList<Intent>();

    @Test
    public void restoreWithNothingBoughtEndsQuietlyAndNeedsTheInternet() throws Exception {
        // When this returns, the list already holds the one answer from the restore that the first
        // start runs.
        final CoverManager kiosk = launchKioskAfterItsRestore(mRestoreAnswers);
        openMine(kiosk, CoverMenuConstants.MINE_MENU.RESTORE_PURCHASES);
        final Button restore = (Button) kiosk.findViewById(R.id.button_restorePurchases);
        assertEquals("Restores every purchase made with your Google account on this device.",
                ((TextView) kiosk.findViewById(R.id.textView_restorePurchasesFooter)).getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) kiosk.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so the same object can be put back after the offline
        // step.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A null active network is what the kiosk sees as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        restore.performClick();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(kiosk.getString(R.string.internet_off));
            }
        }, 10000);
        // Still one answer: the offline tap sent no RESTORE_FINISHED broadcast.
        assertEquals(1, mRestoreAnswers.size());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Clears the toasts so the count below covers only the online attempt.
        ShadowToast.reset();
        restore.performClick();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return mRestoreAnswers.size() == 2;
            }
        }, 30000);
        Intent answer = mRestoreAnswers.get(1);
        // The default of true means the assertion also fails when the extra is missing, so it must
        // be present and false.
        assertFalse(answer.getBooleanExtra(Constants.RestoreFinishedExtras.HAS_PURCHASES.getExtraString(), true));
        assertFalse(answer.hasExtra(Constants.RestoreFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString()));
        assertTrue(ShadowToast.showedToast(kiosk.getString(R.string.restore_started)));
        // Exactly one toast, the start message; nothing more is shown for an empty result.
        assertEquals(1, ShadowToast.shownToastCount());
        // The latest dialog is taken as the loading dialog, which must already be dismissed once
        // the answer is in.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());
    }

    static CoverManager launchKioskAfterItsRestore() throws Exception {
        // For callers that don't need the answers; they go into a list that nobody reads.
        return launchKioskAfterItsRestore(new ArrayList<Intent>());
    }

    /**
     * Launches the kiosk as a new process (nothing kept from the previous test) and waits for the
     * restore that a first start runs; its answers go to the list.
     */
    static CoverManager launchKioskAfterItsRestore(final List<Intent> restoreAnswers) throws Exception {
        // The receiver is registered before launchKiosk so the answer of the first-start restore
        // is not missed.
        forgetSingletons();
        IntentFilter filter = new IntentFilter(Constants.PaymentResponseActions.RESTORE_FINISHED.getActionString());
        // The receiver stays registered, so every later RESTORE_FINISHED broadcast in the same
        // test is also appended to the list.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                restoreAnswers.add(intent);
            }
        }, filter);
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Waits for both the single restore answer and at least one cover, so the caller
                // gets a kiosk with its catalogue loaded.
                return restoreAnswers.size() == 1 && KioskStart.coverCount(kiosk) > 0;
            }
        }, 30000);
        return kiosk;
    }
}
