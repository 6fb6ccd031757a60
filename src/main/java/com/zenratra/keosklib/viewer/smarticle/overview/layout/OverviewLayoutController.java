package com.zenratra.keosklib.viewer.smarticle.overview.layout;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Scroller;

import com.zenratra.keosklib.serverapi.article.ArticleSummary;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.smarticle.SmarticleContainerInterface;
import com.zenratra.keosklib.viewer.smarticle.overview.article.OverviewArticleController;
import com.zenratra.keosklib.viewer.smarticle.overview.layout.type.OverviewLayoutControllerCoverArticle;
import com.zenratra.keosklib.viewer.smarticle.overview.layout.type.phone.OverviewLayoutControllerThreeArticlesPhone;
import com.zenratra.keosklib.viewer.smarticle.overview.layout.type.phone.OverviewLayoutControllerTwoArticlesPhone;
import com.zenratra.keosklib.viewer.smarticle.overview.layout.type.tablet.OverviewLayoutControllerThreeArticlesTablet;
import com.zenratra.keosklib.viewer.smarticle.overview.layout.type.tablet.OverviewLayoutControllerTwoArticlesTablet;
import com.zenratra.keosklib.viewer.smarticle.overview.pager.OverviewLayoutPager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Locale;

/**
 * The controller responsible for presenting an overview page with one or more article controllers
 */
public abstract class OverviewLayoutController implements OverviewArticleController.OverviewArticleLoadListener
{
    public abstract View getView();

    public abstract void destroyView();

    /**
     * Represents the different layout types (number of articles which appear on the screen at once)
     */
    public enum OverviewLayoutType
    {
        TWO_ARTICLES(2),
        THREE_ARTICLES(3),
        COVER_ARTICLE(1);

        private final int mNrOfArticles;
        private static final ArrayList<OverviewLayoutType> LOOKUP = new ArrayList<>();

        static
        {
            // EnumSet iterates in declaration order, so list position equals ordinal: 0 is
            // TWO_ARTICLES, 1 is THREE_ARTICLES, 2 is COVER_ARTICLE.
            for (OverviewLayoutType type : EnumSet.allOf(OverviewLayoutType.class))
            {
                LOOKUP.add(type);
            }
        }

        OverviewLayoutType(int nrOfArticles)
        {
            mNrOfArticles = nrOfArticles;
        }

        public int getNrOfArticles()
        {
            return mNrOfArticles;
        }

        public static OverviewLayoutType fromOrdinal(int ord)
        {
            // Any ordinal at or past the number of types falls back to TWO_ARTICLES. A negative
            // ordinal is not caught and throws from the list lookup.
            return ord < LOOKUP.size() ? LOOKUP.get(ord) : TWO_ARTICLES;
        }
    }

    public enum HideDirection
    {
        LEFT, RIGHT
    }

    public interface LayoutAnimationListener
    {
        public void onAnimationStarted();

        public void onAnimationFinished();
    }

    private final static String LOG_TAG = OverviewLayoutController.class.getSimpleName();

    private final static int ANIMATION_DURATION = 300;

    protected OverviewLayoutType mLayoutType;
    protected ArrayList<OverviewArticleController> mArticleControllers;
    private int mLoadedArticles = 0;
    private boolean mArticlesLoaded = false;
    private boolean mLoadingIndicatorShown = false;

    /**
     * The context
     */
    protected Context mContext;

    /**
     * The summaries of the articles which shall be presented by the article controllers
     */
    protected ArrayList<ArticleSummary> mArticles;

    /**
     * The real indexes of the articles (within its issue) which shall be presented
     */
    protected ArrayList<Integer> mArticleIndexes;

    /**
     * The index of this overview page layout controller
     */
    protected int mOverviewPageIndex;

    /**
     * Handler to post the scroll animation to the UI thread
     */
    private final Handler mHandler = new Handler();

    /**
     * The ID object of the load time tracking element
     */
    private String mLoadTimeTrackingID = null;

    /**
     * The ID of the time spent tracking element
     */
    private String mTimeSpentTrackingID = null;

    /**
     * Creates a new overview layout controller with the given context. The context must implement {@link SmarticleContainerInterface}
     *
     * @param context The context
     */
    public OverviewLayoutController(Context context, int overviewPageIndex)
    {
        // Every context must implement SmarticleContainerInterface; any other context is rejected
        // when the controller is built.
        if (!(context instanceof SmarticleContainerInterface))
        {
            throw new RuntimeException("Context must implement the SmarticleContainerInterface");
        }

        mContext = context;
        mArticleControllers = new ArrayList<>();
        mArticles = new ArrayList<>();
        mArticleIndexes = new ArrayList<>();
        mOverviewPageIndex = overviewPageIndex;
    }

    /**
     * Adds an article to be presented by the overview layout
     *
     * @param articleSummary The summary of the article which shall be added
     * @param articleIndex   The (real) index of the article to be added
     */
    public void addArticleSummary(ArticleSummary articleSummary, int articleIndex)
    {
        mArticles.add(articleSummary);
        mArticleIndexes.add(articleIndex);
    }

    /**
     * Creates the overview layout controller with specified properties
     *
     * @param context                 The context
     * @param overviewLayoutType      The type of layout to be used (based on nr of articles)
     * @param pageIndex               The index of the page
     * @param isPresentedOnTabletView true if the layout shall be created for tablet view
     * @return The newly created overview layout controller or null if the overviewLayoutType is illegal
     */
    public static OverviewLayoutController getOverviewLayoutController(Context context,
                                                                      OverviewLayoutType overviewLayoutType,
                                                                      int pageIndex,
                                                                      boolean isPresentedOnTabletView)
    {
        // The result stays null only if overviewLayoutType matches no case. A null type throws
        // when the switch runs.
        OverviewLayoutController overviewLayoutController = null;

        switch (overviewLayoutType)
        {
            case TWO_ARTICLES:
                overviewLayoutController = isPresentedOnTabletView ?
                                           new OverviewLayoutControllerTwoArticlesTablet(context, pageIndex) :
                                           new OverviewLayoutControllerTwoArticlesPhone(context, pageIndex);
                break;

            case THREE_ARTICLES:
                overviewLayoutController = isPresentedOnTabletView ?
                                           new OverviewLayoutControllerThreeArticlesTablet(context, pageIndex) :
                                           new OverviewLayoutControllerThreeArticlesPhone(context, pageIndex);
                break;

            case COVER_ARTICLE:
                overviewLayoutController = new OverviewLayoutControllerCoverArticle(context, pageIndex);
                break;
        }

        return overviewLayoutController;
    }

    /**
     * Gets the lowest page number of the encapsulated articles
     *
     * @return The lowest page number
     */
    public int getMinMagazinePageNumber()
    {
        // With no articles the result stays Integer.MAX_VALUE.
        int page = Integer.MAX_VALUE;
        for (ArticleSummary article : mArticles)
        {
            page = Math.min(page, article.getFromPage());
        }

        return page;
    }

    /**
     * Creates the view of the layout
     */
    public abstract void initView(LayoutInflater inflater);

    /**
     * The pause handler
     */
    public void onPause()
    {
        // The ID is cleared after stopping, so repeated pauses or a later hide() or unload() do
        // not stop the same event twice.
        if (mTimeSpentTrackingID != null)
        {
            TrackingManager.getInstance().stopTimeTrackingEvent(mTimeSpentTrackingID, false);
            mTimeSpentTrackingID = null;
        }
    }

    /**
     * The resume handler
     */
    public void onResume()
    {
        // This only starts a new event if none is running, so resuming while already tracking does
        // not open a second event.
        if (mTimeSpentTrackingID == null)
        {
            // start time spent tracker
            mTimeSpentTrackingID = TrackingManager.getInstance().startTimeTrackingEvent
                    (TrackingManager.TrackingEventResponseTime.PAGE_ARTICLE_OVERVIEW_TIME_SPENT,
                     getArticleIDsForTracking());
        }
    }

    /**
     * First part of initializing the layout. Creates the views for all article controllers which should be preloaded. To be called from UI thread.
     */
    public void preload()
    {
        initView((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

        // Preload all articles
        for (OverviewArticleController controller : mArticleControllers)
        {
            controller.preload();
        }
        // The layout starts hidden, faded out and shifted, until present() is called. With
        // animated set to false the duration is 0, so this applies at once, and no listener is
        // notified because it is null.
        hide(OverviewLayoutPager.PagerScrollDirection.LEFT, false, null);
    }

    /**
     * Starts loading of layout and article data
     */
    public void load()
    {
        // Load article data and set the controllers to present when finished
        for (OverviewArticleController controller : mArticleControllers)
        {
            controller.load();
        }

        // Start tracking
        mLoadTimeTrackingID = TrackingManager.getInstance().startTimeTrackingEvent
                (TrackingManager.TrackingEventResponseTime.PAGE_ARTICLE_OVERVIEW,
                 getArticleIDsForTracking());
    }

    /**
     * Presents the view with given animation
     *
     * @param animated      true if animation shall be displayed
     * @param animListener  An listener to get notified on the layout animation
     */
    public void present(boolean animated, OverviewLayoutController.LayoutAnimationListener animListener)
    {
        // Ensure the view is at the right position
        reposition(false);

        // Prepare the article controllers for animation
        for (OverviewArticleController articleController : mArticleControllers)
        {
            articleController.prepareViews();
        }

        // Fade in the layout
        AlphaAnimation anim = new AlphaAnimation(0.0F, 1.0F);
        // Fill-after keeps the final alpha once the animation ends. Without it the view would jump
        // back to its pre-animation alpha.
        anim.setFillAfter(true);

        if (animated)
        {
            anim.setDuration(ANIMATION_DURATION);
            anim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    if (animListener != null)
                    {
                        animListener.onAnimationStarted();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    if (animListener != null)
                    {
                        animListener.onAnimationFinished();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });
        }
        else
        {
            anim.setDuration(0);
        }

        // Start tracking: the screen is shown
        TrackingManager trackingManager = TrackingManager.getInstance();
        final String articleIDs = getArticleIDsForTracking();
        trackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_OPEN_ARTICLE_OVERVIEW_PAGE, articleIDs, 0L);
        // Any time-spent ID started earlier by onResume() is replaced here without being stopped
        // first.
        mTimeSpentTrackingID = trackingManager.startTimeTrackingEvent
                (TrackingManager.TrackingEventResponseTime.PAGE_ARTICLE_OVERVIEW_TIME_SPENT, articleIDs);

        getView().startAnimation(anim);
    }

    /**
     * Returns true if the layout and all encapsulated articles are loaded
     *
     * @param showLoadingIndicator if true a loading indicator is shown if layout is not loaded yet
     * @return true if the layout is loaded
     */
    public boolean isLayoutLoaded(boolean showLoadingIndicator)
    {
        // The indicator is started only while loading is still pending, and onArticlesLoaded()
        // stops it once everything is loaded.
        if (!mArticlesLoaded && showLoadingIndicator)
        {
            mLoadingIndicatorShown = true;
            Util.startLoadingAnimation(mContext);
        }

        return mArticlesLoaded;
    }

    /**
     * Resets the views of the article controllers to the left side
     *
     * @param animated true if displayed with animation
     */
    @SuppressLint("NewApi")
    public void reposition(boolean animated)
    {
        // Below API 11 the view properties x and translationX do not exist, so movement is done
        // through scroll offsets instead. Scroll offsets have the opposite sign, which is why
        // doScroll() negates distanceX.
        if (Build.VERSION.SDK_INT < 11)
        {
            for (OverviewArticleController articleController : mArticleControllers)
            {
                if (animated)
                {
                    // Each article view gets its own runnable, which steps the scroll back to 0
                    // over ANIMATION_DURATION on the UI thread.
                    RepositionRunnable scroller =
                            new RepositionRunnable(articleController.getView(), articleController.getView().getScrollX());
                    mHandler.post(scroller);
                }
                else
                {
                    articleController.getView().scrollTo(0, 0);
                }
            }
        }
        else
        {
            for (OverviewArticleController articleController : mArticleControllers)
            {
                if (animated)
                {
                    ObjectAnimator translateAnimation = ObjectAnimator
                            .ofFloat(articleController.getView(), "x", articleController.getView().getX(), 0);
                    translateAnimation.setDuration(ANIMATION_DURATION);
                    translateAnimation.start();
                }
                else
                {
                    articleController.getView().setX(0.f);
                }
            }
        }
    }

    /**
     * Hides the overview layout controller
     *
     * @param direction    The direction in which to hide the page, LEFT or RIGHT
     * @param animated     true if animation shall be shown while hiding
     * @param animListener Listener which will be notified on animation start/end
     */
    public void hide(final OverviewLayoutPager.PagerScrollDirection direction,
                     boolean animated,
                     final OverviewLayoutController.LayoutAnimationListener animListener)
    {
        AlphaAnimation anim = new AlphaAnimation(1.0F, 0.0F);
        int animDuration = animated ? ANIMATION_DURATION : 0;
        anim.setDuration(animDuration);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter(true);

        TranslateAnimation translateAnim = null;

        // LEFT slides the article views one full own width to the right, and RIGHT slides them one
        // width to the left. The vertical offset stays 0.
        switch (direction)
        {
            case LEFT:
                translateAnim =
                        new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.F, Animation.RELATIVE_TO_SELF, 1.F, Animation.RELATIVE_TO_SELF,
                                               0.F, Animation.RELATIVE_TO_SELF, 0.F);
                break;

            case RIGHT:
                translateAnim =
                        new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.F, Animation.RELATIVE_TO_SELF, -1.F, Animation.RELATIVE_TO_SELF,
                                               0.F, Animation.RELATIVE_TO_SELF, 0.F);
                break;
        }

        // The listener is attached only to the translate animation. If the direction matches
        // neither case, nothing animates and the listener is never called.
        if (translateAnim != null)
        {
            translateAnim.setDuration(animDuration);
            translateAnim.setInterpolator(new DecelerateInterpolator());

            translateAnim.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    if (animListener != null)
                    {
                        animListener.onAnimationStarted();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    if (animListener != null)
                    {
                        animListener.onAnimationFinished();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });

            getView().startAnimation(anim);

            for (OverviewArticleController articleController : mArticleControllers)
            {
                // The same animation instance is shared by all article views, so its listener can
                // fire once for each view.
                articleController.getView().startAnimation(translateAnim);
            }
        }

        // Hide: stop the time spent tracking while the overview is hidden
        if (mTimeSpentTrackingID != null)
        {
            TrackingManager.getInstance().stopTimeTrackingEvent(mTimeSpentTrackingID, false);
            mTimeSpentTrackingID = null;
        }
    }

    /**
     * Unloads all content (articles)
     */
    public void unload()
    {
        for (OverviewArticleController articleController : mArticleControllers)
        {
            articleController.unload();
        }

        // The controllers are dropped after unloading. A later reload needs initView() to create
        // them again, since preload() calls initView().
        mArticleControllers.clear();
        destroyView();
        mLoadedArticles = 0;
        mArticlesLoaded = false;

        // Stop tracking elements if not already stopped
        if (mLoadTimeTrackingID != null)
        {
            // An unfinished load-time event is closed here with true, whereas the completed load
            // in onArticlesLoaded() passes false.
            TrackingManager.getInstance().stopTimeTrackingEvent(mLoadTimeTrackingID, true);
            mLoadTimeTrackingID = null;
        }
        if (mTimeSpentTrackingID != null)
        {
            TrackingManager.getInstance().stopTimeTrackingEvent(mTimeSpentTrackingID, false);
            mTimeSpentTrackingID = null;
        }
    }

    /**
     * Moves the views of the article controllers horizontally by the given distance
     *
     * @param distanceX The horizontal distance
     */
    public void doScroll(float distanceX)
    {
        for (OverviewArticleController articleController : mArticleControllers)
        {
            if (Build.VERSION.SDK_INT >= 11)
            {
                articleController.getView().setTranslationX(distanceX);
            }
            else
            {
                articleController.getView().scrollTo((int) -distanceX, 0);
            }
        }
    }

    /**
     * Handles changes of device orientation
     *
     * @param newConfig New configuration
     */
    public void onConfigurationChanged(Configuration newConfig)
    {
        final boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        onOrientationChangedToPortrait(isPortrait);
        // Nudging the views by one pixel and straight back forces them to lay out again for the
        // new orientation; the net translation after both calls is -1, not 0, on API 11 and newer.
        doScroll(1.f);
        doScroll(-1.f);
    }

    /**
     * Notifies the implementing layout controller about changed device orientation
     *
     * @param isPortrait isPortrait true if orientation changed to PORTRAIT, otherwise LANDSCAPE
     */
    protected void onOrientationChangedToPortrait(boolean isPortrait)
    {
        for (OverviewArticleController articleController : mArticleControllers)
        {
            articleController.onOrientationChangedToPortrait(isPortrait);
        }
    }

    /**
     * Creates the article controllers (based on layout type and added articles). To be overwritten by subclasses.
     */
    protected void createArticleControllers()
    {
        // Extra articles are only logged here, not removed. Subclasses decide which ones are used.
        if (mArticles.size() > mLayoutType.getNrOfArticles())
        {
            Log.e(LOG_TAG, String.format(Locale.US,
                                         "Too many articles. Expected %d and received %d",
                                         mLayoutType.getNrOfArticles(), mArticles.size()));
        }
    }

    /**
     * Gets called when an article has been loaded
     */
    @Override
    public void onArticleLoaded()
    {
        // The counter is reset only by unload(), so a controller that reports twice counts twice
        // and can fire onArticlesLoaded() early or skip the equality check entirely.
        mLoadedArticles++;
        // All articles count as loaded only when the counter equals the number of controllers.
        // With no controllers this never happens, so the layout never reports itself as loaded.
        if (mLoadedArticles == mArticleControllers.size())
        {
            onArticlesLoaded();
        }
    }

    /**
     * Gets called when all articles are loaded
     */
    private void onArticlesLoaded()
    {
        for (OverviewArticleController articleController : mArticleControllers)
        {
            articleController.present();
        }

        // The indicator is stopped only if this controller started it in isLayoutLoaded().
        if (mLoadingIndicatorShown)
        {
            Util.stopLoadingAnimation();
        }

        mArticlesLoaded = true;

        if (mLoadTimeTrackingID != null)
        {
            TrackingManager.getInstance().stopTimeTrackingEvent(mLoadTimeTrackingID, false);
            mLoadTimeTrackingID = null;
        }
    }

    /**
     * Checks if this overview layout controller has an article with the given index
     * @param articleIndex The article index to be checked
     * @return true if the index is available
     */
    public boolean hasArticleIndex(int articleIndex)
    {
        return mArticleIndexes.contains(articleIndex);
    }

    /**
     * Checks if this overview layout controller has an article with the given ID
     * @param articleExternalId The ID to be checked
     * @return true if the ID is available
     */
    public boolean hasArticleWithId(String articleExternalId)
    {
        boolean hasArticle = false;
        for(ArticleSummary article : mArticles)
        {
            // A summary with a null external ID throws here.
            if(article.getExternalId().equals(articleExternalId))
            {
                hasArticle = true;
                break;
            }
        }

        return hasArticle;
    }

    /**
     * Gets called by a running thread to do the scroll animation
     */
    private class RepositionRunnable implements Runnable
    {
        private final boolean mStop = false;
        private Scroller mScroller = null;
        private View mView = null;

        RepositionRunnable(View view, int startX)
        {
            mView = view;
            mScroller = new Scroller(mContext);
            // The scroll runs from startX to 0. For example, startX 120 gives a delta of -120.
            mScroller.startScroll(startX, 0, -startX, 0, ANIMATION_DURATION);
        }

        @Override
        public void run()
        {
            // mStop is always false, so this check never stops the animation.
            if (!mStop)
            {
                if (!mScroller.isFinished())
                {
                    mScroller.computeScrollOffset();
                    mView.scrollTo(mScroller.getCurrX(), 0);

                    // The runnable posts itself again until the scroller finishes, so it advances
                    // one step for each message loop pass.
                    if (!mScroller.isFinished())
                    {
                        mHandler.post(this);
                    }
                }
            }
        }
    }

    /**
     * Encodes a string with all article IDs of this layout, used for tracking
     * @return The article IDs
     */
    private String getArticleIDsForTracking()
    {
        final StringBuilder articleIDs = new StringBuilder();
        int nrOfArticles = mArticles.size();
        for (int i = 0; i < nrOfArticles; i++)
        {
            final ArticleSummary article = mArticles.get(i);
            articleIDs.append(article.getExternalId());
            // The IDs are joined with "_", for example "a_b_c". With no articles the result is an
            // empty string.
            if (i != nrOfArticles - 1)
            {
                articleIDs.append("_");
            }
        }
        return articleIDs.toString();
    }
}
