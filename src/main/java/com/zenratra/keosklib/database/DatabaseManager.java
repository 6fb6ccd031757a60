/*
 * Lazily creates a single manager that owns one DatabaseHelper and the DAOFactory built around it,
 * so every DAO obtained through getDAOFactory shares that helper.
 */
package com.zenratra.keosklib.database;

import com.zenratra.keosklib.database.factory.DAOFactory;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;

/**
 * Holds the one database helper of the app, so every DAO works on the same session and database.
 * The database is opened with the context of the first DAO that is requested.
 */
public class DatabaseManager {

    private static DatabaseManager sInstance;

    private final DatabaseHelperInterface mDatabaseHelper;

    private final DAOFactory mDAOFactory;

    private DatabaseManager() {
        mDatabaseHelper = new DatabaseHelper();
        mDAOFactory = DAOFactory.getDAOFactory(mDatabaseHelper);
    }

    /**
     * Synchronized so that concurrent first calls still create only one manager and one helper.
     */
    public static synchronized DatabaseManager getInstance() {
        if (sInstance == null) {
            sInstance = new DatabaseManager();
        }
        return sInstance;
    }

    public DAOFactory getDAOFactory() {
        return mDAOFactory;
    }
}
