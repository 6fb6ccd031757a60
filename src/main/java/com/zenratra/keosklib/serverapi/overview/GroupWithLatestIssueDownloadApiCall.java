/*
 * Fetches the list of groups, each with its latest issues, as a JSON array and keeps the raw
 * response in a local table keyed by the request URL. The constructor builds that URL and reads
 * the optional language filter from shared preferences. shouldDownloadData reports whether the
 * cached copy is missing or older than ten minutes. onOverviewApiCallResponseReceived parses
 * either the fresh body or, when the body is empty, the cached copy, and hands the list to the
 * generic listener. Gson maps each array element onto the nested response classes by field name.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.util.Util;

import database.MagListXML;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An example urlString might look that like follows:
 * http://API-DOMAIN/clientapi/v1/groups/with_latest_issues
 */
public class GroupWithLatestIssueDownloadApiCall extends AbstractGenericOverviewApiCall<List<GroupWithLatestIssueDownloadApiCall.GroupWithLatestIssueResponse>> {
    /**
     * Cache age limit in milliseconds: 1000 * 60 * 10 = 600,000, which is ten minutes.
     */
    private final static int CACHE_LIFETIME = 1000 * 60 * 10;
    /**
     * Table of cached responses, with the full request URL as the key.
     */
    private final MagListXMLInterface mTempMagListXML;

    public GroupWithLatestIssueDownloadApiCall(final Context context) {
        super(context);

        mTempMagListXML = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context);

        String urlString = null;

        // The language filter is added only when the stored value is present and not blank after
        // trimming.
        final SharedPreferences mSettings = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        final String langPrefs = mSettings.getString("languagePrefs",null);
        if((langPrefs != null) && (!langPrefs.trim().equals(""))) {
            // The query always carries issues_pro_group=3 and remove_empty_groups. The language
            // value is appended without encoding, so a stored "de,en" yields &languages=de,en.
            urlString = Util.getServerUrlBase() + "/clientapi/v1/groups/with_latest_issues?issues_pro_group=3" + "&remove_empty_groups" + "&languages=" + langPrefs;
        } else {
            urlString = Util.getServerUrlBase() + "/clientapi/v1/groups/with_latest_issues?issues_pro_group=3" + "&remove_empty_groups";
        }

        // The URL is also the cache key, so each language setting gets its own cached row.
        setUrlString(urlString);
    }

    @Override
    protected void onOverviewApiCallResponseReceived(String result, int statusCode) {
        List<GroupWithLatestIssueResponse> resultData = null;
        try {
            if ("".equals(result)) {
                final List<MagListXML> magListXMLs = mTempMagListXML.select(getUrlString());
                if (magListXMLs.size() != 0) {
                    resultData = parseJson(new String(magListXMLs.get(0).getXml()));
                } else {
                    resultData = null;
                    if (getGenericListener() != null) {
                        getGenericListener().onCallAborted(getUrlString(), true, statusCode, null);
                    }
                }
            } else {
                resultData = parseJson(result);
                // The cache is written only after parsing succeeds, so a body that fails to parse
                // never replaces the stored copy.
                insertIntoDatabase(result.getBytes());
            }

            if (getGenericListener() != null) {
                // The first argument is the raw result, which is empty when the data came from the
                // cache. The status passed is the mStatusCode field, not the statusCode parameter.
                getGenericListener().onCallFinished(result, resultData, this.mStatusCode);
            }
        } catch (JSONException e) {
            resultData = null;
            e.printStackTrace();

            if (getGenericListener() != null) {
                getGenericListener().onCallAborted(getUrlString(), false, statusCode, e.getLocalizedMessage());
            }
        }
    }

    @Override
    protected boolean shouldDownloadData() {
        final boolean result;
        final List<MagListXML> magListXMLs = mTempMagListXML.select(getUrlString());
        if (magListXMLs.size() == 0) {
            result = true;
        } else {
            final MagListXML magListXML = magListXMLs.get(0);
            final Date downloadDate = magListXML.getDownloadDate();
            final Date currentDate = new Date();

            if ((currentDate.getTime() - downloadDate.getTime()) > CACHE_LIFETIME) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }


    /**
     * Deleting before inserting keeps at most one row per URL. The current time is stored as the
     * download date, which restarts the ten-minute window.
     */
    private void insertIntoDatabase(final byte[] xmlContent) {
        if (mTempMagListXML.select(getUrlString()).size() != 0) {
            mTempMagListXML.delete(getUrlString());
        }
        mTempMagListXML.insert(getUrlString(), xmlContent, 0, new Date(System.currentTimeMillis()));
    }



    /**
     * Expects a top-level JSON array, so an empty array gives an empty list. A body that is not an
     * array, or an element that is not an object, throws JSONException. Each element is turned
     * back into a string and mapped by Gson, so any key without a matching field is ignored.
     */
    private List<GroupWithLatestIssueResponse> parseJson(final String xmlContentString) throws JSONException {
        final Gson gson = new Gson();
        final JSONArray jArray = new JSONArray(xmlContentString);

        final List<GroupWithLatestIssueResponse> response = new ArrayList<GroupWithLatestIssueResponse>();

        for (int i = 0; i < jArray.length(); i++) {
            final JSONObject json_data = jArray.getJSONObject(i);

            response.add(gson.fromJson(json_data.toString(), GroupWithLatestIssueResponse.class));
        }

        return response;
    }

    /**
     * Field names must match the JSON keys exactly, because Gson binds by field name. A key that
     * is absent leaves its field null.
     */
    public static class GroupLatestIssues {
        String magazine_id;
        String magazine_external_id;
        String owner_id;
        String magazine_title;

        String xsmall_cover_img_url;
        String small_cover_img_url;
        String medium_cover_img_url;
        String large_cover_img_url;
        String xlarge_cover_img_url;

        public String getMagazine_id() {
            return magazine_id;
        }

        public void setMagazine_id(String magazine_id) {
            this.magazine_id = magazine_id;
        }

        public String getMagazine_external_id() {
            return magazine_external_id;
        }

        public void setMagazine_external_id(String magazine_external_id) {
            this.magazine_external_id = magazine_external_id;
        }

        public String getOwner_id() {
            return owner_id;
        }

        public void setOwner_id(String owner_id) {
            this.owner_id = owner_id;
        }

        public String getMagazine_title() {
            return magazine_title;
        }

        public void setMagazine_title(String magazine_title) {
            this.magazine_title = magazine_title;
        }

        public String getXsmall_cover_img_url() {
            return xsmall_cover_img_url;
        }

        public void setXsmall_cover_img_url(String xsmall_cover_img_url) {
            this.xsmall_cover_img_url = xsmall_cover_img_url;
        }

        public String getSmall_cover_img_url() {
            return small_cover_img_url;
        }

        public void setSmall_cover_img_url(String small_cover_img_url) {
            this.small_cover_img_url = small_cover_img_url;
        }

        public String getMedium_cover_img_url() {
            return medium_cover_img_url;
        }

        public void setMedium_cover_img_url(String medium_cover_img_url) {
            this.medium_cover_img_url = medium_cover_img_url;
        }

        public String getLarge_cover_img_url() {
            return large_cover_img_url;
        }

        public void setLarge_cover_img_url(String large_cover_img_url) {
            this.large_cover_img_url = large_cover_img_url;
        }

        public String getXlarge_cover_img_url() {
            return xlarge_cover_img_url;
        }

        public void setXlarge_cover_img_url(String xlarge_cover_img_url) {
            this.xlarge_cover_img_url = xlarge_cover_img_url;
        }
    }

    public static class Group {
        String external_id;
        String title;

        public String getExternal_id() {
            return external_id;
        }

        public void setExternal_id(String external_id) {
            this.external_id = external_id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    /**
     * One element of the response array. latest_issues stays null when the key is missing from
     * that element.
     */
    public static class GroupWithLatestIssueResponse {
        Group group;
        List<GroupLatestIssues> latest_issues;

        public Group getGroup() {
            return group;
        }

        public void setGroup(Group group) {
            this.group = group;
        }

        public List<GroupLatestIssues> getLatest_issues() {
            return latest_issues;
        }

        public void setLatest_issues(List<GroupLatestIssues> latest_issues) {
            this.latest_issues = latest_issues;
        }
    }
}
