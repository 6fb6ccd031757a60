/*
 * Builds a side menu inside a ViewFlipper: a main list with a search header, plus shop-category,
 * "mine" and settings sub-lists that are pushed onto the flipper when the matching main row is
 * tapped. Each tap becomes calls on MagazineOverviewDatasource (pop fragments, replace the content
 * fragment, set the title, show or hide the spinner, select a category) and a tracking event. The
 * listeners share mTypeOfSelection, mCheckedItemPos, mLastPosition and mShopCategorySwitch, which
 * decide which row to re-check when a sub-list reopens and whether the shop must reload its
 * category. onCreateMenuStructure must run before the methods that touch the list views, since it
 * creates them. The shop position persists across runs under the preference key it reads there and
 * that saveToPreferences writes.
 */
package com.zenratra.keosklib.sidemenu.menuflipper.covermenu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.cover.AbstractDefaultViewFragment;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.coverflow.CoverflowFragment;
import com.zenratra.keosklib.cover.details.DetailsFragment;
import com.zenratra.keosklib.cover.grid.GridFragment;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.cover.search.OverviewListViewFragment;
import com.zenratra.keosklib.serverapi.overview.search.OverviewSearchApiCall;
import com.zenratra.keosklib.settings.fragments.contents.ContentAbout;
import com.zenratra.keosklib.settings.fragments.contents.ContentActivatePrintSubscription;
import com.zenratra.keosklib.settings.fragments.contents.ContentAppID;
import com.zenratra.keosklib.settings.fragments.contents.ContentAppImprovement;
import com.zenratra.keosklib.settings.fragments.contents.ContentFragment;
import com.zenratra.keosklib.settings.fragments.contents.ContentHelp;
import com.zenratra.keosklib.settings.fragments.contents.ContentLanguageFilter;
import com.zenratra.keosklib.settings.fragments.contents.ContentLegal;
import com.zenratra.keosklib.settings.fragments.contents.ContentPrivacy;
import com.zenratra.keosklib.settings.fragments.contents.ContentPushNotificationCenter;
import com.zenratra.keosklib.settings.fragments.contents.ContentRecommendAppCenter;
import com.zenratra.keosklib.settings.fragments.contents.ContentRestorePurchases;
import com.zenratra.keosklib.settings.fragments.contents.ContentShowroom;
import com.zenratra.keosklib.settings.fragments.contents.ContentStorage;
import com.zenratra.keosklib.sidemenu.menuflipper.MenuLayout;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class represents a menu that can be opened and closed.
 */
public class CoverMenuLayout extends MenuLayout {

	/**
	 * Flipper that holds the main layout directly; each sub-list is handed to the inherited
	 * flipperAnimation when it is opened.
	 */
	private final ViewFlipper mViewFlipper;
	private final Context mContext;
	private final MagazineOverviewDatasource mMagazineOverviewDatasource;
	private ListView mShopListView;
	/**
	 * Zero-based index into the datasource's category list of the last chosen shop category;
	 * loaded from preferences with default 0 and written back by saveToPreferences.
	 */
	private int mLastPosition;
	/**
	 * Set to true whenever a mine or settings row replaces the content, or from outside through
	 * setShopCategorySwitch; the next SHOP tap consumes it, resets it to false, pops fragments and
	 * reselects the saved category.
	 */
	private boolean mShopCategorySwitch = false;
	/**
	 * Both mine adapters wrap the same string list and differ only in row layout;
	 * setListviewMineType picks one by showroom state.
	 */
	private ArrayAdapter<String> mAdapterMine;
	private ArrayAdapter<String> mAdapterMineShowroom;
	/**
	 * Row to re-check when the sub-list named by mTypeOfSelection is reopened. For the shop it is
	 * one past mLastPosition, e.g. mLastPosition 2 gives 3.
	 */
	private int mCheckedItemPos = 0;
	/**
	 * SHOP, MINE and SETTINGS make the matching sub-list restore mCheckedItemPos; content-only
	 * main rows reset it to NOSELECTION.
	 */
	private TypeOfSelection mTypeOfSelection = TypeOfSelection.NOSELECTION;
	private ListView mListViewMine;
	/**
	 * Only assigned by the storage management settings row; onRefreshRequest forwards to it, and
	 * it keeps that value after other rows are chosen.
	 */
	private ContentFragment mRefreshableContentFragment;
	private ListView mMainListView;

	/**
	 * The constructor ignores its string argument, so the constants carry no value beyond their
	 * identity.
	 */
	public enum TypeOfSelection {SHOP("shop"), MINE("mine"), SETTINGS("settings"), NOSELECTION("noselection"); TypeOfSelection(String typeOfFragment){}};

	/**
	 * Only stores references; no views exist until onCreateMenuStructure is called.
	 */
	public CoverMenuLayout(Context context, ViewFlipper flipper, MagazineOverviewDatasource datasource) {
		super(context, flipper);
		mContext = context;
		mViewFlipper = flipper;
		mMagazineOverviewDatasource = datasource;
	}

	/**
	 * Inflates the main list, header and the three sub-lists, fills their adapters, and installs
	 * one click listener per list. It must run once before any other method that uses
	 * mShopListView, mListViewMine or mMainListView.
	 */
	public void onCreateMenuStructure() {
		ListView listViewSettings;
		FrameLayout shopItem;
		FrameLayout settingsItem;
		FrameLayout mineItem;
		SharedPreferences prefs = mContext.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);

		// Same preferences file and key that saveToPreferences writes; a fresh install starts at
		// category 0.
		mLastPosition = prefs.getInt("shopCategoryPosition", 0);
		ArrayList<String> settingsPressed = new ArrayList<String>();
		ArrayList<String> stringMinePressed = new ArrayList<String>();
		int i;
		// Labels are added in the order of the section arrays, so a list position is also the
		// index the click handlers use to look up the section.
		for(i=0; i< CoverMenuConstants.SETTINGS_MENU_SECTIONS.length; i++) {
			settingsPressed.add(mContext.getString(CoverMenuConstants.SETTINGS_MENU_SECTIONS[i].getStringResourceID()));
		}
		for(i=0; i< CoverMenuConstants.MINE_MENU_SECTIONS.length; i++) {
			stringMinePressed.add(mContext.getString(CoverMenuConstants.MINE_MENU_SECTIONS[i].getStringResourceID()));

		}

		/**
		 * Do the header magazine main item
		 */
		View headerMainContainer = mInflater.inflate(R.layout.header_magazine_main, null);
		// Header row holding the main search field; hidden entirely for branded apps.
		final RelativeLayout headerMain = (RelativeLayout)headerMainContainer.findViewById(R.id.singleRow);
		// Shared by the header search and the shop search field. Only the search IME action acts:
		// the text is UTF-8 encoded and passed to the datasource, the field is cleared and the
		// keyboard hidden. Both branches return false, so the event is never reported as consumed.
		TextView.OnEditorActionListener searchListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					mMagazineOverviewDatasource.onSearchRequest(Util.createEncodedString(v.getText().toString(), "UTF-8"));
					v.setText("");
					InputMethodManager imm = (InputMethodManager)mContext.getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					return false;
				}
				return false;
			}
		};
		final EditText search = (EditText)headerMain.findViewById(R.id.search);
		search.setOnEditorActionListener(searchListener);

		MainListAdapter adapterMain =new MainListAdapter(mContext);
		// The main list starts with row 0 checked; setListviewMineType checks row 0 again later.
		mMainListView = (ListView)mInflater.inflate(R.layout.cover_main_listview, null);
		if (AppConfig.getInstance().isBrandedApp()) {
			headerMain.setVisibility(View.GONE);
		}
		mMainListView.setAdapter(adapterMain);
		mMainListView.setSelector(R.drawable.menu_list_selector);
		mMainListView.setItemChecked(0, true);

		// One drawable instance is set as the background of all three back arrows.
		final Drawable imageBackgroundDrawable = mContext.getResources().getDrawable(R.drawable.menu_list_selector);
		
		TextView txtView = (TextView)mInflater.inflate(R.layout.menu_item_noimage, null);
		txtView.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.OSWALD_LIGHT_FONT));
		
		// The shop, settings and mine sub-lists each inflate the same list_view layout and look up
		// its list and back arrow by the same ids.
		shopItem = (FrameLayout)mInflater.inflate(R.layout.list_view, null);
		mShopListView = (ListView)shopItem.findViewById(R.id.list_view);
		final LinearLayout shopSearchLayout = (LinearLayout)shopItem.findViewById(R.id.shop_search);
		mShopListView.setSelector(R.drawable.menu_list_selector);
		ImageView backArrow = (ImageView)shopItem.findViewById(R.id.back_arrow);
		backArrow.setBackgroundDrawable(imageBackgroundDrawable);

		EditText shopSearch = (EditText) shopSearchLayout.findViewById(R.id.search);
		shopSearch.setOnEditorActionListener(searchListener);
		ArrayAdapter<String> adapterSettingsItem = new ArrayAdapter<String>(mContext, R.layout.menu_item_noimage,
				settingsPressed);
		settingsItem = (FrameLayout)mInflater.inflate(R.layout.list_view, null);
		listViewSettings = (ListView)settingsItem.findViewById(R.id.list_view);
		listViewSettings.setAdapter(adapterSettingsItem);
		listViewSettings.setSelector(R.drawable.menu_list_selector);

		ImageView settingsBackArrow = (ImageView)settingsItem.findViewById(R.id.back_arrow);
		settingsBackArrow.setBackgroundDrawable(imageBackgroundDrawable);

		// Both adapters are built before setListviewMineType runs, since it installs one of them.
		mAdapterMine =	  new ArrayAdapter<String>(mContext , R.layout.menu_item_noimage,
						stringMinePressed);

		mAdapterMineShowroom = new ArrayAdapter<String>(mContext, R.layout.menu_item_noimage_showroomlogged,
						stringMinePressed);
		mineItem = (FrameLayout)mInflater.inflate(R.layout.list_view, null);
		mListViewMine = (ListView)mineItem.findViewById(R.id.list_view);
		mListViewMine.setSelector(R.drawable.menu_list_selector);
		ImageView mineBackArrow = (ImageView)mineItem.findViewById(R.id.back_arrow);
		mineBackArrow.setBackgroundDrawable(imageBackgroundDrawable);
		// Must come after mListViewMine and mMainListView are assigned, because
		// setListviewMineType dereferences both.
		setListviewMineType();
		// Only the main column is added to the flipper here; sub-lists are added later by
		// flipperAnimation.
		LinearLayout mLayout = new LinearLayout(mContext);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.addView(headerMainContainer);
		mLayout.addView(mMainListView);
		mViewFlipper.addView(mLayout);
		// Both fields hold the input method service; one hides the keyboard for the header search
		// field and the other for the shop search field.
		mMainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			final InputMethodManager inputMethodManager = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			final InputMethodManager inputMethodManagerMine = (InputMethodManager) mContext
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Every main tap resets the mine and settings lists to row 0; the SETTINGS and
				// MINE cases then restore mCheckedItemPos if that list last owned the selection.
				view.setSelected(true);
				mListViewMine.setItemChecked(0, true);
				listViewSettings.setItemChecked(0, true);
				// position indexes MAIN_MENU_SECTIONS directly, so the rows of MainListAdapter
				// must follow that array's order.
				switch (CoverMenuConstants.MAIN_MENU_SECTIONS[position]) {
				// Content-only rows follow one pattern: pop fragments, hide the spinner, clear the
				// selection type, show a new content fragment, set the section title and track the
				// page.
				case SHARE:
					mMagazineOverviewDatasource.popRemainingFragments();
					mMagazineOverviewDatasource.hideDefaultViewSpinner();
					mTypeOfSelection = TypeOfSelection.NOSELECTION;
					ContentRecommendAppCenter recomendFragment = new ContentRecommendAppCenter();
					mMagazineOverviewDatasource.replaceFragments(recomendFragment, false);
					mMagazineOverviewDatasource.setCategoryTitle(mContext.getString(CoverMenuConstants.MAIN_MENU_SECTIONS[position]
							.getStringResourceID()));
					TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_SHARE,null, 0L);

					break;
				// Unlike SHARE, this case does not pop remaining fragments before replacing.
				case SUPPORT:
					mMagazineOverviewDatasource.hideDefaultViewSpinner();
					mTypeOfSelection = TypeOfSelection.NOSELECTION;
					ContentHelp supportFragment = new ContentHelp();
					supportFragment.setMagazineOverviewDatasource(mMagazineOverviewDatasource);
					mMagazineOverviewDatasource.replaceFragments(supportFragment, false);
					mMagazineOverviewDatasource.setCategoryTitle(mContext.getString(CoverMenuConstants.MAIN_MENU_SECTIONS[position]
							.getStringResourceID()));
					TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_SUPPORT,null, 0L);

					break;
				// Does not change mTypeOfSelection; it only opens the settings sub-list, restoring
				// the checked row if settings owned the selection.
				case SETTINGS:
					if(mTypeOfSelection == TypeOfSelection.SETTINGS){
						listViewSettings.setItemChecked(mCheckedItemPos, true);
					}
					TextView versionNumberText = (TextView)settingsItem.findViewById(R.id.version_number_label);
					versionNumberText.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));
					String versionName = "";
					try {
						versionName = mContext.getPackageManager()
								.getPackageInfo(mContext.getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					versionNumberText.setText("Version: " + versionName);
					versionNumberText.setVisibility(View.VISIBLE);

					flipperAnimation(settingsItem, false);
					TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_SETTINGS,null, 0L);

					break;
				// Hides the keyboard of both search fields, then either reopens the shop sub-list
				// or, for branded or showroom apps, only reloads the category in place.
				case SHOP:
					mMagazineOverviewDatasource.setFragmentType(GridFragment.TypeOfFragment.DEFAULT);
					inputMethodManager.hideSoftInputFromWindow(search.getWindowToken(), 0);
					inputMethodManagerMine.hideSoftInputFromWindow(shopSearch.getWindowToken(), 0);
					// Coming from another section, the checked row is derived from the saved
					// category: mLastPosition 2 gives mCheckedItemPos 3. If SHOP is already
					// selected the value from selectShopCategory is kept.
					if(mTypeOfSelection != TypeOfSelection.SHOP){
						mCheckedItemPos = mLastPosition;
						mCheckedItemPos ++;
					}
					mTypeOfSelection = TypeOfSelection.SHOP;
					mShopListView.setItemChecked(mCheckedItemPos, true);
					if (AppConfig.getInstance().isBrandedApp() || AppConfig.getInstance().isInShowroom()) {

						if (mShopCategorySwitch) {
							mShopCategorySwitch = false;
							mMagazineOverviewDatasource.popRemainingFragments();
							// Branded and showroom apps have no shop sub-list; the category id
							// passed is Integer.MIN_VALUE with the saved position.
							mMagazineOverviewDatasource.categorySelection(Integer.MIN_VALUE, mLastPosition);
						}
						mMagazineOverviewDatasource.showDefaultViewSpinner();
					} else {
						mMagazineOverviewDatasource.setCategoryTitle("");
						// Rebuilds the shop adapter, whose posted check of mLastPosition runs
						// after the mCheckedItemPos check above.
						onCategoryItemListDownloaded();
						flipperAnimation(shopItem, true);

						if (mShopCategorySwitch) {
							mShopCategorySwitch = false;
							if (mMagazineOverviewDatasource != null && mMagazineOverviewDatasource.getCategoryItems() != null) {
								mMagazineOverviewDatasource.popRemainingFragments();
								// An empty category list triggers a tree refresh and selects id -1
								// at position 0 instead of reading the saved category, which would
								// throw on an empty list.
								if (mMagazineOverviewDatasource.getCategoryItems().size() == 0) {
									mMagazineOverviewDatasource.refreshCategoryTree();
									mMagazineOverviewDatasource.categorySelection(-1, 0);
								} else {
									// Clamps a stale saved position: with 5 saved and 3
									// categories, position 0 and its category id are used.
									int shopPosition = mLastPosition < mMagazineOverviewDatasource.getCategoryItems().size() ? mLastPosition : 0;
									mMagazineOverviewDatasource.categorySelection(
											mMagazineOverviewDatasource.getCategoryItems().get(shopPosition).getCategoryId(), shopPosition);
								}
							}
						}
					}
					TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_SHOP,null, 0L);
					break;
				// Like SETTINGS, only opens the sub-list and leaves mTypeOfSelection unchanged.
				case MINE:

					if(mTypeOfSelection == TypeOfSelection.MINE){
						mListViewMine.setItemChecked(mCheckedItemPos, true);
					}
					flipperAnimation(mineItem, false);
					TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_MINE,null, 0L);


					break;
				case SHOWROOM:
					mMagazineOverviewDatasource.popRemainingFragments();
					mMagazineOverviewDatasource.hideDefaultViewSpinner();
					mTypeOfSelection = TypeOfSelection.NOSELECTION;
					ContentShowroom showroomFragment = new ContentShowroom();
					mMagazineOverviewDatasource.replaceFragments(showroomFragment, false);
					mMagazineOverviewDatasource.setCategoryTitle(mContext.getString(CoverMenuConstants.MAIN_MENU_SECTIONS[position]
							.getStringResourceID()));
					TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_SHOWROOM,null, 0L);

					break;
				case ABOUT:
					mMagazineOverviewDatasource.popRemainingFragments();
					mMagazineOverviewDatasource.hideDefaultViewSpinner();
					mTypeOfSelection = TypeOfSelection.NOSELECTION;
					ContentAbout aboutFragment = new ContentAbout();
					mMagazineOverviewDatasource.replaceFragments(aboutFragment, false);
					mMagazineOverviewDatasource.setCategoryTitle(mContext.getString(CoverMenuConstants.MAIN_MENU_SECTIONS[position]
							.getStringResourceID()));
					TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_ABOUT,null, 0L);

					break;
				case PRIVACY:
					mMagazineOverviewDatasource.popRemainingFragments();
					mMagazineOverviewDatasource.hideDefaultViewSpinner();
					mTypeOfSelection = TypeOfSelection.NOSELECTION;
					ContentPrivacy privacyFragment = new ContentPrivacy();
					mMagazineOverviewDatasource.replaceFragments(privacyFragment, false);
					mMagazineOverviewDatasource.setCategoryTitle(mContext.getString(CoverMenuConstants.MAIN_MENU_SECTIONS[position]
							.getStringResourceID()));
					TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_PRIVACY,null, 0L);

					break;
				case POWERED_BY_3DZ:
					// FLAG_ACTIVITY_NEW_TASK is required when mContext is not an Activity; without
					// it startActivity throws.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mContext.getString(R.string.powered_by_link)));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
					TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_POWERED_BY,null, 0L);

					break;
				default:
					break;
				}

			}

		});


		// Shop rows go through selectShopCategory, which keeps mLastPosition and mCheckedItemPos
		// in step.
		mShopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectShopCategory(position);
			}
		});



		/**
		 * Do the Mine on click
		 */

		mListViewMine.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				// Marks the shop for reload on its next tap and records this row so reopening the
				// mine list re-checks it.
				mShopCategorySwitch = true;
				mMagazineOverviewDatasource.hideDefaultViewSpinner();
				mTypeOfSelection = TypeOfSelection.MINE;
				mCheckedItemPos = position;
				mMagazineOverviewDatasource.setCategoryTitle(mContext.getString(CoverMenuConstants.MINE_MENU_SECTIONS[position].getStringResourceID()));
				mMagazineOverviewDatasource.hideDefaultViewSpinner();
				mMagazineOverviewDatasource.popRemainingFragments();
				// Same index rule as the main list: position must match MINE_MENU_SECTIONS order.
				// Grid-style sections go through createAndSetFragmentData; the rest show a content
				// fragment.
				switch (CoverMenuConstants.MINE_MENU_SECTIONS[position]) {
				case ACTIVATE_PRINT_SUBSCRIPTION:
					mMagazineOverviewDatasource.hideDefaultViewSpinner();
					ContentActivatePrintSubscription activatePrintSubscriptionFragment =
							new ContentActivatePrintSubscription();
					mMagazineOverviewDatasource.replaceFragments(activatePrintSubscriptionFragment, false);
					TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_MINE_PAK,null, 0L);

					break;
				case PURCHASES:
					createAndSetFragmentData(GridFragment.TypeOfFragment.PURCHASES);
					TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_MINE_PURCHASES,null, 0L);

					break;
				case FAVORITE:
					createAndSetFragmentData(GridFragment.TypeOfFragment.FAVORITE);
					TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_MINE_FAVORITES,null, 0L);

					break;
				case HISTORY:
					createAndSetFragmentData(GridFragment.TypeOfFragment.HISTORY);
					TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_MINE_HISTORY,null, 0L);

					break;
				case TRANSFER_PURCHASES:
					mMagazineOverviewDatasource.hideDefaultViewSpinner();
					ContentAppID transferPurchasesFragment = new ContentAppID();
					transferPurchasesFragment.setMagazineOverviewDatasource(mMagazineOverviewDatasource);
					mMagazineOverviewDatasource.replaceFragments(transferPurchasesFragment, false);
					TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_MINE_TRANSFER_PURCHASES,null, 0L);

					break;
				case READ_OFFLINE:
					createAndSetFragmentData(GridFragment.TypeOfFragment.OFFLINE);
					TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_MINE_READ_OFFLINE,null, 0L);

					break;
				case RESTORE_PURCHASES:
					mMagazineOverviewDatasource.hideDefaultViewSpinner();
					ContentRestorePurchases restorePurchasesFragment = new ContentRestorePurchases();
					restorePurchasesFragment.setIsCoverMenu(true);
					mMagazineOverviewDatasource.replaceFragments(restorePurchasesFragment, false);
					TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_MINE_RESTORE_PURCHASES,null, 0L);

					break;
				default:
					break;
				}


			}
		});

		/**
		 * Do the Settings on click
		 */
		listViewSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, final int position, long id) {
				// Mirrors the mine handler: marks the shop for reload, records SETTINGS and the
				// row, then pops fragments before showing the section.
				mShopCategorySwitch = true;
				mTypeOfSelection = TypeOfSelection.SETTINGS;
				mCheckedItemPos = position;
				mMagazineOverviewDatasource.hideDefaultViewSpinner();
				mMagazineOverviewDatasource.popRemainingFragments();
				switch (CoverMenuConstants.SETTINGS_MENU_SECTIONS[position]) {
				
				case STORAGE_MANAGEMENT:
						ContentStorage storageManagementFragment = new ContentStorage();
						storageManagementFragment.setMagazineOverviewDatasource(mMagazineOverviewDatasource);
						mMagazineOverviewDatasource.replaceFragments(storageManagementFragment, false);
						// Kept so onRefreshRequest can reach the storage screen later.
						mRefreshableContentFragment= storageManagementFragment;
						TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_SETTINGS_STORAGE_MANAGEMENT,null, 0L);
						break;
					case APP_IMPROVEMENT:
						ContentAppImprovement appImprovementFragment = new ContentAppImprovement();
						mMagazineOverviewDatasource.replaceFragments(appImprovementFragment, false);
						TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_SETTINGS_APP_IMPROVEMENT,null, 0L);
							break;
				case PUSH_NOTIFICATION:
						ContentPushNotificationCenter pushNotificationCenterFragment = new ContentPushNotificationCenter();
						mMagazineOverviewDatasource.replaceFragments(pushNotificationCenterFragment, false);
						break;
				case LANGUAGE_FILTER:
						ContentLanguageFilter languageFilter = new ContentLanguageFilter();
						languageFilter.setMagazineOverviewDatasource(mMagazineOverviewDatasource);
						mMagazineOverviewDatasource.replaceFragments(languageFilter, false);
						break;
				case LEGAL_INFORMATION:
						ContentLegal legalInformation = new ContentLegal();
						mMagazineOverviewDatasource.replaceFragments(legalInformation, false);
						break;
				default:
					break;
				}
				// Runs after the switch, so every settings row, including an unmatched default,
				// sets its title.
				mMagazineOverviewDatasource
						.setCategoryTitle(mContext.getString(CoverMenuConstants.SETTINGS_MENU_SECTIONS[position].getStringResourceID()));
			}
		});
	}

	/**
	 * Picks the fragment class from the configured default view (NONE falls back to grid), and
	 * phones always get a grid. The type is set on both datasource and fragment before wiring, the
	 * spinner is shown, then the fragment replaces the content and is registered as the default
	 * view. If the configured view matches none of the cases on a tablet, fragment stays null and
	 * nothing changes.
	 */
	private void createAndSetFragmentData(GridFragment.TypeOfFragment type) {
		AbstractDefaultViewFragment fragment = null;
		switch(AppConfig.getInstance().getDefaulView()) {
			case GRID: fragment = new GridFragment(); break;
			case COVERFLOW: fragment = new CoverflowFragment(); break;
			case DETAILS: fragment = new DetailsFragment(); break;
			case NONE: fragment = new GridFragment(); break;
		}
		if(!Dimensions.isTablet(mContext.getResources())) {
			fragment = new GridFragment();
		}
		if (fragment != null) {

			mMagazineOverviewDatasource.setFragmentType(type);
			fragment.setTypeOfFragment(type);
			fragment.setDataSource(mMagazineOverviewDatasource);
			fragment.setCoverMenu(this);
			mMagazineOverviewDatasource.showDefaultViewSpinner();

			mMagazineOverviewDatasource.replaceFragments(fragment, false);
			mMagazineOverviewDatasource.setDefaultViewFragment(fragment);

		}
	}

	/**
	 * Re-tapping the current category only toggles the menu. Otherwise it tracks and titles the
	 * category, selects it by id and position, stores the position and toggles the menu. Example:
	 * tapping row 3 when the last was 1 sets mLastPosition 3 and mCheckedItemPos 4.
	 */
	private void selectShopCategory(final int position) {
		if (position != mLastPosition) {
			final CategoryItem categoryItem = mMagazineOverviewDatasource.getCategoryItems().get(position);

			TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_MENU_SHOP_CATEGORY, categoryItem.getName(), 0L);
			mMagazineOverviewDatasource.setCategoryTitle(categoryItem.getName().toUpperCase(Locale.US));
			mMagazineOverviewDatasource.categorySelection(categoryItem.getCategoryId(), position);
			mLastPosition = position;
			mMagazineOverviewDatasource.toggleMenu();
			mTypeOfSelection = TypeOfSelection.SHOP;
			mCheckedItemPos = position + 1;
		} else
			mMagazineOverviewDatasource.toggleMenu();
	}


	/**
	 * Lets outside code force the next SHOP tap to pop fragments and reselect the saved category.
	 */
	public void setShopCategorySwitch(boolean state) {
		mShopCategorySwitch = state;
	}

	/**
	 * Rebuilds the shop list from the datasource's category items and checks the last selected category.
	 */
	public void onCategoryItemListDownloaded() {

		// A null category list yields an empty shop list rather than an error.
		ArrayList<String> stringShopPressed = new ArrayList<String>();
		if (mMagazineOverviewDatasource.getCategoryItems() != null) {
			for (CategoryItem item : mMagazineOverviewDatasource.getCategoryItems()) {
				// Upper-casing with Locale.US keeps the labels independent of the device locale's
				// case rules.
				stringShopPressed.add(item.getName().toUpperCase(Locale.US));
			}
		}

		final ArrayAdapter<String> adapterShopItem = new ArrayAdapter<String>(mContext, R.layout.menu_item_noimage,
				stringShopPressed);
		mShopListView.setAdapter(adapterShopItem);
		adapterShopItem.notifyDataSetChanged();

		// The Handler binds to the calling thread's Looper, so this must run on a thread with one;
		// the check runs on a later turn of that queue, after the new adapter is installed.
		Handler handler = new Handler();
		handler.post(new Runnable() {

			public void run() {
				// Falls back to row 0 when the saved position is past the end: with 3 rows, a
				// saved 4 fails 4 <= 2. An empty list gives 0 <= -1 false and also checks row 0.
				if (mLastPosition <= adapterShopItem.getCount() - 1) {
					mShopListView.setItemChecked(mLastPosition, true);
				} else {
					mShopListView.setItemChecked(0, true);
				}
			}// end run
		});// end post();
	}

	/**
	 * Save the "shopCategoryPosition" element in the sharedPreferences
	 */
	public void saveToPreferences(){
		// Same file and key read in onCreateMenuStructure; commit writes synchronously and its
		// result is ignored.
		SharedPreferences.Editor editor = mContext.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE).edit();
		editor.putInt("shopCategoryPosition", mLastPosition);
		editor.commit();
	}

	/**
	 * Builds a new list view on each call with one row per result title; a tap maps the row back
	 * to the same index in searchResult and passes its external id to the datasource. The list is
	 * then pushed onto the flipper.
	 */
	public void onSearchFinished(final List<OverviewSearchApiCall.OverviewSearchResponse> searchResult) {


		FrameLayout searchFragment = (FrameLayout)mInflater.inflate(R.layout.list_view, null);
		ListView searchResultList = (ListView)searchFragment.findViewById(R.id.list_view);
		final View backArrow = searchFragment.findViewById(R.id.back_arrow);
		backArrow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.menu_list_selector));

		ArrayList<String> searchArrayList = new ArrayList<String>();
		for(OverviewSearchApiCall.OverviewSearchResponse resp : searchResult){

			searchArrayList.add(resp.getTitle());
		}
		final ArrayAdapter<String>    searchAdapter = new ArrayAdapter<String>(mContext, R.layout.menu_item_noimage,searchArrayList);
		searchResultList.setAdapter(searchAdapter);
		searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mMagazineOverviewDatasource.onShowGroupPressed(searchResult.get(position).getExternalId());


			}



		});
		flipperAnimation(searchFragment, false);

	}

	/**
	 * Acts only while the datasource reports being in search results; otherwise the downloaded
	 * covers are ignored here.
	 */
	public void onGroupCoversDownloadFinished(final CoverItemList coverItemList) {
		boolean isInSearch = mMagazineOverviewDatasource.isInSearchResults();
		if(isInSearch){

			OverviewListViewFragment overviewList = new OverviewListViewFragment();
			overviewList.setDataType("searchCoversData");
			overviewList.setCoverItemList(coverItemList);
			overviewList.setMagazineOverviewDatasource(mMagazineOverviewDatasource);
			mMagazineOverviewDatasource.replaceFragments(overviewList, false);
		}
	}

	@Override
	public void onMenuBackButtonPressed(boolean closeMenu) {
		boolean isInSearch = mMagazineOverviewDatasource.isInSearchResults();
		if(isInSearch){
			mMagazineOverviewDatasource.returnFromSearch(true); 
		}
	}

	/**
	 * Does nothing until the storage management row has been opened at least once.
	 */
	public void onRefreshRequest(){
		if(mRefreshableContentFragment != null)
			mRefreshableContentFragment.onRefreshRequest();
	}

	/**
	 * Re-checks main row 0, then outside the showroom installs the normal mine adapter and enables
	 * the list; in the showroom the list is disabled and uses the showroom row layout.
	 */
	public void setListviewMineType(){
		mMainListView.setItemChecked(0, true);
		if(!AppConfig.getInstance(mContext).isInShowroom()){
			mListViewMine.setAdapter(mAdapterMine);
			mListViewMine.setEnabled(true);
		}else{
			mListViewMine.setEnabled(false);
			mListViewMine.setAdapter(mAdapterMineShowroom);	
		}
	}
}
