/*
 * Checks the showroom page. A demo login replaces the shop with the showroom's two stacks, whose
 * issues open as not for sale, and the user's own lists are disabled there. The login also
 * survives destroying the activity and launching a new one. Logging out brings back the normal
 * catalogue, whose first issue is for sale. A wrong password shows the login error toast and
 * leaves the button labelled OK. openShowroom and logIn drive the page through the menu and its
 * fields, idling the main looper so posted work runs before anything is checked.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.grid.CustomGridView;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The showroom page of the left menu (phone): a demo login that shows the showroom's magazines.
 */
public class ContentShowroomTest extends KioskTestCase {

    @Test
    public void theDemoLoginShowsTheShowroomMagazinesFreeEvenAfterARestartUntilLogout() throws Exception {
        ActivityController<CoverManager> controller = launch();
        final CoverManager kiosk = controller.get();
        openShowroom(kiosk);
        logIn(kiosk, "demo-showroom", "showroom-pass");
        // The grid is filled only after the login answer arrives, so this polls for its first
        // child.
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
        // A disabled menu list shows the Mine lists cannot be used while logged into the showroom.
        assertFalse(menuList(kiosk).isEnabled());

        // the next start logs in again
        controller.pause().stop().destroy();
        CoverManager restarted = launch().get();
        assertShowsShowroom(restarted);

        openShowroom(restarted);
        Button button = (Button) restarted.findViewById(R.id.settings_showroom_ok_button);
        // Once logged in, the same button carries the logout label instead of OK.
        assertEquals(restarted.getString(R.string.logout_btn_label), button.getText().toString());
        button.performClick();
        waitForCategory(restarted, "NEWS");
        assertEquals(2, shownView(restarted, CustomGridView.class).getCount());
        // After logout the first issue is for sale again, unlike in the showroom.
        assertTrue(((CoverItem) tapFirstCover(restarted).getSerializableExtra("coverItem")).isForSale());
    }

    @Test
    public void aWrongPasswordSaysTheLoginFailed() throws Exception {
        final CoverManager kiosk = launch().get();
        openShowroom(kiosk);
        logIn(kiosk, "demo-showroom", "wrong-pass");
        waitForToast(kiosk.getString(R.string.showroom_login_error));
        assertEquals(kiosk.getString(R.string.ok_btn_label), ((Button) kiosk.findViewById(R.id.settings_showroom_ok_button)).getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    /** One stack per title of the showroom; each issue opens as if it were free. */
    private static void assertShowsShowroom(CoverManager kiosk) {
        // Two grid items, one per showroom title; the first cover's issue must open with isForSale
        // false.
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
        // Runs the work the click posted; the login answer may come later, so callers still wait
        // for the grid or the toast.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
