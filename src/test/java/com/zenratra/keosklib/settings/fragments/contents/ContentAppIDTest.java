/*
 * Robolectric tests of the App.ID list under Transfer purchases. Deactivating gives the device a
 * new App.ID, which is read from the toast; tapping the earlier App.ID and confirming makes it the
 * checked, active one again. appIdText and deactivate are shared with the other App.ID tests in
 * this package. APP_ID_AS_SHOWN is the shown form that both App.IDs must match.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.sidemenu.menuflipper.covermenu.CoverMenuConstants;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mine -> Transfer purchases: the App.IDs of the device, deactivating the active one and taking
 * an earlier one back.
 */
public class ContentAppIDTest extends KioskTestCase {

    @Test
    public void deactivatingGivesANewAppIdAndTappingTheEarlierOneAttachesItAgain() throws Exception {
        final CoverManager kiosk = ContentRestorePurchasesTest.launchKioskAfterItsRestore();
        openMine(kiosk, CoverMenuConstants.MINE_MENU.TRANSFER_PURCHASES);
        final ListView appIds = (ListView) kiosk.findViewById(R.id.listView_appIDs);
        // A single App.ID at first, and a height above zero shows that the list has been laid out.
        assertEquals(1, appIds.getAdapter().getCount());
        assertTrue(appIds.getHeight() > 0);
        String first = appIdText(appIds, 0);
        assertTrue(first, first.matches(APP_ID_AS_SHOWN));
        // The checked row marks the active App.ID.
        assertEquals(0, appIds.getCheckedItemPosition());

        deactivate(kiosk, first);
        // The new App.ID is read from the toast deactivate waited for: the fixed prefix is cut off
        // and the full stop removed. For example, a toast ending "is AB 12 CD 34." gives "AB 12 CD
        // 34".
        String second = ShadowToast.getTextOfLatestToast().substring("The App.ID was deactivated. Your new App.ID is ".length()).replace(".", "");
        assertTrue(second, second.matches(APP_ID_AS_SHOWN));
        assertFalse(second.equals(first));
        assertEquals(2, appIds.getAdapter().getCount());
        assertEquals(second, appIdText(appIds, appIds.getCheckedItemPosition()));
        waitForToast(kiosk.getString(R.string.synchronization_successfull));

        // The order of the two rows is not fixed, so row 0 is checked to find the earlier App.ID.
        int earlier = first.equals(appIdText(appIds, 0)) ? 0 : 1;
        ShadowToast.reset();
        appIds.performItemClick(appIds.getAdapter().getView(earlier, null, appIds), earlier, earlier);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(kiosk.getString(R.string.app_id_activate_alert_dialog_text), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(kiosk.getString(R.string.app_id_activate_success));
        // After confirming, the checked row is the earlier App.ID again.
        assertEquals(first, appIdText(appIds, appIds.getCheckedItemPosition()));
        waitForToast(kiosk.getString(R.string.synchronization_successfull));
    }

    /**
     * Four groups of two upper-case letters or digits, separated by single spaces.
     */
    private static final String APP_ID_AS_SHOWN = "[0-9A-Z]{2} [0-9A-Z]{2} [0-9A-Z]{2} [0-9A-Z]{2}";

    /**
     * Builds the row through the adapter with no view to reuse, so any position can be read,
     * whether or not it is on screen.
     */
    static String appIdText(ListView appIds, int position) {
        View row = appIds.getAdapter().getView(position, null, appIds);
        return ((TextView) row.findViewById(R.id.textView_appIDListItem)).getText().toString();
    }

    /**
     * Deactivate -> confirm: the server gives the device a new App.ID.
     */
    static void deactivate(final CoverManager kiosk, String shownAppId) throws Exception {
        ShadowToast.reset();
        kiosk.findViewById(R.id.button_deactivateAppID).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation text has to name the App.ID as shown in the list.
        assertEquals("Deactivate the App.ID " + shownAppId + " on this device?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits, with a limit of 30000, for the toast with the new App.ID, so that callers can
        // read it with getTextOfLatestToast.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null
                        && ShadowToast.getTextOfLatestToast().startsWith("The App.ID was deactivated. Your new App.ID is ");
            }
        }, 30000);
    }
}
