/*
 * A Robolectric test that sends a promo code after the session cookie has been deleted. The kiosk
 * opens in the details view; the test waits for the promo button, clears the cookies, registers
 * the code with KioskServer and enters it in the promo dialog. Success is seen in the
 * synchronization toast and in the cover overlay now reading read_btn.
 */
package com.zenratra.keosklib.serverapi.promo;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.details.DetailsPurchaseTest;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;

/**
 * A promo code sent without a valid session is answered 403; the app authenticates again and
 * sends the code once more.
 */
@Config(qualifiers = "w1280dp-h800dp-land")
public class PromoCodeActivationApiCallTest extends KioskTestCase {

    private CoverManager mKiosk;

    @Before
    public void forgetThePreviousTest() throws Exception {
        // Singletons from earlier tests are cleared before the kiosk is launched.
        forgetSingletons();
    }

    @Test
    public void codeSentWithAnExpiredSessionIsSentAgainAfterAuthenticating() throws Exception {
        setStartupMetaData("com.zenratra.startup.defaultView", "DETAILS");
        mKiosk = KioskStart.launchKiosk(null);
        // Waits, with a limit of 30000, until the promo button exists and is shown.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                View promo = mKiosk.findViewById(R.id.details_purchase_promo_first_button);
                return promo != null && promo.isShown();
            }
        }, 30000);
        Button promo = (Button) mKiosk.findViewById(R.id.details_purchase_promo_first_button);

        // the session cookie is gone, so the server answers the code with 403
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        KioskServer.registerPromoCode("WELCOME-BACK", "mag-2001", null, 1);

        // Clears the toasts Robolectric has recorded, so those raised during launch are gone
        // before the code is sent.
        ShadowToast.reset();
        promo.performClick();
        // The dialog is taken right after the click without waiting, so it has to be shown
        // synchronously by the click.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.promo_code_param_edit_text)).setText("WELCOME-BACK");
        dialog.findViewById(R.id.promo_code_activate_button).performClick();
        waitForToast(mKiosk.getString(R.string.synchronization_successfull));
        // The overlay reading read_btn shows the issue is now unlocked by the code.
        assertEquals(mKiosk.getString(R.string.read_btn), DetailsPurchaseTest.overlayText(mKiosk));
    }
}
