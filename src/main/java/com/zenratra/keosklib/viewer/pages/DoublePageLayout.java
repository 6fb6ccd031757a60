package com.zenratra.keosklib.viewer.pages;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.LinearLayout;

import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.pages.animation.AnimationSynchronizer;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentLinearLayout;

import java.util.Locale;

/**
 * Creates its subviews - one or two {@link MagazinePageView} objects. These are
 * set up by initializing them with the magazine content.
 *
 * Upon receiving a configuration change, adapts its layout depending on the orientation.
 */
public class DoublePageLayout extends ZoomContentLinearLayout {

    public static final int NO_PAGE = 0;
    public static final int LEFT_PAGE = -1;
    public static final int RIGHT_PAGE = 1;

    private static final String LOG_TAG = DoublePageLayout.class.getSimpleName();

    public enum DoublePageConfiguration{ LEFT_PAGE_ONLY, RIGHT_PAGE_ONLY, TWO_PAGES }

    private MagazinePage mLeftPage;
    private MagazinePage mRightPage;

    private DoublePageConfiguration mDoublePageConfiguration;

    private MagazinePageView mLeftPageView;
    private MagazinePageView mRightPageView;

    private final AnimationSynchronizer mAnimationSynchronizer;
    private boolean mRightPageAnimationHasRun = false;
    private boolean mLeftPageAnimationHasRun = false;

    private boolean mLayoutIsVisible = false;

    private String mLeftPageTimeTrackingID = null;
    private String mRightPageTimeTrackingID = null;

    public DoublePageLayout(Context context) {
        super(context);
        // The context is cast to MagazineContainerInterface throughout this class, so any other
        // context is rejected here rather than failing later on a cast.
        if (!(context instanceof MagazineContainerInterface)){
            throw new RuntimeException("Activity must implement the MagazineContainerInterface.");
        }
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(layoutParams);

        mAnimationSynchronizer = new AnimationSynchronizer();
    }

    /**
     * Set the page to be displayed as the left page.
     * @param page the page
     */
    public void setLeftPage(MagazinePage page){
        mLeftPage = page;
    }

    /**
     * Set the page to be displayed as the right page.
     * @param page the page
     */
    public void setRightPage(MagazinePage page){
        mRightPage = page;
    }

    /**
     * enable visibility state for this page; if disabled, no loading progress will be updated
     * @param layoutIsVisible enables/disables the visibility
     */
    public void setLayoutIsVisible(boolean layoutIsVisible) {
        this.mLayoutIsVisible = layoutIsVisible;
        // Hiding resets the shared progress handler, and showing makes it visible again. Both
        // pages report into this same handler.
        if (!this.mLayoutIsVisible) {
            ((MagazineContainerInterface)getContext()).getLoadProgressHandler().reset();
        } else {
            ((MagazineContainerInterface)getContext()).getLoadProgressHandler().show();
        }
    }

    /**
     * @return the page configuration, i.e. which pages are visible
     */
    public DoublePageConfiguration getDoublePageConfiguration() {
        return mDoublePageConfiguration;
    }

    /**
     * initalize pages with its content; this does not load the pages yet
     */
    public void setUpPages(){
        //create the subviews
        final MagazineContent content = ((MagazineContainerInterface)getContext()).getMagazineContent();

        // One LayoutParams object is shared by both page views. Changing it for one view changes
        // it for the other as well.
        final LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(content.getSettings().getPageWidth(),
                        content.getSettings().getPageHeight());
        // Weight 1 on each child splits extra width evenly between the pages.
        layoutParams.weight = 1;

        if (mLeftPage != null){
            mLeftPageView = new MagazinePageView(getContext());
            mLeftPageView.setPage(mLeftPage);
            mLeftPageView.setLayoutParams(layoutParams);

            // The first argument follows the LEFT_PAGE (-1) and RIGHT_PAGE (1) side constants
            // defined above.
            mLeftPageView.init(-1, content.getSettings().getAnimationType());

            mLeftPageView.setAnimationSynchronizer(mAnimationSynchronizer);
            mAnimationSynchronizer.setLeftObjectsContainer(mLeftPageView.getObjectsContainer());

            mLeftPageView.setListener(new MagazinePageView.MagazinePageViewListener() {
                @Override
                public void onPageObjectLoaded(int objectsLoaded, int totalObjectsToLoad) {
                    // Progress and time tracking update only while the layout is visible. Loads
                    // that finish while hidden leave the tracking event open until unload() stops
                    // it.
                    if (mLayoutIsVisible) {
                        ((MagazineContainerInterface) getContext()).getLoadProgressHandler().updateLeftProgress(objectsLoaded, totalObjectsToLoad);
                        // This uses >= rather than ==, so a page with zero objects (0 >= 0) ends
                        // tracking on its first callback.
                        if (objectsLoaded >= totalObjectsToLoad) {
                            if (mLeftPageTimeTrackingID != null){
                                TrackingManager.getInstance().stopTimeTrackingEvent(mLeftPageTimeTrackingID, false);
                                // The ID is cleared so that later callbacks, or unload(), cannot
                                // stop the same event twice.
                                mLeftPageTimeTrackingID = null;
                            }
                        }

                    }
                }
            });
        }

        if (mRightPage != null){
            mRightPageView = new MagazinePageView(getContext());
            mRightPageView.setPage(mRightPage);
            mRightPageView.setLayoutParams(layoutParams);

            mRightPageView.init(1, content.getSettings().getAnimationType());

            mRightPageView.setAnimationSynchronizer(mAnimationSynchronizer);
            mAnimationSynchronizer.setRightObjectsContainer(mRightPageView.getObjectsContainer());

            mRightPageView.setListener(new MagazinePageView.MagazinePageViewListener() {
                @Override
                public void onPageObjectLoaded(int objectsLoaded, int totalObjectsToLoad) {
                    if (mLayoutIsVisible) {
                        ((MagazineContainerInterface) getContext()).getLoadProgressHandler().updateRightProgress(objectsLoaded, totalObjectsToLoad);
                        if (objectsLoaded >= totalObjectsToLoad) {
                            if (mRightPageTimeTrackingID != null) {
                                TrackingManager.getInstance().stopTimeTrackingEvent(mRightPageTimeTrackingID, false);
                                mRightPageTimeTrackingID = null;
                            }
                        }
                    }
                }
            });
        }

        //layout the pages according to the device orientation
        layoutPages(getContext().getResources().getConfiguration());
    }

    public void load() {
        // A missing page is logged as -1.
        Log.d(LOG_TAG, String.format(Locale.US, "load pages: %d - %d", mLeftPage != null? mLeftPage.getPageNumber() : -1,
                                                                    mRightPage != null? mRightPage.getPageNumber() : -1));
        if (mLeftPageView != null){
            mLeftPageView.load();

            //track time on page
            mLeftPageTimeTrackingID = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE,
                    String.valueOf(mLeftPage.getPageNumber()));
        }
        if (mRightPageView != null){
            mRightPageView.load();

            //track time on page
            mRightPageTimeTrackingID = TrackingManager.getInstance().startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.PAGE,
                    String.valueOf(mRightPage.getPageNumber()));
        }
    }

    public void preload() {
        Log.d(LOG_TAG, String.format(Locale.US, "preload pages: %d - %d", mLeftPage != null? mLeftPage.getPageNumber() : -1,
                mRightPage != null? mRightPage.getPageNumber() : -1));
        if (mLeftPageView != null){
            mLeftPageView.preload();
        }
        if (mRightPageView != null){
            mRightPageView.preload();
        }
    }

    public void unload(){
        Log.d(LOG_TAG, String.format(Locale.US, "unload pages: %d - %d", mLeftPage != null? mLeftPage.getPageNumber() : -1,
                mRightPage != null? mRightPage.getPageNumber() : -1));
        if (mLeftPageView != null){
            mLeftPageView.unload();

            //stop tracking time on page
            if (mLeftPageTimeTrackingID != null) {
                // The true argument marks a stop caused by unloading, as opposed to false when
                // loading completes.
                TrackingManager.getInstance().stopTimeTrackingEvent(mLeftPageTimeTrackingID, true);
                mLeftPageTimeTrackingID = null;
            }
        }
        if (mRightPageView != null){
            mRightPageView.unload();

            //stop tracking time on page
            if (mRightPageTimeTrackingID != null) {
                TrackingManager.getInstance().stopTimeTrackingEvent(mRightPageTimeTrackingID, true);
                mRightPageTimeTrackingID = null;
            }
        }
    }

    public void setBothPagesVisible(boolean visible) {
        setElementsVisible(visible);
    }

    private void setElementsVisible(final boolean visible) {
        // Hiding clears the portrait focus flags so that the next portrait page change shows
        // elements again.
        if (!visible) {
            mRightPageAnimationHasRun = false;
            mLeftPageAnimationHasRun = false;
        }

        if (mLeftPageView != null) {
            mLeftPageView.setElementsVisible(visible);
            if (mLeftPage != null) {
                Log.i("visibility change setElementsVisibleAction", String.format(Locale.US, "left page %d visible: %b",
                        mLeftPage.getPageNumber(), visible));
            }
        }
        if (mRightPageView != null) {
            mRightPageView.setElementsVisible(visible);
            if (mRightPage != null) {
                Log.i("visibility change setElementsVisibleAction", String.format(Locale.US, "right page %d visible: %b",
                        mRightPage.getPageNumber(), visible));
            }
        }
    }

    /**
     * Called from outside: rearrange the pages upon device configuration changes.
     *
     * @param newConfig the new device configuration.
     */
    public void configurationChanged(Configuration newConfig) {
        layoutPages(newConfig);

        setElementsVisible(false);

        // Elements are hidden at once and restored only after a 1000 ms delay. The orientation is
        // checked again inside the task, so visibility follows the orientation at that moment, not
        // the one passed in newConfig.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Util.deviceIsInPortrait(getContext())){
                    setPortraitPageVisibility();
                } else {
                    // Uses the visibility flag as it stands when the delayed task runs, so a
                    // setLayoutIsVisible call made during the one-second wait is honoured.
                    setElementsVisible(mLayoutIsVisible);
                }
            }
        }, 1000);
    }

    private void setPortraitPageVisibility() {
        // Both flags are cleared first so that onPageChangedInPortrait cannot skip the update
        // because of a page that was already marked as shown.
        mRightPageAnimationHasRun = false;
        mLeftPageAnimationHasRun = false;

        if (this.mLayoutIsVisible) {
            // When there is no left view, focus goes to the right page. When both views exist,
            // focus goes to the left page, which is the first page shown after rotating to
            // portrait.
            boolean rightPageIsVisible = (mLeftPageView == null);
            onPageChangedInPortrait(rightPageIsVisible, true);

            ((MagazineContainerInterface) getContext()).getLoadProgressHandler().setRightPageVisible(rightPageIsVisible);
        }
    }

    /**
     * Called from outside: either left or right page was swiped into view, set its animations
     * visible and the other page's animations hidden.
     *
     * @param rightPageToTakeFocus if true, the right page will be set to visible, otherwise the left.
     */
    public void onPageChangedInPortrait(boolean rightPageToTakeFocus, boolean orientationChanged) {
        //set the page now visible to visible
        if (Util.deviceIsInPortrait(getContext()) || (orientationChanged && Util.deviceIsInPortrait(getContext()))) {
            // If the left page is asked for but has no view, control falls through to the
            // right-page branch, so the page that exists takes focus.
            if (!rightPageToTakeFocus && mLeftPageView != null) {
                // set left page to visible or right to invisible if not triggered before
                if (!mLeftPageAnimationHasRun) {
                    if (mLeftPageView != null) {
                        mLeftPageView.setElementsVisible(true);
                        if (mLeftPage != null) {
                            Log.i("visibility change onPageChanged", String.format(Locale.US, "left page %d visible: %b",
                                    mLeftPage.getPageNumber(), true));
                        }
                    }

                    if (mRightPageView != null) {
                        mRightPageView.setElementsVisible(false);
                        if (mRightPage != null) {
                            Log.i("visibility change onPageChanged", String.format(Locale.US, "right page %d visible: %b",
                                    mRightPage.getPageNumber(), false));
                        }
                    }

                    mRightPageAnimationHasRun = false;
                    mLeftPageAnimationHasRun = true;

                    // if left page does not have content, ignore it!
                    if (mLeftPageView == null) {
                        mLeftPageAnimationHasRun = false;
                    }
                }
            } else {
                // set right page to visible or left to invisible if not triggered before
                if (!mRightPageAnimationHasRun) {
                    if (mLeftPageView != null) {
                        mLeftPageView.setElementsVisible(false);
                        if (mLeftPage != null) {
                            Log.i("visibility change onPageChanged", String.format(Locale.US, "left page %d visible: %b",
                                    mLeftPage.getPageNumber(), false));
                        }
                    }
                    if (mRightPageView != null) {
                        mRightPageView.setElementsVisible(true);
                        if (mRightPage != null) {
                            Log.i("visibility change onPageChanged", String.format(Locale.US, "right page %d visible: %b",
                                    mRightPage.getPageNumber(), true));
                        }
                    }

                    mRightPageAnimationHasRun = true;
                    mLeftPageAnimationHasRun = false;

                    // if right page does not have content, ignore it!
                    if (mRightPageView == null) {
                        mRightPageAnimationHasRun = false;
                    }
                }
            }
        }
    }

    /**
     * Called internally only: layout the pages for the device orientation given by the provided
     * configuration. In landscape mode with pages taller than wide, a dummy view is inserted
     * for each missing page.
     *
     * @param newConfig the configuration containing the device orientation.
     */
    private void layoutPages(Configuration newConfig) {

        //clear the view and set the layout according to the pages and orientation
        removeAllViews();

        //get the size of the pages
        int width = ((MagazineContainerInterface) getContext()).getMagazineContent().getSettings().getPageWidth();
        int height = ((MagazineContainerInterface) getContext()).getMagazineContent().getSettings().getPageHeight();

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // Portrait never adds dummy views, so a missing page takes up no space.
                addPages(false);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // Landscape with portrait-shaped pages (width < height) shows the pages side by
                // side. Dummy views keep a single page on its own half, e.g. a lone right page
                // stays on the right.
                if (width < height) {
                    addPages(true);
                } else {
                    addPages(false);
                }
                break;
        }
    }

    /**
     * Called internally only: layout the view with all pages that have been initialized via setUpPages().
     * If the "dummyPage" is set to true a dummy view is introduced for each missing page.
     *
     * @param dummyPage whether to introduce a dummy page for missing page contents.
     */
    private void addPages(boolean dummyPage) {

        final LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(((MagazineContainerInterface) getContext()).getMagazineContent().getSettings().getPageWidth(),
                        ((MagazineContainerInterface) getContext()).getMagazineContent().getSettings().getPageHeight());
        layoutParams.weight = 1;

        if (dummyPage) {
            if (this.mLeftPageView != null) {
                addView(this.mLeftPageView);
            } else {
                View mLeftDummyPageView = new View(getContext());
                mLeftDummyPageView.setLayoutParams(layoutParams);
                addView(mLeftDummyPageView);
            }
            if (this.mRightPageView != null) {
                addView(this.mRightPageView);
            } else {
                View mRightDummyPageView = new View(getContext());
                mRightDummyPageView.setLayoutParams(layoutParams);
                addView(mRightDummyPageView);
            }
        } else {
            if (this.mLeftPageView != null) {
                addView(this.mLeftPageView);
            }
            if (this.mRightPageView != null) {
                addView(this.mRightPageView);
            }
        }

        // If neither view exists, the configuration is not assigned. It keeps its earlier value,
        // which may still be null.
        if (this.mLeftPageView != null && this.mRightPageView != null) {
            this.mDoublePageConfiguration = DoublePageConfiguration.TWO_PAGES;
        } else if (this.mLeftPageView != null) {
            this.mDoublePageConfiguration = DoublePageConfiguration.LEFT_PAGE_ONLY;
        } else if (this.mRightPageView != null) {
            this.mDoublePageConfiguration = DoublePageConfiguration.RIGHT_PAGE_ONLY;
        }
    }
}
