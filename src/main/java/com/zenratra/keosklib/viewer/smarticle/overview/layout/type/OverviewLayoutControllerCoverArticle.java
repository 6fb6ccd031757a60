/*
 * Builds the overview page that shows one article in the cover layout. initView inflates the
 * layout once and then binds the first article, if there is one, to the overview_article_1 slot,
 * with this object as the controller's load listener. destroyView drops the view, and orientation
 * changes are then ignored until initView runs again.
 */
package com.zenratra.keosklib.viewer.smarticle.overview.layout.type;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.viewer.smarticle.overview.article.OverviewArticleController;
import com.zenratra.keosklib.viewer.smarticle.overview.layout.OverviewLayoutController;

public class OverviewLayoutControllerCoverArticle extends OverviewLayoutController {

    /**
     * Null before initView and after destroyView; getView hands it back unchecked, so callers can
     * receive null.
     */
    private LinearLayout mView = null;

    public OverviewLayoutControllerCoverArticle(Context context, int overviewPageIndex) {
        super(context, overviewPageIndex);
        mLayoutType = OverviewLayoutType.COVER_ARTICLE;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void initView(LayoutInflater layoutInflater) {
        // Inflating only while mView is null makes repeat calls do nothing, so a second controller
        // is not built for the same view.
        if (null == mView) {
            mView = (LinearLayout) layoutInflater.inflate(R.layout.smarticle_overview_layout_cover_article, null);
            createArticleControllers();
        }
    }

    @Override
    public void destroyView() {
        mView = null;
    }

    @Override
    protected void onOrientationChangedToPortrait(boolean toPortrait) {
        if (null != mView) {
            super.onOrientationChangedToPortrait(toPortrait);
        }
    }

    @Override
    protected void createArticleControllers() {
        // Must run after inflation, because the slot is looked up through mView below.
        super.createArticleControllers();
        int articlesCount = mArticles.size();

        // With an empty article list the slot is left without a controller.
        if (articlesCount > 0) {
            ViewGroup articleRootView = (ViewGroup) mView.findViewById(R.id.overview_article_1);
            OverviewArticleController articleController = new OverviewArticleController(mContext, articleRootView, mArticles.get(0), mArticleIndexes.get(0));

            articleController.setLoadListener(this);
            mArticleControllers.add(articleController);
        }
    }
}
