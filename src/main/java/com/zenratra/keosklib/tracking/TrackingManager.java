/*
 * Reports app usage to a Google Analytics tracker through one lazily created shared instance.
 * trackEvent maps each TrackingEventType to a category, action and label string and sends one
 * event. startTimeTrackingEvent and stopTimeTrackingEvent measure elapsed wall-clock time and send
 * it as a timing. sendECommerceTrackingData sends a one-item purchase transaction built from a
 * display price string. A timing takes two calls: start stores a timestamp and label in a map
 * under a fresh UUID and returns that id, and the caller later passes the same id to stop, which
 * sends the elapsed milliseconds and removes the entry.
 */
package com.zenratra.keosklib.tracking;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Item;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;
import com.zenratra.keosklib.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * The constructor is private, so the instance is reached only through getInstance. The enums below
 * are the words callers pass in. The string constants are the exact category, action and label
 * texts that reach the tracker, so changing a constant's value changes what is reported, even
 * where the constant's name stays the same.
 */
public class TrackingManager {

	/**
	 * Each constant selects one case in trackEvent. Most cases send a fixed label and ignore
	 * optLabel. The information constants, MAGAZINE_TITLE and MAGAZINE_ORIENTATION send optLabel
	 * itself as the label. The shop category, page, jump-to-page and open-article constants append
	 * it to a fixed prefix. The block comments group the constants roughly by the category they
	 * are reported under, but APPLICATION_LAUNCHED goes to "launch" rather than "information".
	 */
	public static enum TrackingEventType {
		/* information */
		APPLICATION_LAUNCHED, INFORMATION_ORIENTATION, INFORMATION_RESOLUTION, INFORMATION_COUNTRY, INFORMATION_LANGUAGE, INFORMATION_PLATFORM, INFORMATION_DEVICE_NAME, INFORMATION_APP_VERSION, INFORMATION_CONNECTIVITY,
		/* page home */
		PAGE_HOME_MENU_SHOP, PAGE_HOME_MENU_SHOP_CATEGORY, PAGE_HOME_MENU_MINE, PAGE_HOME_MENU_MINE_PURCHASES, PAGE_HOME_MENU_MINE_READ_OFFLINE, PAGE_HOME_MENU_MINE_FAVORITES, PAGE_HOME_MENU_MINE_HISTORY, PAGE_HOME_MENU_MINE_RESTORE_PURCHASES, PAGE_HOME_MENU_MINE_TRANSFER_PURCHASES, PAGE_HOME_MENU_MINE_PAK, PAGE_HOME_MENU_SHARE, PAGE_HOME_MENU_SUPPORT, PAGE_HOME_MENU_SETTINGS, PAGE_HOME_MENU_SETTINGS_STORAGE_MANAGEMENT, PAGE_HOME_MENU_SETTINGS_APP_IMPROVEMENT, PAGE_HOME_MENU_SHOWROOM, PAGE_HOME_MENU_ABOUT, PAGE_HOME_MENU_PRIVACY, PAGE_HOME_MENU_POWERED_BY, PAGE_HOME_COVER_READ, PAGE_HOME_COVER_DETAILS, PAGE_HOME_COVER_STACK_OPEN, PAGE_HOME_COVER_STACK_CLOSE,
		/* page details */
		PAGE_DETAILS_COVER_TAP, PAGE_DETAILS_INDEX, PAGE_DETAILS_ARCHIVE, PAGE_DETAILS_DOWNLOAD, PAGE_DETAILS_DOWNLOAD_STOP, PAGE_DETAILS_UNLOAD, PAGE_DETAILS_PURCHASE, PAGE_DETAILS_VIEW_SUBSCRIPTIONS, PAGE_DETAILS_SUBSCRIPTION, PAGE_DETAILS_PURCHASE_SUCCESS, PAGE_DETAILS_PAK, PAGE_DETAILS_PAK_SEND, PAGE_DETAILS_PAK_SUCCESS, PAGE_DETAILS_PAK_ERROR, PAGE_DETAILS_INDEX_LIST_TAP, PAGE_DETAILS_ARCHIVE_GRID_TAP, PAGE_DETAILS_CHANGE_COVER, PAGE_DETAILS_OPEN_DETAILS,
		/* page restore purchases */
		PAGE_RESTORE_RESTORE_PURCHASES, PAGE_RESTORE_RESTORE_PURCHASES_SUCCESS, PAGE_RESTORE_RESTORE_PURCHASES_ERROR_3DZ, PAGE_RESTORE_RESTORE_PURCHASES_ERROR_GOOGLE, PAGE_RESTORE_RESTORE_PURCHASES_ERROR_AMAZON,
		/* page transfer purchases */
		PAGE_TRANSFER_PURCHASES_APP_ID_DEACTIVATE, PAGE_TRANSFER_PURCHASES_APP_ID_SENT, PAGE_TRANSFER_PURCHASES_SUPPORT_EMAIL_SENT, PAGE_TRANSFER_PURCHASES_APP_ID_CHANGED,
		/* page PAK */
		PAGE_PAK_PAK_SELECTED, PAGE_PAK_PAK_SEND, PAGE_PAK_PAK_SUCCESS, PAGE_PAK_PAK_ERROR,
		/* page share */
		PAGE_SHARE_FACEBOOK_SENT, PAGE_SHARE_TWITTER_SENT, PAGE_SHARE_GOOGLE_SENT, PAGE_SHARE_EMAIL_SENT, PAGE_SHARE_COPY, PAGE_SHARE_GOOGLE_PLAY_STORE, PAGE_SHARE_AMAZON_STORE,
		/* page support */
		PAGE_SUPPORT_FAQ_OPENED, PAGE_SUPPORT_EMAIL_SENT,
		/* page storage management */
		PAGE_STORAGE_MAX_DOWNLOADS_CHANGED, PAGE_STORAGE_DOWNLOAD_DELETE, PAGE_STORAGE_DOWNLOAD_OPEN, PAGE_STORAGE_CACHE_DELETED,
		/* page app improvement */
		PAGE_IMPROVEMENT_OPT_OUT, PAGE_IMPROVEMENT_OPT_IN,
		/* page showroom */
		PAGE_SHOWROOM_BUTTON_OK, PAGE_SHOWROOM_LOGIN_FAILED, PAGE_SHOWROOM_LOGIN_SUCCESS, PAGE_SHOWROOM_LOGOUT,
		/* magazine */
		MAGAZINE_PAGE, MAGAZINE_TITLE, MAGAZINE_ORIENTATION, MAGAZINE_PDF, MAGAZINE_ARTICLE, MAGAZINE_ZOOM_IN, MAGAZINE_ZOOM_OUT, MAGAZINE_BACK, MAGAZINE_SEARCH, MAGAZINE_SEARCH_GO, MAGAZINE_OVERVIEW, MAGAZINE_OVERVIEW_JUMP_TO_PAGE, MAGAZINE_INDEX, MAGAZINE_INDEX_JUMP_TO_PAGE, MAGAZINE_PURCHASE, MAGAZINE_PURCHASE_SUCCESS, MAGAZINE_LIKE_YES, MAGAZINE_LIKE_NO, MAGAZINE_SHARE, MAGAZINE_SHARE_FACEBOOK, MAGAZINE_SHARE_TWITTER, MAGAZINE_SHARE_GOOGLE, MAGAZINE_SHARE_EMAIL, MAGAZINE_SHARE_COPY, MAGAZINE_DOWNLOAD, MAGAZINE_DOWNLOAD_STOP, MAGAZINE_UNLOAD, MAGAZINE_SHOP, MAGAZINE_SUBSCRIPTION, MAGAZINE_SWITCH_TO_PDF, MAGAZINE_SWITCH_TO_ARTICLE,
		/**
		 * From MAGAZINE_PAK to the end of the enum, every constant passes the caller's optValue as
		 * the event value. The archive constants reuse the plain magazine labels with a literal
		 * "archive_" put in front.
		 */
		MAGAZINE_SMARTICLE_BUTTON, MAGAZINE_SMARTICLE_BACK, MAGAZINE_PAK, MAGAZINE_PAK_SEND, MAGAZINE_PAK_SUCCESS, MAGAZINE_PAK_ERROR, MAGAZINE_ARCHIVE, MAGAZINE_ARCHIVE_DOWNLOAD, MAGAZINE_ARCHIVE_DOWNLOAD_STOP, MAGAZINE_ARCHIVE_UNLOAD, MAGAZINE_ARCHIVE_SHOP, MAGAZINE_ARCHIVE_PURCHASE, MAGAZINE_ARCHIVE_SUBSCRIPTION, MAGAZINE_ARCHIVE_PURCHASE_SUCCESS, MAGAZINE_ARCHIVE_PAK, MAGAZINE_ARCHIVE_PAK_SEND, MAGAZINE_ARCHIVE_PAK_SUCCESS, MAGAZINE_ARCHIVE_PAK_ERROR, MAGAZINE_OPEN_ARTICLE_OVERVIEW_PAGE, MAGAZINE_OPEN_ARTICLE
	}

	/**
	 * Names the timings that startTimeTrackingEvent can open. Each string is either a whole label,
	 * such as "button_pak", or a prefix that start completes with its optionalParameter: those
	 * ending in an underscore, and the empty one. stopTimeTrackingEvent sends the three
	 * *_TIME_SPENT constants under the timing name "time_spent" and all others under
	 * "response_Time".
	 */
	public static enum TrackingEventResponseTime {
		/**
		 * PAGE_ARTICLE_OVERVIEW and PAGE_ARTICLE_OVERVIEW_TIME_SPENT share one prefix, as do
		 * PAGE_ARTICLE and PAGE_ARTICLE_TIME_SPENT, so the same label can appear under both timing
		 * names. MAGAZINE_TIME_SPENT has an empty prefix, so its label is only the caller's
		 * parameter: parameter "issue12" gives label "issue12".
		 */
		APP_LAUNCH("app_launch"), PAGE("page_"), DOWNLOAD_MAGAZINE("download_magazine_"), PAGE_HOME_DETAILS("page_home_details"), PAGE_HOME_STACKS("page_home_stacks"), PAGE_ARCHIVE("page_archive"), BUTTON_RESTORE("button_restore"), BUTTON_PAK("button_pak"), BUTTON_APP_ID("button_appid"), BUTTON_SEARCH_TEXT("button_search_text"), BUTTON_SHOWROOM("button_showroom"), PURCHASE_SUCCESS("purchase_success"), PAGE_PRICES("page_prices"), PAGE_THUMBNAILS("page_thumbnails"), PAGE_ARTICLE_OVERVIEW("page_article_overview_"), PAGE_ARTICLE("page_article_"), MAGAZINE_TIME_SPENT(""), PAGE_ARTICLE_OVERVIEW_TIME_SPENT("page_article_overview_"), PAGE_ARTICLE_TIME_SPENT("page_article_");

		/**
		 * Whole label or label prefix, set once by the enum constructor and never changed.
		 */
		private String mAction;

		private TrackingEventResponseTime(String action) {
			mAction = action;
		}

		/**
		 * Returns the raw text without any suffix. Callers that need the full label append their
		 * own, as startTimeTrackingEvent does for the prefix constants.
		 */
		public String getTrackingEventResponseTime() {
			return mAction;
		}
	}

	/**
	 * Pairs each constant with a lowercase view name, returned by getViewName.
	 */
	public static enum TrackingAppLaunchFirstView {
		MAGAZINE_VIEWER("magazine_viewer"), STACKS("stacks"), COVERS("covers"), DETAILS("details");

		private String mViewName;

		private TrackingAppLaunchFirstView(String viewName) {
			this.mViewName = viewName;
		}

		public String getViewName() {
			return mViewName;
		}
	}

	/**
	 * Places a sale can happen. The text from getPointOfSaleString is placed right after "Point of
	 * Sale: " in the affiliation string built by sendECommerceTrackingData.
	 */
	public static enum TrackingPointOfSale {
		DETAILS("Details"), IN_MAGAZINE("In Magazine");

		private final String mAction;

		private TrackingPointOfSale(String action) {
			mAction = action;
		}

		public String getPointOfSaleString() {
			return mAction;
		}
	}

	/**
	 * The single shared instance. It is created on the first getInstance call and never replaced
	 * afterwards.
	 */
	private static TrackingManager mTrackingManager = null;

	/*
	 * ****************************************GENERAL
	 * OPTIONS*********************************************************
	 * ****************************************GENERAL
	 * OPTIONS*********************************************************
	 */

	/**
	 * enables or disables tracking
	 */
	private static final boolean TRACKING_ENABLED = true;

	/**
	 * Obtained once, when the single instance is constructed. Every event, timing and transaction
	 * sent by this class goes through this one reference.
	 */
	private final Tracker mTracker;
	/**
	 * Open timings keyed by the UUID string that startTimeTrackingEvent returns. Start adds an
	 * entry, and stop removes it after sending unless the timing was canceled. getTrackedTime only
	 * reads it. The keys are random, so entries of the same type never overwrite each other.
	 */
	private final HashMap<String, TimeTrackingObject> mTimeTrackEventHolder;
	/**
	 * The value is read by sendECommerceTrackingData. It may be null there, and nothing in this
	 * class assigns it.
	 */
	private TrackingPointOfSale pointOfSale;

	/**
	 * Private, so getInstance is the only way to obtain an instance and its tracker and timing
	 * map.
	 */
	private TrackingManager() {
		mTracker = EasyTracker.getTracker();
		mTimeTrackEventHolder = new HashMap<String, TimeTrackingObject>();
	}

	/**
	 * Synchronized on the class, so two threads calling at the same moment cannot both see null
	 * and build two instances. Two instances would each hold their own timing map, and a timing
	 * started through one would be unknown to the other, so its stop would send nothing.
	 */
	public static synchronized TrackingManager getInstance() {
		if (mTrackingManager == null) {
			mTrackingManager = new TrackingManager();
		}
		return mTrackingManager;
	}

	/*
	 * ****************************************TRACKING*********************
	 * *****************************************************
	 * ****************************************TRACKING*********
	 * ********************************************************
	 */

	private static final String CATEGORY_LAUNCH_TAG = "launch";

	/**
	 * Category for the INFORMATION_* events in trackEvent. The timings in stopTimeTrackingEvent
	 * pass a literal "information" with the same text, so changing this constant does not move
	 * them.
	 */
	private static final String CATEGORY_INFORMATION_TAG = "information";

	/**
	 * Each page category groups the button and alert events of one screen. A label such as "pak"
	 * or "download" can occur under several categories and is told apart only by the category.
	 */
	private static final String CATEGORY_PAGE_HOME_TAG = "page_home";
	private static final String CATEGORY_PAGE_DETAILS_TAG = "page_details";
	private static final String CATEGORY_PAGE_RESTORE_TAG = "page_restore";
	private static final String CATEGORY_PAGE_TRANSFER_PURCHASES_TAG = "page_transfer_purchases";
	private static final String CATEGORY_PAGE_PAK_TAG = "page_pak";
	private static final String CATEGORY_PAGE_SHARE_TAG = "page_share";
	private static final String CATEGORY_PAGE_SUPPORT_TAG = "page_support";
	private static final String CATEGORY_PAGE_STORAGE_MANAGEMENT_TAG = "page_storage_management";
	private static final String CATEGORY_PAGE_IMPROVEMENT_TAG = "page_improvement";
	private static final String CATEGORY_PAGE_SHOWROOM_TAG = "page_showroom";
	/**
	 * Category for every MAGAZINE_* event, the archive ones included.
	 */
	private static final String CATEGORY_MAGAZINE_TAG = "magazine";

	/*
	 * Information Action Tags
	 */
	private static final String ACTION_ORIENTATION_TAG = "orientation";
	/**
	 * Action names under the information category. Each is paired with the caller's optLabel as
	 * the label, except connectivity, which always reports "offline".
	 */
	private static final String ACTION_RESOLUTION_TAG = "resolution";
	private static final String ACTION_COUNTRY_TAG = "country";
	private static final String ACTION_LANGUAGE_TAG = "language";
	/**
	 * Sent as the action for INFORMATION_PLATFORM. The constant's spelling differs from its text,
	 * which is "platform".
	 */
	private static final String ACTION_PLATFORN_TAG = "platform";
	private static final String ACTION_DEVICE_NAME_TAG = "device_name";
	private static final String ACTION_APP_VERSION_TAG = "app_version";
	private static final String ACTION_CONNECTIVITY_TAG = "connectivity";

	private static final String ACTION_RESPONSE_TIME_TAG = "response_Time";

	private static final String ACTION_TIME_SPENT_TAG = "time_spent";

	/*
	 * Magazine Action Tags
	 */
	private static final String ACTION_PAGE_TAG = "page";
	/**
	 * Action for MAGAZINE_TITLE, whose label is the caller's optLabel, unchanged.
	 */
	private static final String ACTION_NAME_TAG = "name";
	/**
	 * Action shared by MAGAZINE_ORIENTATION, MAGAZINE_PDF and MAGAZINE_ARTICLE. It has the same
	 * text as the information category name but is sent here as an action under "magazine".
	 */
	private static final String ACTION_INFORMATION_TAG = "information";

	/*
	 * Generic Action Tags
	 */
	private static final String ACTION_TAP_TAG = "tap";
	/**
	 * Action for result events such as success, error and login outcomes, as opposed to the button
	 * action used for taps.
	 */
	private static final String ACTION_ALERT_TAG = "alert";
	private static final String ACTION_BUTTON_TAG = "button";
	/**
	 * Action used only by the two zoom cases.
	 */
	private static final String ACTION_GESTURE_TAG = "gesture";

	private static final String OPT_LABEL_APP_ID_SENT_TAG = "appid_sent";
	private static final String OPT_LABEL_APP_ID_CHANGED_TAG = "appid_changed";
	private static final String OPT_LABEL_PAK_SEND_TAG = "pak_send";

	/**
	 * Prefix completed with optLabel for MAGAZINE_PAGE: optLabel "7" gives label "page_7".
	 */
	private static final String OPT_LABEL_PAGE_TAG = "page_";

	private static final String OPT_LABEL_MAGAZINE_PDF_TAG = "pdf";
	private static final String OPT_LABEL_MAGAZINE_ARTICLE_TAG = "article";

	private static final String OPT_LABEL_BACK_TAG = "back";
	private static final String OPT_LABEL_SEARCH_TAG = "search";
	private static final String OPT_LABEL_SEARCH_GO_TAG = "search_go";
	private static final String OPT_LABEL_OVERVIEW_TAG = "overview";
	/**
	 * Completed with optLabel for MAGAZINE_OVERVIEW_JUMP_TO_PAGE: "3" gives
	 * "overview_jump_to_page_3".
	 */
	private static final String OPT_LABEL_OVERVIEW_JUMP_TO_PAGE_TAG = "overview_jump_to_page_";
	private static final String OPT_LABEL_INDEX_TAG = "index";
	/**
	 * Completed with optLabel for MAGAZINE_INDEX_JUMP_TO_PAGE: "12" gives "index_jump_to_page_12".
	 */
	private static final String OPT_LABEL_INDEX_JUMP_TO_PAGE_TAG = "index_jump_to_page_";
	private static final String OPT_LABEL_PURCHASE_TAG = "purchase";
	private static final String OPT_LABEL_PURCHASE_SUCCESS_TAG = "purchase_success";
	private static final String OPT_LABEL_SUBSCRIPTION_TAG = "subscription";
	private static final String OPT_LABEL_LIKE_YES_TAG = "like_yes";
	private static final String OPT_LABEL_LIKE_NO_TAG = "like_no";
	private static final String OPT_LABEL_SHARE_TAG = "share";
	/**
	 * Completed with optLabel for PAGE_HOME_MENU_SHOP_CATEGORY. A null optLabel yields
	 * "shop_null", because Java string concatenation writes null as the text "null".
	 */
	private static final String OPT_LABEL_MENU_SHOP_CATEGORY_TAG = "shop_";
	/**
	 * The magazine share labels start with "share_". The share page uses the separate "*_sent"
	 * constants below, so the two screens report different labels for the same network.
	 */
	private static final String OPT_LABEL_MAGAZINE_SHARE_FACEBOOK_TAG = "share_facebook";
	private static final String OPT_LABEL_MAGAZINE_SHARE_TWITTER_TAG = "share_twitter";
	private static final String OPT_LABEL_MAGAZINE_SHARE_GOOGLE_TAG = "share_google";
	private static final String OPT_LABEL_MAGAZINE_SHARE_EMAIL_TAG = "share_email";
	private static final String OPT_LABEL_MAGAZINE_SHARE_COPY_TAG = "share_copy";
	private static final String OPT_LABEL_DOWNLOAD_TAG = "download";
	private static final String OPT_LABEL_DOWNLOAD_STOP_TAG = "download_stop";
	private static final String OPT_LABEL_UNLOAD_TAG = "unload";
	/**
	 * Labels of the share page, all sent under "page_share" with the button action.
	 */
	private static final String OPT_LABEL_SHARE_FACEBOOK_TAG = "facebook_sent";
	private static final String OPT_LABEL_SHARE_TWITTER_TAG = "twitter_sent";
	private static final String OPT_LABEL_SHARE_GOOGLE_TAG = "google_sent";
	private static final String OPT_LABEL_SHARE_EMAIL_TAG = "email_sent";
	private static final String OPT_LABEL_SHARE_COPY_TAG = "copy";
	private static final String OPT_LABEL_SHARE_GOOGLE_PLAY_TAG = "google_play_store";
	private static final String OPT_LABEL_SHARE_AMAZON_TAG = "amazon_store";
	private static final String OPT_LABEL_IMPROVEMENT_OPT_OUT_TAG = "opt_out";
	private static final String OPT_LABEL_IMPROVEMENT_OPT_IN_TAG = "opt_in";
	private static final String OPT_LABEL_OPEN_DETAILS_TAG = "open_details";
	private static final String OPT_LABEL_DEACTIVATE_TAG = "appid_deactivate";
	private static final String OPT_LABEL_STORAGE_MAX_DOWNLOADS_CHANGED_TAG = "max_downloads_changed";
	private static final String OPT_LABEL_STORAGE_DOWNLOAD_DELETE_TAG = "download_delete";
	private static final String OPT_LABEL_STORAGE_DOWNLOAD_OPEN_TAG = "download_open";
	private static final String OPT_LABEL_STORAGE_CACHE_DELETED_TAG = "cache_deleted";
	private static final String OPT_LABEL_SUPPORT_FAQ_OPENED_TAG = "faq_opened";
	private static final String OPT_LABEL_SUPPORT_EMAIL_SENT_TAG = "support_email_sent";
	private static final String OPT_LABEL_RESTORE_PURCHASES_TAG = "restore_purchases";
	private static final String OPT_LABEL_RESTORE_PURCHASES_SUCCESS_TAG = "restore_purchases_success";
	private static final String OPT_LABEL_RESTORE_PURCHASES_ERROR_3DZ_TAG = "restore_purchases_error_3dz";
	private static final String OPT_LABEL_RESTORE_PURCHASES_ERROR_GOOGLE_TAG = "restore_purchases_error_google";
	private static final String OPT_LABEL_RESTORE_PURCHASES_ERROR_AMAZON_TAG = "restore_purchases_error_amazon";
	private static final String OPT_LABEL_PAK_TAG = "pak";
	private static final String OPT_LABEL_PAK_SUCCESS_TAG = "pak_success";
	private static final String OPT_LABEL_PAK_ERROR_TAG = "pak_error";

	private static final String OPT_LABEL_COVER_READ_TAG = "cover_read";
	private static final String OPT_LABEL_COVER_DETAILS_TAG = "cover_details";
	private static final String OPT_LABEL_COVER_STACK_OPEN_TAG = "cover_stack_open";
	private static final String OPT_LABEL_COVER_STACK_CLOSE_TAG = "cover_stack_close";

	private static final String OPT_LABEL_MENU_SHOWROOM_TAG = "showroom";
	private static final String OPT_LABEL_MENU_ABOUT_TAG = "about";
	private static final String OPT_LABEL_MENU_PRIVACY_TAG = "privacy";
	private static final String OPT_LABEL_MENU_POWERED_BY_TAG = "powered_by_3dz";
	private static final String OPT_LABEL_MENU_SUPPORT_TAG = "support";
	private static final String OPT_LABEL_SHOP_TAG = "shop";
	private static final String OPT_LABEL_MENU_MINE_TAG = "mine";
	private static final String OPT_LABEL_MENU_MINE_PURCHASES_TAG = "mine_purchases";
	private static final String OPT_LABEL_MENU_MINE_FAVORITES_TAG = "mine_favorites";
	private static final String OPT_LABEL_MENU_MINE_HISTORY_TAG = "mine_history";
	private static final String OPT_LABEL_MENU_MINE_RESTORE_PURCHASES_TAG = "mine_restore_purchases";
	private static final String OPT_LABEL_MENU_MINE_READ_OFFLINE_TAG = "mine_read_offline";
	private static final String OPT_LABEL_MENU_MINE_TRASNFER_PURCHASES_TAG = "mine_transfer_purchases";
	private static final String OPT_LABEL_MENU_MINE_PAK_TAG = "mine_pak";
	private static final String OPT_LABEL_MENU_SETTINGS_TAG = "settings";
	private static final String OPT_LABEL_MENU_SETTINGS_STORAGE_MANAGEMENT_TAG = "settings_storage_management";
	private static final String OPT_LABEL_MENU_SETTINGS_APP_IMPROVEMENT_TAG = "settings_app_improvement";
	private static final String OPT_LABEL_SHOWROOM_LOGOUT_TAG = "logout";
	private static final String OPT_LABEL_SHOWROOM_BUTTON_OK_TAG = "ok";
	private static final String OPT_LABEL_SHOWROOM_LOGIN_FAILED_TAG = "login_failed";
	private static final String OPT_LABEL_SHOWROOM_LOGIN_SUCCESS_TAG = "login_success";

	/**
	 * Same text as OPT_LABEL_INDEX_TAG. The two are distinguished only by category: page_details
	 * here, magazine for MAGAZINE_INDEX.
	 */
	private static final String OPT_LABEL_DETAILS_INDEX_TAG = "index";
	private static final String OPT_LABEL_DETAILS_INDEX_LIST_TAP_TAG = "index_list_tap";
	/**
	 * The reported text is "archive_list_tap", and it is sent for PAGE_DETAILS_ARCHIVE_GRID_TAP.
	 */
	private static final String OPT_LABEL_DETAILS_ARCHIVE_GRID_TAP_TAG = "archive_list_tap";
	private static final String OPT_LABEL_DETAILS_CHANGE_COVER_TAG = "change_cover";
	private static final String OPT_LABEL_DETAILS_VIEW_SUBSCRIPTIONS_TAG = "view_subscriptions";
	private static final String OPT_LABEL_DETAILS_COVER_TAP_TAG = "cover_tap";
	private static final String OPT_LABEL_SWITCH_TO_PDF_TAG = "switch_to_pdf";
	private static final String OPT_LABEL_SWITCH_TO_ARTICLE_TAG = "switch_to_article";
	private static final String OPT_LABEL_ZOOM_IN_TAG = "zoom_in";
	private static final String OPT_LABEL_ZOOM_OUT_TAG = "zoom_out";
	/**
	 * Fixed label for INFORMATION_CONNECTIVITY, which ignores optLabel.
	 */
	private static final String OPT_LABEL_OFFLINE_TAG = "offline";
	/**
	 * Used both as the PAGE_DETAILS_ARCHIVE label and as the MAGAZINE_ARCHIVE label. The other
	 * archive labels are built from a literal "archive_" prefix and the plain tags instead.
	 */
	private static final String OPT_LABEL_ARCHIVE_TAG = "archive";

	private static final String OPT_LABEL_SMARTICLE_BUTTON_TAG = "smarticle";
	private static final String OPT_LABEL_SMARTICLE_OVERVIEW_BACK_TAG = "smarticle_overview_back";

	/**
	 * Completed with optLabel by MAGAZINE_OPEN_ARTICLE_OVERVIEW_PAGE: "2" gives
	 * "open_article_overview_page_2".
	 */
	private static final String OPT_LABEL_ARTICLE_OVERVIEW_PAGE_TAG = "open_article_overview_page_";
	/**
	 * Completed with optLabel by MAGAZINE_OPEN_ARTICLE: "5" gives "open_article_5".
	 */
	private static final String OPT_LABEL_ARTICLE_TAG = "open_article_";

	/* stop track event */
	public void stopTimeTrackingEvent(String trackId, boolean eventCanceled) {

		// Looks the timing up without removing it. getTrackedTime and the label reads in each case
		// fetch the entry again by the same id.
		TimeTrackingObject obj = mTimeTrackEventHolder.get(trackId);
		// An unknown id, meaning one never started or already stopped, sends nothing. A canceled
		// timing also sends nothing. In both cases this method leaves the map as it is, so a
		// canceled entry is not removed here.
		if (obj != null && !eventCanceled) {

			// Switches on the type recorded at start, not on anything passed now. The id alone
			// decides which timing name and label are sent.
			switch (obj.getEventType()) {

			// Sent under category "information" with name "response_Time" and the fixed label
			// "app_launch". The stored label holds the same text, because start records it without
			// a suffix.
			case APP_LAUNCH:
				// send tracking event
				long timeApp = getTrackedTime(trackId);
				// -1 is getTrackedTime's marker for a missing entry. The entry was found just
				// above, so this test normally passes. The same guard precedes the send in every
				// case.
				if (timeApp != -1) {
					mTracker.trackTiming("information", timeApp, "response_Time", TrackingEventResponseTime.APP_LAUNCH.getTrackingEventResponseTime());
					Log.d("TrackingManager", "information" + ": " + timeApp + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// Uses the stored label, which is "page_" plus the start parameter, so starting with
			// "12" reports "page_12".
			case PAGE:
				// send tracking event
				long timePage = getTrackedTime(trackId);
				if (timePage != -1) {
					mTracker.trackTiming("information", timePage, "response_Time", mTimeTrackEventHolder.get(trackId).getLabel());
					Log.d("TrackingManager", "information" + ": " + timePage + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// The label is "download_magazine_" plus the start parameter. Each timed download is
			// therefore reported under its own label, for example "download_magazine_42".
			case DOWNLOAD_MAGAZINE:
				// send tracking event
				long timeDownload = getTrackedTime(trackId);
				if (timeDownload != -1) {
					mTracker.trackTiming("information", timeDownload, "response_Time", mTimeTrackEventHolder.get(trackId).getLabel());
					Log.d("TrackingManager", "information" + ": " + timeDownload + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// Passes the enum text "page_home_details" directly. It equals the stored label, since
			// start adds no suffix for this type.
			case PAGE_HOME_DETAILS:
				// send tracking event
				long timePageHomeDetails = getTrackedTime(trackId);
				if (timePageHomeDetails != -1) {
					mTracker.trackTiming("information", timePageHomeDetails, "response_Time", TrackingEventResponseTime.PAGE_HOME_DETAILS.getTrackingEventResponseTime());
					Log.d("TrackingManager", "information" + ": " + timePageHomeDetails + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// Reported as "page_home_stacks". As with the other fixed-label types, the enum text
			// and the stored label are the same.
			case PAGE_HOME_STACKS:
				// send tracking event
				long timePageHomeStacks = getTrackedTime(trackId);
				if (timePageHomeStacks != -1) {
					mTracker.trackTiming("information", timePageHomeStacks, "response_Time", TrackingEventResponseTime.PAGE_HOME_STACKS.getTrackingEventResponseTime());
					Log.d("TrackingManager", "information" + ": " + timePageHomeStacks + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// Reported as "page_archive" under "response_Time".
			case PAGE_ARCHIVE:
				// send tracking event
				long timePageArchive = getTrackedTime(trackId);
				if (timePageArchive != -1) {
					mTracker.trackTiming("information", timePageArchive, "response_Time", TrackingEventResponseTime.PAGE_ARCHIVE.getTrackingEventResponseTime());
					Log.d("TrackingManager", "information" + ": " + timePageArchive + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// Time from start to stop of the restore action, reported with the label
			// "button_restore".
			case BUTTON_RESTORE:
				// send tracking event
				long buttonRestore = getTrackedTime(trackId);
				if (buttonRestore != -1) {
					mTracker.trackTiming("information", buttonRestore, "response_Time", TrackingEventResponseTime.BUTTON_RESTORE.getTrackingEventResponseTime());
					Log.d("TrackingManager", "information" + ": " + buttonRestore + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// Reported with the label "button_pak".
			case BUTTON_PAK:
				// send tracking event
				long buttonPak = getTrackedTime(trackId);
				if (buttonPak != -1) {
					mTracker.trackTiming("information", buttonPak, "response_Time", TrackingEventResponseTime.BUTTON_PAK.getTrackingEventResponseTime());
					Log.d("TrackingManager", "information" + ": " + buttonPak + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// Reported with the label "button_appid". The enum constant's name differs from its
			// text.
			case BUTTON_APP_ID:
				// send tracking event
				long buttonAppId = getTrackedTime(trackId);
				if (buttonAppId != -1) {
					mTracker.trackTiming("information", buttonAppId, "response_Time", TrackingEventResponseTime.BUTTON_APP_ID.getTrackingEventResponseTime());
					Log.d("TrackingManager", "information" + ": " + buttonAppId + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// Reported with the label "button_search_text".
			case BUTTON_SEARCH_TEXT:
				// send tracking event
				long buttonSearch = getTrackedTime(trackId);
				if (buttonSearch != -1) {
					mTracker.trackTiming("information", buttonSearch, "response_Time", TrackingEventResponseTime.BUTTON_SEARCH_TEXT.getTrackingEventResponseTime());
					Log.d("TrackingManager", "information" + ": " + buttonSearch + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// Reported with the label "button_showroom".
			case BUTTON_SHOWROOM:
				// send tracking event
				long buttonShowroom = getTrackedTime(trackId);
				if (buttonShowroom != -1) {
					mTracker.trackTiming("information", buttonShowroom, "response_Time", TrackingEventResponseTime.BUTTON_SHOWROOM.getTrackingEventResponseTime());
					Log.d("TrackingManager", "information" + ": " + buttonShowroom + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// Reported with the label "purchase_success" under "response_Time". This is a timing,
			// separate from the purchase-success events sent by trackEvent.
			case PURCHASE_SUCCESS:
				// send tracking event
				long buttonPurchase = getTrackedTime(trackId);
				if (buttonPurchase != -1) {
					mTracker.trackTiming("information", buttonPurchase, "response_Time", TrackingEventResponseTime.PURCHASE_SUCCESS.getTrackingEventResponseTime());
					Log.d("TrackingManager", "information" + ": " + buttonPurchase + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// Reported with the label "page_prices".
			case PAGE_PRICES:
				// send tracking event
				long pagePrice = getTrackedTime(trackId);
				if (pagePrice != -1) {
					mTracker.trackTiming("information", pagePrice, "response_Time", TrackingEventResponseTime.PAGE_PRICES.getTrackingEventResponseTime());
					Log.d("TrackingManager", "information" + ": " + pagePrice + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// Reported with the label "page_thumbnails".
			case PAGE_THUMBNAILS:
				// send tracking event
				long pageThumbnails = getTrackedTime(trackId);
				if (pageThumbnails != -1) {
					mTracker.trackTiming("information", pageThumbnails, "response_Time", TrackingEventResponseTime.PAGE_THUMBNAILS.getTrackingEventResponseTime());
					Log.d("TrackingManager", "information" + ": " + pageThumbnails + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// The stored label is "page_article_overview_" plus the start parameter.
			// PAGE_ARTICLE_OVERVIEW_TIME_SPENT builds the same label but is sent as "time_spent",
			// so only the timing name tells the two apart.
			case PAGE_ARTICLE_OVERVIEW:
				// send tracking event
				long pageArticleOverview = getTrackedTime(trackId);
				if (pageArticleOverview != -1) {
					mTracker.trackTiming("information", pageArticleOverview, "response_Time", mTimeTrackEventHolder.get(trackId).getLabel());
					Log.d("TrackingManager", "information" + ": " + pageArticleOverview + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// The stored label is "page_article_" plus the start parameter, reported as a response
			// time. The matching time-spent type shares the label.
			case PAGE_ARTICLE:
				// send tracking event
				long pageArticle = getTrackedTime(trackId);
				if (pageArticle != -1) {
					mTracker.trackTiming("information", pageArticle, "response_Time", mTimeTrackEventHolder.get(trackId).getLabel());
					Log.d("TrackingManager", "information" + ": " + pageArticle + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// Sent with the timing name "time_spent" instead of "response_Time". The label is only
			// the start parameter, because this type's enum text is empty.
			case MAGAZINE_TIME_SPENT:
				// send tracking event
				long timeMagazine = getTrackedTime(trackId);
				// Elapsed wall-clock milliseconds between start and this stop. A start at 1 000
				// and a stop at 61 000 gives 60 000.
				if (timeMagazine != -1) {
					mTracker.trackTiming("information", timeMagazine, "time_spent", mTimeTrackEventHolder.get(trackId).getLabel());
					Log.d("TrackingManager", "information" + ": " + timeMagazine + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// Same label prefix as PAGE_ARTICLE_OVERVIEW, but sent under "time_spent". This
			// measures how long the page stayed open rather than how long it took to appear.
			case PAGE_ARTICLE_OVERVIEW_TIME_SPENT:
				// send tracking event
				long timePageArticleOverview = getTrackedTime(trackId);
				if (timePageArticleOverview != -1) {
					mTracker.trackTiming("information", timePageArticleOverview, "time_spent", mTimeTrackEventHolder.get(trackId).getLabel());
					Log.d("TrackingManager", "information" + ": " + timePageArticleOverview + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// Label "page_article_" plus the start parameter, sent under "time_spent".
			case PAGE_ARTICLE_TIME_SPENT:
				// send tracking event
				long timePageArticle = getTrackedTime(trackId);
				if (timePageArticle != -1) {
					mTracker.trackTiming("information", timePageArticle, "time_spent", mTimeTrackEventHolder.get(trackId).getLabel());
					Log.d("TrackingManager", "information" + ": " + timePageArticle + " " + mTimeTrackEventHolder.get(trackId).getLabel());
				}
				break;
			// Every TrackingEventResponseTime constant has its own case above. This branch is
			// reached only by a constant added without one, and such a timing is removed below
			// without being sent.
			default:
				break;
			}

			// Removal comes after sending because getTrackedTime and getLabel read the entry from
			// the map. Removing first would make getTrackedTime return -1 and skip the send. A
			// second stop with the same id finds nothing and sends nothing.
			mTimeTrackEventHolder.remove(trackId);
		}

	}

	/* start a time track event */
	public String startTimeTrackingEvent(TrackingEventResponseTime eventType, String optionalParameter) {

		// A fresh random UUID string per call. Starting the same type twice opens two independent
		// timings, and each must be stopped with its own id.
		String trackId = getUniqueID();

		// A null eventType throws NullPointerException here, before anything is stored. The switch
		// has a case for every constant, so every non-null type stores an entry.
		switch (eventType) {

		// The start time comes from System.currentTimeMillis, which is wall-clock time. Changing
		// the device clock between start and stop therefore changes the reported duration, and can
		// make it negative.
		case APP_LAUNCH:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.APP_LAUNCH.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
			break;
		// Appends optionalParameter to "page_". A null parameter becomes the text "null" through
		// Java concatenation, giving "page_null".
		case PAGE:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PAGE.getTrackingEventResponseTime() + optionalParameter, System.currentTimeMillis(), eventType));
			break;
		// Appends the parameter to "download_magazine_": "42" gives "download_magazine_42".
		case DOWNLOAD_MAGAZINE:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.DOWNLOAD_MAGAZINE.getTrackingEventResponseTime() + optionalParameter, System.currentTimeMillis(), eventType));
			break;
		// Fixed-label types ignore optionalParameter, so callers may pass null for them without
		// effect.
		case PAGE_HOME_DETAILS:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_HOME_DETAILS.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
			break;
		case PAGE_HOME_STACKS:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_HOME_STACKS.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
			break;
		case PAGE_ARCHIVE:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_ARCHIVE.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
			break;
		case BUTTON_RESTORE:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.BUTTON_RESTORE.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
			break;
		case BUTTON_PAK:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.BUTTON_PAK.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
			break;
		case BUTTON_APP_ID:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.BUTTON_APP_ID.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
			break;
		case BUTTON_SEARCH_TEXT:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.BUTTON_SEARCH_TEXT.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
			break;
		case BUTTON_SHOWROOM:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.BUTTON_SHOWROOM.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
			break;
		case PURCHASE_SUCCESS:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PURCHASE_SUCCESS.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
			break;
		case PAGE_PRICES:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_PRICES.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
			break;
		case PAGE_THUMBNAILS:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_THUMBNAILS.getTrackingEventResponseTime(), System.currentTimeMillis(), eventType));
			break;
		// Appends the parameter to "page_article_overview_": "3" gives "page_article_overview_3".
		case PAGE_ARTICLE_OVERVIEW:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_ARTICLE_OVERVIEW.getTrackingEventResponseTime() + optionalParameter, System.currentTimeMillis(), eventType));
			break;
		// Appends the parameter to "page_article_": "8" gives "page_article_8".
		case PAGE_ARTICLE:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_ARTICLE.getTrackingEventResponseTime() + optionalParameter, System.currentTimeMillis(), eventType));
			break;
		// The enum text is empty, so the label is the parameter alone. A null parameter gives
		// "null".
		case MAGAZINE_TIME_SPENT:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.MAGAZINE_TIME_SPENT.getTrackingEventResponseTime() + optionalParameter, System.currentTimeMillis(), eventType));
			break;
		// Builds the same label as PAGE_ARTICLE_OVERVIEW. The stored type decides at stop time
		// that it is sent as "time_spent".
		case PAGE_ARTICLE_OVERVIEW_TIME_SPENT:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_ARTICLE_OVERVIEW_TIME_SPENT.getTrackingEventResponseTime() + optionalParameter, System.currentTimeMillis(), eventType));
			break;
		// Builds the same label as PAGE_ARTICLE, which stop sends under "time_spent".
		case PAGE_ARTICLE_TIME_SPENT:
			// write to hashmap
			mTimeTrackEventHolder.put(trackId, new TimeTrackingObject(TrackingEventResponseTime.PAGE_ARTICLE_TIME_SPENT.getTrackingEventResponseTime() + optionalParameter, System.currentTimeMillis(), eventType));
			break;
		}

		// The id is the caller's only handle on this timing. Only stopTimeTrackingEvent removes
		// entries, so an id that is never passed to stop leaves its entry in the map.
		return trackId;

	}

	/**
	 * Public and static, so ids of the same form are available without the instance. Each call
	 * returns new random UUID text in the usual 36-character hyphenated form.
	 */
	public static String getUniqueID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Synchronized on the instance, so events from different threads reach the tracker one at a
	 * time. Each case picks a category, action and label from the constants above. optLabel is
	 * read only where a case uses it, and optValue is sent only where a case passes it; the other
	 * cases send a null value.
	 */
	public synchronized void trackEvent(TrackingEventType eventType, String optLabel, long optValue) {

		// A null eventType throws NullPointerException before anything is sent.
		switch (eventType) {

		// Sent under category "launch" with action "tap", with the caller's optLabel as the label.
		case APPLICATION_LAUNCHED:
			mTracker.trackEvent(CATEGORY_LAUNCH_TAG, ACTION_TAP_TAG, optLabel, null);
			Log.d("TrackingManager", "Tracking event sent: " + optLabel);
			break;
		// Each information case passes optLabel through unchanged as the label.
		// INFORMATION_LANGUAGE with "de", for example, sends category "information", action
		// "language", label "de".
		case INFORMATION_ORIENTATION:
			mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_ORIENTATION_TAG, optLabel, null);
			Log.d("TrackingManager", "Tracking event sent: " + optLabel);
			break;
		case INFORMATION_RESOLUTION:
			mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_RESOLUTION_TAG, optLabel, null);
			Log.d("TrackingManager", "Tracking event sent: " + optLabel);
			break;
		case INFORMATION_COUNTRY:
			mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_COUNTRY_TAG, optLabel, null);
			Log.d("TrackingManager", "Tracking event sent: " + optLabel);
			break;
		case INFORMATION_LANGUAGE:
			mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_LANGUAGE_TAG, optLabel, null);
			Log.d("TrackingManager", "Tracking event sent: " + optLabel);
			break;
		case INFORMATION_PLATFORM:
			mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_PLATFORN_TAG, optLabel, null);
			Log.d("TrackingManager", "Tracking event sent: " + optLabel);
			break;
		case INFORMATION_DEVICE_NAME:
			mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_DEVICE_NAME_TAG, optLabel, null);
			Log.d("TrackingManager", "Tracking event sent: " + optLabel);
			break;
		case INFORMATION_APP_VERSION:
			mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_APP_VERSION_TAG, optLabel, null);
			Log.d("TrackingManager", "Tracking event sent: " + optLabel);
			break;
		// Ignores optLabel and always reports the label "offline" under the connectivity action.
		case INFORMATION_CONNECTIVITY:
			mTracker.trackEvent(CATEGORY_INFORMATION_TAG, ACTION_CONNECTIVITY_TAG, OPT_LABEL_OFFLINE_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_OFFLINE_TAG);
			break;

		/* PAGE_HOME */
		case PAGE_HOME_MENU_SHOP:
			// Most cases from here on ignore optLabel and send a fixed label under category
			// "page_home" and action "button", with a null value.
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SHOP_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SHOP_TAG);
			break;
		// Prefixes optLabel with "shop_": optLabel "sport" gives label "shop_sport".
		case PAGE_HOME_MENU_SHOP_CATEGORY:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MENU_SHOP_CATEGORY_TAG + optLabel, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MENU_SHOP_CATEGORY_TAG + optLabel);
			break;
		case PAGE_HOME_MENU_MINE:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MENU_MINE_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MENU_MINE_TAG);
			break;
		case PAGE_HOME_MENU_MINE_PURCHASES:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MENU_MINE_PURCHASES_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MENU_MINE_PURCHASES_TAG);
			break;
		case PAGE_HOME_MENU_MINE_READ_OFFLINE:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MENU_MINE_READ_OFFLINE_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MENU_MINE_READ_OFFLINE_TAG);
			break;
		case PAGE_HOME_MENU_MINE_FAVORITES:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MENU_MINE_FAVORITES_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MENU_MINE_FAVORITES_TAG);
			break;
		case PAGE_HOME_MENU_MINE_HISTORY:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MENU_MINE_HISTORY_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MENU_MINE_HISTORY_TAG);
			break;
		case PAGE_HOME_MENU_MINE_RESTORE_PURCHASES:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MENU_MINE_RESTORE_PURCHASES_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MENU_MINE_RESTORE_PURCHASES_TAG);
			break;
		// Reported text is "mine_transfer_purchases". The constant's spelling differs from its
		// text.
		case PAGE_HOME_MENU_MINE_TRANSFER_PURCHASES:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MENU_MINE_TRASNFER_PURCHASES_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MENU_MINE_TRASNFER_PURCHASES_TAG);
			break;
		case PAGE_HOME_MENU_MINE_PAK:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MENU_MINE_PAK_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MENU_MINE_PAK_TAG);
			break;
		case PAGE_HOME_MENU_SHARE:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SHARE_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SHARE_TAG);
			break;
		case PAGE_HOME_MENU_SUPPORT:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MENU_SUPPORT_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MENU_SUPPORT_TAG);
			break;
		case PAGE_HOME_MENU_SETTINGS:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MENU_SETTINGS_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MENU_SETTINGS_TAG);
			break;
		case PAGE_HOME_MENU_SETTINGS_STORAGE_MANAGEMENT:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MENU_SETTINGS_STORAGE_MANAGEMENT_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MENU_SETTINGS_STORAGE_MANAGEMENT_TAG);
			break;
		case PAGE_HOME_MENU_SETTINGS_APP_IMPROVEMENT:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MENU_SETTINGS_APP_IMPROVEMENT_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MENU_SETTINGS_APP_IMPROVEMENT_TAG);
			break;
		case PAGE_HOME_MENU_SHOWROOM:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MENU_SHOWROOM_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MENU_SHOWROOM_TAG);
			break;
		case PAGE_HOME_MENU_ABOUT:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MENU_ABOUT_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MENU_ABOUT_TAG);
			break;
		case PAGE_HOME_MENU_PRIVACY:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MENU_PRIVACY_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MENU_PRIVACY_TAG);
			break;
		// Sent with the label "powered_by_3dz" under page_home.
		case PAGE_HOME_MENU_POWERED_BY:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MENU_POWERED_BY_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MENU_POWERED_BY_TAG);
			break;
		/* PAGE_RESTORE */
		case PAGE_RESTORE_RESTORE_PURCHASES:
			mTracker.trackEvent(CATEGORY_PAGE_RESTORE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_RESTORE_PURCHASES_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_RESTORE_PURCHASES_TAG);
			break;
		// Result events for the restore use the alert action. Each store error has its own label.
		case PAGE_RESTORE_RESTORE_PURCHASES_SUCCESS:
			mTracker.trackEvent(CATEGORY_PAGE_RESTORE_TAG, ACTION_ALERT_TAG, OPT_LABEL_RESTORE_PURCHASES_SUCCESS_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_RESTORE_PURCHASES_SUCCESS_TAG);
			break;
		case PAGE_RESTORE_RESTORE_PURCHASES_ERROR_3DZ:
			mTracker.trackEvent(CATEGORY_PAGE_RESTORE_TAG, ACTION_ALERT_TAG, OPT_LABEL_RESTORE_PURCHASES_ERROR_3DZ_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_RESTORE_PURCHASES_ERROR_3DZ_TAG);
			break;
		case PAGE_RESTORE_RESTORE_PURCHASES_ERROR_GOOGLE:
			mTracker.trackEvent(CATEGORY_PAGE_RESTORE_TAG, ACTION_ALERT_TAG, OPT_LABEL_RESTORE_PURCHASES_ERROR_GOOGLE_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_RESTORE_PURCHASES_ERROR_GOOGLE_TAG);
			break;
		case PAGE_RESTORE_RESTORE_PURCHASES_ERROR_AMAZON:
			mTracker.trackEvent(CATEGORY_PAGE_RESTORE_TAG, ACTION_ALERT_TAG, OPT_LABEL_RESTORE_PURCHASES_ERROR_AMAZON_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_RESTORE_PURCHASES_ERROR_AMAZON_TAG);
			break;
		/* PAGE_TRANSFER_PURCHASES */
		case PAGE_TRANSFER_PURCHASES_APP_ID_DEACTIVATE:
			mTracker.trackEvent(CATEGORY_PAGE_TRANSFER_PURCHASES_TAG, ACTION_BUTTON_TAG, OPT_LABEL_DEACTIVATE_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_DEACTIVATE_TAG);
			break;
		case PAGE_TRANSFER_PURCHASES_APP_ID_SENT:
			mTracker.trackEvent(CATEGORY_PAGE_TRANSFER_PURCHASES_TAG, ACTION_BUTTON_TAG, OPT_LABEL_APP_ID_SENT_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_APP_ID_SENT_TAG);
			break;
		case PAGE_TRANSFER_PURCHASES_SUPPORT_EMAIL_SENT:
			mTracker.trackEvent(CATEGORY_PAGE_TRANSFER_PURCHASES_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SUPPORT_EMAIL_SENT_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SUPPORT_EMAIL_SENT_TAG);
			break;
		case PAGE_TRANSFER_PURCHASES_APP_ID_CHANGED:
			mTracker.trackEvent(CATEGORY_PAGE_TRANSFER_PURCHASES_TAG, ACTION_BUTTON_TAG, OPT_LABEL_APP_ID_CHANGED_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_APP_ID_CHANGED_TAG);
			break;
		/* PAGE_PAK */
		case PAGE_PAK_PAK_SELECTED:
			mTracker.trackEvent(CATEGORY_PAGE_PAK_TAG, ACTION_BUTTON_TAG, OPT_LABEL_PAK_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PAK_TAG);
			break;
		case PAGE_PAK_PAK_SEND:
			mTracker.trackEvent(CATEGORY_PAGE_PAK_TAG, ACTION_BUTTON_TAG, OPT_LABEL_PAK_SEND_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PAK_SEND_TAG);
			break;
		case PAGE_PAK_PAK_SUCCESS:
			mTracker.trackEvent(CATEGORY_PAGE_PAK_TAG, ACTION_ALERT_TAG, OPT_LABEL_PAK_SUCCESS_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PAK_SUCCESS_TAG);
			break;
		case PAGE_PAK_PAK_ERROR:
			mTracker.trackEvent(CATEGORY_PAGE_PAK_TAG, ACTION_ALERT_TAG, OPT_LABEL_PAK_ERROR_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PAK_ERROR_TAG);
			break;
		/* PAGE_SHARE */
		case PAGE_SHARE_FACEBOOK_SENT:
			mTracker.trackEvent(CATEGORY_PAGE_SHARE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SHARE_FACEBOOK_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SHARE_FACEBOOK_TAG);
			break;
		case PAGE_SHARE_TWITTER_SENT:
			mTracker.trackEvent(CATEGORY_PAGE_SHARE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SHARE_TWITTER_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SHARE_TWITTER_TAG);
			break;
		case PAGE_SHARE_GOOGLE_SENT:
			mTracker.trackEvent(CATEGORY_PAGE_SHARE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SHARE_GOOGLE_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SHARE_GOOGLE_TAG);
			break;
		case PAGE_SHARE_EMAIL_SENT:
			mTracker.trackEvent(CATEGORY_PAGE_SHARE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SHARE_EMAIL_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SHARE_EMAIL_TAG);
			break;
		case PAGE_SHARE_COPY:
			mTracker.trackEvent(CATEGORY_PAGE_SHARE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SHARE_COPY_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SHARE_COPY_TAG);
			break;
		case PAGE_SHARE_GOOGLE_PLAY_STORE:
			mTracker.trackEvent(CATEGORY_PAGE_SHARE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SHARE_GOOGLE_PLAY_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SHARE_GOOGLE_PLAY_TAG);
			break;
		case PAGE_SHARE_AMAZON_STORE:
			mTracker.trackEvent(CATEGORY_PAGE_SHARE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SHARE_AMAZON_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SHARE_AMAZON_TAG);
			break;
		/* PAGE_SUPPORT */
		case PAGE_SUPPORT_FAQ_OPENED:
			mTracker.trackEvent(CATEGORY_PAGE_SUPPORT_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SUPPORT_FAQ_OPENED_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SUPPORT_FAQ_OPENED_TAG);
			break;
		case PAGE_SUPPORT_EMAIL_SENT:
			mTracker.trackEvent(CATEGORY_PAGE_SUPPORT_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SUPPORT_EMAIL_SENT_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SUPPORT_EMAIL_SENT_TAG);
			break;
		/* PAGE_STORAGE_MANAGEMENT */
		case PAGE_STORAGE_MAX_DOWNLOADS_CHANGED:
			mTracker.trackEvent(CATEGORY_PAGE_STORAGE_MANAGEMENT_TAG, ACTION_BUTTON_TAG, OPT_LABEL_STORAGE_MAX_DOWNLOADS_CHANGED_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_STORAGE_MAX_DOWNLOADS_CHANGED_TAG);
			break;
		case PAGE_STORAGE_DOWNLOAD_DELETE:
			mTracker.trackEvent(CATEGORY_PAGE_STORAGE_MANAGEMENT_TAG, ACTION_BUTTON_TAG, OPT_LABEL_STORAGE_DOWNLOAD_DELETE_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_STORAGE_DOWNLOAD_DELETE_TAG);
			break;
		case PAGE_STORAGE_DOWNLOAD_OPEN:
			mTracker.trackEvent(CATEGORY_PAGE_STORAGE_MANAGEMENT_TAG, ACTION_BUTTON_TAG, OPT_LABEL_STORAGE_DOWNLOAD_OPEN_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_STORAGE_DOWNLOAD_OPEN_TAG);
			break;
		case PAGE_STORAGE_CACHE_DELETED:
			mTracker.trackEvent(CATEGORY_PAGE_STORAGE_MANAGEMENT_TAG, ACTION_BUTTON_TAG, OPT_LABEL_STORAGE_CACHE_DELETED_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_STORAGE_CACHE_DELETED_TAG);
			break;
		/* PAGE_IMPROVEMENT */
		case PAGE_IMPROVEMENT_OPT_OUT:
			mTracker.trackEvent(CATEGORY_PAGE_IMPROVEMENT_TAG, ACTION_BUTTON_TAG, OPT_LABEL_IMPROVEMENT_OPT_OUT_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_IMPROVEMENT_OPT_OUT_TAG);
			break;
		case PAGE_IMPROVEMENT_OPT_IN:
			mTracker.trackEvent(CATEGORY_PAGE_IMPROVEMENT_TAG, ACTION_BUTTON_TAG, OPT_LABEL_IMPROVEMENT_OPT_IN_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_IMPROVEMENT_OPT_IN_TAG);
			break;
		/* PAGE_SHOWROOM */
		case PAGE_SHOWROOM_BUTTON_OK:
			mTracker.trackEvent(CATEGORY_PAGE_SHOWROOM_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SHOWROOM_BUTTON_OK_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SHOWROOM_BUTTON_OK_TAG);
			break;
		case PAGE_SHOWROOM_LOGIN_FAILED:
			mTracker.trackEvent(CATEGORY_PAGE_SHOWROOM_TAG, ACTION_ALERT_TAG, OPT_LABEL_SHOWROOM_LOGIN_FAILED_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SHOWROOM_LOGIN_FAILED_TAG);
			break;
		case PAGE_SHOWROOM_LOGIN_SUCCESS:
			mTracker.trackEvent(CATEGORY_PAGE_SHOWROOM_TAG, ACTION_ALERT_TAG, OPT_LABEL_SHOWROOM_LOGIN_SUCCESS_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SHOWROOM_LOGIN_SUCCESS_TAG);
			break;
		case PAGE_SHOWROOM_LOGOUT:
			mTracker.trackEvent(CATEGORY_PAGE_SHOWROOM_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SHOWROOM_LOGOUT_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SHOWROOM_LOGOUT_TAG);
			break;
		/* PAGE_HOME */
		case PAGE_HOME_COVER_READ:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_COVER_READ_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_COVER_READ_TAG);
			break;
		case PAGE_HOME_COVER_DETAILS:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_COVER_DETAILS_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_COVER_DETAILS_TAG);
			break;
		case PAGE_HOME_COVER_STACK_OPEN:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_COVER_STACK_OPEN_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_COVER_STACK_OPEN_TAG);
			break;
		case PAGE_HOME_COVER_STACK_CLOSE:
			mTracker.trackEvent(CATEGORY_PAGE_HOME_TAG, ACTION_BUTTON_TAG, OPT_LABEL_COVER_STACK_CLOSE_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_COVER_STACK_CLOSE_TAG);
			break;
		/* PAGE_DETAILS */
		case PAGE_DETAILS_COVER_TAP:
			mTracker.trackEvent(CATEGORY_PAGE_DETAILS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_DETAILS_COVER_TAP_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_DETAILS_COVER_TAP_TAG);
			break;
		case PAGE_DETAILS_INDEX:
			mTracker.trackEvent(CATEGORY_PAGE_DETAILS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_DETAILS_INDEX_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_DETAILS_INDEX_TAG);
			break;
		// Label "archive", the same text MAGAZINE_ARCHIVE sends under the magazine category.
		case PAGE_DETAILS_ARCHIVE:
			mTracker.trackEvent(CATEGORY_PAGE_DETAILS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_ARCHIVE_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_ARCHIVE_TAG);
			break;
		case PAGE_DETAILS_DOWNLOAD:
			mTracker.trackEvent(CATEGORY_PAGE_DETAILS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_DOWNLOAD_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_DOWNLOAD_TAG);
			break;
		case PAGE_DETAILS_DOWNLOAD_STOP:
			mTracker.trackEvent(CATEGORY_PAGE_DETAILS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_DOWNLOAD_STOP_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_DOWNLOAD_STOP_TAG);
			break;
		case PAGE_DETAILS_UNLOAD:
			mTracker.trackEvent(CATEGORY_PAGE_DETAILS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_UNLOAD_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_UNLOAD_TAG);
			break;
		case PAGE_DETAILS_PURCHASE:
			mTracker.trackEvent(CATEGORY_PAGE_DETAILS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_PURCHASE_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PURCHASE_TAG);
			break;
		case PAGE_DETAILS_VIEW_SUBSCRIPTIONS:
			mTracker.trackEvent(CATEGORY_PAGE_DETAILS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_DETAILS_VIEW_SUBSCRIPTIONS_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_DETAILS_VIEW_SUBSCRIPTIONS_TAG);
			break;
		case PAGE_DETAILS_SUBSCRIPTION:
			mTracker.trackEvent(CATEGORY_PAGE_DETAILS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SUBSCRIPTION_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SUBSCRIPTION_TAG);
			break;
		// Purchase success on the details page is sent as a button event with no value.
		case PAGE_DETAILS_PURCHASE_SUCCESS:
			mTracker.trackEvent(CATEGORY_PAGE_DETAILS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_PURCHASE_SUCCESS_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PURCHASE_SUCCESS_TAG);
			break;
		case PAGE_DETAILS_PAK:
			mTracker.trackEvent(CATEGORY_PAGE_DETAILS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_PAK_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PAK_TAG);
			break;
		case PAGE_DETAILS_PAK_SEND:
			mTracker.trackEvent(CATEGORY_PAGE_DETAILS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_PAK_SEND_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PAK_SEND_TAG);
			break;
		// PAK results on the details page are reported under the button action, with labels
		// "pak_success" and "pak_error".
		case PAGE_DETAILS_PAK_SUCCESS:
			mTracker.trackEvent(CATEGORY_PAGE_DETAILS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_PAK_SUCCESS_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PAK_SUCCESS_TAG);
			break;
		case PAGE_DETAILS_PAK_ERROR:
			mTracker.trackEvent(CATEGORY_PAGE_DETAILS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_PAK_ERROR_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PAK_ERROR_TAG);
			break;
		case PAGE_DETAILS_INDEX_LIST_TAP:
			mTracker.trackEvent(CATEGORY_PAGE_DETAILS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_DETAILS_INDEX_LIST_TAP_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_DETAILS_INDEX_LIST_TAP_TAG);
			break;
		// Sends label "archive_list_tap".
		case PAGE_DETAILS_ARCHIVE_GRID_TAP:
			mTracker.trackEvent(CATEGORY_PAGE_DETAILS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_DETAILS_ARCHIVE_GRID_TAP_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_DETAILS_ARCHIVE_GRID_TAP_TAG);
			break;
		case PAGE_DETAILS_CHANGE_COVER:
			mTracker.trackEvent(CATEGORY_PAGE_DETAILS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_DETAILS_CHANGE_COVER_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_DETAILS_CHANGE_COVER_TAG);
			break;
		case PAGE_DETAILS_OPEN_DETAILS:
			mTracker.trackEvent(CATEGORY_PAGE_DETAILS_TAG, ACTION_BUTTON_TAG, OPT_LABEL_OPEN_DETAILS_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_OPEN_DETAILS_TAG);
			break;
		/* MAGAZINE ===================================== */
		case MAGAZINE_PAGE:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_PAGE_TAG, OPT_LABEL_PAGE_TAG + optLabel, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PAGE_TAG + optLabel);
			break;
		// Sends the caller's optLabel as the label under action "name".
		case MAGAZINE_TITLE:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_NAME_TAG, optLabel, null);
			Log.d("TrackingManager", "Tracking event sent: " + optLabel);
			break;
		// Sends optLabel under the "information" action inside the magazine category.
		case MAGAZINE_ORIENTATION:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_INFORMATION_TAG, optLabel, null);
			Log.d("TrackingManager", "Tracking event sent: " + optLabel);
			break;
		// Fixed label "pdf" under the information action. MAGAZINE_ARTICLE sends "article" the
		// same way.
		case MAGAZINE_PDF:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_INFORMATION_TAG, OPT_LABEL_MAGAZINE_PDF_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MAGAZINE_PDF_TAG);
			break;
		case MAGAZINE_ARTICLE:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_INFORMATION_TAG, OPT_LABEL_MAGAZINE_ARTICLE_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MAGAZINE_ARTICLE_TAG);
			break;
		// The zoom cases use the "gesture" action, the only cases that do.
		case MAGAZINE_ZOOM_IN:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_GESTURE_TAG, OPT_LABEL_ZOOM_IN_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_ZOOM_IN_TAG);
			break;
		case MAGAZINE_ZOOM_OUT:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_GESTURE_TAG, OPT_LABEL_ZOOM_OUT_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_ZOOM_OUT_TAG);
			break;
		case MAGAZINE_BACK:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_BACK_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_BACK_TAG);
			break;
		case MAGAZINE_SEARCH:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SEARCH_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SEARCH_TAG);
			break;
		case MAGAZINE_SEARCH_GO:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SEARCH_GO_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SEARCH_GO_TAG);
			break;
		case MAGAZINE_OVERVIEW:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_OVERVIEW_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_OVERVIEW_TAG);
			break;
		// Label is "overview_jump_to_page_" plus optLabel.
		case MAGAZINE_OVERVIEW_JUMP_TO_PAGE:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_OVERVIEW_JUMP_TO_PAGE_TAG + optLabel, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_OVERVIEW_JUMP_TO_PAGE_TAG + optLabel);
			break;
		case MAGAZINE_INDEX:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_INDEX_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_INDEX_TAG);
			break;
		// Label is "index_jump_to_page_" plus optLabel.
		case MAGAZINE_INDEX_JUMP_TO_PAGE:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_INDEX_JUMP_TO_PAGE_TAG + optLabel, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_INDEX_JUMP_TO_PAGE_TAG + optLabel);
			break;
		case MAGAZINE_LIKE_YES:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_LIKE_YES_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_LIKE_YES_TAG);
			break;
		case MAGAZINE_LIKE_NO:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_LIKE_NO_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_LIKE_NO_TAG);
			break;
		case MAGAZINE_SHARE:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SHARE_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SHARE_TAG);
			break;
		case MAGAZINE_SHARE_FACEBOOK:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MAGAZINE_SHARE_FACEBOOK_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MAGAZINE_SHARE_FACEBOOK_TAG);
			break;
		case MAGAZINE_SHARE_TWITTER:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MAGAZINE_SHARE_TWITTER_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MAGAZINE_SHARE_TWITTER_TAG);
			break;
		case MAGAZINE_SHARE_GOOGLE:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MAGAZINE_SHARE_GOOGLE_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MAGAZINE_SHARE_GOOGLE_TAG);
			break;
		case MAGAZINE_SHARE_EMAIL:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MAGAZINE_SHARE_EMAIL_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MAGAZINE_SHARE_EMAIL_TAG);
			break;
		case MAGAZINE_SHARE_COPY:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_MAGAZINE_SHARE_COPY_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_MAGAZINE_SHARE_COPY_TAG);
			break;
		case MAGAZINE_DOWNLOAD:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_DOWNLOAD_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_DOWNLOAD_TAG);
			break;
		case MAGAZINE_DOWNLOAD_STOP:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_DOWNLOAD_STOP_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_DOWNLOAD_STOP_TAG);
			break;
		case MAGAZINE_UNLOAD:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_UNLOAD_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_UNLOAD_TAG);
			break;
		case MAGAZINE_SHOP:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SHOP_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SHOP_TAG);
			break;
		case MAGAZINE_PURCHASE:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_PURCHASE_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PURCHASE_TAG);
			break;
		case MAGAZINE_SUBSCRIPTION:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SUBSCRIPTION_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SUBSCRIPTION_TAG);
			break;
		// First case to forward optValue. The long is boxed into a Long, so even 0 is sent as a
		// value rather than null.
		case MAGAZINE_PURCHASE_SUCCESS:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_ALERT_TAG, OPT_LABEL_PURCHASE_SUCCESS_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PURCHASE_SUCCESS_TAG);
			break;
		// The view switches send optValue with the button action.
		case MAGAZINE_SWITCH_TO_PDF:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SWITCH_TO_PDF_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SWITCH_TO_PDF_TAG);
			break;
		case MAGAZINE_SWITCH_TO_ARTICLE:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SWITCH_TO_ARTICLE_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SWITCH_TO_ARTICLE_TAG);
			break;
		case MAGAZINE_SMARTICLE_BUTTON:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SMARTICLE_BUTTON_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SMARTICLE_BUTTON_TAG);
			break;
		case MAGAZINE_SMARTICLE_BACK:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_SMARTICLE_OVERVIEW_BACK_TAG, null);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_SMARTICLE_OVERVIEW_BACK_TAG);
			break;
		// The magazine PAK cases pass optValue. Send is a button event, and success and error are
		// alert events.
		case MAGAZINE_PAK:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_PAK_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PAK_TAG);
			break;
		case MAGAZINE_PAK_SEND:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_PAK_SEND_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PAK_SEND_TAG);
			break;
		case MAGAZINE_PAK_SUCCESS:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_ALERT_TAG, OPT_LABEL_PAK_SUCCESS_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PAK_SUCCESS_TAG);
			break;
		case MAGAZINE_PAK_ERROR:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_ALERT_TAG, OPT_LABEL_PAK_ERROR_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_PAK_ERROR_TAG);
			break;
		case MAGAZINE_ARCHIVE:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_ARCHIVE_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_ARCHIVE_TAG);
			break;
		// Builds "archive_download" from the literal prefix and the shared download label, with
		// optValue as the value.
		case MAGAZINE_ARCHIVE_DOWNLOAD:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, "archive_" + OPT_LABEL_DOWNLOAD_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + "archive_" + OPT_LABEL_DOWNLOAD_TAG);
			break;
		case MAGAZINE_ARCHIVE_DOWNLOAD_STOP:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, "archive_" + OPT_LABEL_DOWNLOAD_STOP_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + "archive_" + OPT_LABEL_DOWNLOAD_STOP_TAG);
			break;
		case MAGAZINE_ARCHIVE_UNLOAD:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, "archive_" + OPT_LABEL_UNLOAD_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + "archive_" + OPT_LABEL_UNLOAD_TAG);
			break;
		case MAGAZINE_ARCHIVE_SHOP:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, "archive_" + OPT_LABEL_SHOP_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + "archive_" + OPT_LABEL_SHOP_TAG);
			break;
		case MAGAZINE_ARCHIVE_PURCHASE:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, "archive_" + OPT_LABEL_PURCHASE_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + "archive_" + OPT_LABEL_PURCHASE_TAG);
			break;
		case MAGAZINE_ARCHIVE_SUBSCRIPTION:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, "archive_" + OPT_LABEL_SUBSCRIPTION_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + "archive_" + OPT_LABEL_SUBSCRIPTION_TAG);
			break;
		// Sends "archive_purchase_success" as an alert with optValue.
		case MAGAZINE_ARCHIVE_PURCHASE_SUCCESS:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_ALERT_TAG, "archive_" + OPT_LABEL_PURCHASE_SUCCESS_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + "archive_" + OPT_LABEL_PURCHASE_SUCCESS_TAG);
			break;
		case MAGAZINE_ARCHIVE_PAK:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, "archive_" + OPT_LABEL_PAK_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + "archive_" + OPT_LABEL_PAK_TAG);
			break;
		case MAGAZINE_ARCHIVE_PAK_SEND:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, "archive_" + OPT_LABEL_PAK_SEND_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + "archive_" + OPT_LABEL_PAK_SEND_TAG);
			break;
		case MAGAZINE_ARCHIVE_PAK_SUCCESS:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_ALERT_TAG, "archive_" + OPT_LABEL_PAK_SUCCESS_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + "archive_" + OPT_LABEL_PAK_SUCCESS_TAG);
			break;
		case MAGAZINE_ARCHIVE_PAK_ERROR:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_ALERT_TAG, "archive_" + OPT_LABEL_PAK_ERROR_TAG, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + "archive_" + OPT_LABEL_PAK_ERROR_TAG);
			break;
		// Label is "open_article_overview_page_" plus optLabel, so "4" gives
		// "open_article_overview_page_4", and optValue is sent as the value.
		case MAGAZINE_OPEN_ARTICLE_OVERVIEW_PAGE:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_ARTICLE_OVERVIEW_PAGE_TAG + optLabel, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_ARTICLE_OVERVIEW_PAGE_TAG + optLabel);
			break;
		// Label is "open_article_" plus optLabel, with optValue as the value.
		case MAGAZINE_OPEN_ARTICLE:
			mTracker.trackEvent(CATEGORY_MAGAZINE_TAG, ACTION_BUTTON_TAG, OPT_LABEL_ARTICLE_TAG + optLabel, optValue);
			Log.d("TrackingManager", "Tracking event sent: " + OPT_LABEL_ARTICLE_TAG + optLabel);
			break;
		// Reached only by a constant without a case above, and nothing is sent.
		default:
			break;
		}

	}

	/**
	 * Reads without removing. Returns the elapsed milliseconds since the stored start, or -1 when
	 * the id has no entry. A stored start of 5 000 and a current time of 7 500 gives 2 500.
	 */
	private long getTrackedTime(String trackId) {

		long time = -1;

		TimeTrackingObject obj = mTimeTrackEventHolder.get(trackId);

		if (obj != null) {
			time = System.currentTimeMillis() - obj.getTimestamp();
		}

		return time;
	}

	/**
	 * Inner non-static class, so each object also keeps a reference to the enclosing
	 * TrackingManager. It holds the finished label, start time and type of one open timing.
	 */
	private class TimeTrackingObject {

		/**
		 * Complete label as built by startTimeTrackingEvent: prefix plus parameter where the type
		 * takes one, otherwise the fixed enum text.
		 */
		String mLabel;
		/**
		 * Start time in wall-clock milliseconds, compared with the current time in getTrackedTime.
		 */
		long mTimestamp;
		/**
		 * Decides in stopTimeTrackingEvent whether the timing is sent as "response_Time" or
		 * "time_spent", and with which label source.
		 */
		TrackingEventResponseTime mEventType;

		TimeTrackingObject(String optionalParameter, long timestamp, TrackingEventResponseTime eventType) {
			mLabel = optionalParameter;
			mTimestamp = timestamp;
			mEventType = eventType;
		}

		public String getLabel() {
			return mLabel;
		}

		public TrackingEventResponseTime getEventType() {
			return mEventType;
		}

		public long getTimestamp() {
			return mTimestamp;
		}

	}

	/**
	 * Turns a display price into a whole number. Commas become dots, every character other than a
	 * digit or dot is removed, and the rest is parsed as a double and rounded. For example, "4,99
	 * €" becomes "4.99" and then 5.
	 */
	public static long priceStringToLong(String price) {
		// A price with both a thousands separator and a decimal comma, such as "1.234,50", becomes
		// "1.234.50", which does not parse, so the result is 0. A null price throws
		// NullPointerException here.
		String stringResultPrice = price.replaceAll(",", ".").replaceAll("[^0-9.]*", "");
		double doubleValuePrice = 0;
		try {
			// A string with no digits, such as "free", leaves an empty string. That throws
			// NumberFormatException, which is caught, so the value stays 0.
			doubleValuePrice = Double.parseDouble(stringResultPrice);
		} catch (NumberFormatException e) {
		}
		// Math.round rounds half up and returns a long, so 2.5 gives 3 and 2.49 gives 2.
		return Math.round(doubleValuePrice);

	}

	/**
	 * Sends one single-item transaction to the tracker. The transaction total and the item price
	 * are both the parsed price in micros, with tax and shipping set to zero and a quantity of 1.
	 * When no point of sale has been set, its name is left empty in the affiliation. A price
	 * string with no space is parsed whole and reported as "EUR".
	 */
	public void sendECommerceTrackingData(String transactionId, String sku, String title, String price) {
		// An unassigned point of sale gives an empty name. No code in this class assigns it.
		String pointOfSaleString = pointOfSale != null ? pointOfSale.getPointOfSaleString() : "";
		// Text after the first space, or "EUR" when there is none: "2,50 USD" gives "USD".
		String currency = getCurrencyFromPrice(price);
		// Number before the first space, with commas read as decimal points. A price that does not
		// parse, such as "€2,50" with no space, throws NumberFormatException out of this method
		// before anything is sent.
		float priceFloat = getProductPriceFromPriceString(price);
		// Produces "Currency: " plus the code, for example "Currency: USD". Locale.US does not
		// alter %s text, which is inserted as is.
		String magazineLocalCurrency = String.format(Locale.US, "Currency: %s", currency);
		// Micros are the float price times one million, truncated by the long cast, so "2,50 EUR"
		// gives 2 500 000. The affiliation pieces are joined without separators: the DETAILS point
		// of sale gives "Point of Sale: DetailsCurrency: EURSingle Issue".
		Transaction eCommerceTransaction = new Transaction.Builder(transactionId, (long) (priceFloat * 1e6f)).setAffiliation("Point of Sale: " + pointOfSaleString + magazineLocalCurrency + "Single Issue")
				.setTotalTaxInMicros(0).setShippingCostInMicros(0).build();
		// One item with the same micros as the transaction total and quantity 1, so the item line
		// and the total always match.
		eCommerceTransaction.addItem(new Item.Builder(sku, title, (long) (priceFloat * 1e6f), 1).setProductCategory("Media and Magazines").build());
		// One tracker call per purchase. The transaction object is not kept by this class
		// afterwards.
		mTracker.trackTransaction(eCommerceTransaction);
	}

	/**
	 * @param price
	 *            return Currency according to it's position. Usually after the
	 *            price it mean "beetwen the price and the value</br>
	 *            If " " isn't find return a default value - 'EUR'
	 */
	private String getCurrencyFromPrice(String price) {
		// Only the first space counts. "2,50 US dollar" gives "US dollar", and a trailing space as
		// in "2,50 " gives an empty currency.
		int position = price.indexOf(" ");
		return position == -1 ? "EUR" : price.substring(position + 1);
	}

	/**
	 * Reads the number before the first space, or the whole string when there is none, after
	 * turning commas into dots.
	 */
	private float getProductPriceFromPriceString(String price) {
		int position = price.indexOf(" ");
		// Every comma becomes a dot, so "1.234,50 EUR" yields "1.234.50", which Float.parseFloat
		// rejects with NumberFormatException. priceStringToLong catches the same case and returns
		// 0, but this method lets it propagate.
		return position == -1 ? Float.parseFloat(price.replace(",", ".")) : Float.parseFloat(price.substring(0, position).replace(",", "."));
	}
}
