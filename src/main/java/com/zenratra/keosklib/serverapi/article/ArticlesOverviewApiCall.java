/*
 * Fetches a magazine's article overview from the server and keeps a local copy to fall back on.
 * shouldDownloadData decides whether a network fetch is needed: it is when there is no magazine
 * row, no stored overview, or the stored one is older than CACHE_TIME.
 * onArticleApiCallResponseReceived makes sure a magazine row exists, parses either the response
 * body or the stored JSON with Gson, and saves each non-empty body with its publish timestamp. The
 * parsed list goes to the generic listener wrapped in ArticlesOverviewResponse. A 404 or a parse
 * failure is reported through onCallAborted instead.
 */
package com.zenratra.keosklib.serverapi.article;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.util.Util;

import database.ArticleOverview;

import java.util.Date;

import org.json.JSONException;

public class ArticlesOverviewApiCall extends AbstractGenericArticleApiCall<ArticlesOverviewApiCall.ArticlesOverviewResponse>
{
    /**
     * Cache lifetime in milliseconds, 1000*60*10 = 600000. An overview downloaded 540000 ms ago is
     * reused, while one downloaded 660000 ms ago triggers a new download.
     */
    private static final long CACHE_TIME = 1000 * 60 * 10; // 10 min

    /**
     * Local key of the magazine row, used for database lookups and storage. It is separate from
     * the external id that goes into the URL path.
     */
    String mMagazineId;

    private MagazineInterface mMagazine;

    public static class ArticlesOverviewResponse
    {
        private ArticleSummaryList mArticleSummaryList;

        public ArticleSummaryList getArticleSummaryList()
        {
            return mArticleSummaryList;
        }

        public void setArticleSummaryList(ArticleSummaryList mArticle)
        {
            this.mArticleSummaryList = mArticle;
        }
    }

    /**
     * external_id only shapes the request URL. magazineId selects the local magazine row that the
     * overview is read from and written to.
     */
    public ArticlesOverviewApiCall(Context context, String external_id, String magazineId)
    {
        super(context);
        mMagazineId = magazineId;
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/magazines/" + external_id + "/articles?include_ads&include_editorial&use_inline_formatting");
        mMagazine = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(context);
    }

    @Override
    protected void onArticleApiCallResponseReceived(String result, int status_code)
    {
        // resource not found
        if (status_code == 404)
        {
            String message = "Resource not found";
            // A 404 ends the call here: no database row is created and nothing cached is read.
            if (getGenericListener() != null)
                getGenericListener().onCallAborted(getUrlString(), false, status_code, message);
        }
        else
        {
            ArticleSummaryList articleSummaryList = null;

            // Creates a placeholder magazine row when none exists, so the select on the next line
            // does not return null. Only the id argument carries data; the rest are zeros and a
            // null.
            if( mMagazine.select(mMagazineId) == null)
            {
                mMagazine.insert(0, 0, mMagazineId, null, 0, 0,0);
            }
            // dbData is null while no overview has ever been stored for this magazine.
            ArticleOverview dbData = mMagazine.select(mMagazineId).getArticleOverview();

            try
            {
                // An empty response means the cached overview is used
                if ("".equals(result))
                {
                    // With an empty body and nothing stored, articleSummaryList stays null, and
                    // the listener receives a response holding a null list.
                    if (dbData != null)
                    {
                        String str = new String(dbData.getJson());
                        articleSummaryList = parseJson(str);
                    }
                }
                else
                {
                    // Parsing must come before storage because the publish timestamp saved with
                    // the body is taken from the parsed list. The raw bytes are stored rather than
                    // the object, so the cached path can parse them again later.
                    articleSummaryList = parseJson(result);
                }

                // Insert or update database
                if (!"".equals(result))
                    insertIntoDatabase(result.getBytes(), articleSummaryList.getPublishTimestamp());

                if (getGenericListener() != null)
                {
                    ArticlesOverviewResponse articlesOverviewResponse = new ArticlesOverviewResponse();
                    articlesOverviewResponse.setArticleSummaryList(articleSummaryList);
                    getGenericListener().onCallFinished(getUrlString(), articlesOverviewResponse, status_code);
                }

            } catch (JSONException e)
            {
                // Reached when parseJson has wrapped a Gson failure. The call is aborted with
                // Gson's message and nothing is written to the database.
                e.printStackTrace();
                if (getGenericListener() != null)
                    getGenericListener().onCallAborted(getUrlString(), false, status_code, e.getLocalizedMessage());
            }
        }
    }

    @Override
    protected boolean shouldDownloadData()
    {
        boolean shouldDownloadData;

        // Returns true when there is no magazine row, no stored overview, or the download date is
        // more than CACHE_TIME old. Because the comparison is a strict >, an age of exactly 600000
        // ms still counts as fresh.
        if (mMagazine.select(mMagazineId) != null)
        {
            ArticleOverview articleOverview = mMagazine.select(mMagazineId).getArticleOverview();
            if (articleOverview == null)
                shouldDownloadData = true;
            else
            {
                Date storedDate = articleOverview.getDownloadDate();
                Date currentDate = new Date();

                if ((currentDate.getTime() - storedDate.getTime()) > CACHE_TIME)
                    shouldDownloadData = true;
                else
                    shouldDownloadData = false;
            }
        }
        else
            shouldDownloadData = true;

        return shouldDownloadData;
    }

    /**
     * Wraps Gson's JsonParseException, which also covers its syntax errors, in a JSONException.
     * This lets the caller handle every parse failure in one catch block. An empty string makes
     * Gson return null rather than throw.
     */
    private ArticleSummaryList parseJson(String result) throws JSONException
    {
        Gson gson = new Gson();
        ArticleSummaryList articleSummaryList;
        try
        {
            articleSummaryList = gson.fromJson(result, ArticleSummaryList.class);
        } catch (JsonParseException e)
        {
            throw new JSONException(e.getMessage());
        }
        return articleSummaryList;
    }

    /**
     * Hands the bytes to DatabaseFacade, keyed by mMagazineId, which inserts the overview or
     * replaces the existing one.
     */
    private void insertIntoDatabase(byte[] result, long publishDate)
    {
        DatabaseFacade.insertOrUpdateArticleOverview(getContext(), mMagazineId, result, publishDate);
    }
}
