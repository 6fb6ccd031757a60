package com.zenratra.keosklib.settings.fragments.contents;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The language filter page of the left menu's settings (phone).
 */
@RunWith(RobolectricTestRunner.class)
public class ContentLanguageFilterTest {

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Test
    public void unselectingALanguageLeavesOnlyTheOtherLanguagesMagazinesInTheKiosk() throws Exception {
        final CoverManager kiosk = launch().get();
        assertEquals(2, shownView(kiosk, CustomGridView.class).getCount());

        kiosk.findViewById(R.id.menu_toggle_button).performClick();
        clickMenuRow(kiosk, kiosk.getString(R.string.settings_item));
        clickMenuRow(kiosk, kiosk.getString(R.string.change_language_settings_item));
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return languageList(kiosk) != null;
            }
        }, 30000);
        assertEquals("German+ English+", languages(kiosk));

        tapLanguage(kiosk, "German");
        assertEquals("German- English+", languages(kiosk));
        // the last selected language stays
        tapLanguage(kiosk, "English");
        assertTrue(ShadowToast.showedToast(kiosk.getString(R.string.language_filter_last_selection_error)));
        assertEquals("German- English+", languages(kiosk));

        clickMenuRow(kiosk, kiosk.getString(R.string.back_label));
        clickMenuRow(kiosk, kiosk.getString(R.string.shop_item));
        waitForCategory(kiosk, "NEWS");
        assertEquals(1, shownView(kiosk, CustomGridView.class).getCount());
        assertEquals("Money Weekly Week 10", ((CoverItem) tapFirstCover(kiosk).getSerializableExtra("coverItem")).getTitle());
        clickMenuRow(kiosk, "LIFESTYLE");
        waitForCategory(kiosk, "LIFESTYLE");
        assertEquals(1, shownView(kiosk, CustomGridView.class).getCount());
        assertEquals("Travel Journal Spring 2024", ((CoverItem) tapFirstCover(kiosk).getSerializableExtra("coverItem")).getTitle());

        // the search leaves out the titles in German too
        kiosk.findViewById(R.id.menu_toggle_button).performClick();
        ViewFlipper flipper = (ViewFlipper) kiosk.findViewById(R.id.view_flipper);
        EditText field = (EditText) flipper.getCurrentView().findViewById(R.id.search);
        field.setText("courier");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(kiosk.getString(R.string.search_no_results));
            }
        }, 30000);
    }

    // ------------------------------------------------------------------ helpers

    private static ListView languageList(CoverManager kiosk) {
        ContentFragment page = (ContentFragment) kiosk.getSupportFragmentManager().findFragmentById(R.id.main_container);
        List<ListView> lists = new ArrayList<ListView>();
        if (page != null && page.getView() != null) {
            collectAll(page.getView(), ListView.class, lists);
        }
        return lists.isEmpty() ? null : lists.get(0);
    }

    /** The languages as listed, each followed by + when it is checked and - when not. */
    private static String languages(CoverManager kiosk) {
        ListView list = languageList(kiosk);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.storage_management_max_download_list_item_checked_image) == null) {
                continue;
            }
            boolean checked = row.findViewById(R.id.storage_management_max_download_list_item_checked_image).getVisibility() == View.VISIBLE;
            text.append(text.length() > 0 ? " " : "").append(rowText(row)).append(checked ? "+" : "-");
        }
        return text.toString();
    }

    private static void tapLanguage(CoverManager kiosk, String language) {
        ListView list = languageList(kiosk);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (rowText(row).equals(language)) {
                list.performItemClick(row, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no language " + language);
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
