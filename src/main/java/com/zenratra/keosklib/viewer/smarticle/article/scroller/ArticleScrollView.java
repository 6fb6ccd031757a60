/*
 * A ScrollView that reports its vertical scroll offset to a single listener each time the scroll
 * position changes. Setting a new listener replaces the old one, and setting null stops the
 * reports.
 */
package com.zenratra.keosklib.viewer.smarticle.article.scroller;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Vertical scroll view of an article which tells its listener the scroll position.
 */
public class ArticleScrollView extends ScrollView {

    public interface ArticleScrollViewListener {
        void onScroll(int yPos);
    }

    private ArticleScrollViewListener mListener;

    public ArticleScrollView(Context context) {
        super(context);
    }

    public ArticleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArticleScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(ArticleScrollViewListener listener) {
        mListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The super call keeps ScrollView's own handling. Only the new top offset t is passed on,
        // so horizontal changes and the previous position are not reported.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mListener != null) {
            mListener.onScroll(t);
        }
    }
}
