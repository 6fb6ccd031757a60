/*
 * Builds a two-article overview page whose root LinearLayout is vertical in portrait and
 * horizontal otherwise. initView inflates the layout once, binds up to the first two articles to
 * the overview_article_1 and overview_article_2 slots with this object as load listener, and then
 * applies the current device orientation. Neither article controller gets an orientation override.
 * Orientation changes take effect only between initView and destroyView, while the view exists.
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

public class OverviewLayoutControllerTwoArticlesTablet extends OverviewLayoutController {

    /**
     * Null before initView and after destroyView; getView passes it on unchecked.
     */
    private LinearLayout mView = null;

    public OverviewLayoutControllerTwoArticlesTablet (Context context, int overviewPageIndex)
    {
        super(context, overviewPageIndex);
        mLayoutType = OverviewLayoutType.TWO_ARTICLES;
    }

    @Override
    public View getView() { return mView; }

    @Override

    public void initView(LayoutInflater layoutInflater) {
        // The null check prevents a second inflation and duplicate controllers on repeat calls.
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
    protected void onOrientationChangedToPortrait(boolean toPortrait)
    {
        // Without a view the change is skipped entirely, base class handling included.
        if (null != mView) {

            if (toPortrait) {
                mView.setOrientation((LinearLayout.VERTICAL));
            }
            else {
                mView.setOrientation(LinearLayout.HORIZONTAL);
            }

            super.onOrientationChangedToPortrait(toPortrait);
        }
    }

    @Override
    protected void createArticleControllers() {
        // Must run after inflation, since the slots are looked up through mView.
        super.createArticleControllers();
        int articlesCount = mArticles.size();

        // With a single article only slot 1 is bound, and slot 2 gets no controller.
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
    }
}
