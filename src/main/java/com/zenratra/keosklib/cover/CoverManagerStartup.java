/*
 * Startup activity that loads its own manifest meta-data into the shared AppConfig singleton,
 * authenticates the app, then opens the CoverManager activity and finishes itself. onCreate reads
 * deep-link query parameters and records launch tracking. onStart posts a delayed task that
 * applies the meta-data, sends session details and either starts the Authentificator (online) or
 * calls onAuthentified directly (offline). onAuthentified sets up the user database once, requests
 * a messaging project number, starts CoverManager and, when a payment provider exists, waits for
 * the payment user ID before restoring or syncing purchases and finishing. A token warning holds
 * that hand-off back until the user dismisses it; a token expiry or a non-user abort ends the
 * activity.
 */
package com.zenratra.keosklib.cover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.crashlytics.android.Crashlytics;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.Constants.DefaultView;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseFacade.DatabaseResponse;
import com.zenratra.keosklib.database.DatabaseFacade.Status;
import com.zenratra.keosklib.messaging.MessagingDispatcher;
import com.zenratra.keosklib.payment.Constants.PaymentProvider;
import com.zenratra.keosklib.payment.LaunchPurchaseSynchronizer;
import com.zenratra.keosklib.payment.PaymentBroadcastReceiver;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.serverapi.auth.Authentificator.AuthentificatorListener;
import com.zenratra.keosklib.serverapi.messaging.ProjectNumberApiCall;
import com.zenratra.keosklib.serverapi.messaging.ProjectNumberApiCall.ProjectNumberResponse;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.tracking.OWATracking;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.AppConfig.DeviceMarketType;
import com.zenratra.keosklib.util.AppConfig.ShareType;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.MagazineOverviewAbstract.ViewerType;

import io.fabric.sdk.android.Fabric;

import java.util.Date;

@SuppressLint({"NewApi", "NewApi", "NewApi", "NewApi", "NewApi"})
public class CoverManagerStartup extends Activity implements AuthentificatorListener {

    @SuppressWarnings("UnusedDeclaration")
    private static final String LOG_TAG = CoverManagerStartup.class.getSimpleName();

    //META data entries that can be set in the AndroidManifest
    private static final String DEFAULT_VIEW_META_DATA = "com.zenratra.startup.defaultView";
    private static final String IS_BRANDED_APP_META_DATA = "com.zenratra.startup.isBrandedApp";
    private static final String SHARING_DISABLED_META_DATA = "com.zenratra.viewer.sharingDisabled";
    private static final String INDEX_DISABLED_META_DATA = "com.zenratra.viewer.indexDisabled";
    private static final String SEARCH_DISABLED_META_DATA = "com.zenratra.viewer.searchDisabled";
    private static final String TEASER_THUMBNAILS_DISABLED_META_DATA = "com.zenratra.viewer.hideThumbnailsForTeasers";
    private static final String TEASER_SHARE_DISABLED_META_DATA = "com.zenratra.viewer.hideShareForTeasers";
    // The app token and payment provider keys are the two that getMetaData requires; without both
    // it returns false and onStart finishes the activity.
    private static final String APP_TOKEN_META_DATA = "com.zenratra.startup.appToken";
    private static final String CRITTERCISM_API_KEY_META_DATA = "com.zenratra.startup.crittercismAppId";
    private static final String PAYMENT_PROVIDER_META_DATA = "com.zenratra.startup.paymentProvider";
    private static final String DEVICE_MARKET_TYPE_META_DATA = "com.zenratra.startup.deviceMarketType";
    private static final String USES_OWA_TRACKING_META_DATA = "com.zenratra.startup.usesOWATracking";
    private static final String PAK_ONLY_META_DATA = "com.zenratra.viewer.isPakOnly";
    private static final String IS_IN_KEOSK_META_DATA = "com.zenratra.startup.isInKeosk";
    private static final String DEFAULT_SHARE_TYPE_META_DATA = "com.zenratra.startup.defaultShare";
    // Names a ViewerType constant; when the key is absent, getMetaData uses SMARTICLE.
    private static final String MAG_DEFAULT_START_VIEW = "com.zenratra.viewer.defaultStart";
    private static final String IS_NEWSPAPER_APP = "com.zenratra.startup.isNewspaperApp";

    // Compile-time switch that decides whether onCreate initializes Crashlytics through Fabric.
    private static final boolean CRASHLYTICS_ENABLED = true;

    // Set by onAppTokenWarning. While it is true, onAuthentified skips the whole hand-off to
    // CoverManager. The warning's close handlers clear it and call onAuthentified again.
    private boolean mAppTokenWarningReceived;
    private boolean mIsBrandedApp;
    private boolean mIsShareDisabled;
    private boolean mIsTeaserThumbnailsDisabled;
    private boolean mIsTeaserShareDisabled;
    private boolean mIsIndexDisabled;
    private boolean mIsSearchDisabled;
    // Comes from the Authentificator's return value, or from the premium first-launch flag when
    // that value is false. It picks restorePurchases (true) or synchronizePurchases (false) once
    // the payment user ID request ends.
    private boolean mIsFirstLaunch = false;
    private boolean mUsesOWATracking = false;
    private boolean mIsPakOnly;
    private boolean mIsInKeosk;
    private boolean mIsNewspaperApp;
    private Button mCloseWebViewButton;
    private String mAppToken;
    private String mCrittercismAppId;
    // Stays null until onAuthentified first receives a non-null ID. After that the initUser guard
    // never passes again in this instance, so the user database is set up at most once.
    private String mAppID = null;
    private DeviceMarketType mDeviceMarketType;
    private DefaultView mDefaultView;
    private PaymentProvider mPaymentProvider;
    private RelativeLayout mWebViewLayout;
    private ShareType mDefaultShareType;
    // Taken from the "page" and "mag_ext_id" query parameters of the launching URI and forwarded
    // unchanged as extras to CoverManager.
    private String mDeeplinkPage;
    private String mDeeplinkMagId;
    private WebView mWebView;
    // ID from startTimeTrackingEvent in onCreate. onAuthentified stops it just before starting
    // CoverManager, so it measures launch up to the hand-off.
    private String mTrackId;
    private ViewerType mMagDefaultStartView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before the rest of onCreate, so crash reporting covers every later startup step.
        if (CRASHLYTICS_ENABLED) {
            Fabric.with(this, new Crashlytics());
        }
        // Must come before setContentView; Android rejects window feature requests once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.startup_screen);

        // For a URI carrying mag_ext_id=42&page=3, the fields become "42" and "3". Only a
        // non-empty mag_ext_id sets the deep-link flag; a page parameter alone leaves it unset.
        Uri data = getIntent().getData();
        if (data != null) {
            mDeeplinkMagId = data.getQueryParameter("mag_ext_id");
            mDeeplinkPage = data.getQueryParameter("page");
            if (mDeeplinkMagId != null && !mDeeplinkMagId.equals("")) {
                AppConfig.getInstance().setIsStartedFromDeeplink(true);
            }
        }
        // Queued offline tracking is sent only when a connection is present; otherwise it stays
        // queued.
        if (Util.checkForInternetConnection()) {
            Statistics.getInstance().sendOfflineTracking(this);
        }

        // The first view recorded for the launch is the magazine viewer for deep-link starts and
        // the stacks view otherwise, based on the AppConfig flag.
        if (AppConfig.getInstance().getIsStartedFromDeeplink()) {
            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.APPLICATION_LAUNCHED, TrackingManager.TrackingAppLaunchFirstView.MAGAZINE_VIEWER.getViewName(), 0);
        } else {
            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.APPLICATION_LAUNCHED, TrackingManager.TrackingAppLaunchFirstView.STACKS.getViewName(), 0);
        }
        // The returned ID is kept so onAuthentified can stop this response-time measurement.
        mTrackId = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.APP_LAUNCH, null);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // The Handler uses the looper of the thread running onStart, the main thread, so the
        // runnable runs on the UI thread about 100 ms after onStart returns. The view lookups and
        // WebView calls inside depend on that.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // With no usable meta-data the activity finishes here, and nothing else in the
                // runnable runs.
                boolean metaDataFound = getMetaData();
                if (metaDataFound) {
                    final AppConfig config = AppConfig.getInstance();
                    config.setAppToken(mAppToken);
                    config.setPaymentProvider(mPaymentProvider);
                    config.setIsBrandedApp(mIsBrandedApp);
                    config.setDeviceMarketType(mDeviceMarketType);
                    config.setShareDisabled(mIsShareDisabled);
                    config.setTeaserThumbnailsDisabled(mIsTeaserThumbnailsDisabled);
                    config.setTeaserShareDisabled(mIsTeaserShareDisabled);
                    config.setIndexDisabled(mIsIndexDisabled);
                    config.setSearchDisabled(mIsSearchDisabled);
                    config.setIsPakOnly(mIsPakOnly);
                    config.setIsInKeosk(mIsInKeosk);
                    config.setDefaultShareType(mDefaultShareType);
                    config.setMagDefaultStartView(mMagDefaultStartView);
                    config.setIsNewspaperApp(mIsNewspaperApp);

                    // A default view already present in AppConfig is kept; the manifest value
                    // fills it only when it is still null.
                    if (config.getDefaulView() == null) {
                        config.setDefaultView(mDefaultView);
                    }

                    // OWA tracking is only ever switched on here, never off.
                    if (mUsesOWATracking) {
                        OWATracking.getInstance().setEnabled(true);
                    }

                    mWebViewLayout = (RelativeLayout) findViewById(R.id.web_view_layout);
                    mWebView = (WebView) findViewById(R.id.web_view);
                    // Play Store details links are handed to the system with an ACTION_VIEW
                    // intent, and true is returned so the WebView does not load them. Every other
                    // URL is loaded into the same view, and false is returned.
                    mWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            boolean pageLoadHandledInternally = false;
                            if (url.contains("http://play.google.com/store/apps/details?id=")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(url));
                                startActivity(intent);
                                pageLoadHandledInternally = true;
                            } else {
                                view.loadUrl(url);
                            }
                            return pageLoadHandledInternally;
                        }
                    });
                    sendSessionTracking();
                    // Resolved before authentication starts because the token callbacks call
                    // showWebView, which uses this button.
                    mCloseWebViewButton = (Button) findViewById(R.id.close_web_view_button);
                    // When online, authentificate returns the first-launch flag, and the premium
                    // first-launch flag stands in when it returns false. When offline,
                    // authentication is skipped and onAuthentified receives the current mAppID,
                    // which is null on a fresh instance, so user setup is skipped.
                    if (Util.checkForInternetConnection()) {
                        Authentificator authentificator = new Authentificator();
                        authentificator.setListener(CoverManagerStartup.this);
                        mIsFirstLaunch = authentificator.authentificate(CoverManagerStartup.this);
                        boolean isPremiumAppFirstLaunch = AppConfig.getInstance().isPremiumAppFirstLaunch();
                        if(!mIsFirstLaunch) {
                            mIsFirstLaunch = isPremiumAppFirstLaunch;
                        }
                    } else {
                        onAuthentified(mAppID);
                    }
                } else {
                    finish();
                }
            }
        }, 100);
    }


    // Builds the CoverManager intent and, on request, copies the caller's intent extras onto it,
    // so values such as deep-link extras reach CoverManager. A caller with no extras adds nothing.
    public static Intent getCoverManagerIntent(Activity activityContext, boolean transferIntentExtras) {
        Intent intent = getCoverManagerIntent(activityContext);
        if (intent != null && transferIntentExtras) {
            Bundle extras = activityContext.getIntent().getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        return intent;
    }

    // With FLAG_ACTIVITY_SINGLE_TOP, if CoverManager is already at the top of the task, that
    // instance gets the intent through onNewIntent instead of a new instance being created.
    public static Intent getCoverManagerIntent(Context context) {
        Intent intent = new Intent(context, CoverManager.class);
        //reuse the CoverManager instance if it is already on top:
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    // Called by the Authentificator, by onStart when offline, and again by the token-warning close
    // handlers. Every call except the first passes the stored mAppID, so only the first non-null
    // ID triggers user setup.
    @Override
    public void onAuthentified(String appID) {
        if (mAppID == null && appID != null) {
            mAppID = appID;
            DatabaseResponse response = new DatabaseResponse();
            DatabaseFacade.initUser(response, this, appID);
            // A failed user setup is only logged; the startup flow goes on regardless.
            if (response.status != Status.SUCCESS) {
                Log.e(LOG_TAG, response.message);
            }
        }
        // A pending token warning skips everything below. The warning's close handlers clear the
        // flag and call this method again to resume.
        if (!mAppTokenWarningReceived) {
            // Runs on a thread pool. A non-empty project number is used to register for cloud
            // messaging; aborts and resend requests are ignored, so a failure here does not affect
            // startup.
            ProjectNumberApiCall projectNumberApicall = new ProjectNumberApiCall(getApplicationContext());
            projectNumberApicall.setListener(new AbstractGenericAPICall.GenericApiCallListener<ProjectNumberResponse>() {
                @Override
                public void onCallAborted(String urlString, boolean causedByUserAction, int statusCode, String errorMessage) {
                }

                @Override
                public void onCallFinished(String urlString, ProjectNumberResponse response, int statusCode) {
                    if (response != null) {
                        if (response.getProjectNumber() != null && !response.getProjectNumber().equals("")) {
                            Log.d(LOG_TAG, "projectNumberapiCall = " + response.getProjectNumber() + " ; status code = " + statusCode);
                            MessagingDispatcher.startRegisterToCloudMessaging(getApplicationContext(), response.getProjectNumber());
                        }
                    }
                }

                @Override
                public void onCallNeedsToBeSentAgain(String urlString) {
                }
            });

            projectNumberApicall.executeOnThreadPool();

            // CoverManager is started before the payment work below, so the cover screen opens
            // while this activity may still be waiting for the payment user ID.
            Intent intent = getCoverManagerIntent(this, true);
            if (intent != null) {
                TrackingManager.getInstance().stopTimeTrackingEvent(mTrackId, false);
                // Deep-link values are set explicitly on top of the copied extras, so CoverManager
                // gets the magazine ID and page parsed in onCreate.
                if (AppConfig.getInstance().getIsStartedFromDeeplink()) {
                    intent.putExtra("mag_ext_id", mDeeplinkMagId);
                    intent.putExtra("page", mDeeplinkPage);
                }
                startActivity(intent);
            }

            // Both receiver callbacks unregister the receiver and finish the activity. On failure,
            // purchases are restored or synced only for the GOOGLE provider, or for provider NONE
            // when the app is pak-only. With no payment provider, the activity finishes at once.
            if (PaymentDispatcher.hasPaymentProvider()) {
                PaymentDispatcher.registerBroadcastReceiver(this, new PaymentBroadcastReceiver() {
                    @Override
                    protected void onPaymentSystemUserIDRetrievalFinished(String paymentSystemUserID) {
                        if (mIsFirstLaunch) {
                            PaymentDispatcher.restorePurchases(CoverManagerStartup.this);
                        } else {
                            LaunchPurchaseSynchronizer.synchronizePurchases(CoverManagerStartup.this);
                        }
                        PaymentDispatcher.unregisterBroadcastReceiver(CoverManagerStartup.this, this);
                        finish();
                    }

                    @Override
                    protected void onPaymentSystemUserIDRetrievalFailed(String errorMessage) {
                        PaymentDispatcher.unregisterBroadcastReceiver(CoverManagerStartup.this, this);
                        if ((AppConfig.getInstance().getPaymentProvider() == PaymentProvider.GOOGLE) || (AppConfig.getInstance().getPaymentProvider() == PaymentProvider.NONE && AppConfig.getInstance().isPakOnly())) {
                            if (mIsFirstLaunch) {
                                PaymentDispatcher.restorePurchases(CoverManagerStartup.this);
                            } else {
                                LaunchPurchaseSynchronizer.synchronizePurchases(CoverManagerStartup.this);
                            }
                        }
                        finish();
                    }
                });
                // The receiver is registered above before this request is made, so the result
                // broadcast has a listener when it arrives.
                PaymentDispatcher.getPaymentSystemUserID(this);
            } else {
                finish();
            }
        }
    }

    // Aborts caused by user action are ignored here. Other aborts show an error dialog whose
    // button and cancel both finish the activity.
    @Override
    public void onAborted(boolean causedByUserAction, String errorMessage) {
        if (!causedByUserAction) {
            createAndShowAlertDialog(getString(R.string.error), errorMessage + "\n\n" + getString(R.string.close_app), getString(R.string.close), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }, new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();

                }
            });
        }
    }

    // Unlike a warning, an expired token never resumes startup. A non-empty link is shown in the
    // embedded web view with an exit button; otherwise the message appears in a dialog, and both
    // paths finish the activity.
    @Override
    public void onAppTokenExpired(Date expireDate, String expiredLink, String message) {
        if (expiredLink != null && !"".equals(expiredLink)) {
            showWebView(fixURL(expiredLink), getString(R.string.exit), new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the release of the touch finishes the activity. Returning true consumes
                    // every event, so the button's own click handling never runs.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        CoverManagerStartup.this.finish();
                    }
                    return true;
                }
            });
        } else {
            createAndShowAlertDialog(getString(R.string.warning), message, getString(R.string.exit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }, new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        }
    }

    // Setting the flag first makes any onAuthentified call that arrives meanwhile skip the
    // hand-off. Closing the web view or the dialog, by button or by cancel, clears the flag and
    // re-enters onAuthentified with the stored ID.
    @Override
    public void onAppTokenWarning(Date warningDate, String warningLink, String message) {
        mAppTokenWarningReceived = true;
        if (warningLink != null && !"".equals(warningLink)) {
            showWebView(fixURL(warningLink), getString(R.string.close), new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        mAppTokenWarningReceived = false;
                        onAuthentified(mAppID);
                    }

                    return true;
                }
            });
        } else {
            createAndShowAlertDialog(getString(R.string.warning), message, getString(R.string.close), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mAppTokenWarningReceived = false;
                    onAuthentified(mAppID);
                }
            }, new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    mAppTokenWarningReceived = false;
                    onAuthentified(mAppID);
                }
            });
        }
    }

    // Both listeners end the dialog's flow. The builder is shown only while the activity is not
    // finishing, so no window is opened for an activity being torn down.
    private void createAndShowAlertDialog(String title, String message, String buttonText, OnClickListener onClickListener, OnCancelListener onCancelListener) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton(
                buttonText,
                onClickListener);
        alertDialogBuilder.setOnCancelListener(onCancelListener);
        if (!isFinishing()) {
            alertDialogBuilder.show();
        }
    }

    // Shows the hidden layout that holds the web view. A touch listener is used instead of a click
    // listener, so each caller decides what happens on ACTION_UP.
    @SuppressLint("ClickableViewAccessibility")
    private void showWebView(String urlString, String closeButtonText, android.view.View.OnTouchListener onTouchListener) {
        mWebViewLayout.setVisibility(View.VISIBLE);
        mWebView.loadUrl(fixURL(urlString));
        mCloseWebViewButton.setText(closeButtonText);
        mCloseWebViewButton.setOnTouchListener(onTouchListener);
    }

    private String fixURL(String url) {
        return url.startsWith("http") ? url : "http://" + url;
    }

    // Sends one tracking event each for orientation, resolution, country, language, platform,
    // device model and app version.
    private void sendSessionTracking() {
        String orientation = Util.deviceIsInPortrait(this) ? "portrait" : "landscape";
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Resolution is sent as height then width, so a 1080 by 1920 portrait screen gives
        // "1920x1080".
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        // The country is the locale's country code, such as "FR". The language is the language
        // name rendered in the default locale, such as "French".
        String locale = getResources().getConfiguration().locale.getCountry();
        String localeLanguage = getResources().getConfiguration().locale.getDisplayLanguage();
        // Stays null if the package lookup fails, and is then sent as a null version.
        String version = null;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            Log.e("CoverManagerStartup", e.getMessage());
        }
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_ORIENTATION, orientation, 0);

        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_RESOLUTION, height + "x" + width, 0);
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_COUNTRY, locale, 0);
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_LANGUAGE, localeLanguage, 0);
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_PLATFORM, "Android : " + android.os.Build.VERSION.RELEASE, 0);
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_DEVICE_NAME, Build.MODEL, 0);
        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.INFORMATION_APP_VERSION, version, 0);
    }

    // Reads this activity's meta-data bundle from the manifest. It returns true only when both the
    // app token and the payment provider are present; in that case it fills every configuration
    // field that onStart copies into AppConfig. A missing component name is logged, and the method
    // returns false.
    private boolean getMetaData() {
        boolean metaDataFound = false;
        try {
            ActivityInfo ai;
            ai = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            Object appTokenObject = bundle.get(APP_TOKEN_META_DATA);
            Object paymentProviderObject = bundle.get(PAYMENT_PROVIDER_META_DATA);
            Object isBrandedAppMetaDataObject = bundle.get(IS_BRANDED_APP_META_DATA);
            Object crittercismAppIdObject = bundle.get(CRITTERCISM_API_KEY_META_DATA);
            Object deviceMarketTypeObject = bundle.get(DEVICE_MARKET_TYPE_META_DATA);
            Object usesOWATracking = bundle.get(USES_OWA_TRACKING_META_DATA);
            Object defaultViewObject = bundle.get(DEFAULT_VIEW_META_DATA);
            Object shareDisabledObject = bundle.get(SHARING_DISABLED_META_DATA);
            Object hideThumbnailsForTeasersObject = bundle.get(TEASER_THUMBNAILS_DISABLED_META_DATA);
            Object hideShareForTeasersObject = bundle.get(TEASER_SHARE_DISABLED_META_DATA);
            Object hideIndexObject = bundle.get(INDEX_DISABLED_META_DATA);
            Object hideSearchToolObject = bundle.get(SEARCH_DISABLED_META_DATA);
            Object isPakOnlyObject = bundle.get(PAK_ONLY_META_DATA);
            Object defaultShareTypeObject = bundle.get(DEFAULT_SHARE_TYPE_META_DATA);
            Object isInKeoskObject = bundle.get(IS_IN_KEOSK_META_DATA);
            Object isNewspaperAppObject = bundle.get(IS_NEWSPAPER_APP);
            Object magDefaultStartViewObject = bundle.get(MAG_DEFAULT_START_VIEW);

            if (appTokenObject != null && paymentProviderObject != null) {
                mAppToken = (String) appTokenObject;
                // valueOf needs the exact enum constant name, so the manifest string must match a
                // PaymentProvider constant such as GOOGLE letter for letter.
                mPaymentProvider = PaymentProvider.valueOf((String) paymentProviderObject);
                // The branded-app, device-market-type and default-share keys have no fallback
                // here, unlike the optional flags below, so a manifest that sets the token and
                // provider is expected to set them too.
                mIsBrandedApp = (Boolean) isBrandedAppMetaDataObject;
                mCrittercismAppId = (String) crittercismAppIdObject;
                mDeviceMarketType = DeviceMarketType.valueOf((String) deviceMarketTypeObject);
                // An absent default view becomes DefaultView.NONE; onStart applies it only if
                // AppConfig has none yet.
                mDefaultView = defaultViewObject != null ? DefaultView.valueOf((String) defaultViewObject) : DefaultView.NONE;
                // Optional feature flags default to false when their key is missing, so a feature
                // stays enabled unless the manifest disables it.
                mIsShareDisabled = shareDisabledObject == null ? false : (Boolean) shareDisabledObject;
                mIsTeaserThumbnailsDisabled = hideThumbnailsForTeasersObject == null ? false : (Boolean) hideThumbnailsForTeasersObject;
                mIsTeaserShareDisabled = hideShareForTeasersObject == null ? false : (Boolean) hideShareForTeasersObject;
                mIsIndexDisabled = hideIndexObject == null ? false : (Boolean) hideIndexObject;
                mIsSearchDisabled = hideSearchToolObject == null ? false : (Boolean) hideSearchToolObject;
                mIsPakOnly = isPakOnlyObject == null ? false : (Boolean) isPakOnlyObject;
                mDefaultShareType = ShareType.valueOf((String) defaultShareTypeObject);
                mIsInKeosk = isInKeoskObject == null ? false : (Boolean) isInKeoskObject;
                mIsNewspaperApp = isNewspaperAppObject == null ? false : (Boolean) isNewspaperAppObject;
                mMagDefaultStartView = magDefaultStartViewObject != null ? ViewerType.valueOf((String) magDefaultStartViewObject) : ViewerType.SMARTICLE;
                // An absent key leaves mUsesOWATracking at its initial false.
                if (usesOWATracking != null) {
                    mUsesOWATracking = (Boolean) usesOWATracking;
                }
                metaDataFound = true;
            } 
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return metaDataFound;
    }
}
