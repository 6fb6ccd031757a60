/*
 * Records which magazines each user has downloaded in the greenDAO Download table, one row per
 * user and magazine ID pair. select returns matching rows as string maps, while selectAll and
 * selectAllForThisUserId return entity lists. delete removes every row for a pair.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;

import database.Download;
import database.DownloadDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadGreenDAO implements DownloadInterface {

    private final DownloadDao mDownloadDao;

    /**
     * The entity from the last insert.
     */
    private Download mDownload;

    public DownloadGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mDownloadDao = databaseHelper.getConnectionGreenDao(context).getDownloadDao();
    }

    @Override
    public long insert(long userID, String magID) {
        // Inserts without checking for an existing pair, so the same pair can be stored twice.
        mDownload = new Download(null, userID, magID);
        long result = mDownloadDao.insert(mDownload);
        return result;
    }

    @Override
    public ArrayList<HashMap<String, String>> select(long userID, String magID) {
        // Both conditions must match, because greenDAO joins where conditions with AND.
        List<Download> listWithData = mDownloadDao.queryBuilder().where(DownloadDao.Properties.UserID.eq(userID),
                DownloadDao.Properties.MagID.eq(magID)).list();

        ArrayList<HashMap<String, String>> valueList = new ArrayList<HashMap<String, String>>();
        for (Download download : listWithData) {
            HashMap<String, String> values = new HashMap<String, String>();
            // Keys are "userID" and "magID"; the user id becomes its decimal string, so 42 gives
            // "42".
            values.put("userID", String.valueOf(download.getUserID()));
            values.put("magID", download.getMagID());
            valueList.add(values);
        }
        // Empty, never null, when nothing matches.
        return valueList;
    }

    @Override
    public List<Download> selectAll() {
        // Rows of all users, unfiltered.
        List<Download> listWithData = mDownloadDao.queryBuilder().list();
        return listWithData;
    }

    @Override
    public List<Download> selectAllForThisUserId(long userID) {
        List<Download> listWithData = mDownloadDao.queryBuilder().where(DownloadDao.Properties.UserID.eq(userID)).list();
        return listWithData;
    }

    @Override
    public void delete(long userID, String magID) {
        DeleteQuery<Download> delete = mDownloadDao.queryBuilder().where(DownloadDao.Properties.UserID.eq(userID),
                DownloadDao.Properties.MagID.eq(magID)).buildDelete();
        delete.executeDeleteWithoutDetachingEntities();
    }
}
