/*
 * Opens mag-1003 in the page viewer, goes to the second page and picks the text-only menu entry.
 * It then builds the text viewer from the intent started for result and checks its text after
 * loading and its font size limits.
 */
package com.zenratra.keosklib.viewer.text;

import android.view.View;
import android.widget.TextView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.MagazineViewer;
import com.zenratra.keosklib.viewer.MagazineViewerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MagazineTextViewerTest extends KioskTestCase {

    @Test
    public void textOnlyRowShowsTheTextOfTheCurrentPageInAFontTheReaderCanEnlargeUpTo40() throws Exception {
        freshProcessStatics();
        MagazineViewer viewer = MagazineViewerTest.openFromKiosk(openKiosk(), "mag-1003");
        MagazineViewerTest.swipeToNextPage(viewer);
        MagazineViewerTest.openMenu(viewer);
        tap(viewer, findText(viewer, viewer.getString(R.string.text_only)));

        // The text viewer is started for result, so its intent sits in the for-result queue.
        ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(MagazineTextViewer.class.getName(), started.intent.getComponent().getClassName());
        final MagazineTextViewer textViewer = Robolectric.buildActivity(MagazineTextViewer.class, started.intent).setup().get();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return textViewer.findViewById(R.id.loading_progress).getVisibility() == View.GONE;
            }
        }, 20000);
        TextView text = (TextView) textViewer.findViewById(R.id.content_text_view);
        // The text doubles as the failure message, so a failed check shows what was loaded.
        assertTrue(text.getText().toString(), text.getText().toString().contains("Politik: Neuer Rat gewählt"));
        assertTrue(text.getText().toString(), text.getText().toString().contains("Bilder und Stimmen zur Wahl."));

        assertEquals(20f, text.getTextSize(), 0.01f);
        // Even at one point per click, 25 clicks from 20 would pass 40. Ending at exactly 40 shows
        // the size is capped and the extra clicks do nothing.
        for (int i = 0; i < 25; i++) {
            textViewer.findViewById(R.id.increase_font_size_button).performClick();
        }
        assertEquals(40f, text.getTextSize(), 0.01f);
        textViewer.findViewById(R.id.decrease_font_size_button).performClick();
        // The decrease from the cap is one point, 40 to 39.
        assertEquals(39f, text.getTextSize(), 0.01f);
    }
}
