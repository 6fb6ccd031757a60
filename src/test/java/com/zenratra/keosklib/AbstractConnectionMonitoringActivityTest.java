/*
 * Checks that the kiosk shows its connection-lost toast when the network goes away, and that once
 * the network is back its session cookie changes and it shows covers again.
 */
package com.zenratra.keosklib;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertNotNull;

public class AbstractConnectionMonitoringActivityTest extends KioskTestCase {

    @Test
    public void aLostConnectionIsToldAndWhenItIsBackTheKioskAuthenticatesAgain() throws Exception {
        final CoverManager kiosk = openKiosk();
        // Recorded while online; assertNotNull makes sure a value exists for the later wait to see
        // replaced.
        final String session = sessionCookie();
        assertNotNull(session);

        // Reset so that only a toast shown after this point ends the first wait.
        ShadowToast.reset();
        switchNetwork(false);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.showedToast(kiosk.getString(R.string.internet_connection_lost_title));
            }
        }, 5000);

        switchNetwork(true);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !session.equals(sessionCookie());
            }
        }, 20000);
        waitForCovers(kiosk);
    }

    /** Switches the device's network on or off and tells the app, as Android does. */
    private static void switchNetwork(boolean online) {
        setOnline(online);
        // setOnline only changes what ConnectivityManager reports; this broadcast is what lets the
        // app's registered receivers notice.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
