/*
 * Maps ArticleOverview objects to the ARTICLE_OVERVIEW table for greenDAO's AbstractDao. It also
 * keeps the DaoSession so that every entity it attaches can resolve its articles list. Fields are
 * bound by 1-based index in Properties order and read back at the same cursor offsets. The json
 * bytes go to a BLOB column and the download date to an INTEGER column as epoch milliseconds.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import database.ArticleOverview;

/** 
 * DAO for table ARTICLE_OVERVIEW.
*/
public class ArticleOverviewDao extends AbstractDao<ArticleOverview, Long> {

    public static final String TABLENAME = "ARTICLE_OVERVIEW";

    /**
     * Properties of entity ArticleOverview.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Json = new Property(1, byte[].class, "json", false, "JSON");
        public final static Property Timestamp = new Property(2, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property DownloadDate = new Property(3, java.util.Date.class, "downloadDate", false, "DOWNLOAD_DATE");
    };

    /**
     * Set only by the two-argument constructor. With the one-argument constructor it stays null,
     * and entities attached through this DAO then throw when asked for their articles list.
     */
    private DaoSession daoSession;


    public ArticleOverviewDao(DaoConfig config) {
        super(config);
    }
    
    public ArticleOverviewDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // DOWNLOAD_DATE is an INTEGER because dates are stored as milliseconds, and JSON is a BLOB
        // because the payload is raw bytes rather than text.
        db.execSQL("CREATE TABLE " + constraint + "'ARTICLE_OVERVIEW' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'JSON' BLOB," + // 1: json
                "'TIMESTAMP' INTEGER," + // 2: timestamp
                "'DOWNLOAD_DATE' INTEGER);"); // 3: downloadDate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ARTICLE_OVERVIEW'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ArticleOverview entity) {
        // Clearing first means a null field is written as NULL rather than a value bound for an
        // earlier entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        byte[] json = entity.getJson();
        if (json != null) {
            stmt.bindBlob(2, json);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(3, timestamp);
        }
 
        java.util.Date downloadDate = entity.getDownloadDate();
        if (downloadDate != null) {
            // The Date is stored as its epoch milliseconds; for example, a Date one second after
            // the epoch is bound as 1000, and readEntity turns the long back into a Date.
            stmt.bindLong(4, downloadDate.getTime());
        }
    }

    @Override
    protected void attachEntity(ArticleOverview entity) {
        // The session is handed over each time AbstractDao attaches an entity, after the base
        // bookkeeping, so the entity can resolve getArticlesList.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ArticleOverview readEntity(Cursor cursor, int offset) {
        // Each column is checked for NULL before it is read, so a missing value maps to null
        // rather than whatever getLong returns for it. Column offset + 3 is wrapped in a new Date.
        ArticleOverview entity = new ArticleOverview( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1), // json
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // timestamp
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)) // downloadDate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ArticleOverview entity, int offset) {
        // Refills an existing object in place, overwriting every field, null ones included; the
        // session set at attach time is left alone.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setJson(cursor.isNull(offset + 1) ? null : cursor.getBlob(offset + 1));
        entity.setTimestamp(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setDownloadDate(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ArticleOverview entity, long rowId) {
        // The new row id is also the articleOverviewId that articles must carry to appear in this
        // overview's list.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ArticleOverview entity) {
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
