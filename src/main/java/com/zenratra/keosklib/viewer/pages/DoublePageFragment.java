/*
 * Shows one spread of a magazine, the pages belonging to one view-pager position, inside a
 * zoomable scroll view, and relays that view's events to the hosting activity. initialize builds
 * the view tree ZoomScrollView, then ZoomContentFrameLayout, then DoublePageLayout. It maps the
 * position to left and right page indices, collects each page's zoom scenes, and records which
 * side has text versions, zoom scenes and articles. A load or preload requested before the view
 * exists is remembered and run in onStart. The inner ZoomScrollListener forwards scroll view
 * callbacks to the activity, which must implement MagazineContainerInterface.
 */
package com.zenratra.keosklib.viewer.pages;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazinePageScene;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.elements.MagazineElement;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentFrameLayout;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomSceneObject;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment manages a double page and its zoom scenes.
 */

public class DoublePageFragment extends Fragment {

    private ZoomScrollView mZoomScrollView;

    private ZoomContentFrameLayout mContainerFrameLayout;

    private DoublePageLayout mDoublePageLayout;

    /**
     * Adapter position of this spread, restored from the fragment arguments or from the saved
     * state.
     */
    private int mPosition;

    private MagazineContent mMagContent;

    /**
     * Last right-page visibility reported by the scroll view; setElementsVisible uses it when the
     * fragment becomes visible in portrait.
     */
    private boolean mIsRightPageVisible;

    private boolean mIsFragmentVisible;

    /**
     * Set when load or preload is called before the view exists; onStart runs the pending step and
     * clears the flag.
     */
    private boolean mLoadRequested = false;

    private boolean mPreloadRequested = false;

    private final ZoomScrollListener mZoomScrollListener = new ZoomScrollListener();

    // a list of all zoom scenes on this view, required for the zoom tool
    private ArrayList<ZoomSceneObject> mPageScenesList;

    // a value 0 , 1, 2 or 3
    private int mZoomToolVersionValue;

    // a value 0 , 1, 2 or 3
    private int mTextPageVersionsValue;

    // a value 0 , 1, 2 or 3
    private int mSmarticleButtonVersionValue;

    /**
     * How many of the two sides received a page, from 0 to 2; updateScale picks the portrait scale
     * from it.
     */
    private int mNrOfPages = 0;




    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);

        // Fails early because the code casts the activity to this interface in many places.
        if (!(getActivity() instanceof MagazineContainerInterface)) {
            throw new RuntimeException("Activity must implement the MagazineContainerInterface.");
        }

        // Arguments given at creation take precedence over the saved state bundle; with neither,
        // mPosition stays 0.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mPosition = arguments.getInt("position");
        }
        else if (args != null) {
            mPosition = args.getInt("position");
        }

        mIsFragmentVisible = false;
        mIsRightPageVisible = false;

        if (mPageScenesList == null) {
            mPageScenesList = new ArrayList<ZoomSceneObject>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused while it exists. onDestroyView clears it, so a later
        // onCreateView builds a new one.
        if (mZoomScrollView == null) {
            initialize(mPosition, getActivity());
        }

        return mZoomScrollView;
    }

    @Override
    public void onDestroyView() {
        // unload must run before the scroll view reference is cleared, because it detaches the
        // content layout from that view.
        unload();
        mZoomScrollView.removeListener(mZoomScrollListener);
        mDoublePageLayout = null;
        mZoomScrollView = null;


        super.onDestroyView();
    }

    @Override
    public void onStart() {
        Log.v("memory", "start view: " + mPosition);

        // The pending preload runs before the pending load. Preload also attaches the content
        // container to the scroll view.
        if (mPreloadRequested) {
            mDoublePageLayout.preload();
            mZoomScrollView.setContentLayout(mContainerFrameLayout);
            mPreloadRequested = false;
        }
        if (mLoadRequested) {
            mDoublePageLayout.load();
            mLoadRequested = false;
        }

        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("position", mPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * Initialize the view.
     * @param position according to adapter
     */
    public void initialize(int position, Activity activity) {
        // Each call builds a new view tree. The scene list is reused but emptied, so scenes from
        // an earlier call don't pile up.
        mZoomScrollView = new ZoomScrollView(activity);

        if (mPageScenesList == null) {
            mPageScenesList = new ArrayList<>();
        }
        else {
            mPageScenesList.clear();
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        mZoomScrollView.setLayoutParams(params);
        mZoomScrollView.setBackgroundColor(Color.TRANSPARENT);

        // initialize parent frame layout
        mContainerFrameLayout = new ZoomContentFrameLayout(activity);
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        mContainerFrameLayout.setLayoutParams(containerParams);

        // initialize double page
        mDoublePageLayout = new DoublePageLayout(activity);
        mContainerFrameLayout.addView(mDoublePageLayout);


        mNrOfPages = 0;

        // check page properties and create zoom scenes
        boolean hasLeftTextVersion = false;
        boolean hasRightTextVersion = false;
        boolean hasLeftZoomToolVersion = false;
        boolean hasRightZoomToolVersion = false;
        boolean hasLeftArticle = false;
        boolean hasRightArticle = false;

        mMagContent = ((MagazineContainerInterface) activity).getMagazineContent();

        // Maps the position to page indices. Position 3 gives pages 6 and 7 when the magazine
        // starts with two pages, otherwise 5 and 6. With a one-page cover, position 0 gives left
        // -1, which is skipped, and right 0. A right index at or past the page count becomes -1:
        // for example, position 5 of 10 pages with a one-page cover gives right index 10.
        int pageNumberLeft = position * 2;
        int pageNumberRight = pageNumberLeft + 1;

        if (mMagContent != null) {

            if (!mMagContent.getSettings().startsWith2Pages()) {
                // if magazine has one-page cover, subtract number by one
                pageNumberLeft = pageNumberLeft - 1;
                pageNumberRight = pageNumberRight - 1;
            }

            // if magazine components were loaded: check if right page exists
            if (pageNumberRight >= mMagContent.getPageCount()) {
                // if it does not set page number to -1
                pageNumberRight = -1;
            }

            // only create pages if not out of range
            if (pageNumberLeft > -1 && pageNumberLeft < mMagContent.getPageList().size()) {
                MagazinePage currentLeftMagPage = mMagContent.getPageList().get(pageNumberLeft);

                mDoublePageLayout.setLeftPage(currentLeftMagPage);
                List<MagazinePageScene> currentLeftScenes = currentLeftMagPage.getScenesList();
                if (currentLeftScenes != null) {
                    for (int i=0; i<currentLeftScenes.size(); i++) {
                        MagazinePageScene scene = currentLeftScenes.get(i);
                        // Labels each scene by its 1-based index over the scene count on that
                        // page; for example, the second of three scenes is "2/3".
                        mPageScenesList.add(new ZoomSceneObject(currentLeftMagPage.getPageNumber(), scene, ZoomSceneObject.Page.LEFT,
                                (i+1) + "/" + currentLeftScenes.size()));
                    }
                    // Set whenever the page has a scene list, even an empty one.
                    hasLeftZoomToolVersion = true;
                }

                if (currentLeftMagPage.showTexts()) {
                    hasLeftTextVersion = true;
                }

                if (currentLeftMagPage.hasArticle()) {
                    hasLeftArticle = true;
                }

                mNrOfPages++;
            }

            // only create pages if not out of range
            if (pageNumberRight > -1 && pageNumberRight < mMagContent.getPageList().size()) {
                MagazinePage currentRightMagPage = mMagContent.getPageList().get(pageNumberRight);

                mDoublePageLayout.setRightPage(currentRightMagPage);
                List<MagazinePageScene> currentRightScenes = currentRightMagPage.getScenesList();
                if (currentRightScenes != null) {
                    for (int i=0; i<currentRightScenes.size(); i++) {
                        MagazinePageScene scene = currentRightScenes.get(i);
                        mPageScenesList.add(new ZoomSceneObject(currentRightMagPage.getPageNumber(), scene, ZoomSceneObject.Page.RIGHT,
                                (i+1) + "/" + currentRightScenes.size()));
                    }
                    hasRightZoomToolVersion = true;
                }

                if (currentRightMagPage.showTexts()) {
                    hasRightTextVersion = true;
                }

                if (currentRightMagPage.hasArticle()) {
                    hasRightArticle = true;
                }

                mNrOfPages++;
            }

            mZoomScrollView.setStartsWith2Pages(mMagContent.getSettings().startsWith2Pages());
            // Scenes from both pages go to the scroll view together, left ones first.
            mZoomScrollView.setZoomScenes(mPageScenesList);

            mDoublePageLayout.setUpPages();

            // Two-bit indicator: 2 for the left side and 1 for the right, so both sides give 3,
            // left only 2, right only 1 and neither 0. The zoom tool and article indicators below
            // use the same encoding.
            mTextPageVersionsValue = 0;
            if (hasLeftTextVersion)
                mTextPageVersionsValue += 2;

            if (hasRightTextVersion)
                mTextPageVersionsValue += 1;

            mZoomToolVersionValue = 0;
            if (hasLeftZoomToolVersion)
                mZoomToolVersionValue += 2;

            if (hasRightZoomToolVersion)
                mZoomToolVersionValue += 1;

            mSmarticleButtonVersionValue = 0;
            if (hasLeftArticle)
                mSmarticleButtonVersionValue += 2;

            if (hasRightArticle)
                mSmarticleButtonVersionValue += 1;

        }

        // set booleans to indicate if first or last
        if (mMagContent != null) {
            // With an even count and a two-page start, 10 pages cover positions 0 to 4, so the
            // last index is 10/2 - 1 = 4. With a one-page cover, 10 pages end at position 5, where
            // page 9 stands alone. With an odd count both layouts give count/2; for example, 9
            // pages end at position 4.
            int pageCount = mMagContent.getPageCount();

            int subtraction = 0;
            if (mMagContent.getSettings().startsWith2Pages()) {
                subtraction = 1;
            }

            // Index of the last spread. Below, position 0 marks the first spread and this index
            // marks the last; a single spread gets both flags, and a middle spread gets neither
            // flag set here.
            int nrDoublePages;
            if (pageCount % 2 == 0) {
                nrDoublePages = pageCount / 2 - subtraction;
            }
            else {
                nrDoublePages = pageCount / 2;
            }

            // this is first and last
            if (position == 0 && position == nrDoublePages) {
                mZoomScrollView.setIsFirstPage(true);
                mZoomScrollView.setIsLastPage(true);

            }
            // this is first
            else if (position == 0) {
                mZoomScrollView.setIsFirstPage(true);
                mZoomScrollView.setIsLastPage(false);
            }
            // this is last
            else if (position == nrDoublePages) {
                mZoomScrollView.setIsFirstPage(false);
                mZoomScrollView.setIsLastPage(true);
            }
        }

        // The listener is removed again in onDestroyView, so each view holds a single
        // registration.
        mZoomScrollView.addListener(mZoomScrollListener);

        // update mZoomScrollView to current configuration
        updateScale(activity.getResources().getConfiguration());
    }

    /**
     * Two-bit value as encoded in initialize: 2 for the left side, 1 for the right.
     */
    public int getZoomToolPagesIndicator() {
        return mZoomToolVersionValue;
    }

    public int getSmarticleButtonIndicator() {
        return mSmarticleButtonVersionValue;
    }

    public int getTextOnlyPagesIndicator() {
        return mTextPageVersionsValue;
    }

    /**
     * Returns false when no view exists.
     */
    public boolean checkIsRightPage() {
        if (mZoomScrollView != null) {
            return mZoomScrollView.checkIsRightPage();
        }

        return false;
    }

    public void onConfigurationChangeOccured(boolean orientationChanged) {
        if (mZoomScrollView != null) {
            mZoomScrollView.onConfigurationChangedOccured(orientationChanged);
        }
    }

    /**
     * Call only while the view exists, since onDestroyView clears the page layout.
     */
    public DoublePageLayout.DoublePageConfiguration getDoublePageConfiguration() {
        return mDoublePageLayout.getDoublePageConfiguration();
    }

    public float getScale() {
        return mZoomScrollView.getScale();
    }

    public int getContentTopPadding() {
        return mZoomScrollView.getContentTopPadding();
    }

    public int getContentLeftPadding() {
        return mZoomScrollView.getContentLeftPadding();
    }

    /**
     * Passes the new configuration to the page layout first, then recomputes the scroll view's
     * scale.
     */
    public void configurationChanged(Configuration newConfig) {
        mDoublePageLayout.configurationChanged(newConfig);

        // update mZoomScrollView
        updateScale(newConfig);
    }

    /**
     * initialize reads the content from the activity again and replaces this value.
     */
    public void setMagazineContent(MagazineContent magContent) {
        mMagContent = magContent;
    }

    /**
     * Without a page layout, the load is deferred to onStart.
     */
    public void load() {
        if (mDoublePageLayout != null) {
            mDoublePageLayout.load();
        }
        else {
            mLoadRequested = true;
        }
    }

    /**
     * Needs both the page layout and the scroll view; otherwise the preload waits for onStart.
     * Attaching the container to the scroll view puts the pages into the displayed view.
     */
    public void preload() {
        if (mDoublePageLayout != null && mZoomScrollView != null) {
            mDoublePageLayout.preload();
            mZoomScrollView.setContentLayout(mContainerFrameLayout);
        }
        else {
            mPreloadRequested = true;
        }
    }

    /**
     * Detaches the content container from the scroll view after unloading the pages, so the scroll
     * view must exist when this is called.
     */
    public void unload() {
        if (mDoublePageLayout != null) {
            mDoublePageLayout.unload();
        }

        mZoomScrollView.setContentLayout(null);
    }

    /**
     * In portrait, only the side last reported by the scroll view is activated, and the load
     * progress handler is told which side shows. In landscape, or when hiding, both pages take the
     * same visibility.
     */
    public void setElementsVisible(boolean visible) {
        mIsFragmentVisible = visible;

        if (mDoublePageLayout != null) {
            mDoublePageLayout.setLayoutIsVisible(visible);

            if (Util.deviceIsInPortrait(getActivity()) && visible) {
                mDoublePageLayout.onPageChangedInPortrait(mIsRightPageVisible, false);
                ((MagazineContainerInterface) getActivity())
                        .getLoadProgressHandler().setRightPageVisible(mIsRightPageVisible);
            }
            else {
                mDoublePageLayout.setBothPagesVisible(visible);
            }
        }

    }

    public boolean getElementsVisible() {
        return mIsFragmentVisible;
    }

    /**
     * When the view's left edge lies off screen to the left, calls updateScroll with half of the
     * view's measured width.
     */
    public void setPageScrollValues() {
        final int[] myLoc = new int[2];
        mZoomScrollView.getLocationOnScreen(myLoc);

        if (myLoc[0] < 0) {
            mZoomScrollView.updateScroll(mZoomScrollView.getMeasuredWidth() / 2, 0);
        }
    }

    public void scrollToRightPage() {
        mZoomScrollView.scrollToRightPage(true);
    }

    /**
     * Passing false to scrollToRightPage scrolls to the left page.
     */
    public void scrollToLeftPage() {
        mZoomScrollView.scrollToRightPage(false);
    }

    public void setRightPage() {
        mZoomScrollView.setShowRightPage(true);
    }

    public void setLeftPage() {
        mZoomScrollView.setShowLeftPage(true);
    }

    public void resetScale() {
        mZoomScrollView.rescale(false);
    }

    /**
     * A View can have only one parent, so the box is detached from any previous parent first, and
     * its z position is stored as a tag on the view. For an element not marked as above the
     * magazine, the page layout is moved to the end of the child list so that it draws over that
     * element.
     */
    public void addElementOrContentBoxView(View contentBox, int zPosition) {
        ViewGroup previousParent = (ViewGroup) contentBox.getParent();
        if (previousParent != null) {
            previousParent.removeView(contentBox);
            previousParent.clearDisappearingChildren();
        }

        contentBox.setTag(R.id.z_order, zPosition);

        mContainerFrameLayout.addView(contentBox);

        if (contentBox instanceof MagazineElement) {
            MagazineElement elem = (MagazineElement) contentBox;
            if (!elem.isAboveMagazine()) {
                mContainerFrameLayout.bringChildToFront(mDoublePageLayout);
            }
        }
    }

    public void closeZoomTool(boolean moveToNextFragment) {
        mZoomScrollView.closeZoomTool(moveToNextFragment, true);
    }

    /**
     * True only when initialize collected at least one scene.
     */
    public boolean hasZoomScenes() {
        return mPageScenesList != null && mPageScenesList.size() > 0;
    }

    public void openZoomTool(int toolbarHeight, ZoomScrollView.ZoomToolSceneMove direction) {
        mZoomScrollView.openZoomTool(toolbarHeight, direction);
    }

    public void zoomToNextZoomScene() {
        mZoomScrollView.zoomToNextZoomScene(ZoomScrollView.ZoomToolSceneMove.MOVE_NEXT);
    }

    public void zoomToPreviousZoomScene() {
        mZoomScrollView.zoomToNextZoomScene(ZoomScrollView.ZoomToolSceneMove.MOVE_PREVIOUS);
    }




    /**
     * In portrait, a spread with both pages gets a different initial scale from a single page, and
     * landscape always uses the single-page value. In both cases the view is rescaled before the
     * left page is shown. Any other orientation value only makes the left page visible.
     */
    private void updateScale(Configuration newConfig) {
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                // both pages shown
                if (mNrOfPages == 2) {
                    mZoomScrollView.setInitialScale((byte) 48);
                }
                else {
                    mZoomScrollView.setInitialScale((byte) 34);
                }

                mZoomScrollView.rescale(true);

                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                mZoomScrollView.setInitialScale((byte) 34);
                // rescale zoom scroll view
                mZoomScrollView.rescale(true);
                break;
        }

        // set left page as visible
        mZoomScrollView.setShowLeftPage(true);
    }

    public ZoomScrollView getZoomScrollView() {
        return mZoomScrollView;
    }

    /**
     * Listens to changes in mZoomScrollView and forwards them to the hosting activity.
     */
    private class ZoomScrollListener implements ZoomScrollView.ZoomScrollViewListener {

        @Override
        public void onSettle(String scrollDirection) {

        }

        @Override
        public void onSingleTapUp(ZoomScrollView caller) {
            ((MagazineContainerInterface) getActivity()).onSingleTapUp(caller);
        }

        /**
         * Tells the activity which side dominates and passes the same side to the load progress
         * handler.
         */
        @Override
        public void onDominantPageChanged(boolean isRightPageDominant) {
            ((MagazineContainerInterface) getActivity()).onPageSideChanged(isRightPageDominant);
            ((MagazineContainerInterface) getActivity())
                    .getLoadProgressHandler().setRightPageVisible(isRightPageDominant);
        }

        /**
         * The layout is updated only while this fragment is visible, but the value is always
         * stored so that setElementsVisible can apply it later.
         */
        @Override
        public void onVisiblePageChanged(boolean isRightPageVisible) {
            // if view model is in top of view pager, activate/deactivate double page
            if (mIsFragmentVisible) {
                mDoublePageLayout.onPageChangedInPortrait(isRightPageVisible, false);
            }
            mIsRightPageVisible = isRightPageVisible;
        }

        @Override
        public void scrollToPreviousPage() {
            MagazineContainerInterface magContainerInterface = (MagazineContainerInterface) getActivity();
            magContainerInterface.scrollToPreviousPage();
        }

        @Override
        public void scrollToNextPage() {
            MagazineContainerInterface magContainerInterface = (MagazineContainerInterface) getActivity();
            magContainerInterface.scrollToNextPage();
        }

        @Override
        public void onZoomToolEntered() {
            // initialize zoom tool
            MagazineContainerInterface magContainerInterface = (MagazineContainerInterface) getActivity();
            magContainerInterface.onZoomToolEntered();
        }

        @Override
        public void onZoomToolSceneChanged(String newZoomSceneDisplay) {
            MagazineContainerInterface magContainerInterface = (MagazineContainerInterface) getActivity();
            magContainerInterface.onZoomToolSceneChanged(newZoomSceneDisplay);
        }

        @Override
        public void onZoomToolClosed(boolean moveToNextFragment) {
            // close zoom tool
            MagazineContainerInterface magContainerInterface = (MagazineContainerInterface) getActivity();
            magContainerInterface.onZoomToolClosed(moveToNextFragment);
        }

        @Override
        public void openZoomTool(ZoomScrollView.ZoomToolSceneMove direction) {
            MagazineContainerInterface magContainerInterface = (MagazineContainerInterface) getActivity();
            magContainerInterface.openZoomTool(direction);
        }

        /**
         * Delegates the answer to the activity.
         */
        @Override
        public boolean isInZoomTool() {
            MagazineContainerInterface magContainerInterface = (MagazineContainerInterface) getActivity();
            return magContainerInterface.isInZoomTool();
        }
    }
}
