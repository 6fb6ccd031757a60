/*
 * Builds a three-article overview page whose root LinearLayout lays its slots out vertically in
 * portrait and horizontally otherwise. initView inflates the layout a single time, binds up to the
 * first three articles to the overview_article_1 to overview_article_3 slots with this object as
 * each controller's load listener, and then applies the orientation the device currently has.
 * onOrientationChangedToPortrait flips the root's orientation and forwards to the base class, but
 * only while a view exists. After destroyView the page stays unaffected by orientation changes
 * until initView inflates it again.
 */
package com.zenratra.keosklib.viewer.smarticle.overview.layout.type.tablet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.smarticle.overview.article.OverviewArticleController;
import com.zenratra.keosklib.viewer.smarticle.overview.layout.OverviewLayoutController;

public class OverviewLayoutControllerThreeArticlesTablet extends OverviewLayoutController {

    /**
     * Inflated root, or null before initView and after destroyView; the orientation handler relies
     * on this null state.
     */
    private LinearLayout mView = null;

    public OverviewLayoutControllerThreeArticlesTablet (Context context, int overviewPageIndex)
    {
        super(context, overviewPageIndex);
        mLayoutType = OverviewLayoutType.THREE_ARTICLES;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void initView(LayoutInflater layoutInflater) {
        // Inflating only when mView is null means a repeat call neither replaces the view nor adds
        // a second set of controllers.
        if (null == mView)  {
            mView = (LinearLayout) layoutInflater.inflate(R.layout.smarticle_overview_layout_three_articles, null);
            createArticleControllers();

            // In case the layout was not constructed (became visible)
            // in the same orientation as our use-case specifies here,
            // the orientation has to be changed before returning this overview page layout to the page viewer
            onOrientationChangedToPortrait(Util.deviceIsInPortrait(mContext));
        }
    }

    @Override
    public void destroyView() {
        mView = null;
    }

    @Override
    protected void onOrientationChangedToPortrait(boolean toPortrait)
    {
        // Nothing is reoriented, and the base class is not told, while the view is absent.
        if (null != mView) {

            if (toPortrait) {
                mView.setOrientation(LinearLayout.VERTICAL);
            }
            else {
                mView.setOrientation(LinearLayout.HORIZONTAL);
            }

            // The base class is informed only after the root's orientation has been updated.
            super.onOrientationChangedToPortrait(toPortrait);
        }
    }

    @Override
    protected void createArticleControllers() {
        // Runs after inflation, because each slot is found through mView.
        super.createArticleControllers();
        int articlesCount = mArticles.size();

        // Each slot is bound only if that many articles exist. For example, with one article only
        // overview_article_1 gets a controller, using article 0 and index 0.
        if (articlesCount > 0) {
            ViewGroup articleRootView = (ViewGroup) mView.findViewById(R.id.overview_article_1);
            OverviewArticleController articleController = new OverviewArticleController(mContext, articleRootView, mArticles.get(0), mArticleIndexes.get(0));

            articleController.setLoadListener(this);
            mArticleControllers.add(articleController);
        }
        if (articlesCount > 1) {
            ViewGroup articleRootView = (ViewGroup) mView.findViewById(R.id.overview_article_2);
            OverviewArticleController articleController = new OverviewArticleController(mContext, articleRootView, mArticles.get(1), mArticleIndexes.get(1));

            articleController.setLoadListener(this);
            mArticleControllers.add(articleController);
        }
        if (articlesCount > 2) {
            ViewGroup articleRootView = (ViewGroup) mView.findViewById(R.id.overview_article_3);
            OverviewArticleController articleController = new OverviewArticleController(mContext, articleRootView, mArticles.get(2), mArticleIndexes.get(2));

            articleController.setLoadListener(this);
            mArticleControllers.add(articleController);
        }
    }
}
