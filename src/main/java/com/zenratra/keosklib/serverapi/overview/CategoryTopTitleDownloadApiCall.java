/*
 * Loads the highlighted titles of each sub-category of one category and caches the raw JSON in the
 * local MagListXML store, keyed by the request URL. shouldDownloadData chooses between the network
 * and the cache by the age of the stored entry. onOverviewApiCallResponseReceived then parses
 * either a fresh body, which it caches, or the cached bytes when the body is empty. parseJson
 * keeps only sub-categories with at least one top title, and the result or an abort goes to the
 * generic listener; the nested classes are the Gson shapes of each array element.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.util.Util;

import database.MagListXML;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Call to the server to get the publication highlights of the given category
 */
public class CategoryTopTitleDownloadApiCall extends AbstractGenericOverviewApiCall<List<CategoryTopTitleDownloadApiCall.CategoryTitleResponse>> {

    /**
     * Cache age limit in milliseconds; 600000 ms is ten minutes.
     */
    private static final int CACHE_LIFETIME = 600000;

    /**
     * Store for cached server responses; every lookup, delete and insert here uses getUrlString()
     * as the key.
     */
    private final MagListXMLInterface mTempMagListXML;

    public CategoryTopTitleDownloadApiCall(Context context, int categoryID) {
        super(context);
        mTempMagListXML = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context);
        SharedPreferences myPrefs = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        // The language preference becomes part of the URL, and so of the cache key, so each
        // language setting gets its own cached entry.
        String langPref = myPrefs.getString("languagePrefs", null);
        String mCoverJsonUrl;
        // A null, empty or blank preference leaves out the languages parameter; otherwise the
        // stored value is appended as is, so a stored de gives ...&languages=de.
        if (langPref != null && !langPref.trim().equals("")) {
            mCoverJsonUrl = Util.getServerUrlBase() + "/clientapi/v1/categories/" + categoryID
                    + "/sub_categories_with_titles?titles_pro_category=3&remove_empty_groups"
                    + "&languages=" + langPref;
        } else {
            mCoverJsonUrl = Util.getServerUrlBase() + "/clientapi/v1/categories/" + categoryID
                    + "/sub_categories_with_titles?titles_pro_category=3&remove_empty_groups";
        }
        setUrlString(mCoverJsonUrl);
    }

    @Override
    protected void onOverviewApiCallResponseReceived(String result, int statusCode) {
        List<CategoryTitleResponse> resultData = null;
        try {
            // An empty body is answered from the cached JSON for this URL; with no cached entry,
            // the listener is told the call was aborted.
            if ("".equals(result)) {
                List<MagListXML> magListXMLs = mTempMagListXML.select(getUrlString());
                if (magListXMLs.size() != 0) {
                    resultData = parseJson(new String((magListXMLs.get(0).getXml())));
                } else {
                    if (getGenericListener() != null) {
                        getGenericListener().onCallAborted(getUrlString(), true, statusCode, null);
                    }
                }
            } else {
                // Parsing comes before caching, so a body that is not a JSON array throws before
                // insertIntoDatabase and never replaces the cached entry.
                resultData = parseJson(result);
                insertIntoDatabase(result.getBytes());
            }

            if (getGenericListener() != null) {
                // An empty list after filtering still counts as success; only a null result, when
                // nothing was parsed, ends as an abort with the download_failed text.
                if (resultData != null) {
                    // The URL is passed as in the other branches, and
                    // mStatusCode is used here instead of statusCode. On a cache hit, the result
                    // is the empty string.
                    getGenericListener().onCallFinished(getUrlString(), resultData, mStatusCode);
                } else {
                    getGenericListener().onCallAborted(getUrlString(), true, statusCode, getContext().getString(R.string.download_failed));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (getGenericListener() != null) {
                getGenericListener().onCallAborted(getUrlString(), false, statusCode, e.getLocalizedMessage());
            }
        }
    }

    @Override
    protected boolean shouldDownloadData() {
        // Downloads when no entry is cached or the entry is older than CACHE_LIFETIME: an entry
        // 700000 ms old gives 700000 > 600000 and downloads, while one exactly 600000 ms old is
        // still served from the cache.
        boolean download = false;
        List<MagListXML> magListXMLs = mTempMagListXML.select(getUrlString());
        if (magListXMLs.size() == 0) {
            download = true;
        } else {
            MagListXML magListXML = magListXMLs.get(0);
            Date downloadDate = magListXML.getDownloadDate();
            Date currentDate = new Date();
            if (currentDate.getTime() - downloadDate.getTime() > CACHE_LIFETIME) {
                download = true;
            }
        }
        return download;
    }

    /**
     * Cache the server response, replacing an older entry for the same URL
     *
     * @param xmlContent raw byte content of the server response
     */
    private void insertIntoDatabase(byte[] xmlContent) {
        // An existing row for this URL is deleted before the insert, and the insert stamps the
        // current time, which shouldDownloadData later compares against CACHE_LIFETIME.
        if (mTempMagListXML.select(getUrlString()).size() != 0) {
            mTempMagListXML.delete(getUrlString());
        }
        mTempMagListXML.insert(getUrlString(), xmlContent, 0L, new Date(System.currentTimeMillis()));
    }

    /**
     * Parse the JSON of the server response, keeping only categories with top titles
     *
     * @param json Tbe server response
     * @return List of parsed responses
     * @throws JSONException if the response is no valid JSON array
     */
    private List<CategoryTitleResponse> parseJson(String json) throws JSONException {
        Gson gson = new Gson();
        // org.json splits the array and Gson maps each element by field name; a body that is not
        // an array, or an element that is not an object, throws JSONException.
        JSONArray jsonArray = new JSONArray(json);
        List<CategoryTitleResponse> withTopTitles = new ArrayList<>();
        List<CategoryTitleResponse> parsed = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            parsed.add(gson.fromJson(jsonArray.getJSONObject(i).toString(), CategoryTitleResponse.class));
        }
        // Drops sub-categories with zero top titles. The server order is kept.
        for (int j = 0; j < parsed.size(); j++) {
            if (parsed.get(j).getTopTitles().size() > 0) {
                withTopTitles.add(parsed.get(j));
            }
        }
        return withTopTitles;
    }

    /**
     * One array element, holding the sub-category and its top titles, filled by Gson from the keys
     * sub_category and top_titles.
     */
    public static class CategoryTitleResponse {

        private Subcategory sub_category;
        private List<TopTitles> top_titles;

        public List<TopTitles> getTopTitles() {
            return top_titles;
        }

        public void setTopTitlesList(List<TopTitles> topTitles) {
            this.top_titles = topTitles;
        }

        public Subcategory getSubcategory() {
            return sub_category;
        }

        public void setSubcategory(Subcategory sub_category) {
            this.sub_category = sub_category;
        }
    }

    /**
     * One highlighted publication with its ids, owner and cover image URLs in five sizes; Gson
     * fills each field by its JSON key name, including the package-private magazine_id.
     */
    public static class TopTitles {

        int magazine_id;
        private String magazine_title;
        private String medium_cover_img_url;
        private String magazine_external_id;
        private String xlarge_cover_img_url;
        private String large_cover_img_url;
        private int owner_id;
        private String small_cover_img_url;
        private String xsmall_cover_img_url;

        public String getMagazineTitle() {
            return magazine_title;
        }

        public void setMagazineTitle(String magazineTitle) {
            this.magazine_title = magazineTitle;
        }

        public String getMediumCoverImgUrl() {
            return medium_cover_img_url;
        }

        public void setMediumCoverImgUrl(String mediumCoverImgUrl) {
            this.medium_cover_img_url = mediumCoverImgUrl;
        }

        public String getMagazineExternalId() {
            return magazine_external_id;
        }

        public void setMagazineExternalId(String magazineExternalId) {
            this.magazine_external_id = magazineExternalId;
        }

        public String getXlargeCoverImgUrl() {
            return xlarge_cover_img_url;
        }

        public void setXlargeCoverImgUrl(String xlargeCoverImgUrl) {
            this.xlarge_cover_img_url = xlargeCoverImgUrl;
        }

        public String getLargeCoverImgUrl() {
            return large_cover_img_url;
        }

        public void setLargeCoverImgUrl(String largeCoverImgUrl) {
            this.large_cover_img_url = largeCoverImgUrl;
        }

        public int getOwnerId() {
            return owner_id;
        }

        public void setOwnerId(int ownerId) {
            this.owner_id = ownerId;
        }

        public int getMagazineId() {
            return magazine_id;
        }

        public void setMagazineId(int magazineId) {
            this.magazine_id = magazineId;
        }

        public String getSmallCoverImgUrl() {
            return small_cover_img_url;
        }

        public void setSmallCoverImgUrl(String smallCoverImgUrl) {
            this.small_cover_img_url = smallCoverImgUrl;
        }

        public String getXsmallCoverImgUrl() {
            return xsmall_cover_img_url;
        }

        public void setXsmallCoverImgUrl(String xsmallCoverImgUrl) {
            this.xsmall_cover_img_url = xsmallCoverImgUrl;
        }
    }

    /**
     * Sub-category header as sent by the server: its id, its name and whether it has
     * sub-categories of its own.
     */
    public static class Subcategory {
        private int category_id;
        private boolean has_sub_categories;
        private String name;

        public int getCategoryId() {
            return category_id;
        }

        public void setCategoryId(int categoryId) {
            this.category_id = categoryId;
        }

        public boolean hasSubCategories() {
            return has_sub_categories;
        }

        public void setHasSubCategories(boolean hasSubCategories) {
            this.has_sub_categories = hasSubCategories;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
