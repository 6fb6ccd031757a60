/*
 * Fetches store prices for a magazine's products through PaymentDispatcher, keeps the results as
 * the adapter's rows, and starts purchases. It also runs two code-redemption flows, each with its
 * own dialog and server call: a PAK code for a print subscription and a promo code. Each network
 * request gets a fresh private listener. Those listeners share the adapter's state: a per-flow
 * retry counter in mAuthRetry, the last entered codes, the reassign flag and the PAK response-time
 * tracking id. A payment receiver is registered before each dispatcher request and removes itself
 * on its first callback. PAK outcomes reach subclasses through the abstract onPrintAboValidation
 * hooks.
 */
package com.zenratra.keosklib.payment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoQuery;
import com.zenratra.keosklib.payment.AbstractPaymentService.ProductInfoResult;
import com.zenratra.keosklib.payment.Constants.PurchaseType;
import com.zenratra.keosklib.serverapi.pak.PrintAboConnectionMagazineApiCall;
import com.zenratra.keosklib.serverapi.pak.PrintAboConnectionResponseListener;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductItem;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductsResponse;
import com.zenratra.keosklib.serverapi.promo.PromoCodeActivationApiCall;
import com.zenratra.keosklib.serverapi.promo.PromoCodeResponseListener;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventResponseTime;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public abstract class PurchaseListAdapterAbstract extends BaseAdapter {
	
	public final static String LOG_TAG = PurchaseListAdapterAbstract.class.getSimpleName();
	
	/**
	 * Used for every dialog, toast, API call and receiver unregistration. It is assigned before
	 * getPrices runs so the receiver can unregister itself with it.
	 */
	private final Context mContext;
	/**
	 * When set, PAK validation is handed to this delegate and the built-in
	 * PrintAboConnectionMagazineApiCall is not made.
	 */
	private PrintAboValidationInterface mAboValidationListener;
	/**
	 * Guards the PAK keyboard GO action against starting a second validation. The GO handler sets
	 * it to true after dispatch. It is cleared by the PAK listener callbacks other than onSuccess,
	 * and by any non-GO editor action.
	 */
	private boolean mActionStarted = false;
	/**
	 * Width in pixels given to the PAK, promo and reassign dialogs. It is fixed at construction
	 * time.
	 */
	private final int mPakDialogSize;
	/**
	 * Widest measured button label in pixels. It only ever grows through checkTextSize and is kept
	 * for the adapter's lifetime. Buttons and code fields are sized to this value plus 10dp.
	 */
	private int mButtonWidth = 0;
	/**
	 * Id returned by startTimeTrackingEvent for the PAK button. Each terminal PAK outcome stops it
	 * once and nulls it, so later callbacks cannot stop it twice.
	 */
	private String mPAKSendTimeTrackingID = null;
	/**
	 * Sent with every PAK request. It becomes true only when the user confirms the reassign
	 * dialog, and the outcome callbacks reset it to false.
	 */
	private boolean mCodeReassign = false;
	/**
	 * Last PAK code entered in the dialog, kept so a retry or a reassign can resend it. Only the
	 * dialog handlers assign it.
	 */
	private String pakCode;
	private String optionalPakParam;
	/**
	 * Last promo code from the promo dialog, resent by PromoCodeListener when a retry is
	 * requested.
	 */
	private String promoCode;
	private String optionalPromoParam;
	/**
	 * Keys into mAuthRetry, so the PAK and promo flows count their resends separately.
	 */
	public static final String AUTH_RETRY_PAK_TAG = "pakAuthRetry";
	public static final String AUTH_RETRY_PROMO_TAG = "promoAuthRetry";
	/**
	 * Resend count per flow. Each retry increments it up to 3, and every outcome callback of that
	 * flow resets it to 0.
	 */
	private HashMap<String, Integer> mAuthRetry = new HashMap<String, Integer>();
	
	
	/**
	 * Adapter rows, one per product the store returned. The list is null until the first
	 * successful product-info broadcast.
	 */
	protected ArrayList<ProductInfoResult> mProductInfoResults;
	/**
	 * Server description of the magazine. It supplies the product ids, the cover item's ids, and
	 * the extsub (PAK) and promo code settings used by the dialogs.
	 */
	protected MagazineProductsResponse mMagazineProducts;
	private PurchaseListener mListener;

	/**
	 * Prices are requested at construction only when a products response is given. Without one,
	 * the adapter stays empty until subclasses fill mProductInfoResults.
	 */
	public PurchaseListAdapterAbstract(Context context, MagazineProductsResponse magazineproducts, PurchaseListener listener){

		mMagazineProducts = magazineproducts;
		mListener = listener;
		mContext = context;
		
		if(mMagazineProducts != null){
			getPrices(mMagazineProducts, context);
		}
		
		// Tablets and landscape screens get a 400dp dialog. Portrait phones use the full screen
		// width, for example 1080 px on a 1080-wide display.
		if(Dimensions.isTablet(context.getResources()) || !Util.deviceIsInPortrait(context)){
			mPakDialogSize = Util.convertDpToPx(context, 400);
		} else {
			mPakDialogSize = Util.getScreenWidth(context, true);
		}
		
	}
	
	public void setPrintAboValidationListener(PrintAboValidationInterface aboListener){
		mAboValidationListener = aboListener;
	}

	public void setListener(PurchaseListener listener){
		mListener = listener;
	}

	@Override
	public int getCount() {
		// Returns 0 while no product info has arrived. Otherwise it returns the list size.
		return mProductInfoResults != null && mProductInfoResults.size() > 0 ? mProductInfoResults.size() : 0;
	}

	/**
	 * start the purchase process
	 * @param context - the context
	 * @param magazineID - the magazine id
	 * @param externalMagId - the external magazine id
	 * @param productID - the product id
	 * @param magTitle - the magazine title
	 * @param subscriptionId - the subscription id
	 * @param ownerId - the owner id
	 * @param type - the purchase type
     */
	public void startPurchase(Context context, String magazineID, String externalMagId, String productID, String magTitle,  int subscriptionId, int ownerId, PurchaseType type){
		// A new receiver is registered for each purchase. It handles the first purchase or product
		// callback it gets and then unregisters itself.
		PaymentDispatcher.registerBroadcastReceiver(context, new ProductInfoAndPurchaseBroadcastReceiver());
		
		PaymentDispatcher.startPurchase(context, magazineID, externalMagId, productID, magTitle, subscriptionId, ownerId, type);
	}

	/**
	 * get the prices and details from the appstore
	 * @param magazineproducts - the magazine products object
     * @param context - the context
     */
	private void getPrices(MagazineProductsResponse magazineproducts, Context context){

		// With a null product list nothing is requested, so neither listener callback fires.
		if(magazineproducts.getProducts() != null){
				
			// Every query carries the same cover-item magazine ids. Only the product id and the
			// type vary per product.
			String magazineID = mMagazineProducts.getCoverItem().getMagId();
			String magazineExternalID = mMagazineProducts.getCoverItem().getMagazineExternalId();
			ArrayList<ProductInfoQuery> productInfoQueries = new ArrayList<ProductInfoQuery>(magazineproducts.getProducts().size());

			for(MagazineProductItem magprod : magazineproducts.getProducts()){

                // Types "subscription" and "autorenewable-subscription" become SUBSCRIPTION. Any
                // other type string is queried as SINGLE_ISSUE.
                PurchaseType type = PurchaseType.SINGLE_ISSUE;

				//distinguish between possible purchase types
				if(magprod.getType().equals("subscription") || magprod.getType().equals("autorenewable-subscription")) {
					type = PurchaseType.SUBSCRIPTION;
				}

				ProductInfoQuery query = new ProductInfoQuery(magazineID, magazineExternalID, magprod.getProduct_id(), type);

				productInfoQueries.add(query);				
			}
			
			// The receiver is registered before the request is dispatched, so it is already
			// listening when the results are broadcast.
			PaymentDispatcher.registerBroadcastReceiver(context, new ProductInfoAndPurchaseBroadcastReceiver());
			PaymentDispatcher.getProductInformation(context, productInfoQueries);
		}
	}
	
	/**
	 * Each callback unregisters this receiver first, so one instance serves a single request's
	 * outcome.
	 */
	private class ProductInfoAndPurchaseBroadcastReceiver extends PaymentBroadcastReceiver{

		@Override
		protected void onProductInfosRetrievalFinished(ArrayList<ProductInfoResult> productInfoResults, HashSet<String> invalidMagazineIds) {
			// Each returned product is logged before the outcome is decided.
			PaymentDispatcher.unregisterBroadcastReceiver(mContext, this);
			
			for(ProductInfoResult productInfoResult : productInfoResults){
				Log.i(LOG_TAG, "product info received: magazine id: " + productInfoResult.magazineID
						+ "; product id: " + productInfoResult.productInfo.productID + "; price: " + productInfoResult.productInfo.price);
			}
						
			// An empty result counts as failure even when no error was reported.
			// invalidMagazineIds is not consulted.
			if(productInfoResults.size() == 0){
				
				if(mListener != null){
					mListener.onProductsReceivedFailed();
				}
			} else {
			
				try{
					// The whole list is replaced, and notifyDataSetChanged makes attached views
					// call getCount and redraw.
					mProductInfoResults = productInfoResults;
					notifyDataSetChanged();

					if(mListener != null){
						mListener.onProductsReceivedSucces();
					}
				} catch(Exception e){
					
				}
			}
		}

		@Override
		protected void onProductInfosRetrievalFailed(String errorMessage) {
			PaymentDispatcher.unregisterBroadcastReceiver(mContext, this);
			
			if(mListener != null){
				mListener.onProductsReceivedFailed();
			}
		}

		@Override
		protected void onPurchaseFinished(String magazineID, String productID) {
			PaymentDispatcher.unregisterBroadcastReceiver(mContext, this);

			if(mListener != null){

				// Maps the bought productID back to its server subscription id. For example, with
				// products p1 (subscription id 11) and p2 (12), buying p2 reports 12. It reports
				// -1 when no product matches or no product info was ever received.
				int priceID = -1;
				if(mProductInfoResults != null){
					for(MagazineProductItem magazineProduct : mMagazineProducts.getProducts()){
						if(magazineProduct.getProduct_id().equals(productID)){
							priceID = magazineProduct.getSubscriptionId();
							break;
						}
					}
					
				}
				
				mListener.onPurchaseSuccess(priceID);
			}

		}
		
		/**
		 * A failed purchase only detaches the receiver. PurchaseListener has no failure callback,
		 * so nothing is reported.
		 */
		@Override
		protected void onPurchaseFailed(boolean noInternet, boolean magazineAlreadyPurchased, String errorMessage) {
			PaymentDispatcher.unregisterBroadcastReceiver(mContext, this);
		}
		
	}
	
	/**
	 * interface for notification when purchases started, finished etc.
	 */
	public interface PurchaseListener{
		/**
		 * notification that products were successfully received
		 */
		void onProductsReceivedSucces();
		
		/**
		 * notification that products could not be received
		 */
		void onProductsReceivedFailed();

		/**
		 * notification that the purchase was successful
		 * @param priceId - the subscription id of the purchased product, -1 if not found
         */
		void onPurchaseSuccess(int priceId);
	}
	
	public interface PrintAboValidationInterface{
		/**
		 * implement here what to do on the start of the print abo validation
		 * @param pakCode - the pak code
		 * @param optionalPakParam - the optional pak param
		 */
		void onStartPrintAboValidation(String pakCode, String optionalPakParam);
	}

	/**
	 * get the product info details
	 * @return - the array list of product info results
     */
    public ArrayList<ProductInfoResult> getProductInfo(){
        return mProductInfoResults;
    }

	/**
	 * start the PAK validation
	 * @param pakCode - the pak code to enter here (for the subscription)
	 * @param optionalPakParam - the optional password to enter here
     */
	public void startPrintAboValidation(String pakCode, String optionalPakParam){
		// The loading animation starts on both paths. On the built-in path,
		// PrintAboConnectionListener stops it on every outcome.
		Util.startLoadingAnimation(mContext);
		
		// When a delegate is set, it receives the code and the optional parameter, and the
		// built-in server call below is skipped.
		if(mAboValidationListener != null){
			mAboValidationListener.onStartPrintAboValidation(pakCode, optionalPakParam);
		} else {
			
			final String magazineExternalID = mMagazineProducts.getCoverItem().getMagazineExternalId();
		
			PrintAboConnectionMagazineApiCall printApiCall = new PrintAboConnectionMagazineApiCall(mContext, magazineExternalID, pakCode, optionalPakParam, mCodeReassign);

			// One listener object is attached as both the PAK-specific listener and the generic
			// call listener, so all outcome callbacks land in the same instance.
			PrintAboConnectionListener printAboConnResponseListener = new PrintAboConnectionListener();
			printApiCall.setPrintAboConnResponseListener(printAboConnResponseListener);
			printApiCall.setListener(printAboConnResponseListener);
			printApiCall.executeOnThreadPool();

		}
		
		// Subclasses are told a code was sent right after dispatch, on both paths and before any
		// result.
		onPrintAboValidationSend();

		// Starting a new event overwrites any earlier id. Only the latest validation's timing is
		// stopped by the outcome callbacks.
		mPAKSendTimeTrackingID = TrackingManager.getInstance().startTimeTrackingEvent(TrackingEventResponseTime.BUTTON_PAK, null);
	}
	
	private class PrintAboConnectionListener implements PrintAboConnectionResponseListener{

		@Override
		public void onCallFinished(String urlString, Void responseString, int statusCode) {
			// Clears the reassign flag, the loading animation, the action guard and the retry
			// count. Tracking is left for the outcome callbacks to stop.
			mCodeReassign = false;

			Util.stopLoadingAnimation();
			mActionStarted = false;

			mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
		}

		@Override
		public void onCallAborted(String urlString, boolean retry, int statusCode, String errorMessage) {

			Util.stopLoadingAnimation();
			mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
			mActionStarted = false;
			mCodeReassign = false;
			// Shows a generic load-error string rather than the server's errorMessage. The same
			// path also ends the retry loop.
			Toast.makeText(mContext, mContext.getResources().getString(R.string.internet_data_load_error), Toast.LENGTH_SHORT).show();

			// inform listeners
			onPrintAboValidationError();

			if(mPAKSendTimeTrackingID != null){
	  			TrackingManager.getInstance().stopTimeTrackingEvent(mPAKSendTimeTrackingID, true);
	  			mPAKSendTimeTrackingID = null;
	  		}
		}

		@Override
		public void onCallNeedsToBeSentAgain(String urlString) {

			// A missing counter counts as 0. With counts 0, 1 and 2 the request is resent, giving
			// three resends in total. On the fourth request for a retry, the counter is 3 and the
			// flow is aborted.
			int counter = mAuthRetry.get(AUTH_RETRY_PAK_TAG) == null ? 0 : mAuthRetry.get(AUTH_RETRY_PAK_TAG);

			if(counter < 3){
				mAuthRetry.put(AUTH_RETRY_PAK_TAG, ++counter);
				mActionStarted = false;

				// The resend uses the stored pakCode field, which only the dialog handlers set. A
				// validation started directly by a caller with no earlier dialog entry is
				// therefore not resent.
				if(pakCode != null){

					final String magazineExternalID = mMagazineProducts.getCoverItem().getMagazineExternalId();

					PrintAboConnectionMagazineApiCall printApiCall = new PrintAboConnectionMagazineApiCall
							(mContext, magazineExternalID, pakCode, optionalPakParam, mCodeReassign);

					PrintAboConnectionListener printAboConnResponseListener = new PrintAboConnectionListener();
					printApiCall.setPrintAboConnResponseListener(printAboConnResponseListener);
					printApiCall.setListener(printAboConnResponseListener);
					printApiCall.executeOnThreadPool();
				}
			} else{
				// After three resends the flow is routed into onCallAborted with retry true and
				// status 0. That resets the counter, shows the error and stops tracking.
				onCallAborted(urlString, true, 0, mContext.getString(R.string.internet_error));
			}

		}

		@Override
		public void onOperationFailed(String errorMessage) {

			Util.stopLoadingAnimation();
			mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
			mActionStarted = false;
			mCodeReassign = false;

			Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();

			// inform listeners
			onPrintAboValidationError();

			if(mPAKSendTimeTrackingID != null){
	  			TrackingManager.getInstance().stopTimeTrackingEvent(mPAKSendTimeTrackingID, true);
	  			mPAKSendTimeTrackingID = null;
	  		}
		}

		@Override
		public void onResourceNotFound(String errorMessage) {
			Util.stopLoadingAnimation();
			mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
			mActionStarted = false;
			mCodeReassign = false;

			Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();

			// inform listeners
			onPrintAboValidationError();

			if(mPAKSendTimeTrackingID != null){
	  			TrackingManager.getInstance().stopTimeTrackingEvent(mPAKSendTimeTrackingID, true);
	  			mPAKSendTimeTrackingID = null;
	  		}
		}

		@Override
		public void onTryAgainLater(String errorMessage) {
			Util.stopLoadingAnimation();

			mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);

			mActionStarted = false;
			mCodeReassign = false;

			Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();

			// inform listeners
			onPrintAboValidationError();

			if(mPAKSendTimeTrackingID != null){
	  			TrackingManager.getInstance().stopTimeTrackingEvent(mPAKSendTimeTrackingID, true);
	  			mPAKSendTimeTrackingID = null;
	  		}
		}


		@Override
		public void onCodeInvalidForMagazine(String errorMessage) {
			Util.stopLoadingAnimation();
			mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
			mActionStarted = false;
			mCodeReassign = false;
			Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();

			// inform listeners
			onPrintAboValidationError();

			if(mPAKSendTimeTrackingID != null){
	  			TrackingManager.getInstance().stopTimeTrackingEvent(mPAKSendTimeTrackingID, true);
	  			mPAKSendTimeTrackingID = null;
	  		}
		}

		@Override
		public void onCodeAlreadyAssigned(String errorMessage, boolean codeReassignAllowed) {
			// The code is registered elsewhere. If the server allows a reassign, the user is asked
			// to confirm. Otherwise the outcome is treated as an error.
			Util.stopLoadingAnimation();
			mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
			mActionStarted = false;

			if(codeReassignAllowed){

			    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View codeReassignLayout = inflater.inflate(R.layout.pak_code_reassign_dialog_layout, null);

				TextView codeReassignText = (TextView) codeReassignLayout.findViewById(R.id.print_abo_connection_error_text_view);
				Button cancelButton = (Button) codeReassignLayout.findViewById(R.id.print_abo_reassign_cancel_button);
				Button reassignButton = (Button) codeReassignLayout.findViewById(R.id.print_abo_reassign_button);

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setView(codeReassignLayout);
				builder.setCancelable(true);

				codeReassignText.setText(errorMessage);

				final AlertDialog alert = builder.create();

				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						alert.dismiss();
					}
				});

				reassignButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// The flag must be set before startPrintAboValidation because the new
						// request reads mCodeReassign. The stored pakCode and optionalPakParam are
						// resent, and a new tracking event begins.
						mCodeReassign = true;
						startPrintAboValidation(pakCode, optionalPakParam);

						alert.dismiss();

					}
				});

				alert.show();

				// The size is set after show(), once the dialog's window exists, so the fixed
				// width applies to it.
				alert.getWindow().setLayout(mPakDialogSize, WindowManager.LayoutParams.WRAP_CONTENT); // set the size dialog


			} else {

				// The error is shown and subclasses are notified. No dialog appears.
				mCodeReassign = false;

				Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();

				// inform listeners
				onPrintAboValidationError();

			}

			// This runs right after the reassign dialog is shown, without waiting for the user. A
			// confirmed reassign therefore starts its own tracking id.
			if(mPAKSendTimeTrackingID != null){
	  			TrackingManager.getInstance().stopTimeTrackingEvent(mPAKSendTimeTrackingID, true);
	  			mPAKSendTimeTrackingID = null;
	  		}

		}

		@Override
		public void onSuccess() {
			Util.stopLoadingAnimation();
			mAuthRetry.put(AUTH_RETRY_PAK_TAG, 0);
			mCodeReassign = false;

			// Purchases are re-synchronized once the server accepts the code, before subclasses
			// hear of success. Tracking is stopped with false here, where every error path passes
			// true.
			PaymentDispatcher.synchronizePurchases(mContext);

			onPrintAboValidationSuccess();

			if(mPAKSendTimeTrackingID != null){
	  			TrackingManager.getInstance().stopTimeTrackingEvent(mPAKSendTimeTrackingID, false);
	  			mPAKSendTimeTrackingID = null;
	  		}

		}

		
	}
	
	/**
	 * Handles promo-code outcomes with toasts and the retry counter only. It has no tracking and
	 * calls no subclass hooks.
	 */
	private class PromoCodeListener implements PromoCodeResponseListener {

		@Override
		public void onCallFinished(String urlString, Void responseString, int statusCode) {
			Util.stopLoadingAnimation();
			mAuthRetry.put(AUTH_RETRY_PROMO_TAG, 0);
		}

		@Override
		public void onCallAborted(String urlString, boolean retry, int statusCode, String errorMessage) {
			Util.stopLoadingAnimation();
			mAuthRetry.put(AUTH_RETRY_PROMO_TAG, 0);
			Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCallNeedsToBeSentAgain(String urlString) {
			// The counter lives in the adapter, so it carries across the new listener each resend
			// creates. It allows three resends before the call is aborted.
			int counter = mAuthRetry.get(AUTH_RETRY_PROMO_TAG) == null ? 0 : mAuthRetry.get(AUTH_RETRY_PROMO_TAG);

			if(counter < 3){
				mAuthRetry.put(AUTH_RETRY_PROMO_TAG, ++counter);
				if(promoCode != null){
					// Resending goes through startPromoCodeValidation, which restarts the loading
					// animation and attaches a fresh PromoCodeListener.
					startPromoCodeValidation(promoCode, optionalPromoParam);
				}
			} else{
				onCallAborted(urlString, true, 0, mContext.getString(R.string.internet_error));
			}
		}

		@Override
		public void onTryAgainLater(String errorMessage) {
			Util.stopLoadingAnimation();
			mAuthRetry.put(AUTH_RETRY_PROMO_TAG, 0);
			Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCodeInvalidForMagazine(String errorMessage) {
			Util.stopLoadingAnimation();
			mAuthRetry.put(AUTH_RETRY_PROMO_TAG, 0);
			Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onMaxReadersReached(String errorMessage) {
			Util.stopLoadingAnimation();
			mAuthRetry.put(AUTH_RETRY_PROMO_TAG, 0);
			Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSuccess() {
			Util.stopLoadingAnimation();
			mAuthRetry.put(AUTH_RETRY_PROMO_TAG, 0);

			// After a successful promo activation, purchases are re-synchronized so the new access
			// can be loaded.
			PaymentDispatcher.synchronizePurchases(mContext);
		}
		
	}

	/**
	 * check if the magazine has a pak
	 * @return - true if has, false if not
     */
	public boolean hasPak() {
		// A PAK option exists only when the response has an extsub block with a name.
		return mMagazineProducts != null && mMagazineProducts.getExtsub() != null && mMagazineProducts.getExtsub().getName() != null;
	}

	/**
	 * check if the magazine has a promo code
	 * @return - true if has, false if not
	 */
	public boolean hasPromoCode() {
		// The database lookup runs only when a promo block exists. The promo option is hidden once
		// the magazine is recorded as purchased.
		return mMagazineProducts != null && mMagazineProducts.getPromoCode() != null && !DatabaseFacade.wasMagazinePurchased(null, mContext, mMagazineProducts.getCoverItem().getMagId());
	}

	/**
	 * show the promo code validation dialog
	 */
	public void showPromoCodeAlertDialog() {

		// Requires getPromoCode() to be non-null. Callers check hasPromoCode first.
		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		final View promoCodeLayout = inflater.inflate(R.layout.promo_code_layout, null);
		alert.setView(promoCodeLayout);
		final AlertDialog dialog = alert.create();

		// text fields of the promo layout
		final TextView dialogTitle = (TextView) promoCodeLayout.findViewById(R.id.promo_code_title);
		final TextView promoCodeDescription = (TextView) promoCodeLayout.findViewById(R.id.promo_code_description);

		dialogTitle.setText(mMagazineProducts.getPromoCode().getHeadline());
		promoCodeDescription.setText(mMagazineProducts.getPromoCode().getDescription());

		// optional param module
		final LinearLayout optionalParamLayout = (LinearLayout) promoCodeLayout.findViewById(R.id.promo_optional_button_layout);
		final TextView promoCodeParamTextLabel = (TextView) promoCodeLayout.findViewById(R.id.promo_code_param_text_label);
		final TextView promoCodePasswordParamLabel = (TextView) promoCodeLayout.findViewById(R.id.promo_optional_text_label);
		final EditText promoCodeParamEditText = (EditText) promoCodeLayout.findViewById(R.id.promo_code_param_edit_text);

		final EditText promoCodeOptionalParamEditText = (EditText) promoCodeLayout.findViewById(R.id.promo_optional_edit_text);

		promoCodeParamTextLabel.setText(mMagazineProducts.getPromoCode().getCodeName());

		// With a parameter name, the code field's keyboard shows NEXT and the optional field shows
		// GO. Without one, the code field shows GO and the optional row is hidden.
		final boolean hasExtraField = mMagazineProducts.getPromoCode().getCodeParamName() != null;
		if(hasExtraField){
			promoCodePasswordParamLabel.setText(mMagazineProducts.getPromoCode().getCodeParamName());

			promoCodeParamEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			promoCodeOptionalParamEditText.setImeOptions(EditorInfo.IME_ACTION_GO);

		} else {
			promoCodeParamEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
			optionalParamLayout.setVisibility(View.GONE);
		}

		// Both fields share this listener. GO submits and closes the dialog, and NEXT moves focus
		// to the optional field. Returning false for non-GO actions leaves them to the default
		// handling.
		TextView.OnEditorActionListener editTextlistener = new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				boolean retval = true;

				if(actionId == EditorInfo.IME_ACTION_GO){

					// The optional parameter is null when the promo has no parameter name.
					// Otherwise it is the field's text, which may be empty.
					String optionalPromoCodeParam = mMagazineProducts.getPromoCode().getCodeParamName() != null ? promoCodeOptionalParamEditText.getText().toString() : null;

					promoCode = promoCodeParamEditText.getText().toString();
					optionalPromoParam = optionalPromoCodeParam;

					startPromoCodeValidation(promoCode, optionalPromoParam);

					// The keyboard is hidden before the dialog is dismissed, while the field's
					// window token is still valid.
					hideKeyboard(v);
					dialog.dismiss();

				} else {
					if(actionId == EditorInfo.IME_ACTION_NEXT){
						promoCodeOptionalParamEditText.requestFocus();
					}
					retval = false;
				}

				return retval;

			}
		};

		promoCodeParamEditText.setOnEditorActionListener(editTextlistener);
		promoCodeOptionalParamEditText.setOnEditorActionListener(editTextlistener);


		Button cancelButton = (Button) promoCodeLayout.findViewById(R.id.promo_code_cancel_button);
		Button activateButton = (Button) promoCodeLayout.findViewById(R.id.promo_code_activate_button);

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

		activateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same submission as the GO action, but without hiding the keyboard explicitly.
				String optionalPromoCodeParam = mMagazineProducts.getPromoCode().getCodeParamName() != null ? promoCodeOptionalParamEditText.getText().toString() : null;

				promoCode = promoCodeParamEditText.getText().toString();
				optionalPromoParam = optionalPromoCodeParam;

				startPromoCodeValidation(promoCode, optionalPromoParam);

				dialog.dismiss();
			}
		});

		dialog.show();

		// Dialog width is set after show() so it applies to the created window.
		dialog.getWindow().setLayout(mPakDialogSize, WindowManager.LayoutParams.WRAP_CONTENT); // set the size dialog

		Handler hand = new Handler();
		// Delayed 200 ms so the dialog is on screen before the field takes focus and the soft
		// keyboard is requested.
		hand.postDelayed(new Runnable() {
			@Override
			public void run() {


				promoCodeParamEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(promoCodeParamEditText, InputMethodManager.SHOW_IMPLICIT);

			}
		}, 200);
	}

	/**
	 * start the promo code validation
	 */
	public void startPromoCodeValidation(String promoCode, String optionalPromoParam) {

		// Uses the parameters passed in, which shadow the stored promo fields, so callers decide
		// what is sent.
		Util.startLoadingAnimation(mContext);
		final String magazineExternalID = mMagazineProducts.getCoverItem().getMagazineExternalId();

		PromoCodeActivationApiCall call = new PromoCodeActivationApiCall(mContext, magazineExternalID, promoCode, optionalPromoParam);
		PromoCodeResponseListener listener = new PromoCodeListener();
		call.setPromoCodeResponseListener(listener);
		call.executeOnThreadPool();
	}

	/**
	 * show the alert for the print abo authentification
	 * shows the pak web layout or the optional code layout when no web url is found
	 */
	public void showPrintAboAlertDialog() {

		//whether to show the pak web layout or the optional code layout
		final boolean hasWebButtonUrl = mMagazineProducts.getExtsub().getWebButtonUrl() != null;
		final boolean hasDescription = mMagazineProducts.getExtsub().getDescription() != null;

		AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		final View pakRootLayout = inflater.inflate(R.layout.pak_layout, null);
		alert.setView(pakRootLayout);
		final AlertDialog dialog = alert.create();

		//initial alert set up
		modifyAlertLayout(dialog, pakRootLayout, hasWebButtonUrl, hasDescription, false);

		dialog.show();
		dialog.getWindow().setLayout(mPakDialogSize, WindowManager.LayoutParams.WRAP_CONTENT); // set the size dialog
	}

	/**
	 * create the action dialog to be shown to the user
	 * @param dialog - the dialog to create
	 * @param pakRootLayout - the root layout
	 * @param hasWebButtonUrl - whether a webbutton url exists
	 * @param hasDescription - whether a print abo description exists
	 * @param usePasswordStyle - whether the param field is shown as a password field
	 */
	private void modifyAlertLayout(final AlertDialog dialog, final View pakRootLayout, final boolean hasWebButtonUrl, final boolean hasDescription, boolean usePasswordStyle){

		// Configures the same inflated root on each call. The web layout's action button calls
		// this again on the same dialog to switch it to code entry, replacing the earlier
		// listeners and texts.
		LinearLayout pakWebModule = (LinearLayout) pakRootLayout.findViewById(R.id.pak_web_layout_module);
		LinearLayout pakDescriptionModule = (LinearLayout) pakRootLayout.findViewById(R.id.pak_description_layout_module);
		LinearLayout pakOptionalCodeModule = (LinearLayout) pakRootLayout.findViewById(R.id.pak_optional_code_module);
		LinearLayout pakOptionalCodeParamModule = (LinearLayout) pakRootLayout.findViewById(R.id.pak_optional_param_module);
		LinearLayout pakOptionalParamsModule = (LinearLayout) pakRootLayout.findViewById(R.id.pak_optional_params_layout_module);

		RelativeLayout pakTitleContainer = (RelativeLayout) pakRootLayout.findViewById(R.id.pak_title_container);
		TextView pakTitle =  (TextView) pakTitleContainer.findViewById(R.id.pak_title);
		TextView pakWebButtonText = (TextView) pakRootLayout.findViewById(R.id.pak_web_webbuttontext);
		TextView pakWebTitle = (TextView) pakRootLayout.findViewById(R.id.pak_web_title);
		Button pakWebButton = (Button) pakRootLayout.findViewById(R.id.pak_webbutton);
		TextView pakDescriptionTitle = (TextView) pakRootLayout.findViewById(R.id.pak_description_title);
		TextView pakDescriptionText = (TextView) pakRootLayout.findViewById(R.id.pak_description_text);
		TextView pakCodeText = (TextView) pakRootLayout.findViewById(R.id.pak_code_text);
		final EditText pakCodeEditText = (EditText) pakRootLayout.findViewById(R.id.pak_code_edit_text);
		TextView pakParamText = (TextView) pakRootLayout.findViewById(R.id.pak_param_text);
		final EditText pakParamEditText = (EditText) pakRootLayout.findViewById(R.id.pak_param_edit_text);
		Button pakCancelButton = (Button) pakRootLayout.findViewById(R.id.pak_cancel_button);
		Button pakActionButton = (Button) pakRootLayout.findViewById(R.id.pak_action_button);

		// A parameter name means a second field exists, which changes the keyboard actions and
		// whether a parameter is sent.
		final boolean hasExtraField = mMagazineProducts.getExtsub().getCodeParamName() != null;

		//style the buttons and title
		pakCancelButton.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.OSWALD_LIGHT_FONT));
		pakActionButton.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.OSWALD_LIGHT_FONT));
		pakWebButton.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.OSWALD_LIGHT_FONT));
		pakTitle.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));
		pakWebTitle.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));
		pakWebButtonText.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));
		pakDescriptionTitle.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));
		pakDescriptionText.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));
		pakCodeText.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));
		pakCodeEditText.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));
		pakParamText.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));
		pakParamEditText.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));

		// GO submits only while the dialog is showing and no PAK action is in flight. The code and
		// parameter are stored in the fields before dispatch so retries and reassigns can resend
		// them.
		TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean retval = true;

				if(actionId == EditorInfo.IME_ACTION_GO){

					if(dialog.isShowing() && !mActionStarted){
						String optionalPakParam = hasExtraField ? pakParamEditText.getText().toString() : null;

						String pakCode = pakCodeEditText.getText().toString();

						PurchaseListAdapterAbstract.this.pakCode = pakCode;
						PurchaseListAdapterAbstract.this.optionalPakParam = optionalPakParam;

						startPrintAboValidation(pakCode, optionalPakParam);

						hideKeyboard(pakCodeEditText);
						dialog.dismiss();
						// The flag is set after dispatch and stays true until a PAK listener
						// callback or a non-GO editor action clears it.
						mActionStarted = true;

					}
				} else {
					if(actionId == EditorInfo.IME_ACTION_NEXT){
						pakParamEditText.requestFocus();
					}
					mActionStarted = false;
					retval = false;
				}

				return retval;

			}
		};

		// The code field always gets the listener. The parameter field gets it and the GO action
		// only when a parameter name exists.
		pakCodeEditText.setOnEditorActionListener(listener);

		if(hasExtraField){
			pakCodeEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

			pakParamEditText.setOnEditorActionListener(listener);
			pakParamEditText.setImeOptions(EditorInfo.IME_ACTION_GO);
		}

		pakCancelButton.setText(R.string.cancel_button);

		pakCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		pakTitle.setText(mMagazineProducts.getExtsub().getHeadline());

		// Defaults are set first. The web branch below overrides the action button label with the
		// extsub's own label.
		trySettingText(pakDescriptionTitle, mMagazineProducts.getExtsub().getButtonLabelText());
		trySettingText(pakDescriptionText, mMagazineProducts.getExtsub().getDescription());
		trySettingButtonText(pakActionButton, mContext.getString(R.string.print_abo_button_label));

		// if the subscription has a weburl, show the main module and button on the top
		if(hasWebButtonUrl){

			trySettingText(pakWebTitle, mMagazineProducts.getExtsub().getWebButtonLabel());
			trySettingText(pakWebButtonText, mMagazineProducts.getExtsub().getWebDescription());
			trySettingButtonText(pakWebButton, mMagazineProducts.getExtsub().getWebButton());
			trySettingButtonText(pakActionButton, mMagazineProducts.getExtsub().getButtonLabel()); //the activate button

			// Each label is measured so mButtonWidth covers the longest one. The widths are
			// applied after both branches.
			checkTextSize(mMagazineProducts.getExtsub().getWebButton(), (int) pakWebButton.getTextSize());
			checkTextSize(mMagazineProducts.getExtsub().getButtonLabel(), (int) pakActionButton.getTextSize());

			pakWebModule.setVisibility(View.VISIBLE);
			pakDescriptionModule.setVisibility(View.VISIBLE);
			// The web layout hides the code-entry fields. Its action button rebuilds the dialog
			// into code entry.
			pakOptionalParamsModule.setVisibility(View.GONE);

			//web button click listener
			pakWebButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
					openUrlIntent.setData(Uri.parse(mMagazineProducts.getExtsub().getWebButtonUrl()));
					mContext.startActivity(openUrlIntent);
				}
			});

			//change the dialog on button click (pak button)
			pakActionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rebuilds as code entry: false URL selects the else branch, false description
					// hides the description module, and true sets password input on the parameter
					// field.
					modifyAlertLayout(dialog, pakRootLayout, false, false, true);

				}
			});
		} else {

			pakWebModule.setVisibility(View.GONE);
			pakDescriptionTitle.setVisibility(View.GONE);
			pakOptionalParamsModule.setVisibility(View.VISIBLE);
			pakOptionalCodeModule.setVisibility(View.VISIBLE);
			pakOptionalCodeParamModule.setVisibility(View.VISIBLE);

			trySettingText(pakCodeText, mMagazineProducts.getExtsub().getCodeName());
			trySettingText(pakParamText, mMagazineProducts.getExtsub().getCodeParamName());

			// trySettingText writes an empty string for a null label, so a missing code or
			// parameter name hides its row.
			if("".equals(pakCodeText.getText())){
				pakOptionalCodeModule.setVisibility(View.GONE);
			}

			if("".equals(pakParamText.getText())){
				pakOptionalCodeParamModule.setVisibility(View.GONE);
			}

			pakTitle.setText(mMagazineProducts.getExtsub().getButtonLabel());
			pakActionButton.setText(R.string.print_abo_button_label);

			checkTextSize(mContext.getString(R.string.print_abo_button_label), (int) pakActionButton.getTextSize());

			// Unlike the GO handler, this button does not check mActionStarted or hide the
			// keyboard before dispatching.
			pakActionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The optional parameter is null without a parameter name, as in the GO
					// handler.
					String optionalPakParam = mMagazineProducts.getExtsub().getCodeParamName() != null ? pakParamEditText.getText().toString() : null;
                    String pakCode = pakCodeEditText.getText().toString();

                    PurchaseListAdapterAbstract.this.pakCode = pakCode;
                    PurchaseListAdapterAbstract.this.optionalPakParam = optionalPakParam;

                    startPrintAboValidation(pakCode, optionalPakParam);

					dialog.dismiss();
				}
			});

			// Both branches set the same title. Only the visibility of the description module
			// depends on hasDescription.
			if(hasDescription){
				pakTitle.setText(mMagazineProducts.getExtsub().getButtonLabel());
				pakDescriptionModule.setVisibility(View.VISIBLE);
			}
			else{
				pakTitle.setText(mMagazineProducts.getExtsub().getButtonLabel());
				pakDescriptionModule.setVisibility(View.GONE);
			}
		}

		// Each button and field gets mButtonWidth plus 10dp. For example, a 180 px label at
		// density 2 gives 180 + 20 = 200 px.
		pakActionButton.setWidth(mButtonWidth + Util.convertDpToPx(mContext, 10));
		pakCancelButton.setWidth(mButtonWidth + Util.convertDpToPx(mContext, 10));
		pakWebButton.setWidth(mButtonWidth + Util.convertDpToPx(mContext, 10));

		pakCodeEditText.setWidth(mButtonWidth + Util.convertDpToPx(mContext, 10));
		pakParamEditText.setWidth(mButtonWidth + Util.convertDpToPx(mContext, 10));

		if(usePasswordStyle){
			// Combining the text class with the password variation masks the typed characters.
			pakParamEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}

		Handler hand = new Handler();
		// Delayed 200 ms so the code field takes focus and shows the keyboard after the dialog
		// appears. It runs again on each rebuild.
		hand.postDelayed(new Runnable() {
			@Override
			public void run() {

				pakCodeEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(pakCodeEditText, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 200);
	}

	/**
	 * set text to TextView if != null
	 * @param view - the TextView
	 * @param text - the text to set
     */
	private void trySettingText(TextView view, String text){
		// A null text clears the view, so a rebuilt dialog keeps no stale label and the emptiness
		// checks in modifyAlertLayout work.
		if(text != null){
			view.setText(text);
		} else {
			view.setText("");
		}
	}

	/**
	 * set text to Button if text != null
	 * @param view - the Button
	 * @param text - the text to set
     */
	private void trySettingButtonText(Button view, String text){
		// Same null-to-empty rule as trySettingText, applied to a Button.
		if(text != null){
			view.setText(text);
		} else {
			view.setText("");
		}
	}
	
	/**
	 * check the text size, if it needs to expand the relative layout container
	 * @param stringToCheck - the string to check
	 * @param textSize - the text size (px)
	 */
	private void checkTextSize(String stringToCheck, int textSize){
		// A null label is skipped and leaves mButtonWidth unchanged.
		if(stringToCheck == null){
			return;
		}

		// A new Paint is used that carries only the button's pixel text size. measureText returns
		// the label's width at that size.
		Paint p = new Paint();
		p.setTextSize(textSize);
		float size = p.measureText(stringToCheck);
		
		// The width only grows. For example, labels measuring 150 then 120 px leave mButtonWidth
		// at 150.
		if(size > mButtonWidth){
			mButtonWidth = (int) size;
		}
	}
	
	/**
	 * hide the keyboard
	 * @param view - view on the keyboard
	 */
	private void hideKeyboard(final View view){
		// Hides the soft keyboard for the window that owns the given view, using its window token.
		InputMethodManager imm = (InputMethodManager)view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * implement here what to do when the print abo code was successful
	 */
	protected abstract void onPrintAboValidationSuccess();
	
	/**
	 * implement here what to do when the print abo code was not successful
	 */
	protected abstract void onPrintAboValidationError();
	
	/**
	 * implement here what to do when the print abo code was sent
	 */
	protected abstract void onPrintAboValidationSend();

}
