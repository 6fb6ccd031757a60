/*
 * A FrameLayout of object views that picks the object a double tap should zoom to, converting
 * between zoomed and unzoomed page pixels with the scale of its zooming parent.
 */
package com.zenratra.keosklib.magelements;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentFrameLayout;

/**
 * A page holding the views of its objects. Gives the "smart zoom" rectangle for a double tap: the
 * object under the tapped point.
 */
public class PageView extends FrameLayout {

    public PageView(Context context) {
        super(context);
    }

    /**
     * @param x the tapped point on this page, in pixels at the current zoom scale
     * @param y see x
     * @return the bounds (same units) of the topmost object smaller than the page at that point, or
     * null if there is none
     */
    public Rect getSmartZoomRect(int x, int y) {
        float scale = ZoomContentFrameLayout.getScaleOfParent(this);
        int pageX = (int) (x / scale);
        int pageY = (int) (y / scale);
        Rect hitRect = new Rect();
        // Walks the children from last to first, which is top to bottom in drawing order, skipping
        // hidden ones; objects as large as the page in both directions are passed over.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() != VISIBLE) {
                continue;
            }
            child.getHitRect(hitRect);
            if (hitRect.contains(pageX, pageY) && (hitRect.width() < getWidth() || hitRect.height() < getHeight())) {
                // Example: at scale 2 a tap at 400,300 is page point 200,150; a child spanning
                // 100,100 to 300,200 contains it and is narrower than the page, so the result
                // spans 200,200 to 600,400.
                return new Rect(Math.round(hitRect.left * scale), Math.round(hitRect.top * scale),
                        Math.round(hitRect.right * scale), Math.round(hitRect.bottom * scale));
            }
        }
        return null;
    }
}
