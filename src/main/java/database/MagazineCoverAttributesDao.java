/*
 * Maps MagazineCoverAttributes objects to the MAGAZINE_COVER_ATTRIBUTES SQLite table for
 * greenDAO's AbstractDao, using the text column MAG_ID as the primary key instead of a numeric id.
 * createTable and dropTable manage the schema. bindValues writes the 25 fields into statement
 * parameters for inserts and updates, and readKey and both readEntity methods rebuild the fields
 * from a cursor. Properties, the CREATE TABLE column list, the bind indexes and the cursor offsets
 * all rely on one ordering, where property ordinal n is parameter n+1 and cursor column offset+n.
 * Booleans are stored as INTEGER 0 or 1, and every column except MAG_ID may be NULL.
 */
package database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import database.MagazineCoverAttributes;

/** 
 * DAO for table MAGAZINE_COVER_ATTRIBUTES.
*/
public class MagazineCoverAttributesDao extends AbstractDao<MagazineCoverAttributes, String> {

    /**
     * Name of the table created and dropped below, though the SQL there writes the name out again
     * instead of using this constant.
     */
    public static final String TABLENAME = "MAGAZINE_COVER_ATTRIBUTES";

    /**
     * Properties of entity MagazineCoverAttributes.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals run from 0 to 24 in the same order as the CREATE TABLE columns; only MagID has
         * the primary-key flag set, at ordinal 10.
         */
        public final static Property Audio = new Property(0, Integer.class, "audio", false, "AUDIO");
        public final static Property Bytes = new Property(1, Integer.class, "bytes", false, "BYTES");
        public final static Property Details = new Property(2, String.class, "details", false, "DETAILS");
        public final static Property Downloads = new Property(3, Integer.class, "downloads", false, "DOWNLOADS");
        public final static Property Galleries = new Property(4, Integer.class, "galleries", false, "GALLERIES");
        public final static Property GroupID = new Property(5, Integer.class, "groupID", false, "GROUP_ID");
        public final static Property HasEarlierIssues = new Property(6, Boolean.class, "hasEarlierIssues", false, "HAS_EARLIER_ISSUES");
        public final static Property HasIndex = new Property(7, Boolean.class, "hasIndex", false, "HAS_INDEX");
        public final static Property ForSale = new Property(8, Boolean.class, "forSale", false, "FOR_SALE");
        public final static Property Links = new Property(9, Integer.class, "links", false, "LINKS");
        /**
         * The key sits in the middle of the column list, so key lookups read cursor column offset
         * + 10 rather than the first column.
         */
        public final static Property MagID = new Property(10, String.class, "magID", true, "MAG_ID");
        public final static Property OwnerID = new Property(11, Integer.class, "ownerID", false, "OWNER_ID");
        public final static Property Pages = new Property(12, Integer.class, "pages", false, "PAGES");
        public final static Property PublishTimestamp = new Property(13, Long.class, "publishTimestamp", false, "PUBLISH_TIMESTAMP");
        public final static Property Title = new Property(14, String.class, "title", false, "TITLE");
        public final static Property Videos = new Property(15, Integer.class, "videos", false, "VIDEOS");
        public final static Property XsmallCoverUrl = new Property(16, String.class, "xsmallCoverUrl", false, "XSMALL_COVER_URL");
        public final static Property SmallCoverUrl = new Property(17, String.class, "smallCoverUrl", false, "SMALL_COVER_URL");
        public final static Property MediumCoverUrl = new Property(18, String.class, "mediumCoverUrl", false, "MEDIUM_COVER_URL");
        public final static Property LargeCoverUrl = new Property(19, String.class, "largeCoverUrl", false, "LARGE_COVER_URL");
        public final static Property XlargeCoverUrl = new Property(20, String.class, "xlargeCoverUrl", false, "XLARGE_COVER_URL");
        public final static Property MagExtID = new Property(21, String.class, "magExtID", false, "MAG_EXT_ID");
        public final static Property GroupExternalId = new Property(22, String.class, "groupExternalId", false, "GROUP_EXTERNAL_ID");
        public final static Property HasArticles = new Property(23, Boolean.class, "hasArticles", false, "HAS_ARTICLES");
        public final static Property ArticleCount = new Property(24, Integer.class, "articleCount", false, "ARTICLE_COUNT");
    };


    /**
     * Constructor without a session; this DAO keeps no session reference of its own and attaches
     * nothing to its entities.
     */
    public MagazineCoverAttributesDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Session-aware constructor; the session is passed only to the base class.
     */
    public MagazineCoverAttributesDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Passing true yields CREATE TABLE IF NOT EXISTS, so repeated creation does nothing; false
        // makes creation fail if the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Columns are listed in ordinal order with single-quoted names. MAG_ID is TEXT PRIMARY KEY
        // NOT NULL, which in SQLite does not alias the rowid, so each row's key must come from the
        // entity. The Boolean fields use INTEGER columns holding 1 or 0, and reordering any column
        // breaks every offset used by readEntity.
        db.execSQL("CREATE TABLE " + constraint + "'MAGAZINE_COVER_ATTRIBUTES' (" + //
                "'AUDIO' INTEGER," + // 0: audio
                "'BYTES' INTEGER," + // 1: bytes
                "'DETAILS' TEXT," + // 2: details
                "'DOWNLOADS' INTEGER," + // 3: downloads
                "'GALLERIES' INTEGER," + // 4: galleries
                "'GROUP_ID' INTEGER," + // 5: groupID
                "'HAS_EARLIER_ISSUES' INTEGER," + // 6: hasEarlierIssues
                "'HAS_INDEX' INTEGER," + // 7: hasIndex
                "'FOR_SALE' INTEGER," + // 8: forSale
                "'LINKS' INTEGER," + // 9: links
                "'MAG_ID' TEXT PRIMARY KEY NOT NULL ," + // 10: magID
                "'OWNER_ID' INTEGER," + // 11: ownerID
                "'PAGES' INTEGER," + // 12: pages
                "'PUBLISH_TIMESTAMP' INTEGER," + // 13: publishTimestamp
                "'TITLE' TEXT," + // 14: title
                "'VIDEOS' INTEGER," + // 15: videos
                "'XSMALL_COVER_URL' TEXT," + // 16: xsmallCoverUrl
                "'SMALL_COVER_URL' TEXT," + // 17: smallCoverUrl
                "'MEDIUM_COVER_URL' TEXT," + // 18: mediumCoverUrl
                "'LARGE_COVER_URL' TEXT," + // 19: largeCoverUrl
                "'XLARGE_COVER_URL' TEXT," + // 20: xlargeCoverUrl
                "'MAG_EXT_ID' TEXT," + // 21: magExtID
                "'GROUP_EXTERNAL_ID' TEXT," + // 22: groupExternalId
                "'HAS_ARTICLES' INTEGER," + // 23: hasArticles
                "'ARTICLE_COUNT' INTEGER);"); // 24: articleCount
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true a missing table is ignored; with false, dropping a missing table
        // raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MAGAZINE_COVER_ATTRIBUTES'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MagazineCoverAttributes entity) {
        // Clearing first means each null field left unbound below is written as SQL NULL instead
        // of a value from a previous entity bound to the same statement.
        stmt.clearBindings();
 
        // Integer fields are widened to long for bindLong; a null Integer is skipped, so its
        // column stays NULL.
        Integer audio = entity.getAudio();
        if (audio != null) {
            stmt.bindLong(1, audio);
        }
 
        Integer bytes = entity.getBytes();
        if (bytes != null) {
            stmt.bindLong(2, bytes);
        }
 
        // Strings bind with bindString; an empty string is still bound and stays distinct from
        // NULL.
        String details = entity.getDetails();
        if (details != null) {
            stmt.bindString(3, details);
        }
 
        Integer downloads = entity.getDownloads();
        if (downloads != null) {
            stmt.bindLong(4, downloads);
        }
 
        Integer galleries = entity.getGalleries();
        if (galleries != null) {
            stmt.bindLong(5, galleries);
        }
 
        Integer groupID = entity.getGroupID();
        if (groupID != null) {
            stmt.bindLong(6, groupID);
        }
 
        Boolean hasEarlierIssues = entity.getHasEarlierIssues();
        if (hasEarlierIssues != null) {
            // True binds 1 and false binds 0; readEntity maps any nonzero value back to true, so
            // the pair round-trips.
            stmt.bindLong(7, hasEarlierIssues ? 1l: 0l);
        }
 
        Boolean hasIndex = entity.getHasIndex();
        if (hasIndex != null) {
            stmt.bindLong(8, hasIndex ? 1l: 0l);
        }
 
        Boolean forSale = entity.getForSale();
        if (forSale != null) {
            stmt.bindLong(9, forSale ? 1l: 0l);
        }
 
        Integer links = entity.getLinks();
        if (links != null) {
            stmt.bindLong(10, links);
        }
 
        String magID = entity.getMagID();
        if (magID != null) {
            // A null magID leaves parameter 11 unbound, so an insert hits the NOT NULL constraint
            // on the key column.
            stmt.bindString(11, magID);
        }
 
        Integer ownerID = entity.getOwnerID();
        if (ownerID != null) {
            stmt.bindLong(12, ownerID);
        }
 
        Integer pages = entity.getPages();
        if (pages != null) {
            stmt.bindLong(13, pages);
        }
 
        Long publishTimestamp = entity.getPublishTimestamp();
        if (publishTimestamp != null) {
            // publishTimestamp is a Long and binds without widening, unlike the Integer fields
            // above.
            stmt.bindLong(14, publishTimestamp);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(15, title);
        }
 
        Integer videos = entity.getVideos();
        if (videos != null) {
            stmt.bindLong(16, videos);
        }
 
        String xsmallCoverUrl = entity.getXsmallCoverUrl();
        if (xsmallCoverUrl != null) {
            // The five cover URL fields bind at parameters 17 to 21, from xsmall up to xlarge.
            stmt.bindString(17, xsmallCoverUrl);
        }
 
        String smallCoverUrl = entity.getSmallCoverUrl();
        if (smallCoverUrl != null) {
            stmt.bindString(18, smallCoverUrl);
        }
 
        String mediumCoverUrl = entity.getMediumCoverUrl();
        if (mediumCoverUrl != null) {
            stmt.bindString(19, mediumCoverUrl);
        }
 
        String largeCoverUrl = entity.getLargeCoverUrl();
        if (largeCoverUrl != null) {
            stmt.bindString(20, largeCoverUrl);
        }
 
        String xlargeCoverUrl = entity.getXlargeCoverUrl();
        if (xlargeCoverUrl != null) {
            stmt.bindString(21, xlargeCoverUrl);
        }
 
        String magExtID = entity.getMagExtID();
        if (magExtID != null) {
            stmt.bindString(22, magExtID);
        }
 
        String groupExternalId = entity.getGroupExternalId();
        if (groupExternalId != null) {
            stmt.bindString(23, groupExternalId);
        }
 
        Boolean hasArticles = entity.getHasArticles();
        if (hasArticles != null) {
            // hasArticles uses the same 1 or 0 encoding, at parameter 24.
            stmt.bindLong(24, hasArticles ? 1l: 0l);
        }
 
        Integer articleCount = entity.getArticleCount();
        if (articleCount != null) {
            // The last property, ordinal 24, binds at parameter 25, one past its ordinal like
            // every other field.
            stmt.bindLong(25, articleCount);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // MAG_ID is the eleventh column, so with offset 0 the key comes from cursor column 10.
        return cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10);
    }    

    /** @inheritdoc */
    @Override
    public MagazineCoverAttributes readEntity(Cursor cursor, int offset) {
        // Builds a new entity through the all-fields constructor in ordinal order, checking isNull
        // first so SQL NULL becomes Java null instead of 0 or false. Boolean columns read 0 as
        // false and any other value as true, so a row with HAS_INDEX 1 and TITLE NULL gives
        // hasIndex true and title null. PUBLISH_TIMESTAMP is the one numeric column read as a
        // long.
        MagazineCoverAttributes entity = new MagazineCoverAttributes( //
            cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0), // audio
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // bytes
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // details
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // downloads
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // galleries
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // groupID
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // hasEarlierIssues
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // hasIndex
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // forSale
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // links
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // magID
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // ownerID
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // pages
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // publishTimestamp
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // title
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // videos
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // xsmallCoverUrl
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // smallCoverUrl
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // mediumCoverUrl
            cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19), // largeCoverUrl
            cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20), // xlargeCoverUrl
            cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21), // magExtID
            cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22), // groupExternalId
            cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0, // hasArticles
            cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24) // articleCount
        );
        // The cursor is not moved here; the caller must position it on the row before calling.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MagazineCoverAttributes entity, int offset) {
        // Overwrites every field of an existing entity from the cursor, including magID, so the
        // entity's key follows the row being read.
        entity.setAudio(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setBytes(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setDetails(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDownloads(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setGalleries(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setGroupID(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        // Follows the same rule of 0 as false and nonzero as true as the constructor path, so both
        // readEntity forms give identical results for a row.
        entity.setHasEarlierIssues(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setHasIndex(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setForSale(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setLinks(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setMagID(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setOwnerID(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setPages(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        // Read as a long to keep the full range that the Long field and the INTEGER column allow.
        entity.setPublishTimestamp(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setTitle(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setVideos(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setXsmallCoverUrl(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setSmallCoverUrl(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setMediumCoverUrl(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setLargeCoverUrl(cursor.isNull(offset + 19) ? null : cursor.getString(offset + 19));
        entity.setXlargeCoverUrl(cursor.isNull(offset + 20) ? null : cursor.getString(offset + 20));
        entity.setMagExtID(cursor.isNull(offset + 21) ? null : cursor.getString(offset + 21));
        entity.setGroupExternalId(cursor.isNull(offset + 22) ? null : cursor.getString(offset + 22));
        entity.setHasArticles(cursor.isNull(offset + 23) ? null : cursor.getShort(offset + 23) != 0);
        // As with every field above, a NULL ARTICLE_COUNT sets the field to null and replaces any
        // value the entity held before.
        entity.setArticleCount(cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(MagazineCoverAttributes entity, long rowId) {
        // The rowId SQLite assigns is not the key here, so it is ignored and the entity's own
        // magID is returned unchanged.
        return entity.getMagID();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(MagazineCoverAttributes entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getMagID();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True allows existing rows to be updated through the DAO, matched by their MAG_ID key.
        return true;
    }
    
}
