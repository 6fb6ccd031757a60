/*
 * Fetches the languages the server offers, each as an ISO code plus a translated name, and caches
 * the raw JSON array for twelve hours under the request URL. The constructor fixes the URL.
 * shouldDownloadData compares the age of the cached row against the limit. The response handler
 * parses either the fresh body or, when that is empty, the cached copy, and passes the list to the
 * generic listener.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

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
 *
 * An example urlString might look that like follows:
 * http://API-DOMAIN/clientapi/v1/magazines/available_languages
 */
public class MagazineAvailableLanguagesApiCall extends AbstractGenericOverviewApiCall<List<MagazineAvailableLanguagesApiCall.AvailableLanguage>>
{
    /**
     * 1000 * 60 * 60 * 12 = 43,200,000 ms, which is twelve hours.
     */
    private final static int CACHE_LIFETIME = 1000 * 60 * 60 * 12;
    private MagListXMLInterface mTempMagListXML = null;

    public MagazineAvailableLanguagesApiCall(final Context context) {
        super(context);
        mTempMagListXML = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(getContext());

        // The URL has no parameters, so there is a single cache row no matter what the language
        // settings are.
        final String urlString = Util.getServerUrlBase() + "/clientapi/v1/magazines/available_languages";
        setUrlString(urlString);
    }

    @Override
    protected void onOverviewApiCallResponseReceived(final String result, final int statusCode)
    {
        List<AvailableLanguage> resultData = null;
        try {
            if ("".equals(result)) {
                final List<MagListXML> magListXMLs = mTempMagListXML.select(getUrlString());
                if (magListXMLs.size() != 0) {
                    resultData = parseJson(new String(magListXMLs.get(0).getXml()));
                } else {
                    resultData = null;
                }
            } else {
                resultData = parseJson(result);
                // This runs after a successful parse, so malformed input leaves the cached copy in
                // place.
                insertIntoDatabase(result.getBytes());
            }

            if (getGenericListener() != null) {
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
        if(magListXMLs.size() == 0) {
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
     * Replaces any existing row for this URL and stamps it with the current time.
     */
    private void insertIntoDatabase(final byte[] xmlContent) {
        if (mTempMagListXML.select(getUrlString()).size() != 0) {
            mTempMagListXML.delete(getUrlString());
        }
        mTempMagListXML.insert(getUrlString(), xmlContent, 0, new Date(System.currentTimeMillis()));
    }



    /**
     * Expects a JSON array of objects. Each object is mapped by Gson onto AvailableLanguage.
     */
    private List<AvailableLanguage> parseJson(final String xmlContentString) throws JSONException {
        final Gson gson = new Gson();
        final JSONArray jArray = new JSONArray(xmlContentString);

        final List<AvailableLanguage> response = new ArrayList<AvailableLanguage>();

        for (int i = 0; i < jArray.length(); i++) {
            final JSONObject json_data = jArray.getJSONObject(i);

            response.add(gson.fromJson(json_data.toString(), AvailableLanguage.class));
        }

        return response;
    }

    /**
     * Gson fills iso_code and translation by field name, so the JSON key must stay iso_code even
     * though the accessors use other names.
     */
    public static class AvailableLanguage {
        private String iso_code;
        private String translation;

        public String getLanguageIsoCode() {
            return iso_code;
        }

        public void setLanguageIsoCode(final String isoCode) {
            this.iso_code = isoCode;
        }

        public String getTranslation() {
            return translation;
        }

        public void setTranslation(final String translation) {
            this.translation = translation;
        }
    }
}
