/*
 * Lists the purchase options for one magazine as rows of a label and a price button. The order is
 * one row per product, then an optional print subscription (pak) row, then an optional promo-code
 * row. Product rows come from the store's product info results when any were received, otherwise
 * from the server's product list, and in that case they get no price button. Rows are addressed by
 * position only, since getItem and getItemId return null and 0. Presses start a purchase or open a
 * dialog through the base adapter and send tracking events chosen by the PurchaseSourceView,
 * ARCHIVE or SHOP.
 */
package com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.payment.PurchaseListAdapterAbstract;
import com.zenratra.keosklib.serverapi.pak.AbstractGenericPrintAboConnApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Log;

/**
 * Adapter for ListView to purchase a subscription, an issue or a generic pak abo
 */
public class PurchaseListAdapter extends PurchaseListAdapterAbstract {

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Computed once in the constructor, so a later purchase is not reflected until a new adapter
     * is built.
     */
    private final boolean mSubscriptionBought;
    /**
     * Also computed once, for the cover item's magazine id with a null first argument.
     */
    private final boolean mHasBeenBought;
    private final String mMagTitle;
    private final RightMenuAbstract.PurchaseSourceView mPurchaseSourceView;


    public PurchaseListAdapter(Context context,
                               final MagazineProductsApiCall.MagazineProductsResponse magazineProducts, final String magTitle, final RightMenuAbstract.PurchaseSourceView purchaseSourceView) {
        // The base gets no listener; the tracking listener is set right after, so the listener the
        // base adapter holds is the tracking one.
        super(context, magazineProducts, null);
        setListener(new PurchaseListenerTracking(purchaseSourceView));
        mPurchaseSourceView = purchaseSourceView;
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMagTitle = magTitle;
        mSubscriptionBought = DatabaseFacade.wasSubscriptionPurchased(context, magazineProducts);
        // Dereferences the cover item, so magazineProducts and its cover item must not be null.
        mHasBeenBought = DatabaseFacade.wasMagazinePurchased(null, context, magazineProducts.getCoverItem().getMagId());
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public int getCount() {
        // Example: three store results, a pak and a promo code give 5 rows, with products at 0 to
        // 2, the pak at 3 and the promo at 4. Without store results the server's product count is
        // used instead; with neither, the list is empty.
        int nrOfItems = 0;
        if (mProductInfoResults != null && mProductInfoResults.size() > 0) {
            nrOfItems = mProductInfoResults.size();
            if (hasPak()) nrOfItems++;

            if (hasPromoCode()) nrOfItems++;
        } else if (mMagazineProducts != null) {
            if (mMagazineProducts.getProducts() != null) {
                nrOfItems = mMagazineProducts.getProducts().size();
            }
            if (hasPak()) nrOfItems++;

            if (hasPromoCode()) nrOfItems++;
        }
        return nrOfItems;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private int getPakPosition() {
        // The pak row sits just before the promo row, or last when there is no promo row; -1 means
        // there is no pak row. Each call recomputes getCount.
        int pakpos = -1;
        if (hasPak() && !hasPromoCode()) {
            pakpos = getCount() - 1;
        } else if (hasPak() && hasPromoCode()) {
            pakpos = getCount() - 2;
        }
        return pakpos;
    }

    private int getPromoCodePosition() {
        int promoCodePos = -1;
        // The promo row is always last; -1 when there is none.
        if (hasPromoCode()) {
            promoCodePos = getCount() - 1;
        }
        return promoCodePos;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v;
        // Recycled rows are reused as they are, so every piece of row state below (visibility,
        // text, listener) must be set on each call.
        if (convertView == null) {
            v = mInflater.inflate(R.layout.menu_price_list_item, null);
        } else {
            v = convertView;
        }
        LinearLayout priceButtonLayout = (LinearLayout) v.findViewById(R.id.menu_price_layout);
        Button priceButton = (Button) v.findViewById(R.id.btn_price);
        TextView priceDescriptionTextView = (TextView) v.findViewById(R.id.txt_issue);
        // Reset because an earlier use of a recycled row may have hidden the button.
        priceButtonLayout.setVisibility(View.VISIBLE);

        // A pak position is shown as the print subscription row only when the external
        // subscription has a name and print subscriptions are enabled; otherwise that position
        // shows no price button.
        if (hasPak() && position == getPakPosition() && mMagazineProducts.getExtsub().getName() != null && AbstractGenericPrintAboConnApiCall.isPrintAboEnabled()) {
            priceDescriptionTextView.setText(R.string.print_abo_label);
            priceButton.setText(R.string.print_abo_button_label);
            priceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The extsub is checked again at press time; the dialog opens and the event is
                    // tracked only when it is set.
                    if (mMagazineProducts.getExtsub() != null) {
                        showPrintAboAlertDialog();
                        switch (mPurchaseSourceView) {
                            case ARCHIVE:
                                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ARCHIVE_PAK, null, 0);
                                break;
                            case SHOP:
                                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_PAK, null, 0);
                                break;
                        }
                    }
                }
            });
        } else if (hasPak() && position == getPakPosition()) {
            // A pak row that fails the conditions above gets empty text and no button, but it
            // still counts in getCount.
            priceDescriptionTextView.setText("");
            priceButtonLayout.setVisibility(View.GONE);
        } else if (hasPromoCode() && position == getPromoCodePosition()) {
            // Promo row presses open the promo code dialog and send the pak tracking events of the
            // source view.
            priceDescriptionTextView.setText(R.string.promo_code_activate);
            priceButton.setText(R.string.promo_code_button_label);
            priceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPromoCodeAlertDialog();
                    switch (mPurchaseSourceView) {
                        case ARCHIVE:
                            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ARCHIVE_PAK, null, 0);
                            break;
                        case SHOP:
                            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_PAK, null, 0);
                            break;
                    }
                }
            });
        } else {
            // The row index is used for both the server's product list and the store results, so
            // both must have more than position entries.
            if (mProductInfoResults != null && mProductInfoResults.size() > 0) {
                final MagazineProductsApiCall.MagazineProductItem magazineProductItem = mMagazineProducts.getProducts().get(position);
                AbstractPaymentService.ProductInfoResult productInfoResult_temp = mProductInfoResults.get(position);
                // Looks for the store result whose product id matches this row's server product.
                // The first match decides the label and whether the button is hidden, and ends the
                // loop. Each non-matching entry before it clears the label, so a row with no match
                // ends with an empty label and the price of the result at the same index.
                for (AbstractPaymentService.ProductInfoResult productInfoResult : mProductInfoResults) {
                    if (productInfoResult.productInfo.productID
                            .equals(magazineProductItem.getProduct_id())) {
                        productInfoResult_temp = productInfoResult;

                        // The label and the hiding only apply when the store returned a non-empty
                        // price.
                        if (productInfoResult.productInfo.price != null
                                && !"".equals(productInfoResult.productInfo.price)) {

                            // Both subscription types show the product name and hide the button
                            // once a subscription was bought. Any other type counts as a single
                            // issue and is hidden if this magazine was bought.
                            if (magazineProductItem.getType().equals("subscription") || magazineProductItem.getType().equals("autorenewable-subscription")) {
                                if (mSubscriptionBought) {
                                    priceButtonLayout.setVisibility(View.GONE);
                                }
                                priceDescriptionTextView.setText(magazineProductItem.getName());
                            } else {
                                priceDescriptionTextView.setText(R.string.one_issue);
                                if (mHasBeenBought) {
                                    priceButtonLayout.setVisibility(View.GONE);
                                }
                            }
                        }
                        break;
                    } else {
                        priceDescriptionTextView.setText("");
                    }
                }
                final AbstractPaymentService.ProductInfoResult productInfoResult = productInfoResult_temp;
                // Shows the price of the matched result, or of the result at this index when none
                // matched.
                priceButton.setText(productInfoResult.productInfo.price);
                priceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // At press time the store results are searched again by this row's product
                        // id. A purchase starts for each matching entry, using this row's
                        // subscription id and the cover's owner id.
                        for (int i = 0; i < mProductInfoResults.size(); i++) {
                            AbstractPaymentService.ProductInfoResult productInfoResultClick = mProductInfoResults.get(i);
                            if (productInfoResultClick.productInfo.productID
                                    .equals(mMagazineProducts.getProducts().get(position).getProduct_id())) {
                                // Only autorenewable-subscription is bought as SUBSCRIPTION; any
                                // other type, plain subscription included, is bought as
                                // SINGLE_ISSUE.
                                if (magazineProductItem.getType().equals("autorenewable-subscription")) {
                                    // if product is a subscription the start purchase
                                    Log.i(LOG_TAG,
                                            "start purchase for product id: "
                                                    + productInfoResultClick.productInfo.productID
                                                    + " and magazine id:"
                                                    + productInfoResultClick.magazineID);
                                    startPurchase(mContext, productInfoResultClick.magazineID, productInfoResultClick.externalMagazineID,
                                            productInfoResultClick.productInfo.productID, mMagTitle, magazineProductItem.getSubscriptionId(), mMagazineProducts.getCoverItem().getOwnerId(), Constants.PurchaseType.SUBSCRIPTION);
                                    // Tracking follows the source view; sources other than ARCHIVE
                                    // and SHOP send no event.
                                    switch (mPurchaseSourceView) {
                                        case ARCHIVE:
                                            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ARCHIVE_SUBSCRIPTION, null, 0);
                                            break;
                                        case SHOP:
                                            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_SUBSCRIPTION, null, 0);
                                            break;
                                    }
                                } else {
                                    //if product is a issue then start purchase
                                    Log.i(LOG_TAG,
                                            "start purchase for product id: "
                                                    + productInfoResultClick.productInfo.productID
                                                    + " and magazine id:"
                                                    + productInfoResultClick.magazineID);
                                    startPurchase(mContext, productInfoResultClick.magazineID, productInfoResultClick.externalMagazineID,
                                            productInfoResultClick.productInfo.productID, mMagTitle, magazineProductItem.getSubscriptionId(), mMagazineProducts.getCoverItem().getOwnerId(), Constants.PurchaseType.SINGLE_ISSUE);

                                    switch (mPurchaseSourceView) {
                                        case ARCHIVE:
                                            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ARCHIVE_PURCHASE, null, 0);
                                            break;
                                        case SHOP:
                                            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_PURCHASE, null, 0);
                                            break;
                                    }
                                }
                            }
                        }
                    }
                });
            } else {
                // Without store results, product rows show no price button.
                priceButtonLayout.setVisibility(View.GONE);
            }
        }


        return v;
    }

    /**
     * These three hooks map the send, success and error stages of print subscription validation to
     * the matching tracking event for the current source view.
     */
    @Override
    protected void onPrintAboValidationSend() {
        switch (mPurchaseSourceView) {
            case ARCHIVE:
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ARCHIVE_PAK_SEND, null, 0);
                break;
            case SHOP:
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_PAK_SEND, null, 0);
                break;
        }
    }

    @Override
    protected void onPrintAboValidationSuccess() {
        switch (mPurchaseSourceView) {
            case ARCHIVE:
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ARCHIVE_PAK_SUCCESS, null, 0);
                break;
            case SHOP:
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_PAK_SUCCESS, null, 0);
                break;
        }
    }

    @Override
    protected void onPrintAboValidationError() {
        switch (mPurchaseSourceView) {
            case ARCHIVE:
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ARCHIVE_PAK_ERROR, null, 0);
                break;
            case SHOP:
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_PAK_ERROR, null, 0);
                break;
        }
    }

    /**
     * Listener handed to the base adapter in the constructor. The product-received callbacks do
     * nothing; a successful purchase only sends the source view's purchase success event, and
     * priceID is not used.
     */
    private class PurchaseListenerTracking implements PurchaseListener {

        /**
         * Kept as its own copy because the constructor creates this listener before the adapter's
         * field of the same name is assigned.
         */
        private final RightMenuAbstract.PurchaseSourceView mPurchaseSourceView;

        public PurchaseListenerTracking(final RightMenuAbstract.PurchaseSourceView purchaseSourceView) {
            mPurchaseSourceView = purchaseSourceView;
        }

        @Override
        public void onProductsReceivedFailed() {

        }

        @Override
        public void onProductsReceivedSucces() {

        }

        @Override
        public void onPurchaseSuccess(final int priceID) {
            switch (mPurchaseSourceView) {
                case ARCHIVE:
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ARCHIVE_PURCHASE_SUCCESS, null, 0);
                    break;
                case SHOP:
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_PURCHASE_SUCCESS, null, 0);
                    break;
            }

        }
    }
}
