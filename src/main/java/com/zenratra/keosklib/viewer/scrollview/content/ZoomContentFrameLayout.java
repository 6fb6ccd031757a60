/*
 * Passes zoom state through a view tree. drawRegion and onScaleChanged travel down to direct
 * children that implement ZoomContentInterface, while requestDrawRegion climbs up to the first
 * ancestor that implements it. The static helpers hold this logic so other layouts can reuse it by
 * passing themselves as the ViewGroup. Children that are not zoom content are skipped, so zoom
 * content nested under a plain view receives nothing.
 */
package com.zenratra.keosklib.viewer.scrollview.content;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * FrameLayout inside zoomable content: passes drawRegion and onScaleChanged on to its children
 * which are ZoomContentInterfaces, and requestDrawRegion up to the zoomable content holding it.
 */
public class ZoomContentFrameLayout extends FrameLayout implements ZoomContentInterface {

    public ZoomContentFrameLayout(Context context) {
        super(context);
    }

    public ZoomContentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomContentFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void drawRegion(Rect visibleRegion, float scale) {
        dispatchDrawRegion(this, visibleRegion, scale);
    }

    @Override
    public void onScaleChanged(float scale) {
        dispatchScaleChanged(this, scale);
    }

    @Override
    public void requestDrawRegion() {
        requestDrawRegionOfParent(this);
    }

    /**
     * The scale of the zoomable content holding this layout, 1 if there is none.
     */
    public float getScale() {
        return getScaleOfParent(this);
    }

    /**
     * Sends the region, moved into each child's coordinates, to the children which are zoom content.
     */
    public static void dispatchDrawRegion(ViewGroup viewGroup, Rect visibleRegion, float scale) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ZoomContentInterface) {
                // Each child gets its own copy of the region, so offsetting it never shifts the
                // region seen by the next child or by the caller.
                Rect childRegion = new Rect(visibleRegion);
                // Child positions are in unscaled layout pixels while the region is in scaled
                // pixels, so the position is scaled first. For example, a child at left 100 with
                // scale 2 and a region starting at 300 receives a region starting at 100.
                childRegion.offset(-Math.round(child.getLeft() * scale), -Math.round(child.getTop() * scale));
                ((ZoomContentInterface) child).drawRegion(childRegion, scale);
            }
        }
    }

    public static void dispatchScaleChanged(ViewGroup viewGroup, float scale) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ZoomContentInterface) {
                ((ZoomContentInterface) child).onScaleChanged(scale);
            }
        }
    }

    public static void requestDrawRegionOfParent(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            // Stops at the nearest zoom-aware ancestor, which passes the request further up
            // itself, as this class does through this same method.
            if (parent instanceof ZoomContentInterface) {
                ((ZoomContentInterface) parent).requestDrawRegion();
                return;
            }
            parent = parent.getParent();
        }
    }

    public static float getScaleOfParent(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            // The nearest enclosing ZoomContentFrameLayout answers through its own getScale, which
            // repeats this climb; when no such ancestor remains, 1 is returned.
            if (parent instanceof ZoomContentFrameLayout) {
                return ((ZoomContentFrameLayout) parent).getScale();
            }
            parent = parent.getParent();
        }
        return 1f;
    }
}
