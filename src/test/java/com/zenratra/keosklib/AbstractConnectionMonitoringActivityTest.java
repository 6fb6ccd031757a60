package com.zenratra.keosklib;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AbstractConnectionMonitoringActivityTest {

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Test
    public void aLostConnectionIsToldAndWhenItIsBackTheKioskAuthenticatesAgain() throws Exception {
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        awaitCovers(kiosk);
        final String session = sessionCookie();
        assertNotNull(session);

        ShadowToast.reset();
        setOnline(false);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(kiosk.getString(R.string.internet_connection_lost_title));
            }
        }, 5000);

        setOnline(true);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !session.equals(sessionCookie());
            }
        }, 20000);
        awaitCovers(kiosk);
    }

    private static void awaitCovers(final CoverManager kiosk) throws Exception {
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return KioskStart.coverCount(kiosk) > 0;
            }
        }, 30000);
    }

    private static String sessionCookie() {
        if (!(CookieHandler.getDefault() instanceof CookieManager)) {
            return null;
        }
        for (HttpCookie cookie : ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies()) {
            if ("kiosk_session".equals(cookie.getName())) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /** Switches the device's network on or off and tells the app, as Android does. */
    private static void setOnline(boolean online) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailedState = online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(detailedState, ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setActiveNetworkInfo(online ? wifi : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
