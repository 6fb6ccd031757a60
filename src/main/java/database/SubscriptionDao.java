/*
 * Maps Subscription objects to the SUBSCRIPTION table, which has no primary key, so the key type
 * is Void. Writing and reading work as in the other DAOs: bindValues fills the five columns in
 * order, and readEntity rebuilds objects from cursor columns at the given offset. Every key hook
 * returns null: readKey, getKey and updateKeyAfterInsert never produce a key, and the row id
 * SQLite assigns on insert is discarded. Stored rows are therefore reached through queries on the
 * Properties columns, not by key.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import database.Subscription;

/** 
 * DAO for table SUBSCRIPTION.
*/
public class SubscriptionDao extends AbstractDao<Subscription, Void> {

    public static final String TABLENAME = "SUBSCRIPTION";

    /**
     * Properties of entity Subscription.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * No Property is flagged as primary key, and ordinals start at 0 with PRICE_ID because
         * there is no _id column.
         */
        public final static Property PriceID = new Property(0, Integer.class, "priceID", false, "PRICE_ID");
        public final static Property Quantity = new Property(1, Integer.class, "quantity", false, "QUANTITY");
        public final static Property SubscriptionID = new Property(2, Integer.class, "subscriptionID", false, "SUBSCRIPTION_ID");
        public final static Property Type = new Property(3, String.class, "type", false, "TYPE");
        public final static Property UserID = new Property(4, Integer.class, "userID", false, "USER_ID");
    };


    public SubscriptionDao(DaoConfig config) {
        super(config);
    }
    
    public SubscriptionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No PRIMARY KEY is declared, so SQLite keeps only its hidden rowid, which this DAO never
        // reads; with no unique constraint, duplicate rows are accepted.
        db.execSQL("CREATE TABLE " + constraint + "'SUBSCRIPTION' (" + //
                "'PRICE_ID' INTEGER," + // 0: priceID
                "'QUANTITY' INTEGER," + // 1: quantity
                "'SUBSCRIPTION_ID' INTEGER," + // 2: subscriptionID
                "'TYPE' TEXT," + // 3: type
                "'USER_ID' INTEGER);"); // 4: userID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, execSQL throws when the table is missing.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SUBSCRIPTION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Subscription entity) {
        // Clears bindings from the previous row, so each null field below is written as NULL.
        stmt.clearBindings();
 
        Integer priceID = entity.getPriceID();
        if (priceID != null) {
            // Bind indexes start at 1 for PRICE_ID here because no key column comes first; each
            // Integer widens to long.
            stmt.bindLong(1, priceID);
        }
 
        Integer quantity = entity.getQuantity();
        if (quantity != null) {
            stmt.bindLong(2, quantity);
        }
 
        Integer subscriptionID = entity.getSubscriptionID();
        if (subscriptionID != null) {
            stmt.bindLong(3, subscriptionID);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(4, type);
        }
 
        Integer userID = entity.getUserID();
        if (userID != null) {
            stmt.bindLong(5, userID);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // With no key column, the cursor is not read and the key is always null.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public Subscription readEntity(Cursor cursor, int offset) {
        // The five cursor columns are passed by position in Properties order, and NULL becomes
        // null.
        Subscription entity = new Subscription( //
            cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0), // priceID
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // quantity
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // subscriptionID
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // type
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4) // userID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Subscription entity, int offset) {
        // Same positional mapping as the constructor version, used to overwrite an existing
        // instance in place.
        entity.setPriceID(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setQuantity(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setSubscriptionID(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setUserID(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(Subscription entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(Subscription entity) {
        // Returns null even for a stored entity, since nothing identifies its row.
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returns true, as the other DAOs here do.
        return true;
    }
    
}
