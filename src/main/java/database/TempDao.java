/*
 * Maps Temp objects to the four-column TEMP table through greenDAO's AbstractDao, keyed by the
 * Long _id column. createTable and dropTable issue the DDL. The base class calls bindValues to
 * write an entity into a prepared statement, readKey and readEntity to rebuild entities from
 * cursor columns starting at an offset, and updateKeyAfterInsert to copy the new row id back. The
 * Integer fields widen to long when bound and are read back with getInt, and nulls pass through as
 * NULL in both directions.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import database.Temp;

/** 
 * DAO for table TEMP.
*/
public class TempDao extends AbstractDao<Temp, Long> {

    public static final String TABLENAME = "TEMP";

    /**
     * Properties of entity Temp.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals give each column's position in createTable and the cursor; bindValues uses the
         * ordinal plus one as the bind index.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property MagID = new Property(1, String.class, "magID", false, "MAG_ID");
        public final static Property OwnerID = new Property(2, Integer.class, "ownerID", false, "OWNER_ID");
        public final static Property Size = new Property(3, Integer.class, "size", false, "SIZE");
    };


    public TempDao(DaoConfig config) {
        super(config);
    }
    
    public TempDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id as INTEGER PRIMARY KEY aliases rowid, so a Temp inserted with a null id gets a key
        // from SQLite.
        db.execSQL("CREATE TABLE " + constraint + "'TEMP' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'MAG_ID' TEXT," + // 1: magID
                "'OWNER_ID' INTEGER," + // 2: ownerID
                "'SIZE' INTEGER);"); // 3: size
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, execSQL throws when the table does not exist.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TEMP'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Temp entity) {
        // The statement is reused, so earlier values are cleared; fields skipped below for being
        // null are written as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String magID = entity.getMagID();
        if (magID != null) {
            stmt.bindString(2, magID);
        }
 
        Integer ownerID = entity.getOwnerID();
        if (ownerID != null) {
            // ownerID and size are Integers widened to long for bindLong; readEntity narrows them
            // back with getInt.
            stmt.bindLong(3, ownerID);
        }
 
        Integer size = entity.getSize();
        if (size != null) {
            stmt.bindLong(4, size);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column, so the key is read from the same
        // position the Properties ordinal 0 describes.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Temp readEntity(Cursor cursor, int offset) {
        Temp entity = new Temp( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // magID
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // ownerID
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3) // size
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Temp entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMagID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // getInt narrows the stored INTEGER back to an int, matching the Integer field type.
        entity.setOwnerID(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setSize(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Temp entity, long rowId) {
        // Stores the row id in the entity so later updates and deletes can use it as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Temp entity) {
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
