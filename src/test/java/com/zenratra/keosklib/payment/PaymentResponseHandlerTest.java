package com.zenratra.keosklib.payment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.cover.details.ImageViewOverlay;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.viewer.MagazineViewer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import billingstub.google.GooglePlayBilling;
import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the user is told when a purchase fails, seen from the cover details of a tablet kiosk
 * (Money Weekly Week 10, issue.mag-2001, is for sale there).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PaymentResponseHandlerTest {

    private static final String ISSUE_PRODUCT_ID = "issue.mag-2001";

    private CoverManager mKiosk;

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Before
    public void forgetThePreviousTest() throws Exception {
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(DatabaseManager.class, "sInstance", null);
        setStatic(AppConfig.class, "mInstance", null);
        AppConfig.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void storeAnswersUnpaidAgain() {
        GooglePlayBilling.setAnswersPaidForTest(false);
    }

    @Test
    public void receiptTheServerRefusesFailsThePurchaseAndTheIssueStaysAPreview() throws Exception {
        openDetails();
        GooglePlayBilling.setAnswersPaidForTest(true);
        ((Button) mKiosk.findViewById(R.id.details_purchase_single_issue_button)).performClick();
        Intent storeAnswer = completeStorePurchaseScreen();
        shadowOf(mKiosk).callOnActivityResult(Constants.PURCHASE_INTENT_REQUEST_CODE, Activity.RESULT_OK, storeAnswer);
        waitForToast(mKiosk.getString(R.string.purchase_failed,
                mKiosk.getString(R.string.pay_purchase_not_registered, "The receipt was refused.")));

        assertEquals(2, openIssue().getMagazineContent().getPageList().size());
    }

    @Test
    public void issueBoughtWhoseStoreResultGotLostOffersARestoreWhenBoughtAgain() throws Exception {
        openDetails();
        GooglePlayBilling.setAnswersPaidForTest(true);
        Button singleIssue = (Button) mKiosk.findViewById(R.id.details_purchase_single_issue_button);
        singleIssue.performClick();
        // the store sold it, but its answer never reached the app
        Intent storeAnswer = completeStorePurchaseScreen();
        String orderId = new JSONObject(storeAnswer.getStringExtra(GooglePlayBilling.INAPP_PURCHASE_DATA)).getString("orderId");

        singleIssue.performClick();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(R.id.restore_dialog_message) != null;
            }
        }, 30000);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(mKiosk.getString(R.string.restore_error_message),
                ((TextView) dialog.findViewById(R.id.restore_dialog_message)).getText().toString());

        KioskServer.registerPurchase(orderId, ISSUE_PRODUCT_ID);
        dialog.findViewById(R.id.restore_dialog_ok_button).performClick();
        waitForToast(mKiosk.getString(R.string.restore_started));
        waitForToast(mKiosk.getString(R.string.restore_successfull));
        assertEquals(6, openIssue().getMagazineContent().getPageList().size());
    }

    /**
     * Waits for the store's purchase screen, which the kiosk starts, and lets it sell: its answer is
     * the intent it was started with.
     */
    private Intent completeStorePurchaseScreen() throws Exception {
        final ShadowActivity kiosk = shadowOf(mKiosk);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return kiosk.getLastIntentSenderRequest() != null;
            }
        }, 30000);
        ShadowActivity.IntentSenderRequest request = kiosk.getLastIntentSenderRequest();
        assertEquals(Constants.PURCHASE_INTENT_REQUEST_CODE, request.requestCode);
        request.send();
        Intent storeAnswer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ISSUE_PRODUCT_ID, new JSONObject(storeAnswer.getStringExtra(GooglePlayBilling.INAPP_PURCHASE_DATA)).getString("productId"));
        return storeAnswer;
    }

    /**
     * Taps the cover and runs the viewer it starts until the issue is loaded.
     */
    private MagazineViewer openIssue() throws Exception {
        mKiosk.findViewById(R.id.imageUp).performClick();
        final MagazineViewer viewer = Robolectric.buildActivity(MagazineViewer.class, shadowOf(mKiosk).getNextStartedActivity()).setup().get();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return viewer.getMagazineContent() != null;
            }
        }, 30000);
        return viewer;
    }

    /**
     * Starts the kiosk with the details view and the page viewer as the viewer of issues, and
     * waits for the prices of the first issue.
     */
    private void openDetails() throws Exception {
        setStartupMetaData("com.zenratra.startup.defaultView", "DETAILS");
        setStartupMetaData("com.zenratra.viewer.defaultStart", "PDF");
        mKiosk = KioskStart.launchKiosk(null);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                Button singleIssue = (Button) mKiosk.findViewById(R.id.details_purchase_single_issue_button);
                return singleIssue != null && singleIssue.isShown() && singleIssue.getText().toString().matches(".*\\d.*");
            }
        }, 30000);
    }

    private String overlayText() throws Exception {
        Field field = ImageViewOverlay.class.getDeclaredField("mOverlayText");
        field.setAccessible(true);
        return (String) field.get(mKiosk.findViewById(R.id.imageUp));
    }

    private static String storePrice(String productId, String type) throws Exception {
        Bundle query = new Bundle();
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(productId);
        query.putStringArrayList(GooglePlayBilling.ITEM_ID_LIST, ids);
        Bundle details = GooglePlayBilling.getInstance(RuntimeEnvironment.getApplication()).getSkuDetails(3, "", type, query);
        return new JSONObject(details.getStringArrayList(GooglePlayBilling.DETAILS_LIST).get(0)).getString("price");
    }

    private static void waitForToast(final String text) throws Exception {
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        }, 30000);
    }

    private static void setStartupMetaData(String key, String value) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), CoverManagerStartup.class), PackageManager.GET_META_DATA);
        info.metaData.putString(key, value);
        shadowOf(pm).addOrUpdateActivity(info);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
