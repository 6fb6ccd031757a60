/*
 * Single test of the load-error path. The kiosk first starts normally, then the server is stopped,
 * so picking LIFESTYLE on the Shop page must bring up an alert titled internet_data_load_error
 * with an OK button that closes it. The server is restarted in finally for the tests that follow.
 */
package com.zenratra.keosklib.cover;

import android.app.AlertDialog;
import android.os.Looper;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;

import org.junit.Test;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The kiosk on a phone when the cover service cannot load a category's covers.
 */
public class CoverTasksServiceTest extends KioskTestCase {

    @Test
    public void aCategoryWhoseCoversCannotBeLoadedShowsTheLoadErrorDialog() throws Exception {
        final CoverManager kiosk = launch().get();
        // The server is stopped only after launch, so the first covers load and the LIFESTYLE
        // request is the one that fails.
        KioskServer.stop();
        try {
            kiosk.findViewById(R.id.menu_toggle_button).performClick();
            clickMenuRow(kiosk, kiosk.getString(R.string.shop_item));
            clickMenuRow(kiosk, "LIFESTYLE");
            AlertDialog dialog = waitForNewAlert(null);
            assertEquals(kiosk.getString(R.string.internet_data_load_error), shadowOf(dialog).getTitle().toString());
            assertEquals(kiosk.getString(R.string.ok_btn_label), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs the main looper's queued work so the dismissal has taken effect before
            // isShowing is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(!dialog.isShowing());
        } finally {
            KioskServer.start();
        }
    }
}
