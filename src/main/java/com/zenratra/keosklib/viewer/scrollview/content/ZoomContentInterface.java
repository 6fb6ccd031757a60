/*
 * Contract for views in the zoom tree: they receive the visible region and the scale from above,
 * hear about scale changes, and can ask the holder above them to send the region again.
 */
package com.zenratra.keosklib.viewer.scrollview.content;

import android.graphics.Rect;

/**
 * Content of a ZoomScrollView which wants to know which part of it is visible at which scale, e.g.
 * to load images in a resolution that fits the zoom.
 */
public interface ZoomContentInterface {

    /**
     * @param visibleRegion the visible region relative to this content, in pixels at the given scale
     * @param scale         the current scale of the content
     */
    void drawRegion(Rect visibleRegion, float scale);

    void onScaleChanged(float scale);

    /**
     * Asks the zoom scroll view holding this content to send drawRegion again.
     */
    void requestDrawRegion();
}
