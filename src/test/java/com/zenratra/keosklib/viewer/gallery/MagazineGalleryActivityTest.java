/*
 * Robolectric tests for the magazine gallery screen. Each test gets its start intent the way a
 * reader does: galleryIntent opens magazine "mag-1003" from the kiosk, moves to the second page
 * and taps the gallery element, then takes the intent the viewer fired. openGallery builds the
 * gallery from that intent and waits until its three images have loaded. The tests cover the grid
 * and image caption, a missing storage card, recreation of the activity, and stopping a fling on a
 * zoomed image by touching it.
 */
package com.zenratra.keosklib.viewer.gallery;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.zenratra.keosklib.KioskTestCase;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.viewer.MagazineViewer;
import com.zenratra.keosklib.viewer.MagazineViewerTest;
import com.zenratra.keosklib.viewer.elements.MagazineElementImage;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MagazineGalleryActivityTest extends KioskTestCase {

    @Test
    public void tapOnTheGalleryOfAPageShowsItsImagesAndATappedImageWithItsText() throws Exception {
        MagazineGalleryActivity galleryActivity = openGallery();
        GridView grid = firstView(galleryActivity.getWindow().getDecorView(), GridView.class);
        // The count matches the three loaded images that openGallery waits for.
        assertEquals(3, grid.getAdapter().getCount());

        // Child index 1 is the second image, so its caption ends in "picture 2".
        tap(galleryActivity, grid.getChildAt(1));
        assertTrue(findText(galleryActivity, "Daily Courier 03/2024, picture 2").isShown());
    }

    @Test
    public void withoutMountedStorageTheGallerySaysSoAndCloses() throws Exception {
        Intent intent = galleryIntent();
        // Storage is unmounted only after galleryIntent has run, so only the gallery's start sees
        // it, not the viewer that built the intent.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MagazineGalleryActivity gallery = Robolectric.buildActivity(MagazineGalleryActivity.class, intent).setup().get();

        // These checks run right after setup with no waiting, so the toast and finish must come
        // during the activity's create-to-resume calls.
        assertTrue(ShadowToast.showedToast(gallery.getString(R.string.gallery_image_download_error)));
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void aTurnedGalleryShowsItsGridOnce() throws Exception {
        ActivityController<MagazineGalleryActivity> controller = Robolectric.buildActivity(MagazineGalleryActivity.class, galleryIntent()).setup();
        // Recreation destroys the activity and builds it again; counting grids afterwards catches
        // a second grid added to the restored container.
        controller.recreate();

        List<GridView> grids = new ArrayList<GridView>();
        collectAll(controller.get().findViewById(R.id.gallery_container), GridView.class, grids);
        assertEquals(1, grids.size());
    }

    @Test
    public void aTouchStopsTheFlingOfAZoomedImage() throws Exception {
        MagazineGalleryActivity gallery = openGallery();
        View root = gallery.getWindow().getDecorView();
        tap(gallery, firstView(root, GridView.class).getChildAt(1));
        GalleryZoomImageView image = firstView(root, GalleryZoomImageView.class);
        // Zooming is only tried once the full image is in place as a BitmapDrawable.
        KioskStart.runUntil(() -> image.getDrawable() instanceof BitmapDrawable, 20000);
        // Touches go to the middle of the decor view, which is assumed to fall on the shown image.
        float x = root.getWidth() / 2f;
        float y = root.getHeight() / 2f;

        // a double tap zooms in
        long time = SystemClock.uptimeMillis();
        // Each tap lifts 50 later, and the second tap comes 150 after the first, close enough to
        // count as a double tap. idleFor(500) then lets the zoom settle.
        touch(root, time, time, MotionEvent.ACTION_DOWN, x, y);
        touch(root, time, time + 50, MotionEvent.ACTION_UP, x, y);
        touch(root, time + 150, time + 150, MotionEvent.ACTION_DOWN, x, y);
        touch(root, time + 150, time + 200, MotionEvent.ACTION_UP, x, y);
        idleFor(500);

        // a quick drag to the left flings the image on
        time = SystemClock.uptimeMillis();
        touch(root, time, time, MotionEvent.ACTION_DOWN, x, y);
        // The moves go to x-30, x-60, x-90 and x-120 at 10, 20, 30 and 40 after the down, about 3
        // px per unit of time. That is fast enough for the release at x-130 to count as a fling.
        for (int i = 1; i <= 4; i++) {
            touch(root, time, time + 10 * i, MotionEvent.ACTION_MOVE, x - 30 * i, y);
        }
        touch(root, time, time + 50, MotionEvent.ACTION_UP, x - 130, y);
        // The offset is read right at release. A smaller value after the frames shows the image
        // kept moving left on its own.
        float released = positionX(image);
        assertTrue(positionXAfterFrames(image) < released);

        // a finger put down holds it
        time = SystemClock.uptimeMillis();
        touch(root, time, time, MotionEvent.ACTION_DOWN, x, y);
        float held = positionX(image);
        // A delta of 0 requires the held image not to move at all across the ten frames.
        assertEquals(held, positionXAfterFrames(image), 0f);
    }

    private static void touch(View root, long downTime, long time, int action, float x, float y) {
        root.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, x, y, 0));
    }

    private static float positionX(GalleryZoomImageView image) throws Exception {
        // The cast needs the private field mPosX to hold a float.
        return (Float) getField(image, GalleryZoomImageView.class, "mPosX");
    }

    /** The horizontal offset of the image after ten frames of 16 ms (one task each: a fling reposts itself). */
    private static float positionXAfterFrames(GalleryZoomImageView image) throws Exception {
        for (int i = 0; i < 10; i++) {
            SystemClock.sleep(16);
            // Exactly one queued main-looper task runs per frame, so the position is read after
            // ten fling steps and not after the queue drains.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return positionX(image);
    }

    /** The gallery opened from the viewer, once its grid shows the images. */
    private static MagazineGalleryActivity openGallery() throws Exception {
        // The locals are final so the anonymous Callable can read them. The wait allows up to
        // 20000 for the progress bar to hide and for three images to load.
        final MagazineGalleryActivity galleryActivity = Robolectric.buildActivity(MagazineGalleryActivity.class, galleryIntent()).setup().get();
        final GridView grid = firstView(galleryActivity.getWindow().getDecorView(), GridView.class);
        final ProgressBar progress = firstView(galleryActivity.getWindow().getDecorView(), ProgressBar.class);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return progress.getVisibility() == View.GONE && loadedImages(grid) == 3;
            }
        }, 20000);
        return galleryActivity;
    }

    /** Taps the gallery object on the second page of the magazine; returns the gallery's intent the viewer starts. */
    private static Intent galleryIntent() throws Exception {
        freshProcessStatics();
        // "mag-1003" is the magazine whose second page holds the gallery element.
        MagazineViewer viewer = MagazineViewerTest.openFromKiosk(openKiosk(), "mag-1003");
        MagazineViewerTest.swipeToNextPage(viewer);
        ZoomScrollView page = MagazineViewerTest.currentPage(viewer).getZoomScrollView();
        View gallery = findGalleryElement(page);
        // the page is drawn at its scale: the middle of the element on screen
        tapAt(viewer, gallery, 0.5f * page.getScale(), 0.5f * page.getScale());

        // The intent is the next start the viewer queued. Asserting its class proves the tap
        // reached the gallery element, not another element.
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        assertEquals(MagazineGalleryActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The page's gallery object: an element with the gallery images behind a tap. */
    private static View findGalleryElement(View view) {
        // This depth-first, parent-first walk returns the first match, or null if none. The width
        // of 600 picks the gallery element from other clickable image elements.
        if (view instanceof MagazineElementImage && view.hasOnClickListeners() && view.getWidth() == 600) {
            return view;
        }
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
