/*
 * Keeps pending-download rows through the greenDAO TempDao: insert adds one per magID, select
 * lists one magazine's rows or all of them, delete drops a magazine's rows.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.TempInterface;

import database.Temp;
import database.TempDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.List;

public class TempGreenDAO implements TempInterface {

    private final TempDao mTempDao;

    private Temp mTemp;

    public TempGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mTempDao = databaseHelper.getConnectionGreenDao(context).getTempDao();
    }

    @Override
    public long insert(String magID, int ownerID, int size) {
        // The null key lets the database pick the id; the returned long is that row id.
        mTemp = new Temp(null, magID, ownerID, size);
        long result = mTempDao.insert(mTemp);
        return result;
    }

    @Override
    public List<Temp> select(String magID) {
        // null stands for all pending downloads.
        if (magID == null) {
            return mTempDao.queryBuilder().list();
        }
        List<Temp> listWithData = mTempDao.queryBuilder().where(TempDao.Properties.MagID.eq(magID)).list();
        return listWithData;
    }

    @Override
    public void delete(String magID) {
        // Removes every row with this magID in one statement, and loaded entities stay in the
        // session; a magID that is not stored deletes nothing.
        DeleteQuery<Temp> delete = mTempDao.queryBuilder().where(TempDao.Properties.MagID.eq(magID)).buildDelete();
        delete.executeDeleteWithoutDetachingEntities();
    }
}
