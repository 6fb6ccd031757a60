/*
 * Each onStartCommand counts one open request in mRunningRequests, and the answer sent as last of
 * its request counts it down. When the count reaches zero, the service stops itself with the
 * latest start id. Store requests start in an abstract method and return through the protected
 * answer methods. Restore, synchronization and a successful purchase continue through callback
 * chains: store purchases, then sequential receipt registration, then GetPurchasesApiCall
 * replacing the local registered purchases and subscriptions. Prices learned from product info
 * queries are cached in a static map, so a later single issue purchase can be stored with its
 * localized price.
 */
package com.zenratra.keosklib.payment;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.payment.GetPurchasesApiCall;
import com.zenratra.keosklib.serverapi.payment.RegisterPurchaseApiCall;
import com.zenratra.keosklib.util.Log;

import database.Purchase;
import database.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Base of the payment services. It takes the intents of {@link PaymentDispatcher} (actions of
 * {@link Constants.PaymentServiceActions}) one by one on the main thread and answers each of them
 * with local broadcasts ({@link Constants.PaymentResponseActions}) for the
 * {@link PaymentBroadcastReceiver}s. The subclasses talk to their store; this class writes the
 * purchases through {@link DatabaseFacade}, registers store receipts with the server and takes the
 * server's purchases on restore and synchronization. The service stops itself when no request is
 * left.
 */
public abstract class AbstractPaymentService extends Service {

    private static final String LOG_TAG = AbstractPaymentService.class.getSimpleName();

    // localized prices the store gave for the products, written with a purchase of the product
    private static final Map<String, String> sKnownPrices = new HashMap<String, String>();

    /**
     * Requests started and not yet answered with their last response; several may be open at once,
     * each store or server callback ending its own.
     */
    private int mRunningRequests = 0;
    /**
     * stopSelf with this id stops the service only if no later start has arrived since, so a
     * request started meanwhile keeps the service alive.
     */
    private int mLastStartId = 0;

    /**
     * A product whose store information is asked for.
     */
    public static class ProductInfoQuery implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The query is Serializable because GET_PRODUCT_INFO carries a list of them as an
         * ArrayList extra, which onStartCommand reads back.
         */
        public final String magazineID;
        public final String externalMagazineID;
        public final String productID;
        public final Constants.PurchaseType type;

        public ProductInfoQuery(String magazineID, String externalMagazineID, String productID, Constants.PurchaseType type) {
            this.magazineID = magazineID;
            this.externalMagazineID = externalMagazineID;
            this.productID = productID;
            this.type = type;
        }
    }

    /**
     * The store information of a product.
     */
    public static class ProductInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * ProductInfo is Serializable so a list of results can travel in the
         * PRODUCT_INFOS_RETRIEVED broadcast.
         */
        public final String productID;
        // localized display price
        public final String price;

        public ProductInfo(String productID, String price) {
            this.productID = productID;
            this.price = price;
        }
    }

    /**
     * The answer to a {@link ProductInfoQuery}.
     */
    public static class ProductInfoResult implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Copied from the query so the receiver can tell which magazine the price belongs to.
         */
        public final String magazineID;
        public final String externalMagazineID;
        public final ProductInfo productInfo;

        public ProductInfoResult(String magazineID, String externalMagazineID, ProductInfo productInfo) {
            this.magazineID = magazineID;
            this.externalMagazineID = externalMagazineID;
            this.productInfo = productInfo;
        }
    }

    /**
     * The extras of a START_PURCHASE intent.
     */
    protected static class PurchaseRequest {
        public final String magazineID;
        public final String externalMagazineID;
        public final String productID;
        public final int subscriptionID;
        public final Constants.PurchaseType type;

        /**
         * Built in onStartCommand from the START_PURCHASE intent, with no checks.
         */
        PurchaseRequest(Intent intent) {
            magazineID = intent.getStringExtra(Constants.PaymentServiceExtras.MAGAZINE_ID.getExtraString());
            externalMagazineID = intent.getStringExtra(Constants.PaymentServiceExtras.EXTERNAL_MAGAZINE_ID.getExtraString());
            productID = intent.getStringExtra(Constants.PaymentServiceExtras.PRODUCT_ID.getExtraString());
            // The subscription id travels as a decimal string extra; parseInt throws
            // NumberFormatException when it is missing or not a number.
            subscriptionID = Integer.parseInt(intent.getStringExtra(Constants.PaymentServiceExtras.SUBSCRIPTION_ID.getExtraString()));
            // Null when the extra is missing; then no single issue row is written on success.
            type = (Constants.PurchaseType) intent.getSerializableExtra(Constants.PaymentServiceExtras.PURCHASE_TYPE.getExtraString());
        }
    }

    /**
     * A purchase the store holds.
     */
    protected static class StorePurchase {
        public final String productID;
        // null when the store does not know the magazine
        public final String magazineID;
        /**
         * Compared with the transaction ids of registered purchases to find what still needs
         * registering.
         */
        public final String transactionID;
        /**
         * Receipt and signature go to the server with the registration; the receipt is also stored
         * with a single issue purchase.
         */
        public final String receipt;
        public final String signature;

        public StorePurchase(String productID, String magazineID, String transactionID, String receipt, String signature) {
            this.productID = productID;
            this.magazineID = magazineID;
            this.transactionID = transactionID;
            this.receipt = receipt;
            this.signature = signature;
        }
    }

    /**
     * Answered by the subclass; both methods lead on to further steps or to a final response.
     */
    protected interface StorePurchasesListener {
        void onStorePurchasesReceived(List<StorePurchase> storePurchases);

        void onStorePurchasesFailed(String errorMessage);
    }

    private interface RegistrationListener {
        /**
         * registeredCount counts the calls the server accepted; lastErrorMessage is the latest
         * failure's message, or null if none failed. Three purchases with the second refused give
         * 2 and that refusal's message.
         */
        void onRegistrationDone(int registeredCount, String lastErrorMessage);
    }

    private interface SynchronizationListener {
        /**
         * serverPurchaseCount is what storeServerPurchases counted: the purchases plus the
         * subscriptions the server sent.
         */
        void onSynchronized(int serverPurchaseCount);

        void onSynchronizationFailed(String errorMessage);
    }


    // =========================================================
    // the store's part
    // =========================================================

    /**
     * @return the store's name sent with its receipts to the server
     */
    protected abstract String getStoreName();

    /**
     * Answer with {@link #sendPaymentSystemUserID} or {@link #sendPaymentSystemUserIDFailed}.
     */
    protected abstract void getPaymentSystemUserID();

    /**
     * Answer with {@link #sendBillingSupported}.
     */
    protected abstract void checkBillingSupported();

    /**
     * Answer with {@link #sendProductInfos} or {@link #sendProductInfosFailed}.
     */
    protected abstract void getProductInfo(ArrayList<ProductInfoQuery> productInfoQueries);

    /**
     * Answer with {@link #sendPurchaseIntent} (then the result comes to
     * {@link #handlePurchaseIntentResult}), {@link #onStorePurchaseSucceeded} or
     * {@link #sendPurchaseFailed}.
     */
    protected abstract void startPurchase(PurchaseRequest purchaseRequest);

    /**
     * Answer to the listener with the purchases the store holds for this user.
     */
    protected abstract void getStorePurchases(StorePurchasesListener listener);

    /**
     * The activity result of a purchase intent sent by {@link #sendPurchaseIntent}. Stores without
     * purchase intents get none.
     */
    protected void handlePurchaseIntentResult(int resultCode, Intent data) {
        // Overrides must end the request through one of the answer methods; otherwise the count
        // stays above zero and the service does not stop itself.
        requestFinished();
    }


    // =========================================================
    // requests
    // =========================================================

    @Override
    public IBinder onBind(Intent intent) {
        // Binding yields no interface; requests come only through start intents.
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        mLastStartId = startId;
        // Every start counts, including unknown actions, which the last branch ends at once.
        mRunningRequests++;

        // A null intent gives a null action, matches no branch and is ended at once.
        String action = intent != null ? intent.getAction() : null;
        Log.d(LOG_TAG, "request: " + action);

        if (Constants.PaymentServiceActions.GET_PAYMENT_SYSTEM_USER_ID.getActionString().equals(action)) {

            getPaymentSystemUserID();

        } else if (Constants.PaymentServiceActions.CHECK_BILLING_SUPPORTED.getActionString().equals(action)) {

            checkBillingSupported();

        } else if (Constants.PaymentServiceActions.GET_PRODUCT_INFO.getActionString().equals(action)) {

            // The extra must be an ArrayList of ProductInfoQuery; a missing extra reaches the
            // subclass as null.
            getProductInfo((ArrayList<ProductInfoQuery>) intent.getSerializableExtra(Constants.PaymentServiceExtras.PRODUCT_INFO_QUERIES_ARRAYLIST.getExtraString()));

        } else if (Constants.PaymentServiceActions.START_PURCHASE.getActionString().equals(action)) {

            startPurchase(new PurchaseRequest(intent));

        } else if (Constants.PaymentServiceActions.HANDLE_PURCHASE_INTENT_RESULT.getActionString().equals(action)) {

            // every activity result is forwarded; only the purchase intent's ones are ours
            int requestCode = intent.getIntExtra(Constants.PaymentServiceExtras.PURCHASE_INTENT_RESULT_REQUEST_CODE.getExtraString(), 0);
            if (requestCode == Constants.PURCHASE_INTENT_REQUEST_CODE) {
                // A missing result code or data reach handlePurchaseIntentResult as 0 and null.
                handlePurchaseIntentResult(intent.getIntExtra(Constants.PaymentServiceExtras.PURCHASE_INTENT_RESULT_CODE.getExtraString(), 0),
                        (Intent) intent.getParcelableExtra(Constants.PaymentServiceExtras.PURCHASE_INTENT_RESULT_DATA.getExtraString()));
            } else {
                requestFinished();
            }

        } else if (Constants.PaymentServiceActions.START_RESTORE.getActionString().equals(action)) {

            // Sent as not last, so the request stays open until RESTORE_FINISHED.
            sendResponse(new Intent(Constants.PaymentResponseActions.RESTORE_STARTED.getActionString()), false);
            restorePurchases();

        } else if (Constants.PaymentServiceActions.SYNCHRONIZE_PURCHASES.getActionString().equals(action)) {

            // Likewise, the request stays open until SYNCHRONIZE_PURCHASES_FINISHED is sent as
            // last.
            sendResponse(new Intent(Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_STARTED.getActionString()), false);
            synchronizePurchases();

        } else {
            requestFinished();
        }

        // After the service is killed, the system does not recreate it unless start intents are
        // still pending.
        return START_NOT_STICKY;
    }

    private void requestFinished() {
        // With two open requests, the first end leaves 1 and the service running, and the second
        // gives 0 and stopSelf. The clamp keeps extra calls from driving the count below zero.
        mRunningRequests--;
        if (mRunningRequests <= 0) {
            mRunningRequests = 0;
            stopSelf(mLastStartId);
        }
    }

    /**
     * Sends a response broadcast; the last response of a request ends it.
     */
    private void sendResponse(Intent response, boolean lastOfRequest) {
        // Delivered only to receivers registered with LocalBroadcastManager in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
        if (lastOfRequest) {
            requestFinished();
        }
    }

    // a synchronization ended, failed where an error message is given
    private void sendSynchronizationFinished(String errorMessage, boolean lastOfRequest) {
        // Success and failure share one action; receivers tell them apart by the error extra.
        Intent intent = new Intent(Constants.PaymentResponseActions.SYNCHRONIZE_PURCHASES_FINISHED.getActionString());
        if (errorMessage != null) {
            intent.putExtra(Constants.SynchronizePurchasesExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
        }
        sendResponse(intent, lastOfRequest);
    }


    // =========================================================
    // answers
    // =========================================================

    /**
     * Keeps the user id for the active user and sends it.
     */
    protected void sendPaymentSystemUserID(String paymentSystemUserID) {
        DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
        // With no active user nothing is stored, but the id is still sent.
        User user = DatabaseFacade.getActiveUser(response, this);
        if (user != null) {
            DatabaseFacade.updateUser(response, this, user.getId(), user.getEmail(), user.getEmail(), user.getPassword(), user.getAppID(), paymentSystemUserID);
            // A failed update is only logged; the response below goes out either way.
            if (response.status != DatabaseFacade.Status.SUCCESS) {
                Log.w(LOG_TAG, "payment system user id not stored: " + response.message);
            }
        }

        Intent intent = new Intent(Constants.PaymentResponseActions.PAYMENT_SYSTEM_USER_ID_RECEIVED.getActionString());
        intent.putExtra(Constants.PaymentSystemUserIDExtras.PAYMENT_SYSTEM_USER_ID.getExtraString(), paymentSystemUserID);
        sendResponse(intent, true);
    }

    protected void sendPaymentSystemUserIDFailed(String errorMessage) {
        // Same action as success; the error extra marks the failure.
        Intent intent = new Intent(Constants.PaymentResponseActions.PAYMENT_SYSTEM_USER_ID_RECEIVED.getActionString());
        intent.putExtra(Constants.PaymentSystemUserIDExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
        sendResponse(intent, true);
    }

    protected void sendBillingSupported(boolean supported) {
        Intent intent = new Intent(Constants.PaymentResponseActions.BILLING_SUPPORTED_FINISHED.getActionString());
        intent.putExtra(Constants.BillingSupportedExtras.SUPPORTED_BOOLEAN.getExtraString(), supported);
        sendResponse(intent, true);
    }

    /**
     * Sends the results in the order of the queries; products without a price are invalid.
     *
     * @param prices the store's localized price per product id
     */
    protected void sendProductInfos(ArrayList<ProductInfoQuery> productInfoQueries, Map<String, String> prices) {
        ArrayList<ProductInfoResult> results = new ArrayList<ProductInfoResult>();
        HashSet<String> invalidProducts = new HashSet<String>();

        // Queries A and B with a price only for A give one result for A and the invalid set {B};
        // results keep query order, and a repeated query gives a repeated result.
        for (ProductInfoQuery query : productInfoQueries) {
            String price = prices.get(query.productID);
            if (price != null) {
                results.add(new ProductInfoResult(query.magazineID, query.externalMagazineID, new ProductInfo(query.productID, price)));
                // Locked because the map is static, shared by all instances and read again in
                // onStorePurchaseSucceeded.
                synchronized (sKnownPrices) {
                    sKnownPrices.put(query.productID, price);
                }
            } else {
                // A set, so a product queried twice appears in it once.
                invalidProducts.add(query.productID);
            }
        }

        Intent intent = new Intent(Constants.PaymentResponseActions.PRODUCT_INFOS_RETRIEVED.getActionString());
        // An empty results list is still sent, as is an empty invalid set.
        intent.putExtra(Constants.ProductInfoExtras.PRODUCT_INFO_RESULTS_ARRAYLIST.getExtraString(), results);
        intent.putExtra(Constants.ProductInfoExtras.INVALID_PRODUCTS_SET.getExtraString(), invalidProducts);
        sendResponse(intent, true);
    }

    protected void sendProductInfosFailed(String errorMessage) {
        Intent intent = new Intent(Constants.PaymentResponseActions.PRODUCT_INFOS_RETRIEVED.getActionString());
        intent.putExtra(Constants.ProductInfoExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
        sendResponse(intent, true);
    }

    /**
     * Hands the store's purchase screen to the activity; its result comes back through
     * HANDLE_PURCHASE_INTENT_RESULT.
     */
    protected void sendPurchaseIntent(PendingIntent purchaseIntent) {
        Intent intent = new Intent(Constants.PaymentResponseActions.PURCHASE_INTENT_RECEIVED.getActionString());
        // PendingIntent is Parcelable, so it travels as an extra.
        intent.putExtra(Constants.PurchaseIntentReceivedExtras.PURCHASE_INTENT.getExtraString(), purchaseIntent);
        // The activity starts the intent with this request code, so its result comes back as
        // HANDLE_PURCHASE_INTENT_RESULT and passes the check in onStartCommand.
        intent.putExtra(Constants.PurchaseIntentReceivedExtras.REQUEST_CODE.getExtraString(), Constants.PURCHASE_INTENT_REQUEST_CODE);
        // The request ends here; the result arrives later as a request of its own.
        sendResponse(intent, true);
    }

    protected void sendPurchaseFailed(boolean cancelled, boolean alreadyBought, String errorMessage) {
        // Carries no magazine or product id, unlike sendPurchaseFinished; cancelled and
        // alreadyBought let the receiver tell a cancel or an earlier purchase from other failures.
        Intent intent = new Intent(Constants.PaymentResponseActions.PURCHASE_FINISHED.getActionString());
        intent.putExtra(Constants.PurchaseFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
        intent.putExtra(Constants.PurchaseFinishedExtras.PURCHASE_CANCELLED.getExtraString(), cancelled);
        intent.putExtra(Constants.PurchaseFinishedExtras.ALREADY_BOUGHT.getExtraString(), alreadyBought);
        sendResponse(intent, true);
    }

    /**
     * The store sold the product: a single issue is written (not yet registered), its receipt is
     * registered with the server, the server's purchases are taken (ending like every
     * synchronization) and the purchase is reported finished. A receipt the server does not take
     * ends the purchase failed; the single issue stays unregistered until a restore registers it.
     */
    protected void onStorePurchaseSucceeded(final PurchaseRequest purchaseRequest, StorePurchase storePurchase) {

        // Only single issues are written here, unregistered; subscriptions and every registered
        // row arrive through synchronizeWithServer.
        if (purchaseRequest.type == Constants.PurchaseType.SINGLE_ISSUE) {
            String localizedPrice;
            synchronized (sKnownPrices) {
                // Null when no product info for this product has been answered since the process
                // started.
                localizedPrice = sKnownPrices.get(purchaseRequest.productID);
            }
            DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
            // The request's subscription id goes into the slot that storeServerPurchases fills
            // with the server's price id; transaction id and receipt come from the store.
            DatabaseFacade.addPurchase(response, this, localizedPrice, purchaseRequest.subscriptionID, false,
                    storePurchase.transactionID, storePurchase.receipt, purchaseRequest.magazineID);
            if (response.status != DatabaseFacade.Status.SUCCESS) {
                // A failed insert is only logged; registration with the server goes ahead.
                Log.w(LOG_TAG, "purchase not stored: " + response.message);
            }
        }

        ArrayList<StorePurchase> storePurchases = new ArrayList<StorePurchase>();
        storePurchases.add(storePurchase);
        // Registers only this purchase, starting at index 0 with no count and no error.
        registerPurchases(storePurchases, 0, 0, null, new RegistrationListener() {
            @Override
            public void onRegistrationDone(int registeredCount, String lastErrorMessage) {
                // A count of 0 means the single registration call was aborted, and
                // lastErrorMessage then holds its message.
                if (registeredCount == 0) {
                    sendPurchaseFailed(false, false, getString(R.string.pay_purchase_not_registered, lastErrorMessage));
                    return;
                }
                synchronizeWithServer(new SynchronizationListener() {
                    @Override
                    public void onSynchronized(int serverPurchaseCount) {
                        // Not last: the purchase request stays open, so PURCHASE_FINISHED, sent
                        // next, ends it; receivers get the synchronization result first.
                        sendSynchronizationFinished(null, false);
                        sendPurchaseFinished(purchaseRequest);
                    }

                    @Override
                    public void onSynchronizationFailed(String errorMessage) {
                        // The store and the server have the purchase, so it is still reported
                        // finished; only the local rows were not refreshed.
                        Log.w(LOG_TAG, "purchases not synchronized after the purchase: " + errorMessage);
                        sendSynchronizationFinished(errorMessage, false);
                        sendPurchaseFinished(purchaseRequest);
                    }
                });
            }
        });
    }

    /**
     * Sent without an error extra, which tells receivers the purchase succeeded.
     */
    private void sendPurchaseFinished(PurchaseRequest purchaseRequest) {
        Intent intent = new Intent(Constants.PaymentResponseActions.PURCHASE_FINISHED.getActionString());
        intent.putExtra(Constants.PurchaseFinishedExtras.MAGAZINE_ID.getExtraString(), purchaseRequest.magazineID);
        intent.putExtra(Constants.PurchaseFinishedExtras.PRODUCT_ID.getExtraString(), purchaseRequest.productID);
        sendResponse(intent, true);
    }


    // =========================================================
    // restore and synchronization
    // =========================================================

    /**
     * Registers every purchase the store holds, then takes the server's purchases.
     */
    private void restorePurchases() {
        getStorePurchases(new StorePurchasesListener() {
            @Override
            public void onStorePurchasesReceived(final List<StorePurchase> storePurchases) {
                // Unlike synchronizePurchases, registers every store purchase again, registered or
                // not.
                registerPurchases(storePurchases, 0, 0, null, new RegistrationListener() {
                    @Override
                    public void onRegistrationDone(int registeredCount, String lastErrorMessage) {
                        // The registration result is not checked; the server's purchases are taken
                        // in every case.
                        synchronizeWithServer(new SynchronizationListener() {
                            @Override
                            public void onSynchronized(int serverPurchaseCount) {
                                Intent intent = new Intent(Constants.PaymentResponseActions.RESTORE_FINISHED.getActionString());
                                // Store 0 and server 2 give true, store 1 and server 0 also give
                                // true, and both empty give false.
                                intent.putExtra(Constants.RestoreFinishedExtras.HAS_PURCHASES.getExtraString(), !storePurchases.isEmpty() || serverPurchaseCount > 0);
                                sendResponse(intent, true);
                            }

                            @Override
                            public void onSynchronizationFailed(String errorMessage) {
                                sendRestoreFailed(errorMessage);
                            }
                        });
                    }
                });
            }

            @Override
            public void onStorePurchasesFailed(String errorMessage) {
                // Without the store's list nothing is registered or synchronized, unlike
                // synchronizePurchases, which synchronizes anyway.
                sendRestoreFailed(errorMessage);
            }
        });
    }

    /**
     * Ends the restore request, whether the store or the server failed.
     */
    private void sendRestoreFailed(String errorMessage) {
        Intent intent = new Intent(Constants.PaymentResponseActions.RESTORE_FINISHED.getActionString());
        intent.putExtra(Constants.RestoreFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString(), errorMessage);
        sendResponse(intent, true);
    }

    /**
     * Registers the store's purchases that are not registered yet, then takes the server's
     * purchases.
     */
    private void synchronizePurchases() {
        // One listener serves both paths, so a store failure and a store success end the same way.
        final SynchronizationListener synchronizationListener = new SynchronizationListener() {
            @Override
            public void onSynchronized(int serverPurchaseCount) {
                sendSynchronizationFinished(null, true);
            }

            @Override
            public void onSynchronizationFailed(String errorMessage) {
                sendSynchronizationFinished(errorMessage, true);
            }
        };

        getStorePurchases(new StorePurchasesListener() {
            @Override
            public void onStorePurchasesReceived(List<StorePurchase> storePurchases) {
                registerPurchases(getUnregisteredPurchases(storePurchases), 0, 0, null, new RegistrationListener() {
                    @Override
                    public void onRegistrationDone(int registeredCount, String lastErrorMessage) {
                        // Failed registrations are not reported; the server synchronization runs
                        // regardless.
                        synchronizeWithServer(synchronizationListener);
                    }
                });
            }

            @Override
            public void onStorePurchasesFailed(String errorMessage) {
                // the server's purchases are taken anyway
                Log.w(LOG_TAG, "store purchases not received: " + errorMessage);
                synchronizeWithServer(synchronizationListener);
            }
        });
    }

    /**
     * @return the store purchases whose transaction is not among the registered purchases
     */
    private List<StorePurchase> getUnregisteredPurchases(List<StorePurchase> storePurchases) {
        HashSet<String> registeredTransactions = new HashSet<String>();
        // A null list from the database counts as no registered purchases.
        List<Purchase> purchases = DatabaseFacade.getPurchases(null, this);
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                // Unregistered rows, such as a single issue written at purchase time, are left
                // out, so their store purchases are sent again.
                if (purchase.getRegistered() && purchase.getTransID() != null) {
                    registeredTransactions.add(purchase.getTransID());
                }
            }
        }
        List<StorePurchase> unregistered = new ArrayList<StorePurchase>();
        for (StorePurchase storePurchase : storePurchases) {
            // Registered T1 and store purchases T1 and T2 leave only T2.
            if (!registeredTransactions.contains(storePurchase.transactionID)) {
                unregistered.add(storePurchase);
            }
        }
        return unregistered;
    }

    /**
     * Registers the store purchases with the server one after the other, from index on.
     */
    private void registerPurchases(final List<StorePurchase> storePurchases, final int index, final int registeredCount, final String lastErrorMessage, final RegistrationListener listener) {
        // An empty list calls the listener at once with 0 and null. Otherwise each call starts the
        // next only from its own callback, so registrations never overlap and run in list order.
        if (index >= storePurchases.size()) {
            listener.onRegistrationDone(registeredCount, lastErrorMessage);
            return;
        }
        StorePurchase storePurchase = storePurchases.get(index);
        // getStoreName tells the server which store the receipt comes from.
        RegisterPurchaseApiCall registerCall = new RegisterPurchaseApiCall(this, getStoreName(), storePurchase.productID, storePurchase.magazineID,
                storePurchase.transactionID, storePurchase.receipt, storePurchase.signature);
        registerCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<Void>() {
            @Override
            public void onCallFinished(String urlString, Void response, int statusCode) {
                registerPurchases(storePurchases, index + 1, registeredCount + 1, lastErrorMessage, listener);
            }

            @Override
            public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
                Log.w(LOG_TAG, "receipt not registered (" + statusCode + "): " + errorMessage);
                // A refusal does not stop the chain; the count stays the same and the message
                // replaces any earlier one.
                registerPurchases(storePurchases, index + 1, registeredCount, errorMessage, listener);
            }

            @Override
            public void onCallNeedsToBeSentAgain(String urlString) {
            }
        });
        // Runs on the API thread pool; the callback continues the chain.
        registerCall.executeOnThreadPool();
    }

    /**
     * Takes the server's purchases and subscriptions: they replace the registered purchases and the
     * subscriptions of the active user.
     */
    private void synchronizeWithServer(final SynchronizationListener listener) {
        GetPurchasesApiCall getPurchasesCall = new GetPurchasesApiCall(this);
        getPurchasesCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<GetPurchasesApiCall.GetPurchasesResponse>() {
            @Override
            public void onCallFinished(String urlString, GetPurchasesApiCall.GetPurchasesResponse response, int statusCode) {
                // storeServerPurchases writes the database before the listener hears of it, so the
                // response broadcasts follow the new rows.
                listener.onSynchronized(storeServerPurchases(response));
            }

            @Override
            public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
                // On failure the local purchases and subscriptions are left as they were.
                listener.onSynchronizationFailed(errorMessage);
            }

            @Override
            public void onCallNeedsToBeSentAgain(String urlString) {
            }
        });
        getPurchasesCall.executeOnThreadPool();
    }

    /**
     * @return the number of purchases and subscriptions the server holds
     */
    private int storeServerPurchases(GetPurchasesApiCall.GetPurchasesResponse serverPurchases) {
        int count = 0;

        DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
        // Registered rows are deleted first, then the server's purchases are inserted as
        // registered with no receipt; unregistered local rows survive. The same response object is
        // reused, so each status check sees only the latest call.
        DatabaseFacade.deleteRegisteredPurchasesForActiveUser(response, this);
        if (serverPurchases.getPurchases() != null) {
            for (GetPurchasesApiCall.PurchaseItem purchase : serverPurchases.getPurchases()) {
                DatabaseFacade.addPurchase(response, this, purchase.getLocalized_price(), purchase.getPrice_id(), true,
                        purchase.getTransaction_id(), null, purchase.getMagazine_id());
                if (response.status != DatabaseFacade.Status.SUCCESS) {
                    Log.w(LOG_TAG, "server purchase not stored: " + response.message);
                }
                // Counted whether or not the row was stored; three purchases and one subscription
                // give 4.
                count++;
            }
        }

        // All subscriptions of the active user, keyed by its id as a string, are dropped before
        // the server's are added.
        DatabaseManager.getInstance().getDAOFactory().getSubscriptionDAO(this).delete(String.valueOf(DatabaseFacade.getActiveUserID(this)));
        if (serverPurchases.getSubscriptions() != null) {
            for (GetPurchasesApiCall.Subscription subscription : serverPurchases.getSubscriptions()) {
                DatabaseFacade.addSubscription(this, response, subscription);
                if (response.status != DatabaseFacade.Status.SUCCESS) {
                    Log.w(LOG_TAG, "server subscription not stored: " + response.message);
                }
                count++;
            }
        }
        return count;
    }
}
