/*
 * Caches magazine list documents in the greenDAO MagListXML table, keyed by URL and stored with a
 * timestamp and a download date. insert appends a row, select lists all rows for a URL, and delete
 * removes them.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;

import database.MagListXML;
import database.MagListXMLDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.Date;
import java.util.List;

public class MagListXMLGreenDAO implements MagListXMLInterface {

    private final MagListXMLDao mMagListXMLDao;

    private MagListXML mMagListXML;

    public MagListXMLGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mMagListXMLDao = databaseHelper.getConnectionGreenDao(context).getMagListXMLDao();
    }

    @Override
    public long insert(String url, byte[] xml, long timestamp, Date downloadDate) {
        // The timestamp and download date are stored as given; nothing here compares them or
        // checks for an earlier row with the same URL.
        mMagListXML = new MagListXML(null, url, xml, timestamp, downloadDate);
        long result = mMagListXMLDao.insert(mMagListXML);
        return result;
    }

    @Override
    public List<MagListXML> select(String url) {
        // Several rows can come back if the URL was inserted more than once.
        List<MagListXML> listWithData = mMagListXMLDao.queryBuilder().where(MagListXMLDao.Properties.Url.eq(url)).list();
        return listWithData;
    }

    @Override
    public void delete(String url) {
        DeleteQuery<MagListXML> delete = mMagListXMLDao.queryBuilder().where(MagListXMLDao.Properties.Url.eq(url)).buildDelete();
        // Only the database rows are removed; loaded entities stay attached to the session.
        delete.executeDeleteWithoutDetachingEntities();
    }
}
