/*
 * Checks the cover grid on a large landscape screen where the manifest names no default view. One
 * test taps covers through tapCover and follows both actions a cover offers: reading, which starts
 * a viewer for a result, and details, which the back key closes again. The other builds a grid
 * through its attribute-set constructor and feeds it a raw touch.
 */
package com.zenratra.keosklib.cover.grid;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cover grid on a tablet (no default view in the manifest): a tapped cover offers to read it
 * or to show its details.
 */
@Config(qualifiers = "xlarge-land")
public class CustomGridViewTest extends KioskTestCase {

    @Test
    public void aTappedCoverOffersReadAndDetails() throws Exception {
        final CoverManager kiosk = launch().get();
        CustomGridView grid = shownView(kiosk, CustomGridView.class);
        // The kiosk's list holds two covers; positions 0 and 1 below rely on that.
        assertEquals(2, grid.getCount());

        View first = tapCover(kiosk, 0);
        assertTrue(first.findViewById(R.id.grid_read_button).isShown());
        assertTrue(first.findViewById(R.id.grid_detailes_button).isShown());
        first.findViewById(R.id.grid_read_button).performClick();
        // The read button starts the viewer for a result, and the started intent carries the
        // chosen CoverItem as its coverItem extra.
        Intent viewer = shadowOf(kiosk).getNextStartedActivityForResult().intent;
        assertEquals("Money Weekly Week 10", ((CoverItem) viewer.getSerializableExtra("coverItem")).getTitle());
        // Hands a cancelled result back so the kiosk is back on the grid before the second cover
        // is tapped.
        shadowOf(kiosk).receiveResult(viewer, Activity.RESULT_CANCELED, null);

        View second = tapCover(kiosk, 1);
        // first still refers to the view returned by the earlier tap; its read button is no longer
        // shown once the second cover is tapped.
        assertFalse(first.findViewById(R.id.grid_read_button).isShown());
        second.findViewById(R.id.grid_detailes_button).performClick();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return KioskStart.visibleTexts(kiosk).contains("Die Tageszeitung f\u00fcr Stadt und Land.");
            }
        }, 30000);
        assertTrue(KioskStart.visibleTexts(kiosk).contains("Daily Courier 03/2024"));
        // back closes the details and shows the grid again
        kiosk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        kiosk.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // No ViewPager left on screen means the details view is gone.
        assertEquals(null, shownView(kiosk, ViewPager.class));
        assertEquals(2, shownView(kiosk, CustomGridView.class).getCount());
    }

    @Test
    public void aGridBuiltFromALayoutTakesATouch() throws Exception {
        CoverManager kiosk = launch().get();
        // The two-argument constructor is the one layout inflation uses; an empty attribute set
        // exercises that path outside a layout.
        CustomGridView grid = new CustomGridView(kiosk, Robolectric.buildAttributeSet().build());
        // The main fragment is cast to GridListener and set as the grid's listener before any
        // touch arrives.
        grid.setGridListener((GridListener) mainFragment(kiosk));
        kiosk.addContentView(grid, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();
        long time = SystemClock.uptimeMillis();
        // Both events are at (10, 10), 30 ms apart; true from dispatchTouchEvent means the grid
        // consumed each of them.
        assertTrue(grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        assertTrue(grid.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, 10, 10, 0)));
    }

    // ------------------------------------------------------------------ helpers

    private static View tapCover(CoverManager kiosk, int position) {
        CustomGridView grid = shownView(kiosk, CustomGridView.class);
        View item = grid.getChildAt(position);
        grid.performItemClick(item, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The grid is looked up again after the idle and the child at the same position is
        // returned, since the tap may have rebuilt the rows; callers check the buttons on this
        // returned view.
        return shownView(kiosk, CustomGridView.class).getChildAt(position);
    }
}
