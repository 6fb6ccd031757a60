/*
 * Builds and drives a magazine viewer's side menu: a main list whose rows depend on the issue, the
 * app configuration and the available products, plus sub-panels (index, page thumbnails, share,
 * archive, search results, buy) that row clicks slide into the inherited view flipper. Callers
 * must set the cover item, side menu, content view and share listener before calling
 * createMenuStructure, because that method and the callbacks it registers dereference them without
 * null checks. Results that arrive later (archive list, products, search hits, thumbnail
 * downloads) are pushed into the panels that createMenuStructure built. Subclasses supply page
 * jumps, index jumps, viewer switching and whether the first spread holds two pages.
 */
package com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu;

import static com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu.MagazineMenuConstants.MAGAZINE_ITEM_STATE;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.FavoritesInterface;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.download.ZipFileDownloader;
import com.zenratra.keosklib.index.IndexItem;
import com.zenratra.keosklib.index.IndexListView;
import com.zenratra.keosklib.magazine.search.SearchItem;
import com.zenratra.keosklib.magazine.search.SearchListAdapter;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductItem;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductsResponse;
import com.zenratra.keosklib.sidemenu.ScrollAboveView;
import com.zenratra.keosklib.sidemenu.Sidemenu;
import com.zenratra.keosklib.sidemenu.menuflipper.MenuLayout;
import com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu.MagazineMenuConstants.MAGAZINE_MENU_ENUM;
import com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu.MagazineMenuConstants.MAGAZINE_SHARE_ENUM;
import com.zenratra.keosklib.thumbnail.ThumbnailItem;
import com.zenratra.keosklib.thumbnail.ThumbnailItemView;
import com.zenratra.keosklib.thumbnail.ThumbnailItemView.TouchSide;
import com.zenratra.keosklib.thumbnail.ThumbnailsListAdapter;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventType;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Paths.MediaNotMountedException;
import com.zenratra.keosklib.util.Paths.PathType;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.MagazineOverviewAbstract;

import database.Favorite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class RightMenuAbstract extends MenuLayout implements ScrollAboveView {
	/**
	 * Issue the menu describes; createMenuStructure and createStringForMain read it unguarded, so
	 * setCoverItem must run first.
	 */
	private CoverItem mCoverItem;
	private FrameLayout mIndexItem;
	private FrameLayout mPagesItem;
	private FrameLayout mArchiveItem;
	private FrameLayout mSearchItem;
	private FrameLayout mShareItem;
	private RelativeLayout mHeaderMain;
	private RelativeLayout mBuyPage;
	private IndexListView mListViewIndex;
	private ListView mListViewMain;
	private ListView mListViewPages;
	private ListView mListViewArchive;
	private ListView mSearchListView;
	/**
	 * Ordered rows of the main list; recomputed by createStringForMain whenever an input flag or
	 * the products change.
	 */
	private MagazineMenuConstants.MAGAZINE_MENU_ENUM[] stringMainWindow;
	private final Context mContext;
	private final FrameLayout mViewGroup; 	
	private ContentArchive mContentArchive;
	private boolean mHasTextOnly;
	private boolean mHasZoomTool;
	private boolean mHasThumbnails;
	private MagazineMenuConstants mMagazineMenuConstants;
	private View.OnClickListener mShareClickListener;
	/**
	 * Stays null until a response arrives for the main menu; while null, the last row is chosen
	 * from isForSale alone.
	 */
	private MagazineProductsApiCall.MagazineProductsResponse mMagazineProducts;
	/**
	 * Archive list cached for later archive presses; createMenuStructure clears it, so the next
	 * press asks the datasource again.
	 */
	private CoverItemList mCoverItemList;
	private Sidemenu mSidemenu;
	private View mContentView;
	private ImageView mMenuSliderPhone;
	/**
	 * Set by any MOVE on the phone slider and reset on UP, so a plain tap can be told apart from a
	 * drag.
	 */
	private boolean mMenuMoved = false;
	private MagazineMainAdapter mAdapterMain; 
	/**
	 * Fallback page count, used only when the cover item reports zero pages.
	 */
	private int mNumPages;
	/**
	 * Source of the last buy request, handed to the price list adapter when products arrive for
	 * the buy page.
	 */
	private PurchaseSourceView mPurchaseSourceView;
	private final MagazineOverviewDatasource mMagazineOverviewDatasource;
	private TextView.OnEditorActionListener mSearchListener;
	/**
	 * Created on the constructing thread and used only to delay closing the menu after the
	 * text-only row is chosen.
	 */
	private final Handler mHandler = new Handler(); 
	
	
	/**
	 * Only stores references; no views exist until createMenuStructure runs.
	 */
	public RightMenuAbstract(Context context,FrameLayout viewGroup, MagazineOverviewDatasource activity)
	{
		super(context,viewGroup);
		mContext = context;
		mMagazineOverviewDatasource = activity;
		this.mViewGroup = viewGroup;
	}
		
	
	/**
	 * Relies on mContentArchive, which createMenuStructure creates, so this callback must come
	 * after the menu is built.
	 */
	public void onCoverListDownloaded(CoverItemList coverItems){
		mCoverItemList = coverItems;
		mContentArchive.loadArchiveList(coverItems);
	}
	
	
	/**
	 * With isBuyInArchivePage true and a buy page already inflated, fills that page's price list.
	 * Otherwise a non-null response is stored and the whole menu is rebuilt, because products
	 * decide the BUY/DOWNLOAD rows. A true flag with no buy page does nothing.
	 */
	public void setMagazineProductsResponse(MagazineProductsResponse magazineProductsResponse, boolean isBuyInArchivePage)
	{
		if(mBuyPage != null && isBuyInArchivePage)
		{
			ListView priceList = (ListView)mBuyPage.findViewById(R.id.menu_price_list);
			priceList.setDividerHeight(0);
			// The title comes from the current cover item, and the source view from the latest
			// onBuyButtonPressed call.
			PurchaseListAdapter adapterPrice = new PurchaseListAdapter(mContext, magazineProductsResponse, mCoverItem.getTitle(), mPurchaseSourceView);		
			priceList.setAdapter(adapterPrice);									
		}
		else
		{
			if (!isBuyInArchivePage && magazineProductsResponse != null)
			{
				mMagazineProducts = magazineProductsResponse;
				createMenuStructure();			
			}				
		}
	}
	
	public void setCoverItem(CoverItem coverItem)
	{
		this.mCoverItem = coverItem;
	}
	
	public void setHasThumbnails(boolean isThumbnailsAvailable)
	{
		this.mHasThumbnails = isThumbnailsAvailable;
		// A list already built gets the row without a rebuild, so an open submenu stays.
		if(mAdapterMain != null)
		{
			stringMainWindow = createStringForMain();
			mAdapterMain.setTitles(stringMainWindow);
			mAdapterMain.notifyDataSetChanged();
		}
	}
	
	/**
	 * Only records the count and triggers no rebuild; it is read when the pages panel next loads
	 * thumbnails.
	 */
	public void setThumbnailsNumPages(int numPages)
	{
		this.mNumPages = numPages;
	}
	
	/**
	 * Sizes the placeholder to full width and the given pixel height and shows it, pushing the
	 * menu content below an action bar.
	 */
	public void addActionBarPadding(int height)
	{
		View placeholder = mViewGroup.findViewById(R.id.actionbar_placeholder_magazine_menu);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, height);
        placeholder.setLayoutParams(params);
        placeholder.setVisibility(View.VISIBLE);		
	}
	
	public void removeActionBarPadding()
	{
		View placeholder = mViewGroup.findViewById(R.id.actionbar_placeholder_magazine_menu);
        // GONE rather than INVISIBLE, so the placeholder stops taking any space.
        placeholder.setVisibility(View.GONE);				
	}
	
	/**
	 * Called through ScrollAboveView once createMenuStructure registers this object. Shows the
	 * phone slider while the menu is open and the drag indicator while it is closed. On close it
	 * also clears the slider-touched flag so the next drag starts fresh. Requires setContentView
	 * and setSidemenu beforehand.
	 */
	@Override
	public void onScrollChanged() {

		ImageView menuDragIndicator = (ImageView) mContentView.findViewById(R.id.menu_drag_indicator);

		if (mSidemenu.getAboveView().isMenuOpen()) {
			mMenuSliderPhone.setVisibility(View.VISIBLE);
			menuDragIndicator.setVisibility(View.INVISIBLE);
		} else {
			mMenuSliderPhone.setVisibility(View.INVISIBLE);
			menuDragIndicator.setVisibility(View.VISIBLE);
			mSidemenu.getBehindView().setMenuSliderTouched(false);

		}
	}	
	
	
	/**
	 * Rebuilds every panel from scratch, so any open submenu is discarded.
	 */
	public void createMenuStructure()
	{	
		stringMainWindow = createStringForMain();							
		// Must follow createStringForMain, which creates the mMagazineMenuConstants instance this
		// call writes into; in the other order that field would be null.
		MagazineMenuConstants.MAGAZINE_SHARE_ENUM[] stringSharePressed = createShareString();		
		createItemStateEnum();
		
		mCoverItemList = null;
		
		//Remove all views from the flipper
		this.mViewFlipper.removeAllViews();
				
		//initiate the slider handle for phones only
		mMenuSliderPhone = (ImageView) mViewGroup.findViewById(R.id.menu_drag_indicator_phone);
		//initiate the lister for the slider handle for phones only
		mMenuSliderPhone.setOnTouchListener(new View.OnTouchListener() {
		    //the following method is triggered when an item is touched
		    public boolean onTouch(View paramView, MotionEvent event) {
		    
		        if (event.getAction() == MotionEvent.ACTION_MOVE) {
		        	mMenuMoved = true;
		        	mSidemenu.getBehindView().setMenuSliderTouched(true);
		            } 

		        if (event.getAction() == MotionEvent.ACTION_UP) {
		        	if (!mMenuMoved) {
		        		mSidemenu.getBehindView().setMenuSliderTouched(false);
		        		//open the menu here on the click
		                mMagazineOverviewDatasource.toggleMenu();
		            }
		        	mMenuMoved = false;
		        }

		        return true;
		    }
		});
		
		
		// The switch is shown only for issues with articles. Its tag holds the current viewer
		// type, taken from the stored preference, which defaults to the PDF state.
		if (mCoverItem.isArticlesEnabled())
		{
			final ImageView articlePdfSwitch = (ImageView) mViewGroup.findViewById(R.id.magazine_pdf_article_button);
			articlePdfSwitch.setVisibility(View.VISIBLE);
			
			SharedPreferences userPreferences = mContext.getSharedPreferences("MyDataDocument", 0);
	        
	        String articleSwitchState = userPreferences.getString("articleSwitchState", "articleSwitchPdfState"); //pdf is default
	        
	        if (articleSwitchState.equals("articleSwitchPdfState")) {
	        	articlePdfSwitch.setImageDrawable(mContext.getResources().getDrawable(R.drawable.pdf_switch));
	        	articlePdfSwitch.setTag(MagazineOverviewAbstract.ViewerType.PDF);
	        } else {
	        	articlePdfSwitch.setImageDrawable(mContext.getResources().getDrawable(R.drawable.smarticle_switch));
	        	articlePdfSwitch.setTag(MagazineOverviewAbstract.ViewerType.SMARTICLE);
	        }
	        				
			super.setArticlePdfSwitch(articlePdfSwitch);
											
			articlePdfSwitch.setOnClickListener(new View.OnClickListener() 
			{
			    @Override
				public void onClick(View paramView) {
			    	// The tag is compared by identity with the enum constant set when the menu was
			    	// built, and the image flips to the other mode. The subclass's
			    	// switchViewerActivity then switches viewers with fullscreen start.
			    	if (articlePdfSwitch.getTag() == MagazineOverviewAbstract.ViewerType.SMARTICLE) {
	        			articlePdfSwitch.setImageDrawable(mContext.getResources().getDrawable(R.drawable.pdf_switch));
	        		} else {
	        			articlePdfSwitch.setImageDrawable(mContext.getResources().getDrawable(R.drawable.smarticle_switch));
	        		}
			    	switchViewerActivity(mCoverItem, true);
				}
			});	
		}	
		
		
		// Search is hidden only when the config disables it and the issue is for sale. For
		// example, disabled plus not for sale still shows search.
		boolean showSearch = false;
		if (AppConfig.getInstance().isSearchDisabled())
		{
			if(!mCoverItem.isForSale())
			{
				showSearch = true;
			}
		}
		else
		{
			showSearch = true;
		}		
		mAdapterMain = new MagazineMainAdapter(mContext, stringMainWindow,mMagazineOverviewDatasource, mCoverItem);
		
		mListViewMain = (ListView) mInflater.inflate(R.layout.cover_main_listview, null);
		mHeaderMain = (RelativeLayout) mInflater.inflate(R.layout.header_magazine_main, null);
		mSearchListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns false even after handling, so the default editor action still runs. The
				// query is searched as typed in the magazine's text, and the field and keyboard are
				// cleared afterwards.
				if(actionId == EditorInfo.IME_ACTION_SEARCH) {
					mMagazineOverviewDatasource.onSearchRequest(v.getText().toString());
					v.setText("");
					InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}			
				return false;   
			}
		};
		if (!showSearch){
			// Hides the whole search row in the header, not just the field.
			RelativeLayout searchView = (RelativeLayout) mHeaderMain.findViewById(R.id.singleRow);		
			searchView.setVisibility(View.GONE);			
		}
		//I need this listview for set Adapter and other methods
		mListViewMain.setAdapter(mAdapterMain);
		
		// The layout's own list view is collapsed to zero height, and the custom IndexListView is
		// added to the same container in its place. The cast assumes that list view sits in a
		// LinearLayout.
		if (mCoverItem.hasIndex()){
			mIndexItem = (FrameLayout) mInflater.inflate(R.layout.list_view, null);
			
			TextView headerItemIndex = (TextView)mIndexItem.findViewById(R.id.menu_header_type);
			headerItemIndex.setText(MAGAZINE_MENU_ENUM.INDEX.getStringResourceID());
			mListViewIndex = new IndexListView(mContext);
			mListViewIndex.loadIndexList(mCoverItem.getMagId(),mCoverItem.getMagazineExternalId());
			mListViewIndex.setSelector(R.drawable.selector_list_view);
			
			ListView index_listView =(ListView)mIndexItem.findViewById(R.id.list_view);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) index_listView.getLayoutParams();
			params.height = 0; 			
			
			LinearLayout indexList = (LinearLayout)mIndexItem.findViewById(R.id.list_layout);
			indexList.addView(mListViewIndex);
		}
		mPagesItem = (FrameLayout) mInflater.inflate(R.layout.list_view, null);
		mListViewPages = (ListView)mPagesItem.findViewById(R.id.list_view);				
		// Stays invisible until showThumbnailGrid installs an adapter.
		mListViewPages.setVisibility(View.INVISIBLE);		
		TextView header_item_pagesPanel = (TextView)mPagesItem.findViewById(R.id.menu_header_type);
		header_item_pagesPanel.setText(MAGAZINE_MENU_ENUM.PAGES.getStringResourceID());
				
		mArchiveItem = (FrameLayout) mInflater.inflate(R.layout.list_view, null);
		mListViewArchive = (ListView)mArchiveItem.findViewById(R.id.list_view);
		TextView header_item_archivePanel = (TextView) mArchiveItem.findViewById(R.id.menu_header_type);
		header_item_archivePanel.setText(MAGAZINE_MENU_ENUM.ARCHIVE.getStringResourceID());
		mListViewArchive.setSelector(R.drawable.selector_list_view);
			
		// ContentArchive owns the archive list view and fills it whenever loadArchiveList is
		// called.
		mContentArchive = new ContentArchive(mContext, mMagazineOverviewDatasource, mListViewArchive);

		// The adapter receives the listener value held right now, so setShareClickListener must
		// come before this method to have any effect.
		ShareAdapter adapterShare = new ShareAdapter(mContext, stringSharePressed, mShareClickListener);
		mShareItem = (FrameLayout) mInflater.inflate(R.layout.list_view, null);
		ListView listViewShare =(ListView)mShareItem.findViewById(R.id.list_view);
		listViewShare.setDividerHeight(0);		
		listViewShare.setAdapter(adapterShare);
		TextView headerItemShare = (TextView)mShareItem.findViewById(R.id.menu_header_type);
		headerItemShare.setText(MAGAZINE_MENU_ENUM.SHARE.getStringResourceID());
		
		mSearchItem = (FrameLayout) mInflater.inflate(R.layout.list_view, null);
		// Its adapter and click handler are set only when onSearchFinished gets at least one hit.
		mSearchListView = (ListView)mSearchItem.findViewById(R.id.list_view);
		
		// After the removeAllViews above the count is zero, so the header and main list always
		// become the flipper's first child here.
		if(mViewFlipper.getChildCount() == 0)
		{
					
			LinearLayout mLayout = new LinearLayout(mContext);
			mLayout.setOrientation(LinearLayout.VERTICAL);
			mLayout.addView(mHeaderMain);
			mLayout.addView(mListViewMain);
			
			mViewFlipper.addView(mLayout);			
		}		
		// Needs mHeaderMain and mListViewMain from above. After the scroll listener is registered,
		// onScrollChanged can fire and needs mContentView.
		setMenuClickListener();
		mSidemenu.setActivityScrollListener(this);
	}
		
	/**
	 * Acts only on an actual change. Before the menu exists the flag is just recorded, and
	 * createStringForMain picks it up later.
	 */
	public void changeTextOnlyInMenu(boolean isDownloadused)
	{
		if(mHasTextOnly != isDownloadused)
		{
			mHasTextOnly = isDownloadused;
			if(mAdapterMain != null)
			{
				stringMainWindow = createStringForMain();
				mAdapterMain.setTitles(stringMainWindow);
				mAdapterMain.notifyDataSetChanged();
			}
		}
	}
	
	public void changeZoomToolInMenu(boolean hasZoomTool)
	{
		if(mHasZoomTool != hasZoomTool)
		{
			mHasZoomTool = hasZoomTool;
			if(mAdapterMain != null)
			{
				stringMainWindow = createStringForMain();
				mAdapterMain.setTitles(stringMainWindow);
				mAdapterMain.notifyDataSetChanged();
			}
		}
	}
	
	
	/**
	 * Does nothing for issues without earlier issues. Otherwise it uses the cached list, or asks
	 * the datasource for the group so that onCoverListDownloaded can fill the panel, and flips to
	 * the archive panel either way.
	 */
	public void pressArchiveItem()
	{
		if (mCoverItem.hasEarlierIssues()){		
			if(mCoverItemList != null)
			{
				mContentArchive.loadArchiveList(mCoverItemList);				
			}
			else
			{
				mMagazineOverviewDatasource.onShowGroupPressed(mCoverItem.getGroupExternalId());
			}
			
			if(mArchiveItem == null)
			{
				mArchiveItem = (FrameLayout) mInflater.inflate(R.layout.list_view, null);
			}
			flipperAnimation(mArchiveItem, false);
		}
		
	}
	
	/**
	 * Rows differ per issue, so clicks dispatch on the enum stored at the clicked position, never
	 * on the position itself.
	 */
	private void setMenuClickListener() 	{
				
		final InputMethodManager inputMethodManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		final EditText searchField = (EditText) mHeaderMain.findViewById(R.id.search);
		searchField.setOnEditorActionListener(mSearchListener);
		
		mListViewMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				view.setSelected(true);											
				// Hides any keyboard the header search field may have raised before a panel opens.
				inputMethodManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
				mListViewMain.setSelection(position);
				
				switch((MAGAZINE_MENU_ENUM)mAdapterMain.getItem(position)){
				case TEXT:
					mMagazineOverviewDatasource.onStartTextOnlyActivity();	
					// One second after the text-only activity starts, the list's checked state is
					// cleared and the menu is toggled closed.
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mListViewMain.setItemChecked(-1, true);
							mMagazineOverviewDatasource.toggleMenu();									
						}
					}, 1000);	
					
					break;
				case ZOOM_TOOL:
					mMagazineOverviewDatasource.onZoomToolClicked();
				break;
				case INDEX:
					indexItemPressed(position);
					break;
				case PAGES:														
					pagesItemPressed(position);
					break;
				// Toggles the favorite: an existing row for this magazine id is deleted for the
				// active user, otherwise one is inserted and the magazine's attributes are stored.
				// Either way the grid is told its state changed and a like or unlike event is
				// tracked.
				case FAVORITE:
					FavoritesInterface mFavorites = DatabaseManager.getInstance().getDAOFactory().getFavoritesDAO(mContext);										
					Favorite favoriteMagazine = mFavorites.selectFavoriteMagazine(mCoverItem.getMagId());
					if (favoriteMagazine != null){	
						mFavorites.deleteFavoriteMagazine(DatabaseFacade.getActiveUserID(mContext), mCoverItem.getMagId());						
						mMagazineOverviewDatasource.onGridStateChanged(true);
						TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_LIKE_NO, null, 0);
					}else{
						mFavorites.insert((int)DatabaseFacade.getActiveUserID(mContext), mCoverItem.getMagId());					
						DatabaseFacade.addMagazineAttribute(mContext, mCoverItem);
						mMagazineOverviewDatasource.onGridStateChanged(true);				
						TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_LIKE_YES, null, 0);
					}
					
					// Refreshes the row only when the list's adapter is a MagazineMainAdapter, so
					// the favorite row redraws in its new state.
					if (parent.getAdapter() != null)
					{
						if (parent.getAdapter() instanceof MagazineMainAdapter)
						{
							MagazineMainAdapter mainAdapter = (MagazineMainAdapter)parent.getAdapter();
							mainAdapter.notifyDataSetChanged();							
						}
					}
					break;
				case SHARE:
					flipperAnimation(mShareItem, false);
					TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_SHARE, null, 0);
					break;
				case ARCHIVE:
					pressArchiveItem();
					TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_ARCHIVE, null, 0);
					break;
				case BUY:
					mMagazineOverviewDatasource.onBuyButtonPressed(mCoverItem, PurchaseSourceView.SHOP);	
					TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_SHOP, null, 0);
					break;
				default:
					break;
								
				}
			}

			// Starts loading thumbnails, then flips to the panel. The item listener is replaced on
			// every press. The touched half of a spread picks its page, and -1 marks an empty side
			// that falls back to the other. For example, a first spread with left -1 and right 1,
			// touched on the left, jumps to page 1.
			private void pagesItemPressed(int position) {
				downloadListForAdapter();
				flipperAnimation(mPagesItem, false);
				mListViewPages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {						
						ThumbnailItem thumbnailItem  = (ThumbnailItem)view.getTag();
						if (thumbnailItem != null){
							int pageNumber;
							ThumbnailItemView gridItemView = (ThumbnailItemView)view;
							TouchSide side = gridItemView.getTouchSide();
							if (side == TouchSide.LEFT_SIDE_TOUCH) {
								pageNumber = thumbnailItem.getLeftPageNumber();
								if (pageNumber == -1)
								{
									pageNumber = thumbnailItem.getRightPageNumber();
								}
							} else {
								pageNumber = thumbnailItem.getRightPageNumber();
								if (pageNumber == -1)
								{
									pageNumber = thumbnailItem.getLeftPageNumber();
								}
							}
							jumpToPageFunctionality(pageNumber, true);				
							TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_OVERVIEW_JUMP_TO_PAGE, String.valueOf(pageNumber), 0);								
						}
					}
				});
				TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_OVERVIEW, null, 0);
			}

			// The INDEX row exists only when the cover has an index, which is also the only case
			// in which mIndexItem and mListViewIndex are created. Clicking an entry passes its
			// start page to the subclass.
			private void indexItemPressed(int position) {
				flipperAnimation(mIndexItem, false);
				mListViewIndex.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					@Override
					public void onItemClick(AdapterView<?> adapter,
							View view, int position, long id)
							{
								mListViewIndex.dispatchWindowVisibilityChanged(AdapterView.VISIBLE);
								IndexItem selectedItem = (IndexItem) view.getTag();
								if(selectedItem != null){								    
									indexFunctionality(selectedItem.getFrom());
									TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_INDEX_JUMP_TO_PAGE, String.valueOf(selectedItem.getFrom()), 0);
								}
							}
				});
				TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_INDEX, null, 0);								
			}
		});			
	}
	
	/**
	 * Uses the cover's page count, or mNumPages when that is zero, to build the spread list. If
	 * the thumbnail folder is empty, the zip is downloaded and extracted into it and the grid is
	 * shown on completion; otherwise the grid is shown at once. If storage is not mounted, the
	 * trace is printed and the pages list stays invisible.
	 */
	private void downloadListForAdapter()
	{	
		final int numPages;
		
		if(mCoverItem.getNumPages() != 0)
		{
			numPages = mCoverItem.getNumPages();
		}
		else
		{
			numPages = mNumPages;
		}
        final List<ThumbnailItem> mPagesList = generateThumbnailsList(numPages,getStartsWith2Pages(),mCoverItem.getMagId());
		try {
			final String responseTimeTrackingID = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_THUMBNAILS, null);
			final File mThumbnailsDir = Paths.createFolder(Paths.getPath(mContext, PathType.MAG_THUMBNAILS,String.valueOf(mCoverItem.getMagId())));
			// Any file already in the folder counts as thumbnails present, so no download is made.
			if(Paths.getFolderContentCount(mThumbnailsDir) == 0){
								
				final ProgressBar progBar = (ProgressBar) mPagesItem.findViewById(R.id.progr_bar);
				final ProgressDialog spinner = new ProgressDialog(mContext);
				spinner.setMessage(mContext.getString(R.string.loading));
				spinner.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				spinner.setCanceledOnTouchOutside(false);
				spinner.setCancelable(true);
				
                final Dialog loadingDialog = new Dialog(mContext);
				loadingDialog.setContentView(R.layout.thumbnails_loading_layout);				
                final ProgressBar loadingProgress = (ProgressBar) loadingDialog.findViewById(R.id.magazine_download_progress_bar);												
				loadingDialog.setTitle(R.string.loading);
				loadingDialog.setCancelable(true);
				loadingDialog.setCanceledOnTouchOutside(false);
				loadingDialog.setOnCancelListener(new OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {
						
					}
				});
				mListViewPages.setVisibility(View.INVISIBLE);
				progBar.setVisibility(View.VISIBLE);				
				DataDownloadListener<Void> zipFileDownloadListener = new BaseDataDownloadListener<Void>() {
					@Override
					public void onBytesReceived(int currentByte, int totalByte)
					{
						// The max is reset on each callback to the reported total, and the dialog
						// is dismissed once the current byte count equals it.
						loadingProgress.setMax(totalByte);
						loadingProgress.setProgress(currentByte);
						if (currentByte == totalByte)
						{
							loadingDialog.dismiss();
						}
						
					}
					
					@Override
					public void onDownloadComplete(Void result, boolean memoryCacheUsed) {	
						spinner.dismiss();
						progBar.setVisibility(View.INVISIBLE);
						showThumbnailGrid(mPagesList,mThumbnailsDir);
						
						// Tracking is stopped with false on completion and with true on abort.
						if(responseTimeTrackingID != null)
						{
							TrackingManager.getInstance().stopTimeTrackingEvent(responseTimeTrackingID, false);
						}
					}
					@Override
					public void onDownloadAbort(boolean downloadCanceled, String message)
					{
						// On a user cancel the progress views are left as they are; on any other
						// abort they are dismissed and the bar hidden.
						if(!downloadCanceled){						
							if (spinner != null)
							{
								spinner.dismiss();
								progBar.setVisibility(View.INVISIBLE);
							}
							if (loadingDialog != null)
							{
								loadingDialog.dismiss();
								progBar.setVisibility(View.INVISIBLE);
							}
						}
						if(responseTimeTrackingID != null)
						{
							TrackingManager.getInstance().stopTimeTrackingEvent(responseTimeTrackingID, true);
						}
					}
				};
				ZipFileDownloader mZipFileDownloader = new ZipFileDownloader();
				mZipFileDownloader.downloadAndExtract(Util.getThumbnailsZipFileUrl(mCoverItem.getOwnerId(),mCoverItem.getMagId()), zipFileDownloadListener, mThumbnailsDir);

			}else{
				showThumbnailGrid(mPagesList,mThumbnailsDir);
			}
					
		} catch (MediaNotMountedException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Pairs pages into spreads, using -1 and empty labels for a missing side. With numPages 5 and
	 * onBoarding false: (-,1), (2,3), (4,5). With onBoarding true: (1,2), (3,4), (5,-). With
	 * numPages 0 the single first item is still produced.
	 */
	private static List<ThumbnailItem> generateThumbnailsList(int numPages, boolean onBoarding, String magId) 
	{
		List<ThumbnailItem> resultList = new ArrayList<ThumbnailItem>();
		int currentPage = 1;
		//Add first page
        if(onBoarding && numPages > 1) //magazine starts with 2 pages and has at least 2 pages (otherwise there is just one page)
        {
        	resultList.add(new ThumbnailItem(getThumbnailFileName(currentPage), getThumbnailFileName(2),Integer.toString(currentPage), 
        			Integer.toString(2), currentPage, 2));
        	currentPage += 2;  //currentPage = 3
        }
        else
        {
        	resultList.add(new ThumbnailItem(null, getThumbnailFileName(currentPage),"", 
        			Integer.toString(currentPage), -1, currentPage));
        	currentPage++; //currentPage = 2
        }
        
        
        while(currentPage <= numPages)
        {
        	if(currentPage+1 <= numPages)
        	{
        		resultList.add(new ThumbnailItem(getThumbnailFileName(currentPage), getThumbnailFileName(currentPage + 1),
        				Integer.toString(currentPage), Integer.toString(currentPage + 1), currentPage, currentPage + 1));
        		currentPage += 2;
        	}
        	else
        	{
        		resultList.add(new ThumbnailItem(getThumbnailFileName(currentPage), null,Integer.toString(currentPage), 
        			"", currentPage, -1));
        		currentPage += 1;
        	}
        }
		return resultList;
	}
	
	
	/**
	 * Bare name such as "page_3"; the adapter resolves it against the thumbnails folder.
	 */
	private static String getThumbnailFileName(int page)
	{
		return "page_" + page;
	}
		
	/**
	 * Installs a fresh adapter each time and selects the list position given by the datasource's
	 * current page.
	 */
	private void showThumbnailGrid(List<ThumbnailItem> thumbnailList, File mThumbnailsDir){
		mListViewPages.setVisibility(View.VISIBLE);
        
        ThumbnailsListAdapter pagesAdapter = new ThumbnailsListAdapter(mContext, thumbnailList, mThumbnailsDir);        
        mListViewPages.setAdapter(pagesAdapter);
        mListViewPages.setSelection(mMagazineOverviewDatasource.getCurrentPage());
	}
	
	/**
	 * Stops the loading animation and toasts when there are no hits. Otherwise it keeps one hit
	 * per spread by comparing each hit only with the hit just before it in the given order. In
	 * two-page-start mode odd pages are always kept, and an even page only if the previous hit was
	 * not the page before it. Example: hits 3, 4, 6 keep 3 and 6. In single-start mode parity
	 * flips: hits 2, 3, 5 keep 2 and 5.
	 */
	public void onSearchFinished(final List<SearchItem> searchResult)
	{
		Util.stopLoadingAnimation();
		if (searchResult.size() == 0)
		{
			Toast.makeText(mContext, mContext.getString(R.string.search_no_results), Toast.LENGTH_SHORT).show();
		}
		else
		{
			SearchItem prevSearchItem = null;
			final ArrayList<SearchItem> filteredList = new ArrayList<SearchItem>();
			for (SearchItem item : searchResult)
			{
				if (getStartsWith2Pages())
				{					
					if (item.getPageNumber() % 2 != 0)
					{
						filteredList.add(item);
					}
					else
					{						
						if ((prevSearchItem != null && (item.getPageNumber() - 1) != prevSearchItem.getPageNumber()) || prevSearchItem == null)
						{
							filteredList.add(item);
						}
					}					 
				}
				else
				{
					//check for even pages
					if (item.getPageNumber() % 2 == 0)
					{
						filteredList.add(item);
					}
					else
					{						
						if ((prevSearchItem != null && (item.getPageNumber() - 1) != prevSearchItem.getPageNumber()) || prevSearchItem == null)
						{
							filteredList.add(item);
						}
					}
				}				
				// Updated for every hit, including dropped ones, so the adjacency test always
				// looks at the raw predecessor.
				prevSearchItem = item;			
			}
			
			SearchListAdapter adapter = new SearchListAdapter(mContext, filteredList, mCoverItem.getMagId(), getStartsWith2Pages());
			mSearchListView.setAdapter(adapter);
			mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
				{	
					// Indexes the same filtered list the adapter shows, so click positions match
					// the displayed rows.
					jumpToPageFunctionality(filteredList.get(position).getPageNumber(), true);
					TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_SEARCH_GO, null, 0);
				}
			});
			flipperAnimation(mSearchItem, false);			
		}
	}
	
	/**
	 * Receives the start page of the chosen index entry.
	 */
	public abstract void indexFunctionality(int page);
		
	/**
	 * Called with a page from the thumbnail grid or from a search hit.
	 */
	public abstract void jumpToPageFunctionality(int page, boolean animated);


	/**
	 * True when the first spread holds pages 1 and 2; drives both thumbnail pairing and search-hit
	 * filtering.
	 */
	public abstract boolean getStartsWith2Pages();


	/**
	 * Redraws search rows once their images are available; it is a no-op before any search panel
	 * or adapter exists.
	 */
	public void onSearchImagesDownloaded() 
	{
		if (mSearchListView != null)
		{
			SearchListAdapter adapter = (SearchListAdapter)mSearchListView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			
		}
	} 

	/**
	 * Records the source first, then returns early if this buy page is already in the flipper, so
	 * it is never pushed twice. Otherwise it inflates a new page with the cover and title and
	 * flips to it. The price list is filled later by setMagazineProductsResponse with
	 * isBuyInArchivePage true.
	 */
	public void onBuyButtonPressed(CoverItem coverItem, PurchaseSourceView buyView)
	{
		mPurchaseSourceView = buyView;
		
		if (mBuyPage != null)
		{
			for (int i = 0; i < mViewFlipper.getChildCount(); i++)
			{
				if (mViewFlipper.getChildAt(i) == mBuyPage)
				{
					return;
				}
			}
		}
		mBuyPage = (RelativeLayout) mInflater.inflate(R.layout.menu_buy_layout, null);

		ImageView coverImage = (ImageView) mBuyPage.findViewById(R.id.buy_menu_cover_image);
		Drawable mTempImage = mContext.getResources().getDrawable(android.R.color.darker_gray);
		// Alpha 150 of 255 gives a semi-transparent gray shown while the cover loads or if it
		// fails.
		mTempImage.setAlpha(150);	
		
		File coverImageCacheDir = null;
		try {
			// If storage is unavailable the cache directory stays null and is passed to the
			// downloader as null.
			coverImageCacheDir = Paths.createFolder(Paths.getPath(mContext, PathType.COVERS, null));
		} catch (MediaNotMountedException e) {
			e.printStackTrace();
		}
		
		ImageDownloader imageDownloader = new ImageDownloader(true, coverImageCacheDir, 17, 30, -1, null);  //for Buy View				
		imageDownloader.downloadImage(coverItem.getSmallCoverUrl(),
        		coverImage,mTempImage,mTempImage, null, 0);
		TextView mTitle = (TextView) mBuyPage.findViewById(R.id.buy_menu_title);			
		mTitle.setText(coverItem.getTitle());
		
		mBuyPage.setSelected(true);
		// Selects the last row of the main list.
		mListViewMain.setSelection(mListViewMain.getCount() - 1);
		
		flipperAnimation(mBuyPage,false);
		
	}		
	
	
	/**
	 * Rows come in a fixed order: INDEX, TEXT, ZOOM_TOOL, PAGES, FAVORITE, SHARE, ARCHIVE, then
	 * DOWNLOAD and/or BUY. Each teaser-style config flag hides its row only for issues that are
	 * for sale.
	 */
	private MAGAZINE_MENU_ENUM[] createStringForMain(){
		
		final ArrayList<MagazineMenuConstants.MAGAZINE_MENU_ENUM> stringList = new ArrayList<MagazineMenuConstants.MAGAZINE_MENU_ENUM>();	
		
		if(mCoverItem.hasIndex()){
			
			if (AppConfig.getInstance().isIndexDisabled()) 
			{
				if (!mCoverItem.isForSale())
				{
					stringList.add(MAGAZINE_MENU_ENUM.INDEX);
				}
			} 
			else 
			{
				stringList.add(MAGAZINE_MENU_ENUM.INDEX);
			}
		}
		
		if(mHasTextOnly)
		{
			stringList.add(MAGAZINE_MENU_ENUM.TEXT);
		}
		
		// Requires API level 12 or higher.
		if(mHasZoomTool && Build.VERSION.SDK_INT > 11)
		{
			stringList.add(MAGAZINE_MENU_ENUM.ZOOM_TOOL);
		}
		
		if(mHasThumbnails)
		{
			if (AppConfig.getInstance().isTeaserThumbnailsDisabled())
			{
				if (!mCoverItem.isForSale())
				{
					stringList.add(MAGAZINE_MENU_ENUM.PAGES);
				}
			} 
			else 
			{
				stringList.add(MAGAZINE_MENU_ENUM.PAGES);
			}
		}
		
		if (!AppConfig.getInstance().isBrandedApp()) 
		{
			stringList.add(MAGAZINE_MENU_ENUM.FAVORITE);
		} 
		
		
		if (!AppConfig.getInstance().isShareDisabled())
		{
			if (AppConfig.getInstance().isTeaserShareDisabled())
			{
				if (!mCoverItem.isForSale())
				{
					stringList.add(MAGAZINE_MENU_ENUM.SHARE);
				}
			} 
			else 
			{
				stringList.add(MAGAZINE_MENU_ENUM.SHARE);
			}
		}
		
                
		if (mCoverItem.hasEarlierIssues()){
			stringList.add(MAGAZINE_MENU_ENUM.ARCHIVE);
		}
		
		// A subscription-type product counts only if the database shows it was not already
		// purchased, and any extsub counts. Showroom mode always gives DOWNLOAD. A free issue with
		// an unpurchased subscription gets DOWNLOAD and BUY, a for-sale issue gets BUY, and
		// anything else gets DOWNLOAD.
		if (mMagazineProducts != null)
		{	
	        boolean hasSubscription = false;
	        boolean hasExtsub = false;
	        if (mMagazineProducts.getProducts() != null)
	        {
	        	for (MagazineProductItem product : mMagazineProducts.getProducts())
		        {
	        		if (product.getType().equals("subscription") || product.getType().equals("autorenewable-subscription"))
	        		{
	        			hasSubscription = true;
	        		}
		        }
	        }  
	        if (hasSubscription)
	        {
	        	if (DatabaseFacade.wasSubscriptionPurchased(mContext, mMagazineProducts))
	        	{
	        		hasSubscription = false;
	        	}
	        }
	        
	        if (mMagazineProducts.getExtsub() != null)
	        {
	        	hasExtsub = true;
	        }
	        
	        if (AppConfig.getInstance().isInShowroom())
	        {
	        	stringList.add(MAGAZINE_MENU_ENUM.DOWNLOAD);
	        }
	        else if (mCoverItem.isForSale() || hasSubscription||hasExtsub)
	        {        	
	            if(!mCoverItem.isForSale())
	            {
	            	stringList.add(MAGAZINE_MENU_ENUM.DOWNLOAD);
	            	stringList.add(MAGAZINE_MENU_ENUM.BUY);
	            }
	            else
	            {	
	            	stringList.add(MAGAZINE_MENU_ENUM.BUY);
	            }           	    	
	        }
	        else
	        {
	        	stringList.add(MAGAZINE_MENU_ENUM.DOWNLOAD);
	        }		   
		} 
		else 
		{
			if (mCoverItem.isForSale())
			{
				stringList.add(MAGAZINE_MENU_ENUM.BUY);
			}
			else
			{
				stringList.add(MAGAZINE_MENU_ENUM.DOWNLOAD);
			}
			
		}
		// A fresh constants object is created on every call, and createShareString later writes
		// its share array into this same instance.
		mMagazineMenuConstants = new MagazineMenuConstants();
		mMagazineMenuConstants.MAGAZINE_MENU_CONSTANTS = new MAGAZINE_MENU_ENUM[stringList.size()];
		for(int i=0; i<stringList.size(); i++){
			mMagazineMenuConstants.MAGAZINE_MENU_CONSTANTS[i] = stringList.get(i);			
		}		
		return mMagazineMenuConstants.MAGAZINE_MENU_CONSTANTS;
	}
	
	/**
	 * Fixed list of five share targets in display order.
	 */
	private MAGAZINE_SHARE_ENUM[] createShareString(){
		
		final ArrayList<MagazineMenuConstants.MAGAZINE_SHARE_ENUM> stringList = new ArrayList<MagazineMenuConstants.MAGAZINE_SHARE_ENUM>();	
		stringList.add(MAGAZINE_SHARE_ENUM.FACEBOOK);
		stringList.add(MAGAZINE_SHARE_ENUM.TWITTER);
		stringList.add(MAGAZINE_SHARE_ENUM.GOOGLEPLUS);
		stringList.add(MAGAZINE_SHARE_ENUM.EMAILSHARE);		
		stringList.add(MAGAZINE_SHARE_ENUM.COPYLINK);
		
		mMagazineMenuConstants.MAGAZINE_SHARE_CONSTANTS = new MAGAZINE_SHARE_ENUM[stringList.size()];
		
		for(int i=0; i<mMagazineMenuConstants.MAGAZINE_SHARE_CONSTANTS.length; i++){
			mMagazineMenuConstants.MAGAZINE_SHARE_CONSTANTS[i] = stringList.get(i);			
		}
		return mMagazineMenuConstants.MAGAZINE_SHARE_CONSTANTS;
	}
	
	
	/**
	 * Reassigns entries of the static MAGAZINE_ITEM_STATE array in place, so the result is seen by
	 * all code reading that array, not only this menu.
	 */
	private void createItemStateEnum(){
		for(int i=0; i< MAGAZINE_ITEM_STATE.length; i++){
				
			switch (MAGAZINE_ITEM_STATE[i]){
				
			case DOWNLOAD:
				MAGAZINE_ITEM_STATE[i] = MagazineMenuConstants.MAGAZINE_STATE_ENUM.DOWNLOAD;
				break;
				
			case UNLOAD:
				MAGAZINE_ITEM_STATE[i] = MagazineMenuConstants.MAGAZINE_STATE_ENUM.UNLOAD;
				break;
			
			case BUY:
				MAGAZINE_ITEM_STATE[0] = MagazineMenuConstants.MAGAZINE_STATE_ENUM.BUY;
				break;
								
			case STOP:
				MAGAZINE_ITEM_STATE[0] = MagazineMenuConstants.MAGAZINE_STATE_ENUM.STOP;
				break;				

		}
	}
	}
    
	/**
	 * Passed with a buy request to the price list; the main menu's BUY row uses SHOP.
	 */
	public enum PurchaseSourceView
	{
		SHOP,
		ARCHIVE
	}

	/**
	 * Must be set before createMenuStructure, which registers this object for scroll callbacks on
	 * it.
	 */
	public void setSidemenu(Sidemenu sidemenu)
	{
		mSidemenu = sidemenu;
	}
	
	/**
	 * Must hold the view containing menu_drag_indicator, which onScrollChanged looks up on every
	 * call.
	 */
	public void setContentView(View contentView)
	{
		mContentView = contentView;		
	}

	public abstract void switchViewerActivity(CoverItem coverItem, boolean startFullscreen);
	
	public void onBuyFromJump() 
	{
		jumpFromPages(true); 
	}
	
	/**
	 * Takes effect only for menus built afterwards, since the share adapter receives the listener
	 * at construction.
	 */
	public void setShareClickListener(View.OnClickListener listener)
	{
		mShareClickListener = listener;
	}
}
