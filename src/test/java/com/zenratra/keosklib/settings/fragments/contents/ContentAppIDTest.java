package com.zenratra.keosklib.settings.fragments.contents;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mine -> Transfer purchases: the App.IDs of the device, deactivating the active one and taking
 * an earlier one back.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentAppIDTest {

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
    public void deactivatingGivesANewAppIdAndTappingTheEarlierOneAttachesItAgain() throws Exception {
        final CoverManager kiosk = launchKioskAfterItsRestore();
        openMine(kiosk, CoverMenuConstants.MINE_MENU.TRANSFER_PURCHASES);
        final ListView appIds = (ListView) kiosk.findViewById(R.id.listView_appIDs);
        assertEquals(1, appIds.getAdapter().getCount());
        String first = rowText(appIds, 0);
        assertTrue(first, first.matches(APP_ID_AS_SHOWN));
        assertEquals(0, appIds.getCheckedItemPosition());

        deactivate(kiosk, first);
        String second = ShadowToast.getTextOfLatestToast().substring("The App.ID was deactivated. Your new App.ID is ".length()).replace(".", "");
        assertTrue(second, second.matches(APP_ID_AS_SHOWN));
        assertFalse(second.equals(first));
        assertEquals(2, appIds.getAdapter().getCount());
        assertEquals(second, rowText(appIds, appIds.getCheckedItemPosition()));
        waitForToast(kiosk, kiosk.getString(R.string.synchronization_successfull));

        int earlier = first.equals(rowText(appIds, 0)) ? 0 : 1;
        ShadowToast.reset();
        appIds.performItemClick(appIds.getAdapter().getView(earlier, null, appIds), earlier, earlier);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(kiosk.getString(R.string.app_id_activate_alert_dialog_text), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast(kiosk, kiosk.getString(R.string.app_id_activate_success));
        assertEquals(first, rowText(appIds, appIds.getCheckedItemPosition()));
        waitForToast(kiosk, kiosk.getString(R.string.synchronization_successfull));
    }

    private static final String APP_ID_AS_SHOWN = "[0-9A-Z]{2} [0-9A-Z]{2} [0-9A-Z]{2} [0-9A-Z]{2}";

    private static String rowText(ListView appIds, int position) {
        View row = appIds.getAdapter().getView(position, null, appIds);
        return ((TextView) row.findViewById(R.id.textView_appIDListItem)).getText().toString();
    }

    /**
     * Deactivate -> confirm: the server gives the device a new App.ID.
     */
    private static void deactivate(final CoverManager kiosk, String shownAppId) throws Exception {
        ShadowToast.reset();
        kiosk.findViewById(R.id.button_deactivateAppID).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deactivate the App.ID " + shownAppId + " on this device?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null
                        && ShadowToast.getTextOfLatestToast().startsWith("The App.ID was deactivated. Your new App.ID is ");
            }
        }, 30000);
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
