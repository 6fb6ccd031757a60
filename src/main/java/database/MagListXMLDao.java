/*
 * Maps MagListXML objects to the MAG_LIST_XML SQLite table for greenDAO's AbstractDao, keyed by a
 * Long id. createTable and dropTable manage the schema. bindValues writes an entity's fields into
 * the statement parameters the base class supplies for inserts and updates, and readKey and the
 * two readEntity methods turn cursor columns back into objects. Column position is the shared
 * contract: property ordinal n is SQL parameter n+1 and cursor column offset+n, so the table
 * definition, Properties, binding and reading must change together.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import database.MagListXML;

/** 
 * DAO for table MAG_LIST_XML.
*/
public class MagListXMLDao extends AbstractDao<MagListXML, Long> {

    public static final String TABLENAME = "MAG_LIST_XML";

    /**
     * Properties of entity MagListXML.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives ordinal, Java type, field name, primary-key flag and column name;
         * the ordinal must match the column's place in createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Url = new Property(1, String.class, "url", false, "URL");
        public final static Property Xml = new Property(2, byte[].class, "xml", false, "XML");
        public final static Property Timestamp = new Property(3, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property DownloadDate = new Property(4, java.util.Date.class, "downloadDate", false, "DOWNLOAD_DATE");
    };


    public MagListXMLDao(DaoConfig config) {
        super(config);
    }
    
    public MagListXMLDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS 'MAG_LIST_XML'
        // (...), so running it on an existing table does nothing instead of raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'MAG_LIST_XML' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'URL' TEXT," + // 1: url
                "'XML' BLOB," + // 2: xml
                "'TIMESTAMP' INTEGER," + // 3: timestamp
                "'DOWNLOAD_DATE' INTEGER);"); // 4: downloadDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MAG_LIST_XML'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MagListXML entity) {
        // Clearing first makes every field skipped below bind as SQL NULL rather than keep a value
        // from an earlier use of the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(2, url);
        }
 
        byte[] xml = entity.getXml();
        if (xml != null) {
            stmt.bindBlob(3, xml);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(4, timestamp);
        }
 
        java.util.Date downloadDate = entity.getDownloadDate();
        if (downloadDate != null) {
            // Dates are stored as epoch milliseconds, so a date whose getTime() is 1500 is written
            // as 1500 and read back as new Date(1500).
            stmt.bindLong(5, downloadDate.getTime());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // _id is the first column, so with offset 0 the key is cursor column 0; a NULL there gives
        // a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MagListXML readEntity(Cursor cursor, int offset) {
        MagListXML entity = new MagListXML( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // url
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2), // xml
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // timestamp
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)) // downloadDate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MagListXML entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setXml(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
        entity.setTimestamp(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setDownloadDate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MagListXML entity, long rowId) {
        // Copies the rowid SQLite assigned back into the entity; because '_id' INTEGER PRIMARY KEY
        // aliases the rowid, a MagListXML inserted with a null id carries its new key afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MagListXML entity) {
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
