/*
 * Shows one ArticleFragment per ArticleSummary in a ViewPager. Its FragmentStatePagerAdapter
 * creates the fragments and tracks which one is current. getItem fully loads the fragment at the
 * jump index and only preloads the others. Once a swipe settles, the page listener hides the old
 * current fragment, loads and shows the new one, loads its neighbours and stores its first
 * magazine page in preferences. Lifecycle, back and share events go to mCurrentFragment. On a
 * configuration change, notifyDataSetChanged makes getItemPosition mark every position for reload,
 * and getItem rebuilds them without the cache while mCurrentFragmentIndex and mRealCurrentArticle
 * keep the same article current.
 */
package com.zenratra.keosklib.viewer.smarticle.article;

import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.serverapi.article.ArticleSummary;
import com.zenratra.keosklib.serverapi.article.ArticleSummaryList;
import com.zenratra.keosklib.viewer.MagazineOverviewAbstract;
import com.zenratra.keosklib.viewer.smarticle.SmarticleContainerInterface;

import java.util.ArrayList;

/**
 * This fragment holds the ViewPager to display the Articles.
 */
public class ArticlePagerFragment extends Fragment {

    /**
     * The ArticleSummaryList
     */
    private ArticleSummaryList mArticleSummaryList;

    /**
     * Image showed while the recently opened article is loading.
     */
    private Drawable mJumptToArticleFirstImage;

    /**
     * The ViewPager (that is added to the R.layout.smarticle_article_pager_fragment_layout).
     */
    private ViewPager mViewPager;

    /**
     * The *real* current article fragment.
     */
    private ArticleFragment mRealCurrentArticle = null;

    /**
     * The current fragment.
     */
    private ArticleFragment mCurrentFragment;

    /**
     * Drag menu from the right.
     */
    private ImageView mMenuDragImage;

    /**
     * The index of the currently visible article.
     */
    private int mCurrentPage = -1;

    /**
     * Position that getItem loads fully instead of only preloading; getItem sets it to -1 once
     * used. onCreateView also opens the pager at it, so setJumpToArticleIndex must run before
     * onCreateView.
     */
    private int mJumpToArticleIndex;

    /**
     * Current Fragment Index (used when screen is rotated)
     */
    private int mCurrentFragmentIndex = -1;

    /**
     * Leaves mArticleSummaryList null, so the adapter reports no pages.
     */
    public ArticlePagerFragment() {}

    /**
     * Starts at the first article unless setJumpToArticleIndex changes the index.
     */
    public ArticlePagerFragment(ArticleSummaryList articleSummaryList, Drawable jumptToArticleFirstImage) {
        mArticleSummaryList = articleSummaryList;
        mJumpToArticleIndex = 0;
        mJumptToArticleFirstImage = jumptToArticleFirstImage;
    }

    public void setJumpToArticleIndex(final int jumpToIndex){
        mJumpToArticleIndex = jumpToIndex;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The menu button, the adapter and the page listener all cast the activity to
        // SmarticleContainerInterface, so other activities are rejected here.
        if (getActivity() instanceof SmarticleContainerInterface) {

            // The layout must have a FrameLayout root, an ImageView with id menu_drag_indicator
            // and the ViewPager with id article_pager.
            final FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.smarticle_article_pager_fragment_layout, null);

            mMenuDragImage = (ImageView) layout.findViewById(R.id.menu_drag_indicator);
            if (mMenuDragImage == null) {
                throw new RuntimeException("An ImageView with the id menu_drag_indicator is needed in the content layout in order to be able to show the menu from the right!");
            } else {
                mMenuDragImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((SmarticleContainerInterface)getActivity()).onMenuButtonPressed();
                    }
                });
            }

            mViewPager = (ViewPager) layout.findViewById(R.id.article_pager);
            // The adapter's constructor also installs the page-change listener on this pager.
            mViewPager.setAdapter(new ArticlePagerAdapter(getFragmentManager(), mViewPager));
            // Keeps one page on each side attached; the listener loads those neighbours once a
            // swipe settles.
            mViewPager.setOffscreenPageLimit(1);
            // Opens without animation at the jump index, whose getItem call does the full load.
            mViewPager.setCurrentItem(mJumpToArticleIndex, false);

            return layout;

        } else{
            throw new RuntimeException("Activity must implement the SmarticleContainerInterface");
        }
    }

    /**
     * Only the current article receives onResume and onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mCurrentFragment != null) {
            mCurrentFragment.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCurrentFragment != null) {
            mCurrentFragment.onPause();
        }
    }

    @Override
    public void onDestroy() {
        // Only the current fragment is unloaded here; the others are unloaded when the adapter
        // destroys them.
        super.onDestroy();
        if (mCurrentFragment != null) {
            mCurrentFragment.unload();
            mCurrentFragment = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // save the current fragment index
        if (mCurrentFragment != null) {
            // The tag is the adapter position set in getItem, so this records which article was
            // current before the pages are rebuilt.
            mCurrentFragmentIndex = (Integer) mCurrentFragment.getCustomTag();
        }

        reloadArticles();

        // restore the current fragment
        if (mRealCurrentArticle != null){
            mCurrentFragment = mRealCurrentArticle;
            mRealCurrentArticle = null;
        }
    }

    /**
     * Returns false when no article is current.
     */
    public boolean handleBackPressed() {
        return (mCurrentFragment != null) ? mCurrentFragment.handleBackPressed() : false;
    }

    public String[] handleOnShareClick(View view) {
        return (mCurrentFragment != null) ? mCurrentFragment.handleOnShareClick(view) : null;
    }

    /**
     * The index of the currently visible article.
     */
    public int getVisibleArticleIndex(){
        // Stays -1 until onPageSelected reports a position; getItem does not update it.
        return mCurrentPage;
    }

    /**
     * The current article's magazine page number.
     */
    public int getVisibleArticleMagazinePageNumber(){
        // Defaults to 1 when no article is current or the current one has no summary.
        int magazinePage = 1;
        if (mCurrentFragment != null){
            final ArticleSummary articleSummary = mCurrentFragment.getArticleSummary();
            if(articleSummary != null){
                magazinePage = articleSummary.getFromPage();
            }
        }
        return magazinePage;
    }

    /**
     * Takes the first article whose page range contains magPage, e.g. ranges 1-3 and 4-6 with
     * magPage 5 give index 1. Does nothing when no range matches. The swipe is animated, and the
     * listener loads the target once it settles.
     */
    public void showArticleWithMagazinePage(int magPage){
        int i = -1;
        boolean found = false;
        for(ArticleSummary articleSummary:mArticleSummaryList.getArticles()) {
            i++;
            if(articleSummary.getFromPage() <= magPage && articleSummary.getToPage() >= magPage){
                found = true;
                break;
            }
        }
        if (found) {
            mViewPager.setCurrentItem(i, true);
        }
    }

    /**
     * Makes getItemPosition return POSITION_NONE for every page, so all fragments are rebuilt and
     * loaded again without the cache.
     */
    public void reloadArticles(){
        //reload all articles at new screen orientation
        mViewPager.getAdapter().notifyDataSetChanged();
    }

    /**
     * Listener for changes of the visible article.
     */
    public interface ArticlePagerListener {
        public void onVisibleArticleChanged(int index);
    }

    /**
     * The PagerAdapter used in the ArticlePagerFragment.
     */
    private class ArticlePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Saves the position of the article that need to be reloaded.
         */
        private final ArrayList<Integer> mReloadFragmentsAtPositions = new ArrayList<Integer>();

        /**
         * The listener is registered here because it uses the adapter's getCount and
         * instantiateItem.
         */
        public ArticlePagerAdapter(FragmentManager fm, final ViewPager vPager) {
            super(fm);

            vPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                // Set only when onPageSelected reports a different page, so idle events without a
                // page change do no loading.
                private boolean mPageWasReallyChanged = false;
                /**
                 * The current position. Used to detect the end of the magazine.
                 */
                private int mPrevPosition = -1;

                /**
                 * Save the magazine end reached status (otherwise, onSmarticleEndReached will
                 * be raised for each ScrollEvent).
                 */
                private boolean mMagazineEndReached = false;

                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    if (position != mCurrentPage){
                        mPageWasReallyChanged = true;
                        mCurrentPage = position;
                    } else{
                        mPageWasReallyChanged = false;
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // only if scrolling is finished
                    if (state == ViewPager.SCROLL_STATE_IDLE && mPageWasReallyChanged){

                        // Cleared first so later idle states on the same page do nothing.
                        mPageWasReallyChanged = false;
                        // The old current fragment is hidden before the new one is taken from
                        // instantiateItem, which returns the fragment already held for that
                        // position or creates it through getItem, and is then loaded and shown.
                        if (mCurrentFragment != null) {
                            mCurrentFragment.setVisible(false);
                        }
                        // Show the current page, and let the current fragment know about it
                        mCurrentFragment = (ArticleFragment) ArticlePagerAdapter.super.instantiateItem(vPager, mCurrentPage);
                        mCurrentFragment.load(getActivity());
                        mCurrentFragment.setVisible(true);

                        // preferences mag page
                        MagazineOverviewAbstract.setPreferencesMagPage(getActivity(), ((SmarticleContainerInterface) getActivity()).getCoverItem().getMagId(), mCurrentFragment.getArticleSummary().getFromPage());

                        // also load the previous and next Fragment
                        if (mCurrentPage - 1 > 0) {
                            // Neighbours are only loaded, not shown.
                            ArticleFragment before = (ArticleFragment) ArticlePagerAdapter.super.instantiateItem(vPager, mCurrentPage - 1);
                            before.load(getActivity());
                        }
                        // Bounded by getCount, so the last page has no next neighbour.
                        if (mCurrentPage + 1 < getCount()) {
                            ArticleFragment after = (ArticleFragment) ArticlePagerAdapter.super.instantiateItem(vPager, mCurrentPage + 1);
                            after.load(getActivity());
                        }

                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // Only settled positions count. The end event needs the last page reported
                    // twice in a row, e.g. with 5 articles, position 4 at offset 0 after an
                    // earlier call also at position 4. mMagazineEndReached lets it fire once until
                    // another settled position is seen.
                    if (positionOffset == 0) {

                        //check if the last page is seen twice (means that the user swipes to the right side)
                        if (mPrevPosition == position && position == getCount()-1) {

                            if(!mMagazineEndReached){
                                mMagazineEndReached = true;
                                ((SmarticleContainerInterface)getActivity()).onSmarticleEndReached();
                            }

                        } else {
                            mMagazineEndReached = false;
                        }
                    }
                    // Updated on every call, mid-swipe ones included.
                    mPrevPosition = position;
                }
            });
        }

        @Override
        public Fragment getItem(int position) {
            // The tag stores the position so getItemPosition and onConfigurationChanged can map a
            // fragment back to its article.
            final ArticleSummary articleSummary = mArticleSummaryList.getArticles().get(position);
            final ArticleFragment articleFragment = new ArticleFragment(articleSummary, ((SmarticleContainerInterface) getActivity()).getCoverItem());
            articleFragment.setCustomTag(position);

            // Boxing keeps remove(pos) below on the remove(Object) overload; a plain int would
            // remove by index.
            final Integer pos = new Integer(position);

            boolean loadFragment = false;
            // Pages that are neither the jump target nor marked for reload are only preloaded,
            // from the cache.
            boolean fromCache = true;

            // Matches once, because the jump index is cleared; a later rebuild of this position
            // takes the reload branch instead.
            if (position == mJumpToArticleIndex) {
                // the first page should be pre and fully loaded
                mJumpToArticleIndex = -1; // don't set the first page as the jumpToPage
                loadFragment = true;
            } else if(mReloadFragmentsAtPositions.contains(pos)) {
                // if the page is configured to be reloaded, add the load task.
                loadFragment = true;
                fromCache = false;
                mReloadFragmentsAtPositions.remove(pos);
            }

            articleFragment.preload(getActivity(), fromCache);

            if (loadFragment){
                // After a rebuild, every reloaded page takes this branch and becomes
                // mCurrentFragment in turn; mRealCurrentArticle keeps the one at the saved index
                // so onConfigurationChanged can restore it.
                if (mCurrentFragmentIndex != -1 && mCurrentFragmentIndex == position){
                    // restore the current fragment when the screen is rotated
                    mRealCurrentArticle = articleFragment;
                    mCurrentFragmentIndex = -1; // only apply this once!
                }

                mCurrentFragment = articleFragment;
                // The jump image goes only to the first fully loaded fragment; later ones get
                // null.
                articleFragment.setFirstImage(mJumptToArticleFirstImage);
                mJumptToArticleFirstImage = null;

                articleFragment.setIsOpenedArticle(true);
                articleFragment.load(getActivity());
                // show the current page
                mCurrentFragment.setVisible(true);

                // preferences mag page
                MagazineOverviewAbstract.setPreferencesMagPage(getActivity(), ((SmarticleContainerInterface) getActivity()).getCoverItem().getMagId(), mCurrentFragment.getArticleSummary().getFromPage());

            }
            return articleFragment;
        }

        /**
         * Marks each existing fragment's position for reload and returns POSITION_NONE, so the
         * pager destroys every fragment and calls getItem again.
         */
        @Override
        public int getItemPosition(Object object) {
            // this method will be called every time you call notifyDataSetChanged
            mReloadFragmentsAtPositions.add((Integer) ((ArticleFragment) object).getCustomTag());
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ArticleFragment) object).unload();
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // 0 while no list is set, as with the no-argument constructor.
            return (mArticleSummaryList != null) ? mArticleSummaryList.getArticles().size() : 0;
        }
    }
}
