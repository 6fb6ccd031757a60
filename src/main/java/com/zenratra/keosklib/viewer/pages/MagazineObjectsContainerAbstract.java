/*
 * Builds one MagazineElement per supported object, taken from either the container object's list
 * or the page's list, and keeps them in object order, which is also their z order. Subclasses
 * decide where the views live through the do* hooks, and they get loaded counts through
 * onPageObjectLoaded. For an outer container every object gets two more unlisted copies, which are
 * used for the neighbouring double pages. Those copies follow loading and visibility but never
 * report loading or animate. The usual order is setPage, then init, then a positioning call and an
 * add call. After that come load/unload and setElementsVisible. The positioning mode chosen last
 * is stored and reapplied whenever the origin changes.
 */
package com.zenratra.keosklib.viewer.pages;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.contentbox.MagazineContentBox;
import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.elements.MagazineElementImage;
import com.zenratra.keosklib.viewer.elements.MagazineElementRecommend;
import com.zenratra.keosklib.viewer.pages.animation.AnimationSynchronizer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Creates the views (elements and content boxes) of the objects of a page, of a content box or of
 * the objects outside of the pages, and drives their loading, visibility and position. Where the
 * views are added is left to the subclass (doAddView and the like).
 * The container of the outer objects keeps two more copies of its views, for the double pages left
 * and right of the visible one.
 */
public abstract class MagazineObjectsContainerAbstract implements MagazineElement.ObjectLoadedListener {

    private static final String LOG_TAG = MagazineObjectsContainerAbstract.class.getSimpleName();

    protected final MagazinePageObject mContainerObject;
    /**
     * Holds only the content boxes among the main views; the left and right copies of boxes are
     * not listed.
     */
    protected final ArrayList<MagazineContentBox> mContentBoxes = new ArrayList<MagazineContentBox>();

    private final boolean mIsOuterContainer;
    // the views in the order of the objects, which is their z order
    private final ArrayList<MagazineElement> mViews = new ArrayList<MagazineElement>();
    /**
     * Filled only for an outer container. These lists run in step with mViews, because each copy
     * comes from the same object and therefore has the same type.
     */
    private final ArrayList<MagazineElement> mLeftViews = new ArrayList<MagazineElement>();
    private final ArrayList<MagazineElement> mRightViews = new ArrayList<MagazineElement>();
    /**
     * A set, so a view that reports loading twice is counted once; it is emptied on unload so
     * counting restarts.
     */
    private final HashSet<View> mLoadedViews = new HashSet<View>();

    private MagazinePage mPage;
    private MagazineSettings.AnimationType mAnimationType = MagazineSettings.AnimationType.NONE;
    private AnimationSynchronizer mAnimationSynchronizer;
    private boolean mElementsVisible = false;

    /**
     * These describe the last positioning mode chosen. addElementsToViewGroup and
     * updateOriginForConfiguration reuse them, so a change of origin keeps the current mode.
     */
    private float mPositionScale = 1f;
    private float mSizeScale = 1f;
    private int mOffsetX = 0;
    private int mOffsetY = 0;
    /**
     * Horizontal origin in page pixels, 0 or minus one page width; see getOriginX.
     */
    private int mOriginX = 0;

    /**
     * @param containerObject  the content box whose objects are shown, null for a page
     * @param isOuterContainer true for the objects outside of the pages
     */
    public MagazineObjectsContainerAbstract(MagazinePageObject containerObject, boolean isOuterContainer) {
        mContainerObject = containerObject;
        mIsOuterContainer = isOuterContainer;
    }

    protected abstract void doAddView(View view, int zIndex);

    protected abstract void doAddToLeftView(View view, int zIndex);

    protected abstract void doAddToRightView(View view, int zIndex);

    protected abstract void doRemoveView(View view);

    protected abstract void onPageObjectLoaded(int numObjectsLoaded, int totalObjects);

    protected abstract void doSetBackgroundColor(int color);

    protected abstract boolean doIsContentBoxContainer();

    protected abstract Context doGetContext();

    public void setPage(MagazinePage page) {
        mPage = page;
    }

    public void setAnimationSynchronizer(AnimationSynchronizer animationSynchronizer) {
        mAnimationSynchronizer = animationSynchronizer;
    }

    public MagazineSettings.AnimationType getAnimationType() {
        return mAnimationType;
    }

    /**
     * Creates the views of the objects.
     *
     * @param side one of DoublePageLayout.LEFT_PAGE, RIGHT_PAGE or NO_PAGE (outer objects, boxes);
     *             the views do not depend on it, the animation synchronizer knows the sides
     */
    public void init(int side, MagazineSettings.AnimationType animationType) {
        // A null animation type is treated as NONE, so later checks never see null.
        mAnimationType = animationType != null ? animationType : MagazineSettings.AnimationType.NONE;

        List<MagazinePageObject> objects = null;
        // A content-box container reads its own object's list; any other container needs setPage
        // first. With no page, init returns without creating views.
        if (doIsContentBoxContainer()) {
            objects = mContainerObject.getObjectList();
        } else if (mPage != null) {
            objects = mPage.getObjectList();
            // The page colour is set only when the views come from a page.
            doSetBackgroundColor(mPage.getColorForView());
        }
        if (objects == null) {
            return;
        }
        for (MagazinePageObject pageObject : objects) {
            MagazineElement view = createView(pageObject, true);
            if (view != null) {
                mViews.add(view);
                if (mIsOuterContainer) {
                    // Copies for the neighbouring double pages; they get no load listener and are
                    // never put in mContentBoxes.
                    mLeftViews.add(createView(pageObject, false));
                    mRightViews.add(createView(pageObject, false));
                }
            }
        }
    }

    private MagazineElement createView(MagazinePageObject pageObject, boolean mainView) {
        Context context = doGetContext();
        // the objects outside of the pages lie behind them
        boolean isAboveMagazine = !mIsOuterContainer;
        MagazineElement view;
        if (pageObject.getObjectType() == null) {
            // An object with no type, like one of an unhandled type, gets no view and is skipped
            // by init.
            return null;
        }
        switch (pageObject.getObjectType()) {
            case CONTENTBOX:
                MagazineContentBox box = new MagazineContentBox(context, pageObject, this, mIsOuterContainer, isAboveMagazine);
                if (mainView) {
                    mContentBoxes.add(box);
                }
                view = box;
                break;
            case RECOMMEND:
                view = new MagazineElementRecommend(context, pageObject, this, mIsOuterContainer, isAboveMagazine);
                break;
            case IMAGE:
            case LINK:
            case GALLERY:
                view = new MagazineElementImage(context, pageObject, this, mIsOuterContainer, isAboveMagazine);
                break;
            default:
                Log.d(LOG_TAG, "no view for object type " + pageObject.getObjectType());
                return null;
        }
        if (mainView) {
            // Only main views report loading, so the counts given to onPageObjectLoaded cover
            // mViews alone.
            view.setObjectLoadedListener(this);
        }
        return view;
    }

    @Override
    public void objectLoaded(View element) {
        // Ignores copies and repeat reports. Example: with 3 views, a second report from a view
        // already counted changes nothing, and a first report from another view sends (2, 3).
        if (mViews.contains(element) && mLoadedViews.add(element)) {
            onPageObjectLoaded(mLoadedViews.size(), mViews.size());
        }
    }

    public void preload() {
        for (MagazineElement view : getAllViews()) {
            view.preload();
        }
    }

    public void load() {
        for (MagazineElement view : getAllViews()) {
            view.load();
        }
        // Reports the current count right away, so a listener gets e.g. (0, 3) before any element
        // has loaded, or (0, 0) for a container with no views.
        onPageObjectLoaded(mLoadedViews.size(), mViews.size());
    }

    public void unload() {
        for (MagazineElement view : getAllViews()) {
            view.unload();
        }
        // Without this, views loaded before an unload would still be counted after the next load.
        mLoadedViews.clear();
    }

    public void unloadOutsideObjects() {
        for (MagazineElement view : getAllViews()) {
            view.unloadOuterElement();
        }
    }

    private List<MagazineElement> getAllViews() {
        // A fresh list on each call: main views first, then left copies, then right copies.
        List<MagazineElement> views = new ArrayList<MagazineElement>(mViews);
        views.addAll(mLeftViews);
        views.addAll(mRightViews);
        return views;
    }

    /**
     * The page became visible or hidden; when it becomes visible the effects of the elements run,
     * all at once or one after the other, depending on the animation type.
     */
    public void setElementsVisible(boolean visible) {
        mElementsVisible = visible;
        // Animation needs a type other than NONE and, when there is a page, the page must allow
        // it; a box or outer container with no page always allows it.
        boolean animate = mAnimationType != MagazineSettings.AnimationType.NONE
                && (mPage == null || mPage.getAllowAnimation());
        long delay = 0;
        if (visible && mAnimationSynchronizer != null) {
            // The synchronizer's start delay is asked for only when the elements become visible;
            // hiding always starts at 0.
            delay = mAnimationSynchronizer.getStartDelay(this);
        }
        for (MagazineElement view : mViews) {
            view.setElementVisible(visible, animate, delay);
            // In SEQUENTIAL mode each view with an effect pushes the start of all later views back
            // by one EFFECT_DURATION. Example: views A (effect), B (none), C (effect) with start
            // delay 0 start at 0, 1, and 1 durations.
            if (animate && mAnimationType == MagazineSettings.AnimationType.SEQUENTIAL && view.hasEffect()) {
                delay += MagazineElement.EFFECT_DURATION;
            }
        }
        for (MagazineElement view : mLeftViews) {
            // Copies appear and disappear together with the main views, always at once and without
            // effects.
            view.setElementVisible(visible, false, 0);
        }
        for (MagazineElement view : mRightViews) {
            view.setElementVisible(visible, false, 0);
        }
    }

    public boolean areElementsVisible() {
        return mElementsVisible;
    }

    /**
     * How long the effects of the visible elements run one after the other; 0 unless the animation
     * type is SEQUENTIAL.
     */
    public long getAnimationDuration() {
        long duration = 0;
        // Uses the same condition and the same per-effect step as setElementsVisible. Example: two
        // views with effects give 2 × EFFECT_DURATION.
        if (mAnimationType == MagazineSettings.AnimationType.SEQUENTIAL && (mPage == null || mPage.getAllowAnimation())) {
            for (MagazineElement view : mViews) {
                if (view.hasEffect()) {
                    duration += MagazineElement.EFFECT_DURATION;
                }
            }
        }
        return duration;
    }

    /**
     * Positions for views added to the (zoomed) page: at their page positions, with the size
     * multiplied by scale (1 / page scale keeps their size on screen).
     */
    public void prepareElementsForPagePositioning(float scale, int leftPadding, int topPadding) {
        // Positions stay in page pixels (the page's own scale moves them); only the size is
        // multiplied by scale, and the offsets are cleared.
        mPositionScale = 1f;
        mSizeScale = scale;
        mOffsetX = 0;
        mOffsetY = 0;
        applyPositions(mViews, mOriginX, mPositionScale, mSizeScale, mOffsetX, mOffsetY);
    }

    /**
     * Positions for views added outside of the (zoomed) page: the page positions, including the
     * padding of the page content, are multiplied by the page scale; the size stays.
     */
    public void prepareElementsForOutsidePositioning(float scale, int leftPadding, int topPadding) {
        mPositionScale = scale;
        mSizeScale = 1f;
        // The padding is scaled and rounded like the positions. Example: scale 0.5 and left
        // padding 30 give offsetX 15.
        mOffsetX = Math.round(leftPadding * scale);
        mOffsetY = Math.round(topPadding * scale);
        applyPositions(mViews, mOriginX, mPositionScale, mSizeScale, mOffsetX, mOffsetY);
    }

    private static void applyPositions(List<MagazineElement> views, int originX, float positionScale, float sizeScale,
            int offsetX, int offsetY) {
        for (MagazineElement view : views) {
            // The origin is scaled like the positions and only shifts x. Example: originX -768 at
            // scale 0.5 with offsetX 15 gives an x offset of -369.
            view.setPosition(positionScale, sizeScale, offsetX + Math.round(originX * positionScale), offsetY);
        }
    }

    public void addElementsToViewGroup() {
        for (int i = 0; i < mViews.size(); i++) {
            // The list index is passed as z index, so the object order decides what is drawn on
            // top.
            doAddView(mViews.get(i), i);
        }
    }

    /**
     * Adds the views to the container, above the given view (the pager), moved by its position.
     */
    public void addElementsToViewGroup(ViewGroup container, View pagerContainer) {
        // The pager's left and top are added to the stored offsets for this placement, so the
        // views line up with the pager inside the shared container.
        applyPositions(mViews, mOriginX, mPositionScale, mSizeScale, mOffsetX + pagerContainer.getLeft(),
                mOffsetY + pagerContainer.getTop());
        // Inserting just after the pager puts the views above it, and incrementing the index keeps
        // their z order.
        int index = container.indexOfChild(pagerContainer) + 1;
        for (MagazineElement view : mViews) {
            // A View that still has a parent cannot be added to another ViewGroup (Android
            // throws), so each view is taken out of its current parent first.
            detach(view);
            container.addView(view, index++);
        }
    }

    public void addLeftElementsToViewGroup() {
        for (int i = 0; i < mLeftViews.size(); i++) {
            doAddToLeftView(mLeftViews.get(i), i);
        }
    }

    public void addRightElementsToViewGroup() {
        for (int i = 0; i < mRightViews.size(); i++) {
            doAddToRightView(mRightViews.get(i), i);
        }
    }

    public void removeElementsFromViewGroup() {
        for (MagazineElement view : mViews) {
            doRemoveView(view);
        }
    }

    public void removeLeftRightElementsFromViewGroups() {
        for (MagazineElement view : mLeftViews) {
            doRemoveView(view);
        }
        for (MagazineElement view : mRightViews) {
            doRemoveView(view);
        }
    }

    private static void detach(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    public void updateOriginForConfiguration(Configuration configuration, DoublePageLayout.DoublePageConfiguration pageConfiguration) {
        mOriginX = getOriginX(configuration, pageConfiguration);
        // Reapplies the stored positioning mode with the new origin.
        applyPositions(mViews, mOriginX, mPositionScale, mSizeScale, mOffsetX, mOffsetY);
    }

    public void updateLeftElementsOriginForConfiguration(Configuration configuration, DoublePageLayout.DoublePageConfiguration pageConfiguration) {
        // Copies are always placed at scale 1 with no offsets, only shifted by their own origin.
        applyPositions(mLeftViews, getOriginX(configuration, pageConfiguration), 1f, 1f, 0, 0);
    }

    public void updateRightElementsOriginForConfiguration(Configuration configuration, DoublePageLayout.DoublePageConfiguration pageConfiguration) {
        applyPositions(mRightViews, getOriginX(configuration, pageConfiguration), 1f, 1f, 0, 0);
    }

    /**
     * Positions of outer objects refer to a double page. A single right page without a place holder
     * for the missing left page (see DoublePageLayout.layoutPages) starts one page width further left.
     */
    private int getOriginX(Configuration configuration, DoublePageLayout.DoublePageConfiguration pageConfiguration) {
        // Only a lone right page can move the origin; every other configuration uses 0.
        if (pageConfiguration == DoublePageLayout.DoublePageConfiguration.RIGHT_PAGE_ONLY) {
            // Requires the context to be a MagazineContainerInterface, otherwise the cast throws.
            MagazineSettings settings = ((MagazineContainerInterface) doGetContext()).getMagazineContent().getSettings();
            // Example: 768×1024 pages in landscape have a place holder, so the origin stays 0; in
            // portrait, or with pages no taller than wide, the origin becomes -768, that is minus
            // the page width.
            boolean leftPlaceHolder = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                    && settings.getPageWidth() < settings.getPageHeight();
            if (!leftPlaceHolder) {
                return -settings.getPageWidth();
            }
        }
        return 0;
    }
}
