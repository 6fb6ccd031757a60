package com.zenratra.keosklib.settings.fragments.contents;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenratra.keosklib.R;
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

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentPushNotificationCenterTest {

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Test
    public void pushSettingsShowTheServersTogglesAndATurnedOffOneStaysOffAfterLeaving() throws Exception {
        CoverManager kiosk = openKiosk();
        tapMenuRow(kiosk, "Settings");
        List<ToggleButton> toggles = openPushPage(kiosk);
        List<String> texts = KioskStart.visibleTexts(kiosk);
        assertTrue(texts.contains("Daily Courier"));
        assertTrue(texts.contains("Money Weekly"));
        assertTrue(texts.contains("New issue"));
        assertTrue(texts.contains("Special offers"));
        assertEquals(4, toggles.size());
        assertTrue(toggles.get(0).isChecked());

        toggles.get(0).performClick();
        tapMenuRow(kiosk, "Legal information");

        toggles = openPushPage(kiosk);
        assertFalse(toggles.get(0).isChecked());
        assertTrue(toggles.get(1).isChecked());
        assertTrue(toggles.get(2).isChecked());
    }

    @Test
    public void aChangeLeftWithoutConnectionIsNotSentAndTheUserIsTold() throws Exception {
        CoverManager kiosk = openKiosk();
        tapMenuRow(kiosk, "Settings");
        List<ToggleButton> toggles = openPushPage(kiosk);
        toggles.get(1).performClick();

        setOnline(false);
        tapMenuRow(kiosk, "Legal information");
        assertEquals(kiosk.getString(R.string.internet_off), ShadowToast.getTextOfLatestToast());

        setOnline(true);
        toggles = openPushPage(kiosk);
        assertTrue(toggles.get(1).isChecked());
    }

    private static List<ToggleButton> openPushPage(final CoverManager kiosk) throws Exception {
        tapMenuRow(kiosk, "Push notifications");
        final List<ToggleButton> toggles = new ArrayList<ToggleButton>();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                toggles.clear();
                collectToggles(kiosk.findViewById(R.id.main_container), toggles);
                return !toggles.isEmpty();
            }
        }, 15000);
        return toggles;
    }

    private static void collectToggles(View view, List<ToggleButton> toggles) {
        if (view instanceof ToggleButton && view.isShown()) {
            toggles.add((ToggleButton) view);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectToggles(group.getChildAt(i), toggles);
            }
        }
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        NetworkInfo info = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), info);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private static CoverManager openKiosk() throws Exception {
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return KioskStart.coverCount(kiosk) > 0;
            }
        }, 30000);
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
