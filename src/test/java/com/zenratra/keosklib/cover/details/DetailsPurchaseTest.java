/*
 * Drives the purchase area of the tablet details view end to end, using GooglePlayBilling as the
 * store and KioskServer as the kiosk server. Each test starts the kiosk through openDetails, which
 * waits until the single-issue button shows a price. From there a test clicks a purchase button, a
 * promo button or a print subscription button, fills in the dialog that opens and waits for the
 * resulting toast. Paid flows go through completePaidPurchase: the store screen's intent is sent,
 * KioskServer registers the order and then the activity receives the store's answer. Page counts
 * seen by MagazineViewer show whether the issue is locked (2 preview pages) or unlocked (6 pages).
 */
package com.zenratra.keosklib.cover.details;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.MagazineViewer;
import com.zenratra.keosklib.viewer.MagazineViewerTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import billingstub.google.GooglePlayBilling;
import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The purchase part of the cover details (a tablet kiosk showing the details view): prices from
 * the server's products and the store, buying a single issue, promo and print subscription codes.
 * The first issue of the kiosk's first category is Money Weekly Week 10 (mag-2001): for sale,
 * 6 pages of which 2 are a preview, with a promo offer and the print subscription of
 * "Press Subscriptions".
 */
@Config(qualifiers = "w1280dp-h800dp-land")
public class DetailsPurchaseTest extends KioskTestCase {

    /**
     * External id of the first issue on the kiosk, used when registering promo codes with
     * KioskServer.
     */
    private static final String MAGAZINE_EXTERNAL_ID = "mag-2001";
    /**
     * Store product id of that issue; storePrice and completePaidPurchase use it to match the
     * button text and the bought product.
     */
    public static final String ISSUE_PRODUCT_ID = "issue.mag-2001";

    /**
     * Kiosk activity of the running test, set at the start of each test by openDetails.
     */
    private CoverManager mKiosk;

    @After
    public void storeAnswersUnpaidAgain() throws Exception {
        // Whether the store answers paid is shared across tests, so it is reset to unpaid after
        // every test.
        GooglePlayBilling.setAnswersPaidForTest(false);
        // the server calls still under way end in this test, not in the next one's start
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The count of active tasks on the shared AsyncTask pool is only reachable through
                // the ThreadPoolExecutor cast.
                return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
            }
        }, 30000);
    }

    @Test
    public void singleIssueShowsTheStorePriceAndIsRefusedWhileTheStoreAnswersUnpaid() throws Exception {
        mKiosk = openDetails();
        Button singleIssue = (Button) mKiosk.findViewById(R.id.details_purchase_single_issue_button);
        // The button must show exactly the price the store reports for the in-app product, and the
        // subscription's store price must appear somewhere on screen.
        assertEquals(storePrice(ISSUE_PRODUCT_ID, GooglePlayBilling.ITEM_TYPE_INAPP), singleIssue.getText().toString());
        assertTrue(KioskStart.visibleTexts(mKiosk).contains(storePrice("subscription.grp-money", GooglePlayBilling.ITEM_TYPE_SUBS)));

        singleIssue.performClick();
        // The expected toast nests the refusal message, formatted with "6", inside the generic
        // purchase failure message.
        final String refused = mKiosk.getString(R.string.purchase_failed, mKiosk.getString(R.string.pay_purchase_refused, "6"));
        waitForToast(refused);

        // No store purchase screen was requested, because the refusal happened before one was
        // started.
        assertNull(shadowOf(mKiosk).getLastIntentSenderRequest());
        assertEquals(mKiosk.getString(R.string.preview_btn), overlayText(mKiosk));
        // With no purchase, the viewer gets only the 2 preview pages of the 6-page issue.
        assertEquals(2, openIssue(mKiosk).getMagazineContent().getPageList().size());
    }

    @Test
    public void promoCodeIsRefusedUntilTheServerKnowsItThenTheIssueIsUnlocked() throws Exception {
        mKiosk = openDetails();
        Button promo = (Button) mKiosk.findViewById(R.id.details_purchase_promo_first_button);
        assertEquals("Redeem", promo.getText().toString());

        // An unknown code is refused, so the server must know a code before it is accepted.
        redeemPromoCode(promo, "NO-SUCH-CODE");
        waitForToast("The code is not valid for this magazine.");

        // Registered with 0 as the last argument, the code is answered with the maximum-readers
        // message; the same call with 5 below is accepted.
        KioskServer.registerPromoCode("READERS-FULL", MAGAZINE_EXTERNAL_ID, null, 0);
        redeemPromoCode(promo, "READERS-FULL");
        waitForToast("The code has reached its maximum number of readers.");

        KioskServer.registerPromoCode("SPRING-READ", MAGAZINE_EXTERNAL_ID, null, 5);
        redeemPromoCode(promo, "SPRING-READ");
        // Acceptance shows the synchronization toast and turns the cover overlay from preview to
        // read.
        waitForToast(mKiosk.getString(R.string.synchronization_successfull));
        assertEquals(mKiosk.getString(R.string.read_btn), overlayText(mKiosk));
    }

    @Test
    public void printSubscriptionCodeIsRefusedUntilTheServerKnowsItThenTheSubscriptionIsNoLongerOffered() throws Exception {
        mKiosk = openDetails();
        Button printSubscription = (Button) mKiosk.findViewById(R.id.details_purchase_pak_button);
        // Both the print subscription button and the subscription offer must be visible before the
        // code is entered, so that the hiding at the end proves something.
        assertTrue(printSubscription.isShown());
        final View subscriptionOffer = mKiosk.findViewById(R.id.details_view_subscription_container);
        assertTrue(subscriptionOffer.isShown());

        // the first page of the dialog offers the provider's web page and the code entry
        printSubscription.performClick();
        View dialog = latestDialogView();
        assertEquals("Subscribed to the print edition?", ((TextView) dialog.findViewById(R.id.pak_title)).getText().toString());
        Button webButton = (Button) dialog.findViewById(R.id.pak_webbutton);
        assertEquals("Order online", webButton.getText().toString());
        webButton.performClick();
        Intent web = shadowOf(mKiosk).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The web button starts a plain ACTION_VIEW intent whose address carries the provider id
        // prov-press.
        assertEquals("https://kiosk-server.example/subscribe/prov-press", web.getDataString());

        // The first attempt fails because KioskServer does not know the code yet.
        enterPrintSubscriptionCode(printSubscription, "4711", "10115");
        waitForToast("The code is not valid for this magazine.");

        // the print subscription covers the title's subscription, which is no longer offered
        KioskServer.registerPrintSubscriptionCode("4711", "prov-press", "10115");
        enterPrintSubscriptionCode(printSubscription, "4711", "10115");
        waitForToast(mKiosk.getString(R.string.synchronization_successfull));
        // The offer is hidden asynchronously after the synchronization, so its visibility is
        // polled.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !subscriptionOffer.isShown();
            }
        }, 30000);
    }

    @Test
    public void paidSingleIssueIsRegisteredAndThenOpensInFull() throws Exception {
        mKiosk = openDetails();
        // The store is switched to paid only after openDetails, so price loading runs while the
        // store still answers unpaid.
        GooglePlayBilling.setAnswersPaidForTest(true);
        Button singleIssue = (Button) mKiosk.findViewById(R.id.details_purchase_single_issue_button);
        singleIssue.performClick();
        completePaidPurchase(mKiosk, ISSUE_PRODUCT_ID);

        // the cover opens the viewer, which now gets all pages of the issue
        assertEquals(6, openIssue(mKiosk).getMagazineContent().getPageList().size());
    }

    @Test
    public void subscriptionListOffersTheSubscriptionWhosePurchaseLeavesNoUnregisteredPurchase() throws Exception {
        mKiosk = openDetails();
        GooglePlayBilling.setAnswersPaidForTest(true);
        mKiosk.findViewById(R.id.details_purchase_subscription_button).performClick();
        // Lets the subscription list build before its price entry is tapped by text.
        idleFor(500);
        tap(mKiosk, storePrice("subscription.grp-money", GooglePlayBilling.ITEM_TYPE_SUBS));
        completePaidPurchase(mKiosk, "subscription.grp-money");

        // Every purchase stored in the database must be registered, so the subscription purchase
        // cannot leave a row behind that is still waiting for the server.
        for (database.Purchase purchase : DatabaseFacade.getPurchases(null, mKiosk)) {
            assertTrue(purchase.getRegistered());
        }
        // The back button of the subscription page brings the single-issue container back.
        tap(mKiosk, mKiosk.findViewById(R.id.details_view_abo_backButton));
        assertTrue(mKiosk.findViewById(R.id.details_view_single_issue_container).isShown());
    }

    @Test
    public void issueBoughtOnTheViewersBuyPageReloadsTheViewerWithTheFullIssue() throws Exception {
        mKiosk = openDetails();
        // The viewer is opened before paying, so it starts with the preview pages and must reload
        // after the purchase.
        final MagazineViewer viewer = openIssue(mKiosk);
        GooglePlayBilling.setAnswersPaidForTest(true);
        MagazineViewerTest.openMenu(viewer);
        // The buy entry of the viewer's menu opens a page offering the single issue at the store
        // price.
        tap(viewer, viewer.getString(R.string.buy_btn));
        waitForText(viewer, viewer.getString(R.string.one_issue));
        tap(viewer, storePrice(ISSUE_PRODUCT_ID, GooglePlayBilling.ITEM_TYPE_INAPP));
        completePaidPurchase(viewer, ISSUE_PRODUCT_ID);

        // The reload happens in the background; six pages show the full issue has replaced the
        // preview.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return viewer.getMagazineContent().getPageList().size() == 6;
            }
        }, 30000);
    }

    private void redeemPromoCode(Button promo, String code) {
        // Clears earlier toasts so the following waitForToast can only match the answer to this
        // code.
        ShadowToast.reset();
        promo.performClick();
        View dialog = latestDialogView();
        ((EditText) dialog.findViewById(R.id.promo_code_param_edit_text)).setText(code);
        dialog.findViewById(R.id.promo_code_activate_button).performClick();
    }

    private void enterPrintSubscriptionCode(Button printSubscription, String code, String postcode) {
        ShadowToast.reset();
        printSubscription.performClick();
        View dialog = latestDialogView();
        // The same action button is clicked twice: the first click switches the dialog to code
        // entry, where the field labelled Postcode appears, and the second submits code and
        // postcode.
        Button action = (Button) dialog.findViewById(R.id.pak_action_button);
        assertEquals("Activate", action.getText().toString());
        action.performClick();
        assertEquals("Postcode", ((TextView) dialog.findViewById(R.id.pak_param_text)).getText().toString());
        ((EditText) dialog.findViewById(R.id.pak_code_edit_text)).setText(code);
        ((EditText) dialog.findViewById(R.id.pak_param_edit_text)).setText(postcode);
        action.performClick();
    }

    private static View latestDialogView() {
        // Fails the test when the dialog that was just requested is not showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /**
     * Starts the kiosk as a new process (nothing kept from the previous test) with the details
     * view and the page viewer as the viewer of issues, and waits for the prices of the first issue.
     */
    public static CoverManager openDetails() throws Exception {
        // Clears process-wide state so the kiosk starts as if in a new process.
        forgetSingletons();
        setStartupMetaData("com.zenratra.startup.defaultView", "DETAILS");
        // The viewer of issues is the page viewer, which openIssue expects as MagazineViewer.
        setStartupMetaData("com.zenratra.viewer.defaultStart", "PDF");
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                Button singleIssue = (Button) kiosk.findViewById(R.id.details_purchase_single_issue_button);
                // A digit in the button text means a price has replaced the loading text; until
                // then the button can exist but still be blank or say loading.
                return singleIssue != null && singleIssue.isShown() && singleIssue.getText().toString().matches(".*\\d.*");
            }
        }, 30000);
        return kiosk;
    }

    /**
     * Waits for the store's purchase screen, which the activity starts, and lets it sell: its answer
     * is the intent it was started with.
     */
    public static Intent completeStorePurchaseScreen(Activity activity) throws Exception {
        // The store screen is requested asynchronously, so the last IntentSender request is polled
        // until one exists.
        final ShadowActivity shadowActivity = shadowOf(activity);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowActivity.getLastIntentSenderRequest() != null;
            }
        }, 30000);
        ShadowActivity.IntentSenderRequest request = shadowActivity.getLastIntentSenderRequest();
        assertEquals(Constants.PURCHASE_INTENT_REQUEST_CODE, request.requestCode);
        // Sending the request starts the store's activity; the activity started next on the
        // application is taken as the store's answer.
        request.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The store sells the product the activity asked for, the server takes its receipt, and the
     * activity gets the store's answer; waits for the purchase to finish.
     */
    private static void completePaidPurchase(Activity activity, String productId) throws Exception {
        Intent storeAnswer = completeStorePurchaseScreen(activity);
        // The store answer carries JSON purchase data whose productId must match the product the
        // button is for.
        JSONObject purchaseData = new JSONObject(storeAnswer.getStringExtra(GooglePlayBilling.INAPP_PURCHASE_DATA));
        assertEquals(productId, purchaseData.getString("productId"));
        // The server learns the order before the activity receives the result, so the app's
        // registration call finds the receipt; reversing the two steps would leave the server
        // without it.
        KioskServer.registerPurchase(purchaseData.getString("orderId"), productId);
        shadowOf(activity).callOnActivityResult(Constants.PURCHASE_INTENT_REQUEST_CODE, Activity.RESULT_OK, storeAnswer);
        waitForToast(activity.getString(R.string.purchase_successfull));
    }

    /**
     * Taps the cover and runs the viewer it starts until the issue is loaded.
     */
    public static MagazineViewer openIssue(CoverManager kiosk) throws Exception {
        // Tapping the cover image starts the viewer, whose intent must name MagazineViewer.
        kiosk.findViewById(R.id.imageUp).performClick();
        Intent viewerIntent = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(MagazineViewer.class.getName(), viewerIntent.getComponent().getClassName());
        return startViewer(viewerIntent);
    }

    /** The label over the cover: what a tap on it does. */
    public static String overlayText(CoverManager kiosk) throws Exception {
        // The overlay text is a private field of ImageViewOverlay, read by reflection.
        return (String) getField(kiosk.findViewById(R.id.imageUp), ImageViewOverlay.class, "mOverlayText");
    }

    /**
     * Asks GooglePlayBilling for one product's details the same way a purchase screen would, so
     * the tests compare against the price the app itself receives.
     */
    private static String storePrice(String productId, String type) throws Exception {
        Bundle query = new Bundle();
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(productId);
        query.putStringArrayList(GooglePlayBilling.ITEM_ID_LIST, ids);
        Bundle details = GooglePlayBilling.getInstance(RuntimeEnvironment.getApplication()).getSkuDetails(3, "", type, query);
        // Only one id is queried, so the first entry of the details list is that product; its
        // price string is returned as shown.
        return new JSONObject(details.getStringArrayList(GooglePlayBilling.DETAILS_LIST).get(0)).getString("price");
    }
}
