/*
 * Routes touches from the whole container into the one ViewPager child found after inflation. Each
 * gesture is shifted so it starts at the container's center while keeping its relative motion.
 * Pager scrolling triggers a container redraw, because the pages beyond the pager are painted by
 * the container. onPageItemClick centers the tapped page and flips the previously tapped
 * ViewFlipper back to its first child. It then flips the tapped flipper to the child holding the
 * coverflow_detailes view and remembers it in mOpenFlipper for the next tap.
 */
package com.zenratra.keosklib.cover.coverflow;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.zenratra.keosklib.R;

/**
 * Holds the cover flow ViewPager, which is narrower than this container: the neighbouring covers
 * stay visible beside it, and touches anywhere in the container move the pager. A tapped cover
 * turns over to its details; the cover turned over before turns back.
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {

    private static final long FLIP_DURATION = 400;

    /**
     * The first ViewPager child, or null if the layout has none; in that case touches fall back to
     * FrameLayout handling.
     */
    private ViewPager mPager;
    /**
     * Container center, updated on every size change; it is the point where every gesture starts.
     */
    private final Point mCenter = new Point();
    /**
     * Where the current gesture's ACTION_DOWN landed, in container coordinates.
     */
    private final Point mInitialTouch = new Point();
    /**
     * Flipper of the last tapped cover. It may still show its details, and is turned back on the
     * next tap on another cover.
     */
    private ViewFlipper mOpenFlipper;

    public PagerContainer(Context context) {
        super(context);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // the neighbouring pages are drawn outside of the pager's bounds
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ViewPager) {
                mPager = (ViewPager) getChildAt(i);
                // Only the first pager is used; break keeps later ones from replacing it.
                mPager.setOnPageChangeListener(this);
                break;
            }
        }
    }

    public ViewPager getViewPager() {
        return mPager;
    }

    /**
     * Centers the tapped cover and turns it over to the child holding its details.
     */
    public void onPageItemClick(ViewFlipper viewFlipper, int position) {
        if (mPager != null && mPager.getCurrentItem() != position) {
            mPager.setCurrentItem(position, true);
        }
        // Only a different flipper that is not on child 0 is closed, so tapping the same cover
        // again leaves it open.
        if (mOpenFlipper != null && mOpenFlipper != viewFlipper && mOpenFlipper.getDisplayedChild() != 0) {
            // Set to the last child so the flip wraps to child 0: with 3 children, child 2 is set
            // and the flip shows child 0.
            mOpenFlipper.setDisplayedChild(mOpenFlipper.getChildCount() - 1);
            AnimationFactory.flipTransition(mOpenFlipper, AnimationFactory.FlipDirection.LEFT_RIGHT, FLIP_DURATION);
        }
        int detailsChild = getDetailsChildIndex(viewFlipper);
        // Details must lie beyond child 0, because flipTransition shows the child after the one
        // set here.
        if (detailsChild > 0 && viewFlipper.getDisplayedChild() != detailsChild) {
            // Set one child before the details so the flip lands on them: with details at index 2,
            // child 1 is set and child 2 turns in.
            viewFlipper.setDisplayedChild(detailsChild - 1);
            AnimationFactory.flipTransition(viewFlipper, AnimationFactory.FlipDirection.RIGHT_LEFT, FLIP_DURATION);
        }
        // Remembered even when nothing flipped, for example when the flipper has no details.
        mOpenFlipper = viewFlipper;
    }

    // the index of the flipper child holding the details view, -1 if there is none
    private static int getDetailsChildIndex(ViewFlipper viewFlipper) {
        // findViewById can return a view nested anywhere below the flipper, so the loop climbs to
        // the flipper's direct child that holds it.
        View view = viewFlipper.findViewById(R.id.coverflow_detailes);
        while (view != null) {
            ViewParent parent = view.getParent();
            if (parent == viewFlipper) {
                return viewFlipper.indexOfChild(view);
            }
            // A parent that is not a View, such as the view root, ends the climb with -1.
            view = parent instanceof View ? (View) parent : null;
        }
        return -1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Integer halves: a width of 801 px gives x = 400.
        mCenter.x = w / 2;
        mCenter.y = h / 2;
    }

    /**
     * Touches outside of the pager are moved into it, relative to where the gesture started.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mPager == null) {
            return super.onTouchEvent(ev);
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            mInitialTouch.x = (int) ev.getX();
            mInitialTouch.y = (int) ev.getY();
        }
        // The shift makes the gesture start at the center and keeps its deltas. A down at (50,200)
        // with center (400,200) gives an offset of (350,0), so a move to (80,200) is delivered at
        // (430,200).
        ev.offsetLocation(mCenter.x - mInitialTouch.x, mCenter.y - mInitialTouch.y);
        // The pager's result is returned, so the container consumes the gesture exactly when the
        // pager does.
        return mPager.dispatchTouchEvent(ev);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // the pages outside of the pager's bounds are only redrawn with the container
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
