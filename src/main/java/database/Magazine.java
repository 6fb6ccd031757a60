/*
 * Holds one MAGAZINE row and lazily resolves its to-one link to an ArticleOverview through
 * articleOverviewID. MagazineDao injects a DaoSession into each attached instance.
 * getArticleOverview uses that session's ArticleOverviewDao to load the target and caches it
 * together with the key it was loaded for, and setArticleOverview sets the object, the foreign key
 * and the cached key in one step.
 */
package database;

import database.DaoSession;
import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table MAGAZINE.
 */
public class Magazine {

    private Long id;
    private Long checksum;
    private Integer groupID;
    private String magID;
    private byte[] xml;
    private Integer ownerID;
    private Integer pageCount;
    /**
     * Primitive long to match the NOT NULL column; a new Magazine holds 0 here until it is set.
     */
    private long articleOverviewID;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private ArticleOverview articleOverview;
    /**
     * Key that articleOverview was last loaded or set for; null means nothing has been resolved
     * yet.
     */
    private Long articleOverview__resolvedKey;


    public Magazine() {
    }

    public Magazine(Long id) {
        this.id = id;
    }

    public Magazine(Long id, Long checksum, Integer groupID, String magID, byte[] xml, Integer ownerID, Integer pageCount, long articleOverviewID) {
        this.id = id;
        this.checksum = checksum;
        this.groupID = groupID;
        this.magID = magID;
        this.xml = xml;
        this.ownerID = ownerID;
        this.pageCount = pageCount;
        this.articleOverviewID = articleOverviewID;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getChecksum() {
        return checksum;
    }

    public void setChecksum(Long checksum) {
        this.checksum = checksum;
    }

    public Integer getGroupID() {
        return groupID;
    }

    public void setGroupID(Integer groupID) {
        this.groupID = groupID;
    }

    public String getMagID() {
        return magID;
    }

    public void setMagID(String magID) {
        this.magID = magID;
    }

    public byte[] getXml() {
        return xml;
    }

    public void setXml(byte[] xml) {
        this.xml = xml;
    }

    public Integer getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(Integer ownerID) {
        this.ownerID = ownerID;
    }

    public Integer getPageCount() {
        return pageCount;
    }

    public void setPageCount(Integer pageCount) {
        this.pageCount = pageCount;
    }

    public long getArticleOverviewID() {
        return articleOverviewID;
    }

    public void setArticleOverviewID(long articleOverviewID) {
        this.articleOverviewID = articleOverviewID;
    }

    /** To-one relationship, resolved on first access. */
    public ArticleOverview getArticleOverview() {
        long __key = this.articleOverviewID;
        // Reloads whenever the foreign key no longer matches the cached key: with a cached key of
        // 5, setArticleOverviewID(7) makes the next call load id 7.
        if (articleOverview__resolvedKey == null || !articleOverview__resolvedKey.equals(__key)) {
            // Throws when no session was injected, which is the case for any instance MagazineDao
            // has not attached.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ArticleOverviewDao targetDao = daoSession.getArticleOverviewDao();
            ArticleOverview articleOverviewNew = targetDao.load(__key);
            // The object and the key it belongs to are assigned together under the entity's lock.
            synchronized (this) {
                articleOverview = articleOverviewNew;
            	articleOverview__resolvedKey = __key;
            }
        }
        return articleOverview;
    }

    public void setArticleOverview(ArticleOverview articleOverview) {
        // Null is refused because articleOverviewID is a non-null foreign key, so the link cannot
        // be cleared through this method.
        if (articleOverview == null) {
            throw new DaoException("To-one property 'articleOverviewID' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.articleOverview = articleOverview;
            articleOverviewID = articleOverview.getId();
            articleOverview__resolvedKey = articleOverviewID;
        }
    }

}
