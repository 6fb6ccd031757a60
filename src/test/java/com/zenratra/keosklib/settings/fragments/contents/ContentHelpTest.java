/*
 * Checks the Support page of the kiosk menu. Every question in the FAQ resource array must be
 * listed, and tapping the third FAQ row shows that question with its answer while hiding the
 * others. The email entry on the help page must then start a send intent to the support address.
 * The body of that intent carries the app version, the device model and the converted app id. Each
 * step acts on the CoverManager from openKiosk, reading visible texts through KioskStart and
 * started activities through the Robolectric shadow, so each step depends on the screen the
 * previous one left.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContentHelpTest extends KioskTestCase {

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
        // Index 2 is the third row; the same index then picks the question and the answer from
        // their two arrays, which assumes both arrays are in the same order.
        list.getChildAt(2).performClick();
        // The condition is always true, so runUntil only gives pending work a chance to run before
        // the screen is read again.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        }, 1000);
        texts = KioskStart.visibleTexts(kiosk);
        assertTrue(texts.contains(questions[2]));
        assertTrue(texts.contains(kiosk.getResources().getStringArray(R.array.faq_answers)[2]));
        // The second question disappearing shows that the answer view replaces the question list
        // rather than opening below it.
        assertFalse(texts.contains(questions[1]));

        // Back leaves the answer and returns to the help page, where the email entry can be
        // tapped.
        kiosk.onBackPressed();
        tapShown(kiosk, R.id.linear_layout_send_email_background);
        tapShown(kiosk, R.id.settings_need_help_support_email_button);
        Intent mail = shadowOf(kiosk).getNextStartedActivity();
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The app id is read from the same preferences file the kiosk writes; the body must hold
        // it only in the form returned by ContentAppID.convertAppIDForUser, ended by a line break.
        String appId = kiosk.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE).getString("appId", null);
        assertNotNull(appId);
        assertTrue(body, body.contains("App version: 1.0"));
        assertTrue(body, body.contains("Model: " + android.os.Build.MODEL));
        assertTrue(body, body.contains("App Id: " + ContentAppID.convertAppIDForUser(appId) + "\n"));
    }
}
