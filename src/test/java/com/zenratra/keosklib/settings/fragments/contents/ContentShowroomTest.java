package com.zenratra.keosklib.settings.fragments.contents;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.cover.grid.CustomGridView;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The showroom page of the left menu (phone): a demo login that shows the showroom's magazines.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentShowroomTest {

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Test
    public void theDemoLoginShowsTheShowroomMagazinesFreeEvenAfterARestartUntilLogout() throws Exception {
        ActivityController<CoverManager> controller = launch();
        final CoverManager kiosk = controller.get();
        openShowroom(kiosk);
        logIn(kiosk, "demo-showroom", "showroom-pass");
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                CustomGridView grid = shownView(kiosk, CustomGridView.class);
                return grid != null && grid.getChildCount() > 0;
            }
        }, 30000);
        assertShowsShowroom(kiosk);
        // the own lists are closed in the showroom
        kiosk.findViewById(R.id.menu_toggle_button).performClick();
        clickMenuRow(kiosk, kiosk.getString(R.string.mine_item));
        assertFalse(menuList(kiosk).isEnabled());

        // the next start logs in again
        controller.pause().stop().destroy();
        CoverManager restarted = launch().get();
        assertShowsShowroom(restarted);

        openShowroom(restarted);
        Button button = (Button) restarted.findViewById(R.id.settings_showroom_ok_button);
        assertEquals(restarted.getString(R.string.logout_btn_label), button.getText().toString());
        button.performClick();
        waitForCategory(restarted, "NEWS");
        assertEquals(2, shownView(restarted, CustomGridView.class).getCount());
        assertTrue(((CoverItem) tapFirstCover(restarted).getSerializableExtra("coverItem")).isForSale());
    }

    @Test
    public void aWrongPasswordSaysTheLoginFailed() throws Exception {
        final CoverManager kiosk = launch().get();
        openShowroom(kiosk);
        logIn(kiosk, "demo-showroom", "wrong-pass");
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(kiosk.getString(R.string.showroom_login_error));
            }
        }, 30000);
        assertEquals(kiosk.getString(R.string.ok_btn_label), ((Button) kiosk.findViewById(R.id.settings_showroom_ok_button)).getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    /** One stack per title of the showroom; each issue opens as if it were free. */
    private static void assertShowsShowroom(CoverManager kiosk) {
        assertEquals(2, shownView(kiosk, CustomGridView.class).getCount());
        CoverItem first = (CoverItem) tapFirstCover(kiosk).getSerializableExtra("coverItem");
        assertEquals("Money Weekly Week 10", first.getTitle());
        assertFalse(first.isForSale());
    }

    private static void openShowroom(CoverManager kiosk) throws Exception {
        kiosk.findViewById(R.id.menu_toggle_button).performClick();
        clickMenuRow(kiosk, kiosk.getString(R.string.showroom_item));
        // the page binds the cover service and puts the focus on the name field, as the user looks at it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void logIn(CoverManager kiosk, String customer, String password) {
        ((EditText) kiosk.findViewById(R.id.settings_showroom_user_field)).setText(customer);
        ((EditText) kiosk.findViewById(R.id.settings_showroom_password_field)).setText(password);
        kiosk.findViewById(R.id.settings_showroom_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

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
