/*
 * Lets the user type an App.ID, reformats it while typing, and sends it to the server to attach it
 * to the UUID from Authentificator. onCreateView connects the text field's Send key and the button
 * to activateAppID. That method runs an asynchronous call whose listener, on success, stores the
 * ID, starts a purchase sync and leaves the screen. The loading animation started there is stopped
 * on failure. After a success it is instead stopped by the payment broadcast listener, which is
 * registered in onResume and removed in onStop.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.appid.AttachAppIDApiCall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.util.Locale;

public class ContentAppIDActivate extends ContentFragment {

   private static final String LOG_TAG = ContentAppIDActivate.class.getSimpleName();
   private EditText mAppIDEditText;
   private Button mAddButton;
   /**
    * Created anew in each onResume; onStop unregisters this same instance.
    */
   private PaymentBroadcastListener mPaymentBroadcastListener;

   /**
    * Set just before the watcher rewrites the text itself, so the nested afterTextChanged caused
    * by that rewrite skips formatting and only clears the flag.
    */
   private boolean mAppIDTextProgramaticallyModified = false;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.settings_section_app_id_activate, null);

      // Display Title
      TextView headerTextView = (TextView) view.findViewById(R.id.textView_addAppIDHeader);
      TextView addAppIDTextView = (TextView) view.findViewById(R.id.textView_addAppID);
      TextView footerTextView = (TextView) view.findViewById(R.id.textView_addAppIDFooter);
      headerTextView.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
      addAppIDTextView.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
      footerTextView.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
      
      // Form
      mAppIDEditText = (EditText) view.findViewById(R.id.editText_addAppID);
      mAppIDEditText.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
      mAppIDEditText.addTextChangedListener(new TextWatcher() {
         // Text length after the last formatting pass; comparing it with the new length tells an
         // insertion from a deletion.
         private int mPreviousTextLength = 0;

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         }

         @Override
         public void afterTextChanged(Editable s) {
            if (mAppIDTextProgramaticallyModified) {
               mAppIDTextProgramaticallyModified = false;
            } else {
               int length = s.length();                           // The total length of the text
               int selectionStart = mAppIDEditText.getSelectionStart();
               // Moves the caret forward by one only for a plain caret (no selection) that is
               // neither at the end nor at index 1, and only when the text grew. For example,
               // previous length 4, new length 5 and caret at 3 gives caret 4, while deleting a
               // character leaves the caret alone.
               if (selectionStart == mAppIDEditText.getSelectionEnd() && selectionStart != length && selectionStart != 1
                     && mPreviousTextLength < length)             // The text was not just deleted, instead it was inserted
                  mAppIDEditText.setSelection(selectionStart + 1);
               // Each user edit reformats the whole field from scratch through
               // ContentAppID.convertAppIDForUser.
               String modifiedText = ContentAppID.convertAppIDForUser(s.toString());

               // Limit the formatted app id to 14 characters
               if (modifiedText.length() > 14)
                  modifiedText = modifiedText.substring(0, 14);

               // An empty result leaves the field untouched and the flag unset, because no nested
               // callback follows.
               if (modifiedText.length() != 0) {
                  mAppIDTextProgramaticallyModified = true;
                  s.replace(0, s.length(), modifiedText);
               }

               // Recorded after the rewrite, so the next edit is compared with the formatted
               // length and not with what the user typed.
               mPreviousTextLength = s.length();                           // The total length of the text
            }
         }
      });
      mAppIDEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean consumed = false;
            // Only the Send action submits; returning false for any other action lets the default
            // handling run.
            if (actionId == EditorInfo.IME_ACTION_SEND) {
               activateAppID();
               consumed = true;
            }
            return consumed;
         }
      });

      // Button
      mAddButton = (Button) view.findViewById(R.id.button_addAppID);
      mAddButton.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
      mAddButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            activateAppID();
         }
      });
      
      return view;
   }

   @Override
   public void onResume() {
      super.onResume();
      // Focuses the field and asks for the soft keyboard each time the screen resumes, so typing
      // can start at once.
      mAppIDEditText.requestFocus();
      InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      inputMethodManager.showSoftInput(mAppIDEditText, InputMethodManager.SHOW_IMPLICIT);
      
      // Register the broadcast listener
      mPaymentBroadcastListener = new PaymentBroadcastListener();
      // Needed so that the loading animation, which keeps running after a successful attach, stops
      // when the purchase sync reports back.
      PaymentDispatcher.registerBroadcastReceiver(getActivity(), mPaymentBroadcastListener);
   }

   @Override
   public void onStop() {
      super.onStop();

      // Unregister the broadcast listener
      PaymentDispatcher.unregisterBroadcastReceiver(getActivity(), mPaymentBroadcastListener);
   }

   private void activateAppID() {
      // Started before the connectivity check, so every branch below must either stop it or leave
      // that to the broadcast listener.
      Util.startLoadingAnimation(getActivity());
      if (!Util.checkForInternetConnection()) {
         Toast.makeText(getActivity(), getString(R.string.internet_off), Toast.LENGTH_SHORT).show();
         Util.stopLoadingAnimation();
      } else {
         // Start tracking the response time
         final String trackId = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.BUTTON_APP_ID, null);

         // Held as final, so every listener callback logs and stores the same server-form ID even
         // if the field changes in the meantime.
         final String newAppID = convertAppIDForServer(mAppIDEditText.getText().toString());
         AttachAppIDApiCall attachAppIDApiCall = new AttachAppIDApiCall(getActivity(), Authentificator.getUUID(getActivity()), newAppID);
         attachAppIDApiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<AttachAppIDApiCall.AttachAppIDResponse>() {
            @Override
            public void onCallFinished(String urlString, AttachAppIDApiCall.AttachAppIDResponse response, int statusCode) {
               // On success the ID is saved for the active user and made current before
               // synchronizePurchases runs, and the animation keeps running until
               // PaymentBroadcastListener sees the sync end.
               if (response.isSuccess()) {
                  Log.i(LOG_TAG, "New App.ID attached: " + newAppID + "; urlString: " + urlString);
                  DatabaseFacade.insertAppID(null, getActivity(), DatabaseFacade.getActiveUserID(getActivity()), newAppID);
                  DatabaseFacade.setAppIDForActiveUser(null, getActivity(), newAppID);
                  PaymentDispatcher.synchronizePurchases(getActivity());
                  Toast.makeText(getActivity(), getString(R.string.app_id_activate_success), Toast.LENGTH_SHORT).show();
                  // Track successful call to the server
                  TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_TRANSFER_PURCHASES_APP_ID_SENT, null, 0L);
                  TrackingManager.getInstance().stopTimeTrackingEvent(trackId, false);
                  // Leaving the screen is the last step, after every use of getActivity above.
                  getActivity().getSupportFragmentManager().popBackStack();
               } else {
                  Log.i(LOG_TAG, "New App.ID attach failed: appID: " + newAppID + "; message: " + response.getError() + "; urlString: " + urlString);
                  Toast.makeText(getActivity(), getString(R.string.app_id_invalid), Toast.LENGTH_SHORT).show();
                  TrackingManager.getInstance().stopTimeTrackingEvent(trackId, true);
                  Util.stopLoadingAnimation();
               }
            }

            @Override
            public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
               Log.i(
                     LOG_TAG,
                     "New App.ID attach failed: appID: " + newAppID + "; message: " + errorMessage + "; cancelled: " + cancelled + "; statusCode: " + statusCode
                           + "; urlString: " + urlString);
               // A cancelled call still ends the timing as failed and stops the animation, but it
               // shows no toast.
               if (!cancelled) {
                  Toast.makeText(getActivity(), getString(R.string.app_id_invalid), Toast.LENGTH_SHORT).show();
               }
               // Track cancelled or failed call to the server
               TrackingManager.getInstance().stopTimeTrackingEvent(trackId, true);
               Util.stopLoadingAnimation();
            }

            @Override
            public void onCallNeedsToBeSentAgain(String urlString) {
               Log.i(LOG_TAG, "New App.ID attach failed: appID: " + newAppID + "; message: call needs to be sent again; urlString: " + urlString);
               Toast.makeText(getActivity(), getString(R.string.app_id_invalid), Toast.LENGTH_SHORT).show();
               TrackingManager.getInstance().stopTimeTrackingEvent(trackId, true);
               Util.stopLoadingAnimation();
            }
         });
         // Starts the request only after the listener is set; each outcome comes back through one
         // of the three callbacks above.
         attachAppIDApiCall.executeOnThreadPool();
      }
   }

   private String convertAppIDForServer(String appID) {
      // Uppercases with a fixed locale and removes every space, so "ab12 cd34" becomes "AB12CD34".
      // Locale.US keeps letters such as i from taking locale-specific uppercase forms.
      return appID.toUpperCase(Locale.US).replace(" ", "");
   }
   
   @Override
   public void onDestroy() {
      // Restores the menu toggle button through the datasource, which has to be set before the
      // fragment is destroyed.
      mMagazineOverviewDatasource.showMenuToggleButton();
      super.onDestroy();
   }

   /**
    * A broadcast receiver that stops the loading animation when the
    * synchronization of purchases has finished or failed.
    */
   private class PaymentBroadcastListener extends PaymentBroadcastReceiver {
      @Override
      protected void onPurchaseSynchronizationFinished() {
         Util.stopLoadingAnimation();
      }
      
      @Override
      protected void onPurchaseSynchronizationFailed(String errorMessage) {
         // A failure also only ends the animation; the error message is not shown.
         Util.stopLoadingAnimation();
      }
   };
}
