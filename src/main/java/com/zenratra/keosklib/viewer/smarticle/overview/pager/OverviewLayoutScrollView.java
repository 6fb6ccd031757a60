package com.zenratra.keosklib.viewer.smarticle.overview.pager;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Custom scroll view for the overview pager.
 * Only horizontal scrolling is supported. //TODO Scrolling in vertical direction should be caught by underlying pager view
 */
public class OverviewLayoutScrollView extends FrameLayout {
    /**
     * Reports horizontal drags, their end, and flings to a ScrollListener; a confirmed single tap
     * is redispatched so that children receive it exactly once.
     */
    private static final String LOG_TAG = OverviewLayoutScrollView.class.getSimpleName();
    private static final boolean DEBUG = false;

    // ***************
    // Public Classes
    // ***************
    public enum ScrollDirection {LEFT, RIGHT}

    public interface ScrollListener {
        boolean canScroll();
        void onScroll(float distanceX);
        void onScrollFinished(float distanceX, ScrollDirection direction);
        void onFling(ScrollDirection direction);
    }

    // ***************
    // Private Gesture Listener
    // ***************
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        // Prevent double tap
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Makes the next onInterceptTouchEvent let this event through to the children.
            mSingleTapConfirmed = true;
            dispatchTouchEvent(event);
            return true;
        }

        // End double tap prevention

        @Override
        public boolean onDown(MotionEvent event) {
            // Each gesture starts counting distance from zero, so onScrollFinished gets the drag
            // length of this gesture only.
            mScrollX = 0;
            mPrevDistanceX = 0;
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        public float mPrevDistanceX;
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mListener.canScroll()) {
                // Use two independent distance values to decide if user has scrolled left or right.
                // This is because: The distance value is first negative, but grows over time while scrolling.
                if (mPrevDistanceX < distanceX) {
                    mScrollDirection = ScrollDirection.LEFT;
                } else {
                    mScrollDirection = ScrollDirection.RIGHT;
                }
                mPrevDistanceX = distanceX;

                // Subtracting gives a total that is positive when the finger moved right since
                // touch down.
                mScrollX = mScrollX - distanceX;
                mIsScrolling = true;

                mListener.onScroll(mScrollX);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (mListener.canScroll()) {
                // Positive velocityX is a fling toward the right, reported as LEFT, the same
                // naming as a rightward drag in onScroll.
                if (velocityX > 0) {
                    mScrollDirection = ScrollDirection.LEFT;
                } else {
                    mScrollDirection = ScrollDirection.RIGHT;
                }
                mIsFling = true;
            }
            return true;
        }
    }

    // ***************
    // Touch Listener (for touches on the currently visible page)
    // ***************
    private class TouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The detector runs first so that mIsFling and mIsScrolling are set for this
            // ACTION_UP.
            mGestureDetector.onTouchEvent(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // A fling takes priority over a plain scroll end; both flags are cleared on
                    // every up.
                    if (mIsFling) {
                        mListener.onFling(mScrollDirection);
                    } else if (mIsScrolling) {
                        mListener.onScrollFinished(mScrollX, mScrollDirection);
                    }
                    mIsFling = false;
                    mIsScrolling = false;
                    break;
                // A cancelled gesture leaves mIsFling and mIsScrolling set until the next
                // ACTION_UP.
                case MotionEvent.ACTION_CANCEL:
                    break;
            }
            return true;
        }
    }

    // ***************
    // Members
    // ***************
    private GestureDetector mGestureDetector = null;
    private ScrollListener mListener;
    private boolean mSingleTapConfirmed = false; // Used to prevent double tap events from touches into the pager
    private boolean mIsScrolling = false;
    private boolean mIsFling = false;
    private float mScrollX = 0;

    private ScrollDirection mScrollDirection;


    /**
     * Setup custom pager frame layout.
     * @param ctx The current Context or Activity that this view is attached to.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public OverviewLayoutScrollView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        // Create the gesture detector, set the touch listener of this element for swipe handling
        setOnTouchListener(new TouchListener());
        mGestureDetector = new GestureDetector(ctx,new GestureListener());
        mGestureDetector.setIsLongpressEnabled(false);

        // No-op listener so touches before setListener do not fail.
        mListener = new ScrollListener() {
            @Override
            public boolean canScroll() {
                return true;
            }
            @Override
            public void onScroll(float distanceX) {
            }
            @Override
            public void onScrollFinished(float distanceX, ScrollDirection direction) {
            }
            @Override
            public void onFling(ScrollDirection direction) {
            }
        };
    }

    public ScrollListener getListener() {
        return mListener;
    }

    public void setListener(ScrollListener listener) {
        mListener = listener;
    }
    /**
     * Bring the given child view to the back of z-order
     * @param visibleView the child view to move
     */
    public void moveChildToBack(View visibleView) {
        // Repeatedly brings children to the front so the given view ends at index 0, the back of
        // the z-order, while the others keep their relative order.
        int lastIndex = getChildCount() - 1;
        int visibleViewIndex = indexOfChild(visibleView);
        if (visibleViewIndex >= 0) {
            for (int i = 0; i < visibleViewIndex; i++) {
                bringChildToFront(getChildAt(0));
                printChildren();
            }
            // The given view sits at index 0 after the first loop, so index 1 is always the next
            // child to cycle.
            for (int i = 0; i < lastIndex - visibleViewIndex; i++) {
                bringChildToFront(getChildAt(1));
                printChildren();
            }
        }
    }

    public void printChildren() {
    }

    /**
     * Prevent double tap behavior by intercepting one of the 2 touch events
     * @param event
     * @return
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true steals every event from the children except the one right after a
        // confirmed single tap.
        super.onInterceptTouchEvent(event);
        boolean wasSimpleTap = mSingleTapConfirmed;
        mSingleTapConfirmed = false;
        return !wasSimpleTap;
    }
}
