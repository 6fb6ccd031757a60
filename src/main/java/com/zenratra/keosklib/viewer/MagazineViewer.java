/*
 * Displays a downloaded magazine as swipeable two-page spreads and coordinates everything layered
 * over them. Opening may first fetch the article summary list, then the PDF file item ids, then
 * the magazine XML, falling back to a stored offline copy. initializeMagazineData hands the result
 * to a ViewPager whose inner adapter creates one DoublePageFragment per spread. Pager indexes and
 * magazine page numbers are converted both ways by convertPagerPageToMagazinePage and
 * magazinePageToPagerPage, which depend on startsWith2Pages and, in portrait, on which half of the
 * spread is on screen. mCurrentPage, mCurrentFragment and mOuterObjectsContainer are shared state
 * kept in step by the page change listener, the zoom tool callbacks, configuration changes and
 * jumps, and they feed the page counter, statistics, the smarticle button and share links.
 */
package com.zenratra.keosklib.viewer;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewInterface;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.magazine.MagazineXmlDownloader;
import com.zenratra.keosklib.offline.MagazineOfflineCheck;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.article.ArticleSummary;
import com.zenratra.keosklib.serverapi.article.ArticleSummaryList;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.serverapi.viewer.PdfFileItemIdApiCall;
import com.zenratra.keosklib.serverapi.viewer.PdfFileItemIdList;
import com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu.MagazineMenuConstants;
import com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu.RightMenuAbstract;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.CheckForInternetConnection;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.contentbox.MagazineContentBox;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.loadprogress.LoadProgressHandler;
import com.zenratra.keosklib.viewer.pages.DoublePageFragment;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;
import com.zenratra.keosklib.viewer.share.ShareHtml;
import com.zenratra.keosklib.viewer.text.MagazineTextViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity that owns the magazine pager and serves as the MagazineContainerInterface passed to
 * every DoublePageFragment through initialize, giving fragments access to navigation, zoom tool
 * callbacks, load managers and the magazine path.
 */
public class MagazineViewer extends MagazineOverviewAbstract implements MagazineContainerInterface
{
    private static final String TAG = MagazineViewer.class.getSimpleName();
    /**
     * True while the zoom tool is active. Only a complete close through onZoomToolClosed(true)
     * clears it, so after a partial close, page navigation and configuration changes can reopen
     * the tool.
     */
    private boolean mIsInZoomTool;

    /**
     * Parsed magazine XML. It is null until a download or the offline fallback reaches
     * initializeMagazineData; while it is null, convertPagerPageToMagazinePage returns -1 for both
     * sides and the page counter uses a page count of 0.
     */
    protected MagazineContent mMagazineContent = null;
    private ViewPager mMagazinePager = null;
    /**
     * Pager index of the current spread, not a magazine page number. It is set from the start page
     * in initializeMagazineData and updated by onPageSelected.
     */
    private int mCurrentPage;
    /**
     * Fragment whose page elements are currently visible. Each switch hides the previous
     * fragment's elements before the new one is loaded and shown.
     */
    private DoublePageFragment mCurrentFragment;
    /**
     * Running cursor into the current PDF file item list. setPdfFileItems shares it across its
     * recursion, and it is reset to 0 before each page and before the back objects.
     */
    private int mPdfFileItemCounter;
    protected InputMethodManager mInputMethodManager;
    /**
     * Page counter text from the last update. setTextForJumpToPage compares against it so menu
     * icons and the smarticle button only change when the text changes.
     */
    private String mOldPageText;

    /**
     * Page related flags recomputed per spread from the fragment indicators in
     * setTextForJumpToPage.
     */
    private boolean mShowZoomToolIcon;
    private boolean mShowTextOnlyIcon;
    /**
     * Magazine page number to open at. It comes from the "page" extra (default 1), or from the
     * saved page when reloadMagazine runs.
     */
    private int mStartFromMagazinePage;
    /**
     * Set by onPageSelected when the pager lands on a spread other than mCurrentPage. It is
     * consumed when scrolling goes idle, which is when mCurrentFragment is swapped.
     */
    private boolean mPageWasReallyChanged;

    /**
     * Both managers are stopped in onStop, and fragments reach them through getLoadManager and
     * getDecryptPdfLoadManager.
     */
    private LoadManager mLoadManager;
    private LoadManager mDecryptPdfLoadManager;
    private LoadProgressHandler mLoadProgressHandler;
    private String mExternalMagID;
    private int mGroupId;
    private Integer mOwnerId;
    private boolean mOneTimeCreateMenu;
    private Button mSmarticleButton;
    private boolean mConfigurationChanged;
    /**
     * Lets setTextForJumpToPage skip a single statistics event for an initial spread that lies
     * entirely before the start page.
     */
    private boolean mFirstPageEventSkipped;
    private boolean mShowSmarticleButton;
    /**
     * Holds the magazine's back objects, drawn over the spreads. It is created in
     * initializeMagazineData, so it is null before the first successful load.
     */
    private MagazineOuterObjectsContainer mOuterObjectsContainer;
    private boolean mIsForSale;
    private int mStartPage;
    /**
     * The fragment most recently created by the adapter's getItem, which is not necessarily the
     * visible one. It is only used to update the menu drag size.
     */
    private DoublePageFragment mDoublePageFragment;
    private String mMagID;
    protected MagazineOverviewInterface mMagazineOverviewInterface;
    /**
     * Created together with the activity, so runnables posted from onConfigurationChanged run on
     * the main thread. The page change listener declares a separate mHandler of its own.
     */
    private final Handler mHandler = new Handler();
    /**
     * Milliseconds onConfigurationChanged waits before restoring pager position, outer objects and
     * the zoom tool.
     */
    public static final int CONFIGURATION_CHANGE_DELAY_TIME = 1000;
    /**
     * Request code that identifies results from the text-only viewer in onActivityResult.
     */
    private static final int TEXT_ONLY_REQUEST_CODE = 23;
    /**
     * Custom zoom tool action bar, inflated once and then reused. It stays null on API level 11
     * and below, so height lookups fall back to 0.
     */
    View mZoomToolActionBarView=null;



    public static Intent getViewerIntent(Context context)
    {
        // With FLAG_ACTIVITY_SINGLE_TOP, an intent for a viewer already at the top of the task
        // goes to that instance instead of creating a new one.
        Intent viewerIntent = new Intent(context, MagazineViewer.class);
        viewerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return viewerIntent;
    }

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState)
    {
        Bundle extras = getIntent().getExtras();
        View alternativeActivityBase = LayoutInflater.from(getApplicationContext()).inflate(R.layout.activity_pager, null);
        // Stores articleSwitchPdfState under articleSwitchState in the MyDataDocument preferences
        // before the base class is created. commit writes synchronously.
        SharedPreferences prefs = getSharedPreferences("MyDataDocument",MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("articleSwitchState", "articleSwitchPdfState");
        editor.commit();
        // The base class gets the inflated layout. Everything after this line reads mCoverItem and
        // inherited tracking fields, so this call must come first.
        super.onCreate(savedInstanceState, alternativeActivityBase);
        setContentView(alternativeActivityBase);
        // The action bar stays hidden while reading; showZoomToolActionBar shows it again only for
        // the zoom tool.
        if (Build.VERSION.SDK_INT > 11)
        {
            ActionBar actionBar = getActionBar();
            actionBar.hide();
        }
        mLoadManager = new LoadManager();
        mDecryptPdfLoadManager = new LoadManager(1);
        mOneTimeCreateMenu = false;
        mLoadProgressHandler = new LoadProgressHandler((ProgressBar) findViewById(R.id.page_loading_progress));
        // Defaults to 1 when the intent has no "page" extra. It is turned into a pager index only
        // after content exists, in initializeMagazineData.
        mStartFromMagazinePage = extras.getInt("page",1);
        mFirstPageEventSkipped = false;
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        mMagazinePager = (ViewPager) findViewById(R.id.viewPager);
        mSmarticleButton = (Button) findViewById(R.id.smarticle_button);
        mSmarticleButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Saves the magazine pages of the current spread in mPagesToCheck before switching
                // to the article viewer through doSwitchViewerActivity.
                mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_SMARTICLE_BUTTON, null, 0);
                mPagesToCheck = convertPagerPageToMagazinePage(mCurrentPage);
                mOpenSmarticleFromSwitch = false;
                doSwitchViewerActivity(mCoverItem);
            }
        });
        mIsForSale = mCoverItem.isForSale();
        mMagID = mCoverItem.getMagId();
        mExternalMagID=mCoverItem.getMagazineExternalId();
        mGroupId=mCoverItem.getGroupId();
        mOwnerId = mCoverItem.getOwnerId();
        // Without both ids nothing is downloaded, and the pager never gets an adapter.
        if (mMagID != null && mOwnerId!= null)
        {
            // When articles are enabled and not yet loaded, the article overview is fetched first,
            // and its listener starts the magazine download on success, abort or final retry
            // failure. Otherwise the magazine download starts directly.
            if (mCoverItem.isArticlesEnabled() && mArticleSummaryList == null)
            {
                downloadArticlesOverview(mCoverItem.getMagazineExternalId());
            }
            else
            {
                downloadMagazineWithPdfItems(mMagID, mOwnerId);
            }
        }

        mLoadProgressHandler.setIsInPortrait(mIsInPortraitMode);
        mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_PDF, mCoverItem.getTitle(), 0);
        Statistics.getInstance().magazineOpenedEvent(this, mMagID, String.valueOf(mOwnerId), mIsForSale, null);
        mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_PAGE, String.valueOf(mStartFromMagazinePage), 0);

        // Starts the time-spent timer labelled with the title plus "_pdf". onResume only starts
        // another when none is held.
        mTimeTrackEventsHolder.put(TrackingManager.TrackingEventResponseTime.MAGAZINE_TIME_SPENT, mTrackingManager.startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.MAGAZINE_TIME_SPENT ,
                mCoverItem.getTitle() + "_pdf"));
        // Clears the app's files directory when the viewer opens. cleanUp does the same on back
        // and destroy.
        deleteTempFiles();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Cancels queued loading in both managers and resets the progress bar while the activity
        // is not visible.
        mLoadProgressHandler.reset();
        mLoadManager.stopAllTasks();
        mDecryptPdfLoadManager.stopAllTasks();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Sends the close statistics event before cleanUp releases the outer objects.
        Statistics.getInstance().magazineCloseEvent(this, String.valueOf(mOwnerId), mMagID);
        cleanUp();


    }

    private void cleanUp()
    {
        // Outer objects exist only after the magazine data has been initialized.
        if (mOuterObjectsContainer != null)
        {
            mOuterObjectsContainer.unload();
            mOuterObjectsContainer.unloadOutsideObjects();
        }
        deleteTempFiles();
    }

    @Override
    public void onBackPressed()
    {
        // cleanUp also runs from onDestroy, so it can run twice for the same close.
        super.onBackPressed();
        cleanUp();
    }

    @Override
    protected void onPause()
    {
        // Hides the elements of the current spread and the outer objects; onResume makes them
        // visible again.
        if (mCurrentFragment != null)
        {
            mCurrentFragment.setElementsVisible(false);
        }
        if (mOuterObjectsContainer != null)
        {
            mOuterObjectsContainer.setElementsVisible(false);
        }
        super.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The search key is consumed and does nothing here; every other key goes to the base
        // class.
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_SEARCH:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (mCurrentFragment != null)
        {
            mCurrentFragment.setElementsVisible(true);
        }
        if (mMagazinePager != null)
        {
            // Refreshes every spread. The scale reset is posted, so it runs after this data set
            // change has been handled.
            if (mMagazinePager.getAdapter() != null)
            {
                mMagazinePager.getAdapter().notifyDataSetChanged();
                Handler handler = new Handler();
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ((MagazineAdapter) mMagazinePager.getAdapter()).resetScaleForAll();
                    }
                });
            }
            mMagazinePager.requestLayout();
            mMagazinePager.invalidate();
        }
        // Puts the outer objects back onto the visible page at scale 1.0, matching the scale reset
        // posted above, and recomputes their origins.
        if (mOuterObjectsContainer != null && mCurrentFragment != null)
        {
            mOuterObjectsContainer.prepareElementsForPagePositioning(1.0f, mCurrentFragment.getContentLeftPadding(),
                    mCurrentFragment.getContentTopPadding());
            mOuterObjectsContainer.addElementsToViewGroup();
            updateOuterObjects();
        }

        // Starts a new time-spent timer only when none is held, so the first resume after onCreate
        // does not start a second one.
        if(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.MAGAZINE_TIME_SPENT)==null) {
            mTimeTrackEventsHolder.put(TrackingManager.TrackingEventResponseTime.MAGAZINE_TIME_SPENT, mTrackingManager.startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.MAGAZINE_TIME_SPENT,
                        mCoverItem.getTitle() + "_pdf"));
        }
    }

    /*deletes all files in the app's files directory*/
    private void deleteTempFiles()
    {
        // Each name is deleted without recursion. File.delete only removes files and empty
        // directories, so the contents of subdirectories are left in place.
        File dir = new File(getFilesDir().toString());
        String[] children = dir.list();

        for (int i = 0; i < children.length; i++)
        {
            new File(dir, children[i]).delete();
        }

    }

    /**
     * Swaps the action bar for the zoom tool bar (done, previous scene, next scene) and blocks
     * pager swipes. On API level 11 and below, only the swipe block applies.
     */
    @SuppressLint("NewApi")
    public void showZoomToolActionBar()
    {
        if (Build.VERSION.SDK_INT > 11)
        {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayShowHomeEnabled(false);
            // The same view is reused, so the click listeners below replace those set on earlier
            // calls.
            if(mZoomToolActionBarView == null)
                mZoomToolActionBarView = getLayoutInflater().inflate(R.layout.zoomtool_mode_actionbar, null);
            actionBar.setCustomView(mZoomToolActionBarView);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.show();
            Button doneButton = (Button) mZoomToolActionBarView.findViewById(R.id.zoommenu_donebutton);
            ImageButton leftButton = (ImageButton) mZoomToolActionBarView.findViewById(R.id.zoommenu_leftarrow);
            ImageButton rightButton = (ImageButton) mZoomToolActionBarView.findViewById(R.id.zoommenu_rightarrow);
            // Done posts the hide and the complete close (closeZoomTool(true)), so both run after
            // the click has been handled.
            doneButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mCurrentFragment != null)
                    {
                        final Handler handler = new Handler();
                        handler.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                hideZoomToolActionBar();
                                mCurrentFragment.closeZoomTool(true);

                            }
                        });
                    }
                }
            });
            leftButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mCurrentFragment != null)
                    {
                        mCurrentFragment.zoomToPreviousZoomScene();
                    }
                }
            });
            rightButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mCurrentFragment != null)
                    {
                        mCurrentFragment.zoomToNextZoomScene();
                    }
                }
            });
        }
        // A touch listener that returns true consumes every touch, so the pager cannot be swiped
        // while the zoom tool is open. hideZoomToolActionBar installs one that returns false.
        mMagazinePager.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                return true;
            }
        });
    }

    /**
     * Reverses showZoomToolActionBar: the placeholder collapses to height 0 and goes GONE, the
     * right menu loses its action bar padding, the bar hides, and swipes work again.
     */
    @SuppressLint("NewApi")
    public void hideZoomToolActionBar()
    {
        if (Build.VERSION.SDK_INT > 11)
        {
            View placeholderView = findViewById(R.id.actionbar_placeholder);
            placeholderView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0));
            placeholderView.setVisibility(View.GONE);
            if (mRightMenuLayout != null)
            {
                mRightMenuLayout.removeActionBarPadding();
            }
            getActionBar().hide();

        }
        // Updates the counter and icons, since zoom navigation may have moved to another spread.
        setTextForJumpToPage();
        mMagazinePager.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                return false;
            }
        });
    }

    protected void setTextForJumpToPage()
    {
        // The update is posted, so the pager's current item is read when the runnable runs, not
        // when this is called.
        Handler handler = new Handler();
        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                setTextForJumpToPage(mMagazinePager.getCurrentItem());

            }
        };
        handler.post(runnable);

    }

    /*opens the text-only viewer; the page selected there is handled in onActivityResult*/
    @Override
    public void onStartTextOnlyActivity()
    {
        // Only the magazine id is passed. The text viewer returns the chosen magazine page in a
        // "page" extra.
        Bundle bundle = new Bundle();
        bundle.putString("magId", mMagazineContent.getMagId());
        Intent intent = new Intent(this, MagazineTextViewer.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, TEXT_ONLY_REQUEST_CODE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only results that carry data are handled, and resultCode is not checked. A returned page
        // of -1 means no page was chosen.
        if(TEXT_ONLY_REQUEST_CODE == requestCode && null != data)
        {
            int selectedMagPage = data.getExtras().getInt("page");
            if(selectedMagPage != -1)
            {
                jumpToMagazinePage(selectedMagPage);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the counter text for a pager index, sends the page statistics event, saves the shown
     * page and updates the page-related icons and smarticle button. Example: with 10 pages and no
     * two-page start, index 3 gives pages 6 and 7, text "6 - 7/10", and 6 is saved.
     */
    protected void setTextForJumpToPage(int page)
    {

        int[] pages = convertPagerPageToMagazinePage(page);


        int leftPage = pages[0];
        int rightPage = pages[1];

        int counter = 0;
        int magPages = 0;
        if(mMagazineContent != null)
        {
            magPages = mMagazineContent.getPageCount();
        }
        // Both sides below the start page happens only for the preliminary display of index 0, and
        // that single event is skipped. Example: start page 5, index 0 shows (1, 2), both below 5,
        // so nothing is sent; with start page 1, the spread (-1, 1) is still reported.
        if ((leftPage < mStartFromMagazinePage && rightPage < mStartFromMagazinePage) && mFirstPageEventSkipped == false)
        {
            mFirstPageEventSkipped = true;
        }
        else
        {
            Statistics.getInstance().magazinePageOpenedEvent(leftPage, rightPage, this, mMagID, String.valueOf(mOwnerId), mIsForSale);

        }

        String pageText = "";
        // Either side may be -1. If both are, the text stays empty and counter stays 0.
        if (leftPage != -1 && rightPage != -1)
        {
            pageText = String.valueOf(leftPage) + " - " + String.valueOf(rightPage) + "/" + String.valueOf(magPages);
            counter = leftPage;
        }
        else if (leftPage != -1)
        {
            pageText = String.valueOf(leftPage) + "/" + String.valueOf(magPages);
            counter = leftPage;
        }
        else if (rightPage != -1)
        {
            pageText = String.valueOf(rightPage) + "/" + String.valueOf(magPages);
            counter = rightPage;
        }

        MagazineAdapter adapter = (MagazineAdapter) mMagazinePager.getAdapter();
        // Indicators and the saved page are only updated when the adapter has already created a
        // fragment at this index.
        if(adapter != null &&  adapter.getFragments() != null && adapter.getFragments().size() > page)
        {
            DoublePageFragment mFragment = (DoublePageFragment) adapter.getFragments().get(page);
            if (mFragment != null)
            {
                int textOnlyIndicator = mFragment.getTextOnlyPagesIndicator();
                int zoomToolIndicator = mFragment.getZoomToolPagesIndicator();
                int smarticleIndicator = mFragment.getSmarticleButtonIndicator();

                // Saves the left page, or the right page when only that one shows, so
                // reloadMagazine can restore the position.
                setPreferencesMagPage(this, mMagazineContent.getMagId(), counter);


                // Each indicator selects which sides make the icon or button appear; see
                // setShowPageRelatedView.
                mShowZoomToolIcon = setShowPageRelatedView(zoomToolIndicator, leftPage, rightPage);
                mShowTextOnlyIcon = setShowPageRelatedView(textOnlyIndicator, leftPage, rightPage);
                mShowSmarticleButton = setShowPageRelatedView(smarticleIndicator, leftPage, rightPage);
            }
        }

        // Menu items and the button only change when the counter text changed, so repeated calls
        // for the same spread stop here.
        if (!pageText.equals(mOldPageText))
        {
            if (mRightMenuLayout != null)
            {
                mRightMenuLayout.changeTextOnlyInMenu(mShowTextOnlyIcon);
                mRightMenuLayout.changeZoomToolInMenu(mShowZoomToolIcon);
            }

            // Smarticle button visibility depends on whether articles are enabled and whether we're on a page with one.
            if (mCoverItem.isArticlesEnabled())
            {
                // Animates only when the button's visibility actually needs to change.
                if (mShowSmarticleButton)
                {
                    if (mSmarticleButton.getVisibility() != View.VISIBLE)
                    {
                        animateSmarticleButton(true);
                    }
                }
                else
                {
                    if (mSmarticleButton.getVisibility() == View.VISIBLE)
                    {
                        animateSmarticleButton(false);
                    }
                }
            }
        }

        mOldPageText = pageText;

    }

    /**
     * In portrait the visible side comes from the current fragment. Without a fragment this
     * returns false, and the conversion then keeps the left page.
     */
    public boolean isRightPage()
    {
        if (mCurrentFragment != null)
        {
            return mCurrentFragment.checkIsRightPage();
        }
        return false;
    }

    /**
     * Maps a pager index to [left, right] magazine pages, with -1 for an empty side. With a
     * two-page start, index p shows 2p+1 and 2p+2; otherwise it shows 2p and 2p+1, and index 0
     * shows page 1 alone on the right. For 10 pages without a two-page start: 0 gives (-1, 1), 3
     * gives (6, 7), 5 gives (10, -1).
     */
    public int[] convertPagerPageToMagazinePage(int page)
    {
        int magPageLeft = -1;
        int magPageRight = -1;

        if(mMagazineContent != null)
        {
            page *= 2;

            if (mMagazineContent.getSettings().startsWith2Pages())
            {
                magPageLeft = page + 1;
            }
            else
            {
                magPageLeft = page;
            }
            magPageRight = magPageLeft + 1;
            int magPages = mMagazineContent.getPageCount();

            // A left page of 0 only occurs without a two-page start at index 0: the cover stands
            // alone on the right.
            if (magPageLeft == 0)
            {
                magPageLeft = -1;
                magPageRight = 1;
            }

            //check, if the right Page is a realpage otherwise it must be empty
            else if (magPageRight > magPages)
            {
                // A right page past the last page is empty. Example: 9 pages with a two-page
                // start, index 4 gives (9, -1).
                magPageRight = -1;
            }

            //if the device is in portrait you need to know the real current page
            else if (mIsInPortraitMode)
            {
                // In portrait only one half is on screen, so the other side becomes -1. This is
                // skipped when an earlier branch has already emptied a side.
                boolean right = isRightPage();
                if (right)
                {
                    magPageLeft = -1;
                }
                else if (!right)
                {
                    //leave left page, and set the right to -1
                    magPageRight = -1;
                }
            }
        }

        int[] pages = new int[2];
        pages[0] = magPageLeft;
        pages[1] = magPageRight;

        return pages;
    }

    /**
     * Indicator values: 1 shows for a right page, 2 for a left page, 3 for either side; any other
     * value never shows. Example: on spread (-1, 1), indicator 2 gives false and indicator 3 gives
     * true.
     */
    private boolean setShowPageRelatedView(int configuration, int magPageLeft, int magPageRight)
    {
        boolean show = false;

        if(magPageLeft != -1 && (configuration == 2 || configuration == 3))
        {
            show = true;
        }

        if(magPageRight != -1 && (configuration == 1 || configuration == 3))
        {
            show = true;
        }

        return show;
    }

    /**
     * Returns null until content has arrived. The first call also sets mOneTimeCreateMenu.
     */
    @Override
    public MagazineContent getMagazineContent()
    {
        if (mOneTimeCreateMenu == false)
        {
            mOneTimeCreateMenu = true;
        }

        return mMagazineContent;
    }

    /**
     * The inherited two-argument overload makes the call; this one only starts it when no summary
     * list is held yet.
     */
    private void downloadArticlesOverview(String external_id)
    {
        if (mArticleSummaryList == null)
        {
            ArticlesOverviewResponseListener articlesOverviewResponseListener = new ArticlesOverviewResponseListener();
            downloadArticlesOverview(external_id, articlesOverviewResponseListener);
        }
    }

    /**
     * Handles the article overview call. Except while retrying, every outcome ends by starting the
     * magazine download, so articles are always requested before the magazine.
     */
    private class ArticlesOverviewResponseListener implements AbstractGenericAPICall.GenericApiCallListener<ArticlesOverviewApiCall.ArticlesOverviewResponse>
    {
        @Override
        public void onCallFinished(String url, ArticlesOverviewApiCall.ArticlesOverviewResponse parsedItem, int httpResponseCode)
        {
            // A finished call ends the authentication retry sequence.
            mAuthentificateRetryCounter = 0;

            if (parsedItem != null && parsedItem.getArticleSummaryList() != null)
            {
                ArticleSummaryList articleSummaryList = parsedItem.getArticleSummaryList();
                if (articleSummaryList != null)
                {
                    // Stored before the magazine download starts, so setArticleForPageList in
                    // initializeMagazineData can mark pages that have articles.
                    mArticleSummaryList = parsedItem.getArticleSummaryList();
                }

                // Warn the user when offline and this magazine has not been downloaded.
                CheckForInternetConnection.InternetConnectionListener listener = new CheckForInternetConnection.InternetConnectionListener()
                {
                    @Override
                    public void onInternetConnectionCheckFinished(boolean connected)
                    {
                        if (!connected)
                        {
                            DownloadInterface download = DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(MagazineViewer.this);
                            // Without a stored download of this magazine it cannot be read offline, so show an alert.
                            if (download.select(DatabaseFacade.getActiveUserID(MagazineViewer.this), mCoverItem.getMagId()).size() == 0)
                            {
                                showInternetConnectionLostAlert(null);
                            }
                        }
                    }
                };
                // The check is asynchronous, and the magazine download below starts without
                // waiting for it. Offline with no stored download record for the active user, the
                // alert leaves the activity open.
                Util.checkForInternetConnection(listener);

            }
            downloadMagazineWithPdfItems(mExternalMagID, mOwnerId);
        }

        @Override
        public void onCallAborted(String url, boolean cancelled, int httpResponseCode, String errorMessage)
        {
            mAuthentificateRetryCounter = 0;
            downloadMagazineWithPdfItems(mExternalMagID, mOwnerId);
        }

        @Override
        public void onCallNeedsToBeSentAgain(String url)
        {
            // Each retry re-sends the overview call and increments the counter. After
            // AUTH_MAX_RETRY retries, the call is handled as a cancelled abort, which downloads
            // the magazine without articles.
            if (mAuthentificateRetryCounter < Authentificator.AUTH_MAX_RETRY)
            {
                // Retry
                downloadArticlesOverview(mCoverItem.getMagazineExternalId());
                mAuthentificateRetryCounter++;
            }
            else
            {
                onCallAborted(url, true, 0, getString(R.string.internet_error));
            }
        }
    }

    /**
     * Marks each magazine page that is covered by an article.
     * */
    private void setArticleForPageList()
    {
        // Article page ranges are inclusive: an article from page 4 to 6 marks pages 4, 5 and 6.
        // The search for each page stops at the first covering article.
        if (mMagazineContent != null && mArticleSummaryList != null)
        {
            List<MagazinePage> pageList = mMagazineContent.getPageList();

            for (MagazinePage magPage : pageList)
            {
                int page = magPage.getPageNumber();

                for (ArticleSummary summary : mArticleSummaryList.getArticles())
                {
                    if (summary.getFromPage() <= page && summary.getToPage() >= page)
                    {
                        magPage.setHasArticle(true);
                        break;
                    }
                }
            }
            // On the first load the adapter is not set yet, because initializeMagazineData creates
            // it afterwards. On a reload, the spreads are refreshed here.
            if (mMagazinePager.getAdapter() != null)
            {
                ((MagazinePagerAdapter) mMagazinePager.getAdapter()).notifyDataSetChanged();
            }
            // Re-evaluates the smarticle indicators for the current spread.
            setTextForJumpToPage();
        }
    }

    private void animateSmarticleButton(final boolean show)
    {
        // Runs on the next main-loop turn. clearAnimation first cancels any running show or hide.
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mSmarticleButton.clearAnimation();
                Animation animation;
                if (show)
                {
                    animation = AnimationUtils.loadAnimation(MagazineViewer.this, R.anim.grid_button_in);
                }
                else
                {
                    animation = AnimationUtils.loadAnimation(MagazineViewer.this, R.anim.grid_button_out);
                }
                // A shown button becomes visible when the animation starts; a hidden one becomes
                // GONE only at the end, so the out animation plays on a visible button.
                animation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        if (show)
                        {
                            mSmarticleButton.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        if (!show)
                        {
                            mSmarticleButton.setVisibility(View.GONE);
                        }
                    }
                });
                // 300 ms overrides the resource's duration. Fill-before applies the first
                // animation frame before the animation starts.
                animation.setDuration(300);
                animation.setFillEnabled(true);
                animation.setFillBefore(true);
                mSmarticleButton.setAnimation(animation);
                animation.startNow();
            }
        });

    }

    @Override
    public boolean getIsForSale()
    {
        return mCoverItem.isForSale();
    }

    @Override
    public boolean isInZoomTool()
    {
        return mIsInZoomTool;
    }

    @Override
    public String getMagazineExternalMagID()
    {
        return mExternalMagID;
    }

    @Override
    public int getGroupId()
    {
        return mGroupId;
    }

    @Override
    public int getPagerCurrentItem()
    {
        return mMagazinePager.getCurrentItem();
    }

    /**
     * Partly closes the zoom tool, then after 100 ms resets the scale and moves one spread back
     * with smooth scrolling. If zoom mode is still on, the tool reopens at the last scene of the
     * new spread, or closes completely when that spread has no scenes.
     */
    @Override
    public void scrollToPreviousPage()
    {
        if (mCurrentFragment != null && mIsInZoomTool)
        {
            mCurrentFragment.closeZoomTool(false);
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    resetScale();
                    jumpToPage(mCurrentPage - 1, true);
                    if (mCurrentFragment != null && mIsInZoomTool)
                    {
                        if (!mCurrentFragment.hasZoomScenes())
                        {
                            mCurrentFragment.closeZoomTool(true);
                        }
                        else
                        {
                            openZoomTool(ZoomScrollView.ZoomToolSceneMove.USE_LAST_POSITION);
                        }
                    }
                }
            }, 100);
    }

    /**
     * Same as scrollToPreviousPage, except it moves one spread forward and reopens at the first
     * scene.
     */
    @Override
    public void scrollToNextPage()
    {
        if (mCurrentFragment != null && mIsInZoomTool)
        {
            mCurrentFragment.closeZoomTool(false);
        }
        Handler handler = new Handler();
        handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    resetScale();
                    jumpToPage(mCurrentPage + 1, true);
                    if (mCurrentFragment != null && mIsInZoomTool)
                    {
                        if (!mCurrentFragment.hasZoomScenes())
                        {
                            mCurrentFragment.closeZoomTool(true);
                        }
                        else
                        {
                            openZoomTool(ZoomScrollView.ZoomToolSceneMove.USE_FIRST_POSITION);
                        }
                    }
                }
            }, 100);
    }

    /**
     * Sets zoom mode and shows the bar immediately. On the next turn it sizes a placeholder to the
     * bar height and pads the right menu, and after the placeholder's next layout pass the
     * fragment opens the tool with that height.
     */
    @Override
    public void openZoomTool(final ZoomScrollView.ZoomToolSceneMove move)
    {
        onZoomToolEntered();

        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                final View actionBarPlaceholder = findViewById(R.id.actionbar_placeholder);
                int height=0;
                // Height stays 0 when no bar view exists, which is always the case at API level 11
                // and below.
                if(mZoomToolActionBarView != null) height = mZoomToolActionBarView.getHeight();
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
                actionBarPlaceholder.setLayoutParams(layoutParams);
                actionBarPlaceholder.setVisibility(View.VISIBLE);
                if (mRightMenuLayout != null)
                {
                    mRightMenuLayout.addActionBarPadding(height);
                }
                final ViewTreeObserver observer = actionBarPlaceholder.getViewTreeObserver();
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @SuppressLint("NewApi")
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout()
                    {
                        // The listener removes itself so the tool opens once per call. API level
                        // 16 and above use the newer removal method; older levels use the
                        // deprecated one.
                        if (observer.isAlive())
                        {
                            if (Build.VERSION.SDK_INT >= 16)
                            {
                                actionBarPlaceholder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                            else
                            {
                                actionBarPlaceholder.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                        mCurrentFragment.openZoomTool((mZoomToolActionBarView!=null)?mZoomToolActionBarView.getHeight():0, move);
                    }
                });
            }
        });
    }

    @Override
    public void onZoomToolEntered()
    {
        mIsInZoomTool = true;
        showZoomToolActionBar();
    }

    /**
     * A partial close (completely false) keeps mIsInZoomTool set, so navigation or a configuration
     * change can reopen the tool. The bar is hidden in both cases.
     */
    @Override
    public void onZoomToolClosed(boolean completely)
    {
        if (completely)
        {
            mIsInZoomTool = false;
        }
        hideZoomToolActionBar();
    }

    /**
     * Shows the scene label between the arrows; does nothing when there is no bar view.
     */
    @Override
    public void onZoomToolSceneChanged(String newZoomToolSceneDisplay)
    {
        if(mZoomToolActionBarView != null) {
            TextView middleTextView = (TextView) mZoomToolActionBarView.findViewById(R.id.zoommenu_middletext);
            middleTextView.setText(newZoomToolSceneDisplay);
        }
    }

    /**
     * Returns the magazine folder with a trailing separator, or "" when storage is not mounted.
     * Requires mMagazineContent to be set.
     */
    @Override
    public String getMagazinePath()
    {
        String relativePath = "";
        try
        {
            relativePath = Paths.getPath(this, Paths.PathType.MAGAZINE, String.valueOf(mMagazineContent.getMagId())) + File.separator;
        }
        catch (Paths.MediaNotMountedException mounte)
        {
            mounte.printStackTrace();
        }
        return relativePath;
    }

    @Override
    public LoadProgressHandler getLoadProgressHandler()
    {
        return mLoadProgressHandler;
    }

    @Override
    public LoadManager getLoadManager()
    {
        return mLoadManager;
    }

    @Override
    public LoadManager getDecryptPdfLoadManager()
    {
        return mDecryptPdfLoadManager;
    }

    @Override
    public void resetScale()
    {
        if (mCurrentFragment != null)
        {
            mCurrentFragment.resetScale();
        }
    }

    /**
     * Moves the pager to spread pageNo, clamped to 0..count-1, and makes that spread the current
     * fragment. Returns false when clamping happened. Example: with 5 spreads, pageNo 5 calls
     * onMagazineEndReached, shows spread 4 and returns false.
     */
    @Override
    public boolean jumpToPage(int pageNo, boolean smoothScroll)
    {
        boolean pageChanged = true;

        MagazineAdapter adapter = (MagazineAdapter) mMagazinePager.getAdapter();
        ArrayList<Fragment> fragments = adapter.getFragments();

        // Checked before clamping, so a request past the last spread reports the end of the
        // magazine.
        if(pageNo >= adapter.getCount())
        {
            onMagazineEndReached();
        }

        if (pageNo < 0)
        {
            pageNo = 0;
            pageChanged = false;
        }
        else if (pageNo >= adapter.getCount())
        {
            pageNo = adapter.getCount() - 1;
            pageChanged = false;
        }

        // Runs without the page listener's idle handling. The counter update is posted, so it
        // reads the new item.
        mMagazinePager.setCurrentItem(pageNo, smoothScroll);
        setTextForJumpToPage();

        // The fragment is only switched if the adapter has already created it. The old fragment's
        // elements are hidden first.
        if (fragments.size() > pageNo)
        {
            if (mCurrentFragment != null)
            {
                mCurrentFragment.setElementsVisible(false);
            }
            mCurrentFragment = (DoublePageFragment) fragments.get(pageNo);
            mCurrentFragment.load();
            mCurrentFragment.setElementsVisible(true);

            // Re-attaches the outer objects to the new visible spread. This relies on the
            // container existing, which holds once initializeMagazineData has run.
            updateOuterObjects();
            mOuterObjectsContainer.addElementsToViewGroup();
        }

        return pageChanged;
    }

    /**
     * Jumps to a magazine page. In portrait the side comes from the page's parity; if that spread
     * is already shown, the view only scrolls to that side. Otherwise the pager jumps without
     * animation and the side is marked. Example without a two-page start: page 7 maps to index 3
     * and, being odd, to the right side.
     */
    @Override
    public boolean jumpToMagazinePage(int pageNo)
    {
        boolean result = true;

        int pagerPage = magazinePageToPagerPage(pageNo);
        boolean rightPage = false;
        if (mIsInPortraitMode)
        {
            rightPage = setSelectedPageSide(pageNo);
        }

        if (mMagazinePager.getCurrentItem() == pagerPage && mIsInPortraitMode)
        {
            if (rightPage)
            {
                setScrollToRightPage(pagerPage, true);
            }
            else
            {
                setScrollToRightPage(pagerPage, false);
            }

            updateOuterObjects();
            mOuterObjectsContainer.addElementsToViewGroup();
            showMenu();
        }
        else
        {
            boolean pageChanged = jumpToPage(pagerPage, false);
            if (pageChanged && mIsInPortraitMode)
            {
                if (rightPage)
                {
                    // Right side chosen: the menu is shown and the method returns early, skipping
                    // the purchase and menu checks below.
                    setMustShowRightPage(pagerPage, true);
                    showMenu();
                    return pageChanged ? true : false;
                }
                else
                {
                    setMustShowRightPage(pagerPage, false);
                }

            }
            // Only a target past the last spread clamps with false here, for example a page number
            // beyond the loaded pages. The purchase flow is then started and the menu drag size is
            // refreshed.
            if (pagerPage >= ((MagazineAdapter) mMagazinePager.getAdapter()).getCount() && pageChanged == false)
            {
                mRightMenuLayout.onBuyFromJump();
                onBuyButtonPressed(mCoverItem, RightMenuAbstract.PurchaseSourceView.SHOP);
                if (mDoublePageFragment != null && mDoublePageFragment.getZoomScrollView() != null)
                {
                    mDoublePageFragment.getZoomScrollView().setMenuDragSize(getMenuDragSize());
                }

            }
            else if (pagerPage < ((MagazineAdapter) mMagazinePager.getAdapter()).getCount() && pageChanged && pageItemTouched)
            {
                // pageItemTouched is inherited. The menu toggles only after a real page change
                // while it is set.
                toggleMenu();
            }
            result = pageChanged ? true : false;
        }

        return result;
    }

    /**
     * Hides and then shows every outer element, then recomputes their origin for the visible
     * spread's configuration. In portrait, origins are also recomputed for the neighbouring
     * spreads, which hold outer elements during a swipe.
     */
    private void updateOuterObjects()
    {
        if (mOuterObjectsContainer != null)
        {
            mOuterObjectsContainer.setElementsVisible(false);
            mOuterObjectsContainer.setElementsVisible(true);
            DoublePageFragment fragment = getVisibleDoublePageFragment();
            if (fragment != null)
                mOuterObjectsContainer.updateOriginForConfiguration(getResources().getConfiguration(),
                        fragment.getDoublePageConfiguration());
            if (Util.deviceIsInPortrait(this))
            {
                updateOriginForLeftRightElements();
            }
        }
    }

    private void updateOriginForLeftRightElements()
    {
        DoublePageFragment doublePageFragment = getLeftDoublePageFragment();
        if (doublePageFragment != null)
        {
            mOuterObjectsContainer.updateLeftElementsOriginForConfiguration(getResources().getConfiguration(),
                    doublePageFragment.getDoublePageConfiguration());
        }
        doublePageFragment = getRightDoublePageFragment();
        if (doublePageFragment != null)
        {
            mOuterObjectsContainer.updateRightElementsOriginForConfiguration(getResources().getConfiguration(),
                    doublePageFragment.getDoublePageConfiguration());
        }
    }

    /**
     * Returns the fragment at the pager's current index, or null when that index lies outside the
     * created list.
     */
    private DoublePageFragment getVisibleDoublePageFragment()
    {
        DoublePageFragment doublePageFragment = null;
        MagazineAdapter adapter = (MagazineAdapter) mMagazinePager.getAdapter();
        ArrayList<Fragment> fragments = adapter.getFragments();
        int index = mMagazinePager.getCurrentItem();
        if (fragments != null && index >= 0 && index < fragments.size())
        {
            doublePageFragment = (DoublePageFragment) fragments.get(index);
        }
        return doublePageFragment;
    }

    /**
     * Returns the neighbour before the current index; null at index 0.
     */
    private DoublePageFragment getLeftDoublePageFragment()
    {
        DoublePageFragment doublePageFragment = null;
        MagazineAdapter adapter = (MagazineAdapter) mMagazinePager.getAdapter();
        ArrayList<Fragment> fragments = adapter.getFragments();
        int index = mMagazinePager.getCurrentItem();
        if (fragments != null && index > 0)
        {
            doublePageFragment = (DoublePageFragment) fragments.get(index - 1);
        }
        return doublePageFragment;
    }

    /**
     * Returns the neighbour after the current index; null for the last created fragment.
     */
    private DoublePageFragment getRightDoublePageFragment()
    {
        DoublePageFragment doublePageFragment = null;
        MagazineAdapter adapter = (MagazineAdapter) mMagazinePager.getAdapter();
        ArrayList<Fragment> fragments = adapter.getFragments();

        int index = mMagazinePager.getCurrentItem();
        if (fragments != null && index < fragments.size() - 1)
        {
            doublePageFragment = (DoublePageFragment) fragments.get(index + 1);
        }
        return doublePageFragment;
    }

    /**
     * Returns whether pageNo is on the right half of its spread. With a two-page start spreads are
     * (odd, even), so even pages are right; otherwise they are (even, odd), so odd pages are
     * right. Example: page 4 with a two-page start is right; page 7 without one is right.
     */
    private boolean setSelectedPageSide(int pageNo)
    {
        boolean rightSelected = true;
        if (mMagazineContent.getSettings().startsWith2Pages())
        {
            rightSelected = (pageNo % 2 == 0) ? true : false;
        }
        else
        {
            rightSelected = (pageNo % 2 == 0) ? false : true;
        }

        return rightSelected;
    }

    @Override
    public void onZoomToolClicked()
    {
        // Toggles the menu and opens the zoom tool at the first scene unless it is already open.
        toggleMenu();
        if (!mIsInZoomTool)
        {
            openZoomTool(ZoomScrollView.ZoomToolSceneMove.USE_FIRST_POSITION);
        }
    }

    /**
     * rightPage selects which half is scrolled to. The fragment also becomes current, with its
     * elements made visible. The counter is refreshed even when no fragment exists yet.
     */
    private void setScrollToRightPage(int pagerPage, boolean rightPage)
    {
        DoublePageFragment fragment;
        MagazineAdapter adapter = (MagazineAdapter) mMagazinePager.getAdapter();
        if (adapter.getFragments().size() > pagerPage)
        {
            fragment = (DoublePageFragment) adapter.getFragments().get(pagerPage);
            if (fragment != null)
            {
                mCurrentFragment = fragment;
                if (!mCurrentFragment.getElementsVisible())
                {
                    mCurrentFragment.setElementsVisible(true);
                }

                if (rightPage)
                {
                    fragment.scrollToRightPage();
                }

                else
                {
                    fragment.scrollToLeftPage();
                }
            }
        }
        setTextForJumpToPage();
    }

    /**
     * Inverse of convertPagerPageToMagazinePage. With a two-page start, even pages subtract 1
     * after halving: 2 gives 0, 3 gives 1, 4 gives 1. Without one, 1 gives 0, and 6 and 7 both
     * give 3. Page 0 with a two-page start gives -1, which jumpToPage clamps to 0.
     */
    private int magazinePageToPagerPage(int pageNo)
    {
        int pages = 0;

        if (mMagazineContent.getSettings().startsWith2Pages())
        {
            pages = 1;
        }
        else
        {
            pages = 0;
        }

        if (pageNo % 2 == 0)
        {
            pageNo = (pageNo / 2) - pages;
        }
        else
        {
            pageNo = pageNo / 2;
        }
        return pageNo;
    }

    /**
     * Marks the side for a spread reached by a non-animated jump, through setRightPage or
     * setLeftPage, without making it current or scrolling as setScrollToRightPage does.
     */
    private void setMustShowRightPage(int pagerPage, boolean rightPage)
    {
        DoublePageFragment fragment;
        MagazineAdapter adapter = (MagazineAdapter) mMagazinePager.getAdapter();
        if (adapter.getFragments().size() > pagerPage)
        {
            fragment = (DoublePageFragment) adapter.getFragments().get(pagerPage);
            if (fragment != null)
            {
                if (rightPage)
                {
                    fragment.setRightPage();
                }
                else
                {
                    fragment.setLeftPage();
                }
            }
        }
    }

    @Override
    public void onSingleTapUp(Object caller)
    {
    }

    /**
     * Called when the visible half changes in portrait; refreshes the counter and icons for the
     * new side.
     */
    @Override
    public void onPageSideChanged(boolean right)
    {
        setTextForJumpToPage();
    }

    @Override
    protected void readMagazine(CoverItem coverItem)
    {
        launchViewerType(ViewerType.DEFAULT, coverItem, -1, null);
    }

    /**
     * Immediately closes the zoom tool partially, removes content boxes and outer elements, and
     * refreshes the adapter. After CONFIGURATION_CHANGE_DELAY_TIME, the posted runnable restores
     * them for the new layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mConfigurationChanged = true;
        if (mCurrentFragment != null)
        {
            mCurrentFragment.onConfigurationChangeOccured(true);
        }
        if (mIsInZoomTool && mCurrentFragment != null)
        {
            // A partial close keeps mIsInZoomTool set, so the delayed runnable reopens the tool at
            // the current position.
            mCurrentFragment.closeZoomTool(false);
        }
        if (mOuterObjectsContainer != null)
        {
            mOuterObjectsContainer.removeContentBoxes();
            mOuterObjectsContainer.removeElementsFromViewGroup();
        }
        if (mMagazinePager != null)
        {
            if (mMagazinePager.getAdapter() != null)
            {
                // The adapter also forwards the new configuration to every created fragment.
                mMagazinePager.getAdapter().notifyDataSetChanged();
                ((MagazineAdapter) mMagazinePager.getAdapter()).configurationChanged(newConfig);
            }
            mMagazinePager.requestLayout();
            mMagazinePager.invalidate();
        }

        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                mConfigurationChanged = false;
                if (mCurrentFragment != null)
                {
                    mCurrentFragment.onConfigurationChangeOccured(false);
                }
                // Runs the pager through a zero-distance fake drag, so it settles on the current
                // spread again and the page change listener receives the scroll state changes.
                mMagazinePager.beginFakeDrag();
                if (mMagazinePager.isFakeDragging())
                {
                    mMagazinePager.fakeDragBy(0);
                    mMagazinePager.endFakeDrag();
                }
                updateOuterObjects();
                if (mOuterObjectsContainer != null)
                {
                    mOuterObjectsContainer.removeLeftRightElementsFromViewGroups();
                    mOuterObjectsContainer.addElementsToViewGroup();
                }

                if (mIsInZoomTool)
                {
                    openZoomTool(ZoomScrollView.ZoomToolSceneMove.USE_CURRENT_POSITION);
                }

            }
        }, CONFIGURATION_CHANGE_DELAY_TIME);

        // mIsInPortraitMode is inherited; the progress handler is told the orientation after each
        // change.
        mLoadProgressHandler.setIsInPortrait(mIsInPortraitMode);
    }

    @Override
    public void onOrientationChanged(boolean toPortrait)
    {
        setTextForJumpToPage();
    }

    /**
     * Reloads the magazine from scratch. When content was already loaded, it starts at the page
     * saved by setTextForJumpToPage; an open menu is closed first.
     */
    @Override
    public void reloadMagazine()
    {
        if (mMagazineContent != null)
        {
            mStartFromMagazinePage = getPreferencesMagPage(this, mCoverItem.getMagId());
        }

        if (isMenuVisible())
        {
            toggleMenu();
        }

        downloadMagazineWithPdfItems(mExternalMagID, mOwnerId);
    }

    /**
     * Second loading step: requests the PDF file item ids, then downloads the XML. On error it
     * passes null, so no PDF items are attached to page objects.
     */
    private void downloadMagazineWithPdfItems(final String magExtID, final int ownerID)
    {
        // Fetch the pdf file item ids, then download the magazine with or without them
        PdfFileItemIdApiCall callAPI = new PdfFileItemIdApiCall(this, mExternalMagID);
        callAPI.setPdfFileItemIdListener(new PdfFileItemIdApiCall.PdfFileItemIdListener()
        {
            @Override
            public void onSuccess(PdfFileItemIdList pdfFileItemIdList)
            {
                downloadMagazine(magExtID, ownerID, pdfFileItemIdList);
            }

            @Override
            public void onError()
            {
                downloadMagazine(magExtID, ownerID, null);
            }
        });
        callAPI.executeOnThreadPool();
    }

    /**
     * Downloads the XML as teaser for items for sale, otherwise as full. Missing data or a page
     * list with no pages goes through onDownloadAbort, which falls back to the offline copy.
     */
    private void downloadMagazine(final String magExtID, final int ownerID, final PdfFileItemIdList pdfFileItemIdList)
    {
        /*download the magazine xml*/
        MagazineXmlDownloader mMagazineXmlDownload = new MagazineXmlDownloader(getCacheDir(), this, mExternalMagID);

        String url = Util.getMagazineContentXmlUrl();

        String magType = "";
        if (mCoverItem.isForSale())
        {
            magType = "teaser";
        }
        else if (mIsPurchaseRegistered == false && mCoverItem.isForSale())
        {
            magType = "teaser";
        }
        else
        {
            magType = "full";
        }
        mMagazineXmlDownload.setMagazineAccessType(magType);

        mMagazineXmlDownload.downloadXml(url, new DataDownloadListener<MagazineContent>()
        {
            @Override
            public void onDownloadStart(AbstractGenericDownloader<MagazineContent>.DataDownloaderTask task)
            {
                Util.startLoadingAnimation(MagazineViewer.this);
            }

            @Override
            public void onDownloadComplete(MagazineContent data, boolean memoryCacheHit)
            {
                if (data != null)
                {
                    // A magazine without pages is handled the same way as a failed download.
                    if (data.getPageList().size() != 0)
                    {
                        initializeMagazineData(data, pdfFileItemIdList);
                    }
                    else
                    {
                        String message = "No pages in the magazine.";
                        onDownloadAbort(false, message);
                    }
                }
                else
                {
                    onDownloadAbort(false, null);
                }
                Util.stopLoadingAnimation();
            }

            @Override
            public void onBytesReceived(int downloadedBytes, int totalBytes)
            {
            }

            // Offline fallback that reads the stored XML. If it has pages, they are shown, with a
            // non-closing alert when the active user has no download record for the magazine. If
            // there is no XML or it has no pages, the alert finishes the activity when dismissed.
            @Override
            public void onDownloadAbort(boolean cancelled, String message)
            {
                /*check if the xml is in the DB*/
                DownloadInterface download = DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(MagazineViewer.this);
                MagazineOfflineCheck offlineCheck = new MagazineOfflineCheck(MagazineViewer.this);

                MagazineContent content = offlineCheck.getMagazineXml(false, 0, mMagID, ownerID, 0, 0);
                if (content != null)
                {
                    if (content.getPageList().size() != 0)
                    {
                        if (download.select(DatabaseFacade.getActiveUserID(MagazineViewer.this), mMagID).size() == 0)
                        {
                            showInternetConnectionLostAlert(null);
                        }

                        initializeMagazineData(content, pdfFileItemIdList);
                    }
                    else
                    {
                        showInternetConnectionLostAlert(new DialogInterface.OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface dialog)
                            {
                                MagazineViewer.this.finish();
                            }
                        });
                    }
                }
                else
                {
                    showInternetConnectionLostAlert(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            MagazineViewer.this.finish();
                        }
                    });
                }
                Util.stopLoadingAnimation();
            }
        });
    }

    /**
     * Hands PDF file items out in list order to IMAGE objects whose file name ends with "pdf",
     * descending into CONTENTBOX children with the same mPdfFileItemCounter cursor. Example:
     * objects [a.pdf, box[b.pdf, c.jpg], d.pdf] with items [x, y, z] give a=x, b=y, d=z. Objects
     * beyond the list get nothing, and spare items go unused.
     */
    private void setPdfFileItems(ArrayList<MagazinePageObject> magazinePageObjectlis, List<PdfFileItemIdList.PdfFileItem> pdfFileItemList)
    {
        if (magazinePageObjectlis == null || pdfFileItemList == null)
        {
            return;
        }
        for (MagazinePageObject magazinePageObject : magazinePageObjectlis)
        {
            if (magazinePageObject.getObjectType() == MagazinePageObject.ObjectType.IMAGE)
            {
                if (magazinePageObject.getFileName() != null && magazinePageObject.getFileName().endsWith("pdf") && pdfFileItemList.size() > mPdfFileItemCounter)
                {
                    magazinePageObject.setPdfFileItem(pdfFileItemList.get(mPdfFileItemCounter));
                    mPdfFileItemCounter++;
                }
            }
            else if (magazinePageObject.getObjectType() == MagazinePageObject.ObjectType.CONTENTBOX)
            {
                List<MagazinePageObject> contentBoxList = magazinePageObject.getObjectList();
                // The child list is cast to ArrayList to match the recursive signature.
                setPdfFileItems((ArrayList<MagazinePageObject>) contentBoxList, pdfFileItemList);
            }
        }
    }

    /**
     * Order matters: content is stored, PDF items are attached and article pages are marked before
     * the adapter exists, so every created fragment sees finished data. Then the outer objects are
     * loaded and the first jump is posted.
     */
    private void initializeMagazineData(MagazineContent data, PdfFileItemIdList pdfFileItemIdList)
    {
        mRightMenuLayout.setThumbnailsNumPages(data.getPageCount());
        mMagazineContent = data;

        if (pdfFileItemIdList != null)
        {
            for (MagazinePage page : mMagazineContent.getPageList())
            {
                // The cursor restarts for each page because each page has its own item list.
                mPdfFileItemCounter = 0;
                List<PdfFileItemIdList.PdfFileItem> pdfFileItemListFromPage = pdfFileItemIdList.getPageFileItemIds(page.getPageNumber());
                ArrayList<MagazinePageObject> magazinePageObjectlist = page.getObjectList();
                setPdfFileItems(magazinePageObjectlist, pdfFileItemListFromPage);
            }
            if (mMagazineContent.getBackObjects() != null)
            {
                List<PdfFileItemIdList.PdfFileItem> pdfFileItemListFromBackObjects = pdfFileItemIdList.getBackObjectsFileItemIds();
                if (pdfFileItemListFromBackObjects != null)
                {
                    mPdfFileItemCounter = 0;
                    setPdfFileItems(mMagazineContent.getBackObjects().getObjectList(), pdfFileItemListFromBackObjects);
                }

            }
        }
        setArticleForPageList();

        // One spread on each side stays created, which the neighbour lookups for portrait outer
        // elements rely on.
        mMagazinePager.setOffscreenPageLimit(1);
        // The adapter's constructor also installs the page change listener on this pager.
        mMagazinePager.setAdapter(new MagazineAdapter(getSupportFragmentManager(), mMagazinePager));
        // Created without a page; the back objects are set next, followed by init, preload and
        // load in that order.
        mOuterObjectsContainer = new MagazineOuterObjectsContainer(null);
        mOuterObjectsContainer.setPage(mMagazineContent.getBackObjects());
        mOuterObjectsContainer.init(0, MagazineSettings.AnimationType.NONE);
        mOuterObjectsContainer.preload();
        mOuterObjectsContainer.load();

        mStartsWith2Pages = mMagazineContent.getSettings().startsWith2Pages();

        // Set before the jump, so onPageSelected for the start spread does not count as a page
        // change.
        mCurrentPage = magazinePageToPagerPage(mStartFromMagazinePage);
        mPageWasReallyChanged = false;

        // Posted to the next main-loop turn. The counter for index 0 is computed first, then the
        // pager jumps to the start page.
        Handler handler = new Handler();
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                setTextForJumpToPage(0);
                MagazineViewer.this.jumpToMagazinePage(mStartFromMagazinePage);
            }
        });
    }

    /**
     * Returns the pager index of the current spread, not a magazine page number.
     */
    @Override
    public int returnCurrentMagazinePage()
    {
        return this.mCurrentPage;
    }

    /**
     * Fragment adapter for spreads. Its constructor registers the listener that tracks the current
     * spread, swaps mCurrentFragment once scrolling idles, and moves outer elements between the
     * page and the outside container.
     */
    private class MagazineAdapter extends MagazinePagerAdapter
    {
        /**
         * Records which half the incoming spread was set to during a portrait swipe, so it is not
         * set again on every scroll frame until the direction changes.
         */
        private boolean mIsRightSet = false;
        private boolean mIsLeftSet = false;
        /**
         * Previous scroll offset; an increasing offset means a forward swipe.
         */
        private float mLastOffset = -1;
        /**
         * Position from the previous onPageScrolled call. The same position together with offset 0
         * means the pager has settled.
         */
        private int mPrevPosition = -1;
        /**
         * Cleared once the fragment for index 0 has been created.
         */
        private boolean mFirstStart = true;

        public MagazineAdapter(FragmentManager fm, final ViewPager vPager)
        {
            super(fm);
            vPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
            {
                // MOVE_TO_PAGE puts outer elements back onto the visible spread; MOVE_OUTSIDE
                // takes them off it while dragging.
                private final int MOVE_TO_PAGE = 0;
                private final int MOVE_OUTSIDE = 1;
                private int mScrollState = 0;
                // Inside the listener, this handler shadows the activity's mHandler.
                private final Handler mHandler = new Handler()
                {
                    @Override
                    public void handleMessage(Message message)
                    {
                        switch (message.what)
                        {
                        case MOVE_TO_PAGE:
                            // Portrait: the neighbour elements are removed and everything is
                            // re-added to the visible spread. Landscape: only when the elements
                            // are outside are they rescaled by the inverse of the fragment's zoom
                            // and put back on the page.
                            if (Util.deviceIsInPortrait(MagazineViewer.this))
                            {
                                mOuterObjectsContainer.removeLeftRightElementsFromViewGroups();
                                mOuterObjectsContainer.addElementsToViewGroup();
                            }
                            else if (!mOuterObjectsOnPage)
                            {
                                if (mCurrentFragment != null)
                                {
                                    mOuterObjectsContainer.prepareElementsForPagePositioning(1.0f / mCurrentFragment.getScale(),
                                            mCurrentFragment.getContentLeftPadding(), mCurrentFragment.getContentTopPadding());
                                }
                                mOuterObjectsContainer.addElementsToViewGroup();
                                mOuterObjectsOnPage = true;
                            }
                            updateOuterObjects();
                            break;
                        case MOVE_OUTSIDE:
                            // Portrait: origins are updated and the left and right elements are
                            // added to the neighbouring spreads. Landscape: only while the
                            // elements are on the page are they moved into magazine_container
                            // beside viewPager_container, scaled by the current zoom.
                            if (Util.deviceIsInPortrait(MagazineViewer.this))
                            {
                                updateOriginForLeftRightElements();
                                mOuterObjectsContainer.addLeftElementsToViewGroup();
                                mOuterObjectsContainer.addRightElementsToViewGroup();
                            }
                            else
                            {

                                if (mOuterObjectsOnPage)
                                {
                                    if (mCurrentFragment != null)
                                    {
                                        mOuterObjectsContainer.prepareElementsForOutsidePositioning(mCurrentFragment.getScale(),
                                                mCurrentFragment.getContentLeftPadding(), mCurrentFragment.getContentTopPadding());
                                    }
                                    mOuterObjectsContainer.addElementsToViewGroup((ViewGroup) findViewById(R.id.magazine_container),
                                            findViewById(R.id.viewPager_container));
                                    mOuterObjectsOnPage = false;
                                }
                            }
                            break;
                        }
                    }
                };
                // Where the landscape outer elements are: true on the page, false outside. It
                // keeps each move from running twice in a row.
                private boolean mOuterObjectsOnPage = true;
                private boolean mMagazineEndReached = false;

                @Override
                public void onPageSelected(int position)
                {
                    super.onPageSelected(position);
                    // position equals mCurrentPage for the initial jump prepared by
                    // initializeMagazineData and for a return to the same spread; neither counts
                    // as a change.
                    if (position != mCurrentPage)
                    {
                        mPageWasReallyChanged = true;
                        mCurrentPage = position;
                    }
                    else
                    {
                        mPageWasReallyChanged = false;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state)
                {
                    mScrollState = state;
                    // When idle after a real change, the superclass's instantiateItem supplies the
                    // fragment for mCurrentPage, which becomes current, loads and updates the
                    // counter. Outer elements return to the page after 200 ms, replacing any
                    // pending move.
                    if (state == ViewPager.SCROLL_STATE_IDLE)
                    {
                        Log.d(TAG, "ViewPager idle");
                        if (mPageWasReallyChanged)
                        {
                            mPageWasReallyChanged = false;
                            if (mCurrentFragment != null)
                            {
                                mCurrentFragment.setElementsVisible(false);
                            }
                            mCurrentFragment = (DoublePageFragment) MagazineAdapter.super.instantiateItem(vPager, mCurrentPage);
                            mCurrentFragment.load();
                            mCurrentFragment.setElementsVisible(true);
                            setTextForJumpToPage(mCurrentPage);
                        }
                        mHandler.removeMessages(MOVE_TO_PAGE);
                        mHandler.removeMessages(MOVE_OUTSIDE);
                        mHandler.sendEmptyMessageDelayed(MOVE_TO_PAGE, 200);
                    }
                    else if (state == ViewPager.SCROLL_STATE_DRAGGING)
                    {
                        Log.d(TAG, "ViewPager dragging");
                        // As soon as dragging starts, outer elements leave the page.
                        mHandler.removeMessages(MOVE_TO_PAGE);
                        mHandler.removeMessages(MOVE_OUTSIDE);
                        mHandler.sendEmptyMessage(MOVE_OUTSIDE);
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);

                    // Portrait forward swipe: the next spread is set to its left half as it comes
                    // in. A backward swipe sets the spread at position, which is the one coming
                    // in, to its right half. Example: swiping from spread 3 to 4 sets spread 4 to
                    // left.
                    if (mLastOffset < positionOffset && mIsInPortraitMode)
                    {
                        // flip right
                        if (getFragments().size() > position + 1)
                        {
                            // left-page
                            if (!mIsLeftSet)
                            {
                                DoublePageFragment fragment = (DoublePageFragment) (getFragments().get(position + 1));
                                if (fragment != null)
                                {
                                    mIsRightSet = false;
                                    mIsLeftSet = true;
                                    fragment.setLeftPage();

                                    setTextForJumpToPage();
                                }
                            }
                        }
                    }
                    else if (positionOffsetPixels != 0 && mIsInPortraitMode)
                    {
                        // flip left
                        if (getFragments().size() > position)
                        {
                            // right-page
                            if (!mIsRightSet)
                            {
                                DoublePageFragment fragment = (DoublePageFragment) (getFragments().get(position));
                                if (fragment != null)
                                {
                                    mIsRightSet = true;
                                    mIsLeftSet = false;
                                    fragment.setRightPage();

                                    setTextForJumpToPage();
                                }
                            }
                        }
                    }

                    mLastOffset = positionOffset;
                    // End detection alternates. The first settled callback on the last spread sets
                    // mMagazineEndReached; if that spread holds the last page,
                    // onMagazineEndReached runs and the flag resets. Otherwise the flag stays set
                    // and the next such callback only clears it.
                    if (positionOffset == 0 && mPrevPosition == position)
                    {
                        if (position == getCount() - 1)
                        {
                            if (mMagazineEndReached == false)
                            {
                                mMagazineEndReached = true;
                                // Both sides are compared, because in portrait one side is -1.
                                int[] pages = convertPagerPageToMagazinePage(position);
                                int lastPage = mMagazineContent.getPageList().size();
                                if (pages[1] == lastPage || pages[0] == lastPage)
                                {
                                    onMagazineEndReached();
                                    mMagazineEndReached = false;
                                }
                            }
                            else
                            {
                                mMagazineEndReached = false;
                            }
                        }
                    }
                    mHandler.removeMessages(MOVE_TO_PAGE);
                    // MOVE_TO_PAGE is always cancelled first, so an ongoing scroll postpones it.
                    // Only when settled on the same position, and neither dragging nor settling,
                    // are elements put back after 100 ms.
                    if (mPrevPosition == position && mScrollState != ViewPager.SCROLL_STATE_DRAGGING && mScrollState != ViewPager.SCROLL_STATE_SETTLING)
                    {
                        mHandler.removeMessages(MOVE_OUTSIDE);
                        mHandler.sendEmptyMessageDelayed(MOVE_TO_PAGE, 100);
                    }
                    mPrevPosition = position;
                }
            });
		}
        /**
         * Creates a new fragment for the index, initializes it with this activity, preloads it,
         * and sets its menu drag size and side menu activity. Only index 0 loads here; other
         * spreads load when they become current.
         */
        @Override
        public Fragment getItem(int position)
        {
            mDoublePageFragment = new DoublePageFragment();

            Bundle args = new Bundle();
            args.putInt("position", position);
            mDoublePageFragment.setArguments(args);
            mDoublePageFragment.initialize(position, MagazineViewer.this);
            mDoublePageFragment.preload();
            mDoublePageFragment.getZoomScrollView().setMenuDragSize(getMenuDragSize());
            setActivityToFragment(mDoublePageFragment);

            if (position == 0)
            {
                mDoublePageFragment.load();
            }
            if (mFirstStart && position == 0)
            {
                mFirstStart = false;
            }

            return mDoublePageFragment;
        }

        /**
         * Number of spreads; integer division already floors. With a two-page start (n+1)/2, so 9
         * and 10 pages both give 5. Otherwise (n+2)/2, so 10 pages give 6, with the cover alone
         * first and page 10 alone last.
         */
        @Override
        public int getCount()
        {
            int result = 0;
            if (mMagazineContent.getSettings().startsWith2Pages())
            {
                result = (int) Math.floor((mMagazineContent.getPageList().size() + 1) / 2);
            }
            else
            {
                result = (int) Math.floor((mMagazineContent.getPageList().size() + 2) / 2);
            }
            return result;
        }

        /**
         * The fragment is unloaded before the superclass removes it.
         */
        @Override
        public void destroyItem(ViewGroup viewGroup, int position, Object object)
        {
            ((DoublePageFragment) object).unload();
            super.destroyItem(viewGroup, position, object);	
        }

        public void configurationChanged(Configuration configuration)
        {

            ArrayList<Fragment> fragments = getFragments();

            for (Fragment mFragment: fragments)
            {
                if (mFragment != null)
                {
                    ((DoublePageFragment) mFragment).configurationChanged(configuration);
                }
            }
        }

        /**
         * Run from onResume after notifyDataSetChanged; resets the zoom of every created spread.
         */
        public void resetScaleForAll()
        {
            ArrayList<Fragment> fragments = getFragments();
            for (Fragment mFragment: fragments)
            {
                if (mFragment != null)
                {
                    ((DoublePageFragment) mFragment).resetScale();
                }
            }

        }
    }

    /**
     * Gives the fragment's zoom scroll view this activity as its side menu activity.
     */
    private void setActivityToFragment(DoublePageFragment fragment)
    {
        fragment.getZoomScrollView().setSideMenuActivity(this);
    }

    /**
     * Container for the magazine's back objects. Views go to the visible spread or, for left and
     * right elements, to the neighbouring spreads, and are dropped when that fragment does not
     * exist.
     */
    private class MagazineOuterObjectsContainer extends MagazineObjectsContainerAbstract
    {
        public MagazineOuterObjectsContainer(MagazinePageObject page)
        {
            super(page, true);
        }
        @Override
        protected void doAddView(View view, int zIndex)
        {
            DoublePageFragment fragment = getVisibleDoublePageFragment();
            if (fragment != null)
            {
                fragment.addElementOrContentBoxView(view, zIndex);
            }
        }

        @Override
        protected void doAddToLeftView(View view, int zIndex)
        {
            DoublePageFragment fragment = getLeftDoublePageFragment();
            if (fragment != null)
            {
                fragment.addElementOrContentBoxView(view, zIndex);
            }
        }

        @Override
        protected void doAddToRightView(View view, int zIndex)
        {
            DoublePageFragment fragment = getRightDoublePageFragment();
            if (fragment != null)
            {
                fragment.addElementOrContentBoxView(view, zIndex);
            }
        }

        /**
         * close(false) decides whether each content box's view is detached.
         */
        public void removeContentBoxes()
        {
            for (MagazineContentBox box : mContentBoxes)
            {
               if (box.close(false))
               {
                   doRemoveView(box);
               }
            }
        }

        @Override
        protected void doRemoveView(View view)
        {
            // Detaches the view from whichever ViewGroup currently holds it; views without a
            // parent are skipped.
            ViewParent parent = view.getParent();
            if (parent != null && parent instanceof ViewGroup)
            {
                ((ViewGroup) parent).removeView(view);
            }
        }

        /**
         * Forwards back object loading progress to the progress bar.
         */
        @Override
        protected void onPageObjectLoaded(int numObjectsLoaded, int totalObjects)
        {
            mLoadProgressHandler.updateOuterObjectsProgress(numObjectsLoaded, totalObjects);
        }

        @Override
        protected void doSetBackgroundColor(int color)
        {
        }

        /**
         * The outer container is not itself a content box container.
         */
        @Override
        protected boolean doIsContentBoxContainer()
        {
            return false;
        }

        @Override
        protected Context doGetContext()
        {
            return MagazineViewer.this;
        }
    }

    /**
     * The viewer has no categories; both category getters return null.
     */
    @Override
    public List<CategoryItem> getCategoryItems()
	{
		return null;
	}

    @Override
	public CategoryItem getCurrentCategory()
	{
		return null;
	}

    @Override
    public void onArticleIndexRequest(CoverItem coverItem)
    {
    }

    @Override
    public void onMagazineProductRequested(CoverItem coverItem)
    {
    }

    /**
     * Opens the article viewer at the left page of the current spread, or at the right page when
     * the left side is empty. Example: spread (-1, 1) opens at page 1.
     */
    @Override
    public void doSwitchViewerActivity(CoverItem coverItem)
    {
        mStartPage = convertPagerPageToMagazinePage(mCurrentPage)[0] != -1 ? convertPagerPageToMagazinePage(mCurrentPage)[0] : convertPagerPageToMagazinePage(mCurrentPage)[1];
        launchViewerType(ViewerType.SMARTICLE, coverItem, mStartPage, null);
        mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_SWITCH_TO_ARTICLE, null, 0);
    }

    
    @Override
    public void indexFunctionalityAbstract(int page)
    {
        jumpToMagazinePage(page);
    }
    
    @Override
    public void jumpToPageFunctionAbstract(int page)
    {
        jumpToMagazinePage(page);
    }

    @Override
    protected void onShowRightMenu()
    {
        if (mDoublePageFragment != null && mDoublePageFragment.getZoomScrollView() != null)
        {
            mDoublePageFragment.getZoomScrollView().setMenuDragSize(getMenuDragSize());
        }
    }

    /**
     * Builds [text, url] for the share target stored in the clicked view's tag. The share type
     * starts as the AppConfig default and is replaced by the app settings' custom function when
     * one is set.
     */
    @Override
    public String[] handleOnShareClick(View view)
    {
        String url="";
        AuthenticationAppSettings applicationSettings = AppConfig.getInstance().getAppSettings();

        AppConfig.ShareType shareType=AppConfig.getInstance().getDefaultShareType();
        if(null != applicationSettings.getGeneralCustomShareFunction())
        {
            shareType = applicationSettings.getGeneralCustomShareFunction();
        }

        int sharePage=0;
        int[] magPages = convertPagerPageToMagazinePage(mCurrentPage);

        // Shares the left page, or the right page when the left side is empty.
        sharePage = magPages[0] != -1 ? magPages[0] : magPages[1];

        // APPSTORE builds a store listing link from the package name for the device market type. A
        // null market type, an unlisted market type or any other share type leaves url as "".
        switch (shareType){
            case HTML5:
                url="https://magazines.example/apps/#/html5/"+ mCoverItem.getGroupExternalId()+"/"+mCoverItem.getMagazineExternalId()+"/page/"+sharePage;
                break;
            case FLASH:
                // The title passes through keoskEncode before being placed in the link.
                url="https://www.epaper-reader.example/read/"+mCoverItem.getMagazineExternalId()+"/epaper-"+ keoskEncode(mCoverItem.getTitle())+"?p="+sharePage;
                break;
            case APPSTORE:
                //GENERIC APPSTORE
                AppConfig.DeviceMarketType type= AppConfig.getInstance().getDeviceMarketType();
                if(type!=null)
                    switch (type){
                        case GOOGLE:
                            url = "https://play.google.com/store/apps/details?id="+this.getPackageName();
                            break;
                        case SAMSUNG:
                            url = "https://www.samsungapps.com/appquery/appDetail.as?appId="+this.getPackageName();
                            break;
                        case AMAZON:
                            url = "https://www.amazon.com/gp/mas/dl/android?p="+this.getPackageName();
                            break;

                    }
                break;
        }
        String title=mCoverItem.getTitle();
        String txt=null;
        // The tag must be a MAGAZINE_SHARE_ENUM; any value without a case leaves the text null.
        switch ((MagazineMenuConstants.MAGAZINE_SHARE_ENUM)view.getTag()){
            case FACEBOOK:
                // For FACEBOOK, "#" is replaced by its keoskEncode form, and that changed link is
                // returned as both text and url.
                url = url.replace("#",keoskEncode("#"));
                txt =url;
                break;
            case GOOGLEPLUS:
                // Html.fromHtml strips markup from the title before the link is appended on a new
                // line.
                txt = Html.fromHtml(title)+"\n"+url;
                break;
            case COPYLINK:
                txt =url;
                break;
            case EMAILSHARE:
                // The mail body is HTML built from the link, the title and the small and large
                // cover URLs.
                txt = ShareHtml.getShareHtml(
                            url,
                            title,
                            null,
                            null,
                            null,
                            mCoverItem.getSmallCoverUrl(),
                            mCoverItem.getLargeCoverUrl()
                        );

                break;
            case TWITTER:
                txt = Html.fromHtml(title)+"\n"+url;
                break;
        }
        return new String[]{txt, url};
    }

    /**
     * Category selection does nothing in this viewer.
     */
    @Override
    public void categorySelection(int categorieId, int pageNo) {

    }
}
