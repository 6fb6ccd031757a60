/*
 * Records magazine views as MagazineViewed rows holding an auto-assigned id, the magazine id, the
 * date added and a duration. Rows are read per magazine or all at once, and deleteAll empties the
 * table.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.MagazineViewedInterface;

import database.MagazineViewed;
import database.MagazineViewedDao;

import java.util.Date;
import java.util.List;

public class MagazineViewedGreenDAO implements MagazineViewedInterface {

    private final MagazineViewedDao mMagazineViewedDao;

    private MagazineViewed mMagazineViewed;

    public MagazineViewedGreenDAO(DatabaseHelperInterface mDatabaseHelper, Context context) {
        mMagazineViewedDao = mDatabaseHelper.getConnectionGreenDao(context).getMagazineViewedDao();
    }

    @Override
    public long insert(String magID, Date dateAdded, long duration) {
        // A null id lets greenDAO assign the key that insert returns, so each call adds a new row
        // even for a repeated magID.
        mMagazineViewed = new MagazineViewed(null, magID, dateAdded, duration);
        long result = mMagazineViewedDao.insert(mMagazineViewed);
        return result;
    }

    @Override
    public List<MagazineViewed> select(String magID) {
        List<MagazineViewed> listWithData = mMagazineViewedDao.queryBuilder().where(MagazineViewedDao.Properties.MagID.eq(magID)).list();
        return listWithData;
    }

    @Override
    public int update(String magID) {
        // Requires at least one row for magID, since get(0) on an empty list throws
        // IndexOutOfBoundsException; the first row is reloaded by id and written back with its
        // values as they are.
        List<MagazineViewed> data = select(magID);
        MagazineViewed magViewed = mMagazineViewedDao.load(data.get(0).getId());
        mMagazineViewedDao.update(magViewed);
        return 0;
    }

    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        return 0;
    }

    @Override
    public List<MagazineViewed> selectAll() {
        List<MagazineViewed> listWithData = mMagazineViewedDao.queryBuilder().list();
        return listWithData;
    }


    @Override
    public  void deleteAll() {
        mMagazineViewedDao.deleteAll();
    }
}
