/*
 * Drives the language filter page, reached from the left menu's settings, on a phone-sized screen.
 * The first test unchecks a language and follows the effect through the shop categories, the
 * search and the reloaded category tree. The second holds the page's background load until the
 * page has been left. Helpers read the page's ListView row by row through its adapter, so each row
 * is built fresh and rows out of sight count too.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.grid.CustomGridView;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The language filter page of the left menu's settings (phone).
 */
public class ContentLanguageFilterTest extends KioskTestCase {

    @Test
    public void unselectingALanguageLeavesOnlyTheOtherLanguagesMagazinesInTheKiosk() throws Exception {
        final CoverManager kiosk = launch().get();
        // Both languages start checked, so the grid shows both covers of the first category.
        assertEquals(2, shownView(kiosk, CustomGridView.class).getCount());

        kiosk.findViewById(R.id.menu_toggle_button).performClick();
        clickMenuRow(kiosk, kiosk.getString(R.string.settings_item));
        clickMenuRow(kiosk, kiosk.getString(R.string.change_language_settings_item));
        // The page fills its list in the background, so the test waits until the ContentFragment
        // has a view holding a ListView.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return languageList(kiosk) != null;
            }
        }, 30000);
        // Format from languages(): each name, then + if checked or - if not, joined by single
        // spaces.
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
        // With German unchecked, NEWS keeps one of its two covers, and the first cover's viewer
        // intent names Money Weekly Week 10.
        assertEquals(1, shownView(kiosk, CustomGridView.class).getCount());
        assertEquals("Money Weekly Week 10", ((CoverItem) tapFirstCover(kiosk).getSerializableExtra("coverItem")).getTitle());
        clickMenuRow(kiosk, "LIFESTYLE");
        waitForCategory(kiosk, "LIFESTYLE");
        assertEquals(1, shownView(kiosk, CustomGridView.class).getCount());
        assertEquals("Travel Journal Spring 2024", ((CoverItem) tapFirstCover(kiosk).getSerializableExtra("coverItem")).getTitle());

        // the search leaves out the titles in German too
        kiosk.findViewById(R.id.menu_toggle_button).performClick();
        search(kiosk, "courier");
        // The no-results toast shows that the German titles are left out of the search.
        waitForToast(kiosk.getString(R.string.search_no_results));

        // the category tree is loaded again for English only: NEWS counts Money Weekly alone
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Index 0 is NEWS; the count is polled because the tree is loaded again in the
                // background.
                return kiosk.getCategoryItems().get(0).getMagazineCount() == 1;
            }
        }, 10000);
    }

    @Test
    public void leavingTheLanguagesBeforeTheServerAnswersKeepsTheKioskRunning() throws Exception {
        final CoverManager kiosk = launch().get();
        kiosk.findViewById(R.id.menu_toggle_button).performClick();
        clickMenuRow(kiosk, kiosk.getString(R.string.settings_item));
        // the server's list of languages is held until the screen was left
        final List<Runnable> held = new ArrayList<Runnable>();
        // Robolectric runs AsyncTasks through this executor, so collecting the runnables keeps the
        // page's language request from running while the page is open.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable call) {
                held.add(call);
            }
        });
        clickMenuRow(kiosk, kiosk.getString(R.string.change_language_settings_item));
        // Null restores Robolectric's default executor, so the tasks started by the clicks below
        // run normally and only the page's request stays held.
        ShadowPausedAsyncTask.overrideExecutor(null);
        clickMenuRow(kiosk, kiosk.getString(R.string.back_label));
        clickMenuRow(kiosk, kiosk.getString(R.string.shop_item));

        // The held tasks run only after the shop is shown, so the answer arrives for a page that
        // is no longer on screen.
        for (Runnable call : held) {
            call.run();
        }
        waitForCategory(kiosk, "NEWS");
        // Two covers: no language was unchecked, so the late answer leaves the filter as it was
        // and the kiosk keeps running.
        assertEquals(2, shownView(kiosk, CustomGridView.class).getCount());
    }

    // ------------------------------------------------------------------ helpers

    private static ListView languageList(CoverManager kiosk) {
        ContentFragment page = (ContentFragment) mainFragment(kiosk);
        // Null until the page is the main fragment and has created its view; the first test's wait
        // polls for this.
        return page != null && page.getView() != null ? firstView(page.getView(), ListView.class) : null;
    }

    /** The languages as listed, each followed by + when it is checked and - when not. */
    private static String languages(CoverManager kiosk) {
        ListView list = languageList(kiosk);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows without the checked-image view are skipped and add nothing to the string.
            if (row.findViewById(R.id.storage_management_max_download_list_item_checked_image) == null) {
                continue;
            }
            boolean checked = row.findViewById(R.id.storage_management_max_download_list_item_checked_image).getVisibility() == View.VISIBLE;
            // A space goes before every entry but the first: German checked, then English
            // unchecked, gives German+ English-.
            text.append(text.length() > 0 ? " " : "").append(rowText(row)).append(checked ? "+" : "-");
        }
        return text.toString();
    }

    private static void tapLanguage(CoverManager kiosk, String language) {
        ListView list = languageList(kiosk);
        // Builds each row from the adapter and clicks the first one whose text matches exactly;
        // the idle then runs the click's main-thread work before returning.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (rowText(row).equals(language)) {
                list.performItemClick(row, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row's text matches, failing the test with the name asked for.
        fail("no language " + language);
    }
}
