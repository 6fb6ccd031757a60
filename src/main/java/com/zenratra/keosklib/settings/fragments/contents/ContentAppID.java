package com.zenratra.keosklib.settings.fragments.contents;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.appid.AttachAppIDApiCall;
import com.zenratra.keosklib.serverapi.appid.AttachAppIDApiCall.AttachAppIDResponse;
import com.zenratra.keosklib.serverapi.appid.DetachAppIDApiCall;
import com.zenratra.keosklib.serverapi.appid.DetachAppIDApiCall.DetachAppIDResponse;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventType;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import database.AppID;
import database.User;

import java.util.List;
import java.util.Locale;

/**
 * Content that lists all App IDs of a user and allows him to select one which is then activated.
 */
public class ContentAppID extends ContentFragment {

    /* Log tag for debug output */
    private static final String LOG_TAG = ContentAppID.class.getSimpleName();

    /* List of App.IDs of the active user */
    private List<AppID> mAppIDs;

    /* ListView which displays all App.IDs */
    private ListView mListView;

    /* Button to send an email with the current App.ID */
    private Button mMailAppIDButton;

    /* Button to deactivate the current App.ID of the user */
    private Button mDeactivateButton;

    /* Relative layout to show the panel for activating an App.ID (with an input from the user) */
    private RelativeLayout mActivateLayoutButton;

    /* Alert which shows up when the App.ID should be deactivated or activated */
    private AlertDialog mAlertDialog;

    /* Index of the active App.ID in the list view */
    private int mActiveAppIDIndex = -1;

    /* Flags tracking which alert button was clicked */
    private boolean mAlertOKClicked = false;
    private boolean mAlertCancelClicked = false;

    /* Flag indicating if the deactivate alert is currently shown */
    private boolean mDeactivateAlertIsShown = false;

    /* Broadcast listener for purchases */
    private PaymentBroadcastListener mPaymentBroadcastListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_section_app_id, null);

        // armata font on all headers
        TextView activateAppIdHeaderLabel = (TextView) v.findViewById(R.id.textView_activateAppIDHeader);
        TextView activateAppIdFooterLabel = (TextView) v.findViewById(R.id.textView_activateAppIDFooter);
        TextView deactivateAppIdHeaderLabel = (TextView) v.findViewById(R.id.textView_deactivateAppIDHeader);
        TextView deactivateAppIdFooterLabel = (TextView) v.findViewById(R.id.textView_deactivateAppIDFooter);
        TextView mailAppIdLabel = (TextView) v.findViewById(R.id.textView_mailAppIDFooter);
        activateAppIdHeaderLabel.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        activateAppIdFooterLabel.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        deactivateAppIdHeaderLabel.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        deactivateAppIdFooterLabel.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        mailAppIdLabel.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));

        // armata font for relative layout
        mActivateLayoutButton = (RelativeLayout) v.findViewById(R.id.layout_activateAppID);
        TextView activateLayoutLabel = (TextView) mActivateLayoutButton.findViewById(R.id.layout_activateAppID_label);
        activateLayoutLabel.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));

        // show activate panel with input field
        mActivateLayoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ContentFragment activateAppIDContent = new ContentAppIDActivate();

                // Pass the data source to the new fragment
                if(mMagazineOverviewDatasource != null) {
                    activateAppIDContent.setMagazineOverviewDatasource(mMagazineOverviewDatasource);
                } else {
                    throw new RuntimeException(ContentAppID.class.getSimpleName() + ": A magazine overview datasource must be set so that the view will function as intended");
                }

                if (getContentFragmentCallback() != null) {
                    getContentFragmentCallback().onSwapContentFragment(activateAppIDContent);
                }
                // This runs after the swap whether or not a callback was set.
                mMagazineOverviewDatasource.hideMenuToggleButton();
            }
        });

        // deactivate App.ID
        mDeactivateButton = (Button) v.findViewById(R.id.button_deactivateAppID);
        mDeactivateButton.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        mDeactivateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Detaching needs the server, so without a connection only a toast is shown and no
                // dialog opens.
                if(!Util.checkForInternetConnection()) {
                    Toast.makeText(getActivity(), getString(R.string.internet_off), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The flag stops repeated taps from stacking several deactivate dialogs; it is
                // cleared only when the dialog is dismissed.
                if(!mDeactivateAlertIsShown) {
                    mDeactivateAlertIsShown = true;
                    showDeactivateAppIDAlert(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAlertOKClicked = true;
                            Util.startLoadingAnimation(getActivity());

                            // track button
                            String trackId = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.BUTTON_APP_ID, null);

                            // generate new App.ID and show alert once the App.ID is received from the server
                            DetachAppIDApiCall apiCallDeactivateAppID = new DetachAppIDApiCall(getActivity(),
                                    Authentificator.getUUID(getActivity()), getActiveUserAppID());
                            apiCallDeactivateAppID.setListener(new AbstractGenericAPICall.GenericApiCallListener<DetachAppIDResponse>() {
                                @Override
                                public void onCallFinished(String urlString, DetachAppIDResponse response, int statusCode) {
                                    // A missing or empty key counts as failure. In that case
                                    // nothing is written locally and the current App.ID stays
                                    // active.
                                    if(response.getKey() == null || "".equals(response.getKey())) {
                                        Log.i(LOG_TAG, "New App.ID receiving failed: message: " + response.getError() + "; urlString: " + urlString);
                                        Toast.makeText(getActivity(), String.format(Locale.US, getString(R.string.app_id_deactivate_failed), response.getError()), Toast.LENGTH_LONG).show();
                                        Util.stopLoadingAnimation();

                                        // stop tracking
                                        TrackingManager.getInstance().stopTimeTrackingEvent(trackId, true);

                                        return;
                                    }
                                    String newAppID = response.getKey();

                                    Log.i(LOG_TAG, "New App.ID received: " + newAppID + "; urlString: " + urlString);

                                    // user gets active, id gets inserted
                                    DatabaseFacade.insertAppID(null, getActivity(),
                                            DatabaseFacade.getActiveUserID(getActivity()), newAppID);
                                    DatabaseFacade.setAppIDForActiveUser(null, getActivity(), newAppID);
                                    initAppIDs();

                                    // synchronize purchases
                                    PaymentDispatcher.synchronizePurchases(getActivity());

                                    Toast.makeText(getActivity(),
                                            String.format(Locale.US,
                                                          getString(R.string.app_id_deactivate_success),
                                                          convertAppIDForUser(newAppID)),
                                            Toast.LENGTH_SHORT).show();

                                    TrackingManager.getInstance().trackEvent(TrackingEventType.PAGE_TRANSFER_PURCHASES_APP_ID_DEACTIVATE, null, 0);

                                    // stop tracking
                                    TrackingManager.getInstance().stopTimeTrackingEvent(trackId, false);
                                }

                                @Override
                                public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
                                    Log.i(LOG_TAG, "New App.ID receiving failed: message: " + errorMessage + "; cancelled: "
                                            + cancelled + "; statusCode: " + statusCode + "; urlString: " + urlString);

                                    // A cancelled call is logged but not reported to the user.
                                    if(!cancelled) {
                                        Toast.makeText(getActivity(), String.format(Locale.US, getString(R.string.app_id_deactivate_failed), errorMessage), Toast.LENGTH_LONG).show();
                                    }
                                    Util.stopLoadingAnimation();

                                    // stop tracking
                                    TrackingManager.getInstance().stopTimeTrackingEvent(trackId, true);
                                }

                                @Override
                                public void onCallNeedsToBeSentAgain(String urlString) {
                                    Log.i(LOG_TAG, "New App.ID attach failed: message: call needs to be sent again; urlString: " + urlString);
                                    // This case is reported as an access denial without retrying
                                    // the call.
                                    Toast.makeText(getActivity(),
                                            String.format(Locale.US, getString(R.string.app_id_deactivate_failed),
                                                    "Access denied by the server"), Toast.LENGTH_LONG).show();
                                    Util.stopLoadingAnimation();

                                    // stop tracking
                                    TrackingManager.getInstance().stopTimeTrackingEvent(trackId, true);
                                }
                            });
                            apiCallDeactivateAppID.executeOnThreadPool();
                        }
                    }, null, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mDeactivateAlertIsShown = false;
                        }
                    });
                }
            }
        });

        // mail App.ID
        mMailAppIDButton = (Button) v.findViewById(R.id.button_mailAppID);
        mMailAppIDButton.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        mMailAppIDButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TrackingManager.getInstance().trackEvent(TrackingEventType.PAGE_TRANSFER_PURCHASES_SUPPORT_EMAIL_SENT, null, 0);

                // The App.ID in the mail is shown in the same spaced, upper-case form as in the
                // list.
                String currentAppID = convertAppIDForUser(getActiveUserAppID());
                String appName = getString(R.string.app_name);
                Intent intent = new Intent(Intent.ACTION_SEND);
                // The "message/rfc822" type limits the chooser to mail apps; when there is none,
                // the catch below shows a toast instead of crashing.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.US, getString(R.string.app_id_mail_subject), appName));
                intent.putExtra(Intent.EXTRA_TEXT,
                        Html.fromHtml(
                                String.format(Locale.US, getString(R.string.app_id_mail_content),
                                        appName,
                                        currentAppID,
                                        appName
                                )
                        )
                );
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(getActivity(), getString(R.string.no_email), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // list of all App.IDs
        mListView = (ListView) v.findViewById(R.id.listView_appIDs);
        mListView.setAdapter(new AppIDListAdapter());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                Log.d(LOG_TAG, "checked item:" + mListView.getCheckedItemPosition());
                // Tapping the active row does nothing, so no dialog opens and no server call is
                // made for an ID that is already attached.
                if (mActiveAppIDIndex != position) {    // the currently active App.ID is not accessible by clicking in the list view
                    showActivateAppIDAlert(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAlertOKClicked = true;
                            Util.startLoadingAnimation(getActivity());

                            // track button
                            String trackId = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.BUTTON_APP_ID, null);

                            // attach the selected App.ID on the server
                            String newAppID = mAppIDs.get(position).getAppID();
                            AttachAppIDApiCall attachAppIDApiCall = new AttachAppIDApiCall(getActivity(),
                                    Authentificator.getUUID(getActivity()), newAppID);
                            attachAppIDApiCall.setListener(new AbstractGenericAPICall.GenericApiCallListener<AttachAppIDResponse>() {
                                @Override
                                public void onCallFinished(String urlString, AttachAppIDResponse response, int statusCode) {
                                    if(response.isSuccess()) {
                                        Log.i(LOG_TAG, "New App.ID attached: " + newAppID + "; urlString: " + urlString);

                                        // user gets active, id gets inserted
                                        DatabaseFacade.setAppIDForActiveUser(null, getActivity(), mAppIDs.get(position).getAppID());
                                        // The index is only moved after the server accepted the
                                        // attach, so failure paths can always fall back to it.
                                        mActiveAppIDIndex = position;

                                        // synch purchases with callback
                                        PaymentDispatcher.synchronizePurchases(getActivity());

                                        TrackingManager.getInstance().trackEvent(TrackingEventType.PAGE_TRANSFER_PURCHASES_APP_ID_CHANGED, null, 0);

                                        // stop tracking
                                        TrackingManager.getInstance().stopTimeTrackingEvent(trackId, false);

                                        // show toast that transfer was successful
                                        Toast.makeText(getActivity(), getString(R.string.app_id_activate_success), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Log.i(LOG_TAG, "New App.ID attach failed: appID: " + newAppID + "; message: " + response.getError() + "; urlString: " + urlString);
                                        // The list view already moved the check to the tapped row,
                                        // so on any failure the check is put back on the App.ID
                                        // that is still active.
                                        mListView.setItemChecked(mActiveAppIDIndex, true);
                                        Util.stopLoadingAnimation();
                                        Toast.makeText(getActivity(), String.format(Locale.US, getString(R.string.app_id_activate_failed), response.getError()), Toast.LENGTH_SHORT).show();

                                        // stop tracking
                                        TrackingManager.getInstance().stopTimeTrackingEvent(trackId, true);
                                    }
                                }

                                @Override
                                public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
                                    Log.i(LOG_TAG, "New App.ID attach failed: appID: " + newAppID + "; message: " + errorMessage + "; cancelled: "
                                            + cancelled + "; statusCode: " + statusCode + "; urlString: " + urlString);

                                    mListView.setItemChecked(mActiveAppIDIndex, true);
                                    Util.stopLoadingAnimation();

                                    // only show toast if the call was not cancelled
                                    if(!cancelled) {
                                        Toast.makeText(getActivity(), String.format(Locale.US, getString(R.string.app_id_activate_failed), errorMessage), Toast.LENGTH_SHORT).show();
                                    }

                                    // stop tracking
                                    TrackingManager.getInstance().stopTimeTrackingEvent(trackId, true);
                                }

                                @Override
                                public void onCallNeedsToBeSentAgain(String urlString) {
                                    Log.i(LOG_TAG, "New App.ID attach failed: appID: " + newAppID + "; message: call needs to be sent again; urlString: " + urlString);
                                    mListView.setItemChecked(mActiveAppIDIndex, true);
                                    Util.stopLoadingAnimation();
                                    Toast.makeText(getActivity(),
                                            String.format(Locale.US, getString(R.string.app_id_activate_failed),
                                            "Access denied by the server"), Toast.LENGTH_SHORT).show();

                                    // stop tracking
                                    TrackingManager.getInstance().stopTimeTrackingEvent(trackId, true);
                                }
                            });
                            attachAppIDApiCall.executeOnThreadPool();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mAlertCancelClicked = true;
                            mListView.setItemChecked(mActiveAppIDIndex, true);
                        }
                    }, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Dismissing without pressing a button, for example with back or from
                            // onPause, also restores the previous check. A pressed button handles
                            // this itself, or the server callback does.
                            if (!mAlertCancelClicked && !mAlertOKClicked) { // if no button was pressed so keep old
                                mListView.setItemChecked(mActiveAppIDIndex, true);
                            }
                        }
                    });
                }
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The active App.ID cannot be deleted, which keeps mActiveAppIDIndex pointing at a
                // listed entry.
                if (mActiveAppIDIndex != position) {    // the currently active App.ID cannot be deleted
                    // The entry is captured when the long press happens, so the delete removes
                    // that ID even if the list is reloaded before the user confirms.
                    final AppID appID = mAppIDs.get(position);
                    showDeleteAppIDAlert(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DatabaseFacade.deleteAppID(null, getActivity(),
                                                       appID.getUserID(), appID.getAppID());
                            // The list is reloaded after the delete, so the row positions and the
                            // active index are recomputed.
                            initAppIDs();
                        }
                    }, null, null, convertAppIDForUser(appID.getAppID()));
                    return true;
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // purchase synch callback
        mPaymentBroadcastListener = new PaymentBroadcastListener();
        // A new receiver is registered on every resume and unregistered in onStop, so resume and
        // stop must stay paired to avoid registering the same listener twice.
        PaymentDispatcher.registerBroadcastReceiver(getActivity(), mPaymentBroadcastListener);

        // reload the App.IDs
        initAppIDs();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing here also fires the dialog's dismiss listener. For the activate dialog that
        // restores the old checked row, and for the deactivate dialog it clears
        // mDeactivateAlertIsShown.
        if(mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        PaymentDispatcher.unregisterBroadcastReceiver(getActivity(), mPaymentBroadcastListener);
    }

    /**
     * Formats an App.ID for display. It drops every space, then inserts one before indexes 2, 5, 8
     * and 11, re-checking the length after each insert, and upper-cases the result. For example,
     * "abcdefgh" becomes "ab cdefgh", then "ab cd efgh", then "AB CD EF GH"; index 11 is skipped
     * because the length is then 11. That gives pairs for at most the first five groups, and any
     * further characters stay unbroken. An empty string returns empty, and a null argument throws.
     */
    public static String convertAppIDForUser(String appID) {
        StringBuffer buffer = new StringBuffer(appID.replace(" ", ""));
        int length = buffer.length();
        for(int i=1; i <= 4; i++) {
            int spaceIndex = i*3 - 1;
            // Only insert when the position exists and does not already hold a space, so IDs too
            // short for a group are left as they are.
            if(spaceIndex < length &&
                !buffer.substring(spaceIndex, spaceIndex+1).equals(" ")) {
                buffer.insert(spaceIndex, " ");
                // The length grows by one with each insert, so later indexes are measured against
                // the already spaced text.
                length = buffer.length();
            }
        }
        return buffer.toString().toUpperCase(Locale.US);
    }

    /**
     * Load the App.IDs of the active user and mark the active one.
     */
    private void initAppIDs() {
        getAppIDsForActiveUser();

        String activeAppID = getActiveUserAppID();
        boolean userExistsInAppIDs = getActiveAppIDIndex(activeAppID);

        // After the insert, the list is read again and the index searched again; without the
        // reload mActiveAppIDIndex would still point at the old position.
        if(!userExistsInAppIDs) {   // app id does not exist in apps, create app id
            DatabaseFacade.insertAppID(null, getActivity(),
                    DatabaseFacade.getActiveUserID(getActivity()), activeAppID);

            // reload application ids
            getAppIDsForActiveUser();
            getActiveAppIDIndex(activeAppID);
        }

        // highlight active app id
        mListView.setItemChecked(mActiveAppIDIndex, true);

        // refresh the list
        ((BaseAdapter)mListView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * Returns "" when there is no active user rather than null, so convertAppIDForUser and the
     * list comparisons never receive null from here.
     */
    private String getActiveUserAppID() {
        String activeAppID = "";
        User activeUser = DatabaseFacade.getActiveUser(null, getActivity());
        if (activeUser != null) {
            activeAppID = activeUser.getAppID();
        }
        return activeAppID;
    }

    /**
     * Set the mAppIDs of the active user from the database.
     */
    private void getAppIDsForActiveUser() {
        long activeUserID = DatabaseFacade.getActiveUserID(getActivity());
        mAppIDs = DatabaseFacade.selectAppIDs(null, getActivity(), activeUserID, null);
    }

    /**
     * Set the index of the active App.ID for the given user.
     *
     * @param localActiveUserAppID The App.ID of the active user
     * @return True if the active App.ID was found in the App.IDs
     */
    private boolean getActiveAppIDIndex(String localActiveUserAppID) {
        boolean userExistsInAppIDs = false;
        int iterate = 0;
        for(AppID appID : mAppIDs) {
            if(appID.getAppID().equals(localActiveUserAppID)) {
                mActiveAppIDIndex = iterate;
                userExistsInAppIDs = true;
                break;
            }
            iterate++;
        }
        return userExistsInAppIDs;
    }

    /**
     * Show a dialog asking if the App.ID should really be activated.
     *
     * @param positiveButtonClickListener The listener called when the OK button is pressed
     * @param negativeButtonClickListener The listener called when the cancel button is pressed
     * @param onDismissListener The listener called when this dialog is dismissed
     */
    private void showActivateAppIDAlert(DialogInterface.OnClickListener positiveButtonClickListener,
            DialogInterface.OnClickListener negativeButtonClickListener, DialogInterface.OnDismissListener onDismissListener) {
        showAlert(R.string.warning,
                        getString(R.string.app_id_activate_alert_dialog_text),
                        R.string.yes, R.string.no, positiveButtonClickListener,
                        negativeButtonClickListener, onDismissListener);
    }

    /**
     * Show a dialog asking if the App.ID should really be deactivated and a new one should be generated.
     *
     * @param positiveButtonClickListener The listener called when the OK button is pressed
     * @param negativeButtonClickListener The listener called when the cancel button is pressed
     * @param onDismissListener The listener called when this dialog is dismissed
     */
    private void showDeactivateAppIDAlert(DialogInterface.OnClickListener positiveButtonClickListener,
            DialogInterface.OnClickListener negativeButtonClickListener, DialogInterface.OnDismissListener onDismissListener) {
        String text = String.format(Locale.US, getString(R.string.app_id_deactivate_alert_dialog_text), convertAppIDForUser(getActiveUserAppID()));
        showAlert(R.string.warning, text,
                R.string.app_id_deactivate,
                R.string.cancel_button, positiveButtonClickListener,
                negativeButtonClickListener, onDismissListener);
    }

    /**
     * Show a dialog asking if the App.ID should really be deleted.
     *
     * @param positiveButtonClickListener The listener called when the OK button is pressed
     * @param negativeButtonClickListener The listener called when the cancel button is pressed
     * @param onDismissListener The listener called when this dialog is dismissed
     * @param appID The App.ID to delete
     */
    private void showDeleteAppIDAlert(DialogInterface.OnClickListener positiveButtonClickListener,
                                               DialogInterface.OnClickListener negativeButtonClickListener,
                                               DialogInterface.OnDismissListener onDismissListener,
                                               String appID) {
        showAlert(R.string.warning,
                  String.format(Locale.US, getString(R.string.app_id_delete_alert_dialog_text), appID),
                  R.string.yes, R.string.no,
                  positiveButtonClickListener, negativeButtonClickListener, onDismissListener);
    }

    /**
     * Show an alert.
     *
     * @param titleTextResource The resource id of the dialog title
     * @param message The message of the dialog
     * @param positiveButtonTextResource The resource id of the positive button of the dialog
     * @param negativeButtonTextResource The resource id of the negative button of the dialog
     * @param positiveButtonClickListener The listener called when the OK button is pressed
     * @param negativeButtonClickListener The listener called when the cancel button is pressed
     * @param onDismissListener The listener called when this dialog is dismissed
     */
    private void showAlert(int titleTextResource, String message, int positiveButtonTextResource, int negativeButtonTextResource,
            DialogInterface.OnClickListener positiveButtonClickListener, DialogInterface.OnClickListener negativeButtonClickListener,
            DialogInterface.OnDismissListener onDismissListener) {
        // set flags to false
        mAlertOKClicked = false;
        mAlertCancelClicked = false;

        // Only one dialog reference is kept; onPause dismisses whichever one was shown last.
        mAlertDialog = new AlertDialog.Builder(getActivity()).create();

        mAlertDialog.setTitle(titleTextResource);
        mAlertDialog.setMessage(message);

        mAlertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(positiveButtonTextResource), positiveButtonClickListener);
        mAlertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(negativeButtonTextResource), negativeButtonClickListener);
        mAlertDialog.setOnDismissListener(onDismissListener);

        mAlertDialog.show();
    }

    /**
     * Adapter which defines the App.IDs to draw in the list view.
     */
    private class AppIDListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Reports zero rows until initAppIDs has loaded mAppIDs.
            return mAppIDs != null ? mAppIDs.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Rows are read straight from mAppIDs by position, so getItem is not used.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View returnView = convertView;

            // Recycled row views are reused, and only their text and font are set again.
            if(returnView == null) {
                int appIDListItemLayoutResource = R.layout.settings_section_app_id_list_item;
                returnView = getActivity().getLayoutInflater().inflate(appIDListItemLayoutResource, null);
            }

            CheckedTextView appIDItemTextView = (CheckedTextView) returnView.findViewById(R.id.textView_appIDListItem);
            appIDItemTextView.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
            String appID = convertAppIDForUser(mAppIDs.get(position).getAppID());
            appIDItemTextView.setText(appID);

            return returnView;
        }
    }

    /**
     * On both the success and the failure of purchase synchronization, this receiver ends the
     * loading animation that the attach and detach success paths leave running.
     */
    private class PaymentBroadcastListener extends PaymentBroadcastReceiver {
        @Override
        protected void onPurchaseSynchronizationFinished() {
            // stop loading animation
            Util.stopLoadingAnimation();
        }

        @Override
        protected void onPurchaseSynchronizationFailed(String message) {
            // stop loading animation
            Util.stopLoadingAnimation();
        }
    }
}
