/*
 * A single Robolectric test that restarts KioskServer twice: once before the article list is
 * loaded and once before an article is opened. After each restart it checks that the content still
 * appears and that the session cookie has changed, which shows that a new session was obtained.
 */
package com.zenratra.keosklib.serverapi.article;

import android.content.Intent;
import android.net.Uri;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.smarticle.SmarticleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import kioskstub.KioskServer;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

/**
 * A session the server no longer knows (here: the server was restarted) is answered 403; the
 * article calls then authenticate again and resend, so the reader still gets the articles.
 */
public class AbstractGenericArticleApiCallTest extends KioskTestCase {

    @Test
    public void expiredSessionIsRenewedAndArticleListAndArticleStillLoad() throws Exception {
        // The viewer intent is taken from the launched kiosk, but the viewer is built only after
        // the first restart, so its first article request meets the fresh server.
        Intent intent = awaitViewerIntent(KioskStart.launchKiosk(Uri.parse("keosk://open?mag_ext_id=mag-2001")));

        String session = sessionCookie();
        assertNotNull(session);
        restartServer();
        SmarticleActivity viewer = Robolectric.buildActivity(SmarticleActivity.class, intent).setup().get();
        waitForText(viewer, "Markets rally into spring");
        String renewed = sessionCookie();
        assertNotNull(renewed);
        // A different cookie shows that a new session replaced the one the restarted server no
        // longer knows.
        assertNotEquals(session, renewed);

        // The second restart covers the call for a single article, as opposed to the article list.
        restartServer();
        tap(viewer, "Markets rally into spring");
        waitForText(viewer, "Shares climbed for a fifth week in a row as inflation eased across the euro area.");
        String again = sessionCookie();
        assertNotNull(again);
        assertNotEquals(renewed, again);
    }

    private static void restartServer() {
        KioskServer.stop();
        KioskServer.start();
    }
}
