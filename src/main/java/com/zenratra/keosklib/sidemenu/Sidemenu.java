/*
 * Lays out a full-size content view over a menu view and moves both by one value, the open
 * fraction from 0 to 1. Every path changes it through setOpenFraction: animateTo serves openMenu,
 * closeMenu and toggleMenu, and dragTo serves touch drags. applyOpenFraction turns the fraction
 * into translations and menu visibility and is rerun after each layout. onInterceptTouchEvent
 * decides whether a gesture belongs to the menu; it then continues in onTouchEvent, or in
 * onSliderTouchEvent for the phone slider handle, and every drag ends in endDrag, which animates
 * to fully open or closed.
 */
package com.zenratra.keosklib.sidemenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds the menu (behind view) and the content (above view) on top of it. Opening the menu slides
 * the content aside by the behind offset, so the menu behind it shows. The content can be dragged
 * open from the drag area (the corner set by setMenuDragSize, or else the edge on the menu side),
 * dragged or tapped closed while the menu is open, and on phones the menu's slider handle drags the
 * menu closed through the behind view.
 */
public class Sidemenu extends ViewGroup {

    /**
     * Duration in milliseconds for the full way; shorter moves get a share of it in animateTo.
     */
    private static final int ANIMATION_DURATION = 250;
    private static final int EDGE_DRAG_MARGIN_DP = 24;
    private static final int MIN_FLING_VELOCITY_DP = 400;

    private final AboveView mAboveView;
    private final BehindView mBehindView;
    private ScrollAboveView mActivityScrollListener;

    private boolean mMenuOnRight = false;
    /**
     * 0 or less means the menu takes the full width; see getMenuWidth.
     */
    private int mBehindOffset = 0;
    private float mBehindScrollScale = 0f;
    /**
     * Zero in either dimension means there is no corner area, and the edge strip is used instead.
     */
    private final Point mMenuDragSize = new Point();
    private boolean mIsPhone = false;
    private boolean mDragEnabled = true;

    /** 0 = menu closed, 1 = menu fully open. */
    private float mOpenFraction = 0f;
    /**
     * The target state rather than the shown one: it is set as soon as an animation starts and
     * during drags, so it can be true while mOpenFraction is still changing.
     */
    private boolean mMenuOpen = false;
    /**
     * The running open or close animation, or null; a new animation or a drag cancels it first.
     */
    private ValueAnimator mAnimator;

    private final int mTouchSlop;
    private final int mEdgeDragMargin;
    private final int mMinFlingVelocity;
    private VelocityTracker mVelocityTracker;
    private float mInitialX;
    private float mInitialY;
    /**
     * The gesture began in the drag area of the closed menu and may become a drag once it passes
     * the slop.
     */
    private boolean mMayDrag;
    /**
     * The gesture began on the visible content while the menu was open; such a gesture is always
     * taken over, to drag or tap the menu closed.
     */
    private boolean mTouchOnOpenContent;
    /**
     * True from startDrag until endDrag; unlike the two flags above, stopTracking leaves it
     * unchanged.
     */
    private boolean mDragging;
    private float mDragStartX;
    /**
     * Open fraction when the drag began, so a drag continues from wherever an interrupted
     * animation left off.
     */
    private float mDragStartFraction;

    public Sidemenu(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Converted from dp with rounding; for example, 24 dp at density 2.0 is 48.5, cast to 48
        // px.
        mEdgeDragMargin = (int) (EDGE_DRAG_MARGIN_DP * density + 0.5f);
        mMinFlingVelocity = (int) (MIN_FLING_VELOCITY_DP * density + 0.5f);

        mBehindView = new BehindView(context);
        mAboveView = new AboveView(context);
        // Added first so it is drawn below the content; it stays invisible until the menu starts
        // to open.
        addView(mBehindView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAboveView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mBehindView.setVisibility(View.INVISIBLE);
    }

    public AboveView getAboveView() {
        return mAboveView;
    }

    public BehindView getBehindView() {
        return mBehindView;
    }

    public void setContent(View content, ViewGroup.LayoutParams params) {
        // Holds one content view at a time: the previous one is removed.
        mAboveView.removeAllViews();
        mAboveView.addView(content, params);
    }

    public void setMenu(View menu) {
        mBehindView.removeAllViews();
        mBehindView.addView(menu, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The listener hears every change of the content's slide position (drag, open, close).
     */
    public void setActivityScrollListener(ScrollAboveView listener) {
        mActivityScrollListener = listener;
    }

    public void setMenuOnRight(boolean menuOnRight) {
        if (mMenuOnRight != menuOnRight) {
            mMenuOnRight = menuOnRight;
            requestLayout();
        }
    }

    /**
     * How far the content slides when the menu is open, which is also the menu's width.
     */
    public void setBehindOffset(int offset) {
        if (mBehindOffset != offset) {
            mBehindOffset = offset;
            requestLayout();
        }
    }

    /**
     * How much the menu moves along with the content: 0 keeps it still, 1 moves it with the content.
     */
    public void setBehindScrollScale(float scale) {
        mBehindScrollScale = scale;
        // Applied at once, so a change shows even while the menu is open.
        applyOpenFraction();
    }

    public void setMenuDragSize(int width, int height) {
        // No relayout is needed, because isInDragArea reads the size only when a touch begins.
        mMenuDragSize.set(width, height);
    }

    /**
     * The same Point each time, so a holder sees later changes of the size.
     */
    public Point getMenuDragSize() {
        return mMenuDragSize;
    }

    /**
     * On phones the menu's slider handle drags the menu (see BehindView.setMenuSliderTouched).
     */
    public void setPhone(boolean isPhone) {
        mIsPhone = isPhone;
    }

    /**
     * Turns dragging the content open on or off; opening and closing from code always works.
     */
    public void setDragEnabled(boolean dragEnabled) {
        mDragEnabled = dragEnabled;
    }

    public boolean isMenuOpen() {
        return mMenuOpen;
    }

    public void openMenu() {
        animateTo(1f);
    }

    public void closeMenu() {
        animateTo(0f);
    }

    public void toggleMenu() {
        if (mMenuOpen) {
            closeMenu();
        } else {
            openMenu();
        }
    }

    /**
     * Uses the same width rule as onMeasure. Example: width 1080 with offset 800 gives 800, and
     * offset 1200 gives 1080; before the first layout, at width 0, the offset is returned
     * unchanged.
     */
    private int getMenuWidth() {
        int width = getWidth();
        if (mBehindOffset <= 0) {
            return width;
        }
        return width > 0 ? Math.min(mBehindOffset, width) : mBehindOffset;
    }

    /** +1 when the content slides to the right to open (menu on the left), -1 otherwise. */
    private int getOpenDirection() {
        return mMenuOnRight ? -1 : 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);

        // The menu gets the offset as its width, capped at this view's width, or the full width
        // when no offset is set.
        int menuWidth = mBehindOffset > 0 ? Math.min(mBehindOffset, width) : width;
        mAboveView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        mBehindView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int menuWidth = mBehindView.getMeasuredWidth();
        mAboveView.layout(0, 0, width, height);
        // Pins the menu to the side it opens from; the content always covers the whole view and
        // moves only by translation.
        int behindLeft = mMenuOnRight ? width - menuWidth : 0;
        mBehindView.layout(behindLeft, 0, behindLeft + menuWidth, height);
        // Rerun because the width may have changed, and translations do not adjust to layout by
        // themselves.
        applyOpenFraction();
    }

    private void setOpenFraction(float fraction) {
        fraction = Math.max(0f, Math.min(1f, fraction));
        // Acts only on a change, so the listener is not called for repeated values, such as a drag
        // held past either end.
        if (fraction != mOpenFraction) {
            mOpenFraction = fraction;
            applyOpenFraction();
            if (mActivityScrollListener != null) {
                mActivityScrollListener.onScrollChanged();
            }
        }
    }

    private void applyOpenFraction() {
        int menuWidth = getMenuWidth();
        // Example with the menu on the left, width 800, scale 0.5 and fraction 0.5: the content
        // moves +400 and the menu moves (400 - 800) * 0.5 = -200; at fraction 1 the menu sits at
        // 0. With the menu on the right both signs flip.
        float shift = mOpenFraction * menuWidth;
        mAboveView.setTranslationX(getOpenDirection() * shift);
        mBehindView.setTranslationX(getOpenDirection() * (shift - menuWidth) * mBehindScrollScale);
        // Hidden at 0, so the menu is not drawn while it is closed.
        mBehindView.setVisibility(mOpenFraction > 0f ? View.VISIBLE : View.INVISIBLE);
    }

    private void animateTo(float target) {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        // Set before the early returns, so a toggle in the middle of an animation reverses it.
        mMenuOpen = target > 0f;
        if (mOpenFraction == target) {
            return;
        }
        // Before layout, or while detached, there is nothing to animate, so the fraction jumps
        // straight to the target.
        if (getWidth() == 0 || getWindowToken() == null) {
            setOpenFraction(target);
            return;
        }
        final float end = target;
        mAnimator = ValueAnimator.ofFloat(mOpenFraction, end);
        // Scaled by the distance left; for example, going from 0.4 to 1 takes 0.6 * 250 = 150 ms.
        mAnimator.setDuration((long) (ANIMATION_DURATION * Math.abs(end - mOpenFraction)));
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOpenFraction((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            // A cancelled animator still gets onAnimationEnd; this flag stops it from snapping to
            // its target and from clearing mAnimator, which may already hold the animation that
            // replaced it.
            private boolean mCancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled) {
                    setOpenFraction(end);
                    mAnimator = null;
                }
            }
        });
        mAnimator.start();
    }

    /*
     * Dragging. All positions are in this view's coordinates.
     */

    private boolean isInDragArea(float x, float y) {
        int width = getWidth();
        // With a drag size set, only the bottom corner on the menu side counts; otherwise a strip
        // of mEdgeDragMargin along that edge counts, for example 48 px at density 2.
        if (mMenuDragSize.x > 0 && mMenuDragSize.y > 0) {
            boolean inColumn = mMenuOnRight ? x > width - mMenuDragSize.x : x < mMenuDragSize.x;
            return inColumn && y > getHeight() - mMenuDragSize.y;
        }
        return mMenuOnRight ? x > width - mEdgeDragMargin : x < mEdgeDragMargin;
    }

    private boolean isOnContent(float x) {
        // Adds the translation because the content's layout position stays at 0 while it slides.
        float left = mAboveView.getLeft() + mAboveView.getTranslationX();
        return x >= left && x < left + mAboveView.getWidth();
    }

    private void trackMovement(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
            mVelocityTracker.clear();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void stopTracking() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mMayDrag = false;
        // mDragging is left as it is; endDrag or the next ACTION_DOWN clears it.
        mTouchOnOpenContent = false;
    }

    private void startDrag(float x) {
        // Stops a running animation so it does not fight the finger.
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
        mDragging = true;
        mDragStartX = x;
        mDragStartFraction = mOpenFraction;
        if (getParent() != null) {
            // Keeps scrolling parents from taking the gesture over once the drag has begun.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void dragTo(float x) {
        int menuWidth = getMenuWidth();
        if (menuWidth <= 0) {
            return;
        }
        // Example with width 800 and the menu on the left: dragging from x 10 to x 410, starting
        // at fraction 0, gives 0.5. With the menu on the right, moving 400 px left gives (-400 *
        // -1) / 800 = 0.5 as well.
        float fraction = mDragStartFraction + (x - mDragStartX) * getOpenDirection() / menuWidth;
        fraction = Math.max(0f, Math.min(1f, fraction));
        // Marks the menu as open as soon as any part of it shows.
        mMenuOpen = fraction > 0f;
        setOpenFraction(fraction);
    }

    private void endDrag() {
        mDragging = false;
        float velocity = 0f;
        if (mVelocityTracker != null) {
            // Measured in pixels per second and signed so that a positive value means toward
            // opening.
            mVelocityTracker.computeCurrentVelocity(1000);
            velocity = mVelocityTracker.getXVelocity() * getOpenDirection();
        }
        // A fast fling decides regardless of position; otherwise the nearer end wins. Example at
        // density 2: the threshold is 800 px/s, and a slow release at fraction 0.6 opens the menu.
        if (velocity > mMinFlingVelocity) {
            openMenu();
        } else if (velocity < -mMinFlingVelocity) {
            closeMenu();
        } else if (mOpenFraction >= 0.5f) {
            openMenu();
        } else {
            closeMenu();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Each gesture starts with fresh tracking and no drag.
            stopTracking();
            mDragging = false;
            mInitialX = x;
            mInitialY = y;
            if (mMenuOpen || mOpenFraction > 0f) {
                // While the menu is open the visible part of the content only closes it.
                if (isOnContent(x)) {
                    // Intercepted on DOWN, so the content's children never get this gesture;
                    // touches on the visible menu return false and reach the menu.
                    mTouchOnOpenContent = true;
                    trackMovement(ev);
                    return true;
                }
                return false;
            }
            // Dragging open needs both the drag switch and the drag area, while the close path
            // above ignores mDragEnabled.
            mMayDrag = mDragEnabled && isInDragArea(x, y);
            if (mMayDrag) {
                // Not intercepted yet, so a tap in the drag area still reaches the content.
                trackMovement(ev);
            }
            return false;
        case MotionEvent.ACTION_MOVE:
            if (mMayDrag) {
                trackMovement(ev);
                float dx = x - mInitialX;
                // Taken over only once the move passes the slop, is more horizontal than vertical,
                // and points toward opening; a swipe the other way or a vertical scroll stays with
                // the content.
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(y - mInitialY) && dx * getOpenDirection() > 0) {
                    startDrag(x);
                    return true;
                }
            }
            return false;
        default:
            // UP, CANCEL and pointer events end the tracking unless a drag is running.
            if (!mDragging) {
                stopTracking();
            }
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            // Claims the gesture only when the intercept step marked it. This also covers a
            // drag-area DOWN that no child consumed, after which the moves come straight here.
            return mTouchOnOpenContent || mMayDrag;
        case MotionEvent.ACTION_MOVE:
            if (!mDragging && !mTouchOnOpenContent && !mMayDrag) {
                return false;
            }
            trackMovement(ev);
            if (!mDragging) {
                float dx = x - mInitialX;
                // Gestures on the open content drag in either direction once past the slop.
                // Drag-area gestures drag only toward opening, and here without the
                // horizontal-versus-vertical check.
                if (Math.abs(dx) > mTouchSlop && (mTouchOnOpenContent || dx * getOpenDirection() > 0)) {
                    startDrag(x);
                }
            }
            if (mDragging) {
                dragTo(x);
            }
            return true;
        case MotionEvent.ACTION_UP:
            trackMovement(ev);
            if (mDragging) {
                endDrag();
            } else if (mTouchOnOpenContent) {
                closeMenu();
            }
            stopTracking();
            return true;
        case MotionEvent.ACTION_CANCEL:
            // A cancelled drag still settles to open or closed.
            if (mDragging) {
                endDrag();
            }
            stopTracking();
            return true;
        default:
            return true;
        }
    }

    /**
     * Drags the menu by the phone slider handle; the event is already in this view's coordinates.
     */
    private void onSliderTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            trackMovement(ev);
            // The first move starts the drag at once, without the slop, because the handle sets
            // its flag only once it is dragged.
            if (!mDragging) {
                startDrag(x);
            } else {
                dragTo(x);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            trackMovement(ev);
            if (mDragging) {
                endDrag();
            }
            stopTracking();
            break;
        default:
            break;
        }
    }

    /**
     * The content container. It slides aside to show the menu behind it.
     */
    public class AboveView extends FrameLayout {

        public AboveView(Context context) {
            super(context);
        }

        /**
         * True while the menu is open or opening, including while it is dragged partly open.
         */
        public boolean isMenuOpen() {
            return mMenuOpen;
        }
    }

    /**
     * The menu container behind the content.
     */
    public class BehindView extends FrameLayout {

        private boolean mMenuSliderTouched = false;

        public BehindView(Context context) {
            super(context);
        }

        /**
         * Set by the menu's slider handle once it is dragged: from then on the gesture slides the
         * menu (on phones). Cleared when the gesture is a tap or the menu has closed.
         */
        public void setMenuSliderTouched(boolean menuSliderTouched) {
            mMenuSliderTouched = menuSliderTouched;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Each gesture starts with the flag cleared, so the handle must set it again.
                mMenuSliderTouched = false;
            }
            // Children, including the slider handle, see the event first and may set the flag for
            // this same event.
            boolean handled = super.dispatchTouchEvent(ev);
            if (mMenuSliderTouched && mIsPhone) {
                MotionEvent sidemenuEvent = MotionEvent.obtain(ev);
                // Moves the copy from this view's coordinates into the Sidemenu's by adding the
                // layout position and translation, so x stays steady while the menu itself slides.
                sidemenuEvent.offsetLocation(getLeft() + getTranslationX(), getTop() + getTranslationY());
                onSliderTouchEvent(sidemenuEvent);
                sidemenuEvent.recycle();
                // Reported as handled so the rest of the gesture keeps arriving here.
                handled = true;
            }
            return handled;
        }
    }
}
