/*
 * Fetches a single count as plain integer text and stores it in shared preferences under the type
 * string. The value is not passed to a listener. The type picks one of two endpoints: the branded
 * list size, with an optional language filter, or the showroom list size for a customer and key.
 * The last value is kept as a serialized int in a table keyed by URL, and shouldDownloadData
 * treats it as fresh for ten minutes.
 */
package com.zenratra.keosklib.serverapi.overview;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.util.Util;

import database.MagListXML;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MagazineListSizeApiCall extends AbstractGenericOverviewApiCall<Integer> {
    private static final int CACHE_LIFETIME = 1000 * 60 * 10;
    private MagListXMLInterface mTempMagListXML = null;
    /**
     * Editor for the same preferences file that holds the language setting. Counts are written
     * through it under mType.
     */
    private SharedPreferences.Editor mEditor;
    /**
     * The type string used as the preferences key, such as "magazineListSize".
     */
    private String mType;

    /**
     * For any type other than the two handled ones, the constructor returns before setting the
     * URL, editor, type or table, so those fields stay null.
     */
    public MagazineListSizeApiCall(final Context context, String type, String customer, String key) {

        super(context);

        {
            final String urlString;
            // Types are compared by value; an unknown type falls through to the early return.
            if("magazineListSize".equals(type))
            {
                final SharedPreferences mSettings = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
                final String langPrefs = mSettings.getString("languagePrefs",null);
                // A missing or blank language value leaves the languages parameter off.
                if((langPrefs != null) && (!langPrefs.trim().equals(""))) {
                    urlString = Util.getServerUrlBase() + "/clientapi/v1/magazines/branded_app/list_size?languages=" + langPrefs;
                } else {
                    urlString = Util.getServerUrlBase() + "/clientapi/v1/magazines/branded_app/list_size";
                }
            }
            else if("showroomMagazineListSize".equals(type))
            {
                // Customer and key are inserted without encoding, so "c1" and "k1" give
                // ?customer=c1&key=k1.
                urlString  = String.format(Locale.US, Util.getServerUrlBase()+
                    "/clientapi/v1/groups/showroom/magazines/list_size?customer=%s&key=%s", customer, key);
            }
            else
                return;

            setUrlString(urlString);
        }
        SharedPreferences mSettings = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        mEditor = mSettings.edit();
        mType = type;

        mTempMagListXML = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context);
    }

    @Override
    protected void onOverviewApiCallResponseReceived(final String result, final int statusCode) {
        int resultData;
        try {
            if ("".equals(result)) {
                final List<MagListXML> magListXMLs = mTempMagListXML.select(getUrlString());
                if (magListXMLs.size() != 0) {
                    resultData = bytesToInt(magListXMLs.get(0).getXml());
                } else {
                    resultData = 0;
                }
            } else {
                resultData = Integer.parseInt(result);
                insertIntoDatabase(intToBytes(resultData));
            }
        } catch (Exception e) {
            resultData = -1;
        }

                mEditor.putInt(mType, resultData);

                // commit writes synchronously, so the stored value is visible as soon as the
                // method returns.
                mEditor.commit();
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
     * Keeps one row per URL and stamps it with the current time.
     */
    private void insertIntoDatabase(final byte[] xmlContent) {
        if (mTempMagListXML.select(getUrlString()).size() != 0) {
            mTempMagListXML.delete(getUrlString());
        }
        mTempMagListXML.insert(getUrlString(), xmlContent, 0, new Date(System.currentTimeMillis()));
    }

    /**
     * Writes the int through Java object serialization, so the bytes carry a stream header in
     * front of the value. bytesToInt must read them back the same way, and a plain four-byte form
     * would not be readable there.
     */
    private byte[] intToBytes(final int myInt) throws IOException {
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final ObjectOutput out = new ObjectOutputStream(bos);
        out.writeInt(myInt);
        out.close();
        final byte[] intBytes = bos.toByteArray();
        bos.close();

        return intBytes;
    }

    /**
     * Bytes that are not in that serialized form raise IOException. The caller turns this into -1.
     */
    private int bytesToInt(final byte[] intBytes) throws IOException {
        final ByteArrayInputStream bis = new ByteArrayInputStream(intBytes);
        final ObjectInputStream ois = new ObjectInputStream(bis);
        final int myInt = ois.readInt();
        ois.close();
        return myInt;
    }



}
