/*
 * Maps Favorite objects to the FAVORITE table, which has no primary key column, so the key type is
 * Void. bindValues and the readEntity methods move the two columns between entity and database.
 * readKey, getKey and updateKeyAfterInsert always return null, so a stored Favorite has no key to
 * look it up by. Inserts and queries built on the Properties columns still work, since they use
 * only the column values.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import database.Favorite;

/** 
 * DAO for table FAVORITE.
*/
public class FavoriteDao extends AbstractDao<Favorite, Void> {

    public static final String TABLENAME = "FAVORITE";

    /**
     * Properties of entity Favorite.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * userID takes ordinal 0 because there is no id column ahead of it, so it is bound at
         * index 1.
         */
        public final static Property UserID = new Property(0, Integer.class, "userID", false, "USER_ID");
        public final static Property MagID = new Property(1, String.class, "magID", false, "MAG_ID");
    };


    public FavoriteDao(DaoConfig config) {
        super(config);
    }
    
    public FavoriteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With no key and no UNIQUE constraint, duplicate userID and magID pairs can be inserted.
        db.execSQL("CREATE TABLE " + constraint + "'FAVORITE' (" + //
                "'USER_ID' INTEGER," + // 0: userID
                "'MAG_ID' TEXT);"); // 1: magID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FAVORITE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Favorite entity) {
        // Clearing makes a null field bind NULL rather than keeping the previous Favorite's value.
        stmt.clearBindings();
 
        Integer userID = entity.getUserID();
        if (userID != null) {
            // The Integer userID is widened to long for bindLong.
            stmt.bindLong(1, userID);
        }
 
        String magID = entity.getMagID();
        if (magID != null) {
            stmt.bindString(2, magID);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // There is no key column, so no key is ever read and the identity scope has nothing to
        // cache a Favorite under.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public Favorite readEntity(Cursor cursor, int offset) {
        // With offset 0, userID is read from column 0 and magID from column 1.
        Favorite entity = new Favorite( //
            cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0), // userID
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // magID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Favorite entity, int offset) {
        entity.setUserID(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setMagID(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(Favorite entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(Favorite entity) {
        // Returns null for every entity, since Favorite has no key field.
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
