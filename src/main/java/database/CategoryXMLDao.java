/*
 * Persists CategoryXML objects in the CATEGORY_XML table through greenDAO's AbstractDao, keyed by
 * a Long id, with the xml bytes stored as a BLOB. createTable and dropTable handle the schema.
 * bindValues copies fields into a statement, readEntity and readKey rebuild objects from cursor
 * rows, and updateKeyAfterInsert sets the new row id on the entity. Property ordinals 0–2, bind
 * indexes 1–3 and cursor offsets must follow the CREATE TABLE column order.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import database.CategoryXML;

/** 
 * DAO for table CATEGORY_XML.
*/
public class CategoryXMLDao extends AbstractDao<CategoryXML, Long> {

    public static final String TABLENAME = "CATEGORY_XML";

    /**
     * Properties of entity CategoryXML.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Url = new Property(1, String.class, "url", false, "URL");
        /**
         * A byte[] property maps straight to the BLOB column, with no conversion either way.
         */
        public final static Property Xml = new Property(2, byte[].class, "xml", false, "XML");
    };


    public CategoryXMLDao(DaoConfig config) {
        super(config);
    }
    
    public CategoryXMLDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY aliases the rowid, so inserting with a null id lets SQLite
        // pick the key.
        db.execSQL("CREATE TABLE " + constraint + "'CATEGORY_XML' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'URL' TEXT," + // 1: url
                "'XML' BLOB);"); // 2: xml
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CATEGORY_XML'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, CategoryXML entity) {
        // Clearing first makes a null url or xml bind NULL, instead of keeping the value left from
        // the previous entity bound to this statement.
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
            // An empty array is bound as a zero-length blob, which is not NULL, so it reads back
            // as an empty array rather than null.
            stmt.bindBlob(3, xml);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public CategoryXML readEntity(Cursor cursor, int offset) {
        // With offset 0, id comes from column 0, url from column 1 and xml from column 2. A larger
        // offset shifts all three equally.
        CategoryXML entity = new CategoryXML( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // url
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2) // xml
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CategoryXML entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setUrl(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // A NULL XML column sets xml to null. Any other value replaces the array with the bytes
        // returned by getBlob.
        entity.setXml(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CategoryXML entity, long rowId) {
        // Stores the row id returned by the insert on the entity, keeping it in step with its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(CategoryXML entity) {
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
