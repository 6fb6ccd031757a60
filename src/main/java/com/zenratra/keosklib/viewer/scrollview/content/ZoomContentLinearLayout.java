/*
 * A LinearLayout that joins the zoom tree by calling the static helpers of ZoomContentFrameLayout
 * with itself. As a result, regions are offset into each child's coordinates, and scale changes
 * and redraw requests travel exactly as they do in the frame layout.
 */
package com.zenratra.keosklib.viewer.scrollview.content;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout inside zoomable content, passing the zoom information on like
 * ZoomContentFrameLayout.
 */
public class ZoomContentLinearLayout extends LinearLayout implements ZoomContentInterface {

    public ZoomContentLinearLayout(Context context) {
        super(context);
    }

    public ZoomContentLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void drawRegion(Rect visibleRegion, float scale) {
        // The offsets use each child's left and top inside this layout, which LinearLayout sets
        // during layout from its orientation and weights.
        ZoomContentFrameLayout.dispatchDrawRegion(this, visibleRegion, scale);
    }

    @Override
    public void onScaleChanged(float scale) {
        ZoomContentFrameLayout.dispatchScaleChanged(this, scale);
    }

    @Override
    public void requestDrawRegion() {
        ZoomContentFrameLayout.requestDrawRegionOfParent(this);
    }
}
