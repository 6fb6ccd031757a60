/*
 * Queues tracking requests, each a URL and a date, in the greenDAO OfflineTracking table. insert
 * appends, and selectAll returns the entries by ascending id. delete removes one entry by id, and
 * deleteAll removes them all.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.OfflineTrackingInterface;

import database.OfflineTracking;
import database.OfflineTrackingDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.Date;
import java.util.List;

public class OfflineTrackingDAO implements OfflineTrackingInterface {

    private final OfflineTrackingDao mOfflineTrackingDao;

    /**
     * The entity from the last insert.
     */
    private OfflineTracking mOfflineTracking;

    public OfflineTrackingDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mOfflineTrackingDao = databaseHelper.getConnectionGreenDao(context).getOfflineTrackingDao();
    }

    @Override
    public long insert(String url, Date date) {
        // The null key lets the database assign the row's id, which is what selectAll sorts by.
        mOfflineTracking = new OfflineTracking(null, url, date);
        long result = mOfflineTrackingDao.insert(mOfflineTracking);
        return result;
    }

    @Override
    public List<OfflineTracking> selectAll() {
        // oldest first, so the requests can be sent in the order they happened.
        List<OfflineTracking> listWithData = mOfflineTrackingDao.queryBuilder().orderAsc(OfflineTrackingDao.Properties.Id).list();
        return listWithData;
    }

    @Override
    public void delete(Long id) {
        // Removes at most one row, since the id is the key; an unknown id deletes nothing.
        DeleteQuery<OfflineTracking> delete = mOfflineTrackingDao.queryBuilder().where(OfflineTrackingDao.Properties.Id.eq(id)).buildDelete();
        delete.executeDeleteWithoutDetachingEntities();
    }

    @Override
    public void deleteAll() {
        // Empties the whole table, whatever user or URL the rows belong to.
        mOfflineTrackingDao.deleteAll();
    }
}
