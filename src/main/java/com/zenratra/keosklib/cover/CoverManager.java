package com.zenratra.keosklib.cover;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zenratra.keosklib.AbstractConnectionMonitoringActivity;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.cover.coverflow.CoverflowFragment;
import com.zenratra.keosklib.cover.details.DetailsFragment;
import com.zenratra.keosklib.cover.grid.GridFragment;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewInterface;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.database.interfaces.MagazineCoverAttributesInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.database.interfaces.TempInterface;
import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.index.IndexListView;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazineXmlDownloader;
import com.zenratra.keosklib.magazine.download.ProgressUpdate;
import com.zenratra.keosklib.magazine.download.UnloadDownloadedMagazine;
import com.zenratra.keosklib.magazine.download.service.MagazineDownloadService;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.payment.PaymentResponseHandler;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.article.ArticleSummaryList;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.serverapi.overview.search.OverviewSearchApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.settings.fragments.contents.ContentFragment;
import com.zenratra.keosklib.settings.fragments.contents.ContentShowroom;
import com.zenratra.keosklib.settings.fragments.contents.ContentStorage;
import com.zenratra.keosklib.sidemenu.menuflipper.covermenu.CoverMenuConstants;
import com.zenratra.keosklib.sidemenu.menuflipper.covermenu.CoverMenuLayout;
import com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu.RightMenuAbstract;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.MagazineOverviewAbstract;
import com.zenratra.keosklib.viewer.MagazineViewer;

import database.MagazineCoverAttributes;
import database.Purchase;
import database.Temp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CoverManager extends AbstractConnectionMonitoringActivity implements
		ProgressUpdate, MagazineOverviewDatasource,
		CoverTasksService.CoverTasksListener, ContentFragment.ContentFragmentCallback{

	/** Special category IDs used to detect which category is selected. */

	public static final int DOWNLOAD_CATEGORY_ID = Integer.MAX_VALUE;
	/**
	 * getCategoryIDForCategoryIndex returns BRANDED_APP_CATEGORY_ID whenever the app is configured
	 * as branded, whatever index is passed; DOWNLOAD_CATEGORY_ID above is returned for the index
	 * one past the last real category.
	 */
	public static final int BRANDED_APP_CATEGORY_ID = Integer.MIN_VALUE;
	/**
	 * Returned by getCategoryIDForCategoryIndex whenever the app is in showroom mode and not
	 * branded; showroom covers are displayed under this ID.
	 */
	public static final int SHOWROOM_CATEGORY_ID = Integer.MAX_VALUE / 2;
	/**
	 * Also serves as a "no category" ID: getCategoryIDForCategoryIndex starts from -1,
	 * categorySelection requests nothing for it, and loadData uses it when showing held search
	 * results.
	 */
	public static final int INVALID_INDEX = -1;

	/**
	 * onDownloadButtonPressed refuses a new download once mDownloadInProgress holds this many IDs;
	 * with three IDs listed, a fourth tap only shows the download_limit dialog.
	 */
	private static final int MAX_SIMULTANEOUS_DOWNLOADS = 3;
	private static final String LOG_TAG = CoverManager.class.getName();

	/**
	 * The three DAOs are created in onCreate and are used for unloading magazines and for
	 * rebuilding CoverItems of pending downloads.
	 */
	private MagazineCoverAttributesInterface mMagazineCoverAttributes;
	private DownloadInterface mDownloadDatabase;
	private MagazineInterface mMagazineDatabase;

	/** metadata declared in the android manifest. */
	public enum MetaDataStrings {
		/**
		 * Each constant is an activity meta-data key; getMetaData reads its value as a
		 * comma-separated list of menu enum constant names.
		 */
		MAIN_MENU_META_DATA ("com.zenratra.cover.menu.main"),
		MINE_MENU_META_DATA ("com.zenratra.cover.menu.mine"),
		SETTINGS_MENU_META_DATA ("com.zenratra.cover.menu.settings"),;

		String mDataStrings;

		MetaDataStrings(String dataString) {
			this.mDataStrings = dataString;
		}

		public String getDataString() {
			return mDataStrings;
		}
	}

	// Downloads list
	private ArrayList<String> mDownloadInProgress;


	/**
	 * Null until onServiceConnected of the magazine download connection runs, and set back to null
	 * on disconnect; callers check for null before using it.
	 */
	private MagazineDownloadService mMagazineDownloadService;
	/**
	 * The overview fragment now on screen. setFragment and setDefaultViewFragment replace it, and
	 * many callbacks call into it without a null check, so it must be set before they arrive.
	 */
	protected MagazineOverviewInterface mMagazineOverviewInterface;
	// Whether the Service is bound.
	private boolean mMagazineDownloadServiceIsBound;
	/**
	 * Set only by the cover connection's onServiceConnected; loadData and downloadMagazineProducts
	 * do nothing with the service until it is true.
	 */
	private boolean mCoverDownloadServiceIsBound;

	// The progressbars for each cover
	private HashMap<String, ProgressBar> mMagazineProgressBarMap;


	// A list of all the visible magazine covers
	private List<String> mVisibleMagazines;

	/**
	 * Tag under which setFragment adds or replaces the overview fragment; fragments placed by
	 * replaceFragments get no tag.
	 */
	private static final String CURRENT_FRAGMENT = "CurrentFragment";

	/**
	 * Taken from the viewer's result for actions 5 and 3, and passed into every later viewer
	 * launch once set; it is never cleared here.
	 */
	private int[] mPagesToCheck;

	/**
	 * Both popup windows are dismissed in onDestroy when set.
	 */
	private PopupWindow mCategoryListPopupWindow;
	private PopupWindow mIndexListPopupWindow;

	/**
	 * Position in mCategoryItemList; a value equal to the list size stands for the download
	 * category. onCreate restores it from the "shopCategoryPosition" preference.
	 */
	protected int mSelectedCategoryIndex;
	/**
	 * The selection before the last categorySelection; onCategoryCoversDownloadAborted goes back
	 * to it when the new category's covers fail to load.
	 */
	private int mPrevoiusSelectedCategorieIndex;

	private boolean mInDownloadCategory = false;
	private boolean mIsInSearchResults = false;

	/**
	 * Written by CoverPaymentResponseHandler when the billing check finishes.
	 */
	public boolean mBillingSupported = false;

	/**
	 * mCurrentCoverItemList holds the last non-search list shown; mCurrentSearchCoverItemList
	 * holds search results and is cleared by returnFromSearch.
	 */
	private CoverItemList mCurrentCoverItemList;
	private CoverItemList mCurrentSearchCoverItemList;
	private CategoryItem mCurrentCategory;
	private ArrayList<CategoryItem> mCategoryItemList;

	/**
	 * Replaced on each viewer result, and null when that result has no list; launchMagazineIntent
	 * only passes it on to a viewer opened for the magazine with the same external ID.
	 */
	private ArticleSummaryList mArticleSummaryList;

	private ListView mArchiveListView;

	/**
	 * A field of the activity, so every ArticlesOverviewResponseListener shares it; it is reset to
	 * 0 when any article call finishes or aborts.
	 */
	private int mAuthentificateRetryCounter = 0;

	private boolean mOpenSmarticleFromSwitch;

	/**
	 * A product request made while the cover service is unbound is kept here and replayed by
	 * completeMagazineProductsDownload after covers arrive.
	 */
	private CoverItem mMagazineProductRequestedForCoverItem = null;
	private String mMagazineProductRequestedForMagId;


	private IndexListView mIndexListView;

	private CoverMenuLayout mCoverMenuLayout;

	/**
	 * DEFAULT means the category-driven overview; other types show lists read from the local
	 * database, and the connection and authentication callbacks call loadData only for DEFAULT.
	 */
	private GridFragment.TypeOfFragment mFragmentType;
	private Spinner mDefaultViewSpinner;
	/**
	 * True from refreshCategoryTree until the root categories arrive or fail; meanwhile
	 * getCurrentCategory returns null and onRootCategoryDownloadFinished does not switch the menu
	 * list type.
	 */
	private boolean mCategoryRefreshStarted;

	private PopupWindow mArchivesPopupWindow;

	/**
	 * Guards launchMagazineIntent so that only one viewer is started until onActivityResult resets
	 * it; a second open request before the viewer returns is ignored.
	 */
	private boolean mMagazineOpenEventHandled = false;
	private boolean mIsBrandedApp;
	/**
	 * Deeplink target taken from the "mag_ext_id" extra; onResume requests its cover info while
	 * the app is flagged as started from a deeplink.
	 */
	private String mDeeplinkMagId;
	/**
	 * Page to open for a deeplink; 1 when the "page" extra is missing or not an integer, and 0 if
	 * the intent had no extras at all.
	 */
	private int mDeeplinkPage;
	/**
	 * True means the failing cover request was for a further page of covers, so
	 * onCategoryCoversDownloadAborted redisplays the fragment's own items instead of going back to
	 * the previous category.
	 */
	private boolean mPageCoverDownloadStarted;
	private Button mMenuToggleButton;
	private TextView mCategoryTitle;
	/**
	 * Holds the ID returned by startTimeTrackingEvent when covers are requested; the finished and
	 * aborted callbacks stop that event, passing true on failure.
	 */
	private String mCoversDownloadTimeTrackingID = null;

	/**
	 * Registered with PaymentDispatcher in onResume, unregistered in onPause and before the viewer
	 * is launched.
	 */
	private PaymentResponseHandler mPaymentResponseHandler;

	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order below matters: the menu section arrays are filled before CoverMenuLayout is
		// built, and init sets up the side menu before the first fragment is added.
		super.onCreate(savedInstanceState);

		// Phones are locked to portrait; tablets may rotate, and onConfigurationChanged runs init
		// again.
		if(!Dimensions.isTablet(getResources())){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.main); // sets all resources of the content view: layout, images, etc.

		// initialize menu metadata
		getMetaData(MetaDataStrings.MAIN_MENU_META_DATA);
		// Each call overwrites a static section array in CoverMenuConstants when the manifest has
		// that key, and all three run before CoverMenuLayout is built below.
		getMetaData(MetaDataStrings.MINE_MENU_META_DATA);
		getMetaData(MetaDataStrings.SETTINGS_MENU_META_DATA);

		// init MenuLayout
		LayoutInflater inflater= LayoutInflater.from(getApplicationContext());
		// The menu is inflated without a parent, so its own layout params are not applied, and it
		// is then given to setBehindContentView.
		FrameLayout menuLayout = (FrameLayout) inflater.inflate(R.layout.side_menu_layout, null);
		ViewFlipper flipper = (ViewFlipper )menuLayout.findViewById(R.id.view_flipper);
		mCoverMenuLayout = new CoverMenuLayout(getApplicationContext(),flipper, this );
		mCoverMenuLayout.onCreateMenuStructure();
		setBehindContentView(menuLayout);

		init();

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// Adds the first fragment (replace is false). mFragmentType is still null at this point
		// because it is set to DEFAULT further down, so the fragment gets no explicit type.
		setFragment(fragmentTransaction, false);

		// The "MyDataDocument" preferences file also stores the showroom and branded list sizes
		// and the download limit read elsewhere in this class.
		SharedPreferences preferences = getSharedPreferences("MyDataDocument",
				MODE_PRIVATE);

		//for restoring the selected category in grid
		mSelectedCategoryIndex = preferences.getInt("shopCategoryPosition", 0);

		if(mMagazineOverviewInterface != null) {
			mMagazineOverviewInterface.setDataSource(this);
		}

		// Pull deeplinking parameters
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Deeplink extras: "page" is parsed only when it is non-empty and an integer, so "12"
		// gives 12 while "abc" or "" gives 1.
		if (bundle != null) {
			String magId = bundle.getString("mag_ext_id");
			if (magId != null) {
				mDeeplinkMagId = magId;
			}
			String page = bundle.getString("page");
			if (page != null && !page.equals("") && Util.isInteger(page)) {
				mDeeplinkPage = Integer.parseInt(page);
			} else {
				mDeeplinkPage = 1;
			}
		}

		// Created after the fragment is added; onResume checks for null again before
		// runPendingDownloads uses it.
		mDownloadInProgress = new ArrayList<String>();

		// Assigned after setFragment above, so the type only reaches fragments created later.
		mFragmentType = GridFragment.TypeOfFragment.DEFAULT; // default fragment type is grid fragment

		// Initialize dao objects
		mDownloadDatabase = DatabaseManager.getInstance().getDAOFactory()
				.getDownloadDAO(this);
		mMagazineCoverAttributes = DatabaseManager.getInstance().getDAOFactory()
				.getMagazineCoverAttributesDAO(this);
		mMagazineDatabase = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(this);

		// Progress bars keyed by magazine ID; the overview fragment registers them through
		// setMagazineProgressBarMap, and download callbacks remove the entry when a download ends.
		mMagazineProgressBarMap =  new HashMap<String, ProgressBar>();
		mVisibleMagazines = new ArrayList<String>();

		//toggle button
		mMenuToggleButton = (Button) findViewById(R.id.menu_toggle_button);

		//Default view fragment transition
		mDefaultViewSpinner = (Spinner) findViewById(R.id.default_view_spinner);

		// Category title on the top left corner
		mCategoryTitle = (TextView) findViewById(R.id.category_title_text_view);
		// The category title uses the custom Oswald font; setCategoryTitle sets its text in upper
		// case.
		mCategoryTitle.setTypeface(CustomFonts.getCustomFont(this, CustomFonts.CustomFontsType.OSWALD_REGULAR_FONT));

		mMenuToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});

		final AppConfig mAppConfigInstance = AppConfig.getInstance();
		// The default-view spinner is shown only for a branded app on a tablet whose configured
		// default view is not NONE; showDefaultViewSpinner applies the same test.
		if (mAppConfigInstance.getDefaulView() != Constants.DefaultView.NONE && mAppConfigInstance.isBrandedApp()
				&& Dimensions.isTablet(getResources())) {
			mDefaultViewSpinner.setVisibility(View.VISIBLE);
			//Set the default view according to the configuration
			final List<String> defaultViewString = new ArrayList<String>();
			defaultViewString.add(Constants.DefaultView.GRID.toString());
			defaultViewString.add((Constants.DefaultView.COVERFLOW.toString()));
			defaultViewString.add((Constants.DefaultView.DETAILS.toString()));

			final DefaultViewCustomAdapter adapter = new DefaultViewCustomAdapter(
					this, android.R.layout.simple_spinner_item, defaultViewString);

			mDefaultViewSpinner.setAdapter(adapter);
			// The configured view is never NONE inside this block, so indexOf finds one of the
			// three entries.
			mDefaultViewSpinner.setSelection(defaultViewString.indexOf(AppConfig.getInstance().getDefaulView().toString()));

			// Posting moves the listener attachment to a later turn of the message loop, after the
			// setSelection call above has been made.
			mDefaultViewSpinner.post(new Runnable() {
				@Override
				public void run() {
					// Set a listener only when the spinner is initialized properly
					mDefaultViewSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
							FragmentTransaction fragmentChangeTransaction = getSupportFragmentManager().beginTransaction();
							// The chosen view is stored in AppConfig before setFragment runs,
							// because setFragment picks the fragment class from that
							// configuration.
							switch(Constants.DefaultView.valueOf(defaultViewString.get(position))) {
								case GRID:
									mAppConfigInstance.setDefaultView(Constants.DefaultView.GRID);
									break;
								case COVERFLOW:
									mAppConfigInstance.setDefaultView(Constants.DefaultView.COVERFLOW);
									break;
								case DETAILS:
									mAppConfigInstance.setDefaultView(Constants.DefaultView.DETAILS);
									break;
								default:
									break;
							}
							// A new fragment replaces the current one; for the category overview,
							// loadData then fills it again from the held or downloaded data.
							setFragment(fragmentChangeTransaction, true);
							if (mFragmentType == GridFragment.TypeOfFragment.DEFAULT) {
								loadData();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
				}
			});
		}

		// This will bind the downloadService to this activity
		mMagazineDownloadServiceConnection = new ServiceConnection() {
			// Clears the listener and the reference only if the bound flag is set, so a second
			// disconnect does nothing.
			@Override
			public void onServiceDisconnected(ComponentName className) {
				if (mMagazineDownloadServiceIsBound) {
					mMagazineDownloadService.addProgressUpdateListener(null);
					mMagazineDownloadService = null;
					mMagazineDownloadServiceIsBound=false;
				}
			}
			@Override
			public void onServiceConnected(ComponentName className,IBinder service) {
				// Registering this activity as ProgressUpdate listener routes updateProgress and
				// the download state callbacks here.
				mMagazineDownloadService = ((MagazineDownloadService.MagazineDownloadBinder) service).getService();
				mMagazineDownloadService.addProgressUpdateListener(CoverManager.this);
				mMagazineDownloadServiceIsBound = true;
			}
		};

		// The first data load waits for this connection: onServiceConnected calls loadData, and
		// for a deeplink start it also requests cover info for the deeplinked magazine.
		mCoverDownloadServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName className) {
				if (mCoverDownloadServiceIsBound) {
					mCoverDownloadService.addListener(null);
					mCoverDownloadService = null;
					mCoverDownloadServiceIsBound = false;
				}
			}

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				mCoverDownloadService = ((CoverTasksService.CoverTasksBinder) service).getService();
				mCoverDownloadService.addListener(CoverManager.this);
				mCoverDownloadServiceIsBound = true;

				loadData();
				if (AppConfig.getInstance().getIsStartedFromDeeplink()) {
					mCoverDownloadService.downloadCoverInfo(mDeeplinkMagId);
				}
			}
		};
		// Both services are started and bound; their connection callbacks above finish the setup.
		doBindService();

		// The handler is only registered in onResume, which runs after onCreate.
		mPaymentResponseHandler = new CoverPaymentResponseHandler(this);
	}

	@Override
	public void toggleMenu() {
		// getCurrentFocus returns null when no view has focus; the resulting exception is
		// swallowed, and the finally block toggles the menu in every case.
		InputMethodManager inputMethodManager = (InputMethodManager) CoverManager.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
		try {
			//hide keyboard when opening menu
			inputMethodManager.hideSoftInputFromWindow(CoverManager.this.getCurrentFocus().getWindowToken(), 0);
		} catch(Exception e) {

		} finally {
			super.toggleMenu();
		}
	}

	/** Set the default fragment view according to the configured type.*/
	public void setFragment(FragmentTransaction fragmentTransaction, boolean replace) {
		//Select the fragment to display according to the configured default view
		AbstractDefaultViewFragment fragment;
		// NONE and any unlisted value fall back to a grid fragment.
		switch (AppConfig.getInstance().getDefaulView()) {
			case GRID: {
				fragment = new GridFragment();
				break;
			}
			case COVERFLOW: {
				fragment = new CoverflowFragment();
				break;
			}
			case DETAILS: {
				fragment = new DetailsFragment();
				break;
			}
			case NONE: {
				fragment = new GridFragment();
				break;
			}
			default: {
				fragment = new GridFragment();
			}
		}

		// Phones always get a grid fragment, whatever view is configured.
		if (!Dimensions.isTablet(getResources())) { // fire grid fragment for phones
			fragment = new GridFragment();
		}

		// mFragmentType is null only during the first call from onCreate.
		if (mFragmentType != null) {
			fragment.setTypeOfFragment(mFragmentType);
		}

		if (replace) {
			// replace removes whatever fragment is in main_container; add places the fragment on
			// top of the container's current content.
			fragmentTransaction.replace(R.id.main_container, fragment, CURRENT_FRAGMENT);
		} else {
			fragmentTransaction.add(R.id.main_container, fragment, CURRENT_FRAGMENT);
		}

		// The new fragment becomes the data target at once, although the commit runs later on the
		// main thread; commitAllowingStateLoss does not throw after onSaveInstanceState, at the
		// cost of possibly losing that state.
		mMagazineOverviewInterface = fragment;
		fragmentTransaction.commitAllowingStateLoss();
		// fragment is never null here, so the spinner check and the data source setup always run.
		if(mMagazineOverviewInterface != null) {
			showDefaultViewSpinner();
			mMagazineOverviewInterface.setDataSource(this);
		}
	}

	private void loadData() {
		// Does nothing until the cover service is bound. Without categories it requests root
		// categories, and onRootCategoryDownloadFinished continues the load; with categories it
		// maps the selected index to a category ID and shows search results, the download category
		// or server covers.
		if (mCoverDownloadServiceIsBound) {
			if (mCategoryItemList == null) {
				Util.startLoadingAnimation(this);
				// Held search results with at least one item are shown again instead of fetching
				// new data.
				if (mIsInSearchResults && mCurrentSearchCoverItemList != null && mCurrentSearchCoverItemList.getCoverItems().size() > 0) {

					if (AppConfig.getInstance().isBrandedApp()) {
						displayCoverItems(BRANDED_APP_CATEGORY_ID, mCurrentSearchCoverItemList, null, false);
					}
					displayCoverItems(INVALID_INDEX, mCurrentSearchCoverItemList, null, false);

				} else {
					if (!AppConfig.getInstance().isBrandedApp() && mCategoryItemList != null) {
						displayCategories(mSelectedCategoryIndex);
					}

					// A branded app first asks the service for its magazine list size; both kinds
					// of app then request root categories.
					if (AppConfig.getInstance().isBrandedApp()) {
						mCoverDownloadService.getBrandedAppMagazineListSize(getApplicationContext());
						mCoverDownloadService.downloadRootCategories();
					} else {
						mCoverDownloadService.downloadRootCategories();
					}
				}
			} else {
				// With five categories, index 5 maps to DOWNLOAD_CATEGORY_ID and the covers come
				// from the local database; index 2 maps to the ID of the third category.
				int categoryID = getCategoryIDForCategoryIndex(mSelectedCategoryIndex);

				if (mIsInSearchResults && mCurrentSearchCoverItemList != null && mCurrentSearchCoverItemList.getCoverItems().size() > 0) {
					displayCoverItems(categoryID, mCurrentSearchCoverItemList, null, false);
				} else {
					displayCategories(mSelectedCategoryIndex);

					// While the service is already downloading, no new request is sent; only the
					// loading animation starts, and the callback of the running request stops it.
					if (!mCoverDownloadService.isDownloading()) {
						Util.startLoadingAnimation(this);
						if (categoryID == DOWNLOAD_CATEGORY_ID) {
							coverflowForDownloadCategory();
						} else {
							// Without a payment provider and outside a branded app, no cover
							// request is sent for a server category.
							if (PaymentDispatcher.hasPaymentProvider() || AppConfig.getInstance().isBrandedApp()) {
								mCoverDownloadService.downloadCovers(categoryID, "-1", 0, 0);
								mCoversDownloadTimeTrackingID = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_HOME_STACKS, null);
							}
						}
					} else {
						Util.startLoadingAnimation(this);
					}
				}
			}
		}
	}

	@Override
	public void refreshCategoryTree() {
		if(mCoverDownloadService != null) {
			// Root categories are fetched again; onRootCategoryDownloadFinished clears this flag
			// when a list arrives and onRootCategoryDownloadAborted clears it on failure.
			mCategoryRefreshStarted = true;

			mCoverDownloadService.downloadRootCategories();
		}
	}

	@Override
	protected void onResume() {
		// The deeplink cover info is requested on every resume until onCoverInfoDownloadFinished
		// or onCoverInfoDownloadAborted clears the deeplink flag.
		super.onResume();

		if (AppConfig.getInstance().getIsStartedFromDeeplink()) {
			if (mCoverDownloadService != null) {
				mCoverDownloadService.downloadCoverInfo(mDeeplinkMagId);
			}
		}

		if(mPaymentResponseHandler != null) {
			PaymentDispatcher.registerBroadcastReceiver(this, mPaymentResponseHandler);
		}

		// PaymentDispatcher.getPaymentSystemUserID is called on every resume.
		PaymentDispatcher.getPaymentSystemUserID(this);

		if (mDownloadInProgress == null) {
			mDownloadInProgress = new ArrayList<String>();
		}
		// Restarts downloads still recorded in the temp table; IDs already in mDownloadInProgress
		// are skipped.
		runPendingDownloads();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return the new intent. New deeplink parameters are
		// read only while the deeplink flag is set, and onResume, which runs after onNewIntent,
		// requests the cover info again.
		setIntent(intent);

		if (AppConfig.getInstance().getIsStartedFromDeeplink()) {
			// Pull the deeplink parameters
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String magId = bundle.getString("mag_ext_id");
				if (magId != null) {
					mDeeplinkMagId = magId;
				}
				String page = bundle.getString("page");
				if (page != null && !page.equals("") && Util.isInteger(page)) {
					mDeeplinkPage = Integer.parseInt(page);
				} else {
					mDeeplinkPage = 1;
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Resetting the guard lets the next open request start a viewer, including the relaunch
		// chosen below.
		mMagazineOpenEventHandled = false;

		// Both the fragment and the menu are refreshed on any result, because the viewer or a
		// purchase may have changed downloads, purchases or reading state.
		mMagazineOverviewInterface.onRefreshRequest();
		mCoverMenuLayout.onRefreshRequest();
		// Only results from the viewer use REQUEST_ACTION_ON_CLOSE. Everything else is treated as a
		// purchase result.
		if (requestCode == MagazineOverviewAbstract.REQUEST_ACTION_ON_CLOSE) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				// "ActionReloadGrid" asks for the fragment's data set to be rebuilt for the
				// current fragment type.
				boolean reloadGrid = data.getBooleanExtra("ActionReloadGrid", false);
				if (reloadGrid) {
					mMagazineOverviewInterface.dataSetChanged(mFragmentType);
				}

				// Actions 4, 5 and 3 start the viewer again for the CoverItem the viewer passed
				// back, as PDF, smarticle or default viewer; any other value, including the
				// default -1, starts nothing.
				int action = data.getIntExtra("ActionOnCloseExtra", -1);
				boolean isActivityFromArchive = data.getBooleanExtra("StartActivityFromArchive", false);

				// Replaced on every viewer result; null when the result has no list.
				mArticleSummaryList = (ArticleSummaryList) data.getSerializableExtra( "articleOverviewList" );

				int lastViewedPage;
				int page;
				String articleExternalId;

				switch (action) {
					case 4: {
						CoverItem coverItem = (CoverItem) data.getSerializableExtra( "ActionLaunchViewerCoverItem");
						// Without an explicit "ActionLaunchViewerPage" extra the viewer reopens at
						// the page last stored for that magazine.
						lastViewedPage = MagazineViewer.getPreferencesMagPage(this, coverItem.getMagId());
						page = data.getIntExtra("ActionLaunchViewerPage", lastViewedPage);
						articleExternalId = data.getStringExtra("ActionLaunchViewerArticleExternalId");

						toMagazine(page, articleExternalId, coverItem, MagazineOverviewAbstract.ViewerType.PDF, isActivityFromArchive);
						break;
					}
					case 5: {
						CoverItem coverItem = (CoverItem) data.getSerializableExtra( "ActionLaunchViewerCoverItem");
						lastViewedPage = MagazineViewer.getPreferencesMagPage(this, coverItem.getMagId());

						page = data.getIntExtra("ActionLaunchViewerPage", lastViewedPage);
						// Only actions 5 and 3 replace mPagesToCheck; action 4 keeps whatever
						// value the field already had.
						mPagesToCheck = data.getIntArrayExtra("pagesToCheck");
						articleExternalId = data.getStringExtra("ActionLaunchViewerArticleExternalId");
						// mOpenSmarticleFromSwitch is only updated for action 5;
						// launchMagazineIntent passes it to every viewer it starts.
						mOpenSmarticleFromSwitch = data.getBooleanExtra("openedFromSwitch", false);
						toMagazine(page, articleExternalId, coverItem, MagazineOverviewAbstract.ViewerType.SMARTICLE, isActivityFromArchive);
						break;
					}

					case 3: {
						CoverItem coverItem = (CoverItem) data.getSerializableExtra( "ActionLaunchViewerCoverItem");
						lastViewedPage = MagazineViewer.getPreferencesMagPage(this, coverItem.getMagId());

						page = data.getIntExtra("ActionLaunchViewerPage", lastViewedPage);
						mPagesToCheck = data.getIntArrayExtra("pagesToCheck");
						articleExternalId = data.getStringExtra("ActionLaunchViewerArticleExternalId");

						toMagazine(page, articleExternalId, coverItem, MagazineOverviewAbstract.ViewerType.DEFAULT, isActivityFromArchive);
						break;
					}
				}
			}
		} else {
			// Every other request code is passed to the payment layer as a purchase result.
			PaymentDispatcher.handlePurchaseIntentResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public boolean handleBackPressed() {
		if (mIsInSearchResults) {
			mCoverMenuLayout.handleBack();
			returnFromSearch(true);
		} else if (!isMenuVisible()) {
			if (!mMagazineOverviewInterface.onBackPressed()) {
				return false;
			}
		} else {
			if (!mCoverMenuLayout.handleBack()) {
				toggleMenu();
			}
		}
		return true;
	}

	@Override
	public void returnFromSearch(boolean showOriginalCoverList) {
		// Clears the search state, restores the current category for a non-branded app outside the
		// showroom, and redisplays the list held before the search when asked to.
		Util.startLoadingAnimation(this);
		mIsInSearchResults = false;
		mCurrentSearchCoverItemList = null;

		if (!AppConfig.getInstance().isBrandedApp() &&
				!AppConfig.getInstance().isInShowroom()) {
			displayCategories(mSelectedCategoryIndex);
		}

		// executePendingTransactions runs the replace at once, so the new fragment is attached
		// before the held covers are handed to it.
		if (showOriginalCoverList) {
			// the search's issue list took the grid's place, so a new grid gets the covers
			createCoverflowFragment();
			getSupportFragmentManager().executePendingTransactions();
			if (PaymentDispatcher.hasPaymentProvider() || AppConfig.getInstance().isBrandedApp()) {
				displayCoverItems(getCategoryIDForCategoryIndex(mSelectedCategoryIndex),
						mCurrentCoverItemList, null, false);
			}
		}
	}

	@Override
	public List<String> getVisibleMagazines() {
		return mVisibleMagazines;
	}

	@Override
	public void setVisibleMagazines(List<String> visibleMagazines) {
		this.mVisibleMagazines = visibleMagazines;
	}

	@Override
	public int getMagazineNumberInCategory() {
		// Search results count first. Without a payment provider in a non-branded app, the held
		// list's size is used; otherwise the download category counts its held list, showroom and
		// branded apps read a stored size, and a server category reports its own count. A missing
		// stored size, read as -1, shows a load error toast and gives 0.
		int magazineCount;
		if (mIsInSearchResults && mCurrentSearchCoverItemList != null && mCurrentSearchCoverItemList.getCoverItems().size() > 0) {
			magazineCount = mCurrentSearchCoverItemList.getCoverItems().size();

		} else if (!PaymentDispatcher.hasPaymentProvider() && !AppConfig.getInstance().isBrandedApp()) {
			if (mCurrentCoverItemList == null) {
				magazineCount = 0;
			} else {
				magazineCount = mCurrentCoverItemList.getCoverItems().size();
			}
		} else {
			SharedPreferences preferences = getSharedPreferences("MyDataDocument", MODE_PRIVATE);

			if (!AppConfig.getInstance().isBrandedApp()) {
				if (isInDownloadCategory()) {
					magazineCount = mCurrentCoverItemList.getCoverItems().size();
				} else if (AppConfig.getInstance().isInShowroom()) {
					magazineCount = preferences.getInt("showroomMagazineListSize", -1);

					if (magazineCount == -1) {
						// No stored list size
						Toast.makeText(getApplicationContext(), R.string.internet_data_load_error, Toast.LENGTH_SHORT).show();
						magazineCount = 0;
					}
				} else {
					magazineCount = mCurrentCategory.getMagazineCount();
				}
			} else {
				magazineCount = preferences.getInt("magazineListSize", -1);

				if (magazineCount == -1) {
					// No stored list size
					Toast.makeText(getApplicationContext(), R.string.internet_data_load_error, Toast.LENGTH_SHORT).show();
					magazineCount = 0;
				}
			}
		}
		return magazineCount;
	}

	@Override
	public boolean isInSearchResults() {
		return mIsInSearchResults;
	}

	@Override
	public boolean isInDownloadCategory() {
		return mInDownloadCategory;
	}

	@Override
	public void showDefaultViewSpinner() {
		// The same test onCreate uses before showing the spinner, plus a null check for the view.
		if (mDefaultViewSpinner != null && AppConfig.getInstance().isBrandedApp()
				                           && AppConfig.getInstance().getDefaulView() != Constants.DefaultView.NONE
				                           && Dimensions.isTablet(getResources())) {
			mDefaultViewSpinner.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void hideDefaultViewSpinner() {
		if (mDefaultViewSpinner != null){
			mDefaultViewSpinner.setVisibility(View.GONE);
		}
	}

	@Override
	public void setMagazineProgressBarMap(String magId, ProgressBar progresBar) {
		// Overwrites any bar already registered under the same magazine ID.
		mMagazineProgressBarMap.put(magId, progresBar);
	}

	@Override
	public HashMap<String, ProgressBar> getMagazineProgressBarMap() {
		return mMagazineProgressBarMap;
	}

	@Override
	public void onBuyButtonPressed(CoverItem coverItem, RightMenuAbstract.PurchaseSourceView source) {
	}

	@Override
	public void onStopButtonPressed(CoverItem coverItem) {
		// Acts only for IDs in mDownloadInProgress; the ID stays in that list here, and
		// magazineDownloadStopped removes it.
		if (mDownloadInProgress.indexOf(coverItem.getMagId()) != -1 && mDownloadInProgress.size() != 0) {
			mMagazineDownloadService.stopDownload(coverItem.getMagId());
			mMagazineProgressBarMap.remove(coverItem.getMagId());
			mMagazineOverviewInterface.downloadStopped(coverItem.getMagId());
		}
	}

	@SuppressLint ("NewApi")
	@Override
	public void onUnloadButtonPressed(CoverItem coverItem) {
		// Paths.getPath can throw MediaNotMountedException before anything is deleted, and in that
		// case the database rows and files stay untouched. Otherwise both database rows are
		// removed, the files are deleted on a thread pool, and the views are refreshed.
		Util.startLoadingAnimation(this);
		UnloadDownloadedMagazine unload = new UnloadDownloadedMagazine();
		try {
			String magazinePath = Paths.getPath(this, Paths.PathType.MAGAZINE, String.valueOf(coverItem.getMagId()));
			mDownloadDatabase.delete(DatabaseFacade.getActiveUserID(this), coverItem.getMagId());
			mMagazineDatabase.delete(coverItem.getMagId());
			unload.executeOnThreadPool(magazinePath, getCacheDir(), coverItem.getMagId());
			// In the download category the list is rebuilt from the database, which no longer
			// contains the removed magazine.
			if (mInDownloadCategory) {
				coverflowForDownloadCategory();
			}
			if (mMagazineOverviewInterface != null) {
				mMagazineOverviewInterface.onUnloadFinished(coverItem.getMagId());
				mMagazineOverviewInterface.dataSetChanged(mFragmentType);
			}
			if (mCoverMenuLayout != null) {
				mCoverMenuLayout.onRefreshRequest();
			}
		} catch (Paths.MediaNotMountedException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDownloadButtonPressed(final CoverItem coverItem) {
		// Checks run in order: the simultaneous limit, the stored-magazine limit (verifySpaceSize
		// returns true when it is reached), then duplicates. A second tap on a magazine already
		// listed is ignored silently.
		if (mDownloadInProgress.size() < MAX_SIMULTANEOUS_DOWNLOADS) {
			if (!verifySpaceSize(null, coverItem.getDownloadSize())) {
				if (!mDownloadInProgress.contains(coverItem.getMagId())) {
					TempInterface temp = DatabaseManager.getInstance().getDAOFactory()
							.getTempDAO(getApplicationContext());
					// The temp row and the cover attributes are written before the download
					// starts, so runPendingDownloads can rebuild and restart it on a later resume.
					temp.insert(coverItem.getMagId(), coverItem.getOwnerId(), coverItem.getDownloadSize());
					mDownloadInProgress.add(coverItem.getMagId());
					insertAttributesInDatabase(coverItem);
					downloadMagazine(coverItem);
					//update the archive list adapter
					if (mArchivesPopupWindow != null && mArchivesPopupWindow.isShowing()) {
						mMagazineOverviewInterface.onRefreshRequest();
					}
				}
			} else {
				// The stored-magazine limit is reached; verifySpaceSize has already shown its
				// dialog, so only the cover's progress state is reset here.
				mMagazineProgressBarMap.remove(coverItem.getMagId());
				mMagazineOverviewInterface.downloadStopped(coverItem.getMagId());
				mMagazineOverviewInterface.onRefreshRequest();
			}
		} else {
			// The progress bar entry is dropped at once, but the fragment learns that the download
			// stopped only when the limit dialog is dismissed.
			mMagazineProgressBarMap.remove(coverItem.getMagId());
			showAlertDialog(getString(R.string.download_limit), null,
					getString(R.string.ok_btn_label), null, null, null, null, null,
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							mMagazineOverviewInterface.downloadStopped(coverItem.getMagId());
							mMagazineOverviewInterface.onRefreshRequest();
						}
					});
		}
	}

	@Override
	public void onItemSelectionChanged(int index) {
		if (getCategoryIDForCategoryIndex(mSelectedCategoryIndex) == INVALID_INDEX) {
		}
	}

	/**
	 * Only updates mCurrentCategory; an index outside the list, such as the download category
	 * index that equals the list size, leaves it unchanged.
	 */
	private void displayCategories(int selectedCategoryIndex) {
		if (selectedCategoryIndex >= 0 &&
				selectedCategoryIndex < mCategoryItemList.size()) {
			mCurrentCategory = mCategoryItemList.get(selectedCategoryIndex);
		}
	}

	/**
	 * Outside search the list becomes the current cover list; during search a new fragment is
	 * created and the list is held as the search list. Either way both fragment callbacks receive
	 * the list and the loading animation stops.
	 */
	private void displayCoverItems(int categoryID, CoverItemList undividedCoverItems, CoverItemList dividedCoverItems, boolean paging) {
		if(!mIsInSearchResults) {

			mCurrentCoverItemList = undividedCoverItems;

			mMagazineOverviewInterface.onCoverflowDownload(undividedCoverItems);
			mMagazineOverviewInterface.onUndevidedCoverflowDownload(undividedCoverItems);
		} else {
			createCoverflowFragment();
			mCurrentSearchCoverItemList = undividedCoverItems;
			mMagazineOverviewInterface.onCoverflowDownload(undividedCoverItems);
			mMagazineOverviewInterface.onUndevidedCoverflowDownload(undividedCoverItems);
		}
		Util.stopLoadingAnimation();
	}

	public void createCoverflowFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		// Always replaces the current overview fragment with a new one of the class setFragment
		// picks from the configuration.
		setFragment(fragmentTransaction, true);
		if(mMagazineOverviewInterface != null) {
			mMagazineOverviewInterface.setDataSource(this);
		}
	}

	@Override
	public void popRemainingFragments() {
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void setFragmentType(GridFragment.TypeOfFragment fragmentType) {
		mFragmentType = fragmentType;
	}

	// if addToBackStack = true, the back button returns to the previous fragment.
	@Override
	public void replaceFragments(Fragment fragment, boolean addToBackStack) {

		// Fragments placed here replace the overview without the CURRENT_FRAGMENT tag. Without
		// back stack the menu is closed first; with back stack the back button returns to the
		// previous fragment.
		mCoverMenuLayout.setShopCategorySwitch(true);

		if (!addToBackStack) {
			toggleMenu();
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// A ContentFragment gets this activity as callback, so its onSwapContentFragment requests
		// come back here and are pushed with back stack.
		if (fragment instanceof ContentFragment) {
			((ContentFragment) fragment).setContentFragmentCallback(this);
		}
		fragmentTransaction.replace(R.id.main_container, fragment);
		if(addToBackStack) {
			fragmentTransaction.addToBackStack(null);
		}
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void onSwapContentFragment(ContentFragment newFragment) {
		replaceFragments(newFragment, true);
	}

	@Override
	public void categorySelection(int categorieId, int index) {
		// Every selection builds a new fragment before loading, and the previous index is kept so
		// onCategoryCoversDownloadAborted can restore it.
		isInCoverflow(false);
		createCoverflowFragment();

		mPrevoiusSelectedCategorieIndex = mSelectedCategoryIndex;
		mSelectedCategoryIndex = index;

		if (categorieId == DOWNLOAD_CATEGORY_ID) { // selection of the download category
			Util.startLoadingAnimation(this);
			// The download category is filled from the local database with no network request.
			coverflowForDownloadCategory();
		} else if (categorieId != INVALID_INDEX) {
			// For an INVALID_INDEX ID the index is still stored, but nothing is requested.
			Util.startLoadingAnimation(this);

			mInDownloadCategory = false;
			if (!AppConfig.getInstance().isBrandedApp()) {
				mCurrentCategory = mCategoryItemList.get(mSelectedCategoryIndex);
			}
			mCoverDownloadService.downloadCovers(categorieId, "-1",
					0, 0);

			mCoversDownloadTimeTrackingID = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_HOME_STACKS, null);
		}
	}

	/**
	 * Reads the downloaded magazines from the database and shows them under DOWNLOAD_CATEGORY_ID;
	 * the loading animation is stopped again after displayCoverItems stops it.
	 */
	private void coverflowForDownloadCategory() {
		mInDownloadCategory = true;
		CoverItemList downloadedCoverItemList = DatabaseFacade.getDownloadedCoverItems(null, this);
		mCurrentCoverItemList = downloadedCoverItemList;
		displayCoverItems(DOWNLOAD_CATEGORY_ID, mCurrentCoverItemList, null, false);
		Util.stopLoadingAnimation();
	}

	@SuppressWarnings("unused")
	private CoverItemList makePurchasedCoverList(List<Purchase> magazineList){
		List<CoverItem> myCoveritem = new ArrayList<CoverItem>();
		for(int j =0; j<magazineList.size(); j++){
			List<MagazineCoverAttributes> myList = mMagazineCoverAttributes.select(magazineList.get(j).getMagID());
			MagazineCoverAttributes item = myList.get(0);
			CoverItem myItem = new CoverItem(item);
			myItem.setHasIndex(myList.get(0).getHasIndex());
			myItem.setGroupId(myList.get(0).getGroupID());
			myCoveritem.add(myItem);
		}
		CoverItemList myItemsList = new CoverItemList(myCoveritem);
		return myItemsList;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the registration in onResume.
		PaymentDispatcher.unregisterBroadcastReceiver(this, mPaymentResponseHandler);
	}

	@Override
	protected void onDestroy() {
		// Saves the menu state, cancels index downloads and dismisses popups before the services
		// are unbound.
		Util.stopLoadingAnimation();
		mCoverMenuLayout.saveToPreferences();

		if (mIndexListView != null) {
			mIndexListView.cancelAllDownloads();
		}

		if (mCategoryListPopupWindow != null) {
			mCategoryListPopupWindow.dismiss();
		}

		if (mIndexListPopupWindow != null) {
			mIndexListPopupWindow.dismiss();
		}

		doUnbindService();
		super.onDestroy();
	}

	// Consume the search key
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the search key, so it has no effect on this screen.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void downloadMagazineProducts(CoverItem coverItem, String magExtId) {
		// With the service bound, a magExtId that matches the magazine last opened uses the stored
		// copy of that item, otherwise the coverItem is used; when neither applies nothing is
		// requested. While unbound both arguments are stored, replacing any earlier pending
		// request.
		if(mCoverDownloadServiceIsBound){

			if (magExtId != null && mCurrentlyViewedMagazineCoverItem != null
					&& mCurrentlyViewedMagazineCoverItem.getMagId().equals(magExtId)) {

				Util.startLoadingAnimation(this);
				mCoverDownloadService.downloadMagazineProduct(mCurrentlyViewedMagazineCoverItem);

			} else if(coverItem != null) {

				Util.startLoadingAnimation(this);
				mCoverDownloadService.downloadMagazineProduct(coverItem);

			}
		}else {
			mMagazineProductRequestedForCoverItem = coverItem;
			mMagazineProductRequestedForMagId = magExtId;
		}
	}

	private void completeMagazineProductsDownload(){
		// A stored CoverItem takes priority over a stored magazine ID, and only one of them is
		// replayed per call; the replay clears the field that was used.
		if (mMagazineProductRequestedForCoverItem != null) {
			downloadMagazineProducts(mMagazineProductRequestedForCoverItem, null);
			mMagazineProductRequestedForCoverItem = null;

		} else if (mMagazineProductRequestedForMagId != null) {
			downloadMagazineProducts(null, mMagazineProductRequestedForMagId);
			mMagazineProductRequestedForMagId = null;
		}
	}

	/**
	 * Set by readMagazine and readSmarticle from a new CoverItem built from the given one;
	 * downloadMagazineProducts compares its magazine ID.
	 */
	private CoverItem mCurrentlyViewedMagazineCoverItem;
	private void readMagazine(CoverItem coverItem, int page) {
		mCurrentlyViewedMagazineCoverItem = new CoverItem(coverItem);
		toMagazine(page, coverItem);
	}

	private void readSmarticle(String articleExternalId, CoverItem coverItem) {
		mCurrentlyViewedMagazineCoverItem = new CoverItem(coverItem);
		// Smarticles open with page -1; the article ID chooses the starting point.
		toMagazine(-1, articleExternalId, coverItem, MagazineOverviewAbstract.ViewerType.SMARTICLE, false);
	}

	private ServiceConnection mCoverDownloadServiceConnection;
	private ServiceConnection mMagazineDownloadServiceConnection;
	private CoverTasksService mCoverDownloadService;

	// Opens the magazine viewer
	private void toMagazine(int page, CoverItem coverItem) {
		if (this != null) {
			// Opens the viewer type chosen by MagazineOverviewAbstract for this cover, without an
			// article ID and not from the archive.
			Intent intent = MagazineOverviewAbstract.getMagazineViewerIntent(this, coverItem);
			launchMagazineIntent(intent, page, null, coverItem, false);
		}
	}

	private void toMagazine(int page, String articleExternalId, CoverItem coverItem,
							MagazineOverviewAbstract.ViewerType type, boolean isActivityFromArchive) {
		if (this != null) {
			Intent intent = MagazineOverviewAbstract.getMagazineViewerIntent(this, coverItem, type);
			launchMagazineIntent(intent, page, articleExternalId, coverItem, isActivityFromArchive);
		}
	}

	private void launchMagazineIntent(Intent intent, int page, String articleExternalId,
									  CoverItem coverItem, boolean isActivityFromArchive) {
		// The payment receiver is unregistered before the viewer starts; onResume registers it
		// again when this activity returns.
		PaymentDispatcher.unregisterBroadcastReceiver(this, mPaymentResponseHandler);
		// Pass the params from the CoverItem object
		intent.putExtra("coverItem",coverItem);
		intent.putExtra("page", page);
		intent.putExtra("openMenuArchive", isActivityFromArchive);
		if (articleExternalId != null) {
			intent.putExtra("ArticleIdExtra", articleExternalId);
		}

		// The article list from the last viewer result is passed on only when its external ID
		// equals this magazine's, so a list never reaches another magazine's viewer.
		if (mArticleSummaryList != null && mArticleSummaryList.getExternalId().equals(coverItem.getMagazineExternalId())) {
			intent.putExtra("articleOverviewList", mArticleSummaryList);
		}

		if (mPagesToCheck != null) {
			intent.putExtra("pagesToCheck", mPagesToCheck);
		}

		intent.putExtra("openedFromSwitch", mOpenSmarticleFromSwitch);

		// onActivityResult receives the viewer's result under REQUEST_ACTION_ON_CLOSE and resets
		// the guard.
		if (!mMagazineOpenEventHandled) {
			// Starts the viewer, onActivityResult handles the result here
			startActivityForResult(intent, MagazineOverviewAbstract.REQUEST_ACTION_ON_CLOSE);
			mMagazineOpenEventHandled = true;
		}
	}

	@SuppressWarnings("deprecation")
	private void showAlertDialog(String title,String message,String button1,String button2,String button3,DialogInterface.OnClickListener listener1,DialogInterface.OnClickListener listener2,DialogInterface.OnClickListener listener3,DialogInterface.OnDismissListener dismiss) {
		// Every null argument leaves out its part: a button with a null label is not added, and a
		// null dismiss listener is not set. The dialog is not shown while the activity is
		// finishing.
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(title);
		if(message != null) {
			dialog.setMessage(message);
		}
		if(button1 != null) {
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, button1, listener1); // positive = yes
		}
		if(button2 != null) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, button2, listener2);
		}
		if(button3 != null) {
			dialog.setButton(DialogInterface.BUTTON_NEUTRAL, button3, listener3);
		}
		if(dismiss != null) {
			dialog.setOnDismissListener(dismiss);
		}
		dialog.setIcon(R.mipmap.ic_launcher);
		if (!isFinishing()) {
			dialog.show();
		}
	}

	// Starts the progressbar on cell click, shows internet errors and server
	// errors on false returns
	public void downloadMagazine(final CoverItem coverItem) {

		// Without internet the attempt is undone at once: progress bar entry, temp row and
		// in-progress ID are removed and the fragment and archive list are notified. With internet
		// the content XML is fetched with "full" access and handed to the download service when
		// complete.
		boolean hasInternet = Util.checkForInternetConnection();
		if(!hasInternet) {
			showAlertDialog(getString(R.string.internet_off), null ,
					getString(R.string.ok_btn_label), null,
					null, null, null, null, null);
			DatabaseManager manager = DatabaseManager.getInstance();
			mMagazineProgressBarMap.remove(coverItem.getMagId());

			TempInterface temp = manager.getDAOFactory().getTempDAO(getApplicationContext());
			temp.delete(coverItem.getMagId());
			mDownloadInProgress.remove(coverItem.getMagId());
			mMagazineOverviewInterface.downloadFailedNoInternetConnection(coverItem.getMagId());
			
			if (mArchiveListView != null && mArchiveListView.getAdapter() != null) {
				((BaseAdapter) mArchiveListView.getAdapter()).notifyDataSetChanged();
			}
			return;
		} else {
			Log.d(LOG_TAG, "Starting cover XML download");
			// The fragment is told of the list before the request and again after it is queued,
			// because the XML fetch is asynchronous.
			mMagazineOverviewInterface.downloadInProgressList(mDownloadInProgress);
			// Loading up the XMLs
			MagazineXmlDownloader mMagazineXmlDownload = new MagazineXmlDownloader(getCacheDir(), this, coverItem.getMagazineExternalId());
			String url = Util.getMagazineContentXmlUrl();

			mMagazineXmlDownload.setMagazineAccessType("full");
			mMagazineXmlDownload.downloadXml(url, new DataDownloadListener<MagazineContent>() {
				@Override
				public void onBytesReceived(int bytes, int totalTobeLoadedBytes) {
				}

				@Override
				public void onDownloadStart(AbstractGenericDownloader.DataDownloaderTask downloaderTask) {
					if (mMagazineProgressBarMap != null
							&& mMagazineProgressBarMap.get(coverItem.getMagId()) != null) {
						// The bar stays indeterminate until magazineDownloadProgress receives the
						// first real progress.
						mMagazineProgressBarMap.get(coverItem.getMagId()).setIndeterminate(true);
						mMagazineProgressBarMap.get(coverItem.getMagId()).setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onDownloadComplete(MagazineContent data, boolean memoryCacheHit) {
					Log.d(LOG_TAG, "xml download complete");
					if(mMagazineDownloadService != null) {
						mMagazineDownloadService.startDownload(coverItem, data);
						// The listener is registered again, so progress for this download reaches
						// this activity.
						mMagazineDownloadService.addProgressUpdateListener(CoverManager.this);
					}
				}

				@Override
				public void onDownloadAbort(boolean cancelled, String errorMessage) {
					if (mMagazineDownloadService != null) {
						// A failed XML fetch undoes the attempt like the no-internet case: the
						// service download, progress entry, temp row and in-progress ID are
						// removed, and the fragment is told the XML is corrupt.
						mMagazineDownloadService.stopDownload(coverItem.getMagId());
					}
					mMagazineProgressBarMap.remove(coverItem.getMagId());
                    
					if (mArchiveListView != null && mArchiveListView.getAdapter() != null) {
						((BaseAdapter) mArchiveListView.getAdapter()).notifyDataSetChanged();
					}
                    
					showAlertDialog(getString(R.string.corrupt_xml), null, "OK", null,
							null, null, null, null, null);

					DatabaseManager manager = DatabaseManager.getInstance();
					mMagazineProgressBarMap.remove(coverItem.getMagId());
					TempInterface temp = manager.getDAOFactory().getTempDAO(getApplicationContext());
					temp.delete(coverItem.getMagId());
					if (mMagazineProgressBarMap != null
							&& mMagazineProgressBarMap.get(coverItem.getMagId()) != null) {
						mMagazineProgressBarMap.get(coverItem.getMagId()).setVisibility(View.GONE);
					}
					mDownloadInProgress.remove(coverItem.getMagId());
					mMagazineOverviewInterface.downloadInProgressList(mDownloadInProgress);
					mMagazineOverviewInterface.downloadFailedXmlCorrupt(coverItem.getMagId());

					Log.e(LOG_TAG, "download aborted " + errorMessage);
				}
			});
			mMagazineOverviewInterface.downloadInProgressList(mDownloadInProgress);
		}
	}

	private void doBindService() {
		// Establish a connection with the magazine download service.
		// run download in a service. It does _not_ block this activity
		Intent intent = new Intent(this,
				MagazineDownloadService.class);
		// Starting the service as well as binding it lets it keep running after doUnbindService,
		// since a started service runs until it is stopped.
		startService(intent);

		bindService(intent, mMagazineDownloadServiceConnection,
				Context.BIND_AUTO_CREATE);
		Intent intent2 = new Intent(this,
				CoverTasksService.class);
		startService(intent2);
		bindService(intent2, mCoverDownloadServiceConnection,
				Context.BIND_AUTO_CREATE);
	}

	private void doUnbindService() {
		// Unbinds only the connections flagged as bound and removes this activity as listener
		// first.
		if (mMagazineDownloadServiceIsBound) {
			if (mMagazineDownloadService != null) {
				mMagazineDownloadService.removeListener(this);
			}
			unbindService(mMagazineDownloadServiceConnection);
			mMagazineDownloadServiceIsBound = false;
		}

		if (mCoverDownloadServiceIsBound) {
			if (mCoverDownloadService != null) {
				mCoverDownloadService.removeListener(this);
			}
			unbindService(mCoverDownloadServiceConnection);
			mCoverDownloadServiceIsBound = false;
		}
	}

	// Restarts the downloads still listed in the temp table.
	// Called in onResume
	@Override
	public void runPendingDownloads() {
		// For each temp row the first cover attribute row of that magazine is turned into a
		// CoverItem and its download is restarted; get(0) throws when no attribute row exists. The
		// simultaneous and stored-magazine limits are not checked on this path.
		TempInterface temp;
		DatabaseManager manager = DatabaseManager.getInstance();
		temp = manager.getDAOFactory().getTempDAO(getApplicationContext());
		List<Temp> mTemporaryList = temp.select(null); // select all the pending downloads ....

		for(int i=0;i<mTemporaryList.size();i++){
			MagazineCoverAttributes item = mMagazineCoverAttributes.select(mTemporaryList.get(i)
					.getMagID()).get(0); // deliver a magazinecoverattributes object to the updated cover ....
			CoverItem myItem = new CoverItem(item); //retrieve a CoverItem object from the created object so you can pass it to the new method
			if(!mDownloadInProgress.contains(myItem.getMagId())){
				mDownloadInProgress.add(myItem.getMagId());
				downloadMagazine(myItem); // Loading magazine assets and xml
			}
		}
	}

	private void magazineDownloadProgress(String magId, int progress, int filesToDownload) {
		// Only registered bars of visible magazines that are shown are updated; for example 4 of
		// 10 files sets max 10 and progress 4, and the first update turns an indeterminate bar
		// determinate.
		boolean progressIndicatorExists = mMagazineProgressBarMap.get(magId) != null;
		if(progressIndicatorExists && mVisibleMagazines.contains(magId)) {
			if (mMagazineProgressBarMap.get(magId).getVisibility() == View.VISIBLE) {
				if(mMagazineProgressBarMap.get(magId).isIndeterminate()) {
					mMagazineProgressBarMap.get(magId).setIndeterminate(false);
				}
				mMagazineProgressBarMap.get(magId).setMax(filesToDownload);
				mMagazineProgressBarMap.get(magId).setProgress(progress);
			}
		}
	}

	//inserts some meta data of the magazine in database,
	//which will be needed when updating the covers  (fetched in runPendingDownloads)
	private void insertAttributesInDatabase(CoverItem coverItem) {
		if (coverItem != null) {
			// Stores the cover attributes that runPendingDownloads later reads to rebuild the
			// CoverItem.
			DatabaseFacade.addMagazineAttribute(this, coverItem);
		}
	}

	private void init() {
		// The menu is placed on the left with an offset of 270 dp on tablets and 230 dp on phones,
		// converted to pixels.
		setMenuOnRight(false);
		if(Dimensions.isTablet(getResources())){
			setBehindOffset(Util.convertDpToPx(getApplicationContext(), 270));
		} else {
			setBehindOffset(Util.convertDpToPx(getApplicationContext(), 230));
		}
		setBehindScrollScale(0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// init runs again on each configuration change because the offset depends on the tablet
		// check.
		init();
		super.onConfigurationChanged(newConfig);
	}

	/**returns boolean and shows alert dialog if space size has been exceeded**/
	private boolean verifySpaceSize(DialogInterface.OnClickListener negativeButton, int downloadSize){
		// Counts downloaded magazines against the "maxDownloads" preference and returns true when
		// the limit is reached, for example 5 stored with a limit of 5. "Yes" opens the storage
		// management fragment, closing the menu; "No" runs the caller's listener.
		SharedPreferences mPrefs= getSharedPreferences("MyDataDocument", MODE_PRIVATE);
		int maxMagazines = mPrefs.getInt("maxDownloads", ContentStorage.DEFAULT_MAX_DOWNLOAD);

		CoverItemList downloadedCoverItemList = DatabaseFacade.getDownloadedCoverItems(null, this);
		boolean spaceSizeExceeded = false;
		DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				isInCoverflow(false);
				ContentStorage storageManagementFragment = new ContentStorage();
				storageManagementFragment.setMagazineOverviewDatasource(CoverManager.this);
				replaceFragments(storageManagementFragment, false);
			}
		};

		if (maxMagazines <= downloadedCoverItemList.getCoverItems().size()) {
			spaceSizeExceeded = true;
			showAlertDialog(getString(R.string.out_of_space_dialog),null,
					getString(R.string.yes),
					getString(R.string.no),
					null, dialogClick, negativeButton, null, null);
		} else {
			spaceSizeExceeded = false;
		}
		return spaceSizeExceeded;
	}

	private int getCategoryIDForCategoryIndex(int index) {
		// Branded and showroom apps get their fixed IDs. Otherwise, with three categories, index 3
		// gives DOWNLOAD_CATEGORY_ID, index 1 gives the second category's ID, and index 7 or a
		// null list gives -1, with the exception's stack trace printed for the out-of-range index.
		int categoryID = -1;
		if (AppConfig.getInstance().isBrandedApp()) {
			categoryID = BRANDED_APP_CATEGORY_ID;
		} else if (AppConfig.getInstance().isInShowroom()) {
			categoryID = SHOWROOM_CATEGORY_ID;
		} else {
			if (mCategoryItemList != null) {
				CategoryItem categoryItem = null;
				if (index == mCategoryItemList.size() ) {
					categoryID = DOWNLOAD_CATEGORY_ID;
				} else {
					try {
						categoryItem = mCategoryItemList.get(index);
					} catch (IndexOutOfBoundsException exception) {
						exception.printStackTrace();
					}
				}

				if (categoryItem != null){
					categoryID = categoryItem.getCategoryId();
				}
			}
		}
		return categoryID;
	}

	private boolean getMetaData(MetaDataStrings key){
		// Returns true when the key is present. The value is split on commas without trimming, so
		// "A,B" fills a two-element array. Each part must be an exact constant name, since valueOf
		// throws IllegalArgumentException and only NameNotFoundException is caught.
		boolean metaDataFound = false;
		try {
			ActivityInfo ai = this.getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			Object menuSectionsObject = metaData.get(key.getDataString());

			if ((menuSectionsObject != null)) {
				String sectionsString = (String) menuSectionsObject;
				String[] sections = sectionsString.split(",");
				int length = sections.length;
				switch (key) {
				case MAIN_MENU_META_DATA:
					CoverMenuConstants.MAIN_MENU_SECTIONS = new CoverMenuConstants.MAIN_MENU[length];

					for (int i = 0; i < length; i++) {
						CoverMenuConstants.MAIN_MENU_SECTIONS[i] = CoverMenuConstants.MAIN_MENU
								.valueOf(sections[i]);
					}
					break;

				case MINE_MENU_META_DATA:
					CoverMenuConstants.MINE_MENU_SECTIONS = new CoverMenuConstants.MINE_MENU[length];
					for (int i = 0; i < length; i++) {
						CoverMenuConstants.MINE_MENU_SECTIONS[i] = CoverMenuConstants.MINE_MENU
								.valueOf(sections[i]);
					}
					break;

				case SETTINGS_MENU_META_DATA:
					CoverMenuConstants.SETTINGS_MENU_SECTIONS = new CoverMenuConstants.SETTINGS_MENU[length];
					for (int i = 0; i < length; i++) {
						CoverMenuConstants.SETTINGS_MENU_SECTIONS[i] = CoverMenuConstants.SETTINGS_MENU
								.valueOf(sections[i]);
					}
					break;
				}
				metaDataFound = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return metaDataFound;
	}

	@Override
	public void updateProgress(String magId, int progress, int filesToDownload) {
		magazineDownloadProgress(magId, progress, filesToDownload);
		if (mDownloadInProgress.size() != 0) {
			mMagazineOverviewInterface.onUpdateProgress(magId, progress, filesToDownload);
		}
	}

	@Override
	public void magazineDownloadStopped(String magId) {
		// Removes the stopped magazine from the in-progress list and tells the fragment.
		mDownloadInProgress.remove(magId);
		mMagazineOverviewInterface.downloadStopped(magId);
	}

	@Override
	public void magazineDownloadRestarted(String magId) {
		// The ID is added without a duplicate check.
		mDownloadInProgress.add(magId);
		mMagazineOverviewInterface.downloadInProgressList(mDownloadInProgress);
		mMagazineOverviewInterface.onRefreshRequest();
	}

	@Override
	public void magazineDownloadInterupted(String magId) {
		// An interruption empties the whole in-progress list, not just this magazine, and is
		// reported to the fragment as a missing internet connection.
		if (mMagazineProgressBarMap.get(magId) != null && mMagazineProgressBarMap.get(magId).getVisibility() == View.VISIBLE) {
			mMagazineProgressBarMap.get(magId).setVisibility(View.GONE);
		}
		mDownloadInProgress.clear();
		mMagazineOverviewInterface.downloadInProgressList(mDownloadInProgress);
		mMagazineProgressBarMap.remove(magId);
		if (mArchiveListView != null && mArchiveListView.getAdapter() != null) {
			((BaseAdapter) mArchiveListView.getAdapter()).notifyDataSetChanged();
		}
		mMagazineOverviewInterface.downloadFailedNoInternetConnection(magId);
	}

	@Override
	public void magazineDownloadComplete(String magId, int downloadedSize) {
		// The offline list is rebuilt, since the finished magazine now belongs to it.
		if (mMagazineProgressBarMap.get(magId) != null && mMagazineProgressBarMap.get(magId).getVisibility() == View.VISIBLE) {
			mMagazineProgressBarMap.get(magId).setVisibility(View.GONE);
		}
		mMagazineProgressBarMap.remove(magId);
		mDownloadInProgress.remove(magId);
		if (mArchiveListView != null && mArchiveListView.getAdapter() != null) {
			((BaseAdapter) mArchiveListView.getAdapter()).notifyDataSetChanged();
		}
		mMagazineOverviewInterface.downloadFinished(magId);

		if (mFragmentType == GridFragment.TypeOfFragment.OFFLINE) {
			mMagazineOverviewInterface.dataSetChanged(mFragmentType);
		}

		if(mCoverMenuLayout != null) {
			mCoverMenuLayout.onRefreshRequest();
		}
	}

	@Override
	public void onReadMagazineRequest(CoverItem coverItem) {
		// Opens the magazine at the page last stored for it.
		readMagazine(coverItem, MagazineViewer.getPreferencesMagPage(CoverManager.this, coverItem.getMagId()));
	}

	@Override
	public void onReadSmarticleRequest(CoverItem coverItem, String articleExternalId) {
		readSmarticle(articleExternalId, coverItem);
	}

	@Override
	public void onShowGroupPressed(String groupExternalId) {
		// Requests the covers of the group's previous issues; the result reaches the fragment and
		// the menu through onPreviousIssuesCoversDownloadFinished.
		mCoverDownloadService.downloadPreviousIssuesCovers(groupExternalId,
				0, 0, false);
	}


	@Override
	public void onRootCategoryDownloadFinished(List<CategoryItem> categoryItemList) {
		// Treats the list as an ArrayList. For the category overview it restores the selection,
		// builds a new fragment and requests that category's covers; a null list requests covers
		// for category -1.
		if (!mCategoryRefreshStarted) {
			mCoverMenuLayout.setListviewMineType();
		}
		if (categoryItemList != null) {
			mCategoryItemList = (ArrayList<CategoryItem>) categoryItemList;
			mCategoryRefreshStarted = false;

			//It's the grid fragment, not a separate fragment
			if (mFragmentType == GridFragment.TypeOfFragment.DEFAULT) {
				mCoverMenuLayout.onCategoryItemListDownloaded();
				//if the catories got deleted in the backend, the initial category would be invalid
				mSelectedCategoryIndex = mSelectedCategoryIndex >= mCategoryItemList.size() ? 0 : mSelectedCategoryIndex;
				displayCategories(mSelectedCategoryIndex);

				createCoverflowFragment();

				// An empty category list requests covers for category -1.
				mCoverDownloadService.downloadCovers(mCategoryItemList.isEmpty() ? -1 : mCategoryItemList.get(mSelectedCategoryIndex).getCategoryId(),
						"-1", 0, 0);

				mCoversDownloadTimeTrackingID = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_HOME_STACKS, null);
			}
		} else {
			//It's the grid fragment, not a separate fragment
			if (mFragmentType == GridFragment.TypeOfFragment.DEFAULT) {
				mCoverDownloadService.downloadCovers(-1, "-1", 0, 0);

				mCoversDownloadTimeTrackingID = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_HOME_STACKS, null);
			}
		}
	}

	@Override
	public void onRootCategoryDownloadAborted(boolean cancelled) {
		// The held category list is emptied rather than set to null, so the menu is rebuilt with
		// no entries.
		mCategoryRefreshStarted = false;
		if (mCategoryItemList != null) {
			mCategoryItemList.clear();
			mCoverMenuLayout.onCategoryItemListDownloaded();
		}
		Util.stopLoadingAnimation();
	}

	@Override
	public void onMagazineProductRequested(CoverItem coverItem) {
		downloadMagazineProducts(coverItem, null);
	}

	@Override
	public void onCategoryCoversDownloadFinished(int categoryID, CoverItemList coverItemList) {
		// After showing the covers, any product request made while the service was unbound is
		// replayed, and the timing event is stopped as a success.
		mPageCoverDownloadStarted = false;
		displayCoverItems(categoryID, coverItemList, null, false);
		Util.stopLoadingAnimation();
		completeMagazineProductsDownload();

		if (mCoversDownloadTimeTrackingID != null) {
			TrackingManager.getInstance().stopTimeTrackingEvent(mCoversDownloadTimeTrackingID, false);
		}
	}

	public void onFragmentIsVisible(AbstractDefaultViewFragment defaultViewFragment, GridFragment.TypeOfFragment fragmentType) {
		// Non-category types get their list straight from the local database and pushed to the
		// fragment; DEFAULT waits for the server data.
		mFragmentType = fragmentType;
		if (fragmentType != GridFragment.TypeOfFragment.DEFAULT) {
			CoverItemList undividedCoverItems = createCoverItemList(fragmentType);
			defaultViewFragment.onCoverflowDownload(undividedCoverItems);
		}
	}

	@Override
	public CoverItemList createCoverItemList(GridFragment.TypeOfFragment fragmentType) {
		// FAVORITE, OFFLINE, PURCHASES and HISTORY read their lists from the database; every other
		// type gets an empty list.
		ArrayList<CoverItem> coverItemList = new ArrayList<CoverItem>();
		CoverItemList finalCoverItemList;

		switch (fragmentType) {
			case FAVORITE:
				finalCoverItemList = DatabaseFacade.getFavoritesCoverItems(null, this);
				break;
			case OFFLINE:
				finalCoverItemList = DatabaseFacade.getDownloadedCoverItems(null, this);
				break;
			case PURCHASES:
				finalCoverItemList = DatabaseFacade.getPurchasedCoverItems(null, this);
				break;
			case HISTORY:
				finalCoverItemList = DatabaseFacade.getHistoryCoverItems(null, this);
				break;
			default:
				finalCoverItemList = new CoverItemList(coverItemList);
				break;
		}

		return finalCoverItemList;
	}

	@Override
	public void onCategoryCoversDownloadAborted(boolean cancelled, final int categoryID) {
		// A cancelled request shows no dialog. Otherwise, when the error dialog is dismissed, a
		// failed page load shows the fragment's items again, a previous index beyond the last
		// category goes back to the download category (four categories, previous index 4), and any
		// other index restores the previous category.
		Util.stopLoadingAnimation();

		if (!cancelled) {
			DialogInterface.OnDismissListener dismiss = new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (mPageCoverDownloadStarted) {	// When page download fails
						displayCoverItems(categoryID, mMagazineOverviewInterface.requestCoverItems(), null, false);
						mPageCoverDownloadStarted = false;
					} else if (mPrevoiusSelectedCategorieIndex > mCategoryItemList.size()-1) {  //download category
						mInDownloadCategory = true;
						coverflowForDownloadCategory();
						mSelectedCategoryIndex = mPrevoiusSelectedCategorieIndex;
					} else {  //regular category
						// This compares references, so the previous category is restored only when
						// a different object is current.
						if (mCurrentCategory != mCategoryItemList.get(mPrevoiusSelectedCategorieIndex) ) {
							mSelectedCategoryIndex = mPrevoiusSelectedCategorieIndex;
							mCurrentCategory = mCategoryItemList.get(mPrevoiusSelectedCategorieIndex);
						}
					}
				}
			};
			showAlertDialog(getString(R.string.internet_data_load_error), null,
					getString(R.string.ok_btn_label), null, null, null, null, null, dismiss);
		}

		if (mCoversDownloadTimeTrackingID != null) {
			TrackingManager.getInstance().stopTimeTrackingEvent(mCoversDownloadTimeTrackingID, true);
		}
	}

	@Override
	public List<CategoryItem> getCategoryItems() {
		return mCategoryItemList;
	}

	@Override
	public ArrayList<String> getDownloadInProgressList() {
		return mDownloadInProgress;
	}

	@Override
	public CategoryItem getCurrentCategory() {
		// Returns null while a category refresh runs, so callers do not use a category from the
		// old list.
		return mCategoryRefreshStarted ? null : mCurrentCategory;
	}

	@Override
	public void onBrandedCoversDownloadFinished(CoverItemList coverItemList) {
		// Branded covers are shown under BRANDED_APP_CATEGORY_ID, any pending product request is
		// replayed, and timing stops as a success.
		this.mIsBrandedApp = true;
        Util.stopLoadingAnimation();
        displayCoverItems(BRANDED_APP_CATEGORY_ID, coverItemList, null, false);
		completeMagazineProductsDownload();

		if (mCoversDownloadTimeTrackingID != null) {
			TrackingManager.getInstance().stopTimeTrackingEvent(mCoversDownloadTimeTrackingID, false);
		}
	}

	@Override
	public void onBrandedCoversDownloadAborted(boolean cancelled) {
		Util.stopLoadingAnimation();
		// The fragment is told it is in a branded app even when the load fails; a cancelled load
		// shows no toast.
		this.mIsBrandedApp = true;
		if (mMagazineOverviewInterface != null) {
			mMagazineOverviewInterface.isBrandedApp(mIsBrandedApp);
		}
		if (!cancelled) {
			Toast.makeText(this, getString(R.string.internet_data_load_error), Toast.LENGTH_SHORT).show();
		}
		if (mCoversDownloadTimeTrackingID != null) {
			TrackingManager.getInstance().stopTimeTrackingEvent(mCoversDownloadTimeTrackingID, true);
		}
	}

	public void setIsCoverflowOpen(boolean isCoverflowOpen) {
		isInCoverflow(isCoverflowOpen);
	}


	@Override
	public void onCoverInfoDownloadFinished(CoverItem coverItem) {
		Util.stopLoadingAnimation();

		// The deeplink flag is cleared before the viewer opens, so the request repeated by
		// onResume cannot open the magazine a second time; an item with an empty external ID opens
		// nothing.
		if (coverItem != null && !"".equals(coverItem.getMagazineExternalId()) &&
				AppConfig.getInstance().getIsStartedFromDeeplink()) {
			AppConfig.getInstance().setIsStartedFromDeeplink(false);//update if coverItem isn't null
			readMagazine(coverItem, mDeeplinkPage);
		}
	}

	@Override
	public void onCoverInfoDownloadAborted(boolean cancelled) {
		Util.stopLoadingAnimation();
		// The deeplink flag is cleared on failure as well, which ends the repeated requests in
		// onResume.
		AppConfig.getInstance().setIsStartedFromDeeplink(false);
		if (!cancelled) {
			Toast.makeText(this, getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void setDefaultViewFragment(AbstractDefaultViewFragment defaultViewFragment) {
		// Lets a fragment make itself the data target without going through setFragment.
		mMagazineOverviewInterface = defaultViewFragment;
	}

	@Override
	public void onPreviousIssuesCoversDownloadFinished(CoverItemList coverItemList) {
		// Previous-issue covers go to both the fragment and the menu.
		Util.stopLoadingAnimation();
		mMagazineOverviewInterface.onGroupCoversDownloadFinished(coverItemList);

		mCoverMenuLayout.onGroupCoversDownloadFinished(coverItemList);
	}

	@Override
	public void onPreviousIssuesCoversDownloadAborted(boolean cancelled) {
		Util.stopLoadingAnimation();

		if (!cancelled) {
			Toast.makeText(this, getString(R.string.internet_data_load_error), Toast.LENGTH_SHORT).show();
		}
		mMagazineOverviewInterface.onGroupCoversDownloadFailed();
	}

	@Override
	public void onSearchRequest(String textToSearch) {
		// Only text whose trimmed length is at least 2 is searched: "a" is ignored and "ab" is
		// sent.
		if (!textToSearch.equals(null) && textToSearch.trim().length() > 1) {
			mCoverDownloadService.searchOverviewCovers(textToSearch);
		}
	}

	@Override
	public void onMagazineProductsReceived(MagazineProductsApiCall.MagazineProductsResponse magazineProductsResponse) {
		// Passes the product response to the fragment unchanged.
		mMagazineOverviewInterface.onMagazineProductsRecived(magazineProductsResponse);
	}

	@Override
	public void onMagazineProductsDownloadAborted(boolean cancelled) {
	}

	/**
	 * Reports article index results to the fragment and retries authentication-related resends up
	 * to Authentificator.AUTH_MAX_RETRY times through the shared counter.
	 */
	private class ArticlesOverviewResponseListener implements AbstractGenericAPICall.GenericApiCallListener<ArticlesOverviewApiCall.ArticlesOverviewResponse>{
		@Override
		public void onCallFinished(String urlString, ArticlesOverviewApiCall.ArticlesOverviewResponse response, int processingTime) {
			mAuthentificateRetryCounter = 0;
			// Only a response with a positive fixed article count reaches the fragment; an empty
			// index produces no callback at all.
			if (response != null && response.getArticleSummaryList()!= null && response.getArticleSummaryList().getArticleCountFixed() >0) {
				mMagazineOverviewInterface.onArticleIndexDownloadFinished(response);
			}
		}

		@Override
		public void onCallAborted(String urlString, boolean cancelled, int errorCode, String errorMessage) {
			mAuthentificateRetryCounter = 0;
			mMagazineOverviewInterface.onArticleIndexDownloadFailed();
		}

		@Override
		public void onCallNeedsToBeSentAgain(String urlString) {
			// Once the counter reaches AUTH_MAX_RETRY, the call is treated as a cancelled abort
			// and the fragment is told the index failed.
			if (mAuthentificateRetryCounter < Authentificator.AUTH_MAX_RETRY) {
				mMagazineOverviewInterface.onArticleIndexCallNeedsToBeSentAgain();
				mAuthentificateRetryCounter++;
			} else {
				onCallAborted(urlString, true, 0, getString(R.string.internet_error));
			}
		}
	}

	@Override
	public void onArticleIndexRequest(CoverItem coverItem) {
		// Each request gets its own listener, but all listeners share the activity's retry
		// counter.
		ArticlesOverviewApiCall articlesOverviewCall  = new ArticlesOverviewApiCall(CoverManager.this,
                coverItem.getMagazineExternalId(),
                coverItem.getMagId());

		articlesOverviewCall.setListener(new ArticlesOverviewResponseListener());
		articlesOverviewCall.executeOnThreadPool();
	}

	@Override
	public void showMenuToggleButton() {
		mMenuToggleButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideMenuToggleButton() {
		mMenuToggleButton.setVisibility(View.INVISIBLE);
	}

	@Override
	public void setCategoryTitle(String title) {
		// The title is upper-cased with the device locale; null clears it.
		if(title != null) {
			mCategoryTitle.setText(title.toUpperCase(Locale.getDefault()));
		} else {
			mCategoryTitle.setText("");
		}
	}

	@Override
	public void onSearchFinished(List<OverviewSearchApiCall.OverviewSearchResponse> searchOverviewArray) {
		Util.stopLoadingAnimation();

		if (searchOverviewArray != null && searchOverviewArray.size() != 0) {
			// Results go to the menu layout, not the fragment, and search mode is entered only
			// when there is at least one result.
			mIsInSearchResults = true;
			mCoverMenuLayout.onSearchFinished( searchOverviewArray );
		} else {
			//No results found
			Toast.makeText(this, getString(R.string.search_no_results), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onSearchAborted(boolean cancelled, String errorMessage) {
		Util.stopLoadingAnimation();
		// Leaves search mode but keeps the current fragment and its list.
		returnFromSearch(false);
		if (!cancelled) {
			Toast.makeText(this, String.format(Locale.US, getString(R.string.search_failed), errorMessage), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onConnectionLost() {
			Toast.makeText(this, R.string.internet_connection_lost_title, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onConnectionEstablished() {
		// For the category overview, a restored connection starts the data load again.
		if (mFragmentType == GridFragment.TypeOfFragment.DEFAULT) {
			loadData();
		}
	}

	@Override
	protected void onAuthentificationSucceeded() {
		// loadData runs after a successful authentication only for the category overview.
		if (mFragmentType == GridFragment.TypeOfFragment.DEFAULT) {
			loadData();
		}
	}

	@Override
	protected void onAuthentificationSucceededWithAppTokenWarning(Date warningDate, String warningLink, String message) {
		if (mFragmentType == GridFragment.TypeOfFragment.DEFAULT) {
			loadData();
		}
	}

	@Override
	protected void onAuthentificationAppTokenExpired(Date expireDate, String expiredLink, String message) {
	}

	@Override
	protected void onAuthentificationAborted(boolean cancelled, String errorMessage) {
	}

	@Override
	public void onShowroomDownloadFinished(final CoverItemList coverItemList) {
		// When the showroom content fragment is on screen it is replaced first, and displaying is
		// posted to the main thread so it runs after that commit has executed.
		if (getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ContentShowroom) {
			createCoverflowFragment();
			// Display the covers after the fragment transaction has been posted
			Handler hand = new Handler();
			hand.post(new Runnable() {
				@Override
				public void run() {
					displayCoverItems(SHOWROOM_CATEGORY_ID, coverItemList, null, true);
					mCoverMenuLayout.setListviewMineType();
				}
			});
		} else {
			displayCoverItems(SHOWROOM_CATEGORY_ID, coverItemList, null, true);
			mCoverMenuLayout.setListviewMineType();
		}
	}

	@Override
	public void onShowroomDownloadAborted(boolean cancelled) {
		Util.stopLoadingAnimation();
		// The toast is skipped while the activity is finishing.
		if (!isFinishing()) {
			Toast.makeText(this, getString(R.string.showroom_login_error), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void setStartActivityFromArchive(boolean fromArchive) {
	}

	/**
	 * Stores the billing support result in mBillingSupported and refreshes the fragment once
	 * purchases are synchronized.
	 */
	private class CoverPaymentResponseHandler extends PaymentResponseHandler {

		public CoverPaymentResponseHandler(Activity mActivity) {
			super(mActivity);
		}

		@Override
		protected void onBillingSupportedFinished(boolean isSupported) {
			super.onBillingSupportedFinished(isSupported);
			mBillingSupported = isSupported;
		}

		@Override
		protected void onPurchaseSynchronizationFinished() {
			super.onPurchaseSynchronizationFinished();
			mMagazineOverviewInterface.onRefreshRequest();
		}
	}

	@Override
	public void onZoomToolClicked() {
	}

	@Override
	public void onStartTextOnlyActivity() {
	}

	@Override
	public void onGridStateChanged(boolean isOffline) {
	}

	@Override
	public int getCurrentPage() {
		return 0;
	}
}
