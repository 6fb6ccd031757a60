/*
 * Fetches the list of providers that support the print subscription connection and delivers it as
 * MagazineProductExtsub objects. The URL is fixed in the constructor. After the parent's 403
 * handling, a non-empty body is parsed as a JSON array and handed to onCallFinished, or a parse
 * error is reported through onCallAborted.
 */
package com.zenratra.keosklib.serverapi.pak;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 *  API-call to get list of presses, that support the PrintAboConnection.
 *
 *  Returns list with all presses, that provide
 *  {@link com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductExtsub}.
 *
 * Use the method {@link GenericListener#onCallFinished(String, Object, int)}
 * to receive the API-response.
 *
 *
 */
public class PrintAboConnectionListProviders extends AbstractGenericPrintAboConnApiCall<List<MagazineProductsApiCall.MagazineProductExtsub>> {

    public PrintAboConnectionListProviders(Context context) {
        super(context);

        // The constructor takes no request parameters, so every instance requests the same
        // endpoint.
        setUrlString(Util.getServerUrlBase() + "/clientapi/v1/extsubs/app");

    }

    @Override
    protected boolean shouldDownloadData() {
        return true;
    }

    @Override
    protected void onPrintAboConnApiCallResponseReceived(String result, int statusCode) {
        // An empty body triggers neither onCallFinished nor onCallAborted, so a listener waiting
        // for a result gets no callback.
        if (!"".equals(result)) {
            try {
                List<MagazineProductsApiCall.MagazineProductExtsub> data = parseJSON(result);

                if(getGenericListener() != null){
                    getGenericListener().onCallFinished(getUrlString(), data, statusCode);
                }

            } catch (JSONException e) {
                e.printStackTrace();

                // The abort is reported as not cancelled and carries the parser message and the
                // received status.
                if(getGenericListener() != null){
                    getGenericListener().onCallAborted(getUrlString(), false, statusCode, e.getLocalizedMessage());
                }

            }
        }
    }

    /**
     * Parse the JSON-String
     *
     * @param json JSON-String
     * @return {@link com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall.MagazineProductExtsub}
     * @throws JSONException if the JSON-String can't be parsed
     */
    private List<MagazineProductsApiCall.MagazineProductExtsub> parseJSON(String json) throws JSONException {

        // Each element is turned back into a string and mapped by Gson. A body of [] gives an
        // empty list, and a non-object element throws JSONException.
        Gson gson = new Gson();
        JSONArray jsonArray = new JSONArray(json);
        List<MagazineProductsApiCall.MagazineProductExtsub> providerDetailesList =
                new ArrayList<MagazineProductsApiCall.MagazineProductExtsub>();

        for (int i = 0; i < jsonArray.length(); i++) {
            providerDetailesList.add(gson.fromJson
                    (jsonArray.getJSONObject(i).toString(),
                            MagazineProductsApiCall.MagazineProductExtsub.class));
        }

        return providerDetailesList;
    }

}
