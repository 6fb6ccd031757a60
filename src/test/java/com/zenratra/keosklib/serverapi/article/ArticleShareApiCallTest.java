package com.zenratra.keosklib.serverapi.article;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.smarticle.SmarticleActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ArticleShareApiCallTest {

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Test
    public void copyLinkGivesTheOpenArticlesShareLinkAndOnTheOverviewTheMagazineLink() throws Exception {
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
        final SmarticleActivity viewer = Robolectric.buildActivity(SmarticleActivity.class, intent[0]).setup().get();
        waitForText(viewer, "Markets rally into spring");

        // on the overview: the magazine's reader link at the page shown (the app's share function is HTML5)
        String page = "/page/" + viewer.getCurrentMagazinePageNumber();
        String magazineLink = copyLink(viewer);
        assertTrue(magazineLink, magazineLink.startsWith("https://apps.reader-one.example/apps/"));
        assertTrue(magazineLink, magazineLink.endsWith("/html5/grp-money/mag-2001" + page));

        tap(viewer, "Markets rally into spring");
        waitForText(viewer, "Shares climbed for a fifth week in a row as inflation eased across the euro area.");
        // the share links arrive after the article; they are kept in the database
        final String shareUrl = Util.getServerUrlBase() + "/clientapi/v1/articles/art-2001-1/share_links";
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(viewer).select(shareUrl).size() == 1;
            }
        }, 20000);
        String articleLink = copyLink(viewer);
        assertTrue(articleLink, articleLink.startsWith("https://"));
        assertTrue(articleLink, articleLink.endsWith("/share/articles/art-2001-1"));
    }

    private static String copyLink(SmarticleActivity viewer) throws Exception {
        clickShown(viewer.getWindow().getDecorView(), R.id.menu_drag_indicator);
        waitForText(viewer, viewer.getString(R.string.share_item));
        clickText(viewer, viewer.getString(R.string.share_item));
        waitForText(viewer, viewer.getString(R.string.copy_link_share_item));
        clickText(viewer, viewer.getString(R.string.copy_link_share_item));
        assertEquals(viewer.getString(R.string.recommend_center_url_copied), ShadowToast.getTextOfLatestToast());
        while (viewer.isMenuVisible()) {
            viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        ClipboardManager clipboard = (ClipboardManager) viewer.getSystemService(Context.CLIPBOARD_SERVICE);
        return String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    private static boolean clickShown(View view, int id) {
        if (!view.isShown()) {
            return false;
        }
        if (view.getId() == id) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickShown(group.getChildAt(i), id)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void clickText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        View child = view;
        while (child.getParent() instanceof View && !(child.getParent() instanceof AdapterView)) {
            child = (View) child.getParent();
        }
        if (view.hasOnClickListeners() || !(child.getParent() instanceof AdapterView)) {
            view.performClick();
        } else {
            AdapterView<?> list = (AdapterView<?>) child.getParent();
            int position = list.getPositionForView(child);
            list.performItemClick(child, position, list.getItemIdAtPosition(position));
        }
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
