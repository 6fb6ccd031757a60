package com.zenratra.keosklib.payment;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.zenratra.keosklib.payment.amazon.AmazonPaymentService;
import com.zenratra.keosklib.payment.google.GooglePaymentService;
import com.zenratra.keosklib.util.AppConfig;

import java.util.ArrayList;

/**
 * This class dispatches the intents to the respective payment service.
 *
 */
@SuppressWarnings({"SameParameterValue", "unused"})
public class PaymentDispatcher {

    // Every public entry point checks this first, so with ALL_FREE all calls do nothing, including
    // receiver registration.
    public static final boolean hasPaymentProvider() {

        return (AppConfig.getInstance().getPaymentProvider() != Constants.PaymentProvider.ALL_FREE);
    }


    /**
     * Register the broadcast receiver.
     *
     * @param context the context to be used
     * @param broadcastReceiver the PaymentBroadcastReceiver instance
     */
    public static final  void registerBroadcastReceiver(Context context, PaymentBroadcastReceiver broadcastReceiver) {

        // Only the response actions below are delivered to the receiver; an action left out of
        // this list is silently dropped.
        if (hasPaymentProvider()) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Constants.PaymentResponseActions.BILLING_SUPPORTED_FINISHED.getActionString());
            intentFilter.addAction(Constants.PaymentResponseActions.PRODUCT_INFOS_RETRIEVED.getActionString());
            intentFilter.addAction(Constants.PaymentResponseActions.PURCHASE_INTENT_RECEIVED.getActionString());
            intentFilter.addAction(Constants.PaymentResponseActions.PURCHASE_FINISHED.getActionString());
            intentFilter.addAction(Constants.PaymentResponseActions.RESTORE_STARTED.getActionString());
            intentFilter.addAction(Constants.PaymentResponseActions.RESTORE_FINISHED.getActionString());
            intentFilter.addAction(Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_STARTED.getActionString());
            intentFilter.addAction(Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_FINISHED.getActionString());
            intentFilter.addAction(Constants.PaymentResponseActions.PAYMENT_SYSTEM_USER_ID_RECEIVED.getActionString());

            // Local broadcasts stay inside this process. The caller must unregister the same
            // instance, for example in onPause or onDestroy, to avoid leaking the receiver.
            LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
        }

    }


    /**
     * Unregister the broadcast receiver.
     *
     * @param context the context to be used
     * @param broadcastReceiver the PaymentBroadcastReceiver instance
     */
    public static final  void unregisterBroadcastReceiver(Context context, PaymentBroadcastReceiver broadcastReceiver) {

        // This uses the same guard as register, so the two stay paired as long as the provider
        // does not change at runtime.
        if (hasPaymentProvider()) {

            LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);

        }

    }


    /**
     * Call this method to request the user id of the payment system.
     *
     * @param context the context to be used
     */
    public static final void getPaymentSystemUserID(Context context) {

        if (hasPaymentProvider()) {

            Intent getPaymentSystemUserIDIntent = new Intent(Constants.PaymentServiceActions.GET_PAYMENT_SYSTEM_USER_ID.getActionString());
            // The target class depends on the provider at call time; see getPaymentServiceClass.
            getPaymentSystemUserIDIntent.setClass(context, getPaymentServiceClass());
            context.startService(getPaymentSystemUserIDIntent);
        }

    }



    /**
     * Call this method to synchronize existing purchases.
     *
     * @param context the context to be used
     */
    public static final void synchronizePurchases(Context context) {

        if (hasPaymentProvider()) {
            Intent purchaseIntent = new Intent(Constants.PaymentServiceActions.SYNCHRONIZE_PURCHASES.getActionString());
            purchaseIntent.setClass(context, getPaymentServiceClass());
            context.startService(purchaseIntent);
        }

    }


    /**
     * Call this method to check if billing is supported on the device.
     *
     * @param context the context to be used
     */
    public static final void checkBillingSupported(Context context) {

        if (hasPaymentProvider()) {
            Intent checkBillingSupportedIntent = new Intent(Constants.PaymentServiceActions.CHECK_BILLING_SUPPORTED.getActionString());
            checkBillingSupportedIntent.setClass(context, getPaymentServiceClass());
            context.startService(checkBillingSupportedIntent);
        }


    }



    /**
     * Fetch the product information for the given queries.
     *
     * @param context the context to be used
     * @param productInfoQueries  a list of {@link AbstractPaymentService.ProductInfoQuery} objects
     */
    @SuppressWarnings("WeakerAccess")
    public static final void getProductInformation(Context context, ArrayList<AbstractPaymentService.ProductInfoQuery> productInfoQueries) {

        if (hasPaymentProvider()) {
            Intent getProductInfoIntent = new Intent(Constants.PaymentServiceActions.GET_PRODUCT_INFO.getActionString());
            getProductInfoIntent.setClass(context, getPaymentServiceClass());
            // An empty list is sent as is; this method does no check for empty or null input.
            getProductInfoIntent.putExtra(Constants.PaymentServiceExtras.PRODUCT_INFO_QUERIES_ARRAYLIST.getExtraString(), productInfoQueries);
            context.startService(getProductInfoIntent);
        }


    }



    /**
     *  Forwards the result of a purchase intent to the payment service.
     *
     *  @param context the context to be used
     *  @param requestCode the original request code
     *  @param resultCode the result code of the purchase intent
     *  @param data additional data (probably of purchase)
     */
    public static final void handlePurchaseIntentResult(Context context,
                                                        int requestCode, int resultCode, Intent data) {

            // The request code is not filtered here, so the service receives every activity result
            // passed in and has to compare it with PURCHASE_INTENT_REQUEST_CODE itself.
            if (hasPaymentProvider()) {

                Intent purchaseIntentResultIntent = new Intent(Constants.PaymentServiceActions.HANDLE_PURCHASE_INTENT_RESULT.getActionString());
                purchaseIntentResultIntent.setClass(context, getPaymentServiceClass());

                // put the parameters
                purchaseIntentResultIntent.putExtra(Constants.PaymentServiceExtras.PURCHASE_INTENT_RESULT_REQUEST_CODE.getExtraString(), requestCode);
                purchaseIntentResultIntent.putExtra(Constants.PaymentServiceExtras.PURCHASE_INTENT_RESULT_CODE.getExtraString(), resultCode);
                // data may be null, for example when the flow is cancelled, and is forwarded
                // without change.
                purchaseIntentResultIntent.putExtra(Constants.PaymentServiceExtras.PURCHASE_INTENT_RESULT_DATA.getExtraString(), data);

                // start the service
                context.startService(purchaseIntentResultIntent);

            }

    }


    /**
     * Call this method to start a purchase.
     *
     * @param context the context to be used
     * @param magazineID the magazineID
     * @param externalMagazineID the external magazine id
     * @param productID the product id forwarded to the payment provider
     * @param magTitle  the magazine title
     * @param ownerId the magazine's owner id
     * @param subscriptionId the subscription id, if any
     * @param purchaseType the purchase type
     */
    @SuppressWarnings("SameParameterValue")
    public static final void startPurchase(Context context, String magazineID, String externalMagazineID, String productID, String magTitle, int subscriptionId, int ownerId, Constants.PurchaseType purchaseType) {

        // The argument order is subscriptionId then ownerId, which does not match the javadoc
        // order. Callers must pass them positionally in the order of the signature.
        if (hasPaymentProvider()) {

            Intent purchaseIntent = new Intent(Constants.PaymentServiceActions.START_PURCHASE.getActionString());
            purchaseIntent.setClass(context, getPaymentServiceClass());
            purchaseIntent.putExtra(Constants.PaymentServiceExtras.MAGAZINE_ID.getExtraString(), magazineID);
            purchaseIntent.putExtra(Constants.PaymentServiceExtras.EXTERNAL_MAGAZINE_ID.getExtraString(), externalMagazineID);
            purchaseIntent.putExtra(Constants.PaymentServiceExtras.PRODUCT_ID.getExtraString(), productID);
            purchaseIntent.putExtra(Constants.PaymentServiceExtras.MAGAZINE_TITLE.getExtraString(), magTitle);
            // IDs are converted to strings to match the string type documented in
            // PaymentServiceExtras. For example, 42 becomes "42".
            purchaseIntent.putExtra(Constants.PaymentServiceExtras.SUBSCRIPTION_ID.getExtraString(), String.valueOf(subscriptionId));
            purchaseIntent.putExtra(Constants.PaymentServiceExtras.OWNER_ID.getExtraString(), String.valueOf(ownerId));
            // The enum is stored as a Serializable extra.
            purchaseIntent.putExtra(Constants.PaymentServiceExtras.PURCHASE_TYPE.getExtraString(), purchaseType);
            context.startService(purchaseIntent);

        }

    }


    /**
     * Call this method to start a purchase restoration process.
     *
     * @param context the context to be used
     */
    public static final void restorePurchases(Context context) {

        if (hasPaymentProvider()) {

            Intent restoreIntent = new Intent(Constants.PaymentServiceActions.START_RESTORE.getActionString());
            restoreIntent.setClass(context, getPaymentServiceClass());
            context.startService(restoreIntent);

        }

    }

    // Returns null for ALL_FREE because it falls to the default branch. That is only harmless
    // because every caller is guarded by hasPaymentProvider.
    private static final Class<?> getPaymentServiceClass() {

        Class<?> paymentServiceClass = null;

        Constants.PaymentProvider provider = AppConfig.getInstance().getPaymentProvider();


        // A new PaymentProvider value has to be added here. Otherwise it gets null, and
        // Intent.setClass fails.
        switch(provider) {
            case AMAZON:
                    paymentServiceClass = AmazonPaymentService.class;
                    break;
            case GOOGLE:
                    paymentServiceClass = GooglePaymentService.class;
                break;
            case NONE:
                    paymentServiceClass = DummyPaymentService.class;
                break;
            default:
                break;
        }

        return paymentServiceClass;
    }


}
