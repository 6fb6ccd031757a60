/*
 * Verifies that push registration on launch reaches the stub server under the key
 * "demo-app-token|" plus the device's uuidKey. The app's own record is kept in the
 * "MyDataDocument" preferences as registration_id and appVersion. The tests cover a fresh GCM
 * registration and the reuse of a stored one while appVersion matches. They also cover a new
 * registration after an app update, and ADM on an Amazon device. awaitServerRegistration polls the
 * server map until the entry appears.
 */
package com.zenratra.keosklib.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MessagingDispatcherTest extends KioskTestCase {

    // versionCode of the manifest
    private static final int APP_VERSION = 1;

    @Test
    public void launchRegistersForPushAndTheServerGetsTheRegistration() throws Exception {
        CoverManager kiosk = KioskStart.launchKiosk(null);
        SharedPreferences prefs = kiosk.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        String[] registration = awaitServerRegistration(prefs.getString("uuidKey", null));

        String registrationId = prefs.getString("registration_id", "");
        assertTrue(registrationId, registrationId.startsWith("local-gcm-"));
        assertEquals(APP_VERSION, prefs.getInt("appVersion", 0));
        // Language and time zone are the JVM defaults, so the expected array follows whatever
        // locale the test runs in.
        assertArrayEquals(new String[] {registrationId, Locale.getDefault().getLanguage(), TimeZone.getDefault().getID(), "Android"}, registration);
    }

    @Test
    public void storedRegistrationIsSentAgainUntilTheAppIsUpdated() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the launch below already sees the stored registration
        // and the matching version.
        prefs.edit().putString("registration_id", "stored-registration").putInt("appVersion", APP_VERSION).commit();
        KioskStart.launchKiosk(null);
        // The uuid is read after the launch and reused below, so that both registrations are
        // looked up under the same server key.
        String uuid = prefs.getString("uuidKey", null);
        assertEquals("stored-registration", awaitServerRegistration(uuid)[0]);

        // registered by an older version of the app: registers anew
        prefs.edit().putInt("appVersion", APP_VERSION - 1).commit();
        // a new server, which has no registration yet
        KioskServer.stop();
        // Without the restart, the server would still hold the stored entry and the wait would
        // return it at once.
        KioskServer.start();
        KioskStart.launchKiosk(null);
        String registrationId = awaitServerRegistration(uuid)[0];
        assertTrue(registrationId, registrationId.startsWith("local-gcm-"));
        assertEquals(registrationId, prefs.getString("registration_id", ""));
        assertEquals(APP_VERSION, prefs.getInt("appVersion", 0));
    }

    @Test
    public void onAnAmazonDeviceTheAdmRegistrationReachesTheServer() throws Exception {
        // The test needs both the manufacturer "Amazon" and the AMAZON market type for the ADM
        // path, which yields tokens prefixed "local-adm-".
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        setStartupMetaData("com.zenratra.startup.deviceMarketType", "AMAZON");
        CoverManager kiosk = KioskStart.launchKiosk(null);
        String uuid = kiosk.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE).getString("uuidKey", null);
        String registrationId = awaitServerRegistration(uuid)[0];
        assertTrue(registrationId, registrationId.startsWith("local-adm-"));
    }

    /** The push registration the server stand-in keeps for the device: push token, language, time zone, device type. */
    private static String[] awaitServerRegistration(String uuid) throws Exception {
        // If uuidKey was never written, uuid is null and the key becomes "demo-app-token|null", so
        // the wait would not find the device's entry.
        final String key = "demo-app-token|" + uuid;
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return KioskServer.getPushRegistrations().containsKey(key);
            }
        }, 30000);
        return KioskServer.getPushRegistrations().get(key);
    }
}
