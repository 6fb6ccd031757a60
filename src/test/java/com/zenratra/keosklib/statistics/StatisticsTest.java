/*
 * Checks the reading statistics that the viewer reports to the stub server. Opening a magazine
 * sends one visit for the magazine and one for each shown page, and each visit is later sent again
 * marked closed. Visits made offline are stored in the offline tracking table and sent at the next
 * launch, and a session left open when the app ended is closed at the next launch. Each test opens
 * the kiosk and starts the viewer with the kiosk's read intent. It then polls the server's
 * recorded visits, keeping only those whose uid is this device's UUID, until the expected one
 * appears.
 */
package com.zenratra.keosklib.statistics;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.MagazineViewer;
import com.zenratra.keosklib.viewer.MagazineViewerTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatisticsTest extends KioskTestCase {

    @Before
    public void startLikeAFreshProcess() throws Exception {
        // Each test begins as a new process would, so no session or visit left by an earlier test
        // is taken for one of this test.
        freshProcessStatics();
    }

    @Test
    public void readingAMagazineSendsVisitsWhoseSessionsAreClosedWhenTheNextBeginsAndOnClose() throws Exception {
        CoverManager kiosk = openKiosk();
        CoverItem cover = kioskCover(kiosk, "mag-1003");
        final String magazineUrl = "magazine/" + cover.getOwnerId() + "/" + cover.getMagId();
        ActivityController<MagazineViewer> viewer = openViewer(kiosk, cover);

        // Only the open magazine visit is awaited here; it has to carry the magazine id plus the
        // client and mvm fields.
        final Map<String, String> opened = awaitVisit(magazineUrl, false);
        assertEquals(cover.getMagId(), opened.get("magid"));
        assertEquals("android", opened.get("client"));
        assertEquals("full", opened.get("mvm"));
        final Map<String, String> page = awaitVisit(magazineUrl + "/page/1", false);
        // Once page 1 has its own session, the magazine's visit is expected to come back closed.
        awaitVisit(magazineUrl, true);

        // Destroying the viewer has to close the last open session, the one of page 1.
        viewer.pause().stop().destroy();
        awaitVisit(magazineUrl + "/page/1", true);
        // The magazine visit needs a session id, and it must differ from the page's, so the two
        // were separate sessions.
        assertTrue(opened.get("session_id") != null && !opened.get("session_id").equals(page.get("session_id")));
    }

    @Test
    public void aVisitMadeOfflineIsKeptAndSentAtTheNextLaunch() throws Exception {
        CoverManager kiosk = openKiosk();
        CoverItem cover = kioskCover(kiosk, "mag-1003");
        String magazineUrl = "magazine/" + cover.getOwnerId() + "/" + cover.getMagId();
        // With the network off, the visit is expected in the offline tracking table; the wait ends
        // as soon as a row is stored there.
        setOnline(false);
        openViewer(kiosk, cover);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return offlineVisits() > 0;
            }
        }, 10000);
        // While offline, no open visit for the magazine may reach the server.
        assertNull(findVisit(magazineUrl, false));

        setOnline(true);
        // After going online, the next launch has to send the stored visit, already closed, and
        // then empty the table.
        relaunch();
        awaitVisit(magazineUrl, true);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return offlineVisits() == 0;
            }
        }, 10000);
    }

    @Test
    public void aSessionLeftOpenWhenTheAppEndedIsClosedAtTheNextLaunch() throws Exception {
        CoverManager kiosk = openKiosk();
        CoverItem cover = kioskCover(kiosk, "mag-1003");
        String pageUrl = "magazine/" + cover.getOwnerId() + "/" + cover.getMagId() + "/page/1";
        openViewer(kiosk, cover);
        // Only the open page visit is awaited, and the viewer is left running, as when the process
        // ends without closing it.
        awaitVisit(pageUrl, false);

        relaunch();
        awaitVisit(pageUrl, true);
    }

    @Test
    public void eachPageShownIsOneVisit() throws Exception {
        CoverManager kiosk = openKiosk();
        CoverItem cover = kioskCover(kiosk, "mag-1003");
        String magazineUrl = "magazine/" + cover.getOwnerId() + "/" + cover.getMagId();
        ActivityController<MagazineViewer> viewer = openViewer(kiosk, cover);
        awaitVisit(magazineUrl + "/page/1", false);
        MagazineViewerTest.swipeToNextPage(viewer.get());
        // Destroying the viewer after the swipe closes page 2's session, and the closed page 2
        // visit marks the point by which the swipe's visits have been sent.
        viewer.pause().stop().destroy();
        awaitVisit(magazineUrl + "/page/2", true);
        List<String> urls = new ArrayList<String>();
        for (Map<String, String> visit : KioskServer.getVisits()) {
            if (Authentificator.getUUID(RuntimeEnvironment.getApplication()).equals(visit.get("uid"))) {
                urls.add(visit.get("urlString"));
            }
        }
        // Each url of this device must appear once. For [magazine, magazine/page/1,
        // magazine/page/2] the set and the list both have 3 entries. A second page/1 entry would
        // give 3 against 4 and fail, printing the whole list.
        assertEquals(urls.toString(), new HashSet<String>(urls).size(), urls.size());
    }

    /** The app starts again (the viewer of the last run was never closed). */
    private static void relaunch() throws Exception {
        // Polling the application shadow removes each started intent, so intents queued by the
        // last run are gone before the new launch starts its own.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // started by the last run
        }
        openKiosk();
    }

    private static int offlineVisits() {
        // Counts the rows of the offline tracking table in the shared database.
        return DatabaseManager.getInstance().getDAOFactory().getOfflineTrackingDAO(RuntimeEnvironment.getApplication()).selectAll().size();
    }

    private static Map<String, String> awaitVisit(final String url, final boolean closed) throws Exception {
        // A one-element array lets the anonymous Callable hand the found visit back to this
        // method.
        final Map<String, String>[] visit = new Map[1];
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                visit[0] = findVisit(url, closed);
                return visit[0] != null;
            }
        }, 20000);
        return visit[0];
    }

    /** The visit of this device with this url (a closed one if asked for). */
    private static Map<String, String> findVisit(String url, boolean closed) {
        String uid = Authentificator.getUUID(RuntimeEnvironment.getApplication());
        for (Map<String, String> visit : KioskServer.getVisits()) {
            // With closed false, any visit with the url matches whether it is open or closed. With
            // closed true, the closed field has to be the string "true". The first match in the
            // server's recorded order is returned.
            if (uid.equals(visit.get("uid")) && url.equals(visit.get("urlString")) && (!closed || "true".equals(visit.get("closed")))) {
                return visit;
            }
        }
        return null;
    }

    /** The viewer the kiosk starts for a tapped cover (its read request). */
    private static ActivityController<MagazineViewer> openViewer(CoverManager kiosk, CoverItem cover) {
        // Robolectric's setup() takes the viewer through create, start and resume before it is
        // handed back.
        return Robolectric.buildActivity(MagazineViewer.class, readIntent(kiosk, cover)).setup();
    }
}
