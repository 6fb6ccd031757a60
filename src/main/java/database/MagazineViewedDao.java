/*
 * Maps MagazineViewed objects to and from rows of the MAGAZINE_VIEWED table through greenDAO's
 * AbstractDao, using the Long in the _id column as the key. The static createTable and dropTable
 * methods run raw DDL. The base class drives the instance methods: bindValues fills insert and
 * update statements, readKey and readEntity turn cursor rows back into objects, and
 * updateKeyAfterInsert copies the new row id into the entity. Each Properties ordinal is the
 * column's position in the CREATE statement and in the cursor offsets, and the ordinal plus one is
 * its bind index, so all of these must change together.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import database.MagazineViewed;

/** 
 * DAO for table MAGAZINE_VIEWED.
*/
public class MagazineViewedDao extends AbstractDao<MagazineViewed, Long> {

    public static final String TABLENAME = "MAGAZINE_VIEWED";

    /**
     * Properties of entity MagazineViewed.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag makes _id the key column. Because it is an INTEGER
         * PRIMARY KEY, it is SQLite's rowid, so an insert with a null id gets a value assigned,
         * usually one more than the largest existing id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MagID = new Property(1, String.class, "magID", false, "MAG_ID");
        /**
         * Stored as an INTEGER holding milliseconds since the epoch, converted by bindValues and
         * readEntity.
         */
        public final static Property DateAdded = new Property(2, java.util.Date.class, "dateAdded", false, "DATE_ADDED");
        public final static Property Duration = new Property(3, Long.class, "duration", false, "DURATION");
    };


    public MagazineViewedDao(DaoConfig config) {
        super(config);
    }
    
    public MagazineViewedDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With IF NOT EXISTS an existing table is left untouched; without it, execSQL throws if
        // the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'MAGAZINE_VIEWED' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'MAG_ID' TEXT," + // 1: magID
                "'DATE_ADDED' INTEGER," + // 2: dateAdded
                "'DURATION' INTEGER);"); // 3: duration
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MAGAZINE_VIEWED'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MagazineViewed entity) {
        // The statement is reused from row to row, so old values are cleared first; any field
        // skipped below because it is null then stays bound as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String magID = entity.getMagID();
        if (magID != null) {
            stmt.bindString(2, magID);
        }
 
        java.util.Date dateAdded = entity.getDateAdded();
        if (dateAdded != null) {
            // A Date is stored as its getTime() millisecond count; for example, a date one second
            // after the epoch is stored as 1000.
            stmt.bindLong(3, dateAdded.getTime());
        }
 
        Long duration = entity.getDuration();
        if (duration != null) {
            stmt.bindLong(4, duration);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so the same code reads a
        // plain query at offset 0 or a row that has other columns in front.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MagazineViewed readEntity(Cursor cursor, int offset) {
        MagazineViewed entity = new MagazineViewed( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // magID
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // dateAdded
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // duration
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MagazineViewed entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMagID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDateAdded(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setDuration(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MagazineViewed entity, long rowId) {
        // rowId is the value SQLite assigned or kept for _id, written back so the caller's object
        // now carries its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MagazineViewed entity) {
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
