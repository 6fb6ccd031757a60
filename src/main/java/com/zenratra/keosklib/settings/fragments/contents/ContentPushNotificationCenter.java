/*
 * Shows the user's push notification settings, grouped as the server returns them, and sends the
 * edited values back when the fragment is destroyed. onCreateView returns an inflated ScrollView
 * at once and requests the config. The callback stores the groups in mDataResponse, and createView
 * then builds a title for each group and a row with a toggle for each setting. Each toggle writes
 * straight into its setting object, so onDestroy sends those same objects, wrapped per group,
 * without reading the views. If no answer arrived, nothing is sent.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.messaging.MessagingDispatcher;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.messaging.PushConfigApiCall;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;
import java.util.List;

public class ContentPushNotificationCenter extends ContentFragment {

    /**
     * Margins in dp, converted to pixels with Util.convertDpToPx at each use.
     */
    private static final int MARGIN = 20;
    private static final int SMALL_MARGIN = 10;
    private ScrollView mContainer;
    /**
     * Server objects that the toggles edit in place and onDestroy later sends; null until
     * onCallFinished stores the response.
     */
    private List<PushConfigApiCall.PushConfigResponse> mDataResponse;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // set base view
        mContainer = (ScrollView) inflater.inflate(R.layout.settings_section_push_notification, null);
        MessagingDispatcher.getPushConfig(getActivity(), new AbstractGenericAPICall.GenericApiCallListener<List<PushConfigApiCall.PushConfigResponse>>() {

            @Override
            public void onCallFinished(String methodName, List<PushConfigApiCall.PushConfigResponse> response, int id) {
                // If the screen was left before the answer arrived, no views are built for the
                // detached fragment.
                if (getActivity() == null) {
                    return;
                }

                mDataResponse = response;
                createView();
            }

            @Override
            public void onCallAborted(String methodName, boolean serverResponseState, int id, String message) {
                if (getActivity() == null) {
                    return;
                }
                // An aborted request shows a load error but builds no view and leaves
                // mDataResponse null, so onDestroy sends nothing.
                Toast.makeText(getActivity(), getActivity().getString(R.string.internet_data_load_error), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCallNeedsToBeSentAgain(String urlString) {

            }
        });

        return mContainer;
    }

    /**
     * Builds every group into one vertical LinearLayout and adds it to the ScrollView in a single
     * call, because a ScrollView accepts only one direct child. It works from mDataResponse as set
     * by onCallFinished.
     */
    private void createView() {

        LinearLayout category = new LinearLayout(getActivity());
        category.setOrientation(LinearLayout.VERTICAL);
        category.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));

        for (final PushConfigApiCall.PushConfigResponse item : mDataResponse) {

            // add title
            TextView categoryTitle = new TextView(getActivity());
            categoryTitle.setTextAppearance(getActivity(), R.style.TextView_Gray_Layout_Large);
            categoryTitle.setText(item.getGroupTitle());
            LinearLayout.LayoutParams categoryTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            categoryTitleParams.leftMargin = Util.convertDpToPx(getActivity(), MARGIN);
            categoryTitleParams.topMargin = Util.convertDpToPx(getActivity(), MARGIN);
            categoryTitleParams.bottomMargin = Util.convertDpToPx(getActivity(), SMALL_MARGIN);
            categoryTitle.setLayoutParams(categoryTitleParams);
            category.addView(categoryTitle);

            // add settings item
            for (final PushConfigApiCall.PushNotificationSettings settingsItem : item.getPushNotificationSettings()) {

                // container
                RelativeLayout rowContainer = new RelativeLayout(getActivity());
                // Each row is a RelativeLayout so the title can sit at the left edge and the
                // toggle at the right, both centred vertically.
                RelativeLayout.LayoutParams rowContainerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rowContainer.setLayoutParams(rowContainerParams);
                rowContainer.setBackgroundResource(R.drawable.settings_row_background);

                // text
                TextView title = new TextView(getActivity());
                title.setTextAppearance(getActivity(), R.style.TextView_White);

                // toggleButton
                ToggleButton toggleButton = new ToggleButton(getActivity());

                // params
                RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                textViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                textViewParams.addRule(RelativeLayout.CENTER_VERTICAL);
                textViewParams.leftMargin = Util.convertDpToPx(getActivity(), SMALL_MARGIN);
                RelativeLayout.LayoutParams toggleButtonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                toggleButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                toggleButtonParams.addRule(RelativeLayout.CENTER_VERTICAL);
                toggleButtonParams.rightMargin = Util.convertDpToPx(getActivity(), SMALL_MARGIN);

                title.setText(settingsItem.getKeyTranslation());
                // The state is set before the listener is attached, so loading the server value
                // does not count as a user change.
                toggleButton.setChecked(settingsItem.isValue());
                toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Changes only the in-memory setting; nothing is sent until onDestroy.
                        settingsItem.setValue(isChecked);
                    }
                });
                title.setLayoutParams(textViewParams);
                toggleButton.setLayoutParams(toggleButtonParams);

                rowContainer.addView(title);
                rowContainer.addView(toggleButton);

                // divider
                View dividerView = new View(getActivity());
                // A 2dp transparent view serves as spacing between rows rather than a visible
                // line.
                LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                dividerParams.height = Util.convertDpToPx(getActivity(), 2);

                dividerView.setLayoutParams(dividerParams);
                dividerView.setBackgroundColor(getActivity().getResources().getColor(R.color.transparent));

                // add
                category.addView(rowContainer);
                category.addView(dividerView);
            }
        }

        // add view to parent
        mContainer.addView(category);
    }

    @Override
    public void onDestroy() {

        // Without a server answer there is nothing to send, so only the superclass method runs.
        if (mDataResponse == null) {
            super.onDestroy();
        } else {
            // build data to send
            List<PushConfigApiCall.PushConfigSetting> dataToSend = new ArrayList<>();

            for (PushConfigApiCall.PushConfigResponse item : mDataResponse) {
                // Each group becomes one PushConfigSetting holding the group's external id and its
                // settings list, which carries the toggled values. Every group is sent, whether or
                // not it was changed.
                PushConfigApiCall.PushConfigSetting settingsToSend = new PushConfigApiCall.PushConfigSetting();
                settingsToSend.setGroup_external_id(item.getGroupExternalId());
                settingsToSend.setPush_notification_settings(item.getPushNotificationSettings());
                dataToSend.add(settingsToSend);
            }

            // When offline, only the toast is shown and setPushConfig is not called.
            if (Util.checkForInternetConnection()) {
                MessagingDispatcher.setPushConfig(getActivity(), dataToSend);
            } else {
                Toast.makeText(getActivity(), getActivity().getString(R.string.internet_off), Toast.LENGTH_SHORT).show();
            }
            super.onDestroy();
        }
    }
}
