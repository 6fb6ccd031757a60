package com.zenratra.keosklib.magazine.search;

import android.widget.EditText;
import android.widget.ListView;
import android.view.inputmethod.EditorInfo;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.viewer.MagazineViewer;
import com.zenratra.keosklib.viewer.MagazineViewerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MagazineSearchTest extends KioskTestCase {

    /**
     * Gives every test a fresh process with the stub server running.
     */
    @Rule
    public final TestRule mFreshProcess = freshProcessWithServer();

    @Test
    public void searchFindsAPhraseAndAWordWithAnUmlautButIgnoresTextsShorterThanThreeCharacters() throws Exception {
        MagazineViewer viewer = MagazineViewerTest.openFromKiosk(openKiosk(), "mag-1003");
        MagazineViewerTest.openMenu(viewer);
        // Clears earlier toasts so the null check below sees only what this search shows.
        ShadowToast.reset();
        EditText field = (EditText) viewer.findViewById(R.id.search);
        // "Ra" has two characters, below the three-character minimum. The search is expected to
        // show neither a toast nor a hit list.
        field.setText("Ra");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Gives any search a full two seconds before absence is asserted, so a slow result is not
        // mistaken for no result.
        idleFor(2000);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(null, shownHits(viewer));

        MagazineViewerTest.search(viewer, "Neuer Rat");
        assertEquals(Arrays.asList(2), hitPages(MagazineViewerTest.shownList(viewer, SearchListAdapter.class)));
        // on a phone the back arrow of the hits closes the menu
        tap(viewer, shownView(viewer.getWindow().getDecorView(), R.id.back_arrow));
        // Reopens the menu, because the back arrow tapped above closed it.
        MagazineViewerTest.openMenu(viewer);
        MagazineViewerTest.search(viewer, "Überblick");
        assertEquals(Arrays.asList(1), hitPages(MagazineViewerTest.shownList(viewer, SearchListAdapter.class)));
    }

    @Test
    public void magazineSearchedBeforeIsSearchedInItsStoredTextWhenTheServerIsOutOfReach() throws Exception {
        CoverManager kiosk = openKiosk();
        MagazineViewer viewer = MagazineViewerTest.openFromKiosk(kiosk, "mag-1003");
        MagazineViewerTest.openMenu(viewer);
        // This online search is what leaves the issue's text stored for the offline search further
        // down.
        MagazineViewerTest.search(viewer, "Stadtfest");
        MagazineViewerTest.closeViewer(kiosk, viewer);

        final MagazineViewer offline = MagazineViewerTest.startOutOfReach(kiosk, "mag-1003");
        // Dismisses the alert shown on the offline start, so it does not cover the menu.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        MagazineViewerTest.openMenu(offline);
        MagazineViewerTest.search(offline, "Rat");
        ListView hits = MagazineViewerTest.shownList(offline, SearchListAdapter.class);
        assertEquals(Arrays.asList(2), hitPages(hits));
        // Tapping the single hit closes the menu and turns to that hit's page, so the viewer ends
        // on [2, -1].
        tap(offline, hits.getChildAt(0));
        MagazineViewerTest.waitForMenuClosed(offline);
        assertArrayEquals(new int[] {2, -1}, MagazineViewerTest.shownPages(offline));
    }

    /**
     * shownList fails with an AssertionError when no hit list appears; catching it returns null
     * instead, for tests that expect no list.
     */
    private static ListView shownHits(MagazineViewer viewer) throws Exception {
        try {
            return MagazineViewerTest.shownList(viewer, SearchListAdapter.class);
        } catch (AssertionError timedOut) {
            return null;
        }
    }

    /**
     * Builds each row with getView and a null convertView, then reads the page number from the
     * row's SearchItem tag. For example, one hit on page 2 gives [2].
     */
    private static java.util.List<Integer> hitPages(ListView hits) {
        java.util.List<Integer> pages = new java.util.ArrayList<Integer>();
        for (int i = 0; i < hits.getAdapter().getCount(); i++) {
            pages.add(((SearchItem) hits.getAdapter().getView(i, null, hits).getTag()).getPageNumber());
        }
        return pages;
    }
}
