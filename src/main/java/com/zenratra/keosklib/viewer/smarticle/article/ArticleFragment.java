package com.zenratra.keosklib.viewer.smarticle.article;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.article.ArticleContent;
import com.zenratra.keosklib.serverapi.article.ArticleContentApiCall;
import com.zenratra.keosklib.serverapi.article.ArticleCoverImageInfo;
import com.zenratra.keosklib.serverapi.article.ArticleSection;
import com.zenratra.keosklib.serverapi.article.ArticleShareApiCall;
import com.zenratra.keosklib.serverapi.article.ArticleSummary;
import com.zenratra.keosklib.serverapi.article.SectionAttributes;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu.MagazineMenuConstants;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.gallery.GalleryZoomImageView;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.share.ShareHtml;
import com.zenratra.keosklib.viewer.smarticle.SmarticleContainerInterface;
import com.zenratra.keosklib.viewer.smarticle.article.scroller.ArticleScrollView;
import com.zenratra.keosklib.viewer.smarticle.helper.EllipsizingTextView;
import com.zenratra.keosklib.viewer.smarticle.helper.HtmlHelper;
import com.zenratra.keosklib.viewer.smarticle.helper.ImageHelper;

import java.util.ArrayList;
import java.util.List;

public class ArticleFragment extends Fragment implements ArticleScrollView.ArticleScrollViewListener {

    private static final String LOG_TAG = ArticleFragment.class.getSimpleName();

    private static final String IS_FULL_SCREEN_TAG = "mIsFullScreen";
    private static final String FULL_SCREEN_IMAGE_LINK_TAG = "mFullScreenImageLink";
    private static final String ARTICLE_SUMMARY_TAG = "mArticleSummary";

    private static final int ANIM_DURATION = 300;

    private static final int TITLE_TEXT_SIZE = 45;

    private FrameLayout mArticleView;
    private ArticleScrollView mScrollView;

    private boolean mIsInFullscreen = false;
    private String mFullscreenImageUrl = null;
    private FrameLayout mFullscreenImageContainer;
    private ArticleImageViewController mFullscreenImageViewController;

    private FrameLayout mTitleContainer;
    private FrameLayout mImagesContainer;
    private FrameLayout mTextContainer;

    private ArticleContainerView mArticleContainer;

    private EllipsizingTextView mTitleView;
    private ArrayList<ArticleImageViewController> mImageViewControllers;
    private ArrayList<TextView> mTextViews;
    private ArrayList<SectionAndView> mSectionsAndViews;

    private Drawable mFirstImage;

    private GlobalLayoutListener mGlobalLayoutListener;

    private LoadManager.LoadManagerTask mPreloadTask;
    private LoadManager.LoadManagerTask mLoadTask;

    private boolean mLoadRequested = false;
    private boolean mLoaded = false;
    private boolean mPreloaded = false;
    private boolean mUnloaded = false;
    private boolean mViewsAdded = false;
    private boolean mIsOpenedArticle = false;

    private boolean mTextSlideAnimationDone = false;
    private boolean mTextFadeAnimationDone = false;
    private boolean runPositionTitleView = false;

    private boolean mHasCoverImage = false;
    private boolean mHasImageSections = false;

    private float mTitleBottomY = 0;
    private float mImagesBottomY = 0;
    private float mTextsBottomY = 0;

    private ArticleContent mArticleContent;
    private ArticleSummary mArticleSummary;
    private ArticleShareApiCall.ArticleShareItem mArticleShareItem;

    // tracking variables
    private String mArticleDownloadTimeTrackingID = null;
    private String mTimeSpentTrackingID = null;
    private boolean mVisible = false;

    //retry counter for server requests
    private int mAuthentificateRetryCounter = 0;

    private CoverItem mCoverItem;

    private final Handler mHandler = new Handler();

    /**
     * Default constructor required for fragment re-creation.
     */
    public ArticleFragment() {}

    public ArticleFragment(ArticleSummary articleSummary, CoverItem coverItem) {
        mArticleSummary = articleSummary;
        mCoverItem = coverItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // activity must implement SmarticleContainerInterface
        if (!(getActivity() instanceof SmarticleContainerInterface)) {
            throw new RuntimeException("Activity must implement the SmarticleContainerInterface");
        }

        // fragment loaded after rotation
        mIsInFullscreen = savedInstanceState != null ? savedInstanceState.getBoolean(IS_FULL_SCREEN_TAG, false) : false;
        mFullscreenImageUrl = savedInstanceState != null ? savedInstanceState.getString(FULL_SCREEN_IMAGE_LINK_TAG) : null;
        // re-created through the empty constructor: the article comes from the saved state
        if (mArticleSummary == null && savedInstanceState != null) {
            mArticleSummary = (ArticleSummary) savedInstanceState.getSerializable(ARTICLE_SUMMARY_TAG);
            mCoverItem = ((SmarticleContainerInterface) getActivity()).getCoverItem();
        }

        // inflate root view
        mArticleView = (FrameLayout) inflater.inflate(R.layout.smarticle_article_fragment_layout, null);

        // inflate scroll view and set this fragment as the listener
        mScrollView = (ArticleScrollView) mArticleView.findViewById(R.id.article_scroll_view);
        mScrollView.setListener(this);

        // setup fullscreen image view
        mFullscreenImageContainer = (FrameLayout) mArticleView.findViewById(R.id.article_fullscreen_image_container);
        GalleryZoomImageView imageView = (GalleryZoomImageView) mArticleView.findViewById(R.id.article_fullscreen_image);
        imageView.setKeepOriginalSize(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFullscreenImageContainer.getVisibility() == View.VISIBLE) {
                    fadeFullscreenImage(false, true);
                }
            }
        });
        // setup view controller that handles download of fullscreen image
        mFullscreenImageViewController = new ArticleImageViewController(getActivity());
        mFullscreenImageViewController.setImageView(imageView);

        // get configured containers
        mArticleContainer = (ArticleContainerView) mArticleView.findViewById(R.id.article_container);
        mTitleContainer = (FrameLayout) mArticleView.findViewById(R.id.article_title_container);
        mTextContainer = (FrameLayout) mArticleView.findViewById(R.id.article_text_container);
        mImagesContainer = (FrameLayout) mArticleView.findViewById(R.id.article_images_container);
        // Stays invisible until onGlobalLayout has measured the heights. animateTexts then shows
        // it.
        mTextContainer.setVisibility(View.INVISIBLE); // text container will be set to visible once we can determine its height

        // setup title view
        mTitleView = (EllipsizingTextView) mScrollView.findViewById(R.id.article_title);
        mTitleView.setIsHeightFixed(true);
        if(mArticleSummary != null){
			if((mArticleSummary.getTitle()!=null && !"".equals(mArticleSummary.getTitle()))
				&&!mArticleSummary.isIsAd()){
				Spannable text = (Spannable) HtmlHelper.fromHtml(mArticleSummary.getTitle(), true, true, false, false);
				mTitleView.setText(text);
			}
			else
				mTitleContainer.setVisibility(View.GONE);
        }
        setTitleFont();

        // initialise array lists
        mImageViewControllers = new ArrayList<ArticleImageViewController>();
        mTextViews = new ArrayList<TextView>();
        mSectionsAndViews = new ArrayList<SectionAndView>();

        // Positioning needs getResources() and getActivity(). It is posted so that it runs after
        // this pass. If the fragment is not attached by then, the flag defers it to onAttach.
        final Handler han=new Handler();
        han.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded())
                    positionTitleView();
                else
                    runPositionTitleView = true;
            }
        });

        buildFirstImageView();
        mFullscreenImageViewController.getImageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fadeFullscreenImage(false, true);
            }
        });

        // setup required listeners
        if (mGlobalLayoutListener == null) {
            mGlobalLayoutListener = new GlobalLayoutListener(this);
        }
        else {
            mGlobalLayoutListener.setArticleFragment(this);
        }
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        // load full screen image after rotation
        if (mIsInFullscreen && mFullscreenImageUrl != null) {
            mFullscreenImageViewController.setImageUrl(mFullscreenImageUrl);
            mFullscreenImageViewController.downloadImage();
            fadeFullscreenImage(true, false); // fade in fullscreen image immediately
        }

        return mArticleView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_FULL_SCREEN_TAG, mIsInFullscreen);
        outState.putString(FULL_SCREEN_IMAGE_LINK_TAG, mFullscreenImageUrl);
        outState.putSerializable(ARTICLE_SUMMARY_TAG, mArticleSummary);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
		
		// Runs the title positioning that the posted runnable deferred because the fragment was
		// not yet added.
		if(isAdded() && runPositionTitleView){
			positionTitleView();
			runPositionTitleView = false;
		}
    }
		
    @Override
    public void onPause() {
        super.onPause();

        // article is no longer in foreground => stop time spent event if available
        if (mTimeSpentTrackingID != null) {
            TrackingManager.getInstance().stopTimeTrackingEvent(mTimeSpentTrackingID, false);
            mTimeSpentTrackingID = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // article is in foreground => start time spent event if article is visibe and time spent event not already started
        if (mTimeSpentTrackingID == null && mVisible) {
            mTimeSpentTrackingID = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_ARTICLE_TIME_SPENT, mArticleSummary.getExternalId());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // article not shown anymore => stop time spent event if available
        if (mTimeSpentTrackingID != null) {
            TrackingManager.getInstance().stopTimeTrackingEvent(mTimeSpentTrackingID, false);
            mTimeSpentTrackingID = null;
        }
    }

    /** Getters and setters */

    public ArticleSummary getArticleSummary() { return mArticleSummary; }

    public void setFirstImage(Drawable firstImage) {
        mFirstImage = firstImage;
    }

    public void setIsOpenedArticle(boolean openedArticle) {
        mIsOpenedArticle = openedArticle;
    }

    public void setCustomTag(Object tag){
        this.mCustomTag = tag;
    }

    public Object getCustomTag(){
        return this.mCustomTag;
    }

    /** Listeners */

    /**
     * Listener for scroll position changes inside the scroll view.
     *
     * @param yPos the scroll view's y-scroll position
     */
    @SuppressLint("NewApi")
    @Override
    public void onScroll(int yPos) {
        // scroll image container with parallax effect
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            mImagesContainer.scrollTo(0, -yPos/2);
            mTitleContainer.scrollTo(0, -yPos/3);
        }
        else{
            // On API 11 and above, the containers are moved by setY in the same direction as the
            // scroll. The images move at 1/2 and the title at 1/3 of the scroll distance, which
            // makes them lag behind the texts. Older APIs get the same lag through a negative
            // scrollTo.
            mImagesContainer.setY(yPos /2);
            mTitleContainer.setY(yPos / 3);
        }
    }

    /**
     * Updates views after screen rotation
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // run a bit delayed, otherwise measures are not correctly readout
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isAdded() && mLoaded){
					// reposition views
					positionTitleView();
					positionViews();

					// resize fullscreen image if necessary
					updateFullscreenImageViewSize();

					// update global layout listener (request layout - will result in onGlobalLayout)
					if (mGlobalLayoutListener != null)
						mGlobalLayoutListener.requestLayout();
                }
            }
        }, 100);
        super.onConfigurationChanged(newConfig);
    }

    /** Methods */

    private Object mCustomTag;

    /**
     * Initiates the loading of the text content.
     *
     * @param parentActivity the fragment's parent activity.
     */
    public void preload(Activity parentActivity, boolean useCache) {
        // This guard makes the call idempotent. unload() resets the flag so that preloading can
        // run again.
        if (mPreloaded) {
            return;
        }
        mPreloaded = true;

        // cast activity to SmarticleContainerInterface to be able to access specific methods
        if (!(parentActivity instanceof SmarticleContainerInterface)) {
            throw new RuntimeException("Activity must implement the SmarticleContainerInterface");
        }

        Log.d(LOG_TAG, "preloading: " + mArticleSummary.getExternalId());
        mUnloaded = false;
        // The worker does nothing in the background. It only defers the content request into the
        // LoadManager queue at preload priority. The mUnloaded check drops the request if the
        // article was unloaded while it was queued.
        LoadManager.WorkerCallable worker = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.PRELOAD) {
            @Override
            public Object doInBackground() {
                return null;
            }

            @Override
            public void doOnMainThread(Object result) {
                if (!mUnloaded && mArticleContent == null) {
                    // download article content
                    downloadContent();
                }
            }
        };
        LoadManager loadManager = ((SmarticleContainerInterface) parentActivity).getLoadManager();
        mPreloadTask = loadManager.executeLoadWorker(worker);
    }

    /**
     * Starts actually loading the article content: Builds all item views, sets texts and initiates image downloads.
     */
    public void load(Activity parentActivity) {
        // This guard makes the call idempotent. The content response clears mLoaded and calls
        // load() again once the data has arrived.
        if (mLoaded) {
            return;
        }
        mLoaded = true;

        // cast activity to SmarticleContainerInterface to be able to access specific methods
        if (!(parentActivity instanceof SmarticleContainerInterface)) {
            throw new RuntimeException("Activity must implement the SmarticleContainerInterface");
        }

        // Tells the content response listener to call load() when the content arrives, if the
        // content is still missing now.
        mLoadRequested = true;
        Log.d(LOG_TAG, "loading: " + mArticleSummary.getExternalId());

        // build article item views in background
        LoadManager.WorkerCallable worker = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.LOAD) {
            @Override
            public Object doInBackground() {
                return null;
            }

            @Override
            public void doOnMainThread(Object result) {
                // If the content has not arrived yet, nothing is built here. The content response
                // triggers load() again.
                if (!mUnloaded && mArticleContent != null) {
                    addViews();
                    downloadImages();
                }
            }
        };
        LoadManager loadManager = ((SmarticleContainerInterface) parentActivity).getLoadManager();
        mLoadTask = loadManager.executeLoadWorker(worker);
    }

    public void load(){
        load(getActivity());
    }
    /**
     * Unloads the article: Remove views from data structures and stops any downloads.
     */
    public void unload() {
        // The mUnloaded flag makes this run only once per load cycle. preload() and
        // reloadContent() clear it.
        if (mUnloaded) {
            return;
        }

        mPreloaded = false;
        mLoaded = false;
        mUnloaded = true;
        mLoadRequested = false;
        mViewsAdded = false;
        mVisible = false;
        mFirstImage = null;
        mArticleContent = null;

        Log.d(LOG_TAG, "unloading: " + mArticleSummary.getExternalId());

        // cancel any ongoing load tasks
        LoadManager loadManager = ((SmarticleContainerInterface) getActivity()).getLoadManager();
        if (mPreloadTask != null) {
            loadManager.removeLoadWorker(mPreloadTask);
            mPreloadTask = null;
        }
        if (mLoadTask != null) {
            loadManager.removeLoadWorker(mLoadTask);
            mLoadTask = null;
        }

        // stop image downloads and remove images
        for (ArticleImageViewController articleImageViewController : mImageViewControllers) {
            articleImageViewController.stopImageDownload();
            articleImageViewController.getImageView().setImageDrawable(null);
        }

        // delete texts and images
        mTextContainer.removeAllViews();
        mImagesContainer.removeAllViews();

        // clear arrays
        mSectionsAndViews.clear();
        mTextViews.clear();
        mImageViewControllers.clear();

        // remove global layout listener
        if(mScrollView != null && mGlobalLayoutListener != null){
            mScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
            mGlobalLayoutListener.setArticleFragment(null);
        }

        // stop tracking events if available
        TrackingManager trackingManager = TrackingManager.getInstance();
        if (mArticleDownloadTimeTrackingID != null) {
            // An unfinished download event is stopped with true, the same flag used when a
            // download aborts. A completed download uses false.
            trackingManager.stopTimeTrackingEvent(mArticleDownloadTimeTrackingID, true);
            mArticleDownloadTimeTrackingID = null;
        }
        if (mTimeSpentTrackingID != null) {
            trackingManager.stopTimeTrackingEvent(mTimeSpentTrackingID, false);
            mTimeSpentTrackingID = null;
        }
    }

    /**
     * Sets the fragment's visibility as article viewer is flipped into/out of view.
     *
     * @param visible true if this fragment is completely visible, otherwise false
     */
    public void setVisible(boolean visible) {
        mVisible = visible;

        // stop/start tracking events
        TrackingManager trackingManager = TrackingManager.getInstance();
        if (!visible) { // fragment no longer visible
            // remove fullscreen image and stop time spend event
            fadeFullscreenImage(false, false);
            if (mTimeSpentTrackingID != null) {
                trackingManager.stopTimeTrackingEvent(mTimeSpentTrackingID, false);
                mTimeSpentTrackingID = null;
            }
        }
        else { // fragment became visible
            // open article event
            trackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_OPEN_ARTICLE, mArticleSummary.getExternalId(), 0);
            // start time spend event
            mTimeSpentTrackingID = trackingManager.startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_ARTICLE_TIME_SPENT, mArticleSummary.getExternalId());
        }
    }

    /**
     * Handles back button being pressed: Either removes fullscreen image or shows normal article view.
     * @return true if fullscreen image is closed, otherwise false
     */
    public boolean handleBackPressed() {
        if (mIsInFullscreen) {
            fadeFullscreenImage(false, true);
            return true;
        }
        return false;
    }

    /**
     * Builds the share text for the share type stored in the view's tag.
     * @param v the clicked share view
     * @return the share text and the article url as fallback
     */
    public String[] handleOnShareClick(View v){
        String textForShare = null,urlForShareToClipboard = "";
        switch ((MagazineMenuConstants.MAGAZINE_SHARE_ENUM) v.getTag()) {
            case FACEBOOK:
                if(mArticleShareItem != null){
                    textForShare = mArticleShareItem.getArticleUrl();
                    urlForShareToClipboard = mArticleShareItem.getArticleUrl();
                }
                break;
            case GOOGLEPLUS:
                if(mArticleShareItem != null){
                    textForShare = Html.fromHtml(mArticleSummary.getTitle())+"\n"+
                            Html.fromHtml(mArticleSummary.getTeaser())+"\n"+
                            Html.fromHtml("<a href=" + mArticleShareItem.getArticleUrl() + ">" + mArticleShareItem.getArticleUrl() + "</a>");
                    urlForShareToClipboard = mArticleShareItem.getArticleUrl();
                }
                break;
            case COPYLINK:
                if(mArticleShareItem != null){
                    textForShare = mArticleShareItem.getArticleUrl();

                }
                break;
            case EMAILSHARE:
                if(mArticleShareItem != null){
                textForShare = ShareHtml.getShareHtml(mArticleShareItem.getArticleUrl(),
                        mCoverItem.getTitle(), mArticleSummary.getTitle(), mArticleSummary.getTeaser(),mArticleShareItem.getCoverImageUrl(),
                        mCoverItem.getSmallCoverUrl(), mCoverItem.getLargeCoverUrl());
                }
                break;
            case TWITTER:
                if(mArticleShareItem != null){
                    String elipsizeText="...";
                    // Computes how many teaser characters fit into the 140 character budget after
                    // the title, the URL and the ellipsis. If the title and URL already use 140 or
                    // more, this value is negative.
                    int tempNumCharactersForTeaser =  140 - (Html.fromHtml(mArticleSummary.getTitle()).length() + Html.fromHtml(mArticleShareItem.getArticleUrl()).length() + elipsizeText.length());
                    String teaserShort = mArticleSummary.getTeaser();
                    // Compares against the length of the decoded teaser text and cuts that text.
                    // A negative budget cuts the teaser to nothing.
                    CharSequence teaserText = Html.fromHtml(mArticleSummary.getTeaser());
                    if(teaserText.length()>tempNumCharactersForTeaser){
                        String tempTeaser = teaserText.subSequence(0, Math.max(0, tempNumCharactersForTeaser)).toString();
                        // Cuts back to the last space so that no word is split, then appends the
                        // ellipsis.
                        int lastSpace = tempTeaser.lastIndexOf(" ");
                        teaserShort = (lastSpace >= 0 ? tempTeaser.substring(0, lastSpace) : tempTeaser)+elipsizeText;

                    }
                    textForShare = Html.fromHtml(mArticleSummary.getTitle())+"\n"+
                            teaserShort+"\n"+
                            mArticleShareItem.getArticleUrl();
                    urlForShareToClipboard = mArticleShareItem.getArticleUrl();
                }
                break;
        }
        String[] urls = new String[]{textForShare,urlForShareToClipboard};
        return urls;
    }

    /**
     * Reloads the article page.
     */
    public void reloadContent() {
        // unload to clear views, removes last content
        unload();
        // unload() sets mUnloaded to true. It is cleared here, otherwise the content response and
        // the load worker would discard their results.
        mUnloaded = false;

        // remove fullscreen image
        fadeFullscreenImage(false, false);

        // load article content
        downloadContent();

        // do positioning to remove last positions
        positionViews();

        // load all views
        load();
    }


    /*****************
     * API requests
     ******************/

    /**
     * Downloads the article content via the Article Content API.
     */
    private void downloadContent() {
        // request article content
        ArticleContentApiCall articleContentApiCall = new ArticleContentApiCall(getActivity(), mCoverItem.getMagId(), mArticleSummary.getExternalId());
        articleContentApiCall.setListener(new ArticleContentResponseListener());
        articleContentApiCall.executeOnThreadPool();

        // track article download start
        mArticleDownloadTimeTrackingID = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE_ARTICLE, mArticleSummary.getExternalId());
    }

    private void downloadShareContent() {
        if(Util.checkForInternetConnection()){
            // request article share data
            ArticleShareApiCall articleShareApiCall = new ArticleShareApiCall(getActivity(), mArticleSummary.getExternalId());
            articleShareApiCall.setListener(new ArticleShareResponseListener());
            articleShareApiCall.executeOnThreadPool();
        }
        //TODO: How re-do the request if this has no connection
    }

    /**
     * Listener for article content API responses/errors.
     */
    private class ArticleContentResponseListener implements AbstractGenericAPICall.GenericApiCallListener<ArticleContentApiCall.ArticleContentResponse> {

        @Override
        public void onCallFinished(String urlString, ArticleContentApiCall.ArticleContentResponse responseObj, int responseCode) {
            // A successful answer resets the retry counter that authentication retries share.
            mAuthentificateRetryCounter = 0;
            // Responses that arrive after unload() are ignored.
            if (!mUnloaded) {
                // check if we received valid data
                if (responseObj != null && responseObj.getArticleContent() != null) {
                    mArticleContent = responseObj.getArticleContent();
                    // proceed with loading if requested
                    if (mLoadRequested) {
                        // mLoaded is cleared so that the guard in load() lets the build run now
                        // that the content is available.
                        mLoaded = false;
                        load();
                    }
                } else {
                    // TODO: How re-do the request if this has no connection
                    showErrorToast();
                }
                // Download of article share now
                downloadShareContent();

                // stop time tracking event if available
                if (mArticleDownloadTimeTrackingID != null) {
                    TrackingManager.getInstance().stopTimeTrackingEvent(mArticleDownloadTimeTrackingID, false);
                    mArticleDownloadTimeTrackingID = null;
                }
            }
        }

        @Override
        public void onCallAborted(String urlString, boolean cancelled, int responseCode, String errorMessage) {
            showErrorToast();

            mAuthentificateRetryCounter = 0;

            // stop time tracking event if available
            if (mArticleDownloadTimeTrackingID != null) {
                TrackingManager.getInstance().stopTimeTrackingEvent(mArticleDownloadTimeTrackingID, true);
                mArticleDownloadTimeTrackingID = null;
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            // The request is re-sent at most 3 times; after that it counts as an aborted call. The
            // counter is shared with the share request listener.
            if (mAuthentificateRetryCounter < Authentificator.AUTH_MAX_RETRY) {
                downloadContent();
                mAuthentificateRetryCounter++;
            } else
                onCallAborted(urlString, true, 0, getString(R.string.internet_error));
        }
    }


    /**
     * Listener for article share API responses/errors.
     */
    private class ArticleShareResponseListener implements AbstractGenericAPICall.GenericApiCallListener<ArticleShareApiCall.ArticleShareItem> {
        @Override
        public void onCallFinished(String urlString, ArticleShareApiCall.ArticleShareItem responseObj, int responseCode) {
            mAuthentificateRetryCounter = 0;

            // check if we received valid data
            if (responseObj != null) {
                mArticleShareItem = responseObj;
            }
            else{
                showErrorToast();
            }
        }

        @Override
        public void onCallAborted(String urlString, boolean cancelled, int responseCode, String errorMessage) {
            showErrorToast();
            mAuthentificateRetryCounter = 0;
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString) {
            if (mAuthentificateRetryCounter < Authentificator.AUTH_MAX_RETRY) {
                downloadShareContent();
                mAuthentificateRetryCounter++;
            } else
                onCallAborted(urlString, true, 0, getString(R.string.internet_error));
        }
    }

    /*****************
     * View creation
     ******************/

    /**
     * Adds views inside scroll view. They will be blank at first and filled after their content is downloaded.
     */
    private void addViews() {
        // The mViewsAdded flag keeps the views from being built twice. unload() resets it.
        if (!mViewsAdded) {
            mViewsAdded = true;

            // unload() removes the cover image view, so build it again if it is missing
            if (mSectionsAndViews.isEmpty()) {
                buildFirstImageView();
            }
            // build views from article content
            buildViews();
            // position views
            positionViews();

            // request layout - will cause onGlobalLayout event
            if (mGlobalLayoutListener != null) {
                // unload() detaches the listener, so attach it again
                mScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
                mGlobalLayoutListener.setArticleFragment(this);
                mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
                mGlobalLayoutListener.requestLayout();
            }
        }
    }

    private void buildFirstImageView() {
        // The cover image comes from the summary, so it can be shown before the article content
        // has loaded. It is always the first entry in mSectionsAndViews.
        if (mArticleSummary.getCoverImageInfo() != null) {
            mHasCoverImage = true;
            mHasImageSections = true;
            // create image view for cover image
            ArticleImageViewController coverViewController = buildCoverImageViewController(mArticleSummary.getCoverImageInfo(), mArticleSummary.getCoverImageUrl(), true, mFirstImage);

            ImageView view = coverViewController.getImageView();
            mSectionsAndViews.add(new SectionAndView(null, view, SectionAndView.SectionType.COVER_IMAGE, coverViewController));
            positionViews();
        }
    }

    /**
     * Builds all views for the article sections and adds them to the screen. Image views stay empty until their images are downloaded.
     * Also adds a "tap to buy" text view bottom if the Smarticle is only partly available (only teaser can be shown).
     */
    private void buildViews() {
        SectionAndView.SectionType sectionType = SectionAndView.SectionType.NONE;
        View currentView=null;
        // go through sections and fill array lists
        List<List<ArticleSection>> globalSections = mArticleContent.getSections();
        if (globalSections != null) {
            // get first section list
            List<ArticleSection> sections = globalSections.get(0);
            if (sections != null) {
                // Starts as false and is only ever cleared, so section images never get the
                // reduced first-image alpha.
                boolean firstImage = false; // flag for fading the first image
                for (ArticleSection articleSection : sections) {
                    ArticleImageViewController imageViewController= null;
                    String imageUrl = articleSection.getImageUrl();
                    String sectionText = articleSection.getText();
                    boolean hideSection = true;
                    // A section that has an image is treated as an image, even if it also has
                    // text. Sections with neither are skipped.
                    if (imageUrl != null && !imageUrl.equals("")) { // this is an image section
                        mHasImageSections = true;
                        sectionType = SectionAndView.SectionType.IMAGE;
                        imageViewController = buildImageViewController(articleSection, firstImage);
                        currentView = imageViewController.getImageView();
                        if(firstImage)
                            firstImage = false;

                        hideSection = false;
                    } else if (sectionText != null && !sectionText.equals("")) { // this is a text section
                        sectionType = SectionAndView.SectionType.TEXT;
                        currentView = buildTextView(articleSection.getText());
                        hideSection = false;
                    }
                    if(!hideSection){
                        mSectionsAndViews.add(new SectionAndView(articleSection, currentView, sectionType, imageViewController));
                    }

                }
                // build "buy" text if article is only partly available (AccessType is teaser)
                if(sections.size() > 0){
                    if (mArticleContent.getAccessType() == ArticleSummary.AccessType.TEASER) {
                        sectionType = SectionAndView.SectionType.TEXT;
                        ArticleSection purchaseTextSection = createPurchaseTextSection();
                        currentView = buildTextView(purchaseTextSection.getText(), purchaseTextSection.getAttributes());
                        currentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ((SmarticleContainerInterface) getActivity()).showBuy();
                            }
                        });

                        mSectionsAndViews.add(new SectionAndView(purchaseTextSection, currentView, sectionType, null));

                    }
                }
            }

        }
    }

    /**
     * Positions the views depending on whether the article is an ad and on the device type.
     */
    private void positionViews() {
        if(mArticleSummary.isIsAd()) {
            positionViewsForAd();
        } else if (Dimensions.isTablet(getResources())) {
            positionViewsForTablet();
        } else {
            positionViewsForPhone();
        }
    }
    private void positionTitleView() {
        if(!mArticleSummary.isIsAd())
        {
            if (Dimensions.isTablet(getResources())) {
                positionTitleViewForTablet();
            }
            else {
                positionTitleViewForPhone();
            }
        }
    }

    private void positionTitleViewForTablet() {
        int layoutWidth = Util.getScreenWidth(getActivity(), true);

        // title size the minimum text size is derived from
        float textSize = 30f;
        // stretch title to about half of available width
        FrameLayout.LayoutParams titleLayoutParams = (FrameLayout.LayoutParams) mTitleView.getLayoutParams();
        // The title takes 60% of the width in portrait and 50% in landscape. The minimum text size
        // is 30 * 0.6 = 18.
        if (Util.deviceIsInPortrait(getActivity()))
            titleLayoutParams.width = (int) (layoutWidth * 0.6f);
        else
            titleLayoutParams.width = (int) (layoutWidth * 0.5f);

        mTitleView.setMinTextSize(textSize*0.6f);
        mTitleView.setLayoutParams(titleLayoutParams);

        // dark background to increase readability
        mTitleView.setBackgroundColor(Color.parseColor("#aa000000"));

        // "put" title view, belonging to the image => don't let the texts slide behind the image
        mTitleBottomY = Util.dpToPx(200);
    }

    private void positionTitleViewForPhone() {
        int width = Util.getScreenWidth(getActivity(), true);
        float height = Util.getScreenHeight(getActivity(), true);
        int padding = Util.dpToPx(20);

        // top padding of the title is 30% of the screen height
        int titleTopSpace = (int) (0.3f * height);

        // adjust layout params
        FrameLayout.LayoutParams titleContainerLayoutParams = (FrameLayout.LayoutParams) mTitleContainer.getLayoutParams();
        titleContainerLayoutParams.width = width;
        titleContainerLayoutParams.height = (int) height;
        mTitleContainer.setLayoutParams(titleContainerLayoutParams);

        mTitleView.setAllowEllipsize(false);
        mTitleView.setPadding(padding, titleTopSpace, padding, padding);

        // measure title text view
        int titleWidthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST);
        int titleHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mTitleView.measure(titleWidthSpec, titleHeightSpec);
        int titleTextViewHeight = mTitleView.getMeasuredHeight();

        FrameLayout.LayoutParams titleViewLayoutParams = (FrameLayout.LayoutParams) mTitleView.getLayoutParams();
        titleViewLayoutParams.gravity = Gravity.TOP;
        titleViewLayoutParams.height = titleTextViewHeight;
        mTitleView.setLayoutParams(titleViewLayoutParams);

        // "put" title view, belonging to the image => don't let the texts slide behind the image
        mTitleBottomY = height;
    }

    /**
     * Positions the ad images with full width, one below the other.
     */
    private void positionViewsForAd() {
        int layoutWidth = Util.getScreenWidth(getActivity(), true);
        int imageVerticalSpace = Util.dpToPx(30);
        float lastImageViewY = 0;
        float lastImageViewBottomY = 0;
        float lastImageViewHeight = 0;
        boolean isFirstImage = true;
        for (SectionAndView sectionAndView : mSectionsAndViews){
            SectionAndView.SectionType sectionType = sectionAndView.getSectionType();
            if (sectionType == SectionAndView.SectionType.COVER_IMAGE || sectionType == SectionAndView.SectionType.IMAGE) {
                float width = 0, height = 0;
                float ratio;
                float originY = 0;
                if (sectionType == SectionAndView.SectionType.COVER_IMAGE) {
                    width = mArticleSummary.getCoverImageInfo().getWidth();
                    height = mArticleSummary.getCoverImageInfo().getHeight();
                }
                else if (sectionType == SectionAndView.SectionType.IMAGE) {
                    width = sectionAndView.getSection().getAttributes().getWidth();
                    height = sectionAndView.getSection().getAttributes().getHeight();
                }

                // Ads stack their images at full width, with 30 dp between images. The first image
                // starts at 0.
                if (isFirstImage) {
                    isFirstImage = false;
                }
                else {
                    originY = lastImageViewBottomY + imageVerticalSpace;
                }

                // Keeps the source aspect ratio. Example: a 1000x500 image on a 720 px wide screen
                // becomes 720x360. A width of 0 gives an infinite or NaN height.
                ratio = height / width;
                width = layoutWidth;
                height = ratio * width;

                ImageView imageView = (ImageView) sectionAndView.getView();
                FrameLayout.LayoutParams imageLayoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                imageLayoutParams.gravity = Gravity.TOP;
                imageLayoutParams.topMargin = (int) originY;
                imageLayoutParams.width = (int) width;
                imageLayoutParams.height = (int) height;
                imageView.setLayoutParams(imageLayoutParams);

                lastImageViewY = originY;
                lastImageViewHeight = height;
                lastImageViewBottomY = lastImageViewY + lastImageViewHeight;
            }
        }
    }

    /**
     * Positions views for tablet: texts on the right side, images either full width or on the left side.
     */
    private void positionViewsForTablet() {
        int iPadTitlePadding = Util.dpToPx(10);
        int iPadTitleLargePadding = Util.dpToPx(300);
        int iPadTextMinTopMargin = Util.dpToPx(300);
        int iPadImageVerticalSpace = Util.dpToPx(30);
        int iPadTextVerticalSpace = Util.dpToPx(30);
        int iPadTextVisibleHeight = Util.dpToPx(50);

        // read out screen properties
        int layoutHeight = Util.getScreenHeight(getActivity(), true);
        int layoutWidth = Util.getScreenWidth(getActivity(), true);
        boolean deviceIsInPortrait = Util.deviceIsInPortrait(getActivity());

        float lastImageViewBottomY = 0;
        float lastImageViewHeight = 0;
        float firstImageViewHeight = 0;
        float lastButtomTopY = 0;
        float lastTextViewY = 0;
        float lastTextViewBottomY = 0;
        SectionAndView.SectionType lastSectionType = SectionAndView.SectionType.NONE;
        boolean isFirstImage = true;
        boolean isFirstText = true;
        boolean isSmallImageView = false;

        // position all sections and calculate item height
        for (SectionAndView sectionAndView : mSectionsAndViews)
        {
            SectionAndView.SectionType sectionType = sectionAndView.getSectionType();
            if (sectionType == SectionAndView.SectionType.COVER_IMAGE || sectionType == SectionAndView.SectionType.IMAGE)
            {
                float width = 0;
                float height = 0;
                float ratio;
                float originY = 0;
                if (sectionType == SectionAndView.SectionType.COVER_IMAGE)
                {
                    width = mArticleSummary.getCoverImageInfo().getWidth();
                    height = mArticleSummary.getCoverImageInfo().getHeight();
                }
                else if (sectionType == SectionAndView.SectionType.IMAGE)
                {
                    width = sectionAndView.getSection().getAttributes().getWidth();
                    height = sectionAndView.getSection().getAttributes().getHeight();
                }
                ratio = height / width;

                boolean imageIsSmall = false;
                // The image counts as small when 1.5 times its pixel width is below either the
                // screen width or the screen height. Example: 600 px wide on a 1280x800 screen
                // gives 900 < 1280, so it is small. Small images get a left column; the rest get
                // the full width.
                if (((double) width) * 1.5 < ((double) layoutWidth) || (((double) width) * 1.5 < ((double) layoutHeight)))
                {
                    imageIsSmall = true;
                }

                if (imageIsSmall)
                {
                    if (deviceIsInPortrait)
                    {
                        // Small images take 40% of the width in portrait, or 50% in landscape,
                        // less 10 dp, to form a left column beside the text. The texts start at
                        // 40% or 50% of the width.
                        width = layoutWidth * 0.4f - iPadTitlePadding;
                    }
                    else
                    {
                        width = (float) (layoutWidth * 0.5) - iPadTitlePadding;
                    }

                    height = ratio * width;
                    
                    if (isFirstImage)
                    {
                        // A small first image starts 300 dp down and leaves room for the title
                        // above it.
                        originY = iPadTitleLargePadding;

                        firstImageViewHeight = height;
                        isSmallImageView = true;
                    }
                    else
                    {
                        if (lastSectionType == SectionAndView.SectionType.COVER_IMAGE || lastSectionType == SectionAndView.SectionType.IMAGE)
                        {
                            originY = lastImageViewBottomY + iPadImageVerticalSpace;
                        }
                        else if (lastSectionType == SectionAndView.SectionType.TEXT)
                        {
                            // Midpoint between the bottom of the last text and two thirds of the
                            // screen height. Example: text bottom 1000 on an 800 px screen gives
                            // 500 + 266.7 = 766.7. The max() below keeps at least the image
                            // spacing below the previous image.
                            originY = (lastTextViewBottomY / 2 + layoutHeight * 0.6666667f / 2);
                            originY = Math.max(originY, lastImageViewBottomY + iPadImageVerticalSpace);
                        }
                    }
                }
                else
                {
                    width = layoutWidth;
                    height = ratio * width;

                    if (isFirstImage)
                    {
                        originY = 0;

                        firstImageViewHeight = height;
                    }
                    else
                    {
                        if (lastSectionType == SectionAndView.SectionType.COVER_IMAGE || lastSectionType == SectionAndView.SectionType.IMAGE)
                        {
                            originY = lastImageViewBottomY + iPadImageVerticalSpace;
                        }
                        else if (lastSectionType == SectionAndView.SectionType.TEXT)
                        {
                            originY = (lastTextViewBottomY / 2 + layoutHeight * 0.6666667f / 2);
                            originY = Math.max(originY, lastImageViewBottomY + iPadImageVerticalSpace);
                        }
                    }
                }

                // Records the bottom of the first image. A first text may start there if that
                // image is large and shorter than the screen.
                if (isFirstImage)
                {
                    isFirstImage = false;
                    lastButtomTopY = originY + height;
                }

                ImageView imageView = (ImageView) sectionAndView.getView();
                FrameLayout.LayoutParams imageLayoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                imageLayoutParams.gravity = Gravity.TOP;
                imageLayoutParams.topMargin = (int) originY;
                imageLayoutParams.width = (int) width;
                imageLayoutParams.height = (int) height;
                imageView.setLayoutParams(imageLayoutParams);

                lastImageViewBottomY = originY + height;
                lastImageViewHeight = height;
            }
            else if (sectionType == SectionAndView.SectionType.TEXT)
            {
                float width = 0;
                float height = 0;
                float originX = 0;
                float originY = 0;
                if (deviceIsInPortrait)
                {
                    width = layoutWidth * 0.6f;
                    originX = layoutWidth * 0.4f;
                }
                else
                {
                    width = layoutWidth / 2f;
                    originX = width;
                }

                TextView textView = (TextView) sectionAndView.getView();
                int widthSpec = View.MeasureSpec.makeMeasureSpec((int) width, View.MeasureSpec.AT_MOST);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                textView.measure(widthSpec, heightSpec);
                height = textView.getMeasuredHeight();

                if (isFirstText)
                {
                    isFirstText = false;
                    // The first text starts 300 dp down when there is no image or the image is
                    // small. Under a large image shorter than the screen it starts at the image's
                    // bottom. If the image is at least one screen high, it starts so that only 50
                    // dp peek in at the bottom.
                    if (firstImageViewHeight == 0)
                    {
                        originY = iPadTextMinTopMargin;
                    }
                    else if (firstImageViewHeight < layoutHeight)
                    {
                        if (firstImageViewHeight > iPadTextMinTopMargin && !isSmallImageView)
                        {
                            originY = lastButtomTopY;
                        }
                        else
                        {
                            originY = iPadTextMinTopMargin;
                        }
                    }
                    else
                    {
                        originY = (layoutHeight - iPadTextVisibleHeight);
                    }
                }
                else
                {
                    if (lastSectionType == SectionAndView.SectionType.TEXT)
                    {
                        originY = lastTextViewBottomY + iPadTextVerticalSpace;
                    }
                    else if (lastSectionType == SectionAndView.SectionType.COVER_IMAGE || lastSectionType == SectionAndView.SectionType.IMAGE)
                    {
                        // Places the text so it moves in step with the image layer, which scrolls
                        // at half speed. Example: image top 300, height 400 (bottom 700), screen
                        // height 800 gives 300*2 - (800-400) = 200. The max() keeps it from
                        // overlapping the previous text.
                        originY = (lastImageViewBottomY - lastImageViewHeight) * 2 - (layoutHeight - lastImageViewHeight);
                        originY = Math.max(originY, lastTextViewBottomY + iPadTextVerticalSpace);
                    }
                }

                FrameLayout.LayoutParams textViewLayoutParams = (FrameLayout.LayoutParams) textView.getLayoutParams();
                textViewLayoutParams.gravity = Gravity.TOP;
                textViewLayoutParams.width = (int) width;
                textViewLayoutParams.leftMargin = (int) originX;
                textViewLayoutParams.topMargin = (int) originY;
                textView.setLayoutParams(textViewLayoutParams);

                lastTextViewY = originY;
                lastTextViewBottomY = lastTextViewY + height;
            }
            lastSectionType = sectionType;
        }

        // save bottom Y values
        mImagesBottomY = lastImageViewBottomY;
        mTextsBottomY = lastTextViewBottomY;
    }

    /**
     * Positions views for phone: the first image fills the screen, all further views get the full width.
     */
    private void positionViewsForPhone()
    {
        // set defined height constants
        int iPadImageVerticalSpace = Util.dpToPx(30);
        int iPadTextVisibleHeight = Util.dpToPx(30);

        // read out screen properties
        int layoutHeight = Util.getScreenHeight(getActivity(), true);
        int layoutWidth = Util.getScreenWidth(getActivity(), true);

        float lastImageViewY = 0;
        float lastImageViewBottomY = 0;
        float lastImageViewHeight = 0;
        float lastTextViewY = 0;
        float lastTextViewBottomY = 0;
        float lastSectionViewBottomY = 0;
        float lastSectionViewHeight = 0;
        SectionAndView.SectionType lastSectionType = SectionAndView.SectionType.NONE;
        boolean isFirstImage = true;
        boolean isFirstText = true;

        // position all sections and calculate item height
        for (SectionAndView sectionAndView : mSectionsAndViews)
        {
            SectionAndView.SectionType sectionType = sectionAndView.getSectionType();
            if (sectionType == SectionAndView.SectionType.COVER_IMAGE || sectionType == SectionAndView.SectionType.IMAGE)
            {
                float width = 0;
                float height = 0;
                float ratio;
                float originY = 0;
                float focusX = 0;
                float focusY = 0;
                if (sectionType == SectionAndView.SectionType.COVER_IMAGE)
                {
                    width = mArticleSummary.getCoverImageInfo().getWidth();
                    height = mArticleSummary.getCoverImageInfo().getHeight();
                    focusX = mArticleSummary.getCoverImageInfo().getFocusX();
                    focusY = mArticleSummary.getCoverImageInfo().getFocusY();
                }
                else if (sectionType == SectionAndView.SectionType.IMAGE)
                {
                    width = sectionAndView.getSection().getAttributes().getWidth();
                    height = sectionAndView.getSection().getAttributes().getHeight();
                    focusX = sectionAndView.getSection().getAttributes().getFocusX();
                    focusY = sectionAndView.getSection().getAttributes().getFocusY();
                }

                ImageView imageView = (ImageView) sectionAndView.getView();
                
                if (isFirstImage)
                {
                    isFirstImage = false;

                    originY = 0;
                    // The first phone image fills the screen around its focus point. ImageHelper
                    // writes the resulting size into the layout params, which are read back here.
                    ImageHelper.centerImage(layoutWidth, layoutHeight, width, height, focusX, focusY, imageView);

                    FrameLayout.LayoutParams imageLayoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                    width = imageLayoutParams.width;
                    height = imageLayoutParams.height;
                }
                else
                {
                    ratio = height / width;
                    width = layoutWidth;
                    height = ratio * width;

                    // While the content so far still fits on the first screen, each new section is
                    // stacked directly under the last one, whatever its type.
                    if(lastSectionViewBottomY < layoutHeight)
                        originY = lastSectionViewBottomY + iPadImageVerticalSpace;
                    else if (lastSectionType == SectionAndView.SectionType.COVER_IMAGE || lastSectionType == SectionAndView.SectionType.IMAGE)
                    {
                        originY = lastSectionViewBottomY + iPadImageVerticalSpace;
                    }
                    else if (lastSectionType == SectionAndView.SectionType.TEXT)
                    {
                        originY = (lastSectionViewBottomY / 2 + layoutHeight / 2f / 2);
                        originY = Math.max(originY, lastImageViewBottomY + iPadImageVerticalSpace);
                    }
                }

                FrameLayout.LayoutParams imageLayoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                imageLayoutParams.gravity = Gravity.TOP;
                imageLayoutParams.topMargin = (int) originY;
                imageLayoutParams.width = (int) width;
                imageLayoutParams.height = (int) height;
                imageView.setLayoutParams(imageLayoutParams);

                lastImageViewY = originY;
                lastImageViewBottomY = lastImageViewY + height;
                lastImageViewHeight = height;

                // The image layer scrolls at half speed, so its bottom is doubled before it is
                // compared with the bottom reached by the texts. Only if it passes that bottom
                // does it become the reference for the next section.
                if(2*lastImageViewBottomY > lastSectionViewBottomY) {
                    lastSectionViewBottomY = lastImageViewBottomY;
                    lastSectionViewHeight = lastImageViewHeight;
                    lastSectionType = sectionType;
                }
            }
            else if (sectionType == SectionAndView.SectionType.TEXT)
            {
                float width = 0;
                float height = 0;
                float originY = 0;
                width = layoutWidth;

                TextView textView = (TextView) sectionAndView.getView();
                int widthSpec = View.MeasureSpec.makeMeasureSpec((int) width, View.MeasureSpec.AT_MOST);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                textView.measure(widthSpec, heightSpec);
                height = textView.getMeasuredHeight();

                if (isFirstText)
                {
                    isFirstText = false;
                    // Without images the text starts right below the title. Otherwise only 30 dp
                    // of it peek in above the bottom edge of the first screen.
                    if (!mHasImageSections)
                    {
                        originY = mTitleView.getMeasuredHeight();
                    }
                    else
                    {
                        originY = (layoutHeight - iPadTextVisibleHeight);
                    }
                }
                else
                {
                    if(lastSectionViewBottomY < layoutHeight)
                        originY = lastSectionViewBottomY;
                    else if (lastSectionType == SectionAndView.SectionType.TEXT)
                    {
                        // probably this is not the right solution as we would also want to position text next
                        // to the image if there's enough space => it will most likely not fit anyway
                        originY = lastSectionViewBottomY;
                    }
                    else if (lastSectionType == SectionAndView.SectionType.COVER_IMAGE || lastSectionType == SectionAndView.SectionType.IMAGE)
                    {
                        if(lastSectionViewHeight < layoutHeight / 2f)
                            originY = 2*lastSectionViewBottomY - layoutHeight / 2f;
                        else {
                            originY = 2*(lastSectionViewBottomY) - layoutHeight / 2f;
                            originY = Math.max(originY, lastTextViewBottomY);
                        }
                    }
                }

                FrameLayout.LayoutParams textViewLayoutParams = (FrameLayout.LayoutParams) textView.getLayoutParams();
                textViewLayoutParams.gravity = Gravity.TOP;
                textViewLayoutParams.width = (int) width;
                textViewLayoutParams.topMargin = (int) originY;
                textView.setLayoutParams(textViewLayoutParams);

                lastTextViewY = originY;
                lastTextViewBottomY = lastTextViewY + height;

                if(lastTextViewBottomY > lastSectionViewBottomY) {
                    lastSectionViewBottomY = lastTextViewBottomY;
                    lastSectionViewHeight = height;
                    lastSectionType = sectionType;
                }
            }
        }

        // save bottom Y values
        mImagesBottomY = lastImageViewBottomY;
        mTextsBottomY = lastTextViewBottomY;
    }

    /**
     * Creates an image view controller for the cover image and adds its image view to the images container.
     * The image download is started later.
     *
     * @param coverImageUrl the cover image url
     * @param firstImage true if this is the first image in the article
     * @return a new article image view controller
     */
    private ArticleImageViewController buildCoverImageViewController(ArticleCoverImageInfo articleCoverImageInfo, String coverImageUrl, boolean firstImage, Drawable firstImageDrawable) {
        // create image view controller
        ArticleImageViewController imageViewController = createImageViewController(firstImage, firstImageDrawable, null, articleCoverImageInfo, coverImageUrl);
        // add controller so we can start image downloads later
        mImageViewControllers.add(imageViewController);
        // add image view to the scroll view
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (articleCoverImageInfo != null) {
            imageLayoutParams.width = articleCoverImageInfo.getWidth();
            imageLayoutParams.height = articleCoverImageInfo.getHeight();
        }
        imageViewController.getImageView().setLayoutParams(imageLayoutParams);
        mImagesContainer.addView(imageViewController.getImageView());

        return imageViewController;
    }

    /**
     * Creates an image view controller and adds its image view to the images container.
     * The image download is started later.
     *
     * @param articleSection the ArticleSection item that contains the image data
     * @param firstImage true if this is the first image in the article
     * @return a new article image view controller
     */
    private ArticleImageViewController buildImageViewController(ArticleSection articleSection, boolean firstImage) {
        // create image view controller
        ArticleImageViewController imageViewController = createImageViewController(firstImage, null, articleSection, null, null);
        // add controller so we can start image downloads later
        mImageViewControllers.add(imageViewController);
        // add image view to the scroll view
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (articleSection.getAttributes() != null) {
            imageLayoutParams.width = articleSection.getAttributes().getWidth();
            imageLayoutParams.height = articleSection.getAttributes().getHeight();
        }
        imageViewController.getImageView().setLayoutParams(imageLayoutParams);
        mImagesContainer.addView(imageViewController.getImageView());

        return imageViewController;
    }

    /**
     * Builds an image view controller with the required settings, but does not start the downloads.
     *
     * @param firstImage set to true if this is the first image in the article - it is faded in to a lower alpha on phones
     * @param articleSection the ArticleSection item that contains the image data
     *
     * @return an image view controller with settings and callbacks assigned
     */
    private ArticleImageViewController createImageViewController(boolean firstImage, Drawable firstImageDrawable, ArticleSection articleSection, ArticleCoverImageInfo articleCoverImageInfo, String coverImageUrl) {
        // create an image view controller
        ArticleImageViewController imageViewController = new ArticleImageViewController(getActivity());

        // A drawable that was already shown is applied at once. It then also disables the fade-in
        // animation in setImageViewControllerAlpha.
        if (firstImageDrawable != null) {
            imageViewController.getImageView().setImageDrawable(firstImageDrawable);
        }
        // With cover info and a URL the controller shows the cover image. Otherwise articleSection
        // must be non-null.
        if (articleCoverImageInfo != null && coverImageUrl != null) {
            imageViewController.setArticleCoverImageInfo(articleCoverImageInfo);
            imageViewController.setImageUrl(coverImageUrl);
        }
        else {
            imageViewController.setArticleSection(articleSection);
            imageViewController.setImageUrl(articleSection.getImageUrl());
        }

        setImageViewControllerAlpha(imageViewController, firstImage);

        ImageView imageView = imageViewController.getImageView();

        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setBackgroundColor(Color.parseColor("#444444"));

        // add listener for fullscreen view
        ImageClickListener listener = new ImageClickListener(imageViewController);
        // Touches go through a GestureDetector, so a single tap can be told apart from a scroll of
        // the page.
        imageView.setOnTouchListener(listener);

        return imageViewController;
    }

    private void setImageViewControllerAlpha(ArticleImageViewController imageViewController, boolean firstImage) {
        // The fade is only animated when no drawable was handed in beforehand.
        boolean animate = mFirstImage == null ? true : false;
        // fade in first image after download to maximum 50% alpha - it is seen in the background while scrolling
        if (!Dimensions.isTablet(getResources()) && firstImage && !mArticleSummary.isIsAd()) {
            imageViewController.fadeInImageAfterLoadedToAlpha(0.5f, animate);
        }
        // fade in all other images after download to maximum 100% alpha
        else {
            imageViewController.fadeInImageAfterLoadedToAlpha(1f, animate);
        }
    }

    /**
     * Creates a simple text view that is directly added to the view.
     *
     * @param text the text that should be added to the view
     * @param attributes a SectionAttributes object specifying the text style
     * @return a text view with padding
     */
    private TextView buildTextView(String text, SectionAttributes attributes) {
        // create text view
        TextView textView = new TextView(getActivity());
        // add text view to array list, used for alignment
        mTextViews.add(textView);
        // define padding
        int padding = Util.dpToPx(10);
        //reduce bottom padding to 0;
        int paddingBottom = Util.dpToPx(0);
        // set layout params
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // set text view parameters
        textView.setBackgroundColor(Color.WHITE);
        textView.setTextColor(Color.parseColor("#333333"));
        textView.setPadding(padding, padding, padding, paddingBottom);
        // autolinks should be rendered and also work
        textView.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        textView.setLinksClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // add some space between lines
        textView.setLineSpacing(0, 1.5f);

        // set text property using HTML
        SpannableStringBuilder finalString = (SpannableStringBuilder) HtmlHelper.fromHtml(text.replace("\u00a0", " "), true, true, false, false);
        // remove line break at the end
        if (finalString.charAt(finalString.length() - 1) == '\n') {
            finalString = finalString.replace(finalString.length() - 1, finalString.length(), "");
        }
        textView.setText(finalString);

        // set font
        setFont(textView, attributes);
        mTextContainer.addView(textView);

        return textView;
    }

    /**
     * Creates a simple text view with default text size.
     *
     * @param text the text that should be added to the view
     * @return the created text view
     */
    private TextView buildTextView(String text) {
       // The default attributes are size 14 with no bold, italic or underline. setFont applies 18
       // sp regardless.
       return buildTextView(text, new SectionAttributes(14, false, false, false, 0, 0, 0, 0));
    }

    /**
     * Private internal section that can be added at the bottom of "only-partly-available" Smarticles
     * => tells the user that he needs to purchase after the first half of the article.
     */
    private class PurchaseTextSection extends ArticleSection {

        public PurchaseTextSection(int type_id, String text, String url, SectionAttributes attributes, String image_url) {
            super(type_id, text, url, attributes, image_url);
        }
    }

    /**
     * Creates the underlined "buy" text section that is added at the bottom of teaser-only articles.
     *
     * @return the text item
     */
    private ArticleSection createPurchaseTextSection() {
        // The fourth flag turns on underline, which marks the text as a link to buy.
        SectionAttributes attributes = new SectionAttributes(14, false, false, true, 0, 0, 0, 0);
        PurchaseTextSection purchaseTextSection = new PurchaseTextSection(1, getResources().getString(R.string.purchase_smarticle), "", attributes, "");
        return purchaseTextSection;
    }

    /**
     * Sets the article title font.
     */
    private void setTitleFont() {
        mTitleView.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.LATO_BOLD));
        mTitleView.setMinTextSize(25);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 35);
    }

    private void setFont(TextView textView, SectionAttributes attributes) {
        textView.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.LATO_REGULAR));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // The spans cover the whole text, so the attributes style the full section. Spans set by
        // the HTML parse are carried over, because the SpannableString is built from the existing
        // text.
        SpannableString spanString = new SpannableString(textView.getText());
        // add spans for underline, bold and italic properties
        if (attributes.isUnderline())
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
        if (attributes.isBold())
            spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
        if (attributes.isItalic())
            spanString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spanString.length(), 0);

        textView.setText(spanString);
    }

    /*****************
     * Image downloads
     ******************/

    /**
     * Runs through all image view controllers and starts downloading+applying the images to the image views.
     */
    private void downloadImages() {
        for (ArticleImageViewController articleImageViewController : mImageViewControllers) {
            articleImageViewController.downloadImage();
        }
    }

    /*****************
     * Background positioning and animations
     ******************/

    /**
     * Shows the article texts: slides them in from the bottom for the opened article, otherwise fades them in.
     */
    private void animateTexts()
    {
        if (mArticleContent != null) {
            mTextContainer.setVisibility(View.VISIBLE);
            if (mIsOpenedArticle) {
                slideInTexts();
            }
            else {
                fadeInTexts();
            }
        }
    }

    /**
     * Calculates scroll height and background positions. Also called to re-calculate after rotation.
     */
    private void updateScrollHeight() {
        // set scroll heights dynamically
        int absoluteScrollViewHeight = mScrollView.getMeasuredHeight();
        mArticleContainer.setScrollViewHeight(absoluteScrollViewHeight);

        int imagesHeight;
        int textsHeight;

        // assign content heights => use previously calculated positions for android<3.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            imagesHeight = (int) mImagesBottomY;
            textsHeight = (int) mTextsBottomY;
            // assign image height - background renders areas outside of view (required for downward scrolling)
            FrameLayout.LayoutParams imageLayoutParams = (FrameLayout.LayoutParams) mImagesContainer.getLayoutParams();
            // On older APIs the image container is given twice its content height because it is
            // scrolled by -yPos/2. The area outside the view must still be rendered while
            // scrolling down. The title gets 1.5 times its height for the same reason.
            imageLayoutParams.height = (int) (mImagesBottomY *2);
            mImagesContainer.setLayoutParams(imageLayoutParams);
            // assign text height
            FrameLayout.LayoutParams textLayoutParams = (FrameLayout.LayoutParams) mTextContainer.getLayoutParams();
            textLayoutParams.height = (int) mTextsBottomY;
            mTextContainer.setLayoutParams(textLayoutParams);
            // assign title height
            FrameLayout.LayoutParams titleLayoutParams = (FrameLayout.LayoutParams) mTitleContainer.getLayoutParams();
            titleLayoutParams.height = (int) (mTitleBottomY*1.5f);
            mTitleContainer.setLayoutParams(titleLayoutParams);
        }
        else {
            imagesHeight = mImagesContainer.getMeasuredHeight();
            textsHeight = mTextContainer.getMeasuredHeight();
        }

        // correct scroll heights if text or images are too long

        if ((imagesHeight*2) - absoluteScrollViewHeight > textsHeight) {
            // decrease the scroll height if the image section is too long
            mArticleContainer.setUseScrollSpeedScale(true);
            mArticleContainer.setParallaxHeight(imagesHeight);
        }
        else {
            // increase the scroll height for parallax scrolling if the content is too long
            mArticleContainer.setUseScrollSpeedScale(false);
            mArticleContainer.setParallaxHeight(textsHeight);
        }
    }

    /**
     * Resizes fullscreen image to fit the current orientation.
     */
    private void updateFullscreenImageViewSize() {
        ImageView fullscreenImageView = mFullscreenImageViewController.getImageView();
        if (fullscreenImageView.getDrawable() != null) {
            ((GalleryZoomImageView)mFullscreenImageViewController.getImageView()).rescale();
        }
    }

    /**
     * Fades in or out the fullscreen image view.
     *
     * @param in true if fading in, false if fading out
     * @param animated if true, item will be faded in/out, else visibility will be set immediately
     */
    private void fadeFullscreenImage(final boolean in, boolean animated) {
        // Without animation, hiding resets the state right away. With animation, it is reset only
        // when the fade ends.
        if (!animated) {
            if (in) {
                mFullscreenImageContainer.setVisibility(View.VISIBLE);
            }
            else {
                mIsInFullscreen = false;
                mFullscreenImageUrl = null;
                mFullscreenImageContainer.setVisibility(View.INVISIBLE);
                mFullscreenImageViewController.getImageView().setImageDrawable(null);
                mFullscreenImageViewController.setArticleCoverImageInfo(null);
                mFullscreenImageViewController.setArticleSection(null);
            }
        }
        else {
            final float fromAlpha;
            final float toAlpha;
            if (in) {
                fromAlpha = 0f;
                toAlpha = 1;
            }
            else {
                fromAlpha = 1f;
                toAlpha = 0;
            }

            if (in) {
                mFullscreenImageContainer.setVisibility(View.VISIBLE);
            }

            AlphaAnimation alphaAnim = new AlphaAnimation(fromAlpha, toAlpha);
            alphaAnim.setDuration(ANIM_DURATION);
            // listener for animation end
            alphaAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (in) {
                        updateFullscreenImageViewSize();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (!in) {
                         // The reset is posted rather than done inside the animation callback. It
                         // runs after the animation has finished.
                         mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mIsInFullscreen = false;
                                mFullscreenImageUrl = null;
                                mFullscreenImageContainer.setVisibility(View.INVISIBLE);
                                mFullscreenImageViewController.getImageView().setImageDrawable(null);
                                mFullscreenImageViewController.setArticleCoverImageInfo(null);
                                mFullscreenImageViewController.setArticleSection(null);
                            }
                         });
                    }
                }
            });
            mFullscreenImageContainer.startAnimation(alphaAnim);
        }
    }

    /**
     * Slides in all text views, starting at the bottom of the screen.
     */
    private void slideInTexts() {
        if (!mTextSlideAnimationDone) {
            TranslateAnimation slideAnim = new TranslateAnimation(0, 0, Util.getScreenHeight(getActivity(), true), 0);
            slideAnim.setDuration(ANIM_DURATION);
            slideAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mTextSlideAnimationDone = true;
                }
            });
            mTextContainer.startAnimation(slideAnim);
        }
    }

    /**
     * Fades in all text views.
     */
    @SuppressLint("NewApi")
    private void fadeInTexts() {
        if (!mTextFadeAnimationDone) {
            // animate fading in
            AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
            alphaAnimation.setDuration(ANIM_DURATION);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) { }

                @Override
                public void onAnimationRepeat(Animation animation) { }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mTextFadeAnimationDone = true;
                }
            });

            // One animation instance is shared by all text views. Its end marks the fade as done,
            // so the fade runs only once per fragment instance.
            for (TextView textView : mTextViews) {
                textView.startAnimation(alphaAnimation);
            }
        }
    }


    /**
     * Helper class that saves the section, its view and view controller.
     */
    private static class SectionAndView {

        public enum SectionType { NONE, COVER_IMAGE, IMAGE, TEXT }

        private final ArticleSection mSection;
        private final View mView;
        private final SectionType mSectionType;

        /**
         * The controller argument is accepted but not stored.
         */
        public SectionAndView(ArticleSection section, View view, SectionType sectionType, ArticleImageViewController articleImageViewController) {
            mSection = section;
            mView = view;
            mSectionType = sectionType;
        }

        public ArticleSection getSection() { return mSection; }
        public View getView() { return mView; }
        public SectionType getSectionType() { return mSectionType; }
    }

    /*****************
     * Helper classes
     ******************/

    /**
     * Listener for layout updates: recalculates the scroll height once after a layout was requested
     * and then posts the text animation to the UI thread.
     */
    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private boolean mLayouted = false;
        private ArticleFragment mArticleFragment = null;
        private final Handler mHandler = new Handler();

        public GlobalLayoutListener(ArticleFragment articleFragment){
            mArticleFragment = articleFragment;
        }

        public void setArticleFragment(ArticleFragment articleFragment){
            mArticleFragment = articleFragment;
        }

        public void requestLayout() {
            mLayouted = false;
        }

        @Override
        public void onGlobalLayout() {
            // The scroll height is only recalculated on the first layout after requestLayout().
            // Layouts after that are ignored until the next request.
            if (!mLayouted) {
                mLayouted = true;
                if(mArticleFragment != null){
                    mArticleFragment.updateScrollHeight();
                    // The text animation is posted so that it starts after the layout pass that
                    // updated the scroll height.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mArticleFragment != null) {
                                mArticleFragment.animateTexts();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Listener for click events on image views, shows fullscreen image.
     */
    private class ImageClickListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
        private final ArticleImageViewController mImageViewController;
        private GestureDetector mDetector;
        private View mView;

        public ImageClickListener(ArticleImageViewController articleImageViewController) {
            mImageViewController = articleImageViewController;
            mDetector = new GestureDetector(getActivity(), this);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            mView = view;
            return mDetector.onTouchEvent(motionEvent);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returns true so the detector receives the rest of the gesture and can confirm a
            // single tap.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            ImageView imageView = (ImageView)mView;

            // Ignores taps on images that have not been downloaded yet.
            if (imageView.getDrawable() == null) {
                return false;
            }

            // The fullscreen view gets its own copy of the drawable. Setting full alpha on that
            // copy leaves the article image at its faded alpha.
            Drawable drawable = imageView.getDrawable().getConstantState().newDrawable();
            drawable.setAlpha(255);
            mFullscreenImageViewController.getImageView().setImageDrawable(drawable);
            mFullscreenImageViewController.setArticleCoverImageInfo(mImageViewController.getArticleCoverImageInfo());
            mFullscreenImageViewController.setArticleSection(mImageViewController.getArticleSection());
            fadeFullscreenImage(true, true); // fade in fullscreen image
            mIsInFullscreen = true;
            // Remembers the URL so that the fullscreen image can be downloaded again after
            // rotation. Without a section the image is the cover.
            mFullscreenImageUrl = mImageViewController.getArticleSection() != null ? mImageViewController.getArticleSection().getImageUrl() : mArticleSummary.getCoverImageUrl();

            return true;
        }
    }

    private void showErrorToast() {
        Toast.makeText(getActivity(), R.string.article_load_error_toast, Toast.LENGTH_SHORT).show();
    }
}
