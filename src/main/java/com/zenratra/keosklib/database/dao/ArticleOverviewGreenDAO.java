/*
 * Stores and reads ArticleOverview rows through greenDAO; each row keeps a JSON byte payload, a
 * timestamp and the date it was written, and links to a list of Articles rows. The DAO is taken
 * from the helper's session at construction. update and getArticles both look the row up by id
 * first, so a missing id leaves the table untouched or yields null.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.ArticleOverviewInterface;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;

import database.ArticleOverview;
import database.ArticleOverviewDao;
import database.Articles;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.Date;
import java.util.List;

public class ArticleOverviewGreenDAO implements ArticleOverviewInterface {

    private final ArticleOverviewDao mArticleOverviewDAO;

    public ArticleOverviewGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mArticleOverviewDAO = databaseHelper.getConnectionGreenDao(context).getArticleOverviewDao();
    }

    @Override
    public long insert(byte[] json, long timestamp) {

        // A null primary key lets greenDAO assign the new row id that insert returns; the download
        // date is set to now.
        ArticleOverview articleOverviewEntity = new ArticleOverview(null, json, timestamp, new Date());
        long articleOverviewId = mArticleOverviewDAO.insert(articleOverviewEntity);
        return articleOverviewId;

    }

    @Override public ArticleOverview select(Long id) {

        List<ArticleOverview> listWithData = null;
        ArticleOverview articleOverview = null;

        // An id of 0 returns null without querying; a null id throws NullPointerException when
        // unboxed for this comparison.
        if (id != 0) {
            listWithData = mArticleOverviewDAO.queryBuilder().where(ArticleOverviewDao.Properties.Id.eq(id)).list();
        }
        if (listWithData != null && listWithData.size() > 0) {
            articleOverview = listWithData.get(0);
        }

        return articleOverview;
    }

    /**
     * Returns null, not an empty list, when no overview row has this id; otherwise the related
     * Articles of that row.
     */
    public List<Articles> getArticles(long articlesId) {

        List<Articles> listWithData = null;
        List<ArticleOverview> articleOverviewList = mArticleOverviewDAO.queryBuilder().where(ArticleOverviewDao.Properties.Id.eq(articlesId)).list();

        if(articleOverviewList.size() > 0) {
            ArticleOverview articleOverview = articleOverviewList.get(0);
            listWithData = articleOverview.getArticlesList();
        }
         return listWithData;
    }


    @Override
    public void update(Long id, byte[] jsonString, long timestamp) {

        ArticleOverview articleOverview = this.select(id);
        /** only an existing entry for that id is updated. */
        if (articleOverview != null) {
            articleOverview.setJson(jsonString);
            articleOverview.setTimestamp(timestamp);
            // Each update also moves the download date to the current time.
            articleOverview.setDownloadDate(new Date());
            mArticleOverviewDAO.update(articleOverview);
        }
    }

    @Override
    public void delete(Long id) {

        /** we create a delete query to delete all matching entries at once without detaching entities. */
        DeleteQuery<ArticleOverview> delete = mArticleOverviewDAO.queryBuilder().where(ArticleOverviewDao.Properties.Id.eq(id)).buildDelete();
        delete.executeDeleteWithoutDetachingEntities();

    }

}
