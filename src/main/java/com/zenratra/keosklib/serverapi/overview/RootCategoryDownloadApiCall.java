/*
 * Downloads the category tree as a JSON object whose "categories" array holds root categories with
 * nested sub_categories, and builds a CategoryItem tree from it. The raw response is cached under
 * the request URL with no expiry. shouldDownloadData asks for a download only when no row exists.
 * The response handler parses either the fresh body or the cached one and passes the roots to the
 * listener, wrapped in a RootCategoryDownloadResponse.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.CategoryXMLInterface;
import com.zenratra.keosklib.util.Util;

import database.CategoryXML;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RootCategoryDownloadApiCall extends AbstractGenericOverviewApiCall<RootCategoryDownloadApiCall.RootCategoryDownloadResponse> {
    /**
     * Table of cached category responses keyed by the full URL.
     */
    private CategoryXMLInterface mTempCategoryListXML = null;


    public RootCategoryDownloadApiCall(final Context context) {
        super(context);

        final SharedPreferences mSettings = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        final String langPrefs = mSettings.getString("languagePrefs",null);
        if((langPrefs != null) && (!langPrefs.trim().equals(""))) {
            // The device language always goes into _LOCALE_. A German device with the stored value
            // "de,en" gives ?_LOCALE_=de&languages=de,en&remove_empty_categories. Changing either
            // value produces a new cache key.
            setUrlString(Util.getCategoryXmlUrl()+"?_LOCALE_="+ context.getResources().getConfiguration().locale.getLanguage() + "&languages=" + langPrefs + "&remove_empty_categories");
        } else {
            setUrlString(Util.getCategoryXmlUrl()+"?_LOCALE_="+ context.getResources().getConfiguration().locale.getLanguage() + "&remove_empty_categories");
        }

        mTempCategoryListXML = DatabaseManager.getInstance().getDAOFactory().getCategoryXMLDAO(context);
    }

    @Override
    protected void onOverviewApiCallResponseReceived(final String result, final int statusCode) {
        List<CategoryItem> rootCategoriesList = null;
        try {
            if ("".equals(result)) {
                final List<CategoryXML> categoryXMLs = mTempCategoryListXML.select(getUrlString());
                if(categoryXMLs.size() != 0) {
                    rootCategoriesList = parseJSON(new String(categoryXMLs.get(0).getXml()));
                }
            } else {
                rootCategoriesList = parseJSON(result);
                // The cache is written only after the whole tree has parsed.
                insertIntoDatabase(result.getBytes());
            }

            if(getGenericListener() != null) {
                final RootCategoryDownloadResponse response = new RootCategoryDownloadResponse();
                response.setRootCategoriesList(rootCategoriesList);
                getGenericListener().onCallFinished(getUrlString(), response, statusCode);
            }
        } catch (Exception e) {
            e.printStackTrace();

            if(getGenericListener() != null) {
                getGenericListener().onCallAborted(getUrlString(), false, statusCode, e.getLocalizedMessage());
            }
        }
    }

    @Override
    protected boolean shouldDownloadData() {
        boolean result = false;
        List<CategoryXML> categoryXMLs = mTempCategoryListXML.select(getUrlString());
        if(categoryXMLs.size() != 0) {
            // do nothing
        } else {
            result = true;
        }

        return result;
    }

    /**
     * A missing "categories" key, or a non-object entry in it, throws JSONException and aborts the
     * whole call.
     */
    private List<CategoryItem> parseJSON(final String xmlContent) throws JSONException {
        final List<CategoryItem> rootCategoriesList = new ArrayList<CategoryItem>();

        final JSONObject obj = new JSONObject(xmlContent);

        final JSONArray cat = obj.getJSONArray("categories");

        for(int i = 0; i < cat.length(); i++) {
            final JSONObject oi = cat.getJSONObject(i);
            final CategoryItem rootCat = parseCategorie(oi);
            rootCategoriesList.add(rootCat);
        }

        return rootCategoriesList;
    }

    /**
     * Each key is optional. A JSONException, such as a wrong value type, is caught here, so fields
     * set before the failing key stay and later ones are skipped. Each recursive call catches its
     * own errors, so a broken subcategory is added only partly filled and its siblings are still
     * parsed.
     */
    private CategoryItem parseCategorie(final JSONObject obj) {
        final CategoryItem cat = new CategoryItem();


        try {
            if (obj.has("magazine_count")) {
                cat.setMagazineCount(obj.getInt("magazine_count"));
            }
            if(obj.has("category_id")) {
                cat.setCategoryId(obj.getInt("category_id"));
            }
            if(obj.has("name")) {
                cat.setName(obj.getString("name"));
            }
            if(obj.has("parent_categorie_id")) {
                cat.setParentCategorieId(obj.getInt("parent_categorie_id"));
            }
            if(obj.has("sub_categories")) {
                final JSONArray subCat = obj.getJSONArray("sub_categories");

                for (int i = 0; i < subCat.length(); i++) {
                    final JSONObject oi = subCat.getJSONObject(i);
                    cat.addSubcategorie(parseCategorie(oi));
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }

        return cat;
    }

    /**
     * Deletes before inserting so there is one row per URL. No download date is stored, which
     * matches the missing age check.
     */
    private void insertIntoDatabase(final byte[] xmlContent) {
        if(mTempCategoryListXML.select(getUrlString()).size() != 0)
            mTempCategoryListXML.delete(getUrlString());
        mTempCategoryListXML.insert(getUrlString(), xmlContent);
    }


    /**
     * Wrapper handed to the listener. The list is null when no data was available.
     */
    public static class RootCategoryDownloadResponse {
        private List<CategoryItem> rootCategoriesList;

        public List<CategoryItem> getRootCategoriesList() {
            return rootCategoriesList;
        }

        public void setRootCategoriesList(final List<CategoryItem> rootCategoriesList) {
            this.rootCategoriesList = rootCategoriesList;
        }
    }
}
