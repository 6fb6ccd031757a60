package com.zenratra.keosklib.cover.grid;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cover grid on a tablet (no default view in the manifest): a tapped cover offers to read it
 * or to show its details.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class CustomGridViewTest {

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Test
    public void aTappedCoverOffersReadAndDetails() throws Exception {
        final CoverManager kiosk = launch().get();
        CustomGridView grid = shownView(kiosk, CustomGridView.class);
        assertEquals(2, grid.getCount());

        View first = tapCover(kiosk, 0);
        assertTrue(first.findViewById(R.id.grid_read_button).isShown());
        assertTrue(first.findViewById(R.id.grid_detailes_button).isShown());
        first.findViewById(R.id.grid_read_button).performClick();
        Intent viewer = shadowOf(kiosk).getNextStartedActivityForResult().intent;
        assertEquals("Money Weekly Week 10", ((CoverItem) viewer.getSerializableExtra("coverItem")).getTitle());
        shadowOf(kiosk).receiveResult(viewer, Activity.RESULT_CANCELED, null);

        View second = tapCover(kiosk, 1);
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
        assertEquals(null, shownView(kiosk, ViewPager.class));
        assertEquals(2, shownView(kiosk, CustomGridView.class).getCount());
    }

    // ------------------------------------------------------------------ helpers

    private static View tapCover(CoverManager kiosk, int position) {
        CustomGridView grid = shownView(kiosk, CustomGridView.class);
        View item = grid.getChildAt(position);
        grid.performItemClick(item, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shownView(kiosk, CustomGridView.class).getChildAt(position);
    }

    private static ActivityController<CoverManager> launch() throws Exception {
        KioskStart.hostServices();
        final Activity startup = Robolectric.buildActivity(CoverManagerStartup.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        final Intent[] next = new Intent[1];
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // the kiosk; intents that an earlier kiosk started (viewers) are passed over
                next[0] = shadowOf(startup).getNextStartedActivity();
                return next[0] != null && CoverManager.class.getName().equals(next[0].getComponent().getClassName());
            }
        }, 30000);
        ActivityController<CoverManager> controller = Robolectric.buildActivity(CoverManager.class, next[0]).setup();
        waitForCovers(controller.get());
        return controller;
    }

    private static void waitForCovers(final CoverManager kiosk) throws Exception {
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                CustomGridView grid = shownView(kiosk, CustomGridView.class);
                return grid != null && grid.getCount() > 0 && grid.getChildCount() > 0;
            }
        }, 30000);
    }

    private static <T extends View> T shownView(Activity activity, Class<T> type) {
        List<T> views = new ArrayList<T>();
        collect(activity.getWindow().getDecorView(), type, views);
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> views) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            views.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, views);
            }
        }
    }
}
