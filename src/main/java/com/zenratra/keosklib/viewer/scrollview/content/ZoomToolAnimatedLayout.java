/*
 * Slides four edge panels so that together they frame a zoomed scene. startAnimation finds the
 * left, right, top and bottom child layouts and compares the screen-to-scene ratio on each axis to
 * decide which axis limits the scene. It then computes an end offset for each panel and starts
 * translate animations from the offsets stored by the previous call. The four mLast fields hold
 * that state between calls, so each animation continues from where the last one stopped.
 */
package com.zenratra.keosklib.viewer.scrollview.content;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.Util;

public class ZoomToolAnimatedLayout extends FrameLayout {
    private static final int ANIMATION_DURATION = 500;
    /**
     * End X of the left panel from the previous call; it is negative because the panel moves left,
     * and it starts at 0 before any call.
     */
    float mLastLeft = 0;
    float mLastTop = 0;
    float mLastRight = 0;
    float mLastBottom = 0;

    public ZoomToolAnimatedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     *
     * @param zoomSceneWidth width, which is zoomed to
     * @param zoomSceneHeight height, which is zoomed to
     * @param offsetHeight Y offset, in case image is not rectangular, offset for one of the upper boxes or lower boxes
     * @param offsetWidth X offset, in case image is not rectangular, offset for one of the left-hand boxes or right-hand boxes
     */
    public void startAnimation(float zoomSceneWidth, float zoomSceneHeight, float offsetHeight, float offsetWidth, int scrollBarHeight) {
        LinearLayout leftRect = (LinearLayout) findViewById(R.id.zoomtool_animation_layout_left);
        LinearLayout rightRect = (LinearLayout) findViewById(R.id.zoomtool_animation_layout_right);
        LinearLayout topRect = (LinearLayout) findViewById(R.id.zoomtool_animation_layout_top);
        LinearLayout bottomRect = (LinearLayout) findViewById(R.id.zoomtool_animation_layout_bottom);

        // Height left for the panels once the scroll bar is taken off; both the ratio test and the
        // vertical offsets use it instead of the full screen height.
        int usedHeight = (Util.getScreenHeight(getContext(),true) - scrollBarHeight);

        // Float division, so a zoomSceneWidth of zero gives an infinite ratio rather than an
        // exception, and the else branch is then taken.
        float ratioWidth = Util.getScreenWidth(getContext(),true) / zoomSceneWidth;
        float ratioHeight =usedHeight / zoomSceneHeight;

        float left = 0.0f, right = 0.0f, top = 0.0f, bottom = 0.0f;

        // A smaller width ratio means the scene fills the width first. The side panels then slide
        // a full screen width away, and the top and bottom panels close in. For example,
        // usedHeight 1000, scene height 600 and offset 0 give top = bottom = 800.
        if (ratioWidth < ratioHeight) {
            left = Util.getScreenWidth(getContext(),true);
            right = Util.getScreenWidth(getContext(),true);
            top = ( (usedHeight) + (zoomSceneHeight) ) / 2.0f - offsetHeight;
            bottom = ((usedHeight) + (zoomSceneHeight)) / 2.0f + offsetHeight;
        } else {
            left = ((Util.getScreenWidth(getContext(),true)) + (zoomSceneWidth)) / 2.0f  - offsetWidth;
            right = ((Util.getScreenWidth(getContext(),true)) + (zoomSceneWidth)) / 2.0f + offsetWidth;
            top = usedHeight;
            bottom = usedHeight;
        }

        // Left and top offsets are negated so those panels move toward negative X or Y, while
        // right and bottom move positive. Each animation starts from the matching stored value.
        Animation anim_toLeft = getTranslateAnimation(mLastLeft, 0, -left, 0);
        Animation anim_toRight = getTranslateAnimation(mLastRight, 0, right, 0);
        Animation anim_toTop = getTranslateAnimation(0, mLastTop, 0, -top);
        Animation anim_toBottom = getTranslateAnimation(0, mLastBottom, 0, bottom);

        // Stored before the null check, so the next call starts from these values even if no panel
        // was animated this time.
        mLastLeft = -left;
        mLastRight = right;
        mLastTop = -top;
        mLastBottom = bottom;

        // When the layout has no left panel, nothing is attached, yet the stored offsets above
        // have already changed.
        if (leftRect != null) {
            leftRect.setAnimation(anim_toLeft);
            rightRect.setAnimation(anim_toRight);
            topRect.setAnimation(anim_toTop);
            bottomRect.setAnimation(anim_toBottom);

            // Passing false keeps each animation's own interpolator instead of sharing one across
            // the set.
            AnimationSet animSet = new AnimationSet(false);
            animSet.addAnimation(anim_toBottom);
            animSet.addAnimation(anim_toTop);
            animSet.addAnimation(anim_toRight);
            animSet.addAnimation(anim_toLeft);

            animSet.start();
        }
    }

    /**
     * Takes (oldX, oldY, newX, newY) and reorders them into TranslateAnimation's (fromX, toX,
     * fromY, toY). Fill-after keeps the panel at its end position, which matches the offset that
     * the next call starts from.
     */
    public TranslateAnimation getTranslateAnimation(float oldX, float oldY, float newX, float newY) {
        TranslateAnimation anim = new TranslateAnimation(oldX, newX, oldY, newY);
        anim.setDuration(ANIMATION_DURATION);
        anim.setFillAfter(true);
        return anim;
    }
}
