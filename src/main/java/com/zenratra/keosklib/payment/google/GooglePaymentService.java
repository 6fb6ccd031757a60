/*
 * Connects the kiosk's generic payment flow to Google Play billing version 3 through the
 * GooglePlayBilling stub. Each abstract request of AbstractPaymentService becomes a billing call,
 * and the bundle that call returns becomes one of the send… results. Product info and owned
 * purchases are fetched per item type, first in-app and then subscriptions, and merged into one
 * answer. A purchase runs in two steps: startPurchase stores the request in the static
 * sPendingPurchase and hands out the buy intent, then handlePurchaseIntentResult takes the request
 * back out when that screen returns. Purchase data from both paths is parsed by readPurchaseData.
 */
package com.zenratra.keosklib.payment.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import billingstub.google.GooglePlayBilling;

/**
 * Payment service for Google Play In-app Billing (version 3). Single issues are "inapp" products,
 * auto-renewable subscriptions "subs" products. A purchase goes through the store's purchase screen
 * (a purchase intent) whose activity result finishes it.
 */
public class GooglePaymentService extends AbstractPaymentService {

    private static final String LOG_TAG = GooglePaymentService.class.getSimpleName();
    private static final int BILLING_API_VERSION = 3;
    private static final String STORE_NAME = "google";

    // the purchase whose purchase screen is open, until its activity result arrives
    private static PurchaseRequest sPendingPurchase;

    private GooglePlayBilling getBilling() {
        // A fresh getInstance call is made each time rather than holding the billing object in a
        // field, and this service is passed in.
        return GooglePlayBilling.getInstance(this);
    }

    private static String getItemType(Constants.PurchaseType type) {
        // Every type except SUBSCRIPTION maps to the in-app type, including a null type, so the
        // two billing types together cover all queries.
        return type == Constants.PurchaseType.SUBSCRIPTION ? GooglePlayBilling.ITEM_TYPE_SUBS : GooglePlayBilling.ITEM_TYPE_INAPP;
    }

    @Override
    protected String getStoreName() {
        return STORE_NAME;
    }

    @Override
    protected void getPaymentSystemUserID() {
        // Google Play billing has no user id of its own
        sendPaymentSystemUserIDFailed(getString(R.string.pay_no_user_id));
    }

    @Override
    protected void checkBillingSupported() {
        // Only in-app support is tested; subscription support is not checked separately. Any
        // response code other than OK counts as unsupported.
        int responseCode = getBilling().isBillingSupported(BILLING_API_VERSION, getPackageName(), GooglePlayBilling.ITEM_TYPE_INAPP);
        sendBillingSupported(responseCode == GooglePlayBilling.BILLING_RESPONSE_RESULT_OK);
    }

    @Override
    protected void getProductInfo(ArrayList<ProductInfoQuery> productInfoQueries) {
        // Prices of both item types go into one map keyed by the store's productId, so a single
        // sendProductInfos call answers every query.
        HashMap<String, String> prices = new HashMap<String, String>();

        // Queries are split by item type because getSkuDetails takes one type per call. For
        // example, queries a (single issue), b (subscription) and c (single issue) give one in-app
        // call with [a, c] and one subscription call with [b].
        for (String itemType : new String[]{GooglePlayBilling.ITEM_TYPE_INAPP, GooglePlayBilling.ITEM_TYPE_SUBS}) {
            ArrayList<String> productIDs = new ArrayList<String>();
            for (ProductInfoQuery query : productInfoQueries) {
                if (itemType.equals(getItemType(query.type))) {
                    productIDs.add(query.productID);
                }
            }
            // A type with no queries is skipped, so no empty id list is sent. With no queries at
            // all, sendProductInfos gets an empty price map.
            if (productIDs.isEmpty()) {
                continue;
            }

            Bundle query = new Bundle();
            query.putStringArrayList(GooglePlayBilling.ITEM_ID_LIST, productIDs);
            Bundle details = getBilling().getSkuDetails(BILLING_API_VERSION, getPackageName(), itemType, query);
            int responseCode = details.getInt(GooglePlayBilling.RESPONSE_CODE);
            // The first failing type ends the method. Prices already read for the in-app type are
            // dropped, and only the failure with its response code is sent.
            if (responseCode != GooglePlayBilling.BILLING_RESPONSE_RESULT_OK) {
                sendProductInfosFailed(getString(R.string.pay_store_error, String.valueOf(responseCode)));
                return;
            }
            try {
                // Each entry is a JSON string, and only productId and price are read from it. A
                // missing key throws and fails the whole lookup. Products the store does not
                // return simply get no entry in prices.
                for (String detail : details.getStringArrayList(GooglePlayBilling.DETAILS_LIST)) {
                    JSONObject productDetails = new JSONObject(detail);
                    prices.put(productDetails.getString("productId"), productDetails.getString("price"));
                }
            } catch (JSONException e) {
                sendProductInfosFailed(getString(R.string.pay_store_error, e.getLocalizedMessage()));
                return;
            }
        }

        sendProductInfos(productInfoQueries, prices);
    }

    @Override
    protected void startPurchase(PurchaseRequest purchaseRequest) {
        // the magazine id travels as developer payload, so a restore knows the magazine
        Bundle buyIntentBundle = getBilling().getBuyIntent(BILLING_API_VERSION, getPackageName(), purchaseRequest.productID,
                getItemType(purchaseRequest.type), purchaseRequest.magazineID);
        int responseCode = buyIntentBundle.getInt(GooglePlayBilling.RESPONSE_CODE);

        // Only an OK answer stores the request as pending. A second startPurchase before the
        // result arrives replaces it, so at most one purchase is pending. Because the field is
        // static, the request is still there if the result reaches another instance of this
        // service.
        if (responseCode == GooglePlayBilling.BILLING_RESPONSE_RESULT_OK) {
            sPendingPurchase = purchaseRequest;
            sendPurchaseIntent((PendingIntent) buyIntentBundle.getParcelable(GooglePlayBilling.BUY_INTENT));
        } else {
            sendPurchaseFailedForResponseCode(responseCode);
        }
    }

    @Override
    protected void handlePurchaseIntentResult(int resultCode, Intent data) {
        // The pending request is read and cleared first, so one result consumes one stored request
        // whatever its outcome. A result with nothing pending fails with neither the cancel flag
        // nor the already-owned flag set.
        PurchaseRequest purchaseRequest = sPendingPurchase;
        sPendingPurchase = null;
        if (purchaseRequest == null) {
            sendPurchaseFailed(false, false, getString(R.string.pay_no_pending_purchase));
            return;
        }

        // A missing extra counts as OK, but a missing Intent counts as a user cancel, which also
        // means data is non-null in the success branch. Example: RESULT_OK with data null gives
        // USER_CANCELED, skips both earlier branches and is reported as a cancel by
        // sendPurchaseFailedForResponseCode.
        int responseCode = data != null ? data.getIntExtra(GooglePlayBilling.RESPONSE_CODE, GooglePlayBilling.BILLING_RESPONSE_RESULT_OK)
                : GooglePlayBilling.BILLING_RESPONSE_RESULT_USER_CANCELED;

        if (resultCode == Activity.RESULT_OK && responseCode == GooglePlayBilling.BILLING_RESPONSE_RESULT_OK) {
            StorePurchase storePurchase = readPurchaseData(data.getStringExtra(GooglePlayBilling.INAPP_PURCHASE_DATA),
                    data.getStringExtra(GooglePlayBilling.INAPP_DATA_SIGNATURE));
            // readPurchaseData returns null when the purchase data extra is absent or its JSON
            // lacks productId or orderId.
            if (storePurchase != null) {
                onStorePurchaseSucceeded(purchaseRequest, storePurchase);
            } else {
                sendPurchaseFailed(false, false, getString(R.string.pay_store_error, "no purchase data"));
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // RESULT_CANCELED is always reported as a user cancel, whatever response code the
            // Intent carries.
            sendPurchaseFailed(true, false, getString(R.string.pay_purchase_cancelled));
        } else {
            // Any other result code, and RESULT_OK with a non-OK response code, is classified by
            // the store's code.
            sendPurchaseFailedForResponseCode(responseCode);
        }
    }

    private void sendPurchaseFailedForResponseCode(int responseCode) {
        // The two booleans of sendPurchaseFailed mark a user cancel and an already-owned item.
        // Only these two codes set them; every other code is reported as a refusal with its
        // number.
        if (responseCode == GooglePlayBilling.BILLING_RESPONSE_RESULT_USER_CANCELED) {
            sendPurchaseFailed(true, false, getString(R.string.pay_purchase_cancelled));
        } else if (responseCode == GooglePlayBilling.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
            sendPurchaseFailed(false, true, getString(R.string.pay_already_bought));
        } else {
            sendPurchaseFailed(false, false, getString(R.string.pay_purchase_refused, String.valueOf(responseCode)));
        }
    }

    @Override
    protected void getStorePurchases(StorePurchasesListener listener) {
        List<StorePurchase> storePurchases = new ArrayList<StorePurchase>();

        // Owned items of both types are gathered into one list, and the listener is called once
        // with it.
        for (String itemType : new String[]{GooglePlayBilling.ITEM_TYPE_INAPP, GooglePlayBilling.ITEM_TYPE_SUBS}) {
            Bundle ownedItems = getBilling().getPurchases(BILLING_API_VERSION, getPackageName(), itemType, null);
            int responseCode = ownedItems.getInt(GooglePlayBilling.RESPONSE_CODE);
            // If either type fails, only the failure is sent, and items already read for the
            // in-app type are not reported.
            if (responseCode != GooglePlayBilling.BILLING_RESPONSE_RESULT_OK) {
                listener.onStorePurchasesFailed(getString(R.string.pay_store_error, String.valueOf(responseCode)));
                return;
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(GooglePlayBilling.INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(GooglePlayBilling.INAPP_DATA_SIGNATURE_LIST);
            // The data and signature lists are paired by index. Unreadable entries are skipped
            // rather than failing the call.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                StorePurchase storePurchase = readPurchaseData(purchaseDataList.get(i), signatureList.get(i));
                if (storePurchase != null) {
                    storePurchases.add(storePurchase);
                }
            }
        }

        listener.onStorePurchasesReceived(storePurchases);
    }

    /**
     * @return the purchase described by the store's purchase data, null if it cannot be read
     */
    private StorePurchase readPurchaseData(String purchaseData, String signature) {
        if (purchaseData == null) {
            return null;
        }
        try {
            JSONObject purchase = new JSONObject(purchaseData);
            // productId and orderId are required, and a missing one makes the purchase unreadable.
            // A missing developerPayload gives null. The raw data string and the signature are
            // kept next to the parsed values.
            return new StorePurchase(purchase.getString("productId"), purchase.optString("developerPayload", null),
                    purchase.getString("orderId"), purchaseData, signature);
        } catch (JSONException e) {
            // Unreadable data is logged with its content and turned into null, so both callers
            // skip it instead of failing.
            Log.w(LOG_TAG, "purchase data not readable: " + purchaseData, e);
            return null;
        }
    }
}
