/*
 * Builds a three-article overview page whose root LinearLayout stacks its article slots vertically
 * in portrait and places them side by side otherwise. initView inflates the layout once and binds
 * up to the first three articles to the slots overview_article_1 to overview_article_3,
 * registering this object as each controller's load listener. It then applies the current device
 * orientation. Later orientation changes go through onOrientationChangedToPortrait, which does
 * nothing while no view exists, so after destroyView the page reacts again only once initView has
 * inflated it anew.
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

public class OverviewLayoutControllerThreeArticlesPhone extends OverviewLayoutController {

    /**
     * Root of the inflated layout: null before initView and after destroyView, which is the state
     * the orientation handler tests.
     */
    private LinearLayout mView = null;

    public OverviewLayoutControllerThreeArticlesPhone(Context context, int overviewPageIndex) {
        super(context, overviewPageIndex);
        mLayoutType = OverviewLayoutType.THREE_ARTICLES;
    }

    @Override
    public View getView() {
        return mView;
    }

    @Override
    public void initView(LayoutInflater layoutInflater) {
        // The null check keeps repeat calls from inflating again and adding a second set of
        // article controllers.
        if (null == mView) {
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
    protected void onOrientationChangedToPortrait(boolean toPortrait) {
        // With no view there is nothing to reorient, so the base class handling is skipped as
        // well.
        if (null != mView) {
            if (toPortrait) {
                mView.setOrientation(LinearLayout.VERTICAL);
            } else {
                mView.setOrientation(LinearLayout.HORIZONTAL);
            }
            // The root's own orientation is set before the base class handles the change.
            super.onOrientationChangedToPortrait(toPortrait);
        }
    }

    @Override
    protected void createArticleControllers() {
        // Runs only after inflation, since each slot below is found through mView.
        super.createArticleControllers();
        int articlesCount = mArticles.size();

        // Slots are filled in order only while articles remain. With two articles, slots 1 and 2
        // get articles 0 and 1 with their matching indexes, and overview_article_3 gets no
        // controller.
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
