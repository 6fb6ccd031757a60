/*
 * Adapts the AmazonPurchasing store to the request methods of AbstractPaymentService. Each request
 * goes to the store with a listener, and the response status decides whether the matching success
 * or failure sender is called. A user-data request serves both for the user ID and for the
 * billing-support check. Store receipts become StorePurchase objects whose receipt text is a small
 * JSON object. A purchase keeps the requested magazine ID, while restored receipts have none.
 */
package com.zenratra.keosklib.payment.amazon;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.payment.AbstractPaymentService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import billingstub.amazon.AmazonPurchasing;

/**
 * Payment service for Amazon In-App Purchasing. The store shows its own purchase screen, so a
 * purchase is finished by the store's purchase response (no purchase intent).
 */
public class AmazonPaymentService extends AbstractPaymentService {

    private static final String STORE_NAME = "amazon";

    private AmazonPurchasing getStore() {
        // The store is looked up through getInstance on every request instead of being held in a
        // field.
        return AmazonPurchasing.getInstance(this);
    }

    @Override
    protected String getStoreName() {
        return STORE_NAME;
    }

    @Override
    protected void getPaymentSystemUserID() {
        getStore().getUserData(new AmazonPurchasing.ResponseListener<AmazonPurchasing.UserDataResponse>() {
            @Override
            public void onResponse(AmazonPurchasing.UserDataResponse response) {
                if (response.status == AmazonPurchasing.RequestStatus.SUCCESSFUL) {
                    sendPaymentSystemUserID(response.userId);
                } else {
                    // Any status other than SUCCESSFUL is reported with its name inserted into
                    // pay_store_error.
                    sendPaymentSystemUserIDFailed(getString(R.string.pay_store_error, response.status.toString()));
                }
            }
        });
    }

    @Override
    protected void checkBillingSupported() {
        getStore().getUserData(new AmazonPurchasing.ResponseListener<AmazonPurchasing.UserDataResponse>() {
            @Override
            public void onResponse(AmazonPurchasing.UserDataResponse response) {
                // A non-successful status simply reports billing as unsupported; no failure
                // message is ever sent from this method.
                sendBillingSupported(response.status == AmazonPurchasing.RequestStatus.SUCCESSFUL);
            }
        });
    }

    @Override
    protected void getProductInfo(final ArrayList<ProductInfoQuery> productInfoQueries) {
        // The set drops repeated IDs, so two queries for one ID send that ID once. The full query
        // list, duplicates included, is still handed to sendProductInfos together with the store's
        // prices.
        HashSet<String> productIDs = new HashSet<String>();
        for (ProductInfoQuery query : productInfoQueries) {
            productIDs.add(query.productID);
        }
        getStore().getProductData(productIDs, new AmazonPurchasing.ResponseListener<AmazonPurchasing.ProductDataResponse>() {
            @Override
            public void onResponse(AmazonPurchasing.ProductDataResponse response) {
                if (response.status == AmazonPurchasing.RequestStatus.SUCCESSFUL) {
                    sendProductInfos(productInfoQueries, response.prices);
                } else {
                    sendProductInfosFailed(getString(R.string.pay_store_error, response.status.toString()));
                }
            }
        });
    }

    @Override
    protected void startPurchase(final PurchaseRequest purchaseRequest) {
        // Nothing is sent as a purchase intent. The store's own screen handles the purchase, and
        // the outcome comes back only through this listener.
        getStore().purchase(purchaseRequest.productID, new AmazonPurchasing.ResponseListener<AmazonPurchasing.PurchaseResponse>() {
            @Override
            public void onResponse(AmazonPurchasing.PurchaseResponse response) {
                switch (response.status) {
                    case SUCCESSFUL:
                        // Only a SUCCESSFUL status builds a StorePurchase. ALREADY_PURCHASED sets
                        // the alreadyBought flag, and any other status is reported as refused with
                        // its name.
                        onStorePurchaseSucceeded(purchaseRequest, toStorePurchase(response.userId, response.receipt, purchaseRequest.magazineID));
                        break;
                    case ALREADY_PURCHASED:
                        sendPurchaseFailed(false, true, getString(R.string.pay_already_bought));
                        break;
                    default:
                        sendPurchaseFailed(false, false, getString(R.string.pay_purchase_refused, response.status.toString()));
                        break;
                }
            }
        });
    }

    @Override
    protected void getStorePurchases(final StorePurchasesListener listener) {
        getStore().getPurchaseUpdates(true, new AmazonPurchasing.ResponseListener<AmazonPurchasing.PurchaseUpdatesResponse>() {
            @Override
            public void onResponse(AmazonPurchasing.PurchaseUpdatesResponse response) {
                if (response.status == AmazonPurchasing.RequestStatus.SUCCESSFUL) {
                    List<StorePurchase> storePurchases = new ArrayList<StorePurchase>();
                    for (AmazonPurchasing.Receipt receipt : response.receipts) {
                        // Restored receipts carry no magazine ID, so null is passed, and all of
                        // them share the response's single user ID.
                        storePurchases.add(toStorePurchase(response.userId, receipt, null));
                    }
                    listener.onStorePurchasesReceived(storePurchases);
                } else {
                    listener.onStorePurchasesFailed(getString(R.string.pay_store_error, response.status.toString()));
                }
            }
        });
    }

    /**
     * The receipt sent to the server holds what Amazon's receipt verification asks for: user id and
     * receipt id.
     */
    private StorePurchase toStorePurchase(String userID, AmazonPurchasing.Receipt receipt, String magazineID) {
        String receiptJson;
        try {
            JSONObject receiptObject = new JSONObject();
            receiptObject.put("userId", userID);
            receiptObject.put("receiptId", receipt.receiptId);
            receiptObject.put("sku", receipt.sku);
            receiptJson = receiptObject.toString();
        } catch (JSONException e) {
            // If building the JSON fails, the bare receipt ID becomes the receipt text.
            receiptJson = receipt.receiptId;
        }
        // The SKU serves as the product ID. The receipt ID is passed both on its own and inside
        // the receipt text, and the last argument is always null.
        return new StorePurchase(receipt.sku, magazineID, receipt.receiptId, receiptJson, null);
    }
}
