/*
 * Registers the data access classes of a greenDAO schema at version 4 and provides helpers that
 * create or drop all their tables, open sessions over the shared configuration map, and create or
 * upgrade the SQLite database. OpenHelper builds every table when a database is first created.
 * DevOpenHelper upgrades an existing database by running, in order, each version step that the
 * jump from oldVersion to newVersion crosses, so a version-1 database gets the steps for 2, then
 * 3, then 4.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenratra.keosklib.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 4): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both SQLiteOpenHelper and AbstractDaoMaster; raising it makes Android call
     * onUpgrade for databases stored with a lower number, so each increase needs its own step in
     * DevOpenHelper.onUpgrade.
     */
    public static final int SCHEMA_VERSION = 4;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, tables already present are left alone; with false, a table that
        // already exists makes its create statement fail.
        UserDao.createTable(db, ifNotExists);
        AppIDDao.createTable(db, ifNotExists);
        ArticleOverviewDao.createTable(db, ifNotExists);
        ArticlesDao.createTable(db, ifNotExists);
        MagazineDao.createTable(db, ifNotExists);
        MagazineCoverAttributesDao.createTable(db, ifNotExists);
        PurchaseDao.createTable(db, ifNotExists);
        SubscriptionDao.createTable(db, ifNotExists);
        DownloadDao.createTable(db, ifNotExists);
        BookmarkDao.createTable(db, ifNotExists);
        CategoryXMLDao.createTable(db, ifNotExists);
        MagListXMLDao.createTable(db, ifNotExists);
        RatingDao.createTable(db, ifNotExists);
        ImportDao.createTable(db, ifNotExists);
        ViewedDao.createTable(db, ifNotExists);
        FavoriteDao.createTable(db, ifNotExists);
        TempDao.createTable(db, ifNotExists);
        MagazineViewedDao.createTable(db, ifNotExists);
        OfflineTrackingDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, missing tables are skipped instead of raising an error; each drop
        // deletes the table together with its rows.
        UserDao.dropTable(db, ifExists);
        AppIDDao.dropTable(db, ifExists);
        ArticleOverviewDao.dropTable(db, ifExists);
        ArticlesDao.dropTable(db, ifExists);
        MagazineDao.dropTable(db, ifExists);
        MagazineCoverAttributesDao.dropTable(db, ifExists);
        PurchaseDao.dropTable(db, ifExists);
        SubscriptionDao.dropTable(db, ifExists);
        DownloadDao.dropTable(db, ifExists);
        BookmarkDao.dropTable(db, ifExists);
        CategoryXMLDao.dropTable(db, ifExists);
        MagListXMLDao.dropTable(db, ifExists);
        RatingDao.dropTable(db, ifExists);
        ImportDao.dropTable(db, ifExists);
        ViewedDao.dropTable(db, ifExists);
        FavoriteDao.dropTable(db, ifExists);
        TempDao.dropTable(db, ifExists);
        MagazineViewedDao.dropTable(db, ifExists);
        OfflineTrackingDao.dropTable(db, ifExists);
    }
    
    /**
     * onUpgrade is left to subclasses; onCreate runs only when the database is first created and
     * builds every table at the current version, so a fresh install never runs the upgrade steps.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // false is enough here because a newly created database has no tables yet.
            createAllTables(db, false);
        }
    }
    
    /** Migrates the schema step by step on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Each block checks that the jump crosses its version; for example, upgrading from 2
            // to 4 skips this block but runs the version-3 and version-4 blocks.
            if (oldVersion < 2 && newVersion >= 2) {
                Log.i("greenDAO", "by adding a new table for AppIDs");
                // true keeps the step from failing if the AppID table already exists.
                AppIDDao.createTable(db, true);
            }
            if (oldVersion < 3 && newVersion >= 3) {
                Log.i("greenDAO", "by adding a new column for articles in the Magazine table");
                // ADD COLUMN only appends a column, and rows already stored read NULL in it.
                db.execSQL("ALTER TABLE MAGAZINE ADD COLUMN ARTICLE_OVERVIEW_ID LONG");

                Log.i("greenDAO", "by adding a new column for magazine external ID in the MagazineCoverAttributes table");
                db.execSQL("ALTER TABLE MAGAZINE_COVER_ATTRIBUTES ADD COLUMN MAG_EXT_ID TEXT");

                Log.i("greenDAO", "by adding a new column for group external ID in the MagazineCoverAttributes table");
                db.execSQL("ALTER TABLE MAGAZINE_COVER_ATTRIBUTES ADD COLUMN GROUP_EXTERNAL_ID TEXT");

                Log.i("greenDAO", "by adding a new column for articles in the MagazineCoverAttributes table");
                db.execSQL("ALTER TABLE MAGAZINE_COVER_ATTRIBUTES ADD COLUMN HAS_ARTICLES BOOLEAN");

                Log.i("greenDAO", "by adding a new table for articles and article overviews");
                // Created with false, so if either table already existed the create would fail and
                // abort this upgrade.
                ArticleOverviewDao.createTable(db, false);
                ArticlesDao.createTable(db, false);

                Log.i("greenDAO", "by deleting the old tracking related tables");
                // IF EXISTS keeps each drop from failing when its table is absent.
                db.execSQL("DROP TABLE IF EXISTS 'TRACKABLE_TYPE'");
                db.execSQL("DROP TABLE IF EXISTS 'TRACKED_PAGE'");
                db.execSQL("DROP TABLE IF EXISTS 'PAGE_VIEWED'");
                db.execSQL("DROP TABLE IF EXISTS 'TRACKED_MAGAZINE'");
                db.execSQL("DROP TABLE IF EXISTS 'TRACKABLE_TYPE_VIEWED'");

                Log.i("greenDAO", "by adding a new table for offline tracking");
                OfflineTrackingDao.createTable(db, false);
            }

            if (oldVersion < 4 && newVersion >= 4) {
                Log.i("greenDAO", "by adding a new column for articles count in the MagazineCoverAttributes table");
                // Existing rows get NULL for this column, which the entity keeps as a null
                // Integer.
                db.execSQL("ALTER TABLE MAGAZINE_COVER_ATTRIBUTES ADD COLUMN ARTICLE_COUNT INTEGER");
            }

        }
    }

    /**
     * Registering each DAO class fills daoConfigMap, which every session created below shares.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(UserDao.class);
        registerDaoClass(AppIDDao.class);
        registerDaoClass(ArticleOverviewDao.class);
        registerDaoClass(ArticlesDao.class);
        registerDaoClass(MagazineDao.class);
        registerDaoClass(MagazineCoverAttributesDao.class);
        registerDaoClass(PurchaseDao.class);
        registerDaoClass(SubscriptionDao.class);
        registerDaoClass(DownloadDao.class);
        registerDaoClass(BookmarkDao.class);
        registerDaoClass(CategoryXMLDao.class);
        registerDaoClass(MagListXMLDao.class);
        registerDaoClass(RatingDao.class);
        registerDaoClass(ImportDao.class);
        registerDaoClass(ViewedDao.class);
        registerDaoClass(FavoriteDao.class);
        registerDaoClass(TempDao.class);
        registerDaoClass(MagazineViewedDao.class);
        registerDaoClass(OfflineTrackingDao.class);
    }
    
    @Override
    public DaoSession newSession() {
        // Uses a session-scoped identity cache, so within one session, loading the same key again
        // can return the same entity object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        // Lets the caller pick the identity scope, for example IdentityScopeType.None to turn the
        // entity cache off.
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
