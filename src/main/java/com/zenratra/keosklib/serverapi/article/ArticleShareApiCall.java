package com.zenratra.keosklib.serverapi.article;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.util.Util;

import database.MagListXML;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

/**
 * An api call for the share links of an article.
 */
public class ArticleShareApiCall extends AbstractGenericArticleApiCall<ArticleShareApiCall.ArticleShareItem> {
    /**
     * 10 * 60 * 1000 = 600000 ms. Cached share links older than this are fetched again.
     */
    private static final int CACHE_TIME = 10 * 60 * 1000; // 10 minutes
    /**
     * Share links are cached in the MagListXML table, keyed by the request URL.
     */
    private MagListXMLInterface mTempMagListXML = null;


    public ArticleShareApiCall(Context context, String article_external_id) {
        super(context);
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/articles/" + article_external_id + "/share_links");
        mTempMagListXML = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(getContext());
    }

    /**
     * Checks if the json is needed from the database or it has to be called.
     *
     * @param response json of the share links, empty if the cached json is to be used
     * @param status   Status/Error code
     */
    @Override
    protected void onArticleApiCallResponseReceived(String response, int status) {
        ArticleShareItem articleshareItem = null;
        // The lookup uses the full URL as its key, so the same article always reads the same row.
        List<MagListXML> magListXMLs = mTempMagListXML.select(getUrlString());

        try {
            if ("".equals(response)) { // json will be called from database
                // If no cached row exists, the call is reported as aborted with cancelled=true.
                // Execution then continues, and onCallFinished also fires with a null item, so the
                // listener receives two callbacks.
                if ((magListXMLs != null) && (magListXMLs.size() != 0)) {
                    String asString = new String(magListXMLs.get(0).getXml());
                    articleshareItem = parseJson(asString);  //choose json from the database
                } else {
                    if (getGenericListener() != null) { //this is unlikely to happen
                        getGenericListener().onCallAborted(getUrlString(), true, status, null);
                    }
                }
            } else { //json will be parsed from the API call
                articleshareItem = parseJson(response);
            }

            // Only fresh network data is stored in the cache. Cached data is never written again.
            if (!"".equals(response)) {
                insertIntoDatabase(response.getBytes());
            }

            if (getGenericListener() != null) {
                getGenericListener().onCallFinished(getUrlString(), articleshareItem, status);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (getGenericListener() != null) {
                getGenericListener().onCallAborted(getUrlString(), false, status, e.getLocalizedMessage());
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
            if (getGenericListener() != null) {
                getGenericListener().onCallAborted(getUrlString(), false, status, e.getLocalizedMessage());
            }
        }
    }

    /**
     * checks if the share links or their representation in the database must be called
     *
     * @return boolean, that specifies if the share links or their representation in the database must be called
     */
    @Override
    protected boolean shouldDownloadData() {
        boolean result = false;
        List<MagListXML> magListXMLs = mTempMagListXML.select(getUrlString());
        // Unlike the select in the response handler, this one assumes a non-null list.
        if (magListXMLs.size() == 0) { // true if the share links are not available in the database --> normal call
            result = true;
        } else {// check if cache is too old
            // Only the first row is used. insertIntoDatabase keeps at most one row per URL.
            MagListXML magListXML = magListXMLs.get(0);
            Date magazineDate = magListXML.getDownloadDate();
            Date currentDate = new Date();
            long currentTime = currentDate.getTime();
            if ((currentTime - magazineDate.getTime()) > CACHE_TIME) {  //if true it can downloaded again
                result = true;
            }
        }
        return result;
    }

    /**
     * insert into database
     *
     * @param data json of the share links
     */
    private void insertIntoDatabase(byte[] data) {
        // The old row is deleted before inserting, so each URL keeps a single cache entry with a
        // new download date.
        if (mTempMagListXML.select(getUrlString()).size() != 0) {
            mTempMagListXML.delete(getUrlString());
        }
        // The etag is always 0 because share links carry no timestamp. Freshness rests only on the
        // download date.
        mTempMagListXML.insert(getUrlString(), data, 0L, new Date(System.currentTimeMillis()));
    }

    /**
     * parse the json
     *
     * @param json json of the share links
     * @return the parsed ArticleShareItem
     * @throws JSONException
     */
    private ArticleShareItem parseJson(String json) throws JSONException {
        Gson gson = new Gson();
        return gson.fromJson(json, ArticleShareItem.class);
    }

    /**
     * item for the call
     */
    public class ArticleShareItem implements Serializable {
        private static final long serialVersionUID = 1L;
        String cover_image_url;
        String article_url;

        public String getCoverImageUrl() {
            return cover_image_url;
        }

        public void setCoverImageUrl(String coverImageUrl) {
            this.cover_image_url = coverImageUrl;
        }

        public String getArticleUrl() {
            return article_url;
        }

        public void setArticleUrl(String articleUrl) {
            this.article_url = articleUrl;
        }
    }
}
