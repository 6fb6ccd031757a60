package com.zenratra.keosklib.viewer.smarticle;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmarticleActivityTest {

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Test
    public void overviewShowsTheTeasersAndATapOpensTheArticleText() throws Exception {
        SmarticleActivity viewer = openArticleViewer(viewerIntentFromKiosk());
        assertTrue(KioskStart.visibleTexts(viewer).contains("Why the savings account is back and what it pays."));

        tap(viewer, "Markets rally into spring");
        waitForText(viewer, "Shares climbed for a fifth week in a row as inflation eased across the euro area.");
        assertTrue(KioskStart.visibleTexts(viewer).contains("Analysts expect the central bank to hold rates until the summer, while bond yields fell."));
    }

    @Test
    public void articleForSaleShowsItsTeaserAndTapToBuyOpensTheBuyPage() throws Exception {
        final SmarticleActivity viewer = openArticleViewer(viewerIntentFromKiosk());

        tap(viewer, "The new rules of saving");
        waitForText(viewer, "Buy this issue to read the whole article.");
        assertTrue(KioskStart.visibleTexts(viewer).contains("Why the savings account is back and what it pays."));
        assertFalse(KioskStart.visibleTexts(viewer).toString().contains("We compare twelve offers"));

        findText(viewer.getWindow().getDecorView(), "Buy this issue to read the whole article.").performClick();
        waitForText(viewer, "Single issue");
        assertTrue(viewer.isMenuVisible());
    }

    @Test
    public void articleListAndOpenedArticleAreReadFromTheDatabaseOffline() throws Exception {
        Intent intent = viewerIntentFromKiosk();
        SmarticleActivity online = openArticleViewer(intent);
        tap(online, "Markets rally into spring");
        waitForText(online, "Shares climbed for a fifth week in a row as inflation eased across the euro area.");

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        KioskServer.stop();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        try {
            SmarticleActivity offline = openArticleViewer(intent);
            AlertDialog alert = waitForAlert();
            assertEquals(offline.getString(R.string.internet_connection_lost_title), shadowOf(alert).getTitle().toString());
            alert.dismiss();

            tap(offline, "Markets rally into spring");
            waitForText(offline, "Shares climbed for a fifth week in a row as inflation eased across the euro area.");
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network);
            KioskServer.start();
        }
    }

    private static Intent viewerIntentFromKiosk() throws Exception {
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
        return intent[0];
    }

    private static SmarticleActivity openArticleViewer(Intent intent) throws Exception {
        SmarticleActivity viewer = Robolectric.buildActivity(SmarticleActivity.class, intent).setup().get();
        waitForText(viewer, "Markets rally into spring");
        return viewer;
    }

    private static AlertDialog waitForAlert() throws Exception {
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        }, 20000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void waitForText(final Activity activity, final String text) throws Exception {
        try {
            KioskStart.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return KioskStart.visibleTexts(activity).contains(text);
                }
            }, 20000);
        } catch (AssertionError e) {
            throw new AssertionError("\"" + text + "\" not shown; visible: " + KioskStart.visibleTexts(activity));
        }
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
