package com.zenratra.keosklib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.util.Util;

import database.DaoMaster;
import database.DaoSession;

/**
 * this class is responsible for returning an instance of DaoSession
 */
public class DatabaseHelper implements DatabaseHelperInterface {

    /**
     * This field holds the object used to communicate with the database using the GreenDao classes.
     * It is created once on a writable database and reused afterwards.
     */
    private DaoSession mDaoSession;

    @Override
    public DaoSession getConnectionGreenDao(Context context) {
        DaoSession res;
        // Only the first call opens the database; later calls return the same session, so the
        // context of later calls is not used.
        if (mDaoSession == null) {
            // Util.getDatabaseName() picks the database file; every DAO built from this helper
            // shares it.
            DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(context, Util.getDatabaseName(), null);
            SQLiteDatabase db = helper.getWritableDatabase();
            DaoMaster daoMaster = new DaoMaster(db);

            mDaoSession = daoMaster.newSession();
            res = mDaoSession;
        } else {
            res = mDaoSession;
        }
        return res;
    }
}
