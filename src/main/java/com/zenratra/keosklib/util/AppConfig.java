/*
 * Keeps one process-wide configuration object whose values mostly live in a private
 * SharedPreferences file, so they survive restarts; the newspaper flag, deeplink flag and app
 * settings are held only in memory and are lost when the process ends. The instance must be
 * created once through getInstance(Context) before any other call, because the no-argument
 * getInstance() throws otherwise. Each setter writes its key with commit(), which saves
 * synchronously before returning. Each getter reads the key back and supplies a default when the
 * key is absent.
 */
package com.zenratra.keosklib.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;
import com.zenratra.keosklib.viewer.MagazineOverviewAbstract;

/**
 * Singleton that stores the app configuration in the sharedPreferences.
 */
public class AppConfig {

	private static final String PAYMENT_PROVIDER_KEY = "PaymentProviderKey";
	private static final String APP_TOKEN_KEY = "AppTokenKey";
	private static final String IS_IN_KEOSK_KEY = "isInKeosk";
	private static final String DEFAULT_SHARE_KEY = "defaultShare";
	private static final String IS_BRANDED_APP_KEY = "isBrandedAppKey";
	private static final String SHARE_DISABLED_KEY = "isShareDisabled";
	private static final String TEASER_THUMBNAILS_DISABLED_KEY = "isTeaserThumbnailsDisabled";
	private static final String TEASER_SHARE_DISABLED_KEY = "isTeaserShareDisabled";
	private static final String INDEX_DISABLED_KEY = "isIndexDisabled";
	private static final String SEARCH_DISABLED_KEY = "isSearchDisabled";
	private static final String IS_PAK_ONLY_KEY = "isPakOnly";
	private static final String DEVICE_MARKET_TYPE_KEY = "deviceMarketType";
	private static final String DEFAULT_VIEW_KEY = "defaultView";
	private static final String MAG_DEFAULT_START_VIEW = "magDefaultStartView";
	private static final String GOOGLE_ANALYTICS_OPT_OUT_KEY = "GoogleAnalyticsOptOut";
	private static final String IS_PREMIUM_APP_FIRST_LAUNCH  = "isPremiumAppFirstLaunch";
	
	/**
	 * Created only by the first getInstance(Context) call; later calls return it unchanged and
	 * ignore whatever context they pass.
	 */
	private static AppConfig mInstance = null;
	/**
	 * If getInstance(Context) was given null, every preference read or write throws
	 * AppConfigInitException through getSharedPreferences().
	 */
	private Context mApplicationContext = null;
	/**
	 * Static and never persisted, so it must be set again after each process start.
	 */
	private static AuthenticationAppSettings sAppSettings;
	private static boolean sIsNewspaperApp = false;

	private static final String APP_CONFIG_PREFERENCES = "AppConfigPreferences";
	
	/**
	 * Per-instance and in memory only, so it starts as false in every new process.
	 */
	private boolean mIsStartedFromDeeplink = false;
	
	public static class AppConfigInitException extends RuntimeException{

		private static final long serialVersionUID = 1L;
		
		public AppConfigInitException(){
			super("AppConfig was not initialized with an application context: call AppConfig.getInstance(Context applicationContext)");
		}
		
	}
	
	public enum ShareType{
		HTML5, 
		FLASH, 
		APPSTORE,
	}
	
	public enum DeviceMarketType{
		GOOGLE("google"), 
		AMAZON("amazon"), 
		SAMSUNG("samsung");
		
		private String deviceMarketType;

		DeviceMarketType(String deviceType) {
			this.deviceMarketType = deviceType;
		}
		
		public String getDeviceMarketType(){
			return deviceMarketType;
		}
	}
	
	private AppConfig(Context applicationContext){
		mApplicationContext = applicationContext;
	}
	
	/*
	 * initialize the singleton with the application context
	 */
	public static synchronized AppConfig getInstance(Context applicationContext){
		// Synchronized, so concurrent first calls still build only one instance.
		if (mInstance == null){
			mInstance = new AppConfig(applicationContext);
		}
		return mInstance;
	}
	
	/*
	 * returns the singleton instance, throws an exception if the Singleton was not initialized before
	 */
	public static synchronized AppConfig getInstance(){
		// Throws rather than returning null, so a missing initialization fails at the first use
		// instead of later.
		if (mInstance == null){
			throw new AppConfigInitException();
		}
		return mInstance;
	}
	
	/*
	 * Helper-method to return the SharedPreferences used for permanent storage of the fields
	 */
	private SharedPreferences getSharedPreferences(){
		if (mApplicationContext != null){
			// The same file name is used on every call, so all accessors share one preference
			// store.
			return mApplicationContext.getSharedPreferences(APP_CONFIG_PREFERENCES, Context.MODE_PRIVATE);
		} else {
			throw new AppConfigInitException();
		}
	}
	
	public void setPaymentProvider(Constants.PaymentProvider paymentProvider){
		// A null argument is ignored rather than removing the stored value, so once set the
		// provider can be replaced but not cleared; the same holds for every enum and string
		// setter below.
		if (paymentProvider != null){
			// Stored as toString() text; reading it back with valueOf needs that text to equal the
			// constant name, or valueOf throws IllegalArgumentException.
			getSharedPreferences().edit().putString(PAYMENT_PROVIDER_KEY, paymentProvider.toString()).commit();
		}
	}
	
	public Constants.PaymentProvider getPaymentProvider(){
		String paymentProvider = getSharedPreferences().getString(PAYMENT_PROVIDER_KEY, null);
		if (paymentProvider!= null){
			 return Constants.PaymentProvider.valueOf(paymentProvider);
		}
		// No provider has been stored yet.
		return null;
	}
	
	public void setAppToken(String appToken){
		if (appToken!= null){
			getSharedPreferences().edit().putString(APP_TOKEN_KEY, appToken).commit();
		}
	}
	
	public String getAppToken(){
		return getSharedPreferences().getString(APP_TOKEN_KEY, null);
	}
	
	public void setIsInKeosk(boolean isInKeosk){
		getSharedPreferences().edit().putBoolean(IS_IN_KEOSK_KEY, isInKeosk).commit();
	}
	
	public void setIsNewspaperApp(boolean isNewspaperApp){
		sIsNewspaperApp  = isNewspaperApp;
	}
	
	public boolean isNewspaperApp(){
		return sIsNewspaperApp;
	}
	
	public boolean isInKeosk(){
		return getSharedPreferences().getBoolean(IS_IN_KEOSK_KEY, false);
	}
	
	public void setDefaultShareType(ShareType shareType){
		if (shareType != null){
			getSharedPreferences().edit().putString(DEFAULT_SHARE_KEY, shareType.toString()).commit();
		}
	}
	
	public ShareType getDefaultShareType(){
		String defaultShareType = getSharedPreferences().getString(DEFAULT_SHARE_KEY, null);
		// Defaults to APPSTORE when nothing is stored; a stored HTML5 is returned as HTML5.
		ShareType defaultShare = ShareType.APPSTORE;
		if (defaultShareType != null){
			defaultShare = ShareType.valueOf(defaultShareType);
		}
		return defaultShare;
	}
	
	public void setIsBrandedApp(boolean isBrandedApp){
		getSharedPreferences().edit().putBoolean(IS_BRANDED_APP_KEY, isBrandedApp).commit();
	}
	
	public boolean isBrandedApp(){
		return getSharedPreferences().getBoolean(IS_BRANDED_APP_KEY, false);
	}
	
	public void setShareDisabled(boolean shareDisabled){
		getSharedPreferences().edit().putBoolean(SHARE_DISABLED_KEY, shareDisabled).commit();
	}
	
	public boolean isShareDisabled(){
		return getSharedPreferences().getBoolean(SHARE_DISABLED_KEY, false);
	}
	
	public void setTeaserThumbnailsDisabled(boolean teaserThumbnailsDisabled){
		getSharedPreferences().edit().putBoolean(TEASER_THUMBNAILS_DISABLED_KEY, teaserThumbnailsDisabled).commit();
	}
	
	public boolean isTeaserThumbnailsDisabled(){
		return getSharedPreferences().getBoolean(TEASER_THUMBNAILS_DISABLED_KEY, false);
	}
	
	public void setTeaserShareDisabled(boolean teaserThumbnailsDisabled){
		getSharedPreferences().edit().putBoolean(TEASER_SHARE_DISABLED_KEY, teaserThumbnailsDisabled).commit();
	}
	
	public boolean isTeaserShareDisabled(){
		return getSharedPreferences().getBoolean(TEASER_SHARE_DISABLED_KEY, false);
	}
	
	public void setIndexDisabled(boolean indexDisabled){
		getSharedPreferences().edit().putBoolean(INDEX_DISABLED_KEY, indexDisabled).commit();
	}
	
	public boolean isIndexDisabled(){
		return getSharedPreferences().getBoolean(INDEX_DISABLED_KEY, false);
	}
	
	public void setSearchDisabled(boolean searchDisabled){
		getSharedPreferences().edit().putBoolean(SEARCH_DISABLED_KEY, searchDisabled).commit();
	}
	
	public boolean isSearchDisabled(){
		return getSharedPreferences().getBoolean(SEARCH_DISABLED_KEY, false);
	}
	
	public boolean isInShowroom(){
		// Uses the literal key "showroom", which no constant holds, so setIsInShowroom must use
		// the same spelling.
		return getSharedPreferences().getBoolean("showroom", false);
	}
	
	public void setIsInShowroom(boolean isInShowroom){
		getSharedPreferences().edit().putBoolean("showroom", isInShowroom).commit();
	}
	
	public boolean isPakOnly(){
		return getSharedPreferences().getBoolean(IS_PAK_ONLY_KEY, false);
	}
	
	public void setIsPakOnly(boolean isPakOnly){
		getSharedPreferences().edit().putBoolean(IS_PAK_ONLY_KEY, isPakOnly).commit();
	}
	
	public void setDeviceMarketType(DeviceMarketType deviceMarketType){
		if (deviceMarketType != null){
			// toString() is not overridden here, so the constant name such as "AMAZON" is stored,
			// not the lowercase market string; that name is what valueOf parses on reading.
			getSharedPreferences().edit().putString(DEVICE_MARKET_TYPE_KEY, deviceMarketType.toString()).commit();
		}
	}
	
	public DeviceMarketType getDeviceMarketType(){
		String deviceMarketType = getSharedPreferences().getString(DEVICE_MARKET_TYPE_KEY, null);
		// Stays null when nothing is stored, unlike the share type, which falls back to a default.
		DeviceMarketType deviceMarketTypeReturn = null;
		if (deviceMarketType != null){
			deviceMarketTypeReturn = DeviceMarketType.valueOf(deviceMarketType);
		}
		return deviceMarketTypeReturn;
	}

	public void setDefaultView(com.zenratra.keosklib.cover.Constants.DefaultView defaultView) {
		if (defaultView != null) {
			getSharedPreferences().edit().putString(DEFAULT_VIEW_KEY, defaultView.toString()).commit();
		}
	}
	
	public com.zenratra.keosklib.cover.Constants.DefaultView getDefaulView() {
		String defaultView = getSharedPreferences().getString(DEFAULT_VIEW_KEY, null);
		// Stays null when no default view has been stored.
		com.zenratra.keosklib.cover.Constants.DefaultView defaultViewReturn = null;
		if (defaultView != null){
			defaultViewReturn = com.zenratra.keosklib.cover.Constants.DefaultView.valueOf(defaultView);
		}
		return defaultViewReturn;
	}
	
	public void setIsStartedFromDeeplink(boolean isStartedFromDeeplink){
		mIsStartedFromDeeplink = isStartedFromDeeplink;
	}
	
	public boolean getIsStartedFromDeeplink(){
		return mIsStartedFromDeeplink;
	}
	
	public void setMagDefaultStartView(MagazineOverviewAbstract.ViewerType viewerType) {
		if (viewerType != null) {
			getSharedPreferences().edit().putString(MAG_DEFAULT_START_VIEW, viewerType.toString()).commit();
		}
	}
	
	public MagazineOverviewAbstract.ViewerType getMagDefaultStartView(){
		String viewerType = getSharedPreferences().getString(MAG_DEFAULT_START_VIEW, null);
		// Defaults to SMARTICLE when no start view has been stored.
		MagazineOverviewAbstract.ViewerType viewerTypeReturn = MagazineOverviewAbstract.ViewerType.SMARTICLE;
		if (viewerType != null){
			viewerTypeReturn = MagazineOverviewAbstract.ViewerType.valueOf(viewerType);
		}
		return viewerTypeReturn;
	}

	public void setGoogleAnalyticsOptOut(boolean optOutGoogleAnalytics){
		getSharedPreferences().edit().putBoolean(GOOGLE_ANALYTICS_OPT_OUT_KEY, optOutGoogleAnalytics).commit();
	}

	public boolean isGoogleAnalyticsOptOut(){
		return getSharedPreferences().getBoolean(GOOGLE_ANALYTICS_OPT_OUT_KEY, false);
	}

	/**
	 * Reports true only once per stored preference file: the first call finds no key, returns true
	 * and writes false, so every later call, including after a restart, returns false.
	 */
	public boolean isPremiumAppFirstLaunch(){
		boolean isFirstlaunch = getSharedPreferences().getBoolean(IS_PREMIUM_APP_FIRST_LAUNCH, true);
		if (isFirstlaunch) {
			// Writes only when needed, so repeated calls do not rewrite an unchanged value.
			getSharedPreferences().edit().putBoolean(IS_PREMIUM_APP_FIRST_LAUNCH, false).commit();
		}
		return isFirstlaunch;
	}
	
	public void setAppSettings(AuthenticationAppSettings appSettings) {
		sAppSettings = appSettings;
	}
	
	public AuthenticationAppSettings getAppSettings(){
		return sAppSettings;
	}
}
