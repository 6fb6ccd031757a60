/*
 * Phone-layout tests of CoverManager. They check that the grid is used even when the defaultView
 * meta data asks for DETAILS, that a category picked on the Shop page stays picked across other
 * menu pages and a full restart, and that on an xlarge landscape tablet of a branded app a spinner
 * switches between grid, coverflow and details and the choice survives a restart. The tests drive
 * the UI through clicks on menu rows and covers, wait with helpers for covers or a category to
 * appear, and inspect the intent recorded for the viewer that a tap opens.
 */
package com.zenratra.keosklib.cover;

import android.content.Intent;
import android.widget.Spinner;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.coverflow.CoverflowFragment;
import com.zenratra.keosklib.cover.details.DetailsFragment;
import com.zenratra.keosklib.cover.grid.CustomGridView;
import com.zenratra.keosklib.cover.grid.GridFragment;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.smarticle.SmarticleActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The kiosk on a phone: the covers of a category in the grid, and picking a category from the left
 * menu's Shop page.
 */
public class CoverManagerTest extends KioskTestCase {

    @Test
    public void phoneShowsTheCategoryCoversInAGridWhateverTheDefaultViewAndATapOpensTheMagazine() throws Exception {
        // DETAILS is asked for on purpose; the phone still shows a grid, so the default view does
        // not apply here.
        setStartupMetaData("com.zenratra.startup.defaultView", "DETAILS");
        CoverManager kiosk = launch().get();

        CustomGridView grid = shownView(kiosk, CustomGridView.class);
        // NEWS holds two covers.
        assertEquals(2, grid.getCount());
        assertEquals("NEWS", categoryTitle(kiosk));
        // the newest issue comes first; it has articles, so it opens in the article viewer
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The viewer is read from the activities started for a result.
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
        // The Shop page lists the categories in this order.
        assertEquals(Arrays.asList("NEWS", "LIFESTYLE"), menuRows(kiosk));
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

    @Test
    @Config(qualifiers = "xlarge-land")
    public void brandedTabletSwitchesTheViewStyleWithItsSpinnerAndKeepsItAtTheNextStart() throws Exception {
        // With the branded flag on a tablet the test expects the view-style spinner to be shown.
        setStartupMetaData("com.zenratra.startup.isBrandedApp", true);
        setStartupMetaData("com.zenratra.startup.defaultView", "GRID");
        ActivityController<CoverManager> controller = KioskStart.launchKioskController(null);
        CoverManager kiosk = controller.get();
        waitForCovers(kiosk);
        Spinner style = (Spinner) kiosk.findViewById(R.id.default_view_spinner);
        assertTrue(style.isShown());
        assertTrue(mainFragment(kiosk) instanceof GridFragment);
        // Spinner positions 0, 1 and 2 map to the grid, coverflow and details fragments; the
        // covers are awaited after each switch because the fragment is replaced.
        style.setSelection(1);
        waitForCovers(kiosk);
        assertTrue(mainFragment(kiosk) instanceof CoverflowFragment);
        style.setSelection(2);
        waitForCovers(kiosk);
        assertTrue(mainFragment(kiosk) instanceof DetailsFragment);

        controller.pause().stop().destroy();
        CoverManager restarted = KioskStart.launchKiosk(null);
        waitForCovers(restarted);
        assertTrue(mainFragment(restarted) instanceof DetailsFragment);
        // After the restart the spinner shows position 2 as well, matching the details fragment
        // that was restored.
        assertEquals(2, ((Spinner) restarted.findViewById(R.id.default_view_spinner)).getSelectedItemPosition());
    }

    // ------------------------------------------------------------------ helpers

    /** The title above the grid, and the magazine that a tap on the first cover opens. */
    private static void assertShowsCovers(CoverManager kiosk, String category, String firstCover) throws Exception {
        // Waits until the category title above the grid shows this category, then checks the title
        // of the magazine that a tap on its first cover sends.
        waitForCategory(kiosk, category);
        assertEquals(firstCover, ((CoverItem) tapFirstCover(kiosk).getSerializableExtra("coverItem")).getTitle());
    }
}
