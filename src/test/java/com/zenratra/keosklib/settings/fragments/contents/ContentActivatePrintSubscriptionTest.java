/*
 * Robolectric tests of entering a print-subscription code for a provider listed under Mine.
 * openProviders opens that screen and waits for three list rows. enterCode taps a row, moves the
 * dialog from its first page to code entry and sends the code. Both tests start from a kiosk that
 * has already run its restore, and judge each attempt by the toast or dialog that follows. The
 * second test changes the device's App.ID between two entries of the same code, so that the server
 * sees the code as belonging to another App.ID.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.sidemenu.menuflipper.covermenu.CoverMenuConstants;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Mine -> Activate print subscription: the providers of the server, a provider's code entry.
 */
public class ContentActivatePrintSubscriptionTest extends KioskTestCase {

    @Test
    public void providerCodeIsRefusedUntilTheServerKnowsItThenPurchasesAreSynchronized() throws Exception {
        // The kiosk is launched through ContentRestorePurchasesTest, so its restore has finished
        // before the providers are opened.
        final CoverManager kiosk = ContentRestorePurchasesTest.launchKioskAfterItsRestore();
        ListView providers = openProviders(kiosk);
        List<String> texts = KioskStart.visibleTexts(kiosk);
        // The header and both provider names must be among the visible texts.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(kiosk.getString(R.string.print_abo_settings_header),
                "Press Subscriptions", "Wanderlust Abo")));

        // Row 2 is the provider whose code field is labelled Abo number; the server does not know
        // the code yet.
        enterCode(providers, 2, "Abo number", "WL-2024", null);
        waitForToast("The code is not valid for this magazine.");

        // After the code is registered for provider prov-wanderlust, the very same entry is
        // accepted.
        KioskServer.registerPrintSubscriptionCode("WL-2024", "prov-wanderlust", null);
        enterCode(providers, 2, "Abo number", "WL-2024", null);
        waitForToast(kiosk.getString(R.string.synchronization_successfull));
    }

    @Test
    public void codeInUseWithTheEarlierAppIdIsReassignedWhenTheUserAgrees() throws Exception {
        // The code is registered together with its parameter before launch, so the first entry
        // succeeds.
        KioskServer.registerPrintSubscriptionCode("PS-77", "prov-press", "10115");
        final CoverManager kiosk = ContentRestorePurchasesTest.launchKioskAfterItsRestore();
        ListView providers = openProviders(kiosk);
        enterCode(providers, 1, "Subscriber number", "PS-77", "10115");
        waitForToast(kiosk.getString(R.string.synchronization_successfull));

        // the device takes a new App.ID; the code still belongs to the earlier one
        openMine(kiosk, CoverMenuConstants.MINE_MENU.TRANSFER_PURCHASES);
        ShadowToast.reset();
        // Deactivating and confirming gives the device a new App.ID, and the code stays with the
        // earlier one.
        kiosk.findViewById(R.id.button_deactivateAppID).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(kiosk.getString(R.string.synchronization_successfull));

        providers = openProviders(kiosk);
        enterCode(providers, 1, "Subscriber number", "PS-77", "10115");
        // A second entry of the code now ends in the reassign dialog, not a toast, so the test
        // waits for that dialog's button.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog.isShowing() && dialog.findViewById(R.id.print_abo_reassign_button) != null;
            }
        }, 30000);
        View reassign = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("The code is already in use with another App.ID.",
                ((TextView) reassign.findViewById(R.id.print_abo_connection_error_text_view)).getText().toString());
        ShadowToast.reset();
        // Agreeing to the reassignment moves the code to the current App.ID, and the purchases are
        // synchronized again.
        reassign.findViewById(R.id.print_abo_reassign_button).performClick();
        waitForToast(kiosk.getString(R.string.synchronization_successfull));
    }

    /**
     * Opens the print-subscription screen and waits, with a limit of 30000, until the providers
     * list has exactly three rows; any other count keeps it waiting.
     */
    private ListView openProviders(CoverManager kiosk) throws Exception {
        openMine(kiosk, CoverMenuConstants.MINE_MENU.ACTIVATE_PRINT_SUBSCRIPTION);
        final ListView providers = (ListView) kiosk.findViewById(R.id.print_abo_providers_list);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return providers.getAdapter() != null && providers.getAdapter().getCount() == 3;
            }
        }, 30000);
        return providers;
    }

    /**
     * Taps the provider row, goes from the dialog's first page to the code entry and sends the code.
     */
    private static void enterCode(ListView providers, int position, String codeName, String code, String codeParam) {
        ShadowToast.reset();
        // The row's position is passed as its id as well.
        providers.performItemClick(providers.getAdapter().getView(position, null, providers), position, position);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Subscribed to the print edition?", ((TextView) dialog.findViewById(R.id.pak_title)).getText().toString());
        // The same action button serves both pages: the first click leads to code entry, the
        // second sends the code.
        Button action = (Button) dialog.findViewById(R.id.pak_action_button);
        action.performClick();
        assertEquals(codeName, ((TextView) dialog.findViewById(R.id.pak_code_text)).getText().toString());
        ((EditText) dialog.findViewById(R.id.pak_code_edit_text)).setText(code);
        // The parameter field is filled only when a parameter is given; a null leaves it
        // untouched.
        if (codeParam != null) {
            ((EditText) dialog.findViewById(R.id.pak_param_edit_text)).setText(codeParam);
        }
        action.performClick();
    }
}
