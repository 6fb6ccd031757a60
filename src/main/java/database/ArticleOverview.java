/*
 * Persistent record of the ARTICLE_OVERVIEW table, holding JSON bytes, a timestamp and a download
 * date, plus the Articles rows that point to it. The DAO attaches a DaoSession when it loads or
 * stores the entity. getArticlesList uses that session to ask ArticlesDao for rows whose
 * articleOverviewId equals this id, then keeps that result.
 */
package database;

import java.util.List;
import database.DaoSession;
import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table ARTICLE_OVERVIEW.
 */
public class ArticleOverview {

    private Long id;
    private byte[] json;
    private Long timestamp;
    private java.util.Date downloadDate;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private List<Articles> articlesList;

    public ArticleOverview() {
    }

    public ArticleOverview(Long id) {
        this.id = id;
    }

    public ArticleOverview(Long id, byte[] json, Long timestamp, java.util.Date downloadDate) {
        this.id = id;
        this.json = json;
        this.timestamp = timestamp;
        this.downloadDate = downloadDate;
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

    public byte[] getJson() {
        return json;
    }

    public void setJson(byte[] json) {
        this.json = json;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public java.util.Date getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(java.util.Date downloadDate) {
        this.downloadDate = downloadDate;
    }

    /** To-many relationship, resolved on first access. Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Articles> getArticlesList() {
        if (articlesList == null) {
            if (daoSession == null) {
                // An entity without a session, for example one built with new and never inserted
                // or loaded, cannot resolve the relation, so a DaoException is thrown.
                throw new DaoException("Entity is detached from DAO context");
            }
            ArticlesDao targetDao = daoSession.getArticlesDao();
            // The query runs outside the lock; if two threads race, the first to assign wins and
            // the other result is dropped. The list is then cached, so articles added later are
            // not seen through this entity.
            List<Articles> articlesListNew = targetDao._queryArticleOverview_ArticlesList(id);
            synchronized (this) {
                if(articlesList == null) {
                    articlesList = articlesListNew;
                }
            }
        }
        return articlesList;
    }

}
