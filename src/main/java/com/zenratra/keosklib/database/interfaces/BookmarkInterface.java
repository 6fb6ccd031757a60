/*
 * Declares a read of all bookmarks stored for one magazine id.
 */
package com.zenratra.keosklib.database.interfaces;

import database.Bookmark;

import java.util.List;

public interface BookmarkInterface {
    List<Bookmark> selectAll(String magID);
}
