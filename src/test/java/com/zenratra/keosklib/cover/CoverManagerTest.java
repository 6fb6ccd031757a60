package com.zenratra.keosklib.cover;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.grid.CustomGridView;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.smarticle.SmarticleActivity;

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
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The kiosk on a phone: the covers of a category in the grid, and picking a category from the left
 * menu's Shop page.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverManagerTest {

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Test
    public void phoneShowsTheCategoryCoversInAGridWhateverTheDefaultViewAndATapOpensTheMagazine() throws Exception {
        setStartupMetaData("com.zenratra.startup.defaultView", "DETAILS");
        CoverManager kiosk = launch().get();

        CustomGridView grid = shownView(kiosk, CustomGridView.class);
        assertEquals(2, grid.getCount());
        assertEquals("NEWS", categoryTitle(kiosk));
        // the newest issue comes first; it has articles, so it opens in the article viewer
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent viewer = shadowOf(kiosk).getNextStartedActivityForResult().intent;
        assertEquals(SmarticleActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("Money Weekly Week 10", ((CoverItem) viewer.getSerializableExtra("coverItem")).getTitle());
    }

    @Test
    public void aPickedCategoryShowsItsCoversAndIsKeptAcrossPagesAndRestarts() throws Exception {
        ActivityController<CoverManager> controller = launch();
        CoverManager kiosk = controller.get();

        kiosk.findViewById(R.id.menu_toggle_button).performClick();
        clickMenuRow(kiosk, kiosk.getString(R.string.shop_item));
        assertEquals(asList("NEWS", "LIFESTYLE"), menuRows(kiosk));
        clickMenuRow(kiosk, "LIFESTYLE");
        assertShowsCovers(kiosk, "LIFESTYLE", "Travel Journal Spring 2024");

        // another page of the menu, then back to the shop: still the picked category
        clickMenuRow(kiosk, kiosk.getString(R.string.back_label));
        kiosk.findViewById(R.id.menu_toggle_button).performClick();
        clickMenuRow(kiosk, kiosk.getString(R.string.about_item));
        kiosk.findViewById(R.id.menu_toggle_button).performClick();
        clickMenuRow(kiosk, kiosk.getString(R.string.shop_item));
        assertShowsCovers(kiosk, "LIFESTYLE", "Travel Journal Spring 2024");

        // the next start opens on the picked category
        controller.pause().stop().destroy();
        assertShowsCovers(launch().get(), "LIFESTYLE", "Travel Journal Spring 2024");
    }

    // ------------------------------------------------------------------ helpers

    private static void setStartupMetaData(String key, String value) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), CoverManagerStartup.class), PackageManager.GET_META_DATA);
        info.metaData.putString(key, value);
        shadowOf(pm).addOrUpdateActivity(info);
    }

    private static List<String> asList(String... values) {
        List<String> list = new ArrayList<String>();
        for (String value : values) {
            list.add(value);
        }
        return list;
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

    /** The title above the grid, and the magazine that a tap on the first cover opens. */
    private static void assertShowsCovers(final CoverManager kiosk, final String category, String firstCover) throws Exception {
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                CustomGridView grid = shownView(kiosk, CustomGridView.class);
                return grid != null && grid.getChildCount() > 0 && category.equals(categoryTitle(kiosk));
            }
        }, 30000);
        CustomGridView grid = shownView(kiosk, CustomGridView.class);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent viewer = shadowOf(kiosk).getNextStartedActivityForResult().intent;
        assertEquals(firstCover, ((CoverItem) viewer.getSerializableExtra("coverItem")).getTitle());
        // the viewer comes back, so that the kiosk opens the next magazine again
        shadowOf(kiosk).receiveResult(viewer, Activity.RESULT_CANCELED, null);
    }

    private static String categoryTitle(CoverManager kiosk) {
        return ((TextView) kiosk.findViewById(R.id.category_title_text_view)).getText().toString();
    }

    private static ListView menuList(CoverManager kiosk) {
        ViewFlipper flipper = (ViewFlipper) kiosk.findViewById(R.id.view_flipper);
        List<ListView> lists = new ArrayList<ListView>();
        collectAll(flipper.getCurrentView(), ListView.class, lists);
        return lists.get(0);
    }

    private static List<String> menuRows(CoverManager kiosk) {
        ListView list = menuList(kiosk);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(rowText(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static String rowText(View row) {
        List<TextView> texts = new ArrayList<TextView>();
        collectAll(row, TextView.class, texts);
        StringBuilder text = new StringBuilder();
        for (TextView textView : texts) {
            text.append(textView.getText());
        }
        return text.toString();
    }

    /** Taps the row of the left menu's current page that shows the text (or its back arrow). */
    private static void clickMenuRow(CoverManager kiosk, String text) {
        if (text.equals(kiosk.getString(R.string.back_label))) {
            ViewFlipper flipper = (ViewFlipper) kiosk.findViewById(R.id.view_flipper);
            flipper.getCurrentView().findViewById(R.id.back_arrow).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        ListView list = menuList(kiosk);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (rowText(row).equals(text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + text + " in the menu: " + menuRows(kiosk));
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

    private static <T extends View> void collectAll(View view, Class<T> type, List<T> views) {
        if (type.isInstance(view)) {
            views.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectAll(((ViewGroup) view).getChildAt(i), type, views);
            }
        }
    }
}
