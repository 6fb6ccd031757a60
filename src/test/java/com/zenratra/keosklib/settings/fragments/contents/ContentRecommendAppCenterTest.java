package com.zenratra.keosklib.settings.fragments.contents;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentRecommendAppCenterTest {

    private static final String PLAY_LINK = "http://play.google.com/store/apps/details?id=com.zenratra.keosklib";

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Test
    public void recommendCopiesTheStoreLinkRatesInTheStoreAndMailsTheLink() throws Exception {
        CoverManager kiosk = openKiosk();
        tapMenuRow(kiosk, "Share");

        tapShown(kiosk, R.id.linear_layout_link_to_app_clipboard);
        assertEquals(PLAY_LINK, clipboardText());
        assertEquals(kiosk.getString(R.string.recommend_center_url_copied), ShadowToast.getTextOfLatestToast());

        tapShown(kiosk, R.id.linear_layout_rate_app);
        Intent store = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(PLAY_LINK, store.getDataString());

        tapShown(kiosk, R.id.linear_layout_link_to_app_email);
        Intent mail = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Have a look at Keosk", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT)).startsWith(kiosk.getString(R.string.recommend_center_email_body)));

        tapShown(kiosk, R.id.linear_layout_social_networks_facebook);
        Dialog addThis = ShadowDialog.getLatestDialog();
        assertNotNull(addThis);
        WebView web = (WebView) addThis.findViewById(R.id.addthis_web_view);
        assertEquals("https://api.addthis.com/oexchange/0.8/forward/facebook/offer?url=" + PLAY_LINK, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void onASamsungDeviceTheLinkIsCopiedAndRatedInTheSamsungStore() throws Exception {
        setStartupMetaData("com.zenratra.startup.deviceMarketType", "SAMSUNG");
        CoverManager kiosk = openKiosk();
        tapMenuRow(kiosk, "Share");

        tapShown(kiosk, R.id.linear_layout_link_to_app_clipboard);
        String link = clipboardText();
        assertTrue(link, link.contains("samsungapps.com") && link.endsWith("com.zenratra.keosklib"));
        assertEquals(kiosk.getString(R.string.recommend_center_url_copied), ShadowToast.getTextOfLatestToast());

        tapShown(kiosk, R.id.linear_layout_rate_app);
        assertEquals(link, shadowOf(kiosk).getNextStartedActivity().getDataString());
    }

    private static String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static void setStartupMetaData(String key, String value) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), CoverManagerStartup.class), PackageManager.GET_META_DATA);
        info.metaData.putString(key, value);
        shadowOf(pm).addOrUpdateActivity(info);
    }

    private static CoverManager openKiosk() throws Exception {
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return KioskStart.coverCount(kiosk) > 0;
            }
        }, 30000);
        while (shadowOf(kiosk).getNextStartedActivity() != null) {
            // only what the user starts from here on is looked at
        }
        return kiosk;
    }

    /** Opens the left menu if it is closed and taps the row with this text (scrolling the menu to it). */
    private static void tapMenuRow(final CoverManager kiosk, final String text) throws Exception {
        if (!kiosk.isMenuVisible()) {
            kiosk.findViewById(R.id.menu_toggle_button).performClick();
        }
        final View[] row = new View[1];
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                row[0] = findRow(kiosk.getWindow().getDecorView(), text);
                if (row[0] == null) {
                    scrollShownLists(kiosk.getWindow().getDecorView());
                }
                return row[0] != null;
            }
        }, 10000);
        ListView list = (ListView) row[0].getParent();
        int position = list.getPositionForView(row[0]);
        list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        }, 1000);
    }

    /** Waits until a view with this id is shown and taps it. */
    private static void tapShown(final CoverManager kiosk, final int id) throws Exception {
        final View[] view = new View[1];
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                view[0] = shownView(kiosk.getWindow().getDecorView(), id);
                return view[0] != null;
            }
        }, 10000);
        view[0].performClick();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        }, 1000);
    }

    private static View shownView(View view, int id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = shownView(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void scrollShownLists(View view) {
        if (view instanceof ListView && view.isShown()) {
            ListView list = (ListView) view;
            list.setSelection(list.getFirstVisiblePosition() + Math.max(1, list.getChildCount() - 1));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scrollShownLists(group.getChildAt(i));
            }
        }
    }

    private static View findRow(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getParent() instanceof ListView && containsText(view, text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findRow(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean containsText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
