/*
 * Holds the shared vocabulary of the payment layer: intent action strings and extra keys used to
 * send requests to the payment service and to broadcast its responses back, plus the provider and
 * purchase-type enums. PaymentDispatcher builds each request from a PaymentServiceActions string
 * plus PaymentServiceExtras keys. It registers its receiver for every PaymentResponseActions
 * string. Each wrapper enum stores its string once in the constructor and hands it out through a
 * getter, so senders and receivers must both go through the getter for keys to match.
 */
package com.zenratra.keosklib.payment;

/**
 * Constants for keosk library
 *
 */

public class Constants {

    public static final int PURCHASE_INTENT_REQUEST_CODE =  3001;
    public static final String MAGAZINE_ID_NOT_FOUND = "MAGAZINE_ID_NOT_FOUND";

    /**
     * Payment Provider
     *
     */
    public enum PaymentProvider {
        /**
         * PaymentDispatcher treats only ALL_FREE as having no provider, so every dispatch call is
         * skipped for it. NONE still counts as a provider and is routed to DummyPaymentService.
         * For example, with ALL_FREE the service-class switch would fall to its default and yield
         * null, but that path is never reached because each dispatch method checks
         * hasPaymentProvider first.
         */
        NONE, ALL_FREE, GOOGLE, AMAZON
    }

    /**
     * Extras for intents to {@link com.zenratra.keosklib.payment.AbstractPaymentService}
     *
     */
    public enum PaymentServiceExtras {

        PRODUCT_ID("PRODUCT_ID"), // string
        PURCHASE_TYPE("PURCHASE_TYPE"),  // enum <PurchaseType>
        MAGAZINE_ID("MAGAZINE_ID"),  // string
        EXTERNAL_MAGAZINE_ID("EXTERNAL_MAGAZINE_ID"),
        MAGAZINE_TITLE("MAGAZINE_TITLE"), // string
        /**
         * startPurchase turns the int owner id into text with String.valueOf, so owner 12 arrives
         * as "12" and must be read back as a String.
         */
        OWNER_ID("OWNER_ID"),  // string
        /**
         * Set the same way as OWNER_ID: a subscription id of 7 is stored as the string "7", not as
         * an int extra.
         */
        SUBSCRIPTION_ID("SUBSCRIPTION_ID"),  // string
        PRODUCT_INFO_QUERIES_ARRAYLIST("PRODUCT_INFO_QUERIES_ARRAYLIST"), // ArrayList<ProductInfoQuery>
        /**
         * handlePurchaseIntentResult fills these three keys: the request code and result code as
         * int extras and the returned data as an Intent extra.
         */
        PURCHASE_INTENT_RESULT_REQUEST_CODE("PURCHASE_INTENT_RESULT_REQUEST_CODE"),
        PURCHASE_INTENT_RESULT_CODE("PURCHASE_INTENT_RESULT_CODE"),
        PURCHASE_INTENT_RESULT_DATA("PURCHASE_INTENT_RESULT_DATA");

        /**
         * The key string, fixed when the constant is created and returned unchanged by
         * getExtraString.
         */
        private final String mExtra;
        PaymentServiceExtras(String extra) {
            mExtra = extra;
        }
        public String getExtraString() {
            return mExtra;
        }
    }

    /**
     * Actions for intents to {@link com.zenratra.keosklib.payment.AbstractPaymentService}
     *
     */
    public enum PaymentServiceActions {
        /**
         * The dispatcher also sets an explicit service class on each intent, so delivery does not
         * depend on the action alone. The service tells requests apart by this string.
         */
        GET_PAYMENT_SYSTEM_USER_ID("com.zenratra.payment.action.GET_PAYMENT_SYSTEM_USER_ID"),
        SYNCHRONIZE_PURCHASES("com.zenratra.payment.action.SYNCHRONIZE_PURCHASES"),
        GET_PRODUCT_INFO("com.zenratra.payment.action.GET_PRODUCT_INFO"),
        START_PURCHASE("com.zenratra.payment.action.START_PURCHASE"),
        HANDLE_PURCHASE_INTENT_RESULT("com.zenratra.payment.action.HANDLE_PURCHASE_INTENT_RESULT"),
        START_RESTORE("com.zenratra.payment.action.START_RESTORE"),
        CHECK_BILLING_SUPPORTED("com.zenratra.payment.action.CHECK_BILLING_SUPPORTED");

        private final String mAction;
        PaymentServiceActions(String action) {
            mAction = action;
        }
        public String getActionString() {
            return mAction;
        }
    }

    /**
     * Actions for responses of purchase states
     *
     */
    public enum PaymentResponseActions {
        /**
         * Some strings differ from their constant names. SYNCHRONIZE_PURCHASES_STARTED uses
         * "...SYNCHRONIZATION_STARTED" and PRODUCT_INFOS_RETRIEVED uses "...PRODUCT_INFO". Compare
         * actions through getActionString, never through the constant name.
         */
        SYNCHRONIZE_PURCHASES_STARTED ("com.zenratra.payment.response.SYNCHRONIZATION_STARTED"),
        SYNCHRONIZE_PURCHASES_FINISHED ("com.zenratra.payment.response.SYNCHRONIZATION_FINISHED"),
        PRODUCT_INFOS_RETRIEVED ("com.zenratra.payment.response.PRODUCT_INFO"),
        PURCHASE_INTENT_RECEIVED ("com.zenratra.payment.response.PURCHASE_INTENT_RECEIVED"),
        PURCHASE_FINISHED ("com.zenratra.payment.response.PURCHASE_FINISHED"),
        RESTORE_STARTED ("com.zenratra.payment.response.RESTORE_STARTED"),
        RESTORE_FINISHED ("com.zenratra.payment.response.RESTORE_FINISHED"),
        BILLING_SUPPORTED_FINISHED ("com.zenratra.payment.response.BILLING_SUPPORTED_FINISHED"),
        PAYMENT_SYSTEM_USER_ID_RECEIVED ("com.zenratra.payment.response.PAYMENT_SYSTEM_USER_ID_RECEIVED");

        private final String mAction;
        PaymentResponseActions(String action) {
            mAction = action;
        }
        public String getActionString() {
            return mAction;
        }
    }

    /**
     * Extras for responses of purchase states
     *
     */
    public enum PurchaseFinishedExtras {
        PRODUCT_ID("PRODUCT_ID"),  // string
        MAGAZINE_ID("MAGAZINE_ID"),  // string
        /**
         * The same "FAILED_WITH_ERROR_MESSAGE" key is reused by several response enums. It is told
         * apart only by the broadcast's action, not by the key.
         */
        FAILED_WITH_ERROR_MESSAGE("FAILED_WITH_ERROR_MESSAGE"), // string
        PURCHASE_CANCELLED("PURCHASE_CANCELLED"),
        ALREADY_BOUGHT("ALREADY_BOUGHT");

        private final String mExtra;
        PurchaseFinishedExtras(String extra) {
            mExtra = extra;
        }
        public String getExtraString() {
            return mExtra;
        }
    }

    /**
     * Extras for responses of purchase states
     *
     */
    public enum PurchaseIntentReceivedExtras {
        /**
         * The request code sent with the pending intent is passed by PaymentResponseHandler to
         * startIntentSenderForResult, so the provider's result comes back under that same code.
         */
        PURCHASE_INTENT("PURCHASE_INTENT"),
        REQUEST_CODE("REQUEST_CODE");

        private final String mExtra;
        PurchaseIntentReceivedExtras(String extra) {
            mExtra = extra;
        }
        public String getExtraString() {
            return mExtra;
        }
    }

    /**
     * Extras for responses of purchase states
     *
     */
    public enum RestoreFinishedExtras {
        FAILED_WITH_ERROR_MESSAGE("FAILED_WITH_ERROR_MESSAGE"),
        /**
         * PaymentResponseHandler shows its success toast only when the restore reports true here.
         */
        HAS_PURCHASES("HAS_PURCHASES");

        private final String mExtra;
        RestoreFinishedExtras(String extra) {
            mExtra = extra;
        }
        public String getExtraString() {
            return mExtra;
        }
    }

    /**
     * Extras for responses of purchase states
     *
     */
    public enum BillingSupportedExtras {

        SUPPORTED_BOOLEAN("SUPPORTED_BOOLEAN"),
        FAILED_WITH_ERROR_MESSAGE("FAILED_WITH_ERROR_MESSAGE");

        private final String mExtra;
        BillingSupportedExtras(String extra) {
            mExtra = extra;
        }
        public String getExtraString() {
            return mExtra;
        }
    }

    /**
     * Extras for responses of purchase states
     *
     */
    public enum SynchronizePurchasesExtras {

        FAILED_WITH_ERROR_MESSAGE("FAILED_WITH_ERROR_MESSAGE");

        private final String mExtra;
        SynchronizePurchasesExtras(String extra) {
            mExtra = extra;
        }
        public String getExtraString() {
            return mExtra;
        }
    }

    /**
     * Extras for responses of purchase states
     *
     */
    public enum PaymentSystemUserIDExtras {

        PAYMENT_SYSTEM_USER_ID("PAYMENT_SYSTEM_USER_ID"),
        FAILED_WITH_ERROR_MESSAGE("FAILED_WITH_ERROR_MESSAGE");

        private final String mExtra;
        PaymentSystemUserIDExtras(String extra) {
            mExtra = extra;
        }
        public String getExtraString() {
            return mExtra;
        }
    }

    /**
     * Extras for {@link PaymentResponseActions#PRODUCT_INFOS_RETRIEVED} event response
     */
    public enum ProductInfoExtras {
        PRODUCT_INFO_RESULTS_ARRAYLIST("PRODUCT_INFO_RESULTS_ARRAYLIST"),
        INVALID_PRODUCTS_SET("INVALID_PRODUCTS_SET"),
        FAILED_WITH_ERROR_MESSAGE("FAILED_WITH_ERROR_MESSAGE");

        private final String mExtra;
        ProductInfoExtras(String extra) {
            mExtra = extra;
        }
        public String getExtraString() {
            return mExtra;
        }
    }

    /**
     * startPurchase puts this enum into the intent as a Serializable extra, not as a string, so
     * the service must read it back as that enum type.
     */
    public enum PurchaseType {
        SINGLE_ISSUE, SUBSCRIPTION
    }



}
