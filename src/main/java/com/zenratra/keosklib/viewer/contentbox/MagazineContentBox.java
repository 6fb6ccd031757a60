/*
 * Shows a box object as a page element whose own child objects live in a nested container. The
 * constructor builds a ScrollView holding a FrameLayout of wrap-content height, lets the inner
 * BoxObjectsContainer add its element views into that layout, and hides the box. The page's
 * visibility drives open and close. Preload, load and unload are passed straight to the inner
 * container, which tells the box's listener once all objects have loaded.
 */
package com.zenratra.keosklib.viewer.contentbox;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.pages.DoublePageLayout;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;

/**
 * A content box: a box on the page showing its own objects, scrollable if they reach beyond it.
 * The box opens when its page becomes visible and closes when the page is hidden.
 */
public class MagazineContentBox extends MagazineElement {

    private final FrameLayout mContentLayout;
    private final BoxObjectsContainer mBoxObjectsContainer;
    private boolean mIsOpen = false;

    public MagazineContentBox(Context context, MagazinePageObject boxObject, MagazineObjectsContainerAbstract parent,
            boolean isOuterElement, boolean isAboveMagazine) {
        // isFixed is passed as false, so the box itself can show the effect of its object.
        super(context, boxObject, parent, isOuterElement, false, isAboveMagazine);
        setBackgroundColor(boxObject.getColorWithAlpha());

        ScrollView scrollView = new ScrollView(context);
        addView(scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mContentLayout = new FrameLayout(context);
        // The content height wraps its children, so objects below the box's bottom edge make the
        // ScrollView scrollable.
        scrollView.addView(mContentLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        mBoxObjectsContainer = new BoxObjectsContainer(boxObject);
        mBoxObjectsContainer.init(DoublePageLayout.NO_PAGE, parent.getAnimationType());
        mBoxObjectsContainer.addElementsToViewGroup();
        // The box starts hidden; only open makes it visible.
        setVisibility(GONE);
    }

    public void open() {
        if (!mIsOpen) {
            mIsOpen = true;
            // Cancels a fade-out still running from close, so a box reopened in the middle of a
            // fade is shown at full opacity at once.
            clearAnimation();
            setVisibility(VISIBLE);
            mBoxObjectsContainer.setElementsVisible(true);
        }
    }

    /**
     * @return true if the box was open and is closed now
     */
    public boolean close(boolean animated) {
        if (!mIsOpen) {
            return false;
        }
        mIsOpen = false;
        mBoxObjectsContainer.setElementsVisible(false);
        if (animated) {
            AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(EFFECT_DURATION);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The end of the fade hides the box only if it was not reopened in the
                    // meantime.
                    if (!mIsOpen) {
                        setVisibility(GONE);
                    }
                }
            });
            startAnimation(fadeOut);
        } else {
            // Any running fade is cleared so that the box disappears at once.
            clearAnimation();
            setVisibility(GONE);
        }
        return true;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Called from setElementVisible. Hiding always fades out, and close does nothing for a box
        // that is already closed.
        if (visible) {
            open();
        } else {
            close(true);
        }
    }

    @Override
    protected void loadContent() {
        mBoxObjectsContainer.load();
    }

    @Override
    protected void preloadContent() {
        mBoxObjectsContainer.preload();
    }

    @Override
    protected void unloadContent() {
        mBoxObjectsContainer.unload();
    }

    @Override
    protected void unloadOuterElementContent() {
        mBoxObjectsContainer.unloadOutsideObjects();
    }

    @Override
    protected void setAlphaPreHoneycomb(float value) {
        // A zero-length animation from value to value with fillAfter holds that alpha on versions
        // that cannot set alpha directly.
        AlphaAnimation alpha = new AlphaAnimation(value, value);
        alpha.setDuration(0);
        alpha.setFillAfter(true);
        startAnimation(alpha);
    }

    /**
     * The objects of the box; the box counts as loaded when all of them are.
     */
    private class BoxObjectsContainer extends MagazineObjectsContainerAbstract {

        public BoxObjectsContainer(MagazinePageObject boxObject) {
            super(boxObject, false);
        }

        @Override
        protected void doAddView(View view, int zIndex) {
            // Views that already have a parent are skipped, since ViewGroup.addView throws for a
            // child that already has one.
            if (view.getParent() == null) {
                mContentLayout.addView(view);
            }
        }

        @Override
        protected void doAddToLeftView(View view, int zIndex) {
            // A box has a single layout, so views for the left and right pages both go into it.
            // zIndex is not used; the order of adding decides what is drawn on top.
            doAddView(view, zIndex);
        }

        @Override
        protected void doAddToRightView(View view, int zIndex) {
            doAddView(view, zIndex);
        }

        @Override
        protected void doRemoveView(View view) {
            mContentLayout.removeView(view);
        }

        @Override
        protected void onPageObjectLoaded(int numObjectsLoaded, int totalObjects) {
            // The box, not the single object, is reported to the listener, and only once the
            // loaded count reaches the total.
            if (numObjectsLoaded >= totalObjects && mObjectLoadedListener != null) {
                mObjectLoadedListener.objectLoaded(MagazineContentBox.this);
            }
        }

        @Override
        protected void doSetBackgroundColor(int color) {
            MagazineContentBox.this.setBackgroundColor(color);
        }

        @Override
        protected boolean doIsContentBoxContainer() {
            return true;
        }

        @Override
        protected Context doGetContext() {
            return getContext();
        }
    }
}
