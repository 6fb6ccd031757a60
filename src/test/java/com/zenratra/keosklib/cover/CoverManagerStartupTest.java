package com.zenratra.keosklib.cover;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.widget.Button;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoverManagerStartupTest {

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Test
    public void startAuthenticatesAndOpensTheKioskWithCovers() throws Exception {
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return KioskStart.coverCount(kiosk) > 0;
            }
        }, 30000);
        assertTrue(KioskStart.visibleTexts(kiosk).contains("NEWS"));
    }

    @Test
    public void expiredAppTokenShowsTheExpiryPageAndNoKiosk() throws Exception {
        setStartupMetaData("com.zenratra.startup.appToken", "expired-app-token");
        KioskStart.hostServices();
        final CoverManagerStartup startup = Robolectric.buildActivity(CoverManagerStartup.class).setup().get();
        final Button exit = (Button) startup.findViewById(R.id.close_web_view_button);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return exit.isShown();
            }
        }, 30000);
        assertEquals(startup.getString(R.string.exit), exit.getText().toString());
        assertNull(shadowOf(startup).getNextStartedActivity());
        exit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(startup.isFinishing());
    }

    static void setStartupMetaData(String key, String value) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), CoverManagerStartup.class), PackageManager.GET_META_DATA);
        if (value == null) {
            info.metaData.remove(key);
        } else {
            info.metaData.putString(key, value);
        }
        shadowOf(pm).addOrUpdateActivity(info);
    }
}
