/*
 * Fetches a magazine's products and, from onResponseReceived, always hands the listener a
 * MagazineProductsResponse through onCallFinished. On failure the response carries only an error
 * text instead of products. The CoverItem given at construction builds the url and is attached to
 * every response, so the listener knows which magazine an answer is for. Every run sends the
 * request, because nothing is cached.
 */
package com.zenratra.keosklib.serverapi.payment;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.util.List;

/**
 * Gets the products of a magazine: the store products (single issue, subscriptions), the print
 * subscription (extsub) and the promo code offer. Prices are not part of the answer, they come from
 * the store.
 *
 * Every answer reaches the listener as finished; an answer that is not 200 carries the error text
 * in {@link MagazineProductsResponse#getError()}.
 */
public class MagazineProductsApiCall extends AbstractGenericAPICall<MagazineProductsApiCall.MagazineProductsResponse> {

    private static final String LOG_TAG = MagazineProductsApiCall.class.getSimpleName();
    private static final int SUCCESS = 200;

    /**
     * Used for the url and the log line, and attached to every response.
     */
    private final CoverItem mCoverItem;

    public MagazineProductsApiCall(Context context, CoverItem coverItem) {
        super(context);
        mCoverItem = coverItem;
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/magazines/" + coverItem.getMagazineExternalId() + "/products");
    }

    @Override
    protected boolean shouldDownloadData() {
        // Always true, so products are fetched fresh on every run.
        return true;
    }

    @Override
    protected void onResponseReceived(String result, int statusCode) {
        MagazineProductsResponse response = null;
        String error = null;

        if (statusCode == SUCCESS) {
            // Only a 200 is parsed; other statuses take their error text from the body.
            try {
                response = new Gson().fromJson(result, MagazineProductsResponse.class);
            } catch (JsonParseException e) {
                Log.w(LOG_TAG, "could not parse the products of " + mCoverItem.getMagazineExternalId(), e);
                error = e.getLocalizedMessage();
            }
        } else {
            error = Util.parseErrorJson(result);
        }

        // A null response covers a failed parse, an empty 200 body (Gson returns null) and every
        // non-200. Example: an empty 200 gives error "status 200" with null products; a 404
        // without a readable error gives "status 404".
        if (response == null) {
            response = new MagazineProductsResponse();
            response.error = error != null ? error : "status " + statusCode;
        }
        // Attached after parsing on both paths. Because the field is transient, Gson neither reads
        // nor writes it.
        response.coverItem = mCoverItem;

        if (getGenericListener() != null) {
            // The status is passed unchanged, so the listener can check it together with getError.
            getGenericListener().onCallFinished(getUrlString(), response, statusCode);
        }
    }

    /**
     * The products answer; field names are the JSON keys.
     */
    public static class MagazineProductsResponse {
        private List<MagazineProductItem> products;
        private MagazineProductExtsub extsub;
        private MagazineProductPromoCode promo_code;
        /**
         * Filled from the JSON "error" key on a 200, or by onResponseReceived on failure. null
         * means no error was reported.
         */
        private String error;
        // the magazine the products were asked for, not part of the JSON
        private transient CoverItem coverItem;

        /**
         * Public no-argument constructor, used by onResponseReceived to build the error-only
         * response.
         */
        public MagazineProductsResponse() {
        }

        public List<MagazineProductItem> getProducts() {
            return products;
        }

        public MagazineProductExtsub getExtsub() {
            return extsub;
        }

        /**
         * The only setter, so the print offer is the one part callers can replace after parsing.
         */
        public void setExtsub(MagazineProductExtsub extsub) {
            this.extsub = extsub;
        }

        public MagazineProductPromoCode getPromoCode() {
            return promo_code;
        }

        public String getError() {
            return error;
        }

        public CoverItem getCoverItem() {
            return coverItem;
        }
    }

    /**
     * A store product. type is "subscription", "autorenewable-subscription" or anything else for a
     * single issue; subscription_id is the price id of a subscription.
     */
    public static class MagazineProductItem {
        private String product_id;
        private String type;
        /**
         * 0 when the key is absent, as for a single issue; for a subscription it holds the price
         * id that is compared with the subscriptions' price_id.
         */
        private int subscription_id;
        private String name;

        public String getProduct_id() {
            return product_id;
        }

        public String getType() {
            return type;
        }

        public int getSubscriptionId() {
            return subscription_id;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * A print subscription (PAK) offer; also the elements of the provider list of
     * {@link com.zenratra.keosklib.serverapi.pak.PrintAboConnectionListProviders}.
     */
    public static class MagazineProductExtsub {
        /**
         * Each field is named after its JSON key and is null when that key is missing.
         */
        private String name;
        private String headline;
        private String description;
        private String button_label;
        private String button_label_text;
        private String web_button;
        private String web_button_label;
        private String web_button_url;
        private String web_description;
        private String code_name;
        private String code_param_name;
        private String provider_name;
        private String provider_id;

        public String getName() {
            return name;
        }

        public String getHeadline() {
            return headline;
        }

        public String getDescription() {
            return description;
        }

        public String getButtonLabel() {
            return button_label;
        }

        public String getButtonLabelText() {
            return button_label_text;
        }

        public String getWebButton() {
            return web_button;
        }

        public String getWebButtonLabel() {
            return web_button_label;
        }

        public String getWebButtonUrl() {
            return web_button_url;
        }

        public String getWebDescription() {
            return web_description;
        }

        public String getCodeName() {
            return code_name;
        }

        public String getCodeParamName() {
            return code_param_name;
        }

        public String getProviderName() {
            return provider_name;
        }

        public String getProviderId() {
            return provider_id;
        }
    }

    /**
     * The promo code offer of a magazine.
     */
    public static class MagazineProductPromoCode {
        /**
         * As for the extsub offer, each field is named after its JSON key and is null when that
         * key is absent.
         */
        private String headline;
        private String description;
        private String code_name;
        private String code_param_name;
        private String button_label;

        public String getHeadline() {
            return headline;
        }

        public String getDescription() {
            return description;
        }

        public String getCodeName() {
            return code_name;
        }

        public String getCodeParamName() {
            return code_param_name;
        }

        public String getButtonLabel() {
            return button_label;
        }
    }
}
