/*
 * Maps Purchase objects to the nine-column PURCHASE table through greenDAO's AbstractDao, keyed by
 * the Long _id column. createTable and dropTable issue the DDL. The base class uses bindValues to
 * write fields into a prepared statement by bind index, readEntity to rebuild objects from cursor
 * columns starting at an offset, and updateKeyAfterInsert to store the new row id in the entity.
 * Types are converted at this boundary: Integer widens to long, Boolean becomes 1 or 0, and Double
 * goes to REAL. Column order, Properties ordinals, bind indexes and constructor parameter order
 * must all stay aligned.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import database.Purchase;

/** 
 * DAO for table PURCHASE.
*/
public class PurchaseDao extends AbstractDao<Purchase, Long> {

    public static final String TABLENAME = "PURCHASE";

    /**
     * Properties of entity Purchase.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the column's position in the CREATE statement and the cursor; bindValues
         * uses the ordinal plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property LocalizedPrice = new Property(1, String.class, "localizedPrice", false, "LOCALIZED_PRICE");
        public final static Property Price = new Property(2, Double.class, "price", false, "PRICE");
        public final static Property PriceID = new Property(3, Integer.class, "priceID", false, "PRICE_ID");
        /**
         * A Boolean kept in an INTEGER column; bindValues and readEntity do the 1/0 mapping.
         */
        public final static Property Registered = new Property(4, Boolean.class, "registered", false, "REGISTERED");
        public final static Property TransID = new Property(5, String.class, "transID", false, "TRANS_ID");
        public final static Property TransReceipt = new Property(6, String.class, "transReceipt", false, "TRANS_RECEIPT");
        public final static Property UserID = new Property(7, Long.class, "userID", false, "USER_ID");
        public final static Property MagID = new Property(8, String.class, "magID", false, "MAG_ID");
    };


    public PurchaseDao(DaoConfig config) {
        super(config);
    }
    
    public PurchaseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // SQLite has no boolean type, so REGISTERED is declared INTEGER; PRICE is REAL so
        // fractional prices keep their decimals.
        db.execSQL("CREATE TABLE " + constraint + "'PURCHASE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'LOCALIZED_PRICE' TEXT," + // 1: localizedPrice
                "'PRICE' REAL," + // 2: price
                "'PRICE_ID' INTEGER," + // 3: priceID
                "'REGISTERED' INTEGER," + // 4: registered
                "'TRANS_ID' TEXT," + // 5: transID
                "'TRANS_RECEIPT' TEXT," + // 6: transReceipt
                "'USER_ID' INTEGER," + // 7: userID
                "'MAG_ID' TEXT);"); // 8: magID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, execSQL throws when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PURCHASE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Purchase entity) {
        // Clears values left from the previous use of the statement, so every null field below
        // ends up as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String localizedPrice = entity.getLocalizedPrice();
        if (localizedPrice != null) {
            stmt.bindString(2, localizedPrice);
        }
 
        Double price = entity.getPrice();
        if (price != null) {
            // bindDouble keeps the fractional part, so 2.5 is stored as the REAL 2.5.
            stmt.bindDouble(3, price);
        }
 
        Integer priceID = entity.getPriceID();
        if (priceID != null) {
            // The Integer widens to long for bindLong; readEntity narrows it back with getInt.
            stmt.bindLong(4, priceID);
        }
 
        Boolean registered = entity.getRegistered();
        if (registered != null) {
            // true becomes 1 and false becomes 0. readEntity treats any nonzero value as true, so
            // a stored 2 would also read back as true.
            stmt.bindLong(5, registered ? 1l: 0l);
        }
 
        String transID = entity.getTransID();
        if (transID != null) {
            stmt.bindString(6, transID);
        }
 
        String transReceipt = entity.getTransReceipt();
        if (transReceipt != null) {
            stmt.bindString(7, transReceipt);
        }
 
        Long userID = entity.getUserID();
        if (userID != null) {
            stmt.bindLong(8, userID);
        }
 
        String magID = entity.getMagID();
        if (magID != null) {
            stmt.bindString(9, magID);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is read from the first column at offset, so the cursor must start this entity's
        // columns there.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Purchase readEntity(Cursor cursor, int offset) {
        // Arguments are passed in column order, with each NULL column giving null, so the
        // constructor's parameter order must match the Properties ordinals.
        Purchase entity = new Purchase( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // localizedPrice
            cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2), // price
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // priceID
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // registered
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // transID
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // transReceipt
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // userID
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // magID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Purchase entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLocalizedPrice(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPrice(cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2));
        entity.setPriceID(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        // getShort(...) != 0 maps 1 to true and 0 to false, matching bindValues.
        entity.setRegistered(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setTransID(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTransReceipt(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUserID(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setMagID(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Purchase entity, long rowId) {
        // Writes SQLite's row id into the entity so it can later be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Purchase entity) {
        // A null entity yields a null key instead of a NullPointerException.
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
