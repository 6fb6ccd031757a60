/*
 * Turns payment broadcasts into UI on one Activity. It launches the provider's purchase screen
 * from a received pending intent and shows toasts for purchase, restore and synchronization
 * results. It runs the loading animation between the start and end events of restore and
 * synchronization. When a purchase fails as already bought, it offers a restore dialog. That
 * dialog's button calls PaymentDispatcher.restorePurchases, whose restore responses come back to
 * this same handler once it is registered through PaymentDispatcher.registerBroadcastReceiver.
 */
package com.zenratra.keosklib.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.IntentSender;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.util.Locale;

/**
 * This class handles responses to payment-related broadcasts.
 *
 *
 */

public class PaymentResponseHandler extends PaymentBroadcastReceiver {

    private static final String LOG_TAG = PaymentResponseHandler.class.getSimpleName();

    /**
     * Kept for the handler's whole life and used for strings, toasts, dialogs and launching the
     * purchase screen, so the Activity stays referenced while the receiver is registered.
     */
    private final Activity mActivity;
    /**
     * Pixel width of the restore dialog, computed once here, so a later rotation does not change
     * it.
     */
    private int mDialogSize;


    public PaymentResponseHandler(Activity activity) {
        mActivity = activity;
        // On tablets or outside portrait, the dialog gets a fixed 380 dp converted to pixels;
        // otherwise it takes the screen width.
        if (Dimensions.isTablet(mActivity.getResources()) || !Util.deviceIsInPortrait(activity)) {
            mDialogSize = Util.convertDpToPx(mActivity, 380);
        } else {
            mDialogSize = Util.getScreenWidth(mActivity, true);
        }
    }



    // =========================================================
    // handlers for event responses
    // =========================================================


    @Override
    protected void onBillingSupportedFinished(boolean supported) {

        // until now, not needed

    }


    @Override
    protected void onBillingSupportedFailed(String errorMessage) {

        Log.i(LOG_TAG, "billing supported failed: " + errorMessage);

    }


    @Override
    protected void onPurchaseIntentReceived(PendingIntent purchaseIntent, int requestCode) {

        Log.i(LOG_TAG, "purchase intent received: " + purchaseIntent + "; request code: " + requestCode);

        if (purchaseIntent != null) {
            try {
                // Starts the provider's purchase screen with no fill-in intent and zero flags. Its
                // result returns to this Activity's onActivityResult under the given request code.
                mActivity.startIntentSenderForResult(purchaseIntent.getIntentSender(), requestCode, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                // A send failure is only printed; no toast or broadcast follows, so the user gets
                // no feedback.
                e.printStackTrace();
            }
        }

    }


    @Override
    protected void onPurchaseFinished(String magazineID, String productID) {

        Log.i(LOG_TAG, "purchase finished: magazineID: " + magazineID + "; productID: " + productID);

        // The ids are only logged, and the toast is the same for every product.
        Toast.makeText(mActivity, mActivity.getString(R.string.purchase_successfull), Toast.LENGTH_LONG).show();

    }

    @Override
    protected void onPurchaseFailed(boolean cancelled, boolean alreadyBought, String errorMessage) {

        // if purchase has not been canceled by the user, show failure
        if (!cancelled) {

            Log.i(LOG_TAG, "purchase failed: " + errorMessage);

            // an already bought product offers to restore the purchases
            if (!alreadyBought) {

                // The error message is inserted into the resource format string; if that string
                // has no placeholder, String.format ignores the argument.
                Toast.makeText(mActivity, String.format(Locale.US, mActivity.getString(R.string.purchase_failed), errorMessage), Toast.LENGTH_LONG).show();

            } else {

                showRestoreAlertDialog();

            }
        }
    }

    /**
     * Public, so callers can offer a restore without a failed purchase.
     */
    public void showRestoreAlertDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

        LayoutInflater myInflater = LayoutInflater.from(mActivity);
        // Inflated with a null parent, so the layout's root size is not applied; the width is set
        // explicitly after showing.
        final View restorePurchaseDialogLayout = myInflater.inflate(R.layout.restore_purchase_dialog, null);
        alert.setView(restorePurchaseDialogLayout);

        // Created before the listeners so both anonymous listeners can capture the final dialog
        // and dismiss it.
        final AlertDialog dialog = alert.create();

        TextView restoreDialogMessage = (TextView) restorePurchaseDialogLayout.findViewById(R.id.restore_dialog_message);
        restoreDialogMessage.setText(mActivity.getString(R.string.restore_error_message));

        Button cancelButton = (Button) restorePurchaseDialogLayout.findViewById(R.id.restore_dialog_cancel_button);
        Button restoreButton = (Button) restorePurchaseDialogLayout.findViewById(R.id.restore_dialog_ok_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The restore request is sent before dismissing; it does nothing when the
                // configured provider is ALL_FREE.
                PaymentDispatcher.restorePurchases(mActivity);
                dialog.dismiss();
            }
        });

        // Showing a dialog on a finishing Activity can fail with a window error, so the dialog is
        // skipped then.
        if (!mActivity.isFinishing()) {

            dialog.show();
            // Applied after show(), once the dialog window exists, so the width is mDialogSize and
            // the height wraps the content.
            dialog.getWindow().setLayout(mDialogSize, WindowManager.LayoutParams.WRAP_CONTENT);

        }

    }


    @Override
    protected void onRestoreStarted() {

        Log.i(LOG_TAG, "restore started");
        Toast.makeText(mActivity, R.string.restore_started, Toast.LENGTH_SHORT).show();
        // Matched by stopLoadingAnimation in onRestoreFinished or onRestoreFailed.
        Util.startLoadingAnimation(mActivity);

    }


    @Override
    protected void onRestoreFinished(boolean hasPurchases) {

        Log.i(LOG_TAG, "restore finished: hasPurchases: " + hasPurchases);
        Util.stopLoadingAnimation();

        // With no purchases found, the animation stops but no toast is shown.
        if (hasPurchases) {
            Toast.makeText(mActivity, R.string.restore_successfull, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onRestoreFailed(String errorMessage) {

        Log.i(LOG_TAG, "restore failed: " + errorMessage);
        Util.stopLoadingAnimation();
        Toast.makeText(mActivity, String.format(Locale.US, mActivity.getString(R.string.restore_not_successfull), errorMessage), Toast.LENGTH_LONG).show();

    }

    @Override
    protected void onPurchaseSynchronizationStarted() {

        Log.i(LOG_TAG, "purchase synchronization started");
        Util.startLoadingAnimation(mActivity);
        Toast.makeText(mActivity, mActivity.getString(R.string.synchronization_started), Toast.LENGTH_SHORT).show();

    }


    @Override
    protected void onPurchaseSynchronizationFinished() {

        Log.i(LOG_TAG, "purchase synchronization finished and should reload data");
        Util.stopLoadingAnimation();
        Toast.makeText(mActivity, mActivity.getString(R.string.synchronization_successfull), Toast.LENGTH_SHORT).show();

    }


    @Override
    protected void onPurchaseSynchronizationFailed(String errorMessage) {

        Log.i(LOG_TAG, "purchase synchronization failed: " + errorMessage);
        // Ends the animation started in onPurchaseSynchronizationStarted, and formats the error
        // into the message the same way as failed purchases.
        Util.stopLoadingAnimation();
        Toast.makeText(mActivity, String.format(Locale.US, mActivity.getString(R.string.synchronization_not_successfull), errorMessage), Toast.LENGTH_LONG).show();

    }



}
