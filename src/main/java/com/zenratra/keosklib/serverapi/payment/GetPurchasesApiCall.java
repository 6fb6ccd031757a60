/*
 * Fetches the purchases and subscriptions the server holds and hands the parsed answer to the
 * listener. Nothing is cached, because shouldDownloadData always asks for a download. Only a 200
 * with a parseable, non-empty body counts as finished. Every other outcome becomes onCallAborted,
 * with an error text taken from the JSON body, the parser or the status.
 */
package com.zenratra.keosklib.serverapi.payment;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Util;

import java.util.List;

/**
 * Gets the purchases and subscriptions the server holds for this device's session (registered
 * store receipts, promo and print subscription codes, purchases of attached App.IDs).
 *
 * 200 reaches the listener as finished; any other status as aborted with the error text.
 */
public class GetPurchasesApiCall extends AbstractGenericAPICall<GetPurchasesApiCall.GetPurchasesResponse> {

    private static final int SUCCESS = 200;

    public GetPurchasesApiCall(Context context) {
        super(context);
        // The url is fixed once, at construction, from the server base.
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/purchases");
    }

    @Override
    protected boolean shouldDownloadData() {
        // Always true, so every run sends the request and onResponseReceived never sees the cached
        // empty body.
        return true;
    }

    @Override
    protected void onResponseReceived(String result, int statusCode) {
        if (getGenericListener() == null) {
            // Without a listener the answer is not even parsed.
            return;
        }
        if (statusCode == SUCCESS) {
            GetPurchasesResponse response = null;
            String error = null;
            try {
                // Gson returns null for an empty body, which is reported as "empty answer".
                // Malformed JSON gives the parser's message instead.
                response = new Gson().fromJson(result, GetPurchasesResponse.class);
            } catch (JsonParseException e) {
                error = e.getLocalizedMessage();
            }
            if (response != null) {
                getGenericListener().onCallFinished(getUrlString(), response, statusCode);
            } else {
                getGenericListener().onCallAborted(getUrlString(), false, statusCode, error != null ? error : "empty answer");
            }
        } else {
            String error = Util.parseErrorJson(result);
            // The error text comes from the body; when parseErrorJson finds none, a 500 answer is
            // reported as "status 500".
            getGenericListener().onCallAborted(getUrlString(), false, statusCode, error != null ? error : "status " + statusCode);
        }
    }

    public static class GetPurchasesResponse {
        /**
         * Either list is null when its key is missing from the JSON.
         */
        private List<PurchaseItem> purchases;
        private List<Subscription> subscriptions;

        public List<PurchaseItem> getPurchases() {
            return purchases;
        }

        public List<Subscription> getSubscriptions() {
            return subscriptions;
        }
    }

    /**
     * A purchased issue; magazine_id is the magazine id of the cover lists.
     */
    public static class PurchaseItem {
        private String magazine_id;
        /**
         * int fields are 0 when their key is absent.
         */
        private int price_id;
        private String localized_price;
        private String transaction_id;

        public String getMagazine_id() {
            return magazine_id;
        }

        public int getPrice_id() {
            return price_id;
        }

        public String getLocalized_price() {
            return localized_price;
        }

        public String getTransaction_id() {
            return transaction_id;
        }
    }

    /**
     * A subscription; price_id is compared with the subscription_id of the magazine products.
     */
    public static class Subscription {
        private int id;
        private int price_id;
        private int quantity;
        private String type;

        public int getId() {
            return id;
        }

        public int getPrice_id() {
            return price_id;
        }

        public int getQuantity() {
            return quantity;
        }

        public String getType() {
            return type;
        }
    }
}
