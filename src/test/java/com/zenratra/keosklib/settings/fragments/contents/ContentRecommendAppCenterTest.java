/*
 * Checks the Share page. Copying puts the store link on the clipboard with a toast, and rating
 * starts a view intent on the same link. Mailing starts a send intent with a fixed subject and a
 * body that begins with the resource text. The social network entry opens a dialog whose web view
 * loads a forwarding URL built from the link. The second test sets the device market type in the
 * startup metadata and expects the copied link and the rating intent to use that store's link
 * instead. Each tap is followed by reading the next started activity, in order.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContentRecommendAppCenterTest extends KioskTestCase {

    /**
     * Compared against the clipboard text, the rating intent's data and the end of the forwarding
     * URL.
     */
    private static final String PLAY_LINK = "http://play.google.com/store/apps/details?id=com.zenratra.keosklib";

    @Test
    public void recommendCopiesTheStoreLinkRatesInTheStoreAndMailsTheLink() throws Exception {
        CoverManager kiosk = openKiosk();
        tapMenuRow(kiosk, "Share");

        tapShown(kiosk, R.id.linear_layout_link_to_app_clipboard);
        assertEquals(PLAY_LINK, clipboardText());
        assertEquals(kiosk.getString(R.string.recommend_center_url_copied), ShadowToast.getTextOfLatestToast());

        tapShown(kiosk, R.id.linear_layout_rate_app);
        // getNextStartedActivity hands out the started intents in order, so each tap must be read
        // once before the next tap or the assertions see the wrong intent.
        Intent store = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(PLAY_LINK, store.getDataString());

        tapShown(kiosk, R.id.linear_layout_link_to_app_email);
        Intent mail = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Have a look at Keosk", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the start of the body is compared, so the body may carry more text after the
        // resource string.
        assertTrue(String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT)).startsWith(kiosk.getString(R.string.recommend_center_email_body)));

        tapShown(kiosk, R.id.linear_layout_social_networks_facebook);
        Dialog addThis = ShadowDialog.getLatestDialog();
        assertNotNull(addThis);
        WebView web = (WebView) addThis.findViewById(R.id.addthis_web_view);
        // The last loaded URL is the forwarding address with the store link appended as it stands.
        assertEquals("https://api.addthis.com/oexchange/0.8/forward/facebook/offer?url=" + PLAY_LINK, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void onASamsungDeviceTheLinkIsCopiedAndRatedInTheSamsungStore() throws Exception {
        // Set before openKiosk, because the market type is taken from the startup metadata when
        // the kiosk starts.
        setStartupMetaData("com.zenratra.startup.deviceMarketType", "SAMSUNG");
        CoverManager kiosk = openKiosk();
        tapMenuRow(kiosk, "Share");

        tapShown(kiosk, R.id.linear_layout_link_to_app_clipboard);
        String link = clipboardText();
        assertTrue(link, link.contains("samsungapps.com") && link.endsWith("com.zenratra.keosklib"));
        assertEquals(kiosk.getString(R.string.recommend_center_url_copied), ShadowToast.getTextOfLatestToast());

        tapShown(kiosk, R.id.linear_layout_rate_app);
        // The rating intent's data must equal exactly the link that was copied.
        assertEquals(link, shadowOf(kiosk).getNextStartedActivity().getDataString());
    }
}
