package com.zenratra.keosklib.serverapi.article;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.smarticle.SmarticleActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A session the server no longer knows (here: the server was restarted) is answered 403; the
 * article calls then authenticate again and resend, so the reader still gets the articles.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractGenericArticleApiCallTest {

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Test
    public void expiredSessionIsRenewedAndArticleListAndArticleStillLoad() throws Exception {
        final CoverManager kiosk = KioskStart.launchKiosk(Uri.parse("keosk://open?mag_ext_id=mag-2001"));
        final Intent[] intent = new Intent[1];
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                ShadowActivity.IntentForResult started = shadowOf(kiosk).getNextStartedActivityForResult();
                if (started != null) {
                    intent[0] = started.intent;
                }
                return intent[0] != null;
            }
        }, 30000);

        String session = sessionCookie();
        restartServer();
        SmarticleActivity viewer = Robolectric.buildActivity(SmarticleActivity.class, intent[0]).setup().get();
        waitForText(viewer, "Markets rally into spring");
        String renewed = sessionCookie();
        assertNotEquals(session, renewed);

        restartServer();
        tap(viewer, "Markets rally into spring");
        waitForText(viewer, "Shares climbed for a fifth week in a row as inflation eased across the euro area.");
        assertNotEquals(renewed, sessionCookie());
    }

    private static void restartServer() {
        KioskServer.stop();
        KioskServer.start();
    }

    private static String sessionCookie() {
        String value = null;
        for (HttpCookie cookie : ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies()) {
            if ("kiosk_session".equals(cookie.getName())) {
                value = cookie.getValue();
            }
        }
        assertNotNull(value);
        return value;
    }

    private static void waitForText(final Activity activity, final String text) throws Exception {
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return KioskStart.visibleTexts(activity).contains(text);
            }
        }, 20000);
    }

    private static void tap(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        int[] xy = new int[2];
        view.getLocationInWindow(xy);
        float x = xy[0] + view.getWidth() / 2f;
        float y = xy[1] + view.getHeight() / 2f;
        View root = activity.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
