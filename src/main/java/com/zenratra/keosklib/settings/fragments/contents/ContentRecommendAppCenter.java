/*
 * Builds the settings panel for sharing and rating the app. It inflates the layout, gives every
 * label and header one custom font, and picks a store link from the configured device market type.
 * The social rows send a share intent aimed at one specific app; when that app is missing, they
 * open a web share page in a dialog through showAddThis. The email and clipboard rows send or copy
 * the same link, and the rate row opens it with a view intent. Each action records a tracking
 * event, and the Google+ listener temporarily swaps the two shared URL fields for one call.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.text.ClipboardManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.CustomFonts;

import java.util.List;

/**
 * A fragment containing all recommend app center content
 */
public class ContentRecommendAppCenter extends ContentFragment {

    /**
     * The base addthis url for recommending the app across social networks
     */
    private String mBaseAddThisURL = "https://api.addthis.com/oexchange/0.8/forward/";

    /**
     * The body of the addthis url for recommending the app across social networks
     */
    private String mBodyAddThisURL = "/offer?url=";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates with a null parent, so layout attributes on the layout's root are not resolved
        // against the container; the returned view is attached by the fragment host.
        View rootView = inflater.inflate(R.layout.settings_section_recommend_app, null);
        LinearLayout recommendFacebook = (LinearLayout) rootView.findViewById(
                R.id.linear_layout_social_networks_facebook);
        LinearLayout recommendTwitter = (LinearLayout) rootView.findViewById(
                R.id.linear_layout_social_networks_twitter);
        LinearLayout recommendGooglePlus = (LinearLayout) rootView.findViewById(
                R.id.linear_layout_social_networks_google_plus);
        LinearLayout recommendEmail = (LinearLayout) rootView.findViewById(R.id.linear_layout_link_to_app_email);
        LinearLayout recommendClipboard = (LinearLayout) rootView.findViewById(
                R.id.linear_layout_link_to_app_clipboard);
        LinearLayout recommendRate = (LinearLayout) rootView.findViewById(R.id.linear_layout_rate_app);

        // Each label is looked up under its own row view rather than the root, which limits the
        // search to that row.
        TextView recommendFacebookLabel = (TextView) recommendFacebook.findViewById(R.id.textview_recommend_facebook);
        TextView recommendTwitterLabel = (TextView) recommendTwitter.findViewById(R.id.textview_recommend_twitter);
        TextView recommendGooglePlusLabel = (TextView) recommendGooglePlus.findViewById(
                R.id.textview_recommend_google_plus);
        TextView recommendEmailLabel = (TextView) recommendEmail.findViewById(R.id.textview_link_to_app_email);
        TextView recommendClipboardLabel = (TextView) recommendClipboard.findViewById(
                R.id.textview_link_to_app_clipboard);
        TextView recommendRateLabel = (TextView) recommendRate.findViewById(R.id.textview_rate_app);

        TextView socialNetworkHeader = (TextView) rootView.findViewById(R.id.textview_social_networks_header);
        TextView linkToAppHeader = (TextView) rootView.findViewById(R.id.textview_link_to_app_header);
        TextView rateAppHeader = (TextView) rootView.findViewById(R.id.textview_rate_app_header);

        // The same ARMATA typeface is fetched and applied to nine views: six row labels and three
        // section headers.
        recommendFacebookLabel.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        recommendTwitterLabel.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        recommendGooglePlusLabel.setTypeface(CustomFonts.getCustomFont(getActivity(),
                CustomFonts.CustomFontsType.ARMATA));
        recommendEmailLabel.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        recommendClipboardLabel.setTypeface(CustomFonts.getCustomFont(getActivity(),
                CustomFonts.CustomFontsType.ARMATA));
        recommendRateLabel.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));

        socialNetworkHeader.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        linkToAppHeader.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        rateAppHeader.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));

        // -------------------------------------------- Social network module -------------------------------------- //
        final Uri uri;
        // Starts as null; any market type other than the three cases below goes through the
        // default branch and leaves it null.
        Uri tempURI = null;
        AppConfig.DeviceMarketType deviceType = AppConfig.getInstance().getDeviceMarketType();

        if (deviceType != null) {
            switch (deviceType) {
                case GOOGLE:
                    tempURI = Uri.parse(
                            "http://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
                    break;
                case AMAZON:
                    tempURI = Uri.parse(
                            "http://www.amazon.com/gp/mas/dl/android?p=" + getActivity().getPackageName());
                    break;
                case SAMSUNG:
                    tempURI = Uri.parse(
                            "http://www.samsungapps.com/appquery/appDetail.as?appId=" + getActivity().getPackageName());
                    break;
                default:
                    break;
            }
        }

        // The listeners below can only capture a final variable, so the choice from the switch is
        // copied into one. The link stays null only when the store type is null. Then
        // String.valueOf shares the text "null", and uri.toString() in the fallbacks throws.
        uri = tempURI;

        recommendFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain-text SEND intent bound to the Facebook package, whose text is the email
                // body string, a space, then the link.
                Intent sendIntent = new Intent();
                sendIntent.setAction("android.intent.action.SEND");
                sendIntent.setType("text/plain");
                sendIntent.putExtra("android.intent.extra.TEXT", getString(R.string.recommend_center_email_body) +
                        " " + String.valueOf(uri));
                sendIntent.setPackage("com.facebook.katana");

                // The query lists the activities in that package that accept the intent; an empty
                // list means nothing can handle it, so the web dialog is used instead of a
                // startActivity call that would throw ActivityNotFoundException.
                List<ResolveInfo> resolveInfos = getActivity().getPackageManager().queryIntentActivities(sendIntent,
                        65536);
                if (resolveInfos.size() > 0) {
                    // The chooser gets an empty title, and because the intent is bound to one
                    // package it offers only that app's targets.
                    startActivity(Intent.createChooser(sendIntent, ""));
                } else {
                    showAddThis("facebook", uri.toString());
                }
                // Tracked on both branches, whether the native app or the web dialog was used.
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_SHARE_FACEBOOK_SENT,
                        null, 0);
            }
        });

        recommendTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the Facebook row with the Twitter package; the fallback passes
                // "twitter" as the service segment of the dialog URL.
                Intent tweetIntent = new Intent(android.content.Intent.ACTION_SEND);
                tweetIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.recommend_center_email_body) + " " +
                        String.valueOf(uri));
                tweetIntent.setType("text/plain");
                tweetIntent.setPackage("com.twitter.android");

                List<ResolveInfo> resolveInfos = getActivity().getPackageManager().queryIntentActivities(tweetIntent,
                        65536);
                if (resolveInfos.size() > 0) {
                    startActivity(Intent.createChooser(tweetIntent, ""));
                } else {
                    showAddThis("twitter", uri.toString());
                }
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_SHARE_TWITTER_SENT,
                        null, 0);
            }
        });

        recommendGooglePlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // ShareCompat builds the SEND intent from the activity, and setPackage then
                    // binds it to the Google+ package; no query is made here, so a missing app is
                    // detected by the ActivityNotFoundException from startActivity.
                    Intent shareIntent = ShareCompat.IntentBuilder
                            .from(getActivity())
                            .setType("text/plain")
                            .setText(getString(R.string.recommend_center_email_body) + " " + String.valueOf(uri))
                            .getIntent()
                            .setPackage("com.google.android.apps.plus");
                    startActivity(shareIntent);
                } catch (ActivityNotFoundException e) {
                    // showAddThis builds its URL from the two fields, so they are saved, replaced
                    // with the Google+ share prefix and an empty body, then restored after the
                    // call; with the empty service the loaded URL is the prefix followed directly
                    // by the link, and showAddThis picks the google+ title.
                    String tempBaseUrl = mBaseAddThisURL;
                    String tempBodyUrl = mBodyAddThisURL;
                    mBaseAddThisURL = "https://plus.google.com/share?url=";
                    mBodyAddThisURL = "";
                    showAddThis("", uri.toString());
                    mBaseAddThisURL = tempBaseUrl;
                    mBodyAddThisURL = tempBodyUrl;
                }
                // Tracked after either the direct share or the fallback dialog.
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_SHARE_GOOGLE_SENT, null,
                        0);
            }
        });

        // ------------------------------------------- Link to app module ------------------------------------------ //
        recommendEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The rfc822 type narrows the handlers to apps that send email.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.recommend_center_email_subject) +
                            " " + getString(R.string.app_name));
                    // Html.fromHtml turns the body text plus an anchor, whose href is the link and
                    // whose text is the app name, into styled text for the message.
                    emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(
                            getString(R.string.recommend_center_email_body) + " <a href=\"" + uri +
                                    "\">" + getString(R.string.app_name) + "</a>"));
                    startActivity(emailIntent);
                    // Tracking runs only after startActivity returns without throwing, unlike the
                    // social rows, which also track when they fall back.
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_SHARE_EMAIL_SENT,
                            null, 0);
                } catch (ActivityNotFoundException e) {
                    // With no email app, a short toast replaces the send and no event is recorded.
                    Toast.makeText(getActivity(), getString(R.string.no_email), Toast.LENGTH_SHORT).show();
                }
            }
        });

        recommendClipboard.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                // Below API 11 only the text ClipboardManager exists; from API 11 the content
                // ClipboardManager with ClipData is used, which is why the NewApi lint warning on
                // this method is suppressed.
                if (Build.VERSION.SDK_INT < 11) {
                    ClipboardManager clipboard =
                            (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(String.valueOf(uri));
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                            getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // "text label" is the clip's user-visible label; the clip text is the link as
                    // a string.
                    android.content.ClipData clip = android.content.ClipData.newPlainText("text label",
                            String.valueOf(uri));
                    clipboard.setPrimaryClip(clip);
                }
                // The toast and tracking event follow either clipboard branch.
                Toast.makeText(getActivity(), getString(R.string.recommend_center_url_copied), Toast.LENGTH_SHORT).show();
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_SHARE_COPY, null, 0);
            }
        });

        // --------------------------------------------- Rate app module --------------------------------------------- //
        recommendRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store link with a view intent; if no activity handles it, the
                // exception is swallowed and the user sees nothing.
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    getActivity().startActivity(goToMarket);
                } catch (ActivityNotFoundException ignored) {
                }
                // Only GOOGLE and AMAZON map to a tracking event; SAMSUNG and other types record
                // nothing, and tracking runs even when the view intent failed.
                if (deviceType != null) {
                    switch (deviceType) {
                        case GOOGLE:
                            TrackingManager.getInstance().trackEvent(
                                    TrackingManager.TrackingEventType.PAGE_SHARE_GOOGLE_PLAY_STORE, null, 0);
                            break;
                        case AMAZON:
                            TrackingManager.getInstance().trackEvent(
                                    TrackingManager.TrackingEventType.PAGE_SHARE_AMAZON_STORE, null, 0);
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        return rootView;
    }

    /**
     * Displays AddThis social networks dialog
     */
    private void showAddThis(String service, String uri) {
        final Dialog alert = new Dialog(getActivity());
        // An empty service is the Google+ case from its listener, so the title ends in "google+"
        // instead of the service name.
        if (service.length() > 0) {
            alert.setTitle(getString(R.string.recommend_window_title) + " " + service);
        } else {
            alert.setTitle(getString(R.string.recommend_window_title) + " google+");
        }
        // The content view must be set before the dialog's findViewById calls below, or the web
        // view and button lookups find nothing.
        alert.setContentView(R.layout.recommend_app_addthis_layout);

        WebView webView = (WebView) alert.findViewById(R.id.addthis_web_view);
        // The first page loads before the client is set; the client installed next handles later
        // navigations.
        webView.loadUrl(mBaseAddThisURL + service + mBodyAddThisURL + uri);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        Button addThisCancelButton = (Button) alert.findViewById(R.id.addthis_close_button);
        addThisCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button is the in-layout way to dismiss the dialog.
                alert.dismiss();
            }
        });

        Window dialogWindow = alert.getWindow();
        // ADJUST_RESIZE shrinks the dialog window when the soft keyboard opens, so the page is
        // resized rather than covered by it.
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alert.show();
    }
}
