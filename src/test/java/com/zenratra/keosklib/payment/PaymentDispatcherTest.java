package com.zenratra.keosklib.payment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.sidemenu.menuflipper.covermenu.CoverMenuConstants;
import com.zenratra.keosklib.sidemenu.menuflipper.covermenu.CoverMenuLayout;
import com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu.MagazineMenuConstants;
import com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu.RightMenuAbstract;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.viewer.MagazineViewer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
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
 * The provider rules of the payment dispatching: an all-free app makes no payment requests, and
 * an app whose store cannot bill says so when an issue is to be bought.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PaymentDispatcherTest {

    // every answer of a payment service
    private final List<Intent> mPaymentAnswers = new ArrayList<Intent>();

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
        IntentFilter filter = new IntentFilter();
        for (Constants.PaymentResponseActions action : Constants.PaymentResponseActions.values()) {
            filter.addAction(action.getActionString());
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mPaymentAnswers.add(intent);
            }
        }, filter);
    }

    @Test
    public void allFreeAppSendsNoPaymentRequestsNotEvenToRestore() throws Exception {
        setStartupMetaData("com.zenratra.startup.paymentProvider", "ALL_FREE");
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return KioskStart.coverCount(kiosk) > 0;
            }
        }, 30000);

        CoverMenuLayout menu = (CoverMenuLayout) getField(kiosk, CoverManager.class, "mCoverMenuLayout");
        ListView mine = (ListView) getField(menu, CoverMenuLayout.class, "mListViewMine");
        int position = Arrays.asList(CoverMenuConstants.MINE_MENU_SECTIONS).indexOf(CoverMenuConstants.MINE_MENU.RESTORE_PURCHASES);
        mine.performItemClick(mine.getAdapter().getView(position, null, mine), position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        kiosk.findViewById(R.id.button_restorePurchases).performClick();

        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertFalse(started.toString(), started.getComponent().getClassName().startsWith("com.zenratra.keosklib.payment."));
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(mPaymentAnswers.isEmpty());
        assertFalse(ShadowToast.showedToast(kiosk.getString(R.string.restore_started)));
    }

    @Test
    public void storeThatCannotBillAnswersBuyWithPaymentNotAvailable() throws Exception {
        setStartupMetaData("com.zenratra.startup.paymentProvider", "NONE");
        setStartupMetaData("com.zenratra.startup.defaultView", "DETAILS");
        setStartupMetaData("com.zenratra.viewer.defaultStart", "PDF");
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return kiosk.findViewById(R.id.imageUp) != null && kiosk.findViewById(R.id.imageUp).isShown();
            }
        }, 30000);

        kiosk.findViewById(R.id.imageUp).performClick();
        final MagazineViewer viewer = Robolectric.buildActivity(MagazineViewer.class, shadowOf(kiosk).getNextStartedActivity()).setup().get();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return viewer.getMagazineContent() != null && answered(Constants.PaymentResponseActions.BILLING_SUPPORTED_FINISHED) != null;
            }
        }, 30000);
        assertFalse(answered(Constants.PaymentResponseActions.BILLING_SUPPORTED_FINISHED)
                .getBooleanExtra(Constants.BillingSupportedExtras.SUPPORTED_BOOLEAN.getExtraString(), true));

        ListView main = (ListView) getField(viewer.getRightMenu(), RightMenuAbstract.class, "mListViewMain");
        for (int i = 0; i < main.getAdapter().getCount(); i++) {
            if (main.getAdapter().getItem(i) == MagazineMenuConstants.MAGAZINE_MENU_ENUM.BUY) {
                main.performItemClick(main.getAdapter().getView(i, null, main), i, i);
            }
        }
        assertEquals(viewer.getString(R.string.payment_not_available), ShadowToast.getTextOfLatestToast());
    }

    private Intent answered(Constants.PaymentResponseActions action) {
        for (Intent answer : mPaymentAnswers) {
            if (action.getActionString().equals(answer.getAction())) {
                return answer;
            }
        }
        return null;
    }

    private static Object getField(Object object, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    private static void setStartupMetaData(String key, String value) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), CoverManagerStartup.class), PackageManager.GET_META_DATA);
        info.metaData.putString(key, value);
        shadowOf(pm).addOrUpdateActivity(info);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
