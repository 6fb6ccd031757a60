package com.zenratra.keosklib.serverapi.article;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.ArticlesInterface;
import com.zenratra.keosklib.util.Util;

import database.Articles;

import java.util.Date;

import org.json.JSONException;

/**
 * An api call for the content of a single article.
 */
public class ArticleContentApiCall extends AbstractGenericArticleApiCall<ArticleContentApiCall.ArticleContentResponse> {
    /**
     * 10 * 60 * 1000 = 600000 ms. A cached article older than this is fetched again.
     */
    private static final int CACHE_TIME = 10 * 60 * 1000; // 10 minutes

    private ArticlesInterface mArticlesGreenDAO;
    private String mMagazineId;
    private String mExternalId;


    public ArticleContentApiCall(Context context, String magazine_external_id, String article_external_id) {
        super(context);
        mExternalId = article_external_id;
        mMagazineId = magazine_external_id;
        // The query flags have no values. The article id is appended to the path without encoding.
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/articles/" + article_external_id + "?use_inline_formatting&teaser_as_items");
        mArticlesGreenDAO = DatabaseManager.getInstance().getDAOFactory().getArticlesDAO(context);
    }

    /**
     * inserts the article into the database
     *
     * @param data  article json
     * @param articleEtag  last update timestamp of the article
     */
    private void insertIntoDatabase(byte[] data, long articleEtag) {
        DatabaseFacade.insertOrUpdateArticles(getContext(), mMagazineId, mExternalId , data, articleEtag);
    }

    /**
     * parses the json-file to an ArticleContent object
     *
     * @param json json file of the article
     * @return the parsed ArticleContent object
     * @throws JSONException
     */
    private ArticleContent parseJson(String json) throws JSONException {
        Gson gson = new Gson();
        ArticleContent articleContent;
        try {
            articleContent = gson.fromJson(json, ArticleContent.class);
        } catch (JsonParseException e) {
            throw new JSONException(e.getMessage());
        }
        return articleContent;
    }

    /**
     * Takes the article from the database or from the api response.
     *
     * @param response json of the article, empty if the cached article is to be used
     * @param status   Status/Error code
     */
    @Override
    protected void onArticleApiCallResponseReceived(String response, int status) {
        ArticleContent articleContent = null;
        // The database row is read before the response is checked, so the cached JSON is available
        // when the body is empty.
        Articles articles = mArticlesGreenDAO.select(mExternalId);
        try {
            // An empty response means shouldDownloadData chose the cache and no request was made.
            if ("".equals(response)) {// if true there is a reference to the database
                // If the row has disappeared since the check, articleContent stays null, and
                // onCallFinished still runs with null content.
                if (articles != null) {
                    String asString = new String(articles.getJson());
                    articleContent = parseJson(asString);
                }

            } else { //if false the API was called
                articleContent = parseJson(response);
            }

            // Only responses from the network are written back to the cache, which also resets the
            // download date used for the expiry check.
            if (!"".equals(response)) {
                // articleContent comes from parsing this same response. If Gson returns null for
                // that response, this line throws.
                insertIntoDatabase(response.getBytes(), articleContent.getLastUpdateTimestamp());
            }
            if (getGenericListener() != null) {
                ArticleContentResponse content = new ArticleContentResponse();
                content.setArticleContent(articleContent);
                getGenericListener().onCallFinished(getUrlString(), content, status);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            if (getGenericListener() != null) {
                getGenericListener().onCallAborted(getUrlString(), false, status, e.getLocalizedMessage());
            }
        }
    }

    /**
     * checks if the normal article or its representation in the database must be called
     *
     * @return boolean, that specifies if the normal article or its representation in the database must be called
     */
    @Override
    protected boolean shouldDownloadData() {
        boolean result = false;

        // Returns true to fetch from the server and false to use the cached copy.
        Articles articles = mArticlesGreenDAO.select(mExternalId);

        if (articles == null) {  //  true, if the article is not available in the database--> normal call
            result = true;
        } else {
            // check if the cached article does not match the purchase state
            try {
                String asString = new String(articles.getJson());
                ArticleContent selectedContent = parseJson(asString);
                // Free articles skip the purchase check, because their access type does not depend
                // on purchase.
                if (!selectedContent.isIsFree()) {
                    // A teaser that is cached after the magazine has been purchased, or a full
                    // article cached without a purchase, has to be fetched again so the content
                    // matches what the user owns.
                    if ((selectedContent.getAccessType() == ArticleSummary.AccessType.TEASER) && (DatabaseFacade.wasMagazinePurchased(null, getContext(), mMagazineId))) {
                        result = true;
                    } else if ((selectedContent.getAccessType() == ArticleSummary.AccessType.FULL) && (!DatabaseFacade.wasMagazinePurchased(null, getContext(), mMagazineId))) {
                        result = true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Age is only checked when the purchase state did not already require a fetch. A JSON
            // error also falls through to this check.
            if (!result) { //check if article was downloaded too long ago
                Date magazineDate = articles.getDownloadDate();
                Date currentDate = new Date();
                long currentTime = currentDate.getTime();
                if ((currentTime - magazineDate.getTime()) > CACHE_TIME) {  //if true it can downloaded again
                    result = true;
                }
            }
        }
        return result;

    }

    /**
     * item for the call
     */
    public static class ArticleContentResponse {
        private ArticleContent articleContent;

        public ArticleContent getArticleContent() {
            return articleContent;
        }

        public void setArticleContent(ArticleContent articleContent) {
            this.articleContent = articleContent;
        }
    }
}
