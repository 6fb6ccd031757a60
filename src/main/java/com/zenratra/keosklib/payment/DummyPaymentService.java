/*
 * Every request a store would answer ends here in a failure carrying the pay_no_store message, or
 * in an empty result. The only outcome that varies is the billing-support answer, which follows
 * AppConfig's isPakOnly flag.
 */
package com.zenratra.keosklib.payment;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.AppConfig;

import java.util.ArrayList;

/**
 * Payment service of apps without a store (PaymentProvider.NONE): nothing can be bought or
 * priced, but restore and synchronization take the server's purchases (print subscription and
 * promo codes, App.IDs). The purchase screens are usable only in print-subscription-only apps.
 */
public class DummyPaymentService extends AbstractPaymentService {

    private static final String STORE_NAME = "none";

    @Override
    protected String getStoreName() {
        return STORE_NAME;
    }

    @Override
    protected void getPaymentSystemUserID() {
        sendPaymentSystemUserIDFailed(getString(R.string.pay_no_store));
    }

    /**
     * Billing is reported as supported only when isPakOnly is true, which is what keeps the
     * purchase screens usable in those apps alone.
     */
    @Override
    protected void checkBillingSupported() {
        sendBillingSupported(AppConfig.getInstance().isPakOnly());
    }

    @Override
    protected void getProductInfo(ArrayList<ProductInfoQuery> productInfoQueries) {
        sendProductInfosFailed(getString(R.string.pay_no_store));
    }

    @Override
    protected void startPurchase(PurchaseRequest purchaseRequest) {
        sendPurchaseFailed(false, false, getString(R.string.pay_no_store));
    }

    /**
     * This is a success with an empty list, not a failure, so no store purchase ever joins the
     * server's purchases.
     */
    @Override
    protected void getStorePurchases(StorePurchasesListener listener) {
        listener.onStorePurchasesReceived(new ArrayList<StorePurchase>());
    }
}
