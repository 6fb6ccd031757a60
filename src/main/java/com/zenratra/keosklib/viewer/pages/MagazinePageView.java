/*
 * Shows one page of a double page as a PageView whose children are the element views of the page
 * objects. An inner PageObjectsContainer builds those views from the page set with setPage, adds
 * them to this view in object order and reports loading to the listener. Loading, visibility and
 * animation calls are passed straight to that container, and zoom drawing and scale events go
 * through ZoomContentFrameLayout's static helpers with this view. setPage has to come before init,
 * since init builds the views from the page.
 */
package com.zenratra.keosklib.viewer.pages;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.magelements.PageView;
import com.zenratra.keosklib.viewer.pages.animation.AnimationSynchronizer;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentFrameLayout;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentInterface;

/**
 * One page of a double page: the page color with the views of the page objects (the page image is
 * an image object as well) at their positions in page pixels.
 */
public class MagazinePageView extends PageView implements ZoomContentInterface {

    public interface MagazinePageViewListener {
        void onPageObjectLoaded(int objectsLoaded, int totalObjectsToLoad);
    }

    /**
     * Created in the constructor and never replaced. As an inner class it uses this view's
     * addView, removeView and background.
     */
    private final PageObjectsContainer mObjectsContainer;
    /**
     * May be null or set at any time; it is read only when a loaded count is reported.
     */
    private MagazinePageViewListener mListener;

    public MagazinePageView(Context context) {
        super(context);
        mObjectsContainer = new PageObjectsContainer();
    }

    public void setPage(MagazinePage page) {
        mObjectsContainer.setPage(page);
    }

    /**
     * Creates the views of the page objects.
     *
     * @param side DoublePageLayout.LEFT_PAGE or RIGHT_PAGE
     */
    public void init(int side, MagazineSettings.AnimationType animationType) {
        mObjectsContainer.init(side, animationType);
        // The views are added as soon as they are created, in object order, so later children draw
        // above earlier ones.
        mObjectsContainer.addElementsToViewGroup();
    }

    public void setAnimationSynchronizer(AnimationSynchronizer animationSynchronizer) {
        mObjectsContainer.setAnimationSynchronizer(animationSynchronizer);
    }

    public MagazineObjectsContainerAbstract getObjectsContainer() {
        return mObjectsContainer;
    }

    public void setListener(MagazinePageViewListener listener) {
        mListener = listener;
    }

    public void preload() {
        mObjectsContainer.preload();
    }

    public void load() {
        mObjectsContainer.load();
    }

    public void unload() {
        mObjectsContainer.unload();
    }

    public void setElementsVisible(boolean visible) {
        mObjectsContainer.setElementsVisible(visible);
    }

    @Override
    public void drawRegion(Rect visibleRegion, float scale) {
        ZoomContentFrameLayout.dispatchDrawRegion(this, visibleRegion, scale);
    }

    @Override
    public void onScaleChanged(float scale) {
        ZoomContentFrameLayout.dispatchScaleChanged(this, scale);
    }

    @Override
    public void requestDrawRegion() {
        ZoomContentFrameLayout.requestDrawRegionOfParent(this);
    }

    private class PageObjectsContainer extends MagazineObjectsContainerAbstract {

        public PageObjectsContainer() {
            // No container object and not an outer container: the views come from the page, and no
            // left or right copies are made.
            super(null, false);
        }

        // the views are added in their z order
        @Override
        protected void doAddView(View view, int zIndex) {
            // The z index is not used; order comes from the call order. A view that already has a
            // parent is skipped, so repeated calls add nothing twice.
            if (view.getParent() == null) {
                addView(view);
            }
        }

        @Override
        protected void doAddToLeftView(View view, int zIndex) {
            // Only outer containers fill the copy lists, so for a page these hooks never receive
            // views.
            doAddView(view, zIndex);
        }

        @Override
        protected void doAddToRightView(View view, int zIndex) {
            doAddView(view, zIndex);
        }

        @Override
        protected void doRemoveView(View view) {
            removeView(view);
        }

        @Override
        protected void onPageObjectLoaded(int numObjectsLoaded, int totalObjects) {
            if (mListener != null) {
                mListener.onPageObjectLoaded(numObjectsLoaded, totalObjects);
            }
        }

        @Override
        protected void doSetBackgroundColor(int color) {
            setBackgroundColor(color);
        }

        @Override
        protected boolean doIsContentBoxContainer() {
            // Makes init read the page's object list and set the page colour as the background.
            return false;
        }

        @Override
        protected Context doGetContext() {
            return getContext();
        }
    }
}
