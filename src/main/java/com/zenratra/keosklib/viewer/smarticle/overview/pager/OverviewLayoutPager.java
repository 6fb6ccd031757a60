package com.zenratra.keosklib.viewer.smarticle.overview.pager;

import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

/**
 * Turns horizontal gestures from the scroll view into page changes and keeps a window of pages
 * around mIndex loaded through the adapter: neighbours at distance 1 are loaded and added,
 * distance 2 only preloaded, and anything beyond distance 2 is removed and unloaded.
 */
public class OverviewLayoutPager implements OverviewLayoutScrollView.ScrollListener {

    private final static String LOG_TAG = OverviewLayoutPager.class.getSimpleName();

    // ***************
    // Public Classes
    // ***************

    /**
     * Adapter to be implemented by the caller to set up the pager functionality.
     * For example, in case of smarticle/asset pages in a magazine.
     * Initially 3 Views with page indexes 0, 1 and 2 will be created.
     * The "getCurrentIndex" function function is used to detect which View must be kept
     * (e.g. the asset page currently visible to the user). The caller code can use this information to avoid
     * unloading this view.
     */
    public interface OverviewLayoutPagerAdapter {
        /**
         * Get count of pages to be handled by the pager
         */
        int getCount();

        /**
         * Preload the given layout: This can mean that the layout's background image(s) is already downloaded,
         * but no allocated layout data is created so far.
         * @param index
         */
        void preloadLayout(int index);

        /**
         * Load the given layout. Allocate it's data.
         * @param index
         */
        void loadLayout(int index);

        /**
         * Add loaded layout to the displayed view
         * @param index
         * @param moveBehind
         */
        void addLayoutToView(int index, boolean moveBehind);

        /**
         * Check if layout with the given index is already loaded
         * @param index
         */
        boolean isLayoutLoaded(int index);

        /**
         * Layout scrolls visible
         * @param index
         */
        void scrollLayout(int index, float scrollX);

        /**
         * Move layout behind the currently visible layout
         * @param visibleIndex
         * @param index
         */
        void moveLayoutBehindVisibleLayout(int visibleIndex, int index);

        /**
         * Hide active layout
         * @param index
         * @param direction
         * @param animated
         * @param animListener
         */
        void hideLayout(int index, PagerScrollDirection direction, boolean animated, OverviewLayoutAnimationListener animListener);

        /**
         * Reveal active layout
         * @param index
         * @param animated
         * @param animListener
         */
        void revealLayout(int index, boolean animated, OverviewLayoutAnimationListener animListener);

        /**
         * Reposition active layout
         * @param index
         */
        void repositionLayout(int index);

        /**
         * Unload layout with the given index
         * @param index
         */
        void unloadLayout(int index);

        /**
         * Remove unloaded layout's view from rootview
         * @param index
         */
        void removeLayoutFromView(int index);

        void leftBoundaryReached();

        void rightBoundaryReached();
    }

    public enum PagerScrollDirection {LEFT, RIGHT}

    public interface OverviewLayoutAnimationListener {
        void onAnimationStarted();
        void onAnimationFinished();
    }

    // No-op adapter until the caller sets one
    private OverviewLayoutPagerAdapter mAdapter = new OverviewLayoutPagerAdapter() {
        @Override
        public void unloadLayout(int index) {
        }

        @Override
        public void revealLayout(int index, boolean animated, OverviewLayoutAnimationListener animListener) {
        }

        @Override
        public void repositionLayout(int index) {
        }

        @Override
        public void preloadLayout(int index) {
        }

        @Override
        public void loadLayout(int index) {
        }

        @Override
        public void hideLayout(int index, PagerScrollDirection direction, boolean animated, OverviewLayoutAnimationListener animListener) {
        }

        @Override
        public void scrollLayout(int index, float scrollX) {
        }

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public void addLayoutToView(int index, boolean moveBehind) {
        }

        @Override
        public void removeLayoutFromView(int index) {
        }

        @Override
        public boolean isLayoutLoaded(int index) {
            return false;
        }

        @Override
        public void moveLayoutBehindVisibleLayout(int visibleIndex, int index) {
        }

        @Override
        public void leftBoundaryReached() {
        }

        @Override
        public void rightBoundaryReached() {
        }
    };


    // ***************
    // Constants
    // ***************
    private static final int PAGING_THRESHOLD = Util.dpToPx(50);


    // ***************
    // members
    // ***************
    private int mIndex;     // internally to the pager the index of the currently visible layout starting by 0 for first page

    public OverviewLayoutPagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setAdapter(OverviewLayoutPagerAdapter adapter) {
        mAdapter = adapter;
    }

    public int getCurrentIndex() {
        return mIndex;
    }

    public void init() {
        // With a count of zero nothing is loaded and mIndex keeps its previous value.
        if (mAdapter.getCount() > 0) {
            mIndex = 0;
            // load Layout #1
            mAdapter.preloadLayout(mIndex);
            mAdapter.loadLayout(mIndex);
            mAdapter.addLayoutToView(mIndex, false);
            mAdapter.revealLayout(mIndex, true, null);
            // load Layout #2 and #3
            loadNeighbours();
        }
    }

    public void reload() {
        init();
    }
    //--------
    // Events
    //--------
    @Override
    public boolean canScroll() {
        return true;
    }


    @Override
    public void onScroll(float distanceX) {
        mAdapter.scrollLayout(mIndex, distanceX);
    }

    @Override
    public void onScrollFinished(float scrollX, com.zenratra.keosklib.viewer.smarticle.overview.pager.OverviewLayoutScrollView.ScrollDirection direction) {
        // scrollX is the total finger travel since touch down, positive when dragging right.
        // Paging needs more than PAGING_THRESHOLD and a last movement in the same sense; otherwise
        // the page snaps back.
        if (scrollX > PAGING_THRESHOLD) {
            if (direction == OverviewLayoutScrollView.ScrollDirection.LEFT) {
                pageLeft();
            } else {
                mAdapter.repositionLayout(mIndex);
            }
        } else if (scrollX < -PAGING_THRESHOLD) {
            if (direction == OverviewLayoutScrollView.ScrollDirection.RIGHT) {
                pageRight();
            } else {
                mAdapter.repositionLayout(mIndex);
            }
        } else {
            mAdapter.repositionLayout(mIndex);
        }
    }

    @Override
    public void onFling(OverviewLayoutScrollView.ScrollDirection direction) {
        // A fling pages even when the drag distance stays below PAGING_THRESHOLD.
        if (direction == OverviewLayoutScrollView.ScrollDirection.LEFT) {
            pageLeft();
        } else {
            pageRight();
        }
    }

    /**
     * Out of range indexes and the current index are ignored. The target is loaded and added
     * behind before changePage, which always uses LEFT as the hide direction whatever the target's
     * position.
     */
    public void jumpToPage(int pageIndex, boolean withAnimation) {
        if (pageIndex >= 0 && pageIndex < mAdapter.getCount()) {
            if (mIndex != pageIndex) {
                mAdapter.preloadLayout(pageIndex);
                mAdapter.loadLayout(pageIndex);
                mAdapter.addLayoutToView(pageIndex, true);
                changePage(pageIndex, PagerScrollDirection.LEFT, withAnimation);
            }
        }
    }

    private void pageLeft() {
        int leftIndex = mIndex - 1;
        // A neighbour that is not loaded yet makes the swipe snap back instead of paging.
        if (leftIndex >= 0 && mAdapter.isLayoutLoaded(leftIndex)) {
            changePage(leftIndex, PagerScrollDirection.LEFT, true);
        } else {
            mAdapter.repositionLayout(mIndex);
            if (leftIndex < 0) {
                mAdapter.leftBoundaryReached();
            }
        }
    }

    private void pageRight() {
        int rightIndex = mIndex + 1;
        if (rightIndex < mAdapter.getCount() && mAdapter.isLayoutLoaded(rightIndex)) {
            changePage(rightIndex, PagerScrollDirection.RIGHT, true);
        } else {
            mAdapter.repositionLayout(mIndex);
            // Equality holds only when already on the last page, so a snap back for an unloaded
            // right neighbour does not report the boundary.
            if (rightIndex == mAdapter.getCount()) {
                mAdapter.rightBoundaryReached();
            }
        }
    }
    private void changePage(final int nextIndex, PagerScrollDirection direction, boolean animated) {
        // The next layout is placed behind the visible one before mIndex changes, so the hide
        // animation uncovers it.
        mAdapter.moveLayoutBehindVisibleLayout(mIndex, nextIndex);
        final int prevIndex = mIndex;
        // mIndex is updated before the adapter calls, so callers asking for the current index
        // during hide or reveal already get the new page.
        mIndex = nextIndex;

        if (animated) {
            mAdapter.hideLayout(prevIndex, direction, true, new OverviewLayoutAnimationListener() {
                @Override
                public void onAnimationStarted() {
                    Log.d(LOG_TAG, "hide started :" + prevIndex);
                }
                @Override
                public void onAnimationFinished() {
                    Log.d(LOG_TAG, "hide finished: " + nextIndex);
                }
            });
            mAdapter.revealLayout(nextIndex, true, new OverviewLayoutAnimationListener() {
                @Override
                public void onAnimationStarted() {
                    Log.d(LOG_TAG, "reveal started :" + nextIndex);
                }
                @Override
                public void onAnimationFinished() {
                    Log.d(LOG_TAG, "reveal finished: " + nextIndex);
                }
            });
            // Called right after the animations are started, not from their finish callbacks; the
            // listeners only log.
            pageChangeAnimationsFinished();
        } else {
            mAdapter.hideLayout(prevIndex, direction, false, null);
            mAdapter.revealLayout(nextIndex, false, null);
            pageChangeAnimationsFinished();
        }
    }

    private void pageChangeAnimationsFinished() {
        Log.d(LOG_TAG, "page change animations finished");
        loadNeighbours();
        unloadPages();
    }

    private void loadNeighbours() {
        // maxIndex is the page count, so valid indexes are below it.
        int maxIndex = mAdapter.getCount();
        if (mIndex - 1 >= 0) {
            mAdapter.preloadLayout(mIndex - 1);
            mAdapter.loadLayout(mIndex - 1);
            mAdapter.addLayoutToView( mIndex - 1, true);
        }
        if (mIndex + 1 < maxIndex) {
            mAdapter.preloadLayout(mIndex + 1);
            mAdapter.loadLayout(mIndex + 1);
            mAdapter.addLayoutToView(mIndex + 1, true);
        }
        if (mIndex - 2 >= 0) {
            mAdapter.preloadLayout(mIndex - 2); // Preload previous previous page
        }
        if (mIndex + 2 < maxIndex) {
            mAdapter.preloadLayout(mIndex + 2); // Preload next next page
        }
    }

    private void unloadPages() {
        // For mIndex 5 this unloads every page below 3 and above 7; the loop calls the adapter for
        // all pages every time, including ones that were never loaded.
        for (int index = 0; index < mAdapter.getCount(); index++) {
            // All pages outside mIndex-2..mIndex+2 will be unloaded to free unnessesary resources
            if (index < mIndex - 2 || index > mIndex + 2) {
                mAdapter.removeLayoutFromView( index);
                mAdapter.unloadLayout( index);
            }
        }
    }
}
