package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import database.MagListXML;
import database.Purchase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Download the list of publication covers from the server
 */
public class CoverDownloadApiCall extends AbstractGenericOverviewApiCall<CoverDownloadApiCall.CoverDownloadResponse> {
    /**
     * Ten-minute cache, in milliseconds.
     */
    private static final int CACHE_LIFETIME = 600000;
    private static final String LOG_TAG = CoverDownloadApiCall.class.getSimpleName();
    Context mContext;
    private MagListXMLInterface mTempMagListXML = null;
    private boolean mIsShowroomCall = false;

    public CoverDownloadApiCall(Context context, int category, int pageStart, int pageLength) {
        super(context);
        mContext = context;
        setUrlString(Util.getCoverJSONUrl(context, category, pageStart, pageLength));
        mTempMagListXML = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context);
    }

    public CoverDownloadApiCall(Context context, String url) {
        super(context);
        mContext = context;
        setUrlString(url);
        mTempMagListXML = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context);
    }

    public void setIsShowroomCall(boolean isShowroomCall) {
        mIsShowroomCall = isShowroomCall;
    }

    @Override
    protected void onOverviewApiCallResponseReceived(String result, int statusCode) {
        CoverItemList coverItemList = null;
        try {
            // An empty result falls back to the cached JSON for this URL. With no cache, the
            // call fails once and the listener receives no onCallFinished.
            if ("".equals(result)) {
                List<MagListXML> magListXMLs = mTempMagListXML.select(getUrlString());
                if (magListXMLs.size() != 0) {
                    coverItemList = parseJSON(new String((magListXMLs.get(0).getXml())));
                } else {
                    if (getGenericListener() != null) {
                        getGenericListener().onCallAborted(getUrlString(), false, statusCode, null);
                    }
                    return;
                }
            } else {
                coverItemList = parseJSON(result);
                // Caching happens only after parsing succeeds.
                insertIntoDatabase(result.getBytes());
            }
            if (getGenericListener() != null) {
                CoverDownloadResponse response = new CoverDownloadResponse();
                if (coverItemList != null) {
                    // Mark purchased and free issues as not for sale
                    setPurchasedCovers(coverItemList);
                    // The order only adds not-for-sale marks: purchases first, then the all-free
                    // provider, then showroom. No step sets an item back to for sale.
                    modifiyCovers(coverItemList);
                    // Showroom calls show every issue as free, whatever the provider or purchases.
                    if (mIsShowroomCall) {
                        convertToFreeMagazines(coverItemList);
                    }
                }
                response.setCoverItemList(coverItemList);
                getGenericListener().onCallFinished(getUrlString(), response, statusCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (getGenericListener() != null) {
                getGenericListener().onCallAborted(getUrlString(), false, statusCode, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Every array element must be a JSON object, otherwise the whole parse fails with
     * JSONException.
     */
    public CoverItemList parseJSON(String json) throws JSONException {
        Gson gson = new Gson();
        JSONArray jsonArray = new JSONArray(json);
        List<CoverItem> coverItems = new ArrayList<CoverItem>();
        for (int i = 0; i < jsonArray.length(); i++) {
            coverItems.add(gson.fromJson(jsonArray.getJSONObject(i).toString(), CoverItem.class));
        }
        CoverItemList coverItemList = new CoverItemList(coverItems);
        return coverItemList;
    }

    /**
     * Downloads when nothing is cached or the cache is older than 10 minutes.
     */
    @Override
    protected boolean shouldDownloadData() {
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
        // Keeps a single cache row per URL.
        if (mTempMagListXML.select(getUrlString()).size() != 0) {
            mTempMagListXML.delete(getUrlString());
        }
        mTempMagListXML.insert(getUrlString(), xmlContent, 0L, new Date(System.currentTimeMillis()));
    }

    /**
     * @param coverItemList a list of issue
     * @return a list of free issues
     */
    private CoverItemList getFreeMagazines(CoverItemList coverItemList) {
        List<CoverItem> allCovers = coverItemList.getCoverItems();
        List<CoverItem> freeCovers = new ArrayList<>();
        int size = allCovers.size();
        for (int i = 0; i < size; i++) {
            CoverItem coverItem = allCovers.get(i);
            if (!coverItem.isForSale()) {
                freeCovers.add(coverItem);
            }
        }
        return new CoverItemList(freeCovers);
    }

    /**
     * Marks all issues of the list as not for sale
     *
     * @param coverItemList List of issues
     * @return a list of free issues
     */
    private CoverItemList convertToFreeMagazines(CoverItemList coverItemList) {
        List<CoverItem> allCovers = coverItemList.getCoverItems();
        int size = allCovers.size();
        for (int i = 0; i < size; i++) {
            CoverItem coverItem = allCovers.get(i);
            coverItem.setForSale(false);
        }
        return coverItemList;
    }

    /**
     * If the app uses the ALL_FREE payment provider, all issues are free
     *
     * @param coverItemList List of issues
     * @return a list of response-data
     */
    private CoverItemList modifiyCovers(CoverItemList coverItemList) {
        // Any provider other than ALL_FREE leaves the list unchanged.
        switch (AppConfig.getInstance().getPaymentProvider()) {
            case ALL_FREE:
                coverItemList = convertToFreeMagazines(coverItemList);
                break;
            default:
                break;
        }
        return coverItemList;
    }

    /**
     * Get purchases done by the user, stored in a local DB
     *
     * @param coverItemList list of all issues
     */
    private void setPurchasedCovers(CoverItemList coverItemList) {
        // Database errors are only logged. The covers then keep the for-sale state the server gave
        // them.
        DatabaseFacade.DatabaseResponse response = new DatabaseFacade.DatabaseResponse();
        List<Purchase> purchases = DatabaseFacade.getPurchases(response, mContext);
        // If there was an issue to access the database, log it
        if (response.status == DatabaseFacade.Status.SUCCESS) {
            // If there are purchased publications, mark their covers as not for sale
            if (purchases != null && coverItemList != null) {
                List<CoverItem> coverItemsList = coverItemList.getCoverItems();
                for (Purchase purchase : purchases) {
                    for (CoverItem coverItem : coverItemsList) {
                        // Matching compares magazine IDs with equals and skips null IDs on either
                        // side. Every purchase is checked against every cover.
                        if (coverItem.getMagId() != null &&
                                purchase.getMagID() != null && coverItem.getMagId().equals(purchase.getMagID())) {
                            coverItem.setForSale(false);
                        }
                    }
                }
            }
        } else {
            Log.i(LOG_TAG, response.message);
        }
    }

    public static class CoverDownloadResponse {
        private CoverItemList coverItemList;

        public CoverItemList getCoverItemList() {
            return coverItemList;
        }

        public void setCoverItemList(CoverItemList coverItemList) {
            this.coverItemList = coverItemList;
        }
    }
}
