/*
 * Robolectric tests of what a purchase of a single issue from the cover details leads to when the
 * store's result is refused or lost. GooglePlayBilling is told to answer purchases as paid; its
 * setting is static, so @After sets it back. Each test clicks the purchase button and completes
 * the store screen through DetailsPurchaseTest, which returns the store's answer intent. The
 * answer is then either handed back to the kiosk as an activity result, or withheld so that the
 * purchase counts as lost. The page count of the opened issue tells a preview (2 pages) from the
 * full issue (6 pages).
 */
package com.zenratra.keosklib.payment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.details.DetailsPurchaseTest;
import com.zenratra.keosklib.start.KioskStart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import billingstub.google.GooglePlayBilling;
import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the user is told when a purchase fails, seen from the cover details of a tablet kiosk
 * (Money Weekly Week 10, issue.mag-2001, is for sale there).
 */
@Config(qualifiers = "w1280dp-h800dp-land")
public class PaymentResponseHandlerTest extends KioskTestCase {

    private CoverManager mKiosk;

    /**
     * Resets the static billing setting after every test, so that later tests again see unpaid
     * answers.
     */
    @After
    public void storeAnswersUnpaidAgain() {
        GooglePlayBilling.setAnswersPaidForTest(false);
    }

    @Test
    public void receiptTheServerRefusesFailsThePurchaseAndTheIssueStaysAPreview() throws Exception {
        mKiosk = DetailsPurchaseTest.openDetails();
        // Must be set before the click so that the store screen the click opens completes as paid.
        GooglePlayBilling.setAnswersPaidForTest(true);
        ((Button) mKiosk.findViewById(R.id.details_purchase_single_issue_button)).performClick();
        Intent storeAnswer = DetailsPurchaseTest.completeStorePurchaseScreen(mKiosk);
        // Feeds the store's answer back as if the store activity had returned; the request code
        // has to be PURCHASE_INTENT_REQUEST_CODE for the kiosk to handle it as a purchase result.
        shadowOf(mKiosk).callOnActivityResult(Constants.PURCHASE_INTENT_REQUEST_CODE, Activity.RESULT_OK, storeAnswer);
        // The expected text nests the server's refusal reason in pay_purchase_not_registered,
        // which is nested in purchase_failed.
        waitForToast(mKiosk.getString(R.string.purchase_failed,
                mKiosk.getString(R.string.pay_purchase_not_registered, "The receipt was refused.")));

        // Two pages is the preview, so the refused receipt unlocked nothing.
        assertEquals(2, DetailsPurchaseTest.openIssue(mKiosk).getMagazineContent().getPageList().size());
    }

    @Test
    public void issueBoughtWhoseStoreResultGotLostOffersARestoreWhenBoughtAgain() throws Exception {
        mKiosk = DetailsPurchaseTest.openDetails();
        GooglePlayBilling.setAnswersPaidForTest(true);
        Button singleIssue = (Button) mKiosk.findViewById(R.id.details_purchase_single_issue_button);
        singleIssue.performClick();
        // the store sold it, but its answer never reached the app
        Intent storeAnswer = DetailsPurchaseTest.completeStorePurchaseScreen(mKiosk);
        // The order id is read from the JSON in INAPP_PURCHASE_DATA and kept, because the server
        // is told about this order only later.
        String orderId = new JSONObject(storeAnswer.getStringExtra(GooglePlayBilling.INAPP_PURCHASE_DATA)).getString("orderId");

        // A second click on the same button, after the unreported sale, brings up the restore
        // dialog instead of a new purchase.
        singleIssue.performClick();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.restore_dialog_message) != null;
            }
        }, 30000);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("You have already bought this. Do you want to restore your purchases?",
                ((TextView) dialog.findViewById(R.id.restore_dialog_message)).getText().toString());
        assertEquals("Restore purchases", ((Button) dialog.findViewById(R.id.restore_dialog_ok_button)).getText().toString());

        // The purchase is registered with the server before the restore is started, so the restore
        // finds it.
        KioskServer.registerPurchase(orderId, DetailsPurchaseTest.ISSUE_PRODUCT_ID);
        dialog.findViewById(R.id.restore_dialog_ok_button).performClick();
        // The two toasts are awaited in order: the restore starts, then succeeds.
        waitForToast(mKiosk.getString(R.string.restore_started));
        waitForToast(mKiosk.getString(R.string.restore_successfull));
        // Six pages is the full issue, now unlocked by the restore.
        assertEquals(6, DetailsPurchaseTest.openIssue(mKiosk).getMagazineContent().getPageList().size());
    }
}
