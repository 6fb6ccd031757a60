/*
 * Shows a settings screen for logging into and out of a showroom, driving the cover download work
 * through a bound CoverTasksService. onCreateView builds the service connection, starts and binds
 * the service, styles the fields and wires the Go key and the button to the service. Both entry
 * points do nothing until onServiceConnected has set the bound flag. The button's label doubles as
 * the login or logout mode, and onDestroy unbinds through the same flag.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.CoverTasksService;
import com.zenratra.keosklib.cover.grid.GridFragment;
import com.zenratra.keosklib.serverapi.overview.search.OverviewSearchApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Util;

import java.util.List;

/**
 * The bound flag and the service reference are set and cleared together on the main thread by the
 * connection callbacks and doUnbindService, and every service call checks the flag first.
 */
public class ContentShowroom extends ContentFragment {

	/**
	 * Holds the service instance only between onServiceConnected and a disconnect; it is null
	 * before the first connection.
	 */
	private CoverTasksService mCoverDownloadService;
	/**
	 * Becomes true only after the listener is registered, so a true value means both the service
	 * and the listener are in place.
	 */
	private boolean mCoverDownloadServiceIsBound;
	
	private ServiceConnection mCoverDownloadServiceConnection;
	/**
	 * Only the two showroom callbacks react; every other callback of the interface is left empty.
	 */
	private CoverTasksService.CoverTasksListener mCoverTaskListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The view is inflated with a null parent, so layout parameters declared on the XML root
		// are not applied.
		View view = inflater.inflate( R.layout.settings_section_showroom, null);


		mCoverDownloadServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// The guard keeps a second disconnect, or one after doUnbindService, from
				// dereferencing the already cleared service.
				if (mCoverDownloadServiceIsBound) {

					mCoverDownloadService.addListener(null);
					mCoverDownloadService = null;
					mCoverDownloadServiceIsBound = false;
				}
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {

				// The cast assumes the service runs in this process and returns its
				// CoverTasksBinder from onBind.
				mCoverDownloadService = ((CoverTasksService.CoverTasksBinder) service).getService();
				mCoverTaskListener = new CoverTasksService.CoverTasksListener() {

					@Override
					public void onRootCategoryDownloadAborted(boolean isCancelled) {
					}

					@Override
					public void onCategoryCoversDownloadAborted(boolean isCancelled, int categoryID) {
					}

					@Override
					public void onBrandedCoversDownloadAborted(boolean isCancelled) {
					}

					@Override
					public void onSearchAborted(boolean isCancelled, String errorMessage) {
					}

					@Override
					public void onPreviousIssuesCoversDownloadAborted(boolean isCancelled) {
					}

					@Override
					public void onCoverInfoDownloadAborted(boolean isCancelled) {
					}

					@Override
					public void onShowroomDownloadFinished(CoverItemList coverItems) {

						// Ends the loading animation that the Go-key login starts.
						Util.stopLoadingAnimation();

					}

					@Override
					public void onBrandedCoversDownloadFinished(CoverItemList coverItems) {
					}

					@Override
					public void onCategoryCoversDownloadFinished(int categoryID, CoverItemList coverItems) {
					}

					@Override
					public void onPreviousIssuesCoversDownloadFinished(CoverItemList coverItems) {
					}

					@Override
					public void onShowroomDownloadAborted(boolean isCancelled) {

						Util.stopLoadingAnimation();

						// The callback can arrive after the fragment has detached, so the toast is
						// shown only while an activity is attached and not finishing.
						if ((ContentShowroom.this.getActivity() != null) && (!ContentShowroom.this.getActivity().isFinishing()) ) {
							Toast.makeText(ContentShowroom.this.getActivity(),
									ContentShowroom.this.getString(
											R.string.showroom_login_error),
									Toast.LENGTH_SHORT).show();
						}

					}

					@Override
					public void onSearchFinished(List<OverviewSearchApiCall.OverviewSearchResponse> searchResult) {
					}

					@Override
					public void onCoverInfoDownloadFinished(CoverItem coverItem) {
					}

					@Override
					public void onRootCategoryDownloadFinished(List<CategoryItem> categoriesList) {
					}

					@Override
					public void onMagazineProductsReceived(MagazineProductsApiCall.MagazineProductsResponse response) {
					}

					@Override
					public void onMagazineProductsDownloadAborted(boolean isCancelled) {
					}
				};
				// The listener is added before the flag is set, so no login can be sent while
				// results would still go unheard.
				mCoverDownloadService.addListener(mCoverTaskListener);
				mCoverDownloadServiceIsBound = true;
			}
		};

		// Binding completes asynchronously, so taps made before onServiceConnected are silently
		// ignored.
		doBindService();

		final TextView nameFieldLabel = (TextView) view.findViewById(R.id.settings_showroom_user_label);
		final TextView passwordFieldLabel = (TextView) view.findViewById(R.id.settings_showroom_password_label);
		TextView disclaimer = (TextView) view.findViewById(R.id.settings_showroom_disclaimer);
		
		final EditText nameField = (EditText) view.findViewById(R.id.settings_showroom_user_field);
		final EditText passwordField = (EditText) view.findViewById(R.id.settings_showroom_password_field);

		final LinearLayout mFieldLayoutContainer = (LinearLayout)view.findViewById(R.id.showroom_fields_container);

		final Button showroomButton = (Button) view.findViewById(R.id.settings_showroom_ok_button);

		nameFieldLabel.setTypeface( CustomFonts.getCustomFont(this.getActivity(), CustomFonts.CustomFontsType.ARMATA) );
		passwordFieldLabel.setTypeface( CustomFonts.getCustomFont(this.getActivity(), CustomFonts.CustomFontsType.ARMATA) );
		disclaimer.setTypeface( CustomFonts.getCustomFont(this.getActivity(), CustomFonts.CustomFontsType.ARMATA) );
		nameField.setTypeface( CustomFonts.getCustomFont(this.getActivity(), CustomFonts.CustomFontsType.ARMATA) );
		passwordField.setTypeface( CustomFonts.getCustomFont(this.getActivity(), CustomFonts.CustomFontsType.ARMATA) );
		passwordField.setImeOptions(EditorInfo.IME_ACTION_GO);
		showroomButton.setTypeface( CustomFonts.getCustomFont(this.getActivity(), CustomFonts.CustomFontsType.ARMATA) );

		// Pressing Go on the password keyboard repeats the login path of the OK button. Like the
		// button, it checks the bound flag first.
		TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
	    @Override
	    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the Go action is consumed, and only when the service is bound; for any other action
        // false is returned so the default handling still applies.
        if (actionId == EditorInfo.IME_ACTION_GO && mCoverDownloadServiceIsBound) {
					TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_SHOWROOM_BUTTON_OK, null, 0);

					Util.startLoadingAnimation(ContentShowroom.this.getActivity());
					// Name and password are encoded with UTF-8 by Util before being sent; the two
					// trailing zeros are passed through unchanged.
					mCoverDownloadService.downloadShowroomCovers(Util.createEncodedString(nameField.getText().toString(), "UTF-8"), Util.createEncodedString(passwordField.getText().toString(), "UTF-8"), 0, 0);

          handled = true;
        }
        return handled;
	    }
		};

		passwordField.setOnEditorActionListener(editorActionListener);
		// When a showroom session is already active, the fields are hidden and the button is
		// relabelled as logout, and that label later selects the logout branch.
		if (AppConfig.getInstance().isInShowroom()) {
			mFieldLayoutContainer.setVisibility(View.GONE);
			showroomButton.setText(this.getActivity().getString(R.string.logout_btn_label));
		}


		showroomButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCoverDownloadServiceIsBound) {

					if (getActivity() != null) {

						// The mode is read back from the button text. Changing either string
						// resource or the relabelling above also changes which branch runs.
						if (showroomButton.getText().toString().equals( getActivity().getString(R.string.logout_btn_label) ) ) {
							//perform logout

							if (getActivity() != null) {
								Util.startLoadingAnimation(getActivity());

								((CoverManager)ContentShowroom.this.getActivity()).setFragmentType(GridFragment.TypeOfFragment.DEFAULT);
								((CoverManager)ContentShowroom.this.getActivity()).createCoverflowFragment();
							}

							// The showroom flag is cleared before the root categories are
							// requested, so that download runs in normal mode.
							AppConfig.getInstance().setIsInShowroom(false);
							mCoverDownloadService.downloadRootCategories();

							TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_SHOWROOM_LOGOUT, null, 0);
						} else {
							//perform login

							/*
							 * this line will hide the keyboard on click
							 */
							InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
									Context.INPUT_METHOD_SERVICE);
							// The keyboard is hidden using the tapped button's window token, which
							// belongs to the same window as the text fields.
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

							TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_SHOWROOM_BUTTON_OK, null, 0);

							mCoverDownloadService.downloadShowroomCovers(Util.createEncodedString(nameField.getText().toString(), "UTF-8"), Util.createEncodedString(passwordField.getText().toString(), "UTF-8"), 0, 0);
						}
				}

				
			}
			}
		});


		/*
		 * this need to be here to put the focus on
		 * showroom fields once the Keyboard will show up
		 */
		if (showroomButton.getText().toString().equals( getActivity().getString(R.string.ok_btn_label) )) {
            // The Handler is created here on the main thread, so the runnable runs there. The 200
            // ms delay lets the new view attach before focus and the soft keyboard are requested.
            Handler hand = new Handler();
            hand.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nameField.requestFocus();
                    InputMethodManager imm = (InputMethodManager)ContentShowroom.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(nameField, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200);

        }
		
		
		return view;
	}


	/**
	 * The service is started as well as bound, so it keeps running after this fragment unbinds.
	 * BIND_AUTO_CREATE creates it if it is not yet running.
	 */
	private void doBindService() {
		Intent intent = new Intent(getActivity(), CoverTasksService.class);
		getActivity().startService(intent);
		getActivity().bindService(intent, mCoverDownloadServiceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The listener is removed before unbinding so the service stops calling into a destroyed
	 * fragment. The flag makes a second call a no-op.
	 */
	private void doUnbindService() {
		if (mCoverDownloadServiceIsBound) {
			mCoverDownloadService.removeListener(mCoverTaskListener);
			getActivity().unbindService(mCoverDownloadServiceConnection);
			mCoverDownloadServiceIsBound = false;
		}
	}

	/**
	 * Returns null until the service has connected for the first time.
	 */
	public CoverTasksService.CoverTasksListener getCoverTaskListener() {
		return mCoverTaskListener;
	}

	@Override
	public void onDestroy() {
		// Unbinding happens before super.onDestroy, while getActivity still returns the activity
		// used for the unbind.
		doUnbindService();
		super.onDestroy();
	}


}
