package com.zenratra.keosklib.settings.fragments.contents;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.sidemenu.menuflipper.covermenu.CoverMenuConstants;
import com.zenratra.keosklib.sidemenu.menuflipper.covermenu.CoverMenuLayout;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mine -> Activate print subscription: the providers of the server, a provider's code entry.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentActivatePrintSubscriptionTest {

    // the RESTORE_FINISHED answers of the payment service
    private final List<Intent> mRestoreAnswers = new ArrayList<Intent>();

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Before
    public void forgetThePreviousTest() throws Exception {
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(DatabaseManager.class, "sInstance", null);
        setStatic(AppConfig.class, "mInstance", null);
        AppConfig.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void providerCodeIsRefusedUntilTheServerKnowsItThenPurchasesAreSynchronized() throws Exception {
        final CoverManager kiosk = launchKioskAfterItsRestore();
        ListView providers = openProviders(kiosk);
        List<String> texts = KioskStart.visibleTexts(kiosk);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(kiosk.getString(R.string.print_abo_settings_header),
                "Press Subscriptions", "Wanderlust Abo")));

        enterCode(providers, 2, "Abo number", "WL-2024", null);
        waitForToast(kiosk, "The code is not valid for this magazine.");

        KioskServer.registerPrintSubscriptionCode("WL-2024", "prov-wanderlust", null);
        enterCode(providers, 2, "Abo number", "WL-2024", null);
        waitForToast(kiosk, kiosk.getString(R.string.synchronization_successfull));
    }

    @Test
    public void codeInUseWithTheEarlierAppIdIsReassignedWhenTheUserAgrees() throws Exception {
        KioskServer.registerPrintSubscriptionCode("PS-77", "prov-press", "10115");
        final CoverManager kiosk = launchKioskAfterItsRestore();
        ListView providers = openProviders(kiosk);
        enterCode(providers, 1, "Subscriber number", "PS-77", "10115");
        waitForToast(kiosk, kiosk.getString(R.string.synchronization_successfull));

        // the device takes a new App.ID; the code still belongs to the earlier one
        openMine(kiosk, CoverMenuConstants.MINE_MENU.TRANSFER_PURCHASES);
        ShadowToast.reset();
        kiosk.findViewById(R.id.button_deactivateAppID).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(kiosk, kiosk.getString(R.string.synchronization_successfull));

        providers = openProviders(kiosk);
        enterCode(providers, 1, "Subscriber number", "PS-77", "10115");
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
        reassign.findViewById(R.id.print_abo_reassign_button).performClick();
        waitForToast(kiosk, kiosk.getString(R.string.synchronization_successfull));
    }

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
        providers.performItemClick(providers.getAdapter().getView(position, null, providers), position, position);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Subscribed to the print edition?", ((TextView) dialog.findViewById(R.id.pak_title)).getText().toString());
        Button action = (Button) dialog.findViewById(R.id.pak_action_button);
        action.performClick();
        assertEquals(codeName, ((TextView) dialog.findViewById(R.id.pak_code_text)).getText().toString());
        ((EditText) dialog.findViewById(R.id.pak_code_edit_text)).setText(code);
        if (codeParam != null) {
            ((EditText) dialog.findViewById(R.id.pak_param_edit_text)).setText(codeParam);
        }
        action.performClick();
    }

    private static void waitForToast(CoverManager kiosk, final String text) throws Exception {
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        }, 30000);
    }

    /**
     * Launches the kiosk and waits for the restore that a first start runs.
     */
    private CoverManager launchKioskAfterItsRestore() throws Exception {
        IntentFilter filter = new IntentFilter(Constants.PaymentResponseActions.RESTORE_FINISHED.getActionString());
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mRestoreAnswers.add(intent);
            }
        }, filter);
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return mRestoreAnswers.size() == 1 && KioskStart.coverCount(kiosk) > 0;
            }
        }, 30000);
        return kiosk;
    }

    private static void openMine(CoverManager kiosk, CoverMenuConstants.MINE_MENU item) throws Exception {
        CoverMenuLayout menu = (CoverMenuLayout) getField(kiosk, CoverManager.class, "mCoverMenuLayout");
        ListView mine = (ListView) getField(menu, CoverMenuLayout.class, "mListViewMine");
        int position = Arrays.asList(CoverMenuConstants.MINE_MENU_SECTIONS).indexOf(item);
        mine.performItemClick(mine.getAdapter().getView(position, null, mine), position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Object getField(Object object, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
