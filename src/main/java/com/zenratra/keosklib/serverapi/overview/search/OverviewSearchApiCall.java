/*
 * Builds a group search request and turns its JSON array reply into a list of id and title pairs
 * for the generic listener. The constructor picks the URL once. With search text, it builds a
 * server search URL and appends the saved language preference when one is set. With no search
 * text, it uses the caller's URL. When the response arrives, the body is parsed element by element
 * with Gson and passed on, or a parse failure is reported as an abort.
 */
package com.zenratra.keosklib.serverapi.overview.search;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.serverapi.overview.AbstractGenericOverviewApiCall;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class OverviewSearchApiCall extends AbstractGenericOverviewApiCall<List<OverviewSearchApiCall.OverviewSearchResponse>> {

    public OverviewSearchApiCall(Context context, String textToSearch, String urlString) {
        super(context);
        // The language preference comes from private shared preferences. A missing, empty or
        // whitespace-only value leaves out the languages parameter.
        String languagePrefs = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE)
                .getString("languagePrefs", null);
        if(languagePrefs != null && !languagePrefs.trim().equals("")) {
            if (textToSearch != null && !textToSearch.equals("")) {
                /**
                 * call for search results
                 */
                super.setUrlString(Util.getServerUrlBase() + "/clientapi/v1/groups/search?search_term=" + textToSearch + "&languages=" + languagePrefs);
            } else {
                // With no search text, the caller's URL is used unchanged, so urlString must then
                // be a complete request URL.
                setUrlString(urlString);
            }
        }else {
            if (textToSearch != null && !textToSearch.equals("")) {
                /**
                 * call for search results
                 */
                super.setUrlString(Util.getServerUrlBase() + "/clientapi/v1/groups/search?search_term=" + textToSearch);
            } else {
                setUrlString(urlString);
            }
        }
    }

    @Override
    protected void onOverviewApiCallResponseReceived(String result, int statusCode) {
        // This stays null for an empty body, so the listener gets onCallFinished with null data
        // rather than an empty list.
        List<OverviewSearchResponse> responseData = null;
        try {
            if (!"".equals(result)) {
                responseData = parseJson(result);
            }

            if(getGenericListener() != null){
                getGenericListener().onCallFinished(getUrlString(), responseData, statusCode);
            }
        } catch (JSONException e) {
            if(getGenericListener() != null){
                getGenericListener().onCallAborted(getUrlString(), false, statusCode, e.getLocalizedMessage());
            }
        }
    }


    /**
     * Each array element is turned back into a string and mapped by Gson onto the field names. An
     * empty array yields an empty list, and a non-object element throws JSONException.
     */
    private List<OverviewSearchResponse> parseJson(String json) throws JSONException {
        Gson gson = new Gson();
        JSONArray jsonArray = new JSONArray(json);
        List<OverviewSearchResponse> searchResponseObjList = new ArrayList<OverviewSearchResponse>();
        for(int i = 0; i < jsonArray.length(); i++){
            searchResponseObjList.add(gson.fromJson(jsonArray.getJSONObject(i).toString(), OverviewSearchResponse.class));
        }
        return searchResponseObjList;
    }

    public static class OverviewSearchResponse {


        /**
         * The field names match the JSON keys external_id and title, which is how Gson fills them.
         */
        private String external_id;
        private String title;

        public String getExternalId() {
            return external_id;
        }
        public void setExternalId(String externalId) {
            this.external_id = externalId;
        }
        public String getTitle() {
            return title;
        }
        public void setTitle(String title) {
            this.title = title;
        }
    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }
};
