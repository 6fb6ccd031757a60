/*
 * Builds the help screen from string resources. Up to two buttons open support websites, and a
 * third starts an email to the support address with a body prefilled with device, storage, app and
 * user details. Each website button is set up only when its address resource is non-blank, and the
 * second also needs a non-blank label. When the fragment is destroyed, the overview's menu toggle
 * button is shown again.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;

import database.User;

import java.util.Locale;

/**
 * Need help section in settings.
 */
public class ContentNeedHelp extends ContentFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings_section_need_help, null);

        Button websiteOne = (Button) view.findViewById(R.id.settings_need_help_support_website_one);
        Button websiteTwo = (Button) view.findViewById(R.id.settings_need_help_support_website_two);
        Button supportButton = (Button) view.findViewById(R.id.settings_need_help_support_email_button);

        final String supportWebsite = getString(R.string.support_website_one);
        final String supportWebsiteLabel = getString(R.string.support_website_one_label);
        final String supportWebsiteTwo = getString(R.string.support_website_two);
        final String supportWebsiteTwoLabel = getString(R.string.support_website_two_label);

        // Only a non-blank address makes this button visible, labelled and clickable.
        if (supportWebsite != null && supportWebsite.trim().length() > 0) {
            websiteOne.setVisibility(View.VISIBLE);
            websiteOne.setText(supportWebsiteLabel);
            websiteOne.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
            websiteOne.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebsiteIntent(supportWebsite);
                }
            });
        }

        if (supportWebsiteTwo != null && supportWebsiteTwo.trim().length() > 0) {

            if (supportWebsiteTwoLabel != null && supportWebsiteTwoLabel.trim().length() > 0) {
                websiteTwo.setVisibility(View.VISIBLE);
                websiteTwo.setText(supportWebsiteTwoLabel);
                websiteTwo.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
                websiteTwo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openWebsiteIntent(supportWebsiteTwo);
                    }
                });
            }
        }

        supportButton.setVisibility(View.VISIBLE);
        supportButton.setText(getString(R.string.support_question));
        supportButton.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));

        supportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // These stay 0 if external storage is not mounted, so the mail then reports 0MB
                // free and 0MB total.
                long bytesAvailable = 0;
                long bytesTotal = 0;

                try {
                    String path = Paths.getPath(getActivity(), Paths.PathType.EXTERNAL_STORAGE_ROOT, null);
                    StatFs stat = new StatFs(path);
                    // Casting to long before multiplying avoids int overflow: 4096-byte blocks
                    // times 1,000,000 blocks is 4,096,000,000, above the int maximum.
                    bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
                    bytesTotal = (long) stat.getBlockSize() * (long) stat.getBlockCount();
                } catch (Paths.MediaNotMountedException e) {
                    e.printStackTrace();
                }

                String appID = "";
                User activeUser = DatabaseFacade.getActiveUser(null, getActivity());
                if (activeUser != null) {
                    // The app ID stays empty when there is no active user; otherwise it is passed
                    // through ContentAppID.convertAppIDForUser before going into the mail.
                    appID = ContentAppID.convertAppIDForUser(activeUser.getAppID());
                }

                // Integer division drops any remainder smaller than one megabyte.
                long megAvailable = bytesAvailable / Util.BYTES_IN_MEGABYTE;
                long totalMemory = bytesTotal / Util.BYTES_IN_MEGABYTE;

                String versionName = "";
                try {
                    // Left empty when the package lookup fails; the mail is still built, with an
                    // empty version line.
                    versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // The rfc822 MIME type limits the choice of apps to those that handle email
                // messages.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getActivity().getString(R.string.support_email)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));
                // The body ends with the two notice strings and a dashed line, so the user writes
                // below the collected details.
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Android version: " + android.os.Build.VERSION.RELEASE
                        + "\nDevice: " + android.os.Build.DEVICE
                        + "\nManufacturer: " + android.os.Build.MANUFACTURER
                        + "\nModel: " + android.os.Build.MODEL
                        + "\nProduct: " + android.os.Build.PRODUCT
                        + "\nBrand: " + android.os.Build.BRAND
                        + "\nFree memory: " + megAvailable + "MB"
                        + "\nTotal space: " + totalMemory + "MB"
                        + "\nApp name: " + getString(R.string.app_name)
                        + "\nApp version: " + versionName
                        + "\nLanguage: " + Locale.getDefault().getDisplayLanguage()
                        + "\nApp Id: " + appID
                        + "\n\n" + getString(R.string.please_do_not) + "\n\n"
                        + getString(R.string.write_below) + "\n"
                        + "--------------------------------------------------------" + "\n\n");

                // tracking
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_SUPPORT_EMAIL_SENT, null, 0L);

                // The event is tracked before this call, so it is recorded even when no email app
                // exists and the toast is shown instead.
                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), getString(R.string.no_email), Toast.LENGTH_SHORT).show();
                }
            }
        });
        return view;
    }

    /**
     * Opens the address with ACTION_VIEW. Any exception, such as no app to handle the link, is
     * swallowed, so the tap simply does nothing.
     */
    private void openWebsiteIntent(String website) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    website));
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        // on exit show toggle button again.
        if (mMagazineOverviewDatasource != null) {
            mMagazineOverviewDatasource.showMenuToggleButton();
        }
        super.onDestroy();
    }
}
