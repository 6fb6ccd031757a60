/*
 * Tablet test of the coverflow view. A ViewPager shows one page per cover, and each page is tagged
 * with its position so covers are tapped and looked up by that index. Tapping a cover shows its
 * details: description, the store's price or a download button for a free issue, an article index
 * without the advertisement, and an archive grid of the title's issues. The test counts
 * PRODUCT_INFOS_RETRIEVED broadcasts to know when the store has answered. It waits with
 * KioskStart.runUntil and idles the main looper before reading texts, and it ends by opening an
 * article through the index.
 */
package com.zenratra.keosklib.cover.coverflow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.payment.Constants;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.smarticle.SmarticleActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The kiosk on a tablet whose manifest asks for the coverflow view.
 */
@Config(qualifiers = "xlarge-land")
public class CoverflowFragmentTest extends KioskTestCase {

    @Test
    public void tappingACoverShowsItsDetailsPricesIndexAndEarlierIssues() throws Exception {
        final CoverManager kiosk = launchCoverflow();
        // The coverflow holds two covers.
        assertEquals(2, pager(kiosk).getAdapter().getCount());

        tapCover(kiosk, 0);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                List<String> texts = KioskStart.visibleTexts(kiosk);
                // Waits for both the article headline and the single-issue label, so the details
                // and the price are there before the later checks run.
                return texts.contains("Markets rally into spring") && texts.contains(kiosk.getString(R.string.one_issue));
            }
        }, 30000);
        List<String> texts = KioskStart.visibleTexts(kiosk);
        assertTrue(texts.contains("Money Weekly Week 10"));
        assertTrue(texts.contains("Markets, money and the economy every week."));
        // the store's price of the single issue
        assertTrue(texts.contains(kiosk.getString(R.string.one_issue)));
        // The text right after the one_issue label must look like a dollar price with two
        // decimals, such as $2.99; the full list of texts is the failure message.
        assertTrue(texts.toString(), texts.get(texts.indexOf(kiosk.getString(R.string.one_issue)) + 1).matches("\\$\\d+\\.\\d\\d"));
        // the article index leaves out the advertisement
        assertTrue(texts.contains("The new rules of saving"));
        assertFalse(texts.contains("Demo Bank: your money, your way"));

        // the store's answer about the products of the next issue shown
        final int[] storeAnswers = new int[1];
        LocalBroadcastManager.getInstance(kiosk).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                storeAnswers[0]++;
            }
        }, new IntentFilter(Constants.PaymentResponseActions.PRODUCT_INFOS_RETRIEVED.getActionString()));

        tapCover(kiosk, 1);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                GridView archive = shownView(kiosk, GridView.class);
                // Continues only once the archive grid has items and the store has answered at
                // least once.
                return archive != null && archive.getCount() > 0 && storeAnswers[0] > 0;
            }
        }, 30000);
        // Applies the UI updates still queued on the main looper after the store's answer.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(KioskStart.visibleTexts(kiosk).contains("Die Tageszeitung f\u00fcr Stadt und Land."));
        // a free issue has no prices: it offers its download
        Button download = (Button) pager(kiosk).findViewWithTag(1).findViewById(R.id.details_purchase_single_issue_button);
        assertEquals(kiosk.getString(R.string.download_btn), download.getText().toString());
        // the archive holds the title's three issues, newest first; tapping the oldest shows it
        GridView archive = shownView(kiosk, GridView.class);
        assertEquals(3, archive.getCount());
        // Position 2 is the oldest of the three because the archive lists the newest first.
        archive.performItemClick(archive.getChildAt(2), 2, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(KioskStart.visibleTexts(kiosk).contains("Daily Courier 01/2024"));

        // back on the first cover, an article of its index opens in the article viewer
        tapCover(kiosk, 0);
        final ListView index = (ListView) pager(kiosk).findViewWithTag(0).findViewById(R.id.details_view_list);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // More than one row is needed because row 1 is clicked next.
                return index.isShown() && index.getChildCount() > 1;
            }
        }, 30000);
        index.performItemClick(index.getChildAt(1), 1, 0);
        Intent article = shadowOf(kiosk).getNextStartedActivityForResult().intent;
        assertEquals(SmarticleActivity.class.getName(), article.getComponent().getClassName());
        // Row 1 of the first cover's index opens the article with the id art-2001-2.
        assertEquals("art-2001-2", article.getStringExtra("ArticleIdExtra"));
    }

    // ------------------------------------------------------------------ helpers

    private static CoverManager launchCoverflow() throws Exception {
        setStartupMetaData("com.zenratra.startup.defaultView", "COVERFLOW");
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                ViewPager pager = shownView(kiosk, ViewPager.class);
                // Waiting for pager children ensures that tapCover and pager lookups find a page
                // with the requested tag.
                return pager != null && pager.getAdapter() != null && pager.getChildCount() > 0;
            }
        }, 30000);
        return kiosk;
    }

    private static ViewPager pager(CoverManager kiosk) {
        return shownView(kiosk, ViewPager.class);
    }

    private static void tapCover(CoverManager kiosk, int position) {
        ViewPager pager = pager(kiosk);
        // Looks up the page by its position tag and clicks its imageView1.
        View page = pager.findViewWithTag(position);
        page.findViewById(R.id.imageView1).performClick();
    }
}
