/*
 * Opens mag-1003 in the page viewer, moves to the second page and taps the middle of the gallery
 * element found in the page's views. It then builds the gallery activity the tap started and
 * checks that its grid loads three images and that tapping one shows its caption.
 */
package com.zenratra.keosklib.viewer.gallery;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.MagazineViewer;
import com.zenratra.keosklib.viewer.MagazineViewerTest;
import com.zenratra.keosklib.viewer.elements.MagazineElementImage;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MagazineGalleryActivityTest extends KioskTestCase {

    @Test
    public void tapOnTheGalleryOfAPageShowsItsImagesAndATappedImageWithItsText() throws Exception {
        freshProcessStatics();
        MagazineViewer viewer = MagazineViewerTest.openFromKiosk(openKiosk(), "mag-1003");
        MagazineViewerTest.swipeToNextPage(viewer);
        ZoomScrollView page = MagazineViewerTest.currentPage(viewer).getZoomScrollView();
        View gallery = findGalleryElement(page);
        // the page is drawn at its scale: the middle of the element on screen
        tapAt(viewer, gallery, 0.5f * page.getScale(), 0.5f * page.getScale());

        Intent intent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MagazineGalleryActivity.class.getName(), intent.getComponent().getClassName());
        final MagazineGalleryActivity galleryActivity = Robolectric.buildActivity(MagazineGalleryActivity.class, intent).setup().get();
        final GridView grid = firstView(galleryActivity.getWindow().getDecorView(), GridView.class);
        final ProgressBar progress = firstView(galleryActivity.getWindow().getDecorView(), ProgressBar.class);
        // The grid counts as ready only when the progress bar is gone and all three images are
        // loaded; the wait lasts up to 20 seconds.
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return progress.getVisibility() == View.GONE && loadedImages(grid) == 3;
            }
        }, 20000);
        assertEquals(3, grid.getAdapter().getCount());

        // Index 1 is the second cell, which is why the caption checked next is that of picture 2.
        tap(galleryActivity, grid.getChildAt(1));
        assertTrue(findText(galleryActivity, "Daily Courier 03/2024, picture 2").isShown());
    }

    /** The page's gallery object: an element with the gallery images behind a tap. */
    private static View findGalleryElement(View view) {
        // A match needs all three: a MagazineElementImage, a click listener, and a width of
        // exactly 600 pixels.
        if (view instanceof MagazineElementImage && view.hasOnClickListeners() && view.getWidth() == 600) {
            return view;
        }
        // Children are searched in order, depth first, and the first match wins; null comes back
        // when nothing in the subtree fits.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findGalleryElement(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
