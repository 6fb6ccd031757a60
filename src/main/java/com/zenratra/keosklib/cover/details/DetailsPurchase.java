/*
 * Drives the purchase side of an issue's details screen, which sits inside a ViewFlipper. For
 * issues that are free or already bought it shows a download, stop or unload button, and for
 * issues on sale it shows price buttons for a single issue, subscriptions, a print subscription
 * link (PAK) and promo codes. The constructor resets the layout to its loading state and sets up
 * the download button. setMagazineProducts then wraps the product response in a
 * PurchaseListAdapterAbstract whose listener calls initView once localized prices arrive. initView
 * reads local purchases and subscriptions through DatabaseFacade to decide what to hide, fills the
 * buttons from the adapter's product info, and wires flips between the price view and an inflated
 * subscription list, with clicks handing purchases and dialogs to the adapter and reporting events
 * to TrackingManager.
 */
package com.zenratra.keosklib.cover.details;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.coverflow.AnimationFactory;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.payment.AbstractPaymentService;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.payment.PurchaseListAdapterAbstract;
import com.zenratra.keosklib.serverapi.pak.AbstractGenericPrintAboConnApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;

/**
 * Builds Details buy view
 */
public class DetailsPurchase implements AnimationFactory.FlipTransitionInterface {

    /**
     * Duration passed to AnimationFactory.flipTransition on every flip of the container.
     */
    private final static int ANIMATION_TIME = 400;
    /**
     * Height of each generated subscription button in dp. createSubsButtons scales it by the
     * screen's horizontal dpi over DENSITY_DEFAULT (160), so at 320 xdpi it becomes round(48 * 320
     * / 160) = 96 pixels.
     */
    private static final int BUTTONS_HEIGHT = 48;
    /**
     * Stays null until setDownloadButton handles a free or bought issue, so onDownloadFinished and
     * setButtonInvisible look the button up themselves when it is still null.
     */
    private Button mDownloadButton;
    private Context mContext;
    private CoverItem mCoverItem;
    private MagazineProductsApiCall.MagazineProductsResponse mMagazineProducts;
    private PurchaseListAdapterAbstract mListAdapterAbstract;
    /**
     * The constructor sets this so the first initView that has products strips old subscription
     * rows from mSubsLayout. It is cleared after that single pass and nothing in this class sets
     * it again.
     */
    private boolean mShouldResetData = false;
    /**
     * Subscription list inside the layout inflated by the latest initView call. createSubsButtons
     * rows are appended here, and onFlipFinished hides it.
     */
    private LinearLayout mSubsLayout;
    private final View.OnClickListener mDownloadButtonClickListener;
    private final DownloadInterface mDownloadDatabase;
    /**
     * True when a locally stored subscription matches the subscription id of a subscription
     * product, which suppresses every subscription button. Each initView recomputes it.
     */
    private boolean mHideAboButton;
    /**
     * True when a local purchase carries this issue's magazine id. It switches the single issue
     * button to download mode and suppresses the price and promo buttons.
     */
    private boolean mHideSingleIssue;
    /**
     * Magazine ids with running downloads, held by reference from the caller. The stop label shows
     * when the issue's id is in it.
     */
    private ArrayList<String> mDownloadInProgress;

    /**
     * Flipper holding the price view and the stub that receives the subscription list; every view
     * lookup in this class goes through it.
     */
    private final ViewFlipper mFlipContainer;


    /**
     * Starts on child 0 with both hide flags cleared, and resets the buttons to loading before
     * setDownloadButton runs. A free issue therefore gets its download state, while an issue on
     * sale keeps the loading text until products arrive.
     */
    public DetailsPurchase(Context context, View.OnClickListener downloadButtonClickListener, CoverItem coverItem, ViewFlipper flipContainerLayout, ArrayList<String> downloadInProgress) {
        mCoverItem = coverItem;
        mDownloadButtonClickListener = downloadButtonClickListener;
        mContext = context;
        mShouldResetData = true;
        mHideAboButton = false;
        mHideSingleIssue = false;
        // Download DAO used by setDownloadButton to check whether the issue is already stored for
        // the active user.
        this.mDownloadDatabase = DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(context);
        this.mDownloadInProgress = downloadInProgress;
        mFlipContainer = flipContainerLayout;
        if (mFlipContainer.getDisplayedChild() != 0)
            mFlipContainer.setDisplayedChild(0);
        resetView();
        setDownloadButton();
    }


    /**
     * Stores the response and builds a new adapter for it. The adapter's listener runs initView on
     * success and the no products state on failure, so the view is redrawn whenever prices come
     * in.
     */
    public void setMagazineProducts(MagazineProductsApiCall.MagazineProductsResponse magazineProducts) {
        mMagazineProducts = magazineProducts;

        PurchaseListAdapterAbstract.PurchaseListener listener = new PurchaseListAdapterAbstract.PurchaseListener() {

            @Override
            public void onProductsReceivedSucces() {
                initView();
            }

            @Override
            public void onProductsReceivedFailed() {
                // When fetching products fails, the loading animation stops and an issue for sale
                // that is not owned shows the disabled "no products" text; the others keep their
                // download button.
                Util.stopLoadingAnimation();

                if (mCoverItem.isForSale() && !mHideSingleIssue) {
                    setButtonInvisible();
                }
            }

            @Override
            public void onPurchaseSuccess(int priceID) {
                // Only a tracking event with the price id is sent here; the buttons are not
                // redrawn by this callback.
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_PURCHASE_SUCCESS, null, priceID);
            }

        };

        // The adapter serves only as a payment helper here (product info, starting purchases, PAK
        // and promo dialogs), so its list methods return null or 0.
        mListAdapterAbstract = new PurchaseListAdapterAbstract(mContext, mMagazineProducts, listener) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            // The PAK validation callbacks only forward tracking events.
            @Override
            protected void onPrintAboValidationSend() {
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_PAK_SEND, null, 0);
            }

            @Override
            protected void onPrintAboValidationSuccess() {
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_PAK_SUCCESS, null, 0);
            }

            @Override
            protected void onPrintAboValidationError() {
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_PAK_ERROR, null, 0);
            }

        };

        // start init view only if there is data
        if (magazineProducts != null && mListAdapterAbstract.getProductInfo() == null
                && (magazineProducts.getExtsub() != null || magazineProducts.getPromoCode() != null)) {
            // Draws the PAK or promo buttons right away when the response has either of them and
            // no product info exists yet. If the adapter later reports success, the listener runs
            // initView again with prices.
            initView();
        }
    }

    /**
     * Replaces the item without touching the views; refreshButtons redraws for it.
     */
    public void setCoverItem(CoverItem coverItem){
        this.mCoverItem = coverItem;
    }

    /**
     * Swaps the list consulted for the stop label. The button text changes only on the next
     * setDownloadButton call.
     */
    public void setDownloadInProgressList(ArrayList<String> downloadInProgress) {
        this.mDownloadInProgress = downloadInProgress;
    }


    /**
     * Acts only when the issue is free or already bought. The label is stop when the id is in the
     * in-progress list, unload when the download table has rows for the active user and this
     * issue, and download otherwise. Issues on sale that are not owned are left to initView.
     */
    private void setDownloadButton() {
        if (!mCoverItem.isForSale() || mHideSingleIssue) {
            this.mDownloadButton = (Button) mFlipContainer.findViewById(R.id.details_purchase_single_issue_button);
            if (mDownloadButtonClickListener != null) {
                mDownloadButton.setOnClickListener(mDownloadButtonClickListener);
            }
            if (mDownloadInProgress != null && mDownloadInProgress.contains(mCoverItem.getMagId())) {
                mDownloadButton.setText(R.string.stop_btn);
            }
            // already downloaded: offer to unload
            else if (mDownloadDatabase.select(DatabaseFacade.getActiveUserID(mContext), mCoverItem.getMagId()).size() != 0) {
                mDownloadButton.setText(R.string.unload_btn);
            } else {
                // The Handler posts to the current thread's looper, so the download label is
                // applied after the running code returns and overrides any text set later in the
                // same pass.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    public void run() {
                        mDownloadButton.setText(R.string.download_btn);
                    }
                });
            }

            // Size and visibility are applied after any of the three labels.
            mDownloadButton.setTextSize(16);
            mDownloadButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the unload label once a download completes, resolving the button first if
     * setDownloadButton never did.
     */
    public void onDownloadFinished() {
        if (mDownloadButton == null) {
            this.mDownloadButton = (Button) mFlipContainer.findViewById(R.id.details_purchase_single_issue_button);
        }
        mDownloadButton.setText(R.string.unload_btn);
    }

    /**
     * Order matters: initView's resetView can put the loading text on the shared single issue
     * button, and setDownloadButton then overwrites it for free or bought issues.
     */
    public void refreshButtons() {
        initView();
        setDownloadButton();
    }

    /**
     * The button stays visible; it only gets the no products text and stops taking clicks.
     */
    public void setButtonInvisible() {
        if (mDownloadButton == null) {
            this.mDownloadButton = (Button) mFlipContainer.findViewById(R.id.details_purchase_single_issue_button);
        }
        mDownloadButton.setText(R.string.no_products);
        mDownloadButton.setClickable(false);
    }

    /*
     * Resets the purchase buttons to their loading state and hides the
     * subscription, PAK and promo code containers
     */
    private void resetView() {
        // Stops any loading animation still running before the buttons return to their loading
        // state.
        Util.stopLoadingAnimation();

        RelativeLayout flipContainerLayout = (RelativeLayout) mFlipContainer.findViewById(R.id.details_view_right_layout);

        LinearLayout topPromoCodeLayout = (LinearLayout) flipContainerLayout.findViewById(R.id.details_view_promo_first_container);
        LinearLayout bottomPromoCodeLayout = (LinearLayout) flipContainerLayout.findViewById(R.id.details_view_promo_seccond_container);
        LinearLayout pricesButtonsLayout = (LinearLayout) flipContainerLayout.findViewById(R.id.details_prices_container);


        Button singleIssueButton = (Button) flipContainerLayout.findViewById(R.id.details_purchase_single_issue_button);
        TextView singleIssueLabel = (TextView) flipContainerLayout.findViewById(R.id.details_view_single_issue_label);

        LinearLayout subsViewLayout = (LinearLayout) pricesButtonsLayout.findViewById(R.id.details_view_subscription_container);
        LinearLayout pakViewLayout = (LinearLayout) pricesButtonsLayout.findViewById(R.id.details_view_pak_container);


        // The single issue button shows the loading text with an empty label until initView or
        // setDownloadButton fills them.
        singleIssueButton.setText(R.string.loading);
        singleIssueLabel.setText("");
        subsViewLayout.setVisibility(View.GONE);
        pakViewLayout.setVisibility(View.GONE);


        topPromoCodeLayout.setVisibility(View.GONE);
        bottomPromoCodeLayout.setVisibility(View.GONE);

    }

    /**
     * initialize view buttons
     */
    public void initView() {
        // With the all free provider the loading reset is skipped, so labels already set stay in
        // place.
        if (AppConfig.getInstance().getPaymentProvider() != Constants.PaymentProvider.ALL_FREE)
            resetView();
        // Both hide flags are recomputed from local data on each call, so a purchase stored since
        // the last call takes effect.
        mHideSingleIssue = false;
        mHideAboButton = false;

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        // A new subscription layout is inflated on every call. It reaches the screen only when
        // this call's subscription button listener adds it to the stub.
        final FrameLayout parentLayout = (FrameLayout) layoutInflater.inflate(R.layout.details_purchase_layout, null);
        parentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final RelativeLayout flipContainerLayout = (RelativeLayout) mFlipContainer.findViewById(R.id.details_view_right_layout);
        LinearLayout pricesButtonsLayout = (LinearLayout) flipContainerLayout.findViewById(R.id.details_prices_container);
        final FrameLayout stubLayout = (FrameLayout) mFlipContainer.findViewById(R.id.stub_import);


        //for subscriptions
        mSubsLayout = (LinearLayout) parentLayout.findViewById(R.id.details_view_abo_layout);
        LinearLayout pakLayout = (LinearLayout) pricesButtonsLayout.findViewById(R.id.details_view_pak_container);
        LinearLayout subsViewLayout = (LinearLayout) pricesButtonsLayout.findViewById(R.id.details_view_subscription_container);
        Button subsBackButton = (Button) parentLayout.findViewById(R.id.details_view_abo_backButton);

        LinearLayout singleIssueContainer = (LinearLayout) flipContainerLayout.findViewById(R.id.details_view_single_issue_container);
        Button singleIssueButton = (Button) flipContainerLayout.findViewById(R.id.details_purchase_single_issue_button);
        singleIssueButton.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));

        TextView singleIssueLabel = (TextView) flipContainerLayout.findViewById(R.id.details_view_single_issue_label);

        java.util.List<database.Purchase> purchasesArray = null;
        java.util.List<database.Subscription> subscriptionsArray = null;

        // A local purchase whose magazine id equals this issue's id marks the issue as owned.
        purchasesArray = DatabaseFacade.getPurchases(null, mContext);
        for (database.Purchase purchaseItem : purchasesArray) {
            if (mCoverItem.getMagId().equals(purchaseItem.getMagID())) {
                mHideSingleIssue = true;
            }
        }
        // When there is no product response, this whole block is skipped and only the no products
        // check at the end applies.
        if (mMagazineProducts != null) {
            singleIssueButton.setClickable(true);
            // if we don't have localized Prices
            if (mMagazineProducts.getProducts() == null || mListAdapterAbstract.getProductInfo() == null) {
                // Without localized prices, an issue on sale hides its single issue and
                // subscription rows, while a free issue keeps its row for the download button.
                if (mCoverItem.isForSale()) {
                    singleIssueContainer.setVisibility(View.GONE);
                    subsViewLayout.setVisibility(View.GONE);
                }
            } else {
                //if we have an subscriptions
                subscriptionsArray = DatabaseFacade.getSubscriptions(mContext);
                // Any stored subscription whose price id equals the subscription id of a
                // subscription or autorenewable product hides all subscription buttons.
                for (database.Subscription subs : subscriptionsArray) {
                    for (MagazineProductsApiCall.MagazineProductItem product : mMagazineProducts.getProducts()) {
                        if (((product.getType().equals("subscription") || product.getType().equals("autorenewable-subscription")) && product.getSubscriptionId() == subs.getPriceID().intValue())) {
                            mHideAboButton = true;
                        }
                    }
                }

                // The list's back button registers this object for onFlipFinished, flips the
                // container to child 1 from right to left, and shows the price layout again.
                subsBackButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnimationFactory.setFlipTransitionInterface(DetailsPurchase.this);
                        mFlipContainer.setDisplayedChild(1);
                        AnimationFactory.flipTransition(mFlipContainer, AnimationFactory.FlipDirection.RIGHT_LEFT, ANIMATION_TIME);
                        flipContainerLayout.setVisibility(View.VISIBLE);
                    }
                });
            }

            // An owned issue shows its row with an empty label and gets the download button
            // instead of a price.
            if (mHideSingleIssue) {
                singleIssueLabel.setText("");
                singleIssueContainer.setVisibility(View.VISIBLE);
                setDownloadButton();
            }

            //remove all old subs if we changes something
            if (mShouldResetData) {
                // Removes rows from the end until one child remains, the row the layout was
                // inflated with.
                while (mSubsLayout.getChildCount() != 1) {
                    mSubsLayout.removeViewAt(mSubsLayout.getChildCount() - 1);
                }
                mShouldResetData = false;
            }

            //check for updates on  subscriptions or Single purchase
            ArrayList<AbstractPaymentService.ProductInfoResult> productInfoResults = mListAdapterAbstract.getProductInfo();
            // Without product info, the price buttons keep the state set above.
            if (productInfoResults != null && productInfoResults.size() > 0) {

                Button subsButton = (Button) subsViewLayout.findViewById(R.id.details_purchase_subscription_button);
                subsButton.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));

                TextView textViewSubsConnectios = (TextView) subsViewLayout.findViewById(R.id.details_view_subscription_label);

                // Only the first priced subscription sets the summary button's price and label,
                // but every priced subscription adds a row to the list.
                boolean subsLabelPriceSet = false;
                boolean typeSubscription;
                boolean typeAutoRenewabaleSubscription;
                // Each product is matched to its product info by product id, and entries with a
                // null or empty price are skipped. For example, a priced subscription and a priced
                // single issue give one subscription row plus the issue price on the single issue
                // button.
                for (MagazineProductsApiCall.MagazineProductItem magazineProductItem : mMagazineProducts.getProducts()) {
                    for (AbstractPaymentService.ProductInfoResult productInfoResult : productInfoResults) {
                        if (productInfoResult.productInfo.productID.equals(magazineProductItem.getProduct_id())) {
                            if (productInfoResult.productInfo.price == null || "".equals(productInfoResult.productInfo.price))
                                continue;

                            typeSubscription = magazineProductItem.getType().equals("subscription");
                            typeAutoRenewabaleSubscription = magazineProductItem.getType().equals("autorenewable-subscription");
                            // is subscription
                            if ((typeSubscription || typeAutoRenewabaleSubscription) && !mHideAboButton) {
                                if (!subsLabelPriceSet) {
                                    subsButton.setText(productInfoResult.productInfo.price);
                                    textViewSubsConnectios.setText(R.string.abo);
                                    subsLabelPriceSet = true;
                                }
                                subsViewLayout.setVisibility(View.VISIBLE);
                                mSubsLayout.addView(createSubsButtons(magazineProductItem, productInfoResult));

                            } else if (!typeSubscription && !typeAutoRenewabaleSubscription && !mHideSingleIssue) {
                                // Any priced product that is not a subscription fills the single
                                // issue button; if several match, the last one's price remains.
                                singleIssueContainer.setVisibility(View.VISIBLE);
                                singleIssueButton.setVisibility(View.VISIBLE);
                                singleIssueLabel.setText(R.string.one_issue);
                                singleIssueButton.setText(productInfoResult.productInfo.price);
                            }
                        }
                    }
                }
                if (!mHideSingleIssue) {
                    singleIssueButton.setTextSize(18);
                    singleIssueButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // A click buys the first product in the response and finds its product
                            // info by id. If no info matches, no purchase starts and nothing is
                            // tracked.
                            MagazineProductsApiCall.MagazineProductItem magazineProduct = mMagazineProducts.getProducts().get(0);
                            String productId = magazineProduct.getProduct_id();
                            for (AbstractPaymentService.ProductInfoResult productInfoResult : productInfoResults) {
                                if (productInfoResult.productInfo.productID.equals(productId)) {
                                    mListAdapterAbstract.startPurchase(mContext, productInfoResult.magazineID,
                                            mCoverItem.getMagazineExternalId(),
                                            productInfoResult.productInfo.productID,
                                            mCoverItem.getTitle(), magazineProduct.getSubscriptionId(),
                                            mCoverItem.getOwnerId(), Constants.PurchaseType.SINGLE_ISSUE);
                                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_PURCHASE, null, 0);
                                }
                            }

                        }
                    });
                }

                // The first click attaches this call's inflated list to the stub; later clicks
                // find it already has a parent and reuse it.
                subsButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (parentLayout.getParent() == null) {
                            stubLayout.addView(parentLayout);
                        }
                        stubLayout.setVisibility(View.VISIBLE);
                        //change the view displayed on FlipContainer
                        mFlipContainer.setDisplayedChild(0);
                        AnimationFactory.flipTransition(mFlipContainer, AnimationFactory.FlipDirection.RIGHT_LEFT, ANIMATION_TIME);
                        // The price layout is hidden while the subscription list is shown.
                        flipContainerLayout.setVisibility(View.INVISIBLE);
                        mSubsLayout.setVisibility(View.VISIBLE);
                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_VIEW_SUBSCRIPTIONS, null, 0);
                    }
                });

            }
            // setup buttons for PAK
            //and if PAK is allowed
            if (mMagazineProducts.getExtsub() != null && mMagazineProducts.getExtsub().getName() != null && AbstractGenericPrintAboConnApiCall.isPrintAboEnabled()) {

                // The PAK row appears only when the response has a named external subscription and
                // print subscriptions are enabled.
                Button printAboConnectionButton = (Button) pakLayout.findViewById(R.id.details_purchase_pak_button);
                printAboConnectionButton.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));

                TextView textViewAboConnection = (TextView) pakLayout.findViewById(R.id.details_view_pak_label);

                pakLayout.setVisibility(View.VISIBLE);
                textViewAboConnection.setText(R.string.print_abo_label);
                printAboConnectionButton.setText(mContext.getString(R.string.print_abo_button_label));
                printAboConnectionButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The click does nothing if extsub is null by then.
                        if (mMagazineProducts.getExtsub() != null) {
                            mListAdapterAbstract.showPrintAboAlertDialog();
                            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_PAK, null, 0);
                        }
                    }
                });

                pakLayout.setVisibility(View.VISIBLE);
            }
        }

        // Owned issues get no promo buttons.
        if (mListAdapterAbstract != null && !mHideSingleIssue) {
            //if PAK and subs are available we show promo on top
            if (subsViewLayout.getVisibility() == View.VISIBLE && pakLayout.getVisibility() == View.VISIBLE && mListAdapterAbstract.hasPromoCode()) {
                // The top slot copies the PAK button's width; getWidth returns 0 if that button
                // has not been laid out yet.
                LinearLayout topPromoCodeLayout = (LinearLayout) flipContainerLayout.findViewById(R.id.details_view_promo_first_container);
                TextView topPromoCodeTextView = (TextView) topPromoCodeLayout.findViewById(R.id.details_view_promo_first_label);
                Button topPromoCodeButton = (Button) topPromoCodeLayout.findViewById(R.id.details_purchase_promo_first_button);
                Button pakPromoButton = (Button) pakLayout.findViewById(R.id.details_purchase_pak_button);
                topPromoCodeButton.setWidth(pakPromoButton.getWidth());
                topPromoCodeButton.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));
                topPromoCodeTextView.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));
                topPromoCodeTextView.setText(mMagazineProducts.getPromoCode().getHeadline());
                topPromoCodeButton.setText(mMagazineProducts.getPromoCode().getButtonLabel());

                topPromoCodeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mListAdapterAbstract.showPromoCodeAlertDialog();
                    }
                });
                topPromoCodeLayout.setVisibility(View.VISIBLE);
            }
            //if there is no promocode on top, show promo on bottom
            else if (mListAdapterAbstract.hasPromoCode()) {
                // The bottom slot uses fixed English text instead of the headline and label from
                // the response.
                LinearLayout bottomPromoCodeLayout = (LinearLayout) flipContainerLayout.findViewById(R.id.details_view_promo_seccond_container);
                TextView bottomPromoCodeTextView = (TextView) bottomPromoCodeLayout.findViewById(R.id.details_view_promo_seccond_label);
                Button bottomPromoCodeButton = (Button) bottomPromoCodeLayout.findViewById(R.id.details_purchase_promo_seccond_button);
                bottomPromoCodeTextView.setText("Promo Code");
                bottomPromoCodeButton.setText("Activate");

                bottomPromoCodeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        mListAdapterAbstract.showPromoCodeAlertDialog();
                    }
                });
                bottomPromoCodeLayout.setVisibility(View.VISIBLE);
            }
        }

        //an issue for sale without any magazine products gets a disabled "no products" button
        if (mMagazineProducts == null && mCoverItem.isForSale() && !mHideSingleIssue) {
            setButtonInvisible();
        }

    }

    /**
     * Only the back button path in this class registers this object, so this runs after that flip
     * and hides the subscription list.
     */
    @Override
    public void onFlipFinished() {
        mSubsLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds one row with the product name on the left and a price button on the right, and stores
     * the product info in the button's tag. On click, the tag's product id is looked up among the
     * products, and a purchase starts only for autorenewable subscriptions, so plain subscription
     * rows start nothing.
     */
    public RelativeLayout createSubsButtons(final MagazineProductsApiCall.MagazineProductItem magazineProductItem, final AbstractPaymentService.ProductInfoResult productInfoResult) {

        View.OnClickListener subsOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the same product info passed in, read back from the clicked view.
                AbstractPaymentService.ProductInfoResult productInfoResult = (AbstractPaymentService.ProductInfoResult) v.getTag();
                for (MagazineProductsApiCall.MagazineProductItem prodItem : mMagazineProducts.getProducts()) {
                    if (productInfoResult.productInfo.productID.equals(prodItem.getProduct_id())) {
                        if (prodItem.getType().equals("autorenewable-subscription")) {
                            mListAdapterAbstract.startPurchase(mContext, productInfoResult.magazineID,
                                    mCoverItem.getMagazineExternalId(),
                                    productInfoResult.productInfo.productID,
                                    mCoverItem.getTitle(), prodItem.getSubscriptionId(),
                                    mCoverItem.getOwnerId(), Constants.PurchaseType.SUBSCRIPTION);
                            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_SUBSCRIPTION, null, 0);
                        }
                    }
                }
            }
        };

        RelativeLayout buttonLayout = new RelativeLayout(mContext);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        buttonLayout.setPadding(10, 5, 10, 5);

        // Converts BUTTONS_HEIGHT to pixels using the horizontal dpi.
        int buttonPx = Math.round(BUTTONS_HEIGHT * (mContext.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));

        TextView textView = new TextView(mContext);
        textView.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));
        textView.setTextSize(19);
        textView.setSingleLine(true);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setText(magazineProductItem.getName());

        final Button subscriptionButton = new Button(mContext);
        subscriptionButton.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));
        subscriptionButton.setTextSize(18);
        subscriptionButton.setText(productInfoResult.productInfo.price);
        subscriptionButton.setTag(productInfoResult);
        subscriptionButton.setHeight(buttonPx);

        subscriptionButton.setGravity(Gravity.CENTER_VERTICAL);
        subscriptionButton.setBackgroundResource(R.drawable.button_black_only_state_change);
        subscriptionButton.setTextColor(Color.WHITE);
        subscriptionButton.setPadding(10, 0, 10, 0);
        // The id lets the text's layout rules anchor to the button. Each row is its own
        // RelativeLayout, so the repeated id only has to be unique within the row.
        subscriptionButton.setId(1212);

        subscriptionButton.setOnClickListener(subsOnClickListener);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textParams.addRule(RelativeLayout.LEFT_OF, subscriptionButton.getId());
        textParams.addRule(RelativeLayout.ALIGN_BASELINE, subscriptionButton.getId());

        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        // The text goes in first with rules that name the button's id; RelativeLayout resolves
        // them when it lays out both children.
        buttonLayout.addView(textView, textParams);
        buttonLayout.addView(subscriptionButton, buttonParams);

        return buttonLayout;
    }
}
