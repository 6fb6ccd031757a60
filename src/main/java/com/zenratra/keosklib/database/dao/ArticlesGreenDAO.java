/*
 * Persists Articles rows, each holding an external id, a JSON payload, a timestamp, a download
 * date and the id of its parent ArticleOverview row. Rows are found, updated and deleted by
 * external id, while deleteAll removes the rows of one overview.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.ArticlesInterface;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;

import database.Articles;
import database.ArticlesDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.Date;
import java.util.List;

public class ArticlesGreenDAO implements ArticlesInterface {

    private final ArticlesDao mArticlesDAO;

    public ArticlesGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mArticlesDAO = databaseHelper.getConnectionGreenDao(context).getArticlesDao();
    }

    @Override
    public long insert(Long articleOverviewId, String externalId, byte[] json, long timestamp) {

        // A null primary key lets greenDAO assign the id that insert returns; the download date is
        // set to now.
        Articles articleOverviewEntity = new Articles(null, externalId, json, timestamp, new Date(), articleOverviewId);
        return mArticlesDAO.insert(articleOverviewEntity);
    }

    @Override public void update(String externalId, byte[] json, long timestamp) {

        // select returns the first row with this external id, so if several share it only that one
        // is updated.
        Articles article = this.select(externalId);
        /** only an existing entry for that id is updated. */
        if (article != null) {
            article.setExternalId(externalId);
            article.setJson(json);
            article.setTimestamp(timestamp);
            article.setDownloadDate(new Date());
            mArticlesDAO.update(article);
        }
    }

    @Override
    public Articles select(String externalId) {

        List<Articles> listWithData = null;
        Articles articles = null;

        // A null external id returns null without querying.
        if (externalId != null) {
            listWithData = mArticlesDAO.queryBuilder().where(ArticlesDao.Properties.ExternalId.eq(externalId)).list();
        }
        if (listWithData != null && listWithData.size() > 0) {
            articles = listWithData.get(0);
        }
        return articles;
    }

    @Override
    public void delete(String externalId) {

            DeleteQuery<Articles> delete = mArticlesDAO.queryBuilder().where(ArticlesDao.Properties.ExternalId.eq(externalId)).buildDelete();
            delete.executeDeleteWithoutDetachingEntities();
    }

    @Override
    public void deleteAll(long articleOverviewId) {

        // Matches on the parent overview id, so articles of other overviews stay.
        DeleteQuery<Articles> delete = mArticlesDAO.queryBuilder().where(ArticlesDao.Properties.ArticleOverviewId.eq(articleOverviewId)).buildDelete();
        delete.executeDeleteWithoutDetachingEntities();
    }

}
