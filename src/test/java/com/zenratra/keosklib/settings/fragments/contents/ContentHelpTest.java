package com.zenratra.keosklib.settings.fragments.contents;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentHelpTest {

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Test
    public void aTappedQuestionShowsItsAnswerAndNeedMoreHelpWritesToSupportWithTheDeviceInfo() throws Exception {
        CoverManager kiosk = openKiosk();
        tapMenuRow(kiosk, "Support");
        String[] questions = kiosk.getResources().getStringArray(R.array.faq_questions);
        List<String> texts = KioskStart.visibleTexts(kiosk);
        for (String question : questions) {
            assertTrue(question, texts.contains(question));
        }

        ViewGroup list = (ViewGroup) kiosk.findViewById(R.id.settings_help_faq_list_imitation);
        list.getChildAt(2).performClick();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        }, 1000);
        texts = KioskStart.visibleTexts(kiosk);
        assertTrue(texts.contains(questions[2]));
        assertTrue(texts.contains(kiosk.getResources().getStringArray(R.array.faq_answers)[2]));
        assertFalse(texts.contains(questions[1]));

        kiosk.onBackPressed();
        tapShown(kiosk, R.id.linear_layout_send_email_background);
        tapShown(kiosk, R.id.settings_need_help_support_email_button);
        Intent mail = shadowOf(kiosk).getNextStartedActivity();
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        String appId = kiosk.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE).getString("appId", null);
        assertNotNull(appId);
        assertTrue(body, body.contains("App version: 1.0"));
        assertTrue(body, body.contains("Model: " + android.os.Build.MODEL));
        assertTrue(body, body.contains("App Id: " + ContentAppID.convertAppIDForUser(appId) + "\n"));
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
