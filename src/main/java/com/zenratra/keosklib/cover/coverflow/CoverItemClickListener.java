/*
 * Callback for a tap on a cover page, giving its flipper, its position and whether it counts as
 * the centre page.
 */
package com.zenratra.keosklib.cover.coverflow;

import android.widget.ViewFlipper;

public interface CoverItemClickListener {
    public void onCoverItemClicked(ViewFlipper viewFlipper, int position,
                                   boolean isCenterChild);
}
