/*
 * Maps Magazine objects to the MAGAZINE SQLite table for greenDAO's AbstractDao with a Long rowid
 * key. It also wires each attached Magazine to the DaoSession so the Magazine's ArticleOverview
 * link can be loaded. bindValues writes fields into statement parameters, readKey and both
 * readEntity methods rebuild them from a cursor, and attachEntity hands the session to each entity
 * the base class attaches. Property ordinal n is parameter n+1 and cursor column offset+n
 * throughout. ARTICLE_OVERVIEW_ID is the only NOT NULL column and is handled without null checks.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import database.Magazine;

/** 
 * DAO for table MAGAZINE.
*/
public class MagazineDao extends AbstractDao<Magazine, Long> {

    public static final String TABLENAME = "MAGAZINE";

    /**
     * Properties of entity Magazine.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Checksum = new Property(1, Long.class, "checksum", false, "CHECKSUM");
        public final static Property GroupID = new Property(2, Integer.class, "groupID", false, "GROUP_ID");
        public final static Property MagID = new Property(3, String.class, "magID", false, "MAG_ID");
        public final static Property Xml = new Property(4, byte[].class, "xml", false, "XML");
        public final static Property OwnerID = new Property(5, Integer.class, "ownerID", false, "OWNER_ID");
        public final static Property PageCount = new Property(6, Integer.class, "pageCount", false, "PAGE_COUNT");
        /**
         * Typed as primitive long, matching the entity field and the NOT NULL column.
         */
        public final static Property ArticleOverviewID = new Property(7, long.class, "articleOverviewID", false, "ARTICLE_OVERVIEW_ID");
    };

    /**
     * Only the two-argument constructor sets this; with the one-argument constructor it stays
     * null, and entities attached by such a DAO cannot resolve their ArticleOverview.
     */
    private DaoSession daoSession;


    public MagazineDao(DaoConfig config) {
        super(config);
    }
    
    public MagazineDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' INTEGER PRIMARY KEY aliases SQLite's rowid, so a null id lets SQLite pick one;
        // ARTICLE_OVERVIEW_ID is NOT NULL and stores the linked ArticleOverview's key.
        db.execSQL("CREATE TABLE " + constraint + "'MAGAZINE' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'CHECKSUM' INTEGER," + // 1: checksum
                "'GROUP_ID' INTEGER," + // 2: groupID
                "'MAG_ID' TEXT," + // 3: magID
                "'XML' BLOB," + // 4: xml
                "'OWNER_ID' INTEGER," + // 5: ownerID
                "'PAGE_COUNT' INTEGER," + // 6: pageCount
                "'ARTICLE_OVERVIEW_ID' INTEGER NOT NULL );"); // 7: articleOverviewID
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MAGAZINE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Magazine entity) {
        // Clearing first turns every skipped null field into SQL NULL rather than leaving a
        // previous entity's value on the statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long checksum = entity.getChecksum();
        if (checksum != null) {
            stmt.bindLong(2, checksum);
        }
 
        Integer groupID = entity.getGroupID();
        if (groupID != null) {
            stmt.bindLong(3, groupID);
        }
 
        String magID = entity.getMagID();
        if (magID != null) {
            stmt.bindString(4, magID);
        }
 
        byte[] xml = entity.getXml();
        if (xml != null) {
            stmt.bindBlob(5, xml);
        }
 
        Integer ownerID = entity.getOwnerID();
        if (ownerID != null) {
            stmt.bindLong(6, ownerID);
        }
 
        Integer pageCount = entity.getPageCount();
        if (pageCount != null) {
            stmt.bindLong(7, pageCount);
        }
        // This needs no null check because the field is a primitive, so a Magazine whose link was
        // never set binds 0.
        stmt.bindLong(8, entity.getArticleOverviewID());
    }

    @Override
    protected void attachEntity(Magazine entity) {
        // The base-class step runs first, then the session is injected so that getArticleOverview
        // on the entity can reach ArticleOverviewDao.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // _id is column 0, so with offset 0 the key is cursor column 0; a NULL there yields a null
        // key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Magazine readEntity(Cursor cursor, int offset) {
        // The last column is read with getLong alone, without an isNull check, because the schema
        // makes it NOT NULL and the field is a primitive long.
        Magazine entity = new Magazine( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // checksum
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // groupID
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // magID
            cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4), // xml
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // ownerID
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // pageCount
            cursor.getLong(offset + 7) // articleOverviewID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Magazine entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChecksum(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setGroupID(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setMagID(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setXml(cursor.isNull(offset + 4) ? null : cursor.getBlob(offset + 4));
        entity.setOwnerID(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setPageCount(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        // Sets the foreign key but leaves any cached ArticleOverview in place; getArticleOverview
        // compares keys and reloads if this value changed.
        entity.setArticleOverviewID(cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Magazine entity, long rowId) {
        // Writes the SQLite-assigned rowid back, so a Magazine inserted with a null id knows its
        // key afterwards.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Magazine entity) {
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
