/*
 * Reads the bookmarks of one magazine from the greenDAO Bookmark table; it offers no writes.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.BookmarkInterface;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;

import database.Bookmark;
import database.BookmarkDao;

import java.util.List;

public class BookmarkGreenDAO implements BookmarkInterface {

    private final BookmarkDao mBookmarkDao;

    public BookmarkGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mBookmarkDao = databaseHelper.getConnectionGreenDao(context).getBookmarkDao();
    }

    @Override
    public List<Bookmark> selectAll(String magID) {
        // All bookmarks whose MagID equals magID, or an empty list when there are none.
        List<Bookmark> listWithData = mBookmarkDao.queryBuilder().where(BookmarkDao.Properties.MagID.eq(magID)).list();
        return listWithData;
    }
}
