/*
 * Base activity for magazine reading screens. Around a content view supplied by a subclass, it
 * adds a right-hand side menu, purchase checks, magazine downloads, sharing and in-magazine
 * search. Subclasses call onCreate(Bundle, View), which reads the cover item from the launch
 * intent, binds the magazine download service and the cover tasks service, and builds the menu.
 * Download state (the in-progress ID list, the pending counter and the progress bars) is shared by
 * the button handlers, the XML download callbacks and the service's ProgressUpdate callbacks, and
 * each change is pushed to the registered listeners. Switching viewers finishes the activity with
 * a result intent.
 */
package com.zenratra.keosklib.viewer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.plus.PlusShare;
import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.cover.AbstractDefaultViewFragment;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.CoverTasksService;
import com.zenratra.keosklib.cover.grid.GridFragment;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.database.interfaces.MagazineCoverAttributesInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.database.interfaces.MagazineViewedInterface;
import com.zenratra.keosklib.database.interfaces.PurchaseInterface;
import com.zenratra.keosklib.database.interfaces.TempInterface;
import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.index.IndexListView;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazineXmlDownloader;
import com.zenratra.keosklib.magazine.download.ProgressUpdate;
import com.zenratra.keosklib.magazine.download.UnloadDownloadedMagazine;
import com.zenratra.keosklib.magazine.download.service.MagazineDownloadService;
import com.zenratra.keosklib.magazine.search.MagazineSearch;
import com.zenratra.keosklib.magazine.search.MagazineTextXmlDownloader;
import com.zenratra.keosklib.magazine.search.SearchItem;
import com.zenratra.keosklib.magazine.search.TextXmlMap;
import com.zenratra.keosklib.magazine.search.interfaces.SearchImagesDownloadListener;
import com.zenratra.keosklib.offline.MagazineOfflineTextCheck;
import com.zenratra.keosklib.payment.PaymentDispatcher;
import com.zenratra.keosklib.payment.PaymentResponseHandler;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.article.ArticleSummaryList;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import com.zenratra.keosklib.serverapi.overview.search.OverviewSearchApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.settings.fragments.contents.ContentStorage;
import com.zenratra.keosklib.sidemenu.SidemenuActivity;
import com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu.MagazineMenuConstants;
import com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu.RightMenuAbstract;
import com.zenratra.keosklib.tracking.OWATracking;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.share.SendShareEmail;
import com.zenratra.keosklib.viewer.smarticle.SmarticleActivity;

import database.MagazineCoverAttributes;
import database.Purchase;
import database.Temp;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

/**
 * Abstract methods must be implemented by subclasses of MagazineOverview activity.
 */
public abstract class MagazineOverviewAbstract extends SidemenuActivity implements ProgressUpdate, MagazineOverviewDatasource
{
    /* Intent extras */
    public static final String RELOAD_GRID_EXTRA = "ActionReloadGrid";
    /**
     * Keys for extras that onCreate reads and launchViewerType writes back, so the article
     * overview list, the pages to check and the switch flag travel on to the next viewer.
     */
    public static final String ARTICLE_PAGES_TO_CHECK = "pagesToCheck";
    public static final String ARTICLE_OPEN_FROM_SWITCH = "openedFromSwitch";
    public static final String ARTICLE_OVERVIEW_LIST = "articleOverviewList";
    public static final String COVER_ITEM_EXTRA = "coverItem";
    public static final String PAGE_EXTRA = "page";
    public static final String OPEN_ARCHIVE_ITEM = "openMenuArchive";
    public static final String ACTION_ON_CLOSE_EXTRA = "ActionOnCloseExtra";
    /**
     * Boolean result extra filled by launchViewerType from mActivityFromArchive.
     */
    public static final String ACTIVITY_FROM_ARCHIVE = "StartActivityFromArchive";
    public static final String IN_MAGAZINE_SHARING_DISABLED = "com.zenratra.viewer.sharingDisabled";
    
    /**
     * Result extras set by launchViewerType: the cover item always, the page only when it is
     * greater than zero, and the article ID only when it is not null.
     */
    public static final String ACTION_LAUNCH_VIEWER_COVER_ITEM_EXTRA = "ActionLaunchViewerCoverItem";
    public static final String ACTION_LAUNCH_VIEWER_PAGE_EXTRA = "ActionLaunchViewerPage";
    public static final String ACTION_LAUNCH_VIEWER_ARTICLE_EXTERNAL_ID_EXTRA = "ActionLaunchViewerArticleExternalId";
    
    /**
     * Values returned by getPurchaseState and switched on in onMagazineEndReached.
     */
    public static final int PURCHASE_STATE_PURCHASED_OR_FREE = 0;
    public static final int PURCHASE_STATE_FOR_SALE = 1;
    public static final int PURCHASE_STATE_PURCHASED_NOT_REGISTERED = 2;
    
    public static final int ACTION_SHOW_RESTORE = 1;
    /**
     * Close-action codes that launchViewerType puts under ACTION_ON_CLOSE_EXTRA, one per
     * ViewerType: DEFAULT gives 3, PDF gives 4 and SMARTICLE gives 5.
     */
    public static final int ACTION_LAUNCH_DEFAULT = 3;
    
    public static final int ACTION_LAUNCH_PDF = 4;
    public static final int ACTION_LAUNCH_SMARTICLE = 5;
    
    public static final int REQUEST_ACTION_ON_CLOSE = 101;
    
    /**
     * Copied into the result by launchViewerType; onCreate sets it to false and only
     * setStartActivityFromArchive changes it afterwards.
     */
    private boolean mActivityFromArchive;
    
    /**
     * Sent back as RELOAD_GRID_EXTRA by setResultInfo and launchViewerType. onCreate sets it to
     * true, so a grid reload is requested unless onGridStateChanged(false) is called later.
     */
    private boolean mGridStateChanged;
    /**
     * Set to false in the constructor and never changed, so isInDownloadCategory and
     * isInSearchResults report false on this screen.
     */
    private final boolean mInDownloadCategory;
    private final boolean mIsInSearchResults;
    
    // Attributes for previous issues popup window
    private PopupWindow mIndexListPopupWindow;
    private IndexListView mIndexListView;
    /**
     * Width of the index popup; onCreate reads it before createIndexListPopupWindow uses it.
     */
    private int mPopupWindowListWidth;
    private View mContentView;
    
    protected boolean mIsInPortraitMode;
    
    /**
     * Set to true by the menu's index callback; the jump-to-page callback sets it to that
     * callback's isIndexActivity flag.
     */
    public boolean pageItemTouched;
    
    // Archive view attributes
    protected int mSelectedCategoryIndex;
    private ListView mArchiveListView;
    /**
     * Decides whether the menu offers thumbnails. When offline, onCreate sets it from the local
     * thumbnails folder; when online, ThumbnailsArchiveCheck may set it to true later.
     */
    private boolean mHasThumbnailsOnServer;
    
    // Magazine download attributes
    private MagazineInterface mMagazineDatabase;
    /**
     * Null until mMagazineDownloadServiceConnection connects, and null again after a disconnect.
     * The bound flag tells doUnbindService whether there is anything to unbind.
     */
    private MagazineDownloadService mMagazineDownloadService;
    private ServiceConnection mMagazineDownloadServiceConnection;
    private boolean mMagazineDownloadServiceIsBound;
    
    /**
     * Cover tasks service used for product prices and previous-issue covers. mCoverTaskListener is
     * kept so that unbindDownloadService removes the same listener that was added.
     */
    private CoverTasksService mCoverDownloadService;
    private ServiceConnection mCoverDownloadServiceConnection;
    private boolean mCoverDownloadServiceIsBound;
    private CoverTasksService.CoverTasksListener mCoverTaskListener;
    
    
    private DownloadInterface mDownloadDatabase;
    private MagazineCoverAttributesInterface mMagazineCoverAttributes;
    
    // Navigation menu layout
    protected RightMenuAbstract mRightMenuLayout;
    private FrameLayout mMenuFrameLayout;
    /**
     * Created with the activity, so its Runnables run on the UI thread; onConfigurationChanged
     * uses it to delay its orientation work.
     */
    private final Handler mHandler = new Handler();
    
    /**
     * Whether the purchase of mCoverItem is registered. Only updatePurchaseRegisteredState changes
     * it, and only after a successful database read.
     */
    protected boolean mIsPurchaseRegistered;
    
    protected boolean mStartsWith2Pages;
    public boolean mBillingSupported;
    
    /**
     * Read from OPEN_ARCHIVE_ITEM. When true, the archive menu item is pressed once the cover
     * service has connected.
     */
    private Boolean mIsStartedFromArchive;
    
    private PaymentResponseHandler mPaymentResponseHandler;
    
    /**
     * Progress bars keyed by magazine ID. setMagazineProgressBarMap fills the map; entries are
     * removed when a download finishes, stops, fails or is refused.
     */
    private HashMap<String, ProgressBar> mMagazineProgressBarMap;
    /**
     * Magazine IDs currently on screen; magazineDownloadProgress draws progress only for IDs in
     * this list.
     */
    private List<String> mVisibleMagazines;

    /**
     * Listeners told of each download state change. Null and duplicate entries are rejected, and
     * onDestroy clears the list.
     */
    private List<MagazineOverViewInterface> mMagazineOverviewInterface;
    
    /**
     * Cached by getSharedPreferences on first use and shared by all instances.
     */
    private static SharedPreferences sSharedPreferences;
    /**
     * Static, so every instance shares it. updateMagazinePurchasedState sets it when an
     * unregistered purchase row exists, and getPurchaseState then stops reporting the magazine as
     * for sale.
     */
    private static boolean sShouldShowRestoreDialog = false;
    
    /**
     * Keeps onMagazineEndReached from stacking restore alerts; the alert's cancel button and
     * cancel listener reset it.
     */
    private boolean mPurchaseAlertShown;
    
    public static final int INVALID_INDEX = -1;
    
    // Magazine detail attributes
    protected CoverItem mCoverItem;
    private Locale mLocale;
    
    /**
     * Set when a purchase starts, so the next products response reaches the menu as a buy action;
     * it is reset after each successful response.
     */
    private boolean mBuyButtonPressed;
    
    /**
     * True from a product request in onBuyButtonPressed until onMagazineProductsReceived runs.
     * While it is true, further buy presses return at once.
     */
    private boolean mMagazineProductsAreLoading;
    
    /**
     * Limit that onDownloadButtonPressed checks against both the in-progress list and the pending
     * counter.
     */
    public static final int MAX_SIMULTANEOUS_DOWNLOADS = 3;
    /**
     * Minimum length of a search term after trimming; for example, "ab " trims to two characters
     * and is ignored.
     */
    private static final int MIN_SEARCH_CHARS = 3;
   
    /**
     * Starts as {-1, -1} in onCreate, then is replaced by the ARTICLE_PAGES_TO_CHECK extra.
     * getIntArray returns null when the extra is absent, which launchViewerType checks.
     */
    protected int[] mPagesToCheck;
    protected boolean mOpenSmarticleFromSwitch;
    
    protected int mAuthentificateRetryCounter;
    
    protected TrackingManager mTrackingManager;
    
    // Magazine downloads attributes 
    protected ArrayList<String> mDownloadInProgress;
    /**
     * Count of downloads requested but not finished. onDownloadButtonPressed, runPendingDownloads
     * and magazineDownloadRestarted raise it. A completion, stop, abort, or a download that cannot
     * start lowers it. It resets to zero on an interruption or when updateProgress finds no
     * download in progress.
     */
    private int mToDownloadMagazine;
    
    public void downloadMagazinePrices(CoverItem item)
    {
        // Needs the cover tasks service to be connected; the answer arrives in the listener's
        // onMagazineProductsReceived.
        mCoverDownloadService.downloadMagazineProduct(item);
    }
    
    /**
     * Read from ARTICLE_OVERVIEW_LIST in onCreate; launchViewerType passes it on when it is not
     * null.
     */
    protected ArticleSummaryList mArticleSummaryList;
    
    /**
     * Viewer kinds. setViewerType stores each one's name per magazine, and getViewerType turns the
     * name back into a constant with valueOf.
     */
    public enum ViewerType
    {
        /**
         * The default viewer for the magazine
         */
        DEFAULT,
        
        /**
         * PDF version of the magazine
         */
        PDF,
        
        /**
         * Article based viewer for the magazine
         */
        SMARTICLE;
    }
    
    /**
     * Returns the intent for the requested viewer. PDF and SMARTICLE first store that choice for
     * the magazine, so the two-argument overload picks it next time. DEFAULT stores nothing and
     * defers to that overload, which reads the stored or configured choice.
     */
    public static Intent getMagazineViewerIntent(Context context, CoverItem coverItem, ViewerType type)
    {
        Intent intent = null;

        switch (type)
        {
            case DEFAULT:
                intent = getMagazineViewerIntent(context, coverItem);
                break;
            case PDF:
                setViewerType(context, type, coverItem.getMagId());
                intent = MagazineViewer.getViewerIntent(context);
                break;
            case SMARTICLE:
                setViewerType(context, type, coverItem.getMagId());
                intent = new Intent(context, SmarticleActivity.class);
                // Single-top reuses an article viewer already at the top of the task instead of
                // stacking a second one.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;
            default:
                break;
        }

        return intent;
    }
    
    public static Intent getMagazineViewerIntent(Context context, CoverItem coverItem)
    {
        Intent intent;

        // The stored type decides, but the article viewer is used only when the cover item has
        // articles enabled. Every other case, including a stored PDF choice, gets the standard
        // viewer intent.
        ViewerType type = getViewerType(context, coverItem.getMagId());
        
        if((type == ViewerType.SMARTICLE) && (coverItem.isArticlesEnabled()))
        {
            intent = new Intent(context, SmarticleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        else
        {
            intent = MagazineViewer.getViewerIntent(context);
        }

        return intent;
    }
    
    /**
     * Stores the page under "mag" followed by the magazine ID; commit writes it synchronously.
     */
    public static void setPreferencesMagPage(Context context, String magId, int magPage)
    {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt("mag" + magId, magPage);
        editor.commit();
    }
    
    /**
     * Returns -1 when no page has been saved for this magazine.
     */
    public static int getPreferencesMagPage(Context context, String magId)
    {
        SharedPreferences settings = getSharedPreferences(context);
        
        return settings.getInt("mag" + magId, -1);
    }
    
    @Override
    public int getCurrentPage()
    {
        return returnCurrentMagazinePage();
    }
    
    /**
     * The first caller's context opens the file. Each later call returns that cached instance,
     * whatever context it passes.
     */
    protected static SharedPreferences getSharedPreferences(Context context)
    {
        if(sSharedPreferences == null)
        {
            sSharedPreferences = context.getSharedPreferences("MyDataDocument", 0);
        }

        return sSharedPreferences;
    }
    
    protected static void setViewerType(Context context, ViewerType type, String magId)
    {
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString("type" + magId, type.name());
        editor.commit();
    }
    
    protected static ViewerType getViewerType(Context context, String magId)
    {
        SharedPreferences settings = getSharedPreferences(context);
        // Falls back to the app's configured start view. valueOf throws IllegalArgumentException
        // if the stored name is not a ViewerType constant.
        String name = settings.getString("type" + magId, AppConfig.getInstance().getMagDefaultStartView().name());
        
        return ViewerType.valueOf(name);
    }
    
    private void insertMagazineInHistoryDatabase()
    {
        // Updates the viewed row if one exists for this magazine and otherwise inserts a new one;
        // the cover attributes are stored afterwards.
        MagazineViewedInterface magazineViewedDatabase = DatabaseManager.getInstance().getDAOFactory().getMagazineViewedDAO(this);

        List<?> magazineViewedList = magazineViewedDatabase.select(mCoverItem.getMagId());
        if(magazineViewedList.size() != 0)
            magazineViewedDatabase.update(mCoverItem.getMagId());
        else
            magazineViewedDatabase.insert(mCoverItem.getMagId(), null, 0);
        
        if(mCoverItem != null)
        {
            DatabaseFacade.addMagazineAttribute(this, mCoverItem);
        }
    }
    
    /**
     * Constructor for MagazineOverviewAbstract
     * 
     * <p>super() needs to be called in the method onCreate() of the subclasses.</p>
     */
    public MagazineOverviewAbstract()
    {
        super();
        mInDownloadCategory = false;
        mIsInSearchResults = false;
        mIsPurchaseRegistered = false;
        mStartsWith2Pages = false;
        mBillingSupported = false;
        mPurchaseAlertShown = false;
        mLocale = null;
        mMagazineProductsAreLoading = false;
        mOpenSmarticleFromSwitch = false;
        
        mAuthentificateRetryCounter = 0;
        
        // Created in the constructor so that onPause and onDestroy can always query it.
        mTimeTrackEventsHolder = new HashMap<TrackingManager.TrackingEventResponseTime, String>();
    }

    /**
     * Shows the right menu and starts the purchase of the current magazine.
     */
    protected void showRightMenuWithBuy()
    {
        // The menu is shown before onBuyButtonPressed, so the purchase flow it starts has the menu
        // on screen.
        onShowRightMenu();
        showContent();
        onBuyButtonPressed(mCoverItem, RightMenuAbstract.PurchaseSourceView.SHOP);
    }
    
    /**
     * Shows the right menu at the end of the magazine.
     */
    protected void showRightMenuWithArchive()
    {
        onShowRightMenu();
        showContent();
    }
    
    protected int getPurchaseState()
    {
        // Purchase flags are re-read from the database first, so the state includes purchases
        // synced since the last call.
        updateMagazinePurchasedState();
        
        return getPurchaseState(mCoverItem.isForSale(), mIsPurchaseRegistered);
    }
    
    /**
     * A magazine for sale with no pending restore gives FOR_SALE. Otherwise the database decides:
     * a purchase that is recorded but not registered gives PURCHASED_NOT_REGISTERED, and anything
     * else gives PURCHASED_OR_FREE. Example: forSale is true but a restore is pending, so the
     * first branch is skipped; wasMagazinePurchased then returns true with the registered flag
     * false, and the result is 2.
     */
    public int getPurchaseState(boolean forSale, boolean isPurchaseRegistered)
    {
        if(forSale && sShouldShowRestoreDialog == false)
        {
            return PURCHASE_STATE_FOR_SALE;
        }
        else
        {
            if(isPurchaseRegistered == false && DatabaseFacade.wasMagazinePurchased(null, this, mCoverItem.getMagId()))
            {
                return PURCHASE_STATE_PURCHASED_NOT_REGISTERED;
            }

            return PURCHASE_STATE_PURCHASED_OR_FREE;
        }
    }
    
    protected void onMagazineEndReached()
    {
        // At the end of a magazine, a magazine for sale opens the menu with the buy flow, a
        // purchased or free one opens the menu alone, and an unregistered purchase shows a restore
        // alert. Nothing happens while that alert is up.
        if(mPurchaseAlertShown == false)
        {
            String title = "title", message = "";
            boolean showAlert = false;

            switch (getPurchaseState())
            {
                case PURCHASE_STATE_FOR_SALE:
                    showRightMenuWithBuy();
                    break;
                case PURCHASE_STATE_PURCHASED_NOT_REGISTERED:
                    showAlert = true;
                    title = mCoverItem.getTitle();
                    message = getString(R.string.restore_purchases_to_read_more);
                    break;
                case PURCHASE_STATE_PURCHASED_OR_FREE:
                    showRightMenuWithArchive();
                    break;
                default:
                    break;
            }

            if(showAlert)
            {
                // Set before the dialog is shown, so another end-of-magazine event during the
                // dialog does nothing.
                mPurchaseAlertShown = true;
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MagazineOverviewAbstract.this);
                alertDialogBuilder.setIcon(R.mipmap.ic_launcher);
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        mPurchaseAlertShown = false;
                    }
                });
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        mPurchaseAlertShown = false;
                    }
                });

                // The dialog is not shown on an activity that is finishing.
                if(!isFinishing())
                {
                    alertDialogBuilder.show();
                }
            }
        }
    }
    
    /**
     * Entry point that subclasses call from their own onCreate with their inflated content view.
     * The intent extras must hold COVER_ITEM_EXTRA, because mCoverItem is dereferenced throughout
     * without a null check.
     */
    public void onCreate(Bundle savedInstanceState, View contentView)
    {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; tablets may rotate.
        if (!Dimensions.isTablet(getResources()))
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        mPagesToCheck = new int[] {-1, -1};
        // Remembered so onConfigurationChanged can detect a locale change.
        mLocale = this.getResources().getConfiguration().locale;
        
        mActivityFromArchive = false;
        
        mGridStateChanged = false;
        
        pageItemTouched = false;
        
        mContentView = contentView;
        
        mDownloadInProgress = new ArrayList<String>();
        mMagazineOverviewInterface = new ArrayList<MagazineOverViewInterface>();
        
        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
        mMenuFrameLayout = (FrameLayout) inflater.inflate(R.layout.side_menu_layout, null);

        // The menu gets this activity as its datasource, so its actions come back through
        // MagazineMenuLayout's overrides and the datasource methods below.
        mRightMenuLayout = new MagazineMenuLayout(this, mMenuFrameLayout, this);

        setBehindContentView(mMenuFrameLayout);
        
        // Set side menu
        init();
        // init runs now and again from the content view's message queue, after which the side menu
        // is laid out again so the offset and drag size set by init take effect.
        mContentView.post(new Runnable()
        {
            public void run()
            {
                init();
                getSideMenu().requestLayout(); // Necessary to set the side menu with right parameters
            }
        });
        
        // Intent to initialize class attributes
        Bundle extras = getIntent().getExtras();
        // getExtras() must not be null here, and the cover item must be present.
        mCoverItem = (CoverItem) extras.getSerializable(COVER_ITEM_EXTRA);
        mIsStartedFromArchive = extras.getBoolean(OPEN_ARCHIVE_ITEM, false);
        
        mArticleSummaryList = (ArticleSummaryList) extras.getSerializable(ARTICLE_OVERVIEW_LIST);
        mPagesToCheck = extras.getIntArray(ARTICLE_PAGES_TO_CHECK);
        mOpenSmarticleFromSwitch = extras.getBoolean(ARTICLE_OPEN_FROM_SWITCH, false);
        
        // Purchase flags are refreshed before the history insert and before the menu is built from
        // mCoverItem.
        updateMagazinePurchasedState();
        insertMagazineInHistoryDatabase();
        
        
        // Starts as changed, so the result asks for a grid reload.
        onGridStateChanged(true);
        
        // Get popup window with to use to fill the screen
        mPopupWindowListWidth = Dimensions.getPopupWindowWidth(getResources());
        
        mTrackingManager = TrackingManager.getInstance();
        
        DatabaseManager.getInstance().getDAOFactory().getUsersDAO(this);

        mDownloadDatabase = DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(this);
        
        mMagazineCoverAttributes = DatabaseManager.getInstance().getDAOFactory().getMagazineCoverAttributesDAO(this);
        
        mMagazineDatabase = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(this);
        
        
        mMagazineProgressBarMap = new HashMap<String, ProgressBar>();
        mVisibleMagazines = new ArrayList<String>();
        
        // Download connection
        mMagazineDownloadServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Clears the service's listener and the reference only if this connection had
                // marked itself bound.
                if(mMagazineDownloadServiceIsBound)
                {
                    mMagazineDownloadService.addProgressUpdateListener(null);
                    mMagazineDownloadService = null;

                    mMagazineDownloadServiceIsBound = false;
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // This activity registers for progress callbacks as soon as the binder arrives.
                mMagazineDownloadService = ((MagazineDownloadService.MagazineDownloadBinder) service).getService();
                mMagazineDownloadService.addProgressUpdateListener(MagazineOverviewAbstract.this);

                mMagazineDownloadServiceIsBound = true;

            }
        };
        
        // Payment response handler
        mPaymentResponseHandler = new MagazineOverviewPaymentResponseHandler(this);
        
        // The list view must exist before the popup that wraps it, and the popup uses the width
        // read above.
        createIndexListView();
        createIndexListPopupWindow();
        // Both services are started and then bound, so unbinding them in onDestroy does not by
        // itself stop them.
        doBindService();
        connectToMagDownloadService();

        // Check for thumbnails on server
        if(!Util.checkForInternetConnection())
        {
            File file = null;
            
            try
            {
                // When offline, thumbnails count as available if this magazine's local thumbnails
                // folder exists. An unmounted medium leaves file null and the flag false.
                file = new File(Paths.getPath(this, Paths.PathType.MAG_THUMBNAILS, mCoverItem.getMagId()));
            }
            catch (Paths.MediaNotMountedException e)
            {
                e.printStackTrace();
            }
            
            if(file != null && file.exists() && file.isDirectory())
                mHasThumbnailsOnServer = true;
        }
        else
        {
            ThumbnailsArchiveCheck checkThumbnailsArchive = new ThumbnailsArchiveCheck(mCoverItem.getOwnerId(), mCoverItem.getMagId());
            
            // The HEAD request runs in the background. The flag and the menu's list are updated
            // when it finishes; on failure the flag stays false.
            checkThumbnailsArchive.executeOnThreadPool();
        }
        
        // Set right menu
        mRightMenuLayout.setShareClickListener(new ShareClickListener());
        mRightMenuLayout.setCoverItem(mCoverItem);
        mRightMenuLayout.setSidemenu(getSideMenu());
        mRightMenuLayout.setContentView(mContentView);
        mRightMenuLayout.setHasThumbnails(mHasThumbnailsOnServer);
        // Called after all the setters above, so the structure sees the cover item, side menu,
        // content view and thumbnail flag.
        mRightMenuLayout.createMenuStructure();
        
        mIsInPortraitMode = Util.deviceIsInPortrait(this);
        
        // Tracks the title and the starting orientation once per creation; onConfigurationChanged
        // tracks later orientations.
        mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_TITLE, mCoverItem.getTitle(), 0);
        
        // Track portrait or landscape orientation
        if(mIsInPortraitMode)
        {
            mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ORIENTATION, "portrait", 0);
        }
        else
        {
            mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ORIENTATION, "landscape", 0);
        }
        
        // Track open magazine
        OWATracking.getInstance().trackEvent(OWATracking.OWATrackingEvent.MAGAZINE_OPENED, mCoverItem.getTitle(), this);
    }
    
    /**
     * Handles taps on the menu's share buttons. The subclass's handleOnShareClick supplies the
     * strings: index 0 is the text or link used by apps, email and copy, and index 1 is the link
     * for the web sharing dialog. The view's tag must be a MAGAZINE_SHARE_ENUM value.
     */
    private class ShareClickListener implements View.OnClickListener
    {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View view)
        {
            String[] result = handleOnShareClick(view);

            switch ((MagazineMenuConstants.MAGAZINE_SHARE_ENUM) view.getTag())
            {
                case FACEBOOK:

                    // Create the new Intent using the 'Send' action.
                    Intent share = new Intent();
                    share.setAction("android.intent.action.SEND");
                    share.setType("text/plain");
                    // Add data to the intent, the receiving app will decide
                    // what to do with it.
                    share.putExtra("android.intent.extra.TEXT", result[0]);
                    // Limiting the intent to one package and querying its matching activities
                    // tells whether that app is installed; an empty match list falls back to the
                    // web dialog.
                    share.setPackage("com.facebook.katana");
                    List<ResolveInfo> matchesFacebook = getPackageManager().queryIntentActivities(share,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    if (matchesFacebook.size() > 0)
                    {
                        startActivity(Intent.createChooser(share, ""));
                    }
                    else
                    {
                        showAddThis("facebook", result[1].toString());
                    }
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_SHARE_FACEBOOK, null,
                            0);
                    break;
                case TWITTER:
                    Intent tweetIntent = new Intent("android.intent.action.SEND");
                    tweetIntent.putExtra("android.intent.extra.TEXT", result[0]);
                    tweetIntent.setType("text/plain");
                    tweetIntent.setPackage("com.twitter.android");

                    // Verify that the intent will resolve to an activity
                    List<ResolveInfo> matches = getPackageManager().queryIntentActivities(tweetIntent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    if (matches.size() > 0)
                    {
                        startActivity(Intent.createChooser(tweetIntent, ""));
                    }
                    else
                    {
                        // Each "#" in the fallback link becomes the output of keoskEncode("#"),
                        // which is "%23", so "a#b" becomes "a%23b" before it goes into the
                        // dialog's URL.
                        showAddThis("twitter", result[1].replace("#", keoskEncode("#")));
                    }
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_SHARE_TWITTER, null,
                            0);
                    break;
                case GOOGLEPLUS:
                    // There is no installed-app query here. A missing handler shows up as
                    // ActivityNotFoundException, which falls back to the web dialog with an empty
                    // platform.
                    try
                    {
                        // Launch the Google+ share dialog with attribution to your app.
                        Intent shareIntent = new PlusShare.Builder(MagazineOverviewAbstract.this).setType("text/plain")
                                .setText(result[0]).setContentUrl(Uri.parse("https://")).getIntent();

                        startActivity(shareIntent);
                    }
                    catch (ActivityNotFoundException exception)
                    {
                        showAddThis("", result[1].toString());
                    }
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_SHARE_GOOGLE, null,
                            0);
                    break;
                case EMAILSHARE:
                    // Opens a preview dialog with the magazine title and the share text.
                    SendShareEmail sendEmail = new SendShareEmail(MagazineOverviewAbstract.this);
                    sendEmail.showPreviewDialog(mCoverItem.getTitle(), result[0]);
                    break;
                case COPYLINK:
                    String link = result[0];
                    // Below Honeycomb only the older text clipboard exists; newer versions set a
                    // plain-text ClipData.
                    int sdk = Build.VERSION.SDK_INT;
                    if (sdk < Build.VERSION_CODES.HONEYCOMB)
                    {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        clipboard.setText(link);
                    }
                    else
                    {
                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("text label", link);
                        clipboard.setPrimaryClip(clip);
                    }
                    Toast.makeText(MagazineOverviewAbstract.this, getString(R.string.recommend_center_url_copied),
                            Toast.LENGTH_SHORT).show();
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.MAGAZINE_SHARE_COPY, null,
                            0);
                    break;
            }
        }

    }
    
    /**
     * Right-menu implementation that forwards menu actions to this activity's abstract hooks and
     * shared flags.
     */
    class MagazineMenuLayout extends RightMenuAbstract
    {
        MagazineOverviewAbstract mMagazineOverviewAbstract;

        public MagazineMenuLayout(Context context, FrameLayout menuFrameLayout, MagazineOverviewAbstract datasource)
        {
            super(context, menuFrameLayout, datasource);
            
            mMagazineOverviewAbstract = datasource;
        }

        @Override
        public void switchViewerActivity(CoverItem coverItem, boolean isArticle)
        {
            // Stored before the subclass switch, so launchViewerType can carry
            // ARTICLE_OPEN_FROM_SWITCH in the result.
            mOpenSmarticleFromSwitch = isArticle;
            doSwitchViewerActivity(coverItem);
        }

        @Override
        public void indexFunctionality(int pageToJumpIndex)
        {
            pageItemTouched = true;
            // Marks the jump as coming from the index before the subclass handles it, so the
            // subclass can read pageItemTouched.
            indexFunctionalityAbstract(pageToJumpIndex);
        }

        @Override
        public void jumpToPageFunctionality(int pageToJumpIndex, boolean isIndexActivity)
        {
            pageItemTouched = isIndexActivity;
            jumpToPageFunctionAbstract(pageToJumpIndex);
        }

        @Override
        public boolean getStartsWith2Pages()
        {
            return mStartsWith2Pages;
        }

        @Override
        public void onMenuBackButtonPressed(boolean isPhone)
        {
            // On phones the menu's back button closes the menu; tablets ignore it.
            if (isPhone)
                toggleMenu();
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // activity is starting, send hit to analytics service for screen magazine overview
        EasyTracker.getTracker().trackView(mCoverItem.getTitle());
    }
    
    /**
     * Open time-tracking IDs by event kind. onPause and onDestroy stop the MAGAZINE_TIME_SPENT
     * entry if one exists and then remove it, so the same ID is never stopped twice.
     */
    protected HashMap<TrackingManager.TrackingEventResponseTime, String> mTimeTrackEventsHolder;
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Payment broadcasts are received only between onResume and onPause.
        PaymentDispatcher.unregisterBroadcastReceiver(this, mPaymentResponseHandler);
        
        // stop time tracking if needed
        if(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.MAGAZINE_TIME_SPENT) != null)
        {
            mTrackingManager.stopTimeTrackingEvent(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.MAGAZINE_TIME_SPENT), false);
            mTimeTrackEventsHolder.remove(TrackingManager.TrackingEventResponseTime.MAGAZINE_TIME_SPENT);
        }
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        
        PaymentDispatcher.registerBroadcastReceiver(this, mPaymentResponseHandler);
        // Billing support is checked on every resume; the answer arrives in
        // MagazineOverviewPaymentResponseHandler and sets mBillingSupported.
        PaymentDispatcher.checkBillingSupported(this);
    }
    
    /***************************************************************************
     * DATASOURCE METHODS
     **************************************************************************/

    @Override
    public CategoryItem getCurrentCategory()
    {
        // This screen has no category, grid or cover list, so these datasource calls return null
        // or do nothing.
        return null;
    }
    
    @Override
    public void onReadSmarticleRequest(CoverItem coverItem, String articleExternalId)
    {
        // An article read request finishes this activity with the SMARTICLE close action;
        // INVALID_INDEX keeps the page extra out of the result.
        launchViewerType(ViewerType.SMARTICLE, coverItem, MagazineOverviewAbstract.INVALID_INDEX, 
                articleExternalId);
    }

    @Override
    public void onArticleIndexRequest(CoverItem coverItem)
    {
        
    }

    @Override
    public void onReadMagazineRequest(CoverItem coverItem)
    {
        // Opening a magazine is left to the subclass.
        readMagazine(coverItem);
    }
    
    @Override
    public void onMagazineProductRequested(CoverItem coverItem)
    {

    }
    
    @Override
    public void onShowGroupPressed(String event)
    {
        showGroup(event);
    }

    @Override
    public void onSearchRequest(String clickedSearchText)
    {
        // A null term, or one shorter than MIN_SEARCH_CHARS after trimming, is dropped without
        // searching or tracking.
        if(clickedSearchText != null && clickedSearchText.trim().length() >= MIN_SEARCH_CHARS)
        {
            searchForText(clickedSearchText);
            mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_SEARCH, null, 0);
        }
    }
    
    @Override
    public void refreshCategoryTree()
    {
        
    }

    @Override
    public void setCategoryTitle(String magId)
    {
        
    }

    @Override
    public void setFragmentType(GridFragment.TypeOfFragment typeOfFragment)
    {

    }
    
    @Override
    public void onGridStateChanged(boolean gridWasChanged)
    {
        // Stored here and read back through getGridState when the result is built.
        mGridStateChanged = gridWasChanged;
    }
    
    public boolean getGridState()
    {
        return mGridStateChanged;
    }
    
    @Override
    public CoverItemList createCoverItemList(GridFragment.TypeOfFragment itemsFor)
    {
        return null;
    }
    
    /**
     * Three checks run in order: a product request still running, an unregistered purchase that
     * must be restored first, and billing support. Only past all three does the menu start the
     * purchase, a product request go to the cover service, and the loading animation start.
     * onMagazineProductsReceived ends the loading state.
     */
    @Override
    public void onBuyButtonPressed(CoverItem coverItem, RightMenuAbstract.PurchaseSourceView source)
    {
        // block if there are no magazine products loaded yet
        if(mMagazineProductsAreLoading)
            return;
        
        PurchaseInterface purchase = DatabaseManager.getInstance().getDAOFactory().getPurchaseDAO(this);
        Purchase purchasedMagazin = purchase.select(DatabaseFacade.getActiveUserID(this), coverItem.getMagId());
        
        // A purchase row that is not registered blocks buying; the dialog's OK button only
        // dismisses it.
        if(purchasedMagazin != null && purchasedMagazin.getRegistered() == false)
        {
            showAlertDialog(getString(R.string.restore_purchase_to_verify_product), getString(R.string.ok_btn_label), null, null, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    // just dismiss dialog
                }
            }, null, null, null);
            
            return;
        }
        
        if(mBillingSupported)
        {
            mRightMenuLayout.onBuyButtonPressed(coverItem, source);
            
            mBuyButtonPressed = true;
            
            mCoverDownloadService.downloadMagazineProduct(coverItem);
            mMagazineProductsAreLoading = true;
            Util.startLoadingAnimation(this);
        }
        else
        {
            Toast.makeText(this, R.string.payment_not_available, Toast.LENGTH_SHORT).show();
        }
    }
    
    @Override
    public void onZoomToolClicked()
    {
        
    }
    
    @Override
    public void showMenuToggleButton()
    {
        
    }
    
    @Override
    public ArrayList<String> getDownloadInProgressList()
    {
        return mDownloadInProgress;
    }
    
    @Override
    public void hideMenuToggleButton()
    {
        
    }

    @Override
    public void showDefaultViewSpinner()
    {
        
    }

    @Override
    public void hideDefaultViewSpinner()
    {
        
    }
    
    @Override
    public void onStopButtonPressed(final CoverItem coverItem)
    {
        // if magazine isn't in progress anymore
        if(mDownloadInProgress.indexOf(coverItem.getMagId()) == -1)
            return;
        
        mMagazineDownloadService.stopDownload(coverItem.getMagId());
        
        mMagazineProgressBarMap.remove(coverItem.getMagId());
        
        for(MagazineOverViewInterface magazineOverViewInterface : mMagazineOverviewInterface)
            magazineOverViewInterface.downloadStopped(coverItem.getMagId());
    }
    
    @SuppressLint("NewApi") @Override
    public void onUnloadButtonPressed(CoverItem item)
    {
        // Removes the download and magazine rows, then deletes the files on a background task.
        // Listeners hear of the unload at once, before that task finishes.
        Util.startLoadingAnimation(this);
        UnloadDownloadedMagazine unloadFolder = new UnloadDownloadedMagazine();
        try
        {
            // The path is resolved before anything is deleted, so unmounted storage leaves the
            // database rows in place.
            String filePath = Paths.getPath(this, Paths.PathType.MAGAZINE, String.valueOf(item.getMagId()));
        
            mDownloadDatabase.delete(DatabaseFacade.getActiveUserID(this), item.getMagId());
            
            mMagazineDatabase.delete(item.getMagId());
            
            unloadFolder.executeOnThreadPool(filePath, getCacheDir(), item.getMagId(), null);
            
            for(MagazineOverViewInterface magazineOverViewInterface : mMagazineOverviewInterface)
                magazineOverViewInterface.onUnloadFinished(item.getMagId());
            
        }
        catch (Paths.MediaNotMountedException e)
        {
            e.printStackTrace();
        }
        
    }
    
    @Override
    public void onDownloadButtonPressed(final CoverItem coverItem)
    {
        // Refuses when more than three IDs are in progress or three or more are pending. For
        // example, with the counter at 3, a further press removes the bar and shows the limit
        // dialog; listeners are told the download stopped when the dialog is dismissed.
        boolean maxNumberDownloadsRunning = mDownloadInProgress.size() > MAX_SIMULTANEOUS_DOWNLOADS 
                                || mToDownloadMagazine >= MAX_SIMULTANEOUS_DOWNLOADS;
        
        if(maxNumberDownloadsRunning)
        {
            mMagazineProgressBarMap.remove(coverItem.getMagId());
            showAlertDialog(getString(R.string.download_limit), getString(R.string.ok_btn_label), null, null, null, null, null, new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    for(MagazineOverViewInterface magazineOverViewInterface : mMagazineOverviewInterface)
                    {
                        magazineOverViewInterface.downloadStopped(coverItem.getMagId());
                        magazineOverViewInterface.onRequestRefresh();
                    }
                }
            });
            return;
        }
        
        // verifySpaceSize returns false when there is room. The Temp row, the counter and the
        // cover attributes are written before downloading, so runPendingDownloads can rebuild the
        // request. An ID already in progress is skipped without touching the counter.
        if(verifySpaceSize(null, coverItem.getDownloadSize()) == false)
        {
            DatabaseManager db = DatabaseManager.getInstance();
            if (mDownloadInProgress.contains(coverItem.getMagId()) == false)
            {
                TempInterface temp = db.getDAOFactory().getTempDAO(getApplicationContext());
                
                temp.insert(coverItem.getMagId(), coverItem.getOwnerId(),
                        coverItem.getDownloadSize());
                
                mToDownloadMagazine++;
                
                insertAttributesInDatabase(coverItem);
                
                downloadMagazine(coverItem);
            }
        }
        else
        {
            // Over the storage limit, the listeners' view of the press is undone: the bar is
            // dropped and each listener is asked to refresh.
            mMagazineProgressBarMap.remove(coverItem.getMagId());
            for(MagazineOverViewInterface magazineOverViewInterface : mMagazineOverviewInterface)
            {
                magazineOverViewInterface.downloadStopped(coverItem.getMagId());
                magazineOverViewInterface.onRequestRefresh();
            }
        }
    }
    
    private void connectToMagDownloadService()
    {
        mCoverDownloadServiceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                if(mCoverDownloadServiceIsBound)
                {
                    mCoverDownloadService.addListener(null);
                    mCoverDownloadService = null;

                    mCoverDownloadServiceIsBound = false;
                }
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // get reference to service
                mCoverDownloadService = ((CoverTasksService.CoverTasksBinder) service).getService();

                // A magazine that is not for sale and has a registered purchase gets its products
                // loaded right away. mBuyButtonPressed is false at that point, so the menu
                // receives them as plain data.
                if(mCoverItem.isForSale() == false
                        && DatabaseFacade.wasPurchaseRegistered(null, MagazineOverviewAbstract.this, mCoverItem.getMagId()))
                {
                    mCoverDownloadService.downloadMagazineProduct(mCoverItem);
                }

                // initialize listener
                mCoverTaskListener = new CoverTasksService.CoverTasksListener()
                {
                    @Override
                    public void onSearchAborted(boolean cancelled, String errorMessage)
                    {
                    }

                    @Override
                    public void onRootCategoryDownloadFinished(List<CategoryItem> categoriesList)
                    {
                    }

                    @Override
                    public void onRootCategoryDownloadAborted(boolean cancelled)
                    {
                    }

                    @Override
                    public void onMagazineProductsReceived(MagazineProductsApiCall.MagazineProductsResponse response)
                    {
                        // The loading state ends on every response, including failed ones.
                        mMagazineProductsAreLoading = false;
                        Util.stopLoadingAnimation();
                        
                        // A null response or one carrying an error shows a toast and leaves
                        // mBuyButtonPressed unchanged.
                        if(response == null || response.getError() != null)
                        {
                            Toast.makeText(MagazineOverviewAbstract.this, R.string.magazine_product_load_failed, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        
                        mRightMenuLayout.setMagazineProductsResponse(response, mBuyButtonPressed);
                        
                        mBuyButtonPressed = false;
                    }

                    @Override
                    public void onMagazineProductsDownloadAborted(boolean cancelled)
                    {
                    }
                    
                    @Override
                    public void onPreviousIssuesCoversDownloadFinished(CoverItemList coverItemList)
                    {
                        // Previous-issue covers requested by showGroup are handed to the menu.
                        mRightMenuLayout.onCoverListDownloaded(coverItemList);
                    }

                    @Override
                    public void onPreviousIssuesCoversDownloadAborted(boolean cancelled)
                    {
                    }

                    @Override
                    public void onCoverInfoDownloadFinished(CoverItem coverItem)
                    {
                    }

                    @Override
                    public void onCoverInfoDownloadAborted(boolean cancelled)
                    {
                    }

                    @Override
                    public void onCategoryCoversDownloadFinished(int categoryID, CoverItemList coverItems)
                    {
                    }

                    @Override
                    public void onCategoryCoversDownloadAborted(boolean cancelled, int categoryID)
                    {
                    }

                    @Override
                    public void onBrandedCoversDownloadFinished(CoverItemList coverItems)
                    {
                    }

                    @Override
                    public void onBrandedCoversDownloadAborted(boolean cancelled)
                    {
                    }

                    @Override
                    public void onShowroomDownloadFinished(CoverItemList coverItems)
                    {
                    }

                    @Override
                    public void onShowroomDownloadAborted(boolean cancelled)
                    {
                    }

                    @Override
                    public void onSearchFinished(List<OverviewSearchApiCall.OverviewSearchResponse> searchResult)
                    {
                    }
                };

                // register listener
                mCoverDownloadService.addListener(mCoverTaskListener);

                // finish initialization
                mCoverDownloadServiceIsBound = true;
                
                // Deferred until now, so the archive item is pressed only once the cover service
                // is bound.
                if(mIsStartedFromArchive)
                {
                    mRightMenuLayout.pressArchiveItem();
                }
            }
        };
        
        // start the cover download service and bind to it
        bindDownloadService();
    }
    
    @Override
    public void magazineDownloadStopped(String magId)
    {
        // Drops the ID and one pending count, then sends the updated list to the listeners.
        mDownloadInProgress.remove(magId);
        mToDownloadMagazine--;
        for(MagazineOverViewInterface magazineOverViewInterface : mMagazineOverviewInterface)
            magazineOverViewInterface.downloadInProgressList(mDownloadInProgress);
    }
    
    @Override
    public void magazineDownloadRestarted(String magId)
    {
        // The mirror of magazineDownloadStopped: the ID is listed again and counted as pending.
        mDownloadInProgress.add(magId);
        mToDownloadMagazine++;
        for(MagazineOverViewInterface magazineOverViewInterface : mMagazineOverviewInterface)
            magazineOverViewInterface.downloadInProgressList(mDownloadInProgress);
    }
    
    @Override
    public void magazineDownloadInterupted(String magId)
    {
        if(mMagazineProgressBarMap.get(magId) != null)
        {
            if(mMagazineProgressBarMap.get(magId).getVisibility() == View.VISIBLE)
                mMagazineProgressBarMap.get(magId).setVisibility(View.GONE);
        }
        
        // An interruption resets all download bookkeeping, not only this magazine's. The counter
        // becomes 0 and the list is emptied before listeners get the empty list and then the
        // failure for this ID.
        mToDownloadMagazine = 0;
        mDownloadInProgress.clear();
        for(MagazineOverViewInterface magazineOverViewInterface : mMagazineOverviewInterface)
            magazineOverViewInterface.downloadInProgressList(mDownloadInProgress);
        
        mMagazineProgressBarMap.remove(magId);

        if(mArchiveListView != null && mArchiveListView.getAdapter() != null)
            ((BaseAdapter)mArchiveListView.getAdapter()).notifyDataSetChanged();
        
        for(MagazineOverViewInterface magazineOverViewInterface : mMagazineOverviewInterface)
            magazineOverViewInterface.downloadFailedNoInternetConnection(magId);
    }
    
    @Override
    public void magazineDownloadComplete(String magID, int magTotalSiz)
    {
        // Hides and forgets this magazine's bar, removes the ID if it is listed, lowers the
        // pending count and refreshes the archive list before the listeners hear of the
        // completion.
        if(mMagazineProgressBarMap.get(magID) != null)
        {
            if(mMagazineProgressBarMap.get(magID).getVisibility() == View.VISIBLE)
                mMagazineProgressBarMap.get(magID).setVisibility(View.GONE);
        }

        mMagazineProgressBarMap.remove(magID);
        
        // indexOf followed by remove(int) removes the ID only when it is present.
        int index = mDownloadInProgress.indexOf(magID);
        if(index != -1)
            mDownloadInProgress.remove(index);
        
        mToDownloadMagazine--;
        
        if(mArchiveListView != null && mArchiveListView.getAdapter() != null)
            ((BaseAdapter)mArchiveListView.getAdapter()).notifyDataSetChanged();
        
        for(MagazineOverViewInterface magazineOverViewInterface : mMagazineOverviewInterface)
            magazineOverViewInterface.downloadFinished(magID);
    }

    @Override
    public void updateProgress(String magID, int progress, int size)
    {
        // The local bar is updated first. Listeners get progress only while a download is in
        // progress, and an empty list resets the pending counter to zero.
        magazineDownloadProgress( magID, progress, size);
        
        if(mDownloadInProgress.size() != 0)
        {
            for(MagazineOverViewInterface magazineOverViewInterface : mMagazineOverviewInterface)
                magazineOverViewInterface.onUpdateProgress(magID, progress, size);
        }
        
        if(mDownloadInProgress.size() == 0)
            mToDownloadMagazine = 0;
    }
    
    private void magazineDownloadProgress(String magId, int currentProgress, int totalProgress)
    {
        // The bar is touched only when it is registered for this ID, the ID is visible and the bar
        // is shown. setMax comes before setProgress so that a progress above the old maximum is
        // not clamped.
        boolean hasPb = mMagazineProgressBarMap.get(magId) == null ? false : true;
        
        if(hasPb && mVisibleMagazines.contains(magId) && mMagazineProgressBarMap.get(magId).getVisibility() == View.VISIBLE)
        {
            mMagazineProgressBarMap.get(magId).setMax(totalProgress);
            mMagazineProgressBarMap.get(magId).setProgress(currentProgress);
        }
    }
    
    @Override
    public int getMagazineNumberInCategory()
    {
        return 0;
    }
    
    @Override
    public List<String> getVisibleMagazines()
    {
        return mVisibleMagazines;
    }
    
    @Override
    public void setVisibleMagazines(List<String> visibleMagazines)
    {
        // Keeps the caller's list itself, so later changes the caller makes to it are seen here.
        mVisibleMagazines = visibleMagazines;
    }
    
    @Override
    public void setMagazineProgressBarMap(String magUID, ProgressBar progresBar)
    {
        // A new bar for an ID replaces any earlier one.
        mMagazineProgressBarMap.put(magUID, progresBar);
    }
    
    @Override
    public void setDefaultViewFragment(AbstractDefaultViewFragment fragment)
    {
        
    }
    
    @Override
    public boolean isInSearchResults()
    {
        return mIsInSearchResults;
    }

    @Override
    public boolean isInDownloadCategory()
    {
        return mInDownloadCategory;
    }
    
    @Override
    public HashMap<String, ProgressBar> getMagazineProgressBarMap()
    {
        return mMagazineProgressBarMap;
    }
    
    public void downloadArticlesOverview(String coverFlowViewHeader, AbstractGenericAPICall.GenericApiCallListener<ArticlesOverviewApiCall.ArticlesOverviewResponse> listener)
    {
        // Starts the loading animation and runs the overview call on the thread pool; the given
        // listener receives the response.
        Util.startLoadingAnimation(this);
        
        ArticlesOverviewApiCall articlesOverviewApiCall = new ArticlesOverviewApiCall(this, coverFlowViewHeader, mCoverItem.getMagId());
        articlesOverviewApiCall.setListener(listener);
        
        articlesOverviewApiCall.executeOnThreadPool();
    }
    
    
    protected void showInternetConnectionLostAlert(final DialogInterface.OnDismissListener listener)
    {
        // Built as an AlertDialog rather than through the builder, so the dismiss listener can be
        // set on it; it is not shown while the activity is finishing.
        AlertDialog.Builder builder = new AlertDialog.Builder(MagazineOverviewAbstract.this);
        AlertDialog alertDialog = builder.create();

        // set dialog message
        alertDialog.setTitle(R.string.internet_connection_lost_title);
        alertDialog.setMessage(getString(R.string.internet_connection_lost_message));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok_btn_label),
                (android.content.DialogInterface.OnClickListener) null);
        alertDialog.setOnDismissListener(listener);
        
        if(!isFinishing())
        {
            // show it
            alertDialog.show();
        }
    }

    private void doBindService()
    {
        // Started before binding so the service's lifetime does not depend only on this binding;
        // the bound flag is set in onServiceConnected.
        Intent intent = new Intent(this, MagazineDownloadService.class);
        startService(intent);
        bindService(intent, mMagazineDownloadServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService()
    {
        // Runs only when bound, so a second call does nothing.
        if (mMagazineDownloadServiceIsBound)
        {
            // unregister listener
            mMagazineDownloadService.removeListener(this);
            // Detach our existing connection.
            unbindService(mMagazineDownloadServiceConnection);
            mMagazineDownloadServiceIsBound = false;
        }
    }
    
    private void unbindDownloadService()
    {
        // Same pattern for the cover service: the stored listener is removed before unbinding.
        if (mCoverDownloadServiceIsBound)
        {
            // unregister listener
            mCoverDownloadService.removeListener(mCoverTaskListener);
            // Detach our existing connection.
            unbindService(mCoverDownloadServiceConnection);
            mCoverDownloadServiceIsBound = false;
        }
    }
    
    private void bindDownloadService()
    {
        // start the cover download service and bind to it
        Intent intent = new Intent(this, CoverTasksService.class);
        startService(intent);
        bindService(intent, mCoverDownloadServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    private void createIndexListView()
    {
        mIndexListView = new IndexListView(getApplicationContext());
        
        mIndexListView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }
    
    private void createIndexListPopupWindow()
    {
        // Uses the width read in onCreate and the full height.
        mIndexListPopupWindow = new PopupWindow(mIndexListView, mPopupWindowListWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Being focusable and outside-touchable with a background drawable lets a tap outside the
        // popup dismiss it.
        mIndexListPopupWindow.setOutsideTouchable(true);
        mIndexListPopupWindow.setFocusable(true);
        mIndexListPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_full_dark));
        mIndexListPopupWindow.setAnimationStyle(R.style.Animation_Popup_CoverFlow_Right);
        mIndexListPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            // Cancel all downloads that are in progress when popup window is
            // dismissed
            @Override
            public void onDismiss()
            {
                mIndexListView.cancelAllDownloads();
            }
        });
    }
    
    /***************************************************************************
     * GET AND SET METHODS
     **************************************************************************/
    public RightMenuAbstract getRightMenu()
    {
        return mRightMenuLayout;
    }
    
    public void addMagazineOverviewInterface(MagazineOverViewInterface magazineOverviewInterface)
    {
        // Adds a listener once; null and already-registered listeners are ignored.
        if(mMagazineOverviewInterface.contains(magazineOverviewInterface) == false  && magazineOverviewInterface != null)
            mMagazineOverviewInterface.add(magazineOverviewInterface);
    }
    
    public void removeMagazineOverviewInterface(MagazineOverViewInterface magazineOverviewInterface)
    {
        // Removes only a registered, non-null listener.
        if(mMagazineOverviewInterface.contains(magazineOverviewInterface) == true  && magazineOverviewInterface != null)
            mMagazineOverviewInterface.remove(magazineOverviewInterface);
    }
    
    /**
     * Method call used in the case a special treatment needs to be done in MagazineOverview regarding reloading the downloads
     */
    @Override
    public void runPendingDownloads()
    {
        // Restarts each pending download stored in the Temp table. Each row's ID must have at
        // least one saved cover attributes row, because the first one is read with get(0);
        // onDownloadButtonPressed stores both. Each row raises the pending counter before
        // downloadMagazine, which lowers it again when the magazine is already in progress or
        // there is no connection.
        TempInterface temp = DatabaseManager.getInstance().getDAOFactory().getTempDAO(getApplicationContext());

        List<Temp> mTemporaryList = temp.select(null);
        
        for (int i = 0; i < mTemporaryList.size(); i++)
        {
            List<?> coverList = mMagazineCoverAttributes
                    .select(mTemporaryList.get(i).getMagID());
            MagazineCoverAttributes item = (MagazineCoverAttributes)coverList.get(0);
            CoverItem myItem = new CoverItem(item);

            mToDownloadMagazine++;
            downloadMagazine(myItem);
        }

    }
    
    /***************************************************************************
     * ARCHIVE TIME SPACE CHECK ALERT DIALOG
     **************************************************************************/

    /**
     * @param listener
     *         - an onClickListener who determines what happens when cancel button is
     *         clicked.
     * @return true if space is exceeded else false
     */
    protected boolean verifySpaceSize(DialogInterface.OnClickListener listener, int size)
    {
        // Compares the stored maxDownloads, or ContentStorage's default, with the number of
        // magazines already downloaded. Example: with a limit of 5 and 5 downloaded, the
        // out-of-space alert is shown and the method returns true.
        boolean isSpaceExeeded = false;
        
        // Calls the two-argument Context method, not the static cached helper, but reads the same
        // file name.
        SharedPreferences settings = getSharedPreferences("MyDataDocument", 0);
        int maxDownloads = settings.getInt("maxDownloads", ContentStorage.DEFAULT_MAX_DOWNLOAD);
        
        // Check if too many magazines are downloaded
        CoverItemList downloadedCoverItemList = DatabaseFacade.getDownloadedCoverItems(null, this);
        if (maxDownloads <= downloadedCoverItemList.getCoverItems().size())
        {
            showAlertDialog(getString(R.string.out_of_space_dialog),
                    getString(R.string.ok_btn_label), null, null, null, listener, null, null);
            isSpaceExeeded = true;
        }
        
        return isSpaceExeeded;
    }
    
    /**
     * Replaces URI special characters of the address with their encoded form
     * 
     * @param address
     * @return address with replaced characters
     */
    protected String keoskEncode(String address)
    {
        // Works one character at a time: each character is looked up in specialCharacters and, on
        // a match, replaced by the entry at the same index before being appended. Example: "a b#"
        // gives "a", then "_" for the space, then "b", then "%23" for the hash, so the result is
        // "a_b%23". Characters without a match are copied unchanged.
        String addressEnc = "";
        // Each input character is compared against every entry of specialCharacters and replaced
        // by the entry at the same index in replacements. The two arrays must stay the same length
        // and in the same order.
        String[] specialCharacters =
        { ";", "/", "?", ":", "@", "&", "=", "+", "$", ",", "[", "]", "#", "!", "'", "(", ")", "*", " ", "" };
        String[] replacements =
        { "%3B", "_", "%3F", "%3A", "%40", "%26", "%3D", "%2B", "%24", "%2C", "%5B",
                "%5D", "%23", "%21", "%27", "%28", "%29", "%2A", "_", "%C3%A4" };
        String temp;
        String candidate;
        
        for (int i = 0; i < address.length(); i++)
        {
            // Cutting out every character
            temp = "" + address.charAt(i);
            for (int j = 0; j < specialCharacters.length; j++)
            {
                // if it is a special case character then it is replaced
                candidate = specialCharacters[j];
                
                if (temp.equals(candidate) == true)
                {
                    temp = replacements[j];
                }
                
            }
            addressEnc = addressEnc.concat(temp);
        }
        
        return addressEnc;
    }
    
    protected void updateMagazinePurchasedState()
    {
        // A recorded purchase clears the for-sale flag on mCoverItem, so later for-sale checks see
        // it as owned.
        if(DatabaseFacade.wasMagazinePurchased(null, this, mCoverItem.getMagId()))
            mCoverItem.setForSale(false);
        
        // The static restore flag is recomputed from the active user's purchase row for this
        // magazine, and then the registered flag is refreshed.
        sShouldShowRestoreDialog = false;
        
        PurchaseInterface purchaseDAO = DatabaseManager.getInstance().getDAOFactory().getPurchaseDAO(this);
        Purchase purchase = purchaseDAO.select(DatabaseFacade.getActiveUserID(this), mCoverItem.getMagId());
        if (purchase != null && purchase.getRegistered() == false)
        {
            sShouldShowRestoreDialog = true;
        }
        
        updatePurchaseRegisteredState();
    }
    private void updatePurchaseRegisteredState()
    {
        DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse(); 
        // The previous registered flag is kept when the database read does not report SUCCESS.
        boolean isPurchaseRegistered = DatabaseFacade.wasPurchaseRegistered(response, this, mCoverItem.getMagId());
        
        if(response.status == DatabaseFacade.Status.SUCCESS )
        {
            mIsPurchaseRegistered = isPurchaseRegistered;
        }
    }
    private void insertAttributesInDatabase(CoverItem item)
    {
        // A null item is skipped.
        if(item != null)
        {
            DatabaseFacade.addMagazineAttribute(this, item);
        }
    }
    
    private void showGroup(String clickedGroup)
    {
        if(!clickedGroup.equals(null))
        {
            Util.startLoadingAnimation(this);
            // Previous-issue covers for the group arrive in onPreviousIssuesCoversDownloadFinished
            // and go to the menu.
            mCoverDownloadService.downloadPreviousIssuesCovers(clickedGroup, 0, 0, false);
        }
    }
    
    private void showAlertDialog(String message, String positiveButton, String negativeButton, String neutralButton, 
            DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener, 
            DialogInterface.OnClickListener neutralListener, DialogInterface.OnDismissListener dismissListener)
    {
        // prepare the alert box
        AlertDialog alertbox = new AlertDialog.Builder(this).create();

        // set the message to display
        alertbox.setTitle(message);

        // Alert with a title only. Each button is added only when its label is not null, and its
        // listener may be null.
        if (positiveButton != null)
            alertbox.setButton(android.app.AlertDialog.BUTTON_POSITIVE, positiveButton, positiveListener);
        if (negativeButton != null)
            alertbox.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, negativeButton, negativeListener);
        if (neutralButton != null)
            alertbox.setButton(android.app.AlertDialog.BUTTON_NEUTRAL, neutralButton, neutralListener);
        if (dismissListener != null)
            alertbox.setOnDismissListener(dismissListener);
        alertbox.setIcon(R.mipmap.ic_launcher);

        alertbox.show();
    }

    /***************************************************************************
     * SHOW SHARE VIA ADDTHIS SHARING PLATFORM
     **************************************************************************/
    private void showAddThis(String platform, String link)
    {
        // Opens a dialog whose WebView loads the sharing service's forward URL, built from the
        // platform and the link. An empty platform leaves that URL segment empty and gives the
        // dialog the fixed suffix title.
        String addThisFirst = "https://api.addthis.com/oexchange/0.8/forward/";
        String addThisSecond = "/offer?url=";
        
        final Dialog dialog = new Dialog(this);

        if (platform.length() > 0)
        {
            dialog.setTitle(getString(R.string.recommend_window_title) + " " + platform);
        }
        else
        {
            dialog.setTitle(getString(R.string.recommend_window_title) + " " + "google+");
        }
        dialog.setContentView(R.layout.recommend_app_addthis_layout);

        WebView addthisWebView = (WebView)dialog.findViewById(R.id.addthis_web_view);
        addthisWebView.loadUrl(addThisFirst + platform + addThisSecond + link);
        
        addthisWebView.setWebViewClient(new WebViewClient()
        {
            // Keeps link navigation inside the dialog's WebView.
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                view.loadUrl(url);
                return true;
            }
        });
        
        Button dialogButton = (Button)dialog.findViewById(R.id.addthis_close_button);
        dialogButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        // The dialog resizes when the soft keyboard opens.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }
    
    @Override
    public void onItemSelectionChanged(int position)
    {
        
    }
    
    @Override
    protected void onDestroy()
    {
        // Cancels index downloads, closes the popup, unbinds both services (each only if bound)
        // and clears the listeners before the superclass tears down.
        Util.stopLoadingAnimation();

        if (mIndexListView != null)
        {
            mIndexListView.cancelAllDownloads();
        }
        
        if(mIndexListPopupWindow != null)
        {
            mIndexListPopupWindow.dismiss();
        }

        doUnbindService();
        unbindDownloadService();
        
        mMagazineOverviewInterface.clear();
        
        // stop time tracking if needed
        if(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.MAGAZINE_TIME_SPENT) != null)
        {
            mTrackingManager.stopTimeTrackingEvent(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.MAGAZINE_TIME_SPENT), false);
            mTimeTrackEventsHolder.remove(TrackingManager.TrackingEventResponseTime.MAGAZINE_TIME_SPENT);
        }
        
        super.onDestroy();
    }

    /* Subclasses must override this method to handle application specific functionality */
    public abstract void onOrientationChanged(boolean isInPortraitMode);
    
    protected abstract void onShowRightMenu();
    
    @Override
    public boolean handleBackPressed()
    {
    	// Case: Right menu is opened
    	if (getSideMenu().getAboveView().isMenuOpen() && mRightMenuLayout.handleBack())
    		return true;
    		
    	// Otherwise the grid reload flag is set as the result, and returning false lets the
    	// default back handling run.
    	setResultInfo();
    	
    	return false;
    }

    public void setResultInfo()
    {
        // This result carries only the grid reload flag; launchViewerType builds a fuller one.
        Intent intent = new Intent();
        intent.putExtra(RELOAD_GRID_EXTRA, mGridStateChanged);
        setResult(Activity.RESULT_OK, intent);
    }

    @Override
	public boolean onCloseByBackButton() 
	{
        // Tracks the back action; returning false leaves closing to the caller.
        mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_BACK, null, 0);
        return false;
	}

    /**
     * Subclass hooks: the current page, index and page jumps from the menu, switching viewers,
     * reloading after a purchase sync, opening a magazine, and building the share strings.
     */
    public abstract int returnCurrentMagazinePage();
    
    public abstract void indexFunctionalityAbstract(int index);
    
    public abstract void jumpToPageFunctionAbstract(int index);
    
    public abstract void doSwitchViewerActivity(CoverItem coverItem);
    
    public abstract void reloadMagazine();
    
    protected abstract void readMagazine(CoverItem item);
    
    public abstract String[] handleOnShareClick(View view);
    
    /**
     * Background HEAD request for one magazine's thumbnails archive. Only a positive answer
     * changes state, and that change happens on the UI thread.
     */
    private class ThumbnailsArchiveCheck extends AsyncTaskThreadPool<Void, Void, Boolean>
    {
        private final int mOwnerId;
        private final String mMagID;

        public ThumbnailsArchiveCheck(int ownerId, String magID)
        {
            mOwnerId = ownerId;
            mMagID = magID;
        }

        // Sends a HEAD request to check whether the thumbnails archive exists on the server
        @Override
        protected Boolean doInBackground(Void... params)
        {
            Boolean archiveExists;
            try
            {
                URL url = new URL(Util.getThumbnailsZipFileUrl(mOwnerId, mMagID));
                // The cast expects the archive URL to use https.
                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                HttpURLConnection.setFollowRedirects(false);
                urlConnection.setRequestMethod("HEAD");
                // The archive counts as present only on status 200; any other status, or an
                // IOException, gives false.
                archiveExists = urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                archiveExists = false;
            }
            return archiveExists;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // A late answer is ignored once the activity is finishing, so the menu is not touched
            // then.
            if(result != null && result && !isFinishing())
            {
                mHasThumbnailsOnServer = true;
                mRightMenuLayout.setHasThumbnails(true);
            }
        }
    }
    
    private class MagazineOverviewPaymentResponseHandler extends PaymentResponseHandler
    {
        public MagazineOverviewPaymentResponseHandler(Activity activity)
        {
            super(activity);
        }
        
        protected void onBillingSupportedFinished(boolean billingSupported)
        {
            super.onBillingSupportedFinished(billingSupported);
            // Stores the answer that onBuyButtonPressed checks.
            mBillingSupported = billingSupported;
        }
        
        protected void onPurchaseSynchronizationFinished()
        {
            super.onPurchaseSynchronizationFinished();
            
            // After a purchase sync, the flags are recomputed, the subclass reloads the magazine,
            // and the menu is rebuilt to show the new purchase state.
            updateMagazinePurchasedState();
            
            // update data
            reloadMagazine();
            mRightMenuLayout.createMenuStructure();
        }
    }
    
    public void setStartActivityFromArchive(boolean openFromArchive)
    {
        mActivityFromArchive = openFromArchive;
    }
    
    protected void launchViewerType(ViewerType launchViewerType, CoverItem coverItem, int highlightedPage, String articleExternalIdFocusSearch)
    {
        // Finishes this activity and returns to its caller a result that names the viewer through
        // ACTION_ON_CLOSE_EXTRA (3, 4 or 5), together with the archive flag, the cover item and
        // any article state. Example: SMARTICLE with INVALID_INDEX and an article ID gives code 5,
        // no page extra and the article ID extra.
        Intent result = new Intent();
        
        switch(launchViewerType)
        {
        case DEFAULT:
            result.putExtra(MagazineOverviewAbstract.ACTION_ON_CLOSE_EXTRA, ACTION_LAUNCH_DEFAULT);
            result.putExtra(ACTIVITY_FROM_ARCHIVE, mActivityFromArchive);
            break;
        case PDF:
            result.putExtra(MagazineOverviewAbstract.ACTION_ON_CLOSE_EXTRA, ACTION_LAUNCH_PDF);
            result.putExtra(ACTIVITY_FROM_ARCHIVE, mActivityFromArchive);
            break;
        case SMARTICLE:
            result.putExtra(MagazineOverviewAbstract.ACTION_ON_CLOSE_EXTRA, ACTION_LAUNCH_SMARTICLE);
            result.putExtra(ACTIVITY_FROM_ARCHIVE, mActivityFromArchive);
            break;
        }
        
        // The reload flag is added only when it is true.
        if (getGridState())
        {
            result.putExtra(MagazineOverviewAbstract.RELOAD_GRID_EXTRA, true);
        }
        if(mArticleSummaryList != null)
            result.putExtra(ARTICLE_OVERVIEW_LIST, mArticleSummaryList);
        if(mOpenSmarticleFromSwitch)
            result.putExtra(ARTICLE_OPEN_FROM_SWITCH, mOpenSmarticleFromSwitch);
        if(mPagesToCheck != null)
            result.putExtra(ARTICLE_PAGES_TO_CHECK, mPagesToCheck);
        
        result.putExtra(MagazineOverviewAbstract.ACTION_LAUNCH_VIEWER_COVER_ITEM_EXTRA, coverItem);
        if(highlightedPage > 0)
        {
            result.putExtra(MagazineOverviewAbstract.ACTION_LAUNCH_VIEWER_PAGE_EXTRA, highlightedPage);
        }
        if(articleExternalIdFocusSearch != null)
        {
            result.putExtra(ACTION_LAUNCH_VIEWER_ARTICLE_EXTERNAL_ID_EXTRA, articleExternalIdFocusSearch);
        }

        setResult(Activity.RESULT_OK, result);
        
        // setResult must come before finish for the result to reach the caller.
        finish();
    }
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode,Intent data)
    {
        // Every activity result is passed to the payment dispatcher.
        PaymentDispatcher.handlePurchaseIntentResult(this, requestCode, resultCode, data);
    }
    
    private void searchForText(String clickedSearchText)
    {
        // Searches locally when the search text XML is already on disk and downloads it otherwise.
        // Either way the items go to the menu, and a failed download reports an empty list. Result
        // images finish later through onImagesDownloadFinished.
        final MagazineSearch searchQuery = new MagazineSearch(this, mCoverItem.getMagId(), mCoverItem.getOwnerId());
        searchQuery.setSearchImagesDownloadListener(new SearchImagesDownloadListener()
        {
            @Override
            public void onImagesDownloadFinished()
            {
                mRightMenuLayout.onSearchImagesDownloaded();
            }
        });

        // The download callbacks stop this tracking ID when it is not null.
        final String textSearchTimeTrackingID = mTrackingManager.startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.BUTTON_SEARCH_TEXT, null);
        MagazineTextXmlDownloader textXmlDownloader = new MagazineTextXmlDownloader(getCacheDir(), this);
        
        MagazineOfflineTextCheck textCheck = new MagazineOfflineTextCheck(this, Util
                .getMagazineSearchPath(mCoverItem.getMagId()));

        // A null map means the text XML is not on disk.
        TextXmlMap xmlmap = textCheck.getTextXml();
        final String clickedSearchTextCopy = clickedSearchText;
        if (xmlmap == null)
        {
            // File not on offline disk, prepare service ...
            textXmlDownloader.downloadXml(Util.getMagazineSearchPath(mCoverItem.getMagId()),
                    new DataDownloadListener<TextXmlMap>()
                    {
                        @Override
                        public void onDownloadStart(AbstractGenericDownloader.DataDownloaderTask currentAsyncCall)
                        {
                            Util.startLoadingAnimation(MagazineOverviewAbstract.this);
                        }

                        @Override
                        public void onBytesReceived(int bytesReceived, int totalBytes)
                        {
                        }

                        @Override
                        public void onDownloadComplete(TextXmlMap searchDataSet, boolean isRestoredFromCache)
                        {
                            List<SearchItem> searchItems = searchQuery.getItemList(searchDataSet,
                                    clickedSearchTextCopy);
                            mRightMenuLayout.onSearchFinished(searchItems);
                            
                            // stop time tracking if needed
                            if(textSearchTimeTrackingID != null)
                                mTrackingManager.stopTimeTrackingEvent(textSearchTimeTrackingID, false);
                        }

                        @Override
                        public void onDownloadAbort(boolean isCancelled, String errorMessage)
                        {
                            mRightMenuLayout.onSearchFinished(new ArrayList<SearchItem>());
                            
                            // stop time tracking if needed
                            if(textSearchTimeTrackingID != null)
                                mTrackingManager.stopTimeTrackingEvent(textSearchTimeTrackingID, false);
                        }
                    });
        }
        else
        {
            // File on offline disk, calling service
            List<SearchItem> searchItems = searchQuery.getItemList(xmlmap, clickedSearchTextCopy);
            mRightMenuLayout.onSearchFinished(searchItems);
        }
    }
    
    /**
     * Checks if the current magazine is already in the download arraylist. If not it adds it and starts downloading the
     * magazine.
     */
    public void downloadMagazine(final CoverItem coverItem)
    {        
        boolean hasInternet = Util.checkForInternetConnection();
        // Without a connection, the Temp row is deleted and the pending counter lowered so the
        // user can start the download again.
        if (!hasInternet)
        {
            mToDownloadMagazine--;
            showAlertDialog(getString(R.string.internet_off), getString(R.string.ok_btn_label), null,
                    null, null, null, null, null);

            for(MagazineOverViewInterface magazineOverViewInterface : mMagazineOverviewInterface)
                magazineOverViewInterface.downloadFailedNoInternetConnection(coverItem.getMagId());
            
            DatabaseManager db = DatabaseManager.getInstance();
            
            // Delete the pending download entry from DB to let the user download again
            mMagazineProgressBarMap.remove(coverItem.getMagId());
            TempInterface temp = db.getDAOFactory().getTempDAO(getApplicationContext());
            temp.delete(coverItem.getMagId());
            
            if (mArchiveListView != null && mArchiveListView.getAdapter() != null)
            {
                ((BaseAdapter) mArchiveListView.getAdapter()).notifyDataSetChanged();
            }
            
        }
        else
        {
            // An ID already in the list only lowers the pending count that its caller raised.
            if (mDownloadInProgress.contains(coverItem.getMagId()) == false)
            {
                // The ID is listed as in progress before the content XML arrives, so a second
                // request for it is refused at once.
                mDownloadInProgress.add(coverItem.getMagId());
                for(MagazineOverViewInterface magazineOverViewInterface : mMagazineOverviewInterface)
                    magazineOverViewInterface.downloadInProgressList(mDownloadInProgress);
                
                // The XML is downloaded for the coverItem argument's external ID, and the service
                // receives the same coverItem.
                MagazineXmlDownloader mMagazineXmlDownload = new MagazineXmlDownloader(getCacheDir(), this,
                        coverItem.getMagazineExternalId());
                // Requests the full-access content description, which is then handed to the
                // download service.
                mMagazineXmlDownload.setMagazineAccessType("full");
                String url = Util.getMagazineContentXmlUrl();
                mMagazineXmlDownload.downloadXml(url, new DataDownloadListener<MagazineContent>()
                {
                    @Override
                    public void onDownloadStart(AbstractGenericDownloader.DataDownloaderTask currentAsyncCall)
                    {
                        // Resets and shows the bar if one is registered for this magazine.
                        if(mMagazineProgressBarMap != null && mMagazineProgressBarMap.get(coverItem.getMagId()) != null)
                        {
                            mMagazineProgressBarMap.get(coverItem.getMagId()).setProgress(0);
                            mMagazineProgressBarMap.get(coverItem.getMagId()).setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onBytesReceived(int bytesReceived, int totalBytes)
                    {
                    }

                    @Override
                    public void onDownloadComplete(MagazineContent content, boolean isRestoredFromCache)
                    {
                        // The service takes over the download, and this activity is registered for
                        // its ProgressUpdate callbacks.
                        mMagazineDownloadService.startDownload(coverItem, content);
                        mMagazineDownloadService.addProgressUpdateListener(MagazineOverviewAbstract.this);
                    }

                    @Override
                    public void onDownloadAbort(boolean isCancelled, String errorMessage)
                    {
                        // A failed or corrupt XML undoes the request. The service download is
                        // stopped, the bar removed, one pending count subtracted and an alert
                        // shown. The Temp row is deleted, and the ID is removed before the
                        // listeners get the list and the failure.
                        mMagazineDownloadService.stopDownload(coverItem.getMagId());
                        mMagazineProgressBarMap.remove(coverItem.getMagId());
                        
                        if (mArchiveListView != null && mArchiveListView.getAdapter() != null)
                            ((BaseAdapter)mArchiveListView.getAdapter()).notifyDataSetChanged();

                        mToDownloadMagazine = mToDownloadMagazine - 1;
                        
                        showAlertDialog(getString(R.string.corrupt_xml),
                                "OK", null,
                                null, null, null, null, null);

                        // Delete the pending download entry from DB to let the user download again
                        // corrected magazine content
                        DatabaseManager db = DatabaseManager.getInstance();
                        mMagazineProgressBarMap.remove(coverItem.getMagId());
                        TempInterface temp = db.getDAOFactory().getTempDAO(getApplicationContext());
                        temp.delete(coverItem.getMagId());
                        
                        if(mMagazineProgressBarMap != null && mMagazineProgressBarMap.get(coverItem.getMagId()) != null)
                        {
                            mMagazineProgressBarMap.get(coverItem.getMagId()).setVisibility(View.GONE);
                        }
                        
                        mDownloadInProgress.remove(coverItem.getMagId());
                        
                        for(MagazineOverViewInterface magazineOverViewInterface : mMagazineOverviewInterface)
                        {
                            magazineOverViewInterface.downloadInProgressList(mDownloadInProgress);
                            magazineOverViewInterface.downloadFailedXmlCorrupt(coverItem.getMagId());
                        }
                    }
                });
            }
            else
            {
                mToDownloadMagazine = mToDownloadMagazine - 1;
            }
        }
    }
    
    @Override
    public void popRemainingFragments()
    {

    }
    
    @Override
    public void replaceFragments(Fragment gridFragment, boolean isPauseRefreshNeeded)
    {

    }
    
    @Override
    public void returnFromSearch(boolean reloadParentMagList)
    {
        
    }
    
    @Override
    public List<CategoryItem> getCategoryItems()
    {
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	// Runs 500 ms later on mHandler: it re-reads and tracks the orientation, re-runs init for
    	// the new width, lays out the side menu again, and then calls the subclass hook.
    	mHandler.postDelayed(new Runnable() 
        {
            public void run() 
            {
        	    mIsInPortraitMode = Util.deviceIsInPortrait(MagazineOverviewAbstract.this);
                
                if(mIsInPortraitMode)
                {
                	mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ORIENTATION, "portrait", 0);
                }
                else
                {
                	mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ORIENTATION, "landscape", 0);
                }
                init();
                getSideMenu().requestLayout(); // Necessary to set the side menu with right parameters
                onOrientationChanged(mIsInPortraitMode);
            }
       	}, 500);
    	
        super.onConfigurationChanged(newConfig);

        // mLocale holds the last locale seen; the menu is rebuilt only when the locale actually
        // changes.
        if(mLocale != null && !mLocale.equals(newConfig.locale)) // if locale changed, rebuild menu
        {
            mRightMenuLayout.createMenuStructure();
            mLocale = newConfig.locale;
        }
    }
    
    private void init()
    {
        // Places the menu on the right. Tablets get a 320 dp offset and phones the full screen
        // width, and the content behind does not scroll.
        setMenuOnRight(true);
        
        if (Dimensions.isTablet(getResources()))
        {
            this.getSideMenu().setPhone(false);
            this.setBehindOffset(Util.convertDpToPx(getApplicationContext(), 320));
        }
        else
        {
            this.getSideMenu().setPhone(true);
            this.setBehindOffset(Util.getScreenWidth(this, true));
        }

        this.setBehindScrollScale(0);
        
        // The content view must contain an ImageView with the id menu_drag_indicator and a
        // drawable; otherwise a RuntimeException is thrown.
        ImageView indicatorImage = (ImageView) mContentView.findViewById(R.id.menu_drag_indicator);
        if(indicatorImage == null)
        {
            throw new RuntimeException("Dummy, you need an imageview with the id menu_drag_indicator in the content layout in order to be able to show the menu from the right!");
        }
        // The drawable's intrinsic width and height become the drag area.
        this.setMenuDragSize(indicatorImage.getDrawable().getIntrinsicWidth(), indicatorImage.getDrawable().getIntrinsicHeight());
        
        indicatorImage.bringToFront();
        // Brought to the front and made tappable, so tapping it toggles the menu.
        indicatorImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleMenu();
            }
        });
    }
}
