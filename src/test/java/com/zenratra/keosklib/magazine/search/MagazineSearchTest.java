package com.zenratra.keosklib.magazine.search;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.view.inputmethod.EditorInfo;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.MagazineViewer;
import com.zenratra.keosklib.viewer.MagazineViewerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MagazineSearchTest {

    @Before
    public void startServer() throws Exception {
        KioskServer.start();
        MagazineViewerTest.freshProcessStatics();
    }

    @After
    public void stopServer() {
        KioskServer.stop();
    }

    @Test
    public void searchFindsAPhraseAndAWordWithAnUmlautButIgnoresTextsShorterThanThreeCharacters() throws Exception {
        MagazineViewer viewer = MagazineViewerTest.openFromKiosk(MagazineViewerTest.launchKiosk(), "mag-1003");
        MagazineViewerTest.openMenu(viewer);
        ShadowToast.reset();
        EditText field = (EditText) viewer.findViewById(R.id.search);
        field.setText("Ra");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        MagazineViewerTest.idleFor(2000);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(null, shownHits(viewer));

        MagazineViewerTest.search(viewer, "Neuer Rat");
        assertEquals(Arrays.asList(2), hitPages(MagazineViewerTest.shownList(viewer, SearchListAdapter.class)));
        // on a phone the back arrow of the hits closes the menu
        MagazineViewerTest.tap(viewer, shownBackArrow(viewer.getWindow().getDecorView()));
        MagazineViewerTest.openMenu(viewer);
        MagazineViewerTest.search(viewer, "Überblick");
        assertEquals(Arrays.asList(1), hitPages(MagazineViewerTest.shownList(viewer, SearchListAdapter.class)));
    }

    @Test
    public void magazineSearchedBeforeIsSearchedInItsStoredTextWhenTheServerIsOutOfReach() throws Exception {
        CoverManager kiosk = MagazineViewerTest.launchKiosk();
        MagazineViewer viewer = MagazineViewerTest.openFromKiosk(kiosk, "mag-1003");
        MagazineViewerTest.openMenu(viewer);
        MagazineViewerTest.search(viewer, "Stadtfest");
        MagazineViewerTest.closeViewer(kiosk, viewer);

        KioskServer.stop();
        final MagazineViewer offline = MagazineViewerTest.startFromKiosk(kiosk, "mag-1003");
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return offline.getMagazineContent() != null && MagazineViewerTest.currentPage(offline) != null;
            }
        }, 30000);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        MagazineViewerTest.openMenu(offline);
        MagazineViewerTest.search(offline, "Rat");
        ListView hits = MagazineViewerTest.shownList(offline, SearchListAdapter.class);
        assertEquals(Arrays.asList(2), hitPages(hits));
        MagazineViewerTest.tap(offline, hits.getChildAt(0));
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !offline.isMenuVisible();
            }
        }, 10000);
        assertArrayEquals(new int[] {2, -1}, MagazineViewerTest.shownPages(offline));
    }

    private static View shownBackArrow(View view) {
        if (view.getId() == R.id.back_arrow && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shownBackArrow(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static ListView shownHits(MagazineViewer viewer) throws Exception {
        try {
            return MagazineViewerTest.shownList(viewer, SearchListAdapter.class);
        } catch (AssertionError timedOut) {
            return null;
        }
    }

    private static java.util.List<Integer> hitPages(ListView hits) {
        java.util.List<Integer> pages = new java.util.ArrayList<Integer>();
        for (int i = 0; i < hits.getAdapter().getCount(); i++) {
            pages.add(((SearchItem) hits.getAdapter().getView(i, null, hits).getTag()).getPageNumber());
        }
        return pages;
    }
}
