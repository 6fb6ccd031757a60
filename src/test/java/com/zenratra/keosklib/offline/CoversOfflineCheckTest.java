package com.zenratra.keosklib.offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.cover.grid.CustomGridView;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.util.Util;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cover lists the kiosk keeps: read back offline.
 */
@RunWith(RobolectricTestRunner.class)
public class CoversOfflineCheckTest {

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Test
    public void withoutAConnectionTheKioskShowsTheCoversItLoadedBefore() throws Exception {
        CoverManager kiosk = launch().get();
        assertEquals(2, shownView(kiosk, CustomGridView.class).getCount());

        // the kept list of the first category, as the offline check reads it
        CoverItemList kept = new CoversOfflineCheck(kiosk, Util.getCoverJSONUrl(kiosk, 1, 0, 0)).getCoverXml();
        assertEquals(2, kept.getCoverItems().size());
        assertEquals("Money Weekly Week 10", kept.getCoverItems().get(0).getTitle());
        assertEquals("Daily Courier 03/2024", kept.getCoverItems().get(1).getTitle());

        KioskServer.stop();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            CoverManager offlineKiosk = launch().get();
            waitForCategory(offlineKiosk, "NEWS");
            assertEquals(2, shownView(offlineKiosk, CustomGridView.class).getCount());
            assertEquals("Money Weekly Week 10", ((CoverItem) tapFirstCover(offlineKiosk).getSerializableExtra("coverItem")).getTitle());
        } finally {
            KioskServer.start();
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Taps the first cover of the grid and returns the viewer it opens (which then comes back). */
    private static Intent tapFirstCover(CoverManager kiosk) {
        CustomGridView grid = shownView(kiosk, CustomGridView.class);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent viewer = shadowOf(kiosk).getNextStartedActivityForResult().intent;
        shadowOf(kiosk).receiveResult(viewer, Activity.RESULT_CANCELED, null);
        return viewer;
    }

    private static void waitForCategory(final CoverManager kiosk, final String title) throws Exception {
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                CustomGridView grid = shownView(kiosk, CustomGridView.class);
                return grid != null && grid.getChildCount() > 0 && title.equals(categoryTitle(kiosk));
            }
        }, 30000);
    }

    /** The kiosk as the launcher opens it, with its controller so that it can be ended. */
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

    private static String categoryTitle(CoverManager kiosk) {
        return ((TextView) kiosk.findViewById(R.id.category_title_text_view)).getText().toString();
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
