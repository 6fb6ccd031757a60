/*
 * Shows a magazine's article summaries as a horizontally paged series of overview layouts in an
 * Android support fragment. createLayoutControllers cuts the article list into consecutive chunks,
 * one per OverviewLayoutController. It does this in a layout-type order that is randomly generated
 * once per magazine and then persisted in SharedPreferences. OverviewLayoutPager drives those
 * controllers by index through the inner LayoutPagerAdapter, which preloads, loads, reveals, hides
 * and unloads them and adds or removes their views in the OverviewLayoutScrollView. Jump requests
 * made before any controllers exist are stored and replayed at the end of onCreateView. The
 * hosting activity must implement SmarticleContainerInterface, which supplies the cover item and
 * receives menu and end-of-overview callbacks.
 */
package com.zenratra.keosklib.viewer.smarticle.overview;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.serverapi.article.ArticleSummary;
import com.zenratra.keosklib.serverapi.article.ArticleSummaryList;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.MagazineOverviewAbstract;
import com.zenratra.keosklib.viewer.smarticle.SmarticleContainerInterface;
import com.zenratra.keosklib.viewer.smarticle.overview.layout.OverviewLayoutController;
import com.zenratra.keosklib.viewer.smarticle.overview.pager.OverviewLayoutPager;
import com.zenratra.keosklib.viewer.smarticle.overview.pager.OverviewLayoutScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OverviewFragment extends Fragment {
    /**
     * Both preference keys get the magazine external id appended: the ROOT key holds the
     * layout-type ordinals joined by "~", and the GENERATED key is a boolean flag saying that the
     * ROOT entry was written.
     */
    private static final String SHARED_PREFERENCES_ARTICLE_OVERVIEW_ROOT = "ArticleOverview_";
    private static final String SHARED_PREFERENCES_ARTICLE_OVERVIEW_GENERATED = "ArticleOverviewGenerated_";

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the fragment; it is used only to defer configuration-change dispatch.
     */
    private Handler mHandler = new Handler();
    private ArticleSummaryList mArticleSummaryList;
    private ArrayList<OverviewLayoutController> mLayoutControllers;
    private OverviewLayoutController mCurrentLayout;
    private OverviewLayoutScrollView mOverviewScrollView;
    private OverviewLayoutPager mLayoutPager;
    private OverviewLayoutPager.OverviewLayoutPagerAdapter mLayoutPagerAdapter;
    private SharedPreferences mSharedPreferences;
    /**
     * Pending jump targets recorded while no controllers exist; -1 and null mean nothing pending,
     * and the external id wins if both are set.
     */
    private int mShowPageWithMagazinePage = -1;
    private String mShowPageWithArticleExternalId = null;
    /**
     * Only gates resuming the current controller in onResume; onPause pauses it regardless of this
     * flag.
     */
    private boolean mVisible = true;
    private ImageView mMenuDragImage;

    public void setArticleSummaryList(ArticleSummaryList articleSummaryList) {
        // Before the view exists this only stores the list, and onCreateView builds the
        // controllers from it later; afterwards the old controllers are detached and unloaded and
        // the pager reloads.
        mArticleSummaryList = articleSummaryList;
        // rebuild the layouts if the view has already been created
        if (mLayoutPager != null) {
            createLayoutControllers();
            // update state
            mLayoutPager.reload();
        }
    }

    public ArticleSummaryList getArticleSummaryList() {
        return mArticleSummaryList;
    }

    public void setVisible(boolean visible) {
        this.mVisible = visible;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every later callback casts getActivity() to SmarticleContainerInterface, so the check
        // fails early here instead of with a ClassCastException later.
        if (!(this.getActivity() instanceof SmarticleContainerInterface)) {
            throw new RuntimeException("Activity must implement the SmarticleContainerInterface");
        }

        // inflate content layout
        FrameLayout contentLayout = (FrameLayout) inflater.inflate(R.layout.smarticle_overview_fragment_layout, null);
        mMenuDragImage = (ImageView) contentLayout.findViewById(R.id.menu_drag_indicator);
        if (mMenuDragImage == null) {
            throw new RuntimeException("An ImageView with the id menu_drag_indicator is needed in the content layout " +
                    "in order to be able to show the menu from the right!");
        }
        // The drag indicator is the only control in this fragment that opens the menu, through the
        // activity callback.
        mMenuDragImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SmarticleContainerInterface) getActivity()).onMenuButtonPressed();
            }
        });

        // The scroll view receives the gestures and forwards them to the pager, which is
        // registered as its listener below.
        mOverviewScrollView = (OverviewLayoutScrollView) contentLayout.findViewById(R.id.overview_layout_container);
        // get shared preferences
        mSharedPreferences = getActivity().getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        // generate layout list
        mLayoutControllers = new ArrayList<>();
        // create all needed layout controllers for this article summary list
        createLayoutControllers();

        // create and init layout pager system
        mLayoutPager = new OverviewLayoutPager();
        // Controllers are built before the pager is set up, so the adapter, which reads
        // mLayoutControllers directly, already has content when init runs.
        mLayoutPagerAdapter = new LayoutPagerAdapter();
        mLayoutPager.setAdapter(mLayoutPagerAdapter);
        mOverviewScrollView.setListener(mLayoutPager);
        mLayoutPager.init();

        // user wants to start in a special magazine page
        if (mShowPageWithArticleExternalId != null) {
            // A stored request is replayed without animation because the view is only now being
            // created.
            showPageWithArticleExternalId(mShowPageWithArticleExternalId, false);
        } else if (mShowPageWithMagazinePage != -1) {
            showPageWithMagazinePage(mShowPageWithMagazinePage, false);
        }
        return contentLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // resume the current layout
        if (mVisible) {
            // The range check covers a pager index of -1 and an index left over from a rebuilt
            // controller list that became shorter.
            int currentPagerIndex = mLayoutPager.getCurrentIndex();
            if (currentPagerIndex >= 0 && currentPagerIndex < mLayoutControllers.size()) {
                OverviewLayoutController currentController = mLayoutControllers.get(currentPagerIndex);
                currentController.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        int currentPagerIndex = mLayoutPager.getCurrentIndex();
        if (currentPagerIndex >= 0 && currentPagerIndex < mLayoutControllers.size()) {
            OverviewLayoutController currentController = mLayoutControllers.get(currentPagerIndex);
            currentController.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unload all layouts
        for (OverviewLayoutController layoutController : mLayoutControllers) {
            layoutController.unload();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Controllers are notified 100 ms later through the handler, after this method and the
        // super call have returned; newConfig is final so the runnable can capture it.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                for (OverviewLayoutController controller : mLayoutControllers) {
                    controller.onConfigurationChanged(newConfig);
                }
            }
        }, 100);
        super.onConfigurationChanged(newConfig);
    }

    public void showPageWithArticleSummary(int articleSummaryIndex, boolean animated) {
        // The pager page index equals the controller's position in mLayoutControllers. The first
        // controller that holds the article wins, and if none holds it no jump happens.
        int pageIndex = 0;
        for (OverviewLayoutController controller : mLayoutControllers) {
            if (controller.hasArticleIndex(articleSummaryIndex)) {
                mLayoutPager.jumpToPage(pageIndex, animated);
                break;
            }
            pageIndex++;
        }
    }

    public void showPageWithArticleExternalId(String articleExternalId, boolean animated) {
        if (mLayoutControllers != null && mLayoutControllers.size() > 0) {
            // Starts at -1 so that after the increment it is the zero-based position of the
            // matching article; a match on the third article gives 2.
            int articleSummaryIndex = -1;
            boolean found = false;

            for (ArticleSummary articleSummary : mArticleSummaryList.getArticles()) {
                articleSummaryIndex++;
                if (articleSummary.getExternalId().equals(articleExternalId)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                showPageWithArticleSummary(articleSummaryIndex, animated);
            }
        } else {
            // must be delayed until layout controllers have been initialized
            mShowPageWithArticleExternalId = articleExternalId;
        }
    }

    public void showPageWithMagazinePage(int magazinePage, boolean animated) {
        // If no controllers exist yet, the request is stored instead and onCreateView replays it
        // once they do.
        if (mLayoutControllers != null && mLayoutControllers.size() > 0) {
            // find the article whose first page is nearest to magazinePage
            int diff = -1;
            // diff of -1 marks that no candidate has been seen yet. Because the comparison is
            // strict, ties keep the earlier article: with fromPages 1, 5, 9 and magazinePage 7 the
            // diffs are 6, 2, 2 and index 1 is chosen.
            int articleSummaryIndex = -1;

            // search for that article with the smallest difference
            for (int i = 0; i < mArticleSummaryList.getArticles().size(); i++) {
                // calc distance from magazinePage to FromPage
                int currentDiff = Math.abs(mArticleSummaryList.getArticles().get(i).getFromPage() - magazinePage);

                // found one that is nearer
                if (currentDiff < diff || diff == -1) {
                    diff = currentDiff;
                    articleSummaryIndex = i;
                }
            }
            // The index stays -1 only when the article list is empty.
            if (articleSummaryIndex != -1) {
                showPageWithArticleSummary(articleSummaryIndex, animated);
            }
        } else {
            // must be delayed until layout controllers have been initialized
            mShowPageWithMagazinePage = magazinePage;
        }
    }

    /**
     * pages[0] is the left page and pages[1] the right page, each -1 when unset. The method
     * returns the article whose fromPage..toPage range (inclusive) contains a set page only if
     * exactly one article matches; otherwise, or for a null array, it returns -1. With articles
     * 1..4 and 5..8, pages {4,5} match both and give -1, while pages {6,7} give 1.
     */
    public int checkArticleToOpen(int pages[]) {
        if (pages != null) {
            // neither page is set
            if (pages[0] == -1 && pages[1] == -1) {
                return -1;
            }

            int foundCounts = 0;
            // Holds the last matching index, which is only meaningful when foundCounts ends at
            // one.
            int foundArticleIndex = 0;

            boolean checkLeft = pages[0] != -1;
            boolean checkRight = pages[1] != -1;

            // an article is only returned if exactly one article covers the given pages
            for (int i = 0; i < mArticleSummaryList.getArticles().size(); i++) {
                ArticleSummary articleSummary = mArticleSummaryList.getArticles().get(i);
                if (checkLeft && checkRight) {
                    if (
                            (articleSummary.getFromPage() <= pages[0]
                                    && articleSummary.getToPage() >= pages[0])
                                    || (articleSummary.getFromPage() <= pages[1]
                                    && articleSummary.getToPage() >= pages[1])) {
                        foundCounts++;
                        foundArticleIndex = i;
                    }
                } else if (checkLeft) {
                    if (articleSummary.getFromPage() <= pages[0]
                            && articleSummary.getToPage() >= pages[0]) {
                        foundCounts++;
                        foundArticleIndex = i;
                    }
                } else if (checkRight) {
                    if (articleSummary.getFromPage() <= pages[1]
                            && articleSummary.getToPage() >= pages[1]) {
                        foundCounts++;
                        foundArticleIndex = i;
                    }
                }
            }
            if (foundCounts == 1) {
                return foundArticleIndex;
            }
        }
        return -1;
    }

    public int getCurrentMagazinePageNumber() {
        // Falls back to page 1 until a layout has been revealed and mCurrentLayout is set.
        return mCurrentLayout != null ? mCurrentLayout.getMinMagazinePageNumber() : 1;
    }

    /**
     * Does nothing while no article list is set. Otherwise it rebuilds the controllers from
     * scratch, filling them in layout order with consecutive articles.
     */
    private void createLayoutControllers() {
        // create layouts
        if (mArticleSummaryList != null) {
            // get random order from shared preferences
            ArrayList<OverviewLayoutController.OverviewLayoutType> layoutOrder = loadLayoutOrder();

            // remove existing controllers
            for (OverviewLayoutController oldController : mLayoutControllers) {
                // The old views are detached and unloaded before the list is cleared, so no stale
                // view stays in the scroll view.
                mOverviewScrollView.removeView(oldController.getView());
                oldController.unload();
            }
            mLayoutControllers.clear();

            int articlesLowerBoundary = 0;
            List<ArticleSummary> articles = mArticleSummaryList.getArticles();
            int articlesCount = articles.size();

            // tablet support
            boolean isTablet = Dimensions.isTablet(getResources());

            // iterate layouts
            int overviewPageIndex = 0;
            for (OverviewLayoutController.OverviewLayoutType overviewLayoutType : layoutOrder) {
                // overviewPageIndex gives each controller its position, which matches its index in
                // mLayoutControllers.
                OverviewLayoutController controller = OverviewLayoutController.getOverviewLayoutController(getActivity(), overviewLayoutType, overviewPageIndex, isTablet);
                // add articleSummary items in this layout
                int articlesUpperBoundary = articlesLowerBoundary + overviewLayoutType.getNrOfArticles();
                // articlesLowerBoundary is not reset between layouts, so each controller continues
                // where the previous one stopped. If the first type held 3 articles and the second
                // 4, six articles would go in as 0-2 and 3-5. The loop stops at articlesCount, so
                // trailing controllers can stay partly or fully empty. A stored order with too few
                // slots leaves the remaining articles out.
                for (; articlesLowerBoundary < articlesUpperBoundary && articlesLowerBoundary < articlesCount; articlesLowerBoundary++) {
                    controller.addArticleSummary(articles.get(articlesLowerBoundary), articlesLowerBoundary);
                }
                // add controller
                mLayoutControllers.add(controller);
                overviewPageIndex++;
            }
        }
    }

    // generate random order or read order from shared preferences
    // the order is saved to sharedPreferences with the magazine external id as unique id
    // it is reused each time the magazine is re-opened, but each magazine can differ
    private ArrayList<OverviewLayoutController.OverviewLayoutType> loadLayoutOrder() {
        // A random order is generated and saved only when none is stored, so the same magazine
        // keeps the same layout sequence across openings.
        ArrayList<OverviewLayoutController.OverviewLayoutType> layoutRandomOrder = retriveOrderFromSharedPreferences();
        if (layoutRandomOrder == null) {
            layoutRandomOrder = generateRandomLayoutTypeOrder();
            saveOrderToSharedPreferences(layoutRandomOrder);
        }
        return layoutRandomOrder;
    }

    private ArrayList<OverviewLayoutController.OverviewLayoutType> retriveOrderFromSharedPreferences() {
        ArrayList<OverviewLayoutController.OverviewLayoutType> layoutRandomOrder = null;
        // check if order has been computed before
        String magazineExternalId = ((SmarticleContainerInterface) getActivity()).getCoverItem().getMagazineExternalId();
        // The flag is checked first. A missing or null string also yields null, which makes
        // loadLayoutOrder generate and save a new order.
        boolean isListGenerated = mSharedPreferences.getBoolean(SHARED_PREFERENCES_ARTICLE_OVERVIEW_GENERATED + magazineExternalId, false);
        if (isListGenerated) {
            // read from shared preferences
            String sharedPreferencesList = mSharedPreferences.getString(SHARED_PREFERENCES_ARTICLE_OVERVIEW_ROOT + magazineExternalId, null);
            // split into layout type ordinals
            if (sharedPreferencesList != null) {
                // The saved string ends with "~", and String.split drops trailing empty strings,
                // so "0~1~" yields the tokens "0" and "1".
                String[] orderTokens = sharedPreferencesList.split("~");
                layoutRandomOrder = new ArrayList<>();
                for (String orderToken : orderTokens) {
                    layoutRandomOrder.add(OverviewLayoutController.OverviewLayoutType.fromOrdinal(Integer.parseInt(orderToken)));
                }
            }
        }
        return layoutRandomOrder;
    }

    private void saveOrderToSharedPreferences(ArrayList<OverviewLayoutController.OverviewLayoutType> layoutRandomOrder) {
        // Writes each ordinal followed by "~", the format that retriveOrderFromSharedPreferences
        // splits again.
        StringBuilder sharedPreferencesList = new StringBuilder();
        for (OverviewLayoutController.OverviewLayoutType type : layoutRandomOrder) {
            sharedPreferencesList.append(type.ordinal());
            sharedPreferencesList.append("~");
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(SHARED_PREFERENCES_ARTICLE_OVERVIEW_ROOT + ((SmarticleContainerInterface) getActivity()).getCoverItem().getMagazineExternalId(), sharedPreferencesList.toString());
        editor.putBoolean(SHARED_PREFERENCES_ARTICLE_OVERVIEW_GENERATED + ((SmarticleContainerInterface) getActivity()).getCoverItem().getMagazineExternalId(), true);
        // commit writes synchronously, so the order is stored before the controllers are built
        // from it.
        editor.commit();
    }

    private ArrayList<OverviewLayoutController.OverviewLayoutType> generateRandomLayoutTypeOrder() {
        ArrayList<OverviewLayoutController.OverviewLayoutType> layoutRandomOrder = new ArrayList<>();

        // only the first two layout types are used
        int layoutTypesAllowed = 2;
        // Each draw picks ordinal 0 or 1 because nextInt(2) is exclusive of 2.
        Random rand = new Random();
        int sum = 0;
        int articlesCount = mArticleSummaryList.getArticles().size();
        // Being a do-while loop, it always produces at least one layout, even for an empty article
        // list. It stops as soon as the combined capacity covers every article, so the last layout
        // may have spare slots.
        do {
            // between 0 and allowed layout counts
            int randInt = rand.nextInt(layoutTypesAllowed);
            OverviewLayoutController.OverviewLayoutType type = OverviewLayoutController.OverviewLayoutType.fromOrdinal(randInt);
            layoutRandomOrder.add(type);
            sum += type.getNrOfArticles();
        } while (sum < articlesCount);
        return layoutRandomOrder;
    }

    public interface OverviewFragmentListener {
        public void onArticleSelected();
    }

    /**
     * OverviewLayoutPager drives the controllers through this adapter using indices into
     * mLayoutControllers; the pager must pass indices within getCount.
     */
    private class LayoutPagerAdapter implements OverviewLayoutPager.OverviewLayoutPagerAdapter {

        @Override
        public int getCount() {
            return mLayoutControllers.size();
        }

        @Override
        public void preloadLayout(int index) {
            mLayoutControllers.get(index).preload();
        }

        @Override
        public void loadLayout(int index) {
            mLayoutControllers.get(index).load();
        }

        @Override
        public void scrollLayout(int index, float velocityX) {
            mLayoutControllers.get(index).doScroll(velocityX);
        }

        @Override
        public void revealLayout(int index, boolean animate, final OverviewLayoutPager.OverviewLayoutAnimationListener animListener) {
            // Set before presenting so that getCurrentMagazinePageNumber and the page saved below
            // refer to this layout.
            mCurrentLayout = mLayoutControllers.get(index);

            // animate
            if (animate) {
                // The loading animation is stopped when the reveal animation finishes, or
                // immediately without animation. In both cases the layout's lowest magazine page
                // is then saved as the magazine's current page.
                mCurrentLayout.present(true, new OverviewLayoutController.LayoutAnimationListener() {

                    @Override
                    public void onAnimationStarted() {
                        if (animListener != null) {
                            animListener.onAnimationStarted();
                        }
                    }

                    @Override
                    public void onAnimationFinished() {
                        if (animListener != null) {
                            animListener.onAnimationFinished();
                        }
                        // this will stop our loading animation
                        Util.stopLoadingAnimation();
                    }
                });
            } else {
                mCurrentLayout.present(false, null);
                Util.stopLoadingAnimation();
            }
            // update magazine page
            MagazineOverviewAbstract.setPreferencesMagPage(getActivity(), ((SmarticleContainerInterface) getActivity()).getCoverItem().getMagId(), mCurrentLayout.getMinMagazinePageNumber());
        }

        @Override
        public void hideLayout(int index, final OverviewLayoutPager.PagerScrollDirection direction, boolean animated, final OverviewLayoutPager.OverviewLayoutAnimationListener animListener) {
            if (animated) {
                // The pager's listener is optional, so each forward is null-checked; unlike the
                // reveal, hiding does not touch the loading animation.
                mLayoutControllers.get(index).hide(direction, true, new OverviewLayoutController.LayoutAnimationListener() {
                    @Override
                    public void onAnimationStarted() {
                        if (animListener != null) {
                            animListener.onAnimationStarted();
                        }
                    }

                    @Override
                    public void onAnimationFinished() {
                        if (animListener != null) {
                            animListener.onAnimationFinished();
                        }
                    }
                });
            } else {
                mLayoutControllers.get(index).hide(direction, false, null);
            }
        }

        @Override
        public void repositionLayout(int index) {
            // Always calls reposition with true, whatever state the pager is in.
            mLayoutControllers.get(index).reposition(true);
        }

        @Override
        public void unloadLayout(int index) {
            mLayoutControllers.get(index).unload();
        }

        @Override
        public void leftBoundaryReached() {
            // no action on left boundary
        }

        /**
         * Reaching the end of the last layout is reported to the activity; the left boundary has
         * no counterpart.
         */
        @Override
        public void rightBoundaryReached() {
            ((SmarticleContainerInterface) getActivity()).onSmarticleEndReached();
        }

        @Override
        public void addLayoutToView(int index, boolean moveBehind) {
            // The view is tagged with its controller index. It is added only when it has no
            // parent, because ViewGroup.addView throws IllegalStateException for a view that is
            // already attached, so repeated calls are harmless.
            OverviewLayoutController controller = mLayoutControllers.get(index);
            View layoutView = controller.getView();
            // assign index to tag
            layoutView.setTag(index);
            // add controller layoutView to pager list if it has no parent yet
            if (layoutView.getParent() == null) {
                mOverviewScrollView.addView(layoutView);
            }
            // reorder behind visible layoutView
            if (moveBehind) {
                mOverviewScrollView.moveChildToBack(layoutView);
            }
        }

        @Override
        public void moveLayoutBehindVisibleLayout(int visibleIndex, int index) {
            OverviewLayoutController controller = mLayoutControllers.get(index);
            OverviewLayoutController visibleController = mLayoutControllers.get(visibleIndex);
            View visibleLayoutView = visibleController.getView();
            View layoutView = controller.getView();
            // bring the layout forward, then the visible layout above it
            if (layoutView.getParent() != null) {
                layoutView.bringToFront();
            }
            if (visibleLayoutView.getParent() != null) {
                visibleLayoutView.bringToFront();
            }
        }

        @Override
        public void removeLayoutFromView(int index) {
            OverviewLayoutController controller = mLayoutControllers.get(index);
            // Only detaches the view; the controller keeps its loaded state until unloadLayout is
            // called.
            mOverviewScrollView.removeView(controller.getView());
        }

        @Override
        public boolean isLayoutLoaded(int index) {
            // The true argument is passed through unchanged to the controller's own check.
            return mLayoutControllers.get(index).isLayoutLoaded(true);
        }
    }
}
