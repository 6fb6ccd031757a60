/*
 * Stores App.IDs per user in the greenDAO AppID table. insert reuses a matching row found by
 * select; select filters by user and optionally by App.ID; delete removes the exact user and
 * App.ID pair.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.AppIDInterface;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;

import database.AppID;
import database.AppIDDao;

import de.greenrobot.dao.query.DeleteQuery;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class AppIDGreenDAO implements AppIDInterface {

    private final AppIDDao mAppIDDao;

    /**
     * The entity from the last insert that actually created a row.
     */
    private AppID mAppID;

    public AppIDGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mAppIDDao = databaseHelper.getConnectionGreenDao(context).getAppIDDao();
    }

    @Override
    public long insert(long userID, String appID) {
        // a user keeps each App.ID once, also when it is typed in again
        List<AppID> existing = select(userID, appID);
        if (!existing.isEmpty()) {
            // Example: if user 7 already holds "ABC" as row 12, inserting it again returns 12 and
            // adds no row.
            return existing.get(0).getId();
        }
        mAppID = new AppID(null, userID, appID);
        // greenDAO's insert returns the new row id; the null key passed above lets the database
        // assign it.
        long result = mAppIDDao.insert(mAppID);
        return result;
    }

    @Override
    public List<AppID> select(long userID, String appID) {
        QueryBuilder<AppID> queryBuilder = mAppIDDao.queryBuilder().where(AppIDDao.Properties.UserID.eq(userID));
        // A null appID selects all App.IDs of the user.
        if (appID != null) {
            queryBuilder.where(AppIDDao.Properties.AppID.eq(appID));
        }
        List<AppID> listWithData = queryBuilder.list();
        return listWithData;
    }

    @Override
    public void delete(long userID, String appID) {
        DeleteQuery<AppID> delete = mAppIDDao.queryBuilder().where(AppIDDao.Properties.UserID.eq(userID),
                AppIDDao.Properties.AppID.eq(appID)).buildDelete();
        // Deletes in the database only; AppID objects loaded earlier stay attached to the session
        // cache.
        delete.executeDeleteWithoutDetachingEntities();
    }
}
