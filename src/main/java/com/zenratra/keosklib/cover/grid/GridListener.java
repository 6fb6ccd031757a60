package com.zenratra.keosklib.cover.grid;

import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;

/**
 * Interface that allows fragment communication from the CustomGridView class
 */
public interface GridListener {

    /**
     * Called from the grid; the implementation in GridFragment only closes an open side menu.
     */
    void toggleMenu();
    /**
     * position indexes into cList.
     */
    void gridItemClicked(final CoverItemList cList, final int position);
    void setTitle(final String title);
    void gridReadButtonClicked(final CoverItem currentItem);

}
