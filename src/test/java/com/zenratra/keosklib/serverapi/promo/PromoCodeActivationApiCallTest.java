package com.zenratra.keosklib.serverapi.promo;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.cover.details.ImageViewOverlay;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.util.AppConfig;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A promo code sent without a valid session is answered 403; the app authenticates again and
 * sends the code once more.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PromoCodeActivationApiCallTest {

    private CoverManager mKiosk;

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
    public void codeSentWithAnExpiredSessionIsSentAgainAfterAuthenticating() throws Exception {
        setStartupMetaData("com.zenratra.startup.defaultView", "DETAILS");
        mKiosk = KioskStart.launchKiosk(null);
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

        ShadowToast.reset();
        promo.performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.promo_code_param_edit_text)).setText("WELCOME-BACK");
        dialog.findViewById(R.id.promo_code_activate_button).performClick();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(mKiosk.getString(R.string.synchronization_successfull));
            }
        }, 30000);
        Field overlay = ImageViewOverlay.class.getDeclaredField("mOverlayText");
        overlay.setAccessible(true);
        assertEquals(mKiosk.getString(R.string.read_btn), overlay.get(mKiosk.findViewById(R.id.imageUp)));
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
