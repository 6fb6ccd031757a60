/*
 * Takes the viewer intent the kiosk starts for mag-2001, stops the stub server and builds the
 * article viewer twice from that intent. The first time the network is still reported, and the PDF
 * button must finish the viewer with the page-viewer action and the requested page. The second
 * time there is no active network, and the connection-lost dialog's button closes the viewer.
 */
package com.zenratra.keosklib.viewer.smarticle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.MagazineOverviewAbstract;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The article list of a magazine that was never loaded before (nothing in the database) cannot be
 * fetched: online the viewer offers the page viewer or cancel, offline it reports the lost
 * connection and closes.
 */
public class SmarticleActivityLoadErrorTest extends KioskTestCase {

    @Test
    public void unloadableArticleListOffersThePageViewerOrClosesWhenOffline() throws Exception {
        Intent intent = awaitViewerIntent(KioskStart.launchKiosk(Uri.parse("keosk://open?mag_ext_id=mag-2001")));

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the finally block can put the network back after it is set to null.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Only the server is gone at first, so the viewer sees a connected network and shows the
        // load error, not the offline message.
        KioskServer.stop();
        try {
            final SmarticleActivity viewer = Robolectric.buildActivity(SmarticleActivity.class, intent).setup().get();
            AlertDialog dialog = waitForNewAlert(null);
            assertEquals(viewer.getString(R.string.smarticle_load_error_title), shadowOf(dialog).getTitle().toString());
            assertEquals(viewer.getString(R.string.cancel_button), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
            assertEquals("PDF", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // the result the host hands back to the kiosk is the one set when the viewer finishes
            while (!viewer.isFinishing()) {
                // Runs one queued main-looper task per pass; the loop has no limit and ends only
                // once the click has made the viewer finish.
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            Intent result = shadowOf(viewer).getResultIntent();
            assertEquals(MagazineOverviewAbstract.ACTION_LAUNCH_PDF, result.getIntExtra(MagazineOverviewAbstract.ACTION_ON_CLOSE_EXTRA, -1));
            // The page handed back is the one the viewer was opened with, so the page viewer
            // continues at the same page.
            assertEquals(intent.getIntExtra("page", -1), result.getIntExtra(MagazineOverviewAbstract.ACTION_LAUNCH_VIEWER_PAGE_EXTRA, -1));

            shadowOf(connectivity).setActiveNetworkInfo(null);
            SmarticleActivity offline = Robolectric.buildActivity(SmarticleActivity.class, intent).setup().get();
            AlertDialog lost = waitForNewAlert(dialog);
            assertEquals(offline.getString(R.string.internet_connection_lost_title), shadowOf(lost).getTitle().toString());
            lost.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs every pending main-looper task so the button's effects have happened before
            // finishing is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(offline.isFinishing());
        } finally {
            shadowOf(connectivity).setActiveNetworkInfo(network);
            KioskServer.start();
        }
    }
}
