/*
 * Builds a two-article overview page whose root LinearLayout is vertical in portrait and
 * horizontal otherwise. initView inflates the layout once, binds up to the first two articles to
 * the overview_article_1 and overview_article_2 slots with this object as load listener, and then
 * applies the current device orientation. The first article's controller always gets a vertical
 * orientation override; the second gets none. Orientation changes are ignored while the view is
 * absent, that is, before initView or after destroyView.
 */
package com.zenratra.keosklib.viewer.smarticle.overview.layout.type.phone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.smarticle.overview.article.OverviewArticleController;
import com.zenratra.keosklib.viewer.smarticle.overview.layout.OverviewLayoutController;

public class OverviewLayoutControllerTwoArticlesPhone extends OverviewLayoutController {

    /**
     * Null outside the span from initView to destroyView; getView returns it unchecked.
     */
    private LinearLayout mView = null;

    public OverviewLayoutControllerTwoArticlesPhone(Context context, int overviewPageIndex) {
        super(context, overviewPageIndex);
        mLayoutType = OverviewLayoutType.TWO_ARTICLES;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void initView(LayoutInflater layoutInflater) {
        // The null check stops repeat calls from inflating again or adding duplicate article
        // controllers.
        if (null == mView) {
            mView = (LinearLayout) layoutInflater.inflate(R.layout.smarticle_overview_layout_two_articles, null);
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
    protected void onOrientationChangedToPortrait(boolean toPortrait) {
        // Skipping everything without a view also keeps the base class from handling the change.
        if (null != mView) {
            if (toPortrait) {
                mView.setOrientation(LinearLayout.VERTICAL);
            } else {
                mView.setOrientation(LinearLayout.HORIZONTAL);
            }
            super.onOrientationChangedToPortrait(toPortrait);
        }
    }

    @Override
    protected void createArticleControllers() {
        // Called after inflation because the slots are looked up through mView.
        super.createArticleControllers();
        int articlesCount = mArticles.size();

        // With one article, only slot 1 is bound; with none, neither slot gets a controller.
        if (articlesCount > 0) {
            ViewGroup articleRootView = (ViewGroup) mView.findViewById(R.id.overview_article_1);
            OverviewArticleController articleController = new OverviewArticleController(mContext, articleRootView, mArticles.get(0), mArticleIndexes.get(0));

            // The override is set only on the first slot's controller, whatever the page's own
            // orientation is.
            articleController.setOverrideOrientation(OverviewArticleController.OverrideOrientation.VERTICAL);
            articleController.setLoadListener(this);
            mArticleControllers.add(articleController);
        }
        if (articlesCount > 1) {
            ViewGroup articleRootView = (ViewGroup) mView.findViewById(R.id.overview_article_2);
            OverviewArticleController articleController = new OverviewArticleController(mContext, articleRootView, mArticles.get(1), mArticleIndexes.get(1));

            articleController.setLoadListener(this);
            mArticleControllers.add(articleController);
        }
    }
}
