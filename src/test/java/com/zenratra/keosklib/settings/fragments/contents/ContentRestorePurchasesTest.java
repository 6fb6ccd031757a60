package com.zenratra.keosklib.settings.fragments.contents;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowDialog;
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
 * Mine -> Restore purchases, with the store stand-in answering unpaid (nothing bought).
 */
@RunWith(RobolectricTestRunner.class)
public class ContentRestorePurchasesTest {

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
    public void restoreWithNothingBoughtEndsQuietlyAndNeedsTheInternet() throws Exception {
        final CoverManager kiosk = launchKioskAfterItsRestore();
        openMine(kiosk, CoverMenuConstants.MINE_MENU.RESTORE_PURCHASES);
        final Button restore = (Button) kiosk.findViewById(R.id.button_restorePurchases);
        assertEquals("Restores every purchase made with your Google account on this device.",
                ((TextView) kiosk.findViewById(R.id.textView_restorePurchasesFooter)).getText().toString());

        ConnectivityManager connectivity = (ConnectivityManager) kiosk.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        restore.performClick();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(kiosk.getString(R.string.internet_off));
            }
        }, 10000);
        assertEquals(1, mRestoreAnswers.size());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        ShadowToast.reset();
        restore.performClick();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return mRestoreAnswers.size() == 2;
            }
        }, 30000);
        Intent answer = mRestoreAnswers.get(1);
        assertFalse(answer.getBooleanExtra(Constants.RestoreFinishedExtras.HAS_PURCHASES.getExtraString(), true));
        assertFalse(answer.hasExtra(Constants.RestoreFinishedExtras.FAILED_WITH_ERROR_MESSAGE.getExtraString()));
        assertTrue(ShadowToast.showedToast(kiosk.getString(R.string.restore_started)));
        assertEquals(1, ShadowToast.shownToastCount());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertFalse(loading.isShowing());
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
