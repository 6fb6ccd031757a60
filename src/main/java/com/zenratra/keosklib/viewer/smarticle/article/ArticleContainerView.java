package com.zenratra.keosklib.viewer.smarticle.article;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The FrameLayout that contains all article elements (summary, sections, ...). It resizes
 * to the screen width as well as to the parallax height, in order to allow scrolling
 * without scrolling issues.
 */
public class ArticleContainerView extends FrameLayout {

    private int mScrollViewHeight = 0;
    private int mParallaxHeight = 0;
    private boolean mUseScrollSpeedScale = false;

    public ArticleContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParallaxHeight(int height) {
        mParallaxHeight = height;
        requestLayout();
    }

    public void setUseScrollSpeedScale(boolean scroll) {
        mUseScrollSpeedScale = scroll;
    }

    public void setScrollViewHeight(int height) {
        mScrollViewHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Until both heights are set, the height measured by FrameLayout is kept.
        if (mScrollViewHeight != 0 && mParallaxHeight != 0) {
            final int ratio = (mUseScrollSpeedScale) ? 2 : 1;
            // With scroll speed scaling the parallax overhang is doubled, e.g. scroll view 1000
            // and parallax 1300 give 1000 + 300 * 2 = 1600.
            final int newHeight = mScrollViewHeight + (mParallaxHeight - mScrollViewHeight) * ratio;
            setMeasuredDimension(widthMeasureSpec, newHeight);
        }
    }
}
