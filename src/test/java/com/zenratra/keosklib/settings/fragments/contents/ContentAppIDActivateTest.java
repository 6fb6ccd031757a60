/*
 * A Robolectric test of typing an App.ID into the Add App.ID field under Transfer purchases. It
 * first deactivates the device's App.ID through ContentAppIDTest, so that the earlier one can be
 * typed in again. It then checks how the field formats input, that an unknown App.ID is refused,
 * and that the earlier one is attached again and checked in the list.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.sidemenu.menuflipper.covermenu.CoverMenuConstants;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mine -> Transfer purchases -> Add App.ID: attaching a typed App.ID.
 */
public class ContentAppIDActivateTest extends KioskTestCase {

    @Test
    public void typedAppIdIsFormattedAndAttachedAndAnUnknownOneIsRefused() throws Exception {
        final CoverManager kiosk = ContentRestorePurchasesTest.launchKioskAfterItsRestore();
        openMine(kiosk, CoverMenuConstants.MINE_MENU.TRANSFER_PURCHASES);
        ListView appIds = (ListView) kiosk.findViewById(R.id.listView_appIDs);
        String first = ContentAppIDTest.appIdText(appIds, 0);
        // the device gets a new App.ID; the first one is then typed in again
        ContentAppIDTest.deactivate(kiosk, first);

        // Tapping the layout reveals the add field; idling the main looper lets that UI work run
        // before the field is looked up.
        kiosk.findViewById(R.id.layout_activateAppID).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        EditText field = (EditText) kiosk.findViewById(R.id.editText_addAppID);
        Button add = (Button) kiosk.findViewById(R.id.button_addAppID);

        ShadowToast.reset();
        field.setText("zz99zz99");
        // The field upper-cases the input and groups it in pairs separated by spaces, so
        // "zz99zz99" shows as "ZZ 99 ZZ 99".
        assertEquals("ZZ 99 ZZ 99", field.getText().toString());
        add.performClick();
        waitForToast(kiosk.getString(R.string.app_id_invalid));

        ShadowToast.reset();
        // Fourteen characters are typed: the eight of the App.ID plus "123456". Only the first 14
        // shown characters are compared, which are the 11 characters of the App.ID as shown plus "
        // 12"; whatever follows is not checked.
        field.setText(first.replace(" ", "").toLowerCase(java.util.Locale.US) + "123456");
        assertEquals(first + " 12", field.getText().toString().substring(0, 14));
        // Exactly the App.ID's eight characters, typed lower-case, show as the App.ID itself.
        field.setText(first.replace(" ", "").toLowerCase(java.util.Locale.US));
        assertEquals(first, field.getText().toString());
        add.performClick();
        waitForToast(kiosk.getString(R.string.app_id_activate_success));
        waitForToast(kiosk.getString(R.string.synchronization_successfull));

        final ListView shownAppIds = (ListView) kiosk.findViewById(R.id.listView_appIDs);
        // The list holds the deactivated App.ID and the one given in its place; the checked row,
        // the active one, is the App.ID typed in.
        assertEquals(2, shownAppIds.getAdapter().getCount());
        assertEquals(first, ContentAppIDTest.appIdText(shownAppIds, shownAppIds.getCheckedItemPosition()));
    }

}
