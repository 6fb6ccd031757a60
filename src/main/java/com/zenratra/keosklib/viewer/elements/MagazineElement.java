/*
 * Base view for every page object. The constructor sizes and places the view from the object's
 * page coordinates, with the pivot at its top-left corner, and setPosition later rescales that
 * placement for the current page size. preload, load and unload are guarded by flags, so each
 * subclass hook runs once per cycle. setElementVisible switches between the effect's start and end
 * states, or animates from one to the other, and then tells the subclass through
 * onVisibilityChanged.
 */
package com.zenratra.keosklib.viewer.elements;

import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;

/**
 * The view of one page object. It is placed at the object's position (in page pixels) inside its
 * container and loads its content in steps: preload (prepare the views), load (the content, e.g.
 * images; the element reports itself loaded to its ObjectLoadedListener) and unload. When the
 * page becomes visible, an element with an effect shows it, if the page allows animations.
 */
public abstract class MagazineElement extends FrameLayout {

    public static final long EFFECT_DURATION = 500;

    private static final float ZOOM_EFFECT_START_SCALE = 0.5f;

    /**
     * Told when an element (or content box) has loaded its content.
     */
    public interface ObjectLoadedListener {
        void objectLoaded(View element);
    }

    protected final MagazinePageObject mPageObject;
    protected final MagazineObjectsContainerAbstract mParent;
    protected LoadManager.LoadManagerTask mLoadTask;
    protected LoadManager.LoadManagerTask mPreloadTask;
    protected ObjectLoadedListener mObjectLoadedListener;

    private final boolean mIsOuterElement;
    private final boolean mIsFixed;
    private final boolean mIsAboveMagazine;
    private boolean mIsPreloaded = false;
    private boolean mIsLoaded = false;
    private float mSizeScale = 1f;

    /**
     * @param isOuterElement  the element belongs to the objects outside of the pages
     * @param isFixed         the element never shows an effect
     * @param isAboveMagazine the element is drawn above the pages, otherwise the pages cover it
     */
    public MagazineElement(Context context, MagazinePageObject pageObject, MagazineObjectsContainerAbstract parent,
            boolean isOuterElement, boolean isFixed, boolean isAboveMagazine) {
        super(context);
        mPageObject = pageObject;
        mParent = parent;
        mIsOuterElement = isOuterElement;
        mIsFixed = isFixed;
        mIsAboveMagazine = isAboveMagazine;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(pageObject.getWidth()),
                Math.round(pageObject.getHeight()));
        // Size is rounded but position is truncated. For example, x = 10.7 and width = 20.4 give
        // leftMargin 10 and width 20.
        params.leftMargin = (int) pageObject.getX();
        params.topMargin = (int) pageObject.getY();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        setLayoutParams(params);
        // A top-left pivot keeps the element anchored at its margins when scaled, so the zoom
        // effect grows out of that corner.
        setPivotX(0);
        setPivotY(0);
    }

    public abstract void onVisibilityChanged(boolean visible);

    protected abstract void loadContent();

    protected abstract void preloadContent();

    protected abstract void unloadContent();

    // releases what the element uses while it is shown outside of the pages
    protected abstract void unloadOuterElementContent();

    protected abstract void setAlphaPreHoneycomb(float value);

    public boolean isAboveMagazine() {
        return mIsAboveMagazine;
    }

    public void setObjectLoadedListener(ObjectLoadedListener listener) {
        mObjectLoadedListener = listener;
    }

    public void preload() {
        // Each step runs once until unload clears both flags; a second load without an unload in
        // between does nothing.
        if (!mIsPreloaded) {
            mIsPreloaded = true;
            preloadContent();
        }
    }

    public void load() {
        if (!mIsLoaded) {
            mIsLoaded = true;
            loadContent();
        }
    }

    public void unload() {
        // unloadContent runs if either step ran, so an element that was only preloaded is also
        // released.
        if (mIsPreloaded || mIsLoaded) {
            mIsPreloaded = false;
            mIsLoaded = false;
            unloadContent();
        }
    }

    public void unloadOuterElement() {
        // Only outer elements release anything here; for all others this call does nothing.
        if (mIsOuterElement) {
            unloadOuterElementContent();
        }
    }

    public boolean hasEffect() {
        return !mIsFixed && mPageObject.getEffectType() != null
                && mPageObject.getEffectType() != MagazinePageObject.EffectType.NONE;
    }

    /**
     * The page of the element became visible (runs the effect after the delay, if animate is set)
     * or hidden (the element is set back to the start of its effect, to show it again next time).
     */
    public void setElementVisible(boolean visible, boolean animate, long effectDelay) {
        if (hasEffect() && animate) {
            // ViewPropertyAnimator exists from API 12, so older versions have no running animation
            // to cancel.
            if (Build.VERSION.SDK_INT >= 12) {
                animate().cancel();
            }
            if (visible) {
                startEffect(effectDelay);
            } else {
                setEffectStartState();
            }
        } else if (visible) {
            // Without an effect or animation, a shown element is set to its end state and a hidden
            // one keeps its current look.
            setEffectEndState();
        }
        onVisibilityChanged(visible);
    }

    private void setEffectStartState() {
        // setAlpha and setScaleX exist from API 11 only. Older versions fade through
        // setAlphaPreHoneycomb and are not scaled.
        if (Build.VERSION.SDK_INT < 11) {
            setAlphaPreHoneycomb(0f);
            return;
        }
        setAlpha(0f);
        if (mPageObject.getEffectType() == MagazinePageObject.EffectType.ZOOM) {
            // The zoom starts from half the current size scale, for example 0.5 when mSizeScale is
            // 1, or 1.0 when it is 2.
            setScaleX(mSizeScale * ZOOM_EFFECT_START_SCALE);
            setScaleY(mSizeScale * ZOOM_EFFECT_START_SCALE);
        }
    }

    private void setEffectEndState() {
        if (Build.VERSION.SDK_INT < 11) {
            setAlphaPreHoneycomb(1f);
            return;
        }
        setAlpha(1f);
        setScaleX(mSizeScale);
        setScaleY(mSizeScale);
    }

    private void startEffect(long delay) {
        setEffectStartState();
        // animate and setStartDelay need API 12, so API 11 jumps straight to the end state with no
        // delay.
        if (Build.VERSION.SDK_INT < 12) {
            setEffectEndState();
            return;
        }
        // The animation ends at mSizeScale, so an element scaled by setPosition returns to that
        // scale, not to 1.
        animate().alpha(1f).scaleX(mSizeScale).scaleY(mSizeScale).setStartDelay(delay).setDuration(EFFECT_DURATION).start();
    }

    /**
     * Places the element at offset + position * positionScale and resizes it by sizeScale.
     */
    public void setPosition(float positionScale, float sizeScale, int offsetX, int offsetY) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (!(layoutParams instanceof ViewGroup.MarginLayoutParams)) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) layoutParams;
        // For example, x = 100 with positionScale 1.5 and offsetX 20 gives leftMargin 170.
        params.leftMargin = offsetX + Math.round(mPageObject.getX() * positionScale);
        params.topMargin = offsetY + Math.round(mPageObject.getY() * positionScale);
        // MATCH_PARENT and WRAP_CONTENT are negative, so positive values mark an element with a
        // fixed size, which is resized through its layout params.
        if (params.width > 0 && params.height > 0) {
            // The minimum of one pixel keeps the width positive; a width of 0 would send the next
            // call into the scaling branch. For example, width 200 with sizeScale 0.5 gives 100.
            params.width = Math.max(1, Math.round(mPageObject.getWidth() * sizeScale));
            params.height = Math.max(1, Math.round(mPageObject.getHeight() * sizeScale));
            mSizeScale = 1f;
        } else {
            // elements sized by their content are scaled instead
            mSizeScale = sizeScale;
        }
        setScaleX(mSizeScale);
        setScaleY(mSizeScale);
        setLayoutParams(params);
    }
}
