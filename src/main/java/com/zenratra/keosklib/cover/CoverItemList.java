/*
 * Wraps a list of cover items together with a current index and a lookup by magazine id. The list
 * passed to the constructor is kept, not copied, so getCoverItems hands callers that same list.
 */
package com.zenratra.keosklib.cover;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CoverItemList implements Serializable {
	/**
	 * Serial UID
	 */
	private static final long serialVersionUID = 1L;

    private final List<CoverItem> mCoverItems;

    private int mIndex;

    public CoverItemList() {
        mCoverItems = new ArrayList<CoverItem>();
    }

    public CoverItemList(List<CoverItem> coverItems) {
        mCoverItems = coverItems;
    }

	public List<CoverItem> getCoverItems() {
        return mCoverItems;
	}

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    /**
     * Scans the list in order and returns the first item whose id equals magID, or null when none
     * matches or the list is null.
     */
    public CoverItem getCoverForMagID(String magID) {
        if (mCoverItems != null) {
            for (CoverItem cover : mCoverItems) {
                if (cover.getMagId().equals(magID))
                    return cover;
            }
        }

        return null;
    }
}
