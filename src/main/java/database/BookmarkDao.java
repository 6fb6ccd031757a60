/*
 * Maps Bookmark objects to and from the BOOKMARK SQLite table through greenDAO's AbstractDao,
 * keyed by a Long id. The static createTable and dropTable methods manage the schema. bindValues
 * copies entity fields into a prepared statement, and readEntity and readKey rebuild objects from
 * cursor rows. updateKeyAfterInsert writes the new row id back onto the entity. The Properties
 * ordinals 0–4, the CREATE TABLE column order, the bind indexes 1–5 and the cursor offsets must
 * stay aligned, or values land in the wrong columns.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import database.Bookmark;

/** 
 * DAO for table BOOKMARK.
*/
public class BookmarkDao extends AbstractDao<Bookmark, Long> {

    public static final String TABLENAME = "BOOKMARK";

    /**
     * Properties of entity Bookmark.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is both the cursor offset and one less than the bind index. The true flag
         * marks this as the primary key, stored in the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property UserID = new Property(1, Long.class, "userID", false, "USER_ID");
        public final static Property MagID = new Property(2, String.class, "magID", false, "MAG_ID");
        public final static Property Page = new Property(3, Integer.class, "page", false, "PAGE");
        /**
         * The date is kept in an INTEGER column as milliseconds from Date.getTime() and rebuilt
         * with new Date(long).
         */
        public final static Property DateAdded = new Property(4, java.util.Date.class, "dateAdded", false, "DATE_ADDED");
    };


    public BookmarkDao(DaoConfig config) {
        super(config);
    }
    
    public BookmarkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With an empty prefix, creating a table that already exists makes execSQL throw instead
        // of doing nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // In SQLite, '_id' INTEGER PRIMARY KEY aliases the rowid, so an insert that leaves id
        // unbound gets the next free row id.
        db.execSQL("CREATE TABLE " + constraint + "'BOOKMARK' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'USER_ID' INTEGER," + // 1: userID
                "'MAG_ID' TEXT," + // 2: magID
                "'PAGE' INTEGER," + // 3: page
                "'DATE_ADDED' INTEGER);"); // 4: dateAdded
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'BOOKMARK'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Bookmark entity) {
        // The statement is reused across entities and null fields skip their bind. Without
        // clearing, a null field would keep the previous entity's value instead of binding NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long userID = entity.getUserID();
        if (userID != null) {
            stmt.bindLong(2, userID);
        }
 
        String magID = entity.getMagID();
        if (magID != null) {
            stmt.bindString(3, magID);
        }
 
        Integer page = entity.getPage();
        if (page != null) {
            // The Integer page is widened to long, because SQLiteStatement has no int bind.
            stmt.bindLong(4, page);
        }
 
        java.util.Date dateAdded = entity.getDateAdded();
        if (dateAdded != null) {
            // For example, a Date 1000 ms after the epoch is stored as 1000.
            stmt.bindLong(5, dateAdded.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the id column at the given offset and returns null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Bookmark readEntity(Cursor cursor, int offset) {
        // Offset lets the row start past column 0. With offset 3, id is read from column 3 and
        // dateAdded from column 7.
        Bookmark entity = new Bookmark( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // userID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // magID
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // page
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)) // dateAdded
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Bookmark entity, int offset) {
        // Overwrites every field of the existing instance in place, including setting fields to
        // null when their columns are NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUserID(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setMagID(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPage(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setDateAdded(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Bookmark entity, long rowId) {
        // Copies SQLite's new row id onto the entity so later updates or deletes by key find the
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Bookmark entity) {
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
