// Stand-in for Google Play In-app Billing (the Play Store's IInAppBillingService, API version 3), which no registry serves
// and which cannot be reached here. Same calls, bundle keys and response codes, answered locally:
// prices are made from the product ids asked about, and it answers UNPAID: a purchase is refused
// (BILLING_RESPONSE_RESULT_ERROR, no buy intent) and there is nothing to restore. Only a test's own
// call to setAnswersPaidForTest(true) makes it sell; no class of the app calls it.
package billingstub.google;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.UUID;

public class GooglePlayBilling {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    private static final String BUY_ACTION = "billingstub.google.BUY";

    private static GooglePlayBilling sInstance;
    private static boolean sAnswersPaid = false;

    private final Context mContext;
    // purchase data (JSON) of the products bought while paid, per item type
    private final ArrayList<String> mOwnedInapp = new ArrayList<String>();
    private final ArrayList<String> mOwnedSubs = new ArrayList<String>();

    private GooglePlayBilling(Context context) {
        mContext = context;
    }

    public static synchronized GooglePlayBilling getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GooglePlayBilling(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    /**
     * For tests only: true lets purchases go through (and be restored), false (the default)
     * refuses them again and forgets what was bought.
     */
    public static synchronized void setAnswersPaidForTest(boolean paid) {
        sAnswersPaid = paid;
        if (!paid && sInstance != null) {
            sInstance.mOwnedInapp.clear();
            sInstance.mOwnedSubs.clear();
        }
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        if (apiVersion < 3) {
            return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        }
        return ITEM_TYPE_INAPP.equals(type) || ITEM_TYPE_SUBS.equals(type) ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList(ITEM_ID_LIST) : null;
        if (skus == null) {
            result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_DEVELOPER_ERROR);
            return result;
        }
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skus) {
                JSONObject detail = new JSONObject();
                detail.put("productId", sku);
                detail.put("type", type);
                // Play gives the price set for the product in the Play Console, in the currency of
                // the user's store account; here the price comes from the id's hash and is
                // formatted for the device's default locale.
                detail.put("price", getPrice(sku));
                // The title is the bare product id, where Play gives the product's own title.
                detail.put("title", sku);
                details.add(detail.toString());
            }
        } catch (JSONException e) {
            result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
            return result;
        }
        result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList(DETAILS_LIST, details);
        return result;
    }

    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!sAnswersPaid) {
            result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
            return result;
        }
        ArrayList<String> owned = ITEM_TYPE_SUBS.equals(type) ? mOwnedSubs : mOwnedInapp;
        for (String data : owned) {
            if (sku.equals(readField(data, "productId"))) {
                result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
                return result;
            }
        }
        String purchaseData;
        try {
            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "GPA." + UUID.randomUUID());
            purchase.put("packageName", packageName);
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", developerPayload);
            purchase.put("purchaseToken", UUID.randomUUID().toString());
            purchaseData = purchase.toString();
        } catch (JSONException e) {
            result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
            return result;
        }
        // The purchase counts as owned as soon as the buy intent is made, before any screen is
        // shown; Play records it only once the user completes the buy flow.
        owned.add(purchaseData);

        // the store's buy screen answers with these extras as its activity result data
        Intent buyScreen = new Intent(BUY_ACTION);
        buyScreen.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        buyScreen.putExtra(INAPP_PURCHASE_DATA, purchaseData);
        // Play puts a Base64 signature of the purchase data here; this stub always puts an empty
        // string, and getPurchases does the same for every entry.
        buyScreen.putExtra(INAPP_DATA_SIGNATURE, "");
        PendingIntent buyIntent = PendingIntent.getActivity(mContext, owned.size(), buyScreen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        result.putParcelable(BUY_INTENT, buyIntent);
        return result;
    }

    /**
     * continuationToken is ignored and no continuation token is ever returned, so all owned items
     * come in one answer; Play pages long lists through a continuation token.
     */
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> owned = ITEM_TYPE_SUBS.equals(type) ? mOwnedSubs : mOwnedInapp;
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String data : owned) {
            skus.add(readField(data, "productId"));
            signatures.add("");
        }
        Bundle result = new Bundle();
        result.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList(INAPP_PURCHASE_ITEM_LIST, skus);
        result.putStringArrayList(INAPP_PURCHASE_DATA_LIST, new ArrayList<String>(owned));
        result.putStringArrayList(INAPP_DATA_SIGNATURE_LIST, signatures);
        return result;
    }

    /**
     * The price tier follows from the product id: 0.99 to 9.99 in the device's currency.
     */
    private static String getPrice(String sku) {
        int tier = (sku.hashCode() & 0x7fffffff) % 10;
        return NumberFormat.getCurrencyInstance().format(tier + 0.99);
    }

    private static String readField(String json, String field) {
        try {
            return new JSONObject(json).optString(field, null);
        } catch (JSONException e) {
            return null;
        }
    }
}
