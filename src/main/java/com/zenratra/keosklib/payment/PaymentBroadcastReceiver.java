/*
 * Dispatches each payment response broadcast by comparing its action with every
 * PaymentResponseActions string in turn, reading the extras that belong to that action and calling
 * exactly one hook. For outcome actions, a present error-message extra selects the failure branch,
 * and the other extras are then never read. On success, missing extras fall back to defaults
 * (false, empty collections, the default request code) or arrive as null. The started actions
 * carry no extras, and an unmatched action calls nothing.
 */
package com.zenratra.keosklib.payment;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Receives the response broadcasts of the payment services (registered through
 * {@link PaymentDispatcher#registerBroadcastReceiver}) and hands each one to its hook. A response
 * that carries FAILED_WITH_ERROR_MESSAGE goes to the failed hook of its action. All hooks do
 * nothing here; subclasses override the ones they need.
 */
public abstract class PaymentBroadcastReceiver extends BroadcastReceiver {

    @SuppressWarnings("unchecked")
    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Without this return, action.equals would throw on a broadcast that has no action.
        if (action == null) {
            return;
        }

        if (action.equals(Constants.PaymentResponseActions.BILLING_SUPPORTED_FINISHED.getActionString())) {

            // On the success branch, a missing SUPPORTED_BOOLEAN extra reads as false, so billing
            // is treated as unsupported.
            String errorMessage = intent.getStringExtra(Constants.BillingSupportedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString());
            if (errorMessage != null) {
                onBillingSupportedFailed(errorMessage);
            } else {
                onBillingSupportedFinished(intent.getBooleanExtra(Constants.BillingSupportedExtras.SUPPORTED_BOOLEAN.getExtraString(), false));
            }

        } else if (action.equals(Constants.PaymentResponseActions.PRODUCT_INFOS_RETRIEVED.getActionString())) {

            String errorMessage = intent.getStringExtra(Constants.ProductInfoExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString());
            if (errorMessage != null) {
                onProductInfosRetrievalFailed(errorMessage);
            } else {
                // Both collections arrive as Serializable extras, which is why the unchecked casts
                // need the SuppressWarnings on this method. A missing extra is replaced by an
                // empty collection, so the hook never receives null.
                ArrayList<AbstractPaymentService.ProductInfoResult> productInfoResults = (ArrayList<AbstractPaymentService.ProductInfoResult>)
                        intent.getSerializableExtra(Constants.ProductInfoExtras.PRODUCT_INFO_RESULTS_ARRAYLIST.getExtraString());
                HashSet<String> invalidProducts = (HashSet<String>) intent.getSerializableExtra(Constants.ProductInfoExtras.INVALID_PRODUCTS_SET.getExtraString());
                onProductInfosRetrievalFinished(productInfoResults != null ? productInfoResults : new ArrayList<AbstractPaymentService.ProductInfoResult>(),
                        invalidProducts != null ? invalidProducts : new HashSet<String>());
            }

        } else if (action.equals(Constants.PaymentResponseActions.PURCHASE_INTENT_RECEIVED.getActionString())) {

            // This action has no failure branch. The pending intent is null if the extra is
            // absent, and the request code falls back to Constants.PURCHASE_INTENT_REQUEST_CODE.
            PendingIntent purchaseIntent = intent.getParcelableExtra(Constants.PurchaseIntentReceivedExtras.PURCHASE_INTENT.getExtraString());
            int requestCode = intent.getIntExtra(Constants.PurchaseIntentReceivedExtras.REQUEST_CODE.getExtraString(), Constants.PURCHASE_INTENT_REQUEST_CODE);
            onPurchaseIntentReceived(purchaseIntent, requestCode);

        } else if (action.equals(Constants.PaymentResponseActions.PURCHASE_FINISHED.getActionString())) {

            // Both failure flags default to false. A failure broadcast without them is therefore
            // reported as neither cancelled nor already bought.
            String errorMessage = intent.getStringExtra(Constants.PurchaseFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString());
            if (errorMessage != null) {
                onPurchaseFailed(intent.getBooleanExtra(Constants.PurchaseFinishedExtras.PURCHASE_CANCELLED.getExtraString(), false),
                        intent.getBooleanExtra(Constants.PurchaseFinishedExtras.ALREADY_BOUGHT.getExtraString(), false), errorMessage);
            } else {
                // Both IDs are passed exactly as read, so either is null when its extra is
                // missing.
                onPurchaseFinished(intent.getStringExtra(Constants.PurchaseFinishedExtras.MAGAZINE_ID.getExtraString()),
                        intent.getStringExtra(Constants.PurchaseFinishedExtras.PRODUCT_ID.getExtraString()));
            }

        } else if (action.equals(Constants.PaymentResponseActions.RESTORE_STARTED.getActionString())) {

            onRestoreStarted();

        } else if (action.equals(Constants.PaymentResponseActions.RESTORE_FINISHED.getActionString())) {

            String errorMessage = intent.getStringExtra(Constants.RestoreFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString());
            if (errorMessage != null) {
                onRestoreFailed(errorMessage);
            } else {
                // If the HAS_PURCHASES extra is absent, the restore counts as having found no
                // purchases.
                onRestoreFinished(intent.getBooleanExtra(Constants.RestoreFinishedExtras.HAS_PURCHASES.getExtraString(), false));
            }

        } else if (action.equals(Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_STARTED.getActionString())) {

            onPurchaseSynchronizationStarted();

        } else if (action.equals(Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_FINISHED.getActionString())) {

            // A successful synchronization carries no data, so only the error extra is checked.
            String errorMessage = intent.getStringExtra(Constants.SynchronizePurchasesExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString());
            if (errorMessage != null) {
                onPurchaseSynchronizationFailed(errorMessage);
            } else {
                onPurchaseSynchronizationFinished();
            }

        } else if (action.equals(Constants.PaymentResponseActions.PAYMENT_SYSTEM_USER_ID_RECEIVED.getActionString())) {

            String errorMessage = intent.getStringExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString());
            if (errorMessage != null) {
                onPaymentSystemUserIDRetrievalFailed(errorMessage);
            } else {
                // The user ID is null if a success broadcast lacks the extra.
                onPaymentSystemUserIDRetrievalFinished(intent.getStringExtra(Constants.PaymentSystemUserIDExtras.PAYMENT_SYSTEM_USER_ID.getExtraString()));
            }
        }
    }


    // =========================================================
    // hooks
    // =========================================================

    protected void onBillingSupportedFinished(boolean supported) {
    }

    /**
     * Every hook body is empty. A subclass therefore sees only the events it overrides, and every
     * other response is dropped without effect.
     */
    protected void onBillingSupportedFailed(String errorMessage) {
    }

    /**
     * Both arguments are always non-null when called from onReceive. Each is empty if the
     * broadcast did not carry it.
     */
    protected void onProductInfosRetrievalFinished(ArrayList<AbstractPaymentService.ProductInfoResult> productInfoResults, HashSet<String> invalidProductIDs) {
    }

    protected void onProductInfosRetrievalFailed(String errorMessage) {
    }

    protected void onPurchaseIntentReceived(PendingIntent purchaseIntent, int requestCode) {
    }

    protected void onPurchaseFinished(String magazineID, String productID) {
    }

    /**
     * The error message is never null here, because onReceive reaches this hook only when the
     * error extra exists.
     */
    protected void onPurchaseFailed(boolean cancelled, boolean alreadyBought, String errorMessage) {
    }

    protected void onRestoreStarted() {
    }

    protected void onRestoreFinished(boolean hasPurchases) {
    }

    protected void onRestoreFailed(String errorMessage) {
    }

    protected void onPurchaseSynchronizationStarted() {
    }

    protected void onPurchaseSynchronizationFinished() {
    }

    protected void onPurchaseSynchronizationFailed(String errorMessage) {
    }

    protected void onPaymentSystemUserIDRetrievalFinished(String paymentSystemUserID) {
    }

    protected void onPaymentSystemUserIDRetrievalFailed(String errorMessage) {
    }
}
