package com.zenratra.keosklib.cover.grid;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The "Mine" lists of the left menu, shown in the cover grid (phone).
 */
@RunWith(RobolectricTestRunner.class)
public class GridFragmentTest {

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Test
    public void mineListsShowThePurchasedFavoriteAndViewedMagazinesAndAnEmptyOfflineListSaysSo() throws Exception {
        CoverManager kiosk = launch().get();
        CoverItem money = (CoverItem) tapFirstCover(kiosk).getSerializableExtra("coverItem");
        kiosk.findViewById(R.id.menu_toggle_button).performClick();
        clickMenuRow(kiosk, kiosk.getString(R.string.shop_item));
        clickMenuRow(kiosk, "LIFESTYLE");
        waitForCategory(kiosk, "LIFESTYLE");
        CoverItem travel = (CoverItem) tapFirstCover(kiosk).getSerializableExtra("coverItem");

        // what the viewer writes when a magazine is read and marked as favorite, and a purchase
        DatabaseManager.getInstance().getDAOFactory().getMagazineViewedDAO(kiosk).insert(money.getMagId(), null, 0);
        DatabaseFacade.addMagazineAttribute(kiosk, money);
        DatabaseManager.getInstance().getDAOFactory().getFavoritesDAO(kiosk).insert((int) DatabaseFacade.getActiveUserID(kiosk), travel.getMagId());
        DatabaseFacade.addMagazineAttribute(kiosk, travel);
        DatabaseFacade.addPurchase(null, kiosk, "$4.99", 0, true, "transaction-1", "receipt-1", travel.getMagId());

        kiosk.findViewById(R.id.menu_toggle_button).performClick();
        clickMenuRow(kiosk, kiosk.getString(R.string.back_label));
        clickMenuRow(kiosk, kiosk.getString(R.string.mine_item));
        assertMineList(kiosk, kiosk.getString(R.string.purhases_mine_item), "Travel Journal Spring 2024");
        assertMineList(kiosk, kiosk.getString(R.string.favorites_mine_item), "Travel Journal Spring 2024");
        assertMineList(kiosk, kiosk.getString(R.string.history_mine_item), "Money Weekly Week 10");

        clickMenuRow(kiosk, kiosk.getString(R.string.read_offline_mine_item));
        assertEquals(0, shownView(kiosk, CustomGridView.class).getCount());
        assertTrue(ShadowToast.showedToast(kiosk.getString(R.string.read_offline_toast_message)));
    }

    // ------------------------------------------------------------------ helpers

    private static void assertMineList(CoverManager kiosk, String row, String onlyCover) throws Exception {
        clickMenuRow(kiosk, row);
        waitForCategory(kiosk, row.toUpperCase());
        assertEquals(1, shownView(kiosk, CustomGridView.class).getCount());
        assertEquals(onlyCover, ((CoverItem) tapFirstCover(kiosk).getSerializableExtra("coverItem")).getTitle());
    }

    private static void waitForCategory(final CoverManager kiosk, final String title) throws Exception {
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                CustomGridView grid = shownView(kiosk, CustomGridView.class);
                return grid != null && grid.getChildCount() > 0 && title.equals(categoryTitle(kiosk));
            }
        }, 30000);
    }

    /** Taps the first cover of the grid and returns the viewer it opens (which then comes back). */
    private static Intent tapFirstCover(CoverManager kiosk) {
        CustomGridView grid = shownView(kiosk, CustomGridView.class);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent viewer = shadowOf(kiosk).getNextStartedActivityForResult().intent;
        shadowOf(kiosk).receiveResult(viewer, Activity.RESULT_CANCELED, null);
        return viewer;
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
