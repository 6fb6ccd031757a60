package com.zenratra.keosklib.cover;

import android.content.Context;
import android.widget.ImageView;

/**
 * A custom ImageView to store information about the cover item to show.
 */
public class CoverItemView extends ImageView {

	private CoverItem mCoverItem;

	/**
	 * fitTop aligns the cover to the top with FIT_START; otherwise it is centred without
	 * upscaling.
	 */
	public CoverItemView(Context context, boolean fitTop) {
		super(context);

		if (fitTop) {
			setScaleType(ScaleType.FIT_START);
		} else {
			setScaleType(ScaleType.CENTER_INSIDE);
		}
	}

	/**
	 * Layout requests are dropped, so changing the image never relayouts the parent; size must be
	 * set from outside.
	 */
	@Override
	public void requestLayout() {}

	/**
	 * @return the mCoverItem
	 */
	public CoverItem getCoverItem() {
		return mCoverItem;
	}

	/**
	 * @param coverItem the mCoverItem to set
	 */
	public void setCoverItem(CoverItem coverItem) {
		mCoverItem = coverItem;
	}
}
