/*
 * Maps OfflineTracking objects to the three-column OFFLINE_TRACKING table through greenDAO's
 * AbstractDao, keyed by the Long _id column. createTable and dropTable issue the DDL. The base
 * class calls bindValues to write an entity into a prepared statement, readEntity to rebuild one
 * from a cursor, and updateKeyAfterInsert to hand back the assigned id. The date is kept as epoch
 * milliseconds in an INTEGER column, and nulls pass through unchanged in both directions.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import database.OfflineTracking;

/** 
 * DAO for table OFFLINE_TRACKING.
*/
public class OfflineTrackingDao extends AbstractDao<OfflineTracking, Long> {

    public static final String TABLENAME = "OFFLINE_TRACKING";

    /**
     * Properties of entity OfflineTracking.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals must match the column order in createTable and the offsets in readEntity; the
         * bind index used in bindValues is the ordinal plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Url = new Property(1, String.class, "url", false, "URL");
        public final static Property Date = new Property(2, java.util.Date.class, "date", false, "DATE");
    };


    public OfflineTrackingDao(DaoConfig config) {
        super(config);
    }
    
    public OfflineTrackingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id as INTEGER PRIMARY KEY is an alias for SQLite's rowid, so SQLite fills it in when an
        // entity is inserted with a null id.
        db.execSQL("CREATE TABLE " + constraint + "'OFFLINE_TRACKING' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'URL' TEXT," + // 1: url
                "'DATE' INTEGER);"); // 2: date
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'OFFLINE_TRACKING'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, OfflineTracking entity) {
        // Clearing first stops values from the previous row leaking into this one; each null field
        // below is left unbound and therefore written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(2, url);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            // The date is stored as epoch milliseconds; a null date leaves the column NULL rather
            // than zero.
            stmt.bindLong(3, date.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public OfflineTracking readEntity(Cursor cursor, int offset) {
        OfflineTracking entity = new OfflineTracking( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // url
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)) // date
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, OfflineTracking entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // Reverses the millisecond conversion done in bindValues; a NULL column gives a null Date,
        // not the epoch.
        entity.setDate(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(OfflineTracking entity, long rowId) {
        // Copies SQLite's row id into the entity so later key-based calls can find the same row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(OfflineTracking entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
