/*
 * Keeps a row per magazine issue in the greenDAO Magazine table, holding its content bytes,
 * checksum, owner, group, page count and article overview ID. Lookups and changes go by magID, and
 * select takes the first matching row. Both update methods load the row through select, change it
 * and write it back; they do nothing when it is missing.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;

import database.Magazine;
import database.MagazineDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.List;

public class MagazineGreenDAO implements MagazineInterface {

    private final MagazineDao mMagazineDao;

    private Magazine mMagazine;

    public MagazineGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mMagazineDao = databaseHelper.getConnectionGreenDao(context).getMagazineDao();
    }

    @Override
    public long insert(long checksum, int groupID, String magID, byte[] xml, int ownerID, int pageCount, long articleOverviewID) {
        // No existing row with this magID is looked for; afterwards, select and the updates see
        // only the first row the query returns.
        mMagazine = new Magazine(null, checksum, groupID, magID, xml, ownerID, pageCount, articleOverviewID);
        long result = mMagazineDao.insert(mMagazine);
        return result;
    }

    @Override
    public void update(long checksum, int groupID, String magID, byte[] xml, int ownerID, int pageCount) {
        // Loading the entity first means fields not passed in, magID and articleOverviewID, keep
        // their stored values.
        Magazine magazine = select(magID);
        // only an existing magazine is updated.
        if (magazine != null) {
            magazine.setChecksum(checksum);
            magazine.setGroupID(groupID);
            magazine.setXml(xml);
            magazine.setOwnerID(ownerID);
            magazine.setPageCount(pageCount);
            mMagazineDao.update(magazine);
        }
    }

    @Override
    public void updateArticleOverviewID(String magID, long articleOverviewID) {
        // Changes only the article overview ID; the rest of the row is written back unchanged.
        Magazine magazine = select(magID);
        if (magazine != null) {
            magazine.setArticleOverviewID(articleOverviewID);
            mMagazineDao.update(magazine);
        }
    }

    @Override
    public Magazine select(String magID) {
        List<Magazine> listWithData = mMagazineDao.queryBuilder().where(MagazineDao.Properties.MagID.eq(magID)).list();
        // Returns null, not an empty result, when no magazine has this magID.
        return (listWithData.size() != 0) ? listWithData.get(0) : null;
    }

    @Override
    public List<Magazine> selectAll() {
        List<Magazine> listWithData = mMagazineDao.queryBuilder().list();
        return listWithData;
    }

    @Override
    public void delete(String magID) {
        DeleteQuery<Magazine> delete = mMagazineDao.queryBuilder().where(MagazineDao.Properties.MagID.eq(magID)).buildDelete();
        delete.executeDeleteWithoutDetachingEntities();
    }
}
