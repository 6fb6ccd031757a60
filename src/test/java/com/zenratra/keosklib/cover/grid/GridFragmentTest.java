package com.zenratra.keosklib.cover.grid;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The "Mine" lists of the left menu, shown in the cover grid (phone).
 */
public class GridFragmentTest extends KioskTestCase {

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
}
