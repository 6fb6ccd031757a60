package com.zenratra.keosklib.viewer.smarticle.helper;

import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Helper class to place and resize the image inside a parent view
 */

public class ImageHelper {

    /**
     * Help function to adjust the margins to place image correctly in the parent view
     *
     * @param parentWidth       i.e. container screen width
     * @param parentHeight      i.e. container screen height
     * @param imageWidth
     * @param imageHeight
     * @param childRelativeLeft
     * @param childRelativeTop
     * @param child             - the image view
     */
    public static void centerImage(float parentWidth, float parentHeight, float imageWidth, float imageHeight, float childRelativeLeft, float childRelativeTop, ImageView child) {
        //Scale the image so that it covers the whole container
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) child.getLayoutParams();

        //Adjust the width and height
        boolean centerAroundtop = false;//True if the focus point is applied horizontally, false if vertically
        // Scales the image so it covers the parent completely; one dimension matches and the other
        // overflows.
        float containerScaleFactor;
        if (imageWidth < parentWidth) {
            centerAroundtop = false;
            // Example: parent 1000x500, image 500x500 gives factor 2 and a 1000x1000 image,
            // overflowing vertically.
            containerScaleFactor = parentWidth / imageWidth;
            if (imageHeight * containerScaleFactor < parentHeight) {
                centerAroundtop = true;
                containerScaleFactor = parentHeight / imageHeight;
            }
        } else {
            centerAroundtop = true;
            containerScaleFactor = parentHeight / imageHeight;
            if (imageWidth * containerScaleFactor < parentWidth) {
                centerAroundtop = false;
                containerScaleFactor = parentWidth / imageWidth;
            }
        }
        // The child must already hold FrameLayout.LayoutParams, otherwise the cast above fails.
        params.width = (int) (imageWidth * containerScaleFactor);
        params.height = (int) (imageHeight * containerScaleFactor);

        //Adjust the margins to move the image to the center
        params.leftMargin = (int) ((parentWidth - params.width) / 2f);
        params.topMargin = (int) ((parentHeight - params.height) / 2f);

        //Adjust margins to trick it such that the relative focus point is located inside the screen
        if (centerAroundtop) {//The image was scaled to the container height, i.e. width of scaled image is larger than container
            int refLeft = calculateDiff(parentWidth, params.width, childRelativeLeft);
            params.leftMargin = refLeft;
        } else {
            int refTop = calculateDiff(parentHeight, params.height, childRelativeTop);
            params.topMargin = refTop;
        }
        child.setLayoutParams(params);
    }

    private static int calculateDiff(float parentDimension, float childDimension, float relativeFocus) {
        // The margin puts the focus point at the parent centre, clamped between parent minus child
        // and 0 so no gap shows at either edge. Example: parent 1000, child 2000, focus 0.9 gives
        // -1300, clamped to -1000.
        float diff = (parentDimension / 2f) - (int) (childDimension * relativeFocus);
        float maxDiff = parentDimension - childDimension;
        if (diff >= 0) {
            //We cannot require the leftMargin/topMargin to be > 0
            diff = 0;
        } else if (diff < maxDiff) {
            diff = maxDiff;
        }
        return (int) diff;
    }

}
