/*
 * Lets the user link a print subscription to an account by entering a PAK code for a chosen
 * provider. When the view is created, it asks the server for the providers and shows their names
 * in a list under a fixed header. A tap builds a throwaway PurchaseListAdapterAbstract only to
 * open its PAK dialog, and the entered code returns through onStartPrintAboValidation into
 * startPrintAboValidation. That method starts the activation call, whose outcome arrives in
 * PrintAboConnectionValidationListener. Shared flags do three jobs: they stop a second activation
 * while one is running, allow one delayed resend per request, and carry the reassign choice into
 * the next call.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.app.AlertDialog;
import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.payment.PurchaseListAdapterAbstract;
import com.zenratra.keosklib.payment.PurchaseListAdapterAbstract.PrintAboValidationInterface;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.pak.PrintAboConnectionListProviders;
import com.zenratra.keosklib.serverapi.pak.PrintAboConnectionProvidersApiCall;
import com.zenratra.keosklib.serverapi.pak.PrintAboConnectionResponseListener;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductExtsub;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductsResponse;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ContentActivatePrintSubscription extends ContentFragment implements PrintAboValidationInterface {

    private ListView                             mPrintAboProvidersList;
    private String                               mProviderId;
    private String                               mPakCode;
    private String                               mOptionalParam;
    /**
     * Width in pixels given to the code-reassign dialog window; it is chosen once in onCreateView
     * and applied after the dialog is shown.
     */
    private int                                  mPakDialogSize;
    /**
     * Allows a single resend of the activation call: startPrintAboValidation sets it to true, and
     * the first resend request sets it back to false.
     */
    private boolean                              mActivationMustSendAgain;
    /**
     * Allows a single delayed resend of the provider-list call; it is reset to true whenever that
     * call finishes or is aborted.
     */
    private boolean                              mProvidersListMustSendAgain;
    /**
     * Provider entries in the order the list shows them, so list position p (counting the header
     * as 0) maps to index p - 1.
     */
    private List<MagazineProductExtsub>          mApiCallResponse;
    /**
     * Entry tapped most recently; onStartPrintAboValidation reads the provider ID from it, so it
     * must be set before a code can be submitted.
     */
    private MagazineProductExtsub                mMagazineProductItem;

    /**
     * Gate against overlapping activation calls. startPrintAboValidation clears it and the
     * validation callbacks set it again. In the reassign-allowed branch of onCodeAlreadyAssigned,
     * only the reassign button sets it again.
     */
    private boolean                              mCanActivatePAK;
    /**
     * Passed to the activation call. It is true only from a press of the reassign button until the
     * next validation result.
     */
    private boolean 							 mCodeReassign = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each new view starts with both resend allowances available.
        mProvidersListMustSendAgain = true;
        mActivationMustSendAgain = true;

        // Activation of print subscriptions
        View contentView = inflater.inflate(R.layout.settings_section_activate_print_subscription, null);
        // Starts loading providers at once; the listener fills mApiCallResponse and attaches the
        // adapter to the list found below.
        PrintAboConnectionListProviders listProviders = new PrintAboConnectionListProviders(getActivity());
        PrintAboConnectionListener      listener = new PrintAboConnectionListener();
        listProviders.setListener(listener);
        listProviders.executeOnThreadPool();

        // Set the header text of the list
        LinearLayout wrapperLayout = new LinearLayout(getActivity());
        TextView     headerText = new TextView(getActivity());
        LinearLayout.LayoutParams headerTextLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The header gets a 10 dp bottom margin and 30 dp on the other sides, converted to pixels
        // for the current screen density.
        headerTextLayoutParams.bottomMargin = Util.convertDpToPx(getActivity(), 10);
        int margin = Util.convertDpToPx(getActivity(), 30);
        headerTextLayoutParams.leftMargin = margin;
        headerTextLayoutParams.rightMargin = margin;
        headerTextLayoutParams.topMargin = margin;

        headerText.setTextAppearance(getActivity(), R.style.TextView_Gray_Layout_Large);
        headerText.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        headerText.setText(R.string.print_abo_settings_header);

        wrapperLayout.addView(headerText, headerTextLayoutParams);

        // Get the ListView containing provider names
        mPrintAboProvidersList = (ListView) contentView.findViewById(R.id.print_abo_providers_list);
        // Added as a non-selectable header, so it takes list position 0 and cannot be clicked;
        // this is why item positions are shifted by one.
        mPrintAboProvidersList.addHeaderView(wrapperLayout, null, false);
        // Starts empty so the list is never null before the provider response arrives.
        mApiCallResponse = new ArrayList<MagazineProductExtsub>();
        mCanActivatePAK = true;

        // A phone in portrait gets a dialog as wide as the screen. Tablets, and phones in
        // landscape, get a fixed 380 dp converted to pixels.
        if(!Dimensions.isTablet(getActivity().getResources()) && Util.deviceIsInPortrait(getActivity()))
        {
            mPakDialogSize = Util.getScreenWidth(getActivity(), true);
        }
        else
        {
            mPakDialogSize = Util.convertDpToPx(getActivity(), 380);
        }

        // On click
        mPrintAboProvidersList.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get the magazine product item from that position
                mMagazineProductItem = mApiCallResponse.get(position - 1); // -1 because of header title

                // Call an adapter for the items
                MagazineProductsResponse magazineResponse = new MagazineProductsResponse();
                // Wraps the single chosen provider in a response object, so the shared purchase
                // code can open its PAK dialog for just that provider.
                magazineResponse.setExtsub(mMagazineProductItem);

                // Create a list adapter instance of the PurchaseListAdapterAbstract class
                // but without including the PurchaseListAdapter view
                PurchaseListAdapterAbstract mListAdapterAbstract = new PurchaseListAdapterAbstract(
                        getActivity(),
                        magazineResponse,
                        null) {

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

                    @Override
                    protected void onPrintAboValidationSuccess() {
                        // Tracking
                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_PAK_SUCCESS, null, 0);
                    }

                    @Override
                    protected void onPrintAboValidationSend() {
                        // Tracking
                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_PAK_SEND, null, 0);
                    }

                    @Override
                    protected void onPrintAboValidationError() {
                        // Tracking
                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_DETAILS_PAK_ERROR, null, 0);
                    }

                };
                // Registers this fragment so the code entered in the dialog comes back through
                // onStartPrintAboValidation.
                mListAdapterAbstract.setPrintAboValidationListener(ContentActivatePrintSubscription.this);
                mListAdapterAbstract.showPrintAboAlertDialog();

                // Tracking
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_PAK_PAK_SELECTED, null, 0);
            }
        });

        return contentView;
    }

    /**
     * Shows one provider name per row from mApiCallResponse, reusing a recycled TextView when the
     * list supplies one.
     */
    private class PrintAboAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mApiCallResponse.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView text;
            if(convertView == null) {
                // A new row is inflated only when no recycled view is passed in; every row is then
                // given the same font and background.
                text = (TextView) getLayoutInflater(null).inflate(R.layout.simple_list_text_view, null);
            }
            else {
                text = (TextView) convertView;
            }

            text.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
            text.setBackgroundResource(R.drawable.settings_row_background);

            // Get the MagazineProduct Item from this position
            MagazineProductExtsub magazineProductItem = mApiCallResponse.get(position);
            text.setText(magazineProductItem.getProviderName());

            return text;
        }

    }

    /**
     * Receives the provider-list result. The success and abort callbacks both stop the loading
     * animation and make a later resend possible again.
     */
    private class PrintAboConnectionListener implements AbstractGenericAPICall.GenericApiCallListener<List<MagazineProductExtsub>> {

        @Override
        public void onCallFinished(String urlString, List<MagazineProductExtsub> response, int statusCode) {
            mProvidersListMustSendAgain = true;
            // Replaces the list with the server's list and installs a new adapter, so the rows
            // reflect this response.
            mApiCallResponse = response;
            mPrintAboProvidersList.setAdapter(new PrintAboAdapter());
            Util.stopLoadingAnimation();
        }

        @Override
        public void onCallAborted(String urlString, boolean triedResend, int statusCode, String errorMessage) {
            mProvidersListMustSendAgain = true;
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.internet_data_load_error), Toast.LENGTH_SHORT).show();
            Util.stopLoadingAnimation();
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            // Only the first resend request is honored; it schedules a new call after 1000 ms and
            // clears the flag. A second request before that call finishes or is aborted only stops
            // the animation.
            if(mProvidersListMustSendAgain) {
                Handler hand = new Handler();
                hand.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PrintAboConnectionListProviders listProviders = new PrintAboConnectionListProviders(getActivity());
                        PrintAboConnectionListener      listener = new PrintAboConnectionListener();
                        listProviders.setListener(listener);
                        listProviders.executeOnThreadPool();
                    }
                }, 1000);
                mProvidersListMustSendAgain = false;
            }
            Util.stopLoadingAnimation();
        }
    }

    /**
     * Handles each outcome of the activation call. Most outcomes clear mCodeReassign, set the gate
     * open again, stop the loading animation and send a tracking event; error texts from the
     * server are shown as toasts.
     */
    private class PrintAboConnectionValidationListener implements PrintAboConnectionResponseListener {

        @Override
        public void onCallFinished(String urlString, Void response, int statusCode) {
        	mCodeReassign = false;
            mCanActivatePAK = true;
            Util.stopLoadingAnimation();
        }

        @Override
        public void onCallAborted(String urlString, boolean triedResend, int statusCode, String errorMessage) {
        	mCodeReassign = false;
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            mCanActivatePAK = true;
            Util.stopLoadingAnimation();

            // Tracking
            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_PAK_PAK_ERROR, null, 0);
        }

        @Override
        public void onOperationFailed(String errorMessage) {
        	mCodeReassign = false;
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            mCanActivatePAK = true;
            Util.stopLoadingAnimation();

            // Tracking
            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_PAK_PAK_ERROR, null, 0);
        }

        @Override
        public void onResourceNotFound(String errorMessage) {
        	mCodeReassign = false;
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            mCanActivatePAK = true;
            Util.stopLoadingAnimation();

            // Tracking
            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_PAK_PAK_ERROR, null, 0);
        }

        @Override
        public void onTryAgainLater(String errorMessage) {
        	mCodeReassign = false;
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            mCanActivatePAK = true;
            Util.stopLoadingAnimation();

            // Tracking
            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_PAK_PAK_ERROR, null, 0);
        }

        @Override
        public void onCodeInvalidForMagazine(String errorMessage) {
        	mCodeReassign = false;
        	// This branch is the only one here that checks for a detached fragment before showing
        	// its toast.
        	if(getActivity() != null) {
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
            }
            mCanActivatePAK = true;
            Util.stopLoadingAnimation();

            // Tracking
            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_PAK_PAK_ERROR, null, 0);
        }

        @Override
        public void onCodeAlreadyAssigned(String errorMessage,
        		boolean codeReassignAllowed) {
        	
        	// When the server allows reassignment, the user is shown a dialog to confirm it
        	// instead of a toast. In this branch the gate stays closed until the reassign button
        	// is pressed.
        	if(codeReassignAllowed) {
    			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Service.LAYOUT_INFLATER_SERVICE);
    			View codeReassignLayout = inflater.inflate(R.layout.pak_code_reassign_dialog_layout, null) ;
    			TextView codeReassignText = (TextView)codeReassignLayout.findViewById(R.id.print_abo_connection_error_text_view);
    			Button cancelButton = (Button)codeReassignLayout.findViewById(R.id.print_abo_reassign_cancel_button);
    			Button reassignButton = (Button)codeReassignLayout.findViewById(R.id.print_abo_reassign_button);
    			
    			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    			builder.setView(codeReassignLayout);
    			builder.setCancelable(true);
    			// The server's error text becomes the dialog's message, so the user sees why the
    			// code is already taken.
    			codeReassignText.setText(errorMessage);
    			// Create the alert dialog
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

    					// Both flags are set before the call. mCodeReassign makes the repeated
    					// request ask for reassignment, and opening the gate keeps
    					// startPrintAboValidation from skipping it.
    					mCodeReassign = true;
    					
    					mCanActivatePAK = true;
    					// Repeats the activation with the provider, code and optional value saved
    					// by the first attempt.
    					startPrintAboValidation(mProviderId, mPakCode, mOptionalParam);
    					alert.dismiss();
    				
    				}
    			});	        	
        		
        		// The dialog is shown only while the activity is not finishing, which avoids
        		// showing it on a closing screen.
        		if(!getActivity().isFinishing()) {

        			alert.show();
        			
        			// The window size is set after show(), so the width chosen in onCreateView
        			// applies to the displayed dialog; its height follows its content.
        			alert.getWindow().setLayout(mPakDialogSize, LayoutParams.WRAP_CONTENT);
        		}
        	} else {
        		mCodeReassign = false;
        		 Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
         		 mCanActivatePAK = true;
        	}

           	Util.stopLoadingAnimation();

            // Tracking
            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_PAK_PAK_ERROR, null, 0);
        }
        
        @Override
        public void onSuccess() {
            mCodeReassign = false;
            // After a successful activation, purchases are synchronized so that the newly linked
            // subscription can be picked up.
            PaymentDispatcher.synchronizePurchases(getActivity());

            mCanActivatePAK = true;
            Util.stopLoadingAnimation();

            // Tracking
            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_PAK_PAK_SUCCESS, null, 0);
        }

        @Override
        public void onCallNeedsToBeSentAgain(String url) {
            // Resends the activation once, using the saved parameters and the current reassign
            // choice. Clearing the flag turns any further resend request into a no-op until
            // startPrintAboValidation runs again.
            if(mActivationMustSendAgain) {
                // The API call to activate the PAK code
                PrintAboConnectionProvidersApiCall providersApiCall = new PrintAboConnectionProvidersApiCall(
                        getActivity(),
                        mProviderId,
                        mPakCode,
                        mOptionalParam,
                        mCodeReassign);
                PrintAboConnectionValidationListener listener = new PrintAboConnectionValidationListener();
                providersApiCall.setPrintAboConnResponseListener(listener);
                providersApiCall.executeOnThreadPool();
                mActivationMustSendAgain = false;
                mCanActivatePAK = true;
            }
            Util.stopLoadingAnimation();
        }
    }

    /**
     * Starts the API call to validate the provider ID, PAK code and optional parameter
     *
     * @param providerID
     * @param pakCode
     * @param optionalPl
     */
    public void startPrintAboValidation(String providerID, String pakCode, String optionalPl) {
        // Calls made while an activation is running are ignored. The arguments are saved so that a
        // resend or a reassignment can repeat the request unchanged.
        if(mCanActivatePAK) {
            mActivationMustSendAgain = true;
            mCanActivatePAK = false;
            mProviderId = providerID;
            mPakCode = pakCode;
            mOptionalParam = optionalPl;
            // The API call to activate the PAK code
            PrintAboConnectionProvidersApiCall providersApiCall = new PrintAboConnectionProvidersApiCall(
                    getActivity(),
                    providerID,
                    pakCode,
                    optionalPl,
                    mCodeReassign);
            PrintAboConnectionValidationListener listener = new PrintAboConnectionValidationListener();
            providersApiCall.setPrintAboConnResponseListener(listener);
            providersApiCall.executeOnThreadPool();

            // Tracking
            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_PAK_PAK_SEND, null, 0);
        }
    }

    @Override
    public void onStartPrintAboValidation(String pakCode, String optionalPl) {
        // The provider comes from the tapped entry, and the code and optional value come from the
        // dialog.
        startPrintAboValidation(mMagazineProductItem.getProviderId(), pakCode, optionalPl);
    }
}
