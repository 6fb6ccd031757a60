/*
 * Immutable value object for one double page of the thumbnail list, read by ThumbnailsListAdapter
 * for the images and by the item view for labels and page numbers.
 */
package com.zenratra.keosklib.thumbnail;

/**
 * One row of the page thumbnails: a double page. A missing side has no file name, an empty label
 * and the page number -1.
 */
public class ThumbnailItem {

    /**
     * A missing side has null here, which the adapter shows as a transparent image.
     */
    private final String mLeftFileName;
    private final String mRightFileName;
    private final String mLeftPageLabel;
    private final String mRightPageLabel;
    private final int mLeftPageNumber;
    private final int mRightPageNumber;

    /**
     * Values are stored exactly as given; nothing here checks that a missing side has a null file
     * name, an empty label and -1.
     */
    public ThumbnailItem(String leftFileName, String rightFileName, String leftPageLabel, String rightPageLabel,
            int leftPageNumber, int rightPageNumber) {
        mLeftFileName = leftFileName;
        mRightFileName = rightFileName;
        mLeftPageLabel = leftPageLabel;
        mRightPageLabel = rightPageLabel;
        mLeftPageNumber = leftPageNumber;
        mRightPageNumber = rightPageNumber;
    }

    // the file name of the thumbnail in the thumbnails folder, or null
    public String getLeftFileName() {
        return mLeftFileName;
    }

    public String getRightFileName() {
        return mRightFileName;
    }

    public String getLeftPageLabel() {
        return mLeftPageLabel;
    }

    public String getRightPageLabel() {
        return mRightPageLabel;
    }

    public int getLeftPageNumber() {
        return mLeftPageNumber;
    }

    public int getRightPageNumber() {
        return mRightPageNumber;
    }
}
