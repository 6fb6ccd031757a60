// Stand-in for Amazon In-App Purchasing (the Amazon Appstore SDK's PurchasingService and its listener responses), which no
// registry serves and which cannot be reached here. Answers come back on the main thread, as the SDK's do:
// a user id made from the package name, prices made from the product ids asked about, and UNPAID:
// every purchase ends FAILED and there are no receipts to restore. Only a test's own call to
// setAnswersPaidForTest(true) makes it sell; no class of the app calls it.
package billingstub.amazon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * In this stub a listener is passed with each call. In the Amazon SDK one listener is registered
 * through PurchasingService.registerListener, and the request methods return a RequestId.
 */
public class AmazonPurchasing {

    public enum RequestStatus {
        SUCCESSFUL, FAILED, ALREADY_PURCHASED
    }

    public interface ResponseListener<T> {
        void onResponse(T response);
    }

    public static class UserDataResponse {
        public RequestStatus status;
        public String userId;
    }

    public static class ProductDataResponse {
        public RequestStatus status;
        // sku -> localized price
        public Map<String, String> prices = new HashMap<String, String>();
    }

    public static class Receipt {
        public String receiptId;
        public String sku;
    }

    public static class PurchaseResponse {
        public RequestStatus status;
        public String userId;
        public Receipt receipt;
    }

    public static class PurchaseUpdatesResponse {
        public RequestStatus status;
        public String userId;
        public List<Receipt> receipts = new ArrayList<Receipt>();
    }

    private static AmazonPurchasing sInstance;
    private static boolean sAnswersPaid = false;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Receipt> mReceipts = new ArrayList<Receipt>();

    private AmazonPurchasing(Context context) {
        mContext = context;
    }

    public static synchronized AmazonPurchasing getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AmazonPurchasing(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return sInstance;
    }

    /**
     * For tests only: true lets purchases go through (and be restored), false (the default)
     * refuses them again and forgets what was bought.
     */
    public static synchronized void setAnswersPaidForTest(boolean paid) {
        sAnswersPaid = paid;
        if (!paid && sInstance != null) {
            synchronized (sInstance) {
                sInstance.mReceipts.clear();
            }
        }
    }

    public void getUserData(final ResponseListener<UserDataResponse> listener) {
        UserDataResponse response = new UserDataResponse();
        response.status = RequestStatus.SUCCESSFUL;
        response.userId = getUserId();
        post(listener, response);
    }

    /**
     * Any non-empty sku gets a price from 0.99 to 9.99 in the default locale's currency. The
     * Amazon SDK prices only products in its catalogue and lists the others as unavailable.
     */
    public void getProductData(Set<String> skus, final ResponseListener<ProductDataResponse> listener) {
        ProductDataResponse response = new ProductDataResponse();
        response.status = RequestStatus.SUCCESSFUL;
        for (String sku : skus) {
            if (sku != null && sku.length() != 0) {
                int tier = (sku.hashCode() & 0x7fffffff) % 10;
                response.prices.put(sku, NumberFormat.getCurrencyInstance().format(tier + 0.99));
            }
        }
        post(listener, response);
    }

    public synchronized void purchase(String sku, final ResponseListener<PurchaseResponse> listener) {
        PurchaseResponse response = new PurchaseResponse();
        response.userId = getUserId();
        if (!sAnswersPaid) {
            response.status = RequestStatus.FAILED;
        } else {
            response.status = RequestStatus.SUCCESSFUL;
            for (Receipt receipt : mReceipts) {
                if (receipt.sku.equals(sku)) {
                    response.status = RequestStatus.ALREADY_PURCHASED;
                }
            }
            if (response.status == RequestStatus.SUCCESSFUL) {
                Receipt receipt = new Receipt();
                receipt.receiptId = "amzn-" + UUID.randomUUID();
                receipt.sku = sku;
                mReceipts.add(receipt);
                response.receipt = receipt;
            }
        }
        post(listener, response);
    }

    /**
     * The reset flag is ignored and every receipt is returned on each call. In the Amazon SDK,
     * reset false returns only the updates since the last call.
     */
    public synchronized void getPurchaseUpdates(boolean reset, final ResponseListener<PurchaseUpdatesResponse> listener) {
        PurchaseUpdatesResponse response = new PurchaseUpdatesResponse();
        response.status = RequestStatus.SUCCESSFUL;
        response.userId = getUserId();
        response.receipts.addAll(mReceipts);
        post(listener, response);
    }

    private String getUserId() {
        return "local-amzn-" + UUID.nameUUIDFromBytes(mContext.getPackageName().getBytes());
    }

    private <T> void post(final ResponseListener<T> listener, final T response) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(response);
            }
        });
    }
}
