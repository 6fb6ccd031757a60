package com.zenratra.keosklib.settings.fragments.contents;

import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Mine -> Transfer purchases -> Add App.ID: attaching a typed App.ID.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentAppIDActivateTest {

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
    public void typedAppIdIsFormattedAndAttachedAndAnUnknownOneIsRefused() throws Exception {
        final CoverManager kiosk = launchKioskAfterItsRestore();
        openMine(kiosk, CoverMenuConstants.MINE_MENU.TRANSFER_PURCHASES);
        ListView appIds = (ListView) kiosk.findViewById(R.id.listView_appIDs);
        String first = rowText(appIds, 0);
        // the device gets a new App.ID; the first one is then typed in again
        deactivate(kiosk, first);

        kiosk.findViewById(R.id.layout_activateAppID).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        EditText field = (EditText) kiosk.findViewById(R.id.editText_addAppID);
        Button add = (Button) kiosk.findViewById(R.id.button_addAppID);

        ShadowToast.reset();
        field.setText("zz99zz99");
        assertEquals("ZZ 99 ZZ 99", field.getText().toString());
        add.performClick();
        waitForToast(kiosk, kiosk.getString(R.string.app_id_invalid));

        ShadowToast.reset();
        field.setText(first.replace(" ", "").toLowerCase(java.util.Locale.US) + "123456");
        assertEquals(first + " 12", field.getText().toString().substring(0, 14));
        field.setText(first.replace(" ", "").toLowerCase(java.util.Locale.US));
        assertEquals(first, field.getText().toString());
        add.performClick();
        waitForToast(kiosk, kiosk.getString(R.string.app_id_activate_success));
        waitForToast(kiosk, kiosk.getString(R.string.synchronization_successfull));

        final ListView shownAppIds = (ListView) kiosk.findViewById(R.id.listView_appIDs);
        assertEquals(2, shownAppIds.getAdapter().getCount());
        assertEquals(first, rowText(shownAppIds, shownAppIds.getCheckedItemPosition()));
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
