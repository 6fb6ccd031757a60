/*
 * Maps Articles objects to the ARTICLES table for greenDAO's AbstractDao and also serves the
 * to-many relation from ArticleOverview. Entities are bound by 1-based index and read back at
 * cursor offsets in Properties order, with NULL and null mapped onto each other and the download
 * date kept as epoch milliseconds. _queryArticleOverview_ArticlesList builds one parameterised
 * query on first use, then reruns it with each new overview id and returns every matching article.
 */
package database;

import java.util.List;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import database.Articles;

/** 
 * DAO for table ARTICLES.
*/
public class ArticlesDao extends AbstractDao<Articles, Long> {

    public static final String TABLENAME = "ARTICLES";

    /**
     * Properties of entity Articles.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ExternalId = new Property(1, String.class, "externalId", false, "EXTERNAL_ID");
        public final static Property Json = new Property(2, byte[].class, "json", false, "JSON");
        public final static Property Timestamp = new Property(3, Long.class, "timestamp", false, "TIMESTAMP");
        public final static Property DownloadDate = new Property(4, java.util.Date.class, "downloadDate", false, "DOWNLOAD_DATE");
        /**
         * The relation query filters on this column to select an overview's articles.
         */
        public final static Property ArticleOverviewId = new Property(5, Long.class, "articleOverviewId", false, "ARTICLE_OVERVIEW_ID");
    };

    /**
     * Built lazily under the DAO's lock and then reused; only its parameter changes between calls.
     */
    private Query<Articles> articleOverview_ArticlesListQuery;

    public ArticlesDao(DaoConfig config) {
        super(config);
    }
    
    public ArticlesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ARTICLE_OVERVIEW_ID is a plain INTEGER, so an article may name an overview id that has
        // no row in ARTICLE_OVERVIEW.
        db.execSQL("CREATE TABLE " + constraint + "'ARTICLES' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'EXTERNAL_ID' TEXT," + // 1: externalId
                "'JSON' BLOB," + // 2: json
                "'TIMESTAMP' INTEGER," + // 3: timestamp
                "'DOWNLOAD_DATE' INTEGER," + // 4: downloadDate
                "'ARTICLE_OVERVIEW_ID' INTEGER);"); // 5: articleOverviewId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ARTICLES'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Articles entity) {
        // Clearing old bindings first keeps a null field from inheriting a value bound for an
        // earlier entity on the reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String externalId = entity.getExternalId();
        if (externalId != null) {
            stmt.bindString(2, externalId);
        }
 
        byte[] json = entity.getJson();
        if (json != null) {
            stmt.bindBlob(3, json);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(4, timestamp);
        }
 
        java.util.Date downloadDate = entity.getDownloadDate();
        if (downloadDate != null) {
            // Only the Date's milliseconds are stored; for example, a Date 1500 ms after the epoch
            // is bound as 1500.
            stmt.bindLong(5, downloadDate.getTime());
        }
 
        Long articleOverviewId = entity.getArticleOverviewId();
        if (articleOverviewId != null) {
            stmt.bindLong(6, articleOverviewId);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Articles readEntity(Cursor cursor, int offset) {
        // Reads the six columns starting at offset in Properties order, checking each for NULL
        // first so a missing value becomes null rather than a number.
        Articles entity = new Articles( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // externalId
            cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2), // json
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // timestamp
            cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)), // downloadDate
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5) // articleOverviewId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Articles entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setExternalId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setJson(cursor.isNull(offset + 2) ? null : cursor.getBlob(offset + 2));
        entity.setTimestamp(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setDownloadDate(cursor.isNull(offset + 4) ? null : new java.util.Date(cursor.getLong(offset + 4)));
        entity.setArticleOverviewId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Articles entity, long rowId) {
        // Writing the row id back makes the entity's key match its row, which later updates and
        // deletes rely on.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Articles entity) {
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
    
    /** Internal query to resolve the "articlesList" to-many relationship of ArticleOverview. */
    public List<Articles> _queryArticleOverview_ArticlesList(Long articleOverviewId) {
        // The lock guards only the one-time build, so two first calls cannot both build the query.
        synchronized (this) {
            if (articleOverview_ArticlesListQuery == null) {
                QueryBuilder<Articles> queryBuilder = queryBuilder();
                // eq(null) creates placeholder parameter 0, and the real overview id is set on
                // each call.
                queryBuilder.where(Properties.ArticleOverviewId.eq(null));
                articleOverview_ArticlesListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a query instance for the calling thread, so setting the parameter
        // here does not disturb the same query running on another thread.
        Query<Articles> query = articleOverview_ArticlesListQuery.forCurrentThread();
        query.setParameter(0, articleOverviewId);
        // Returns a fresh list on every call, while ArticleOverview keeps the first list it
        // receives.
        return query.list();
    }

}
