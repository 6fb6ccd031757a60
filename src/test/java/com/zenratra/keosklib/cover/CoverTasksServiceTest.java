package com.zenratra.keosklib.cover;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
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

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The kiosk on a phone when the cover service cannot load a category's covers.
 */
@RunWith(RobolectricTestRunner.class)
public class CoverTasksServiceTest {

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Test
    public void aCategoryWhoseCoversCannotBeLoadedShowsTheLoadErrorDialog() throws Exception {
        final CoverManager kiosk = launch().get();
        KioskServer.stop();
        try {
            kiosk.findViewById(R.id.menu_toggle_button).performClick();
            clickMenuRow(kiosk, kiosk.getString(R.string.shop_item));
            clickMenuRow(kiosk, "LIFESTYLE");
            KioskStart.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return ShadowAlertDialog.getLatestAlertDialog() != null;
                }
            }, 30000);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(kiosk.getString(R.string.internet_data_load_error), shadowOf(dialog).getTitle().toString());
            assertEquals(kiosk.getString(R.string.ok_btn_label), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(!dialog.isShowing());
        } finally {
            KioskServer.start();
        }
    }

    // ------------------------------------------------------------------ helpers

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
