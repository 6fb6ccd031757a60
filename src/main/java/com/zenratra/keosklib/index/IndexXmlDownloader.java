/*
 * Downloads and parses a magazine's index XML on top of AbstractXmlDownloader. The constructor
 * fixes the cache age and the POST parameters, including the magazine id as mag_un_id. downloadXml
 * records the URL before delegating, because deserializeFromInputStream later stores the raw XML
 * in the database under a key built from that URL and the mag_un_id parameter. Parsing goes
 * through IndexListWrapper, whose owner and magazine ids are then copied onto every entry.
 */
package com.zenratra.keosklib.index;

import android.content.Context;

import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class IndexXmlDownloader extends AbstractXmlDownloader<IndexItemList> {

    /**
     * 60 * 5 = 300, passed to the superclass as the maximum cache file age.
     */
    private static final int INDEX_XML_MAX_CACHE_FILE_AGE = 60 * 5;
    private final Serializer mXmlSerializer = new Persister();
    private String mUrl;
    private final MagListXMLInterface mMagListXMLInterface;

    public IndexXmlDownloader(File cacheDirectory, Context context, String magId) {

        super(cacheDirectory, INDEX_XML_MAX_CACHE_FILE_AGE, false);

		/*
         * the magazine extern id is sent as a put parameter
		 */
        setPutParamDataType(AbstractGenericAPICall.PutParamDataType.POST);
        getPutParameters().put("mag_un_id", magId);

        getPutParameters().put("vn", "1.4.08");
        getPutParameters().put("d", "2");

        // The DAO that holds the raw XML for later lookups by URL.
        mMagListXMLInterface = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context);
    }

    @Override
    public void downloadXml(String urlString, DataDownloadListener<IndexItemList> downloadListener) {

        // Must be set before the superclass call, because insertIntoDatabase builds its key from
        // it.
        this.mUrl = urlString;

        super.downloadXml(urlString, downloadListener);
    }

    @Override
    protected IndexItemList deserializeFromInputStream(InputStream inputStream) throws Exception {

        byte[] bytes;

        // The whole stream is read into memory so the same bytes can be logged, parsed and stored.
        bytes = Util.readBytes(inputStream);

        InputStream is1 = new ByteArrayInputStream(bytes);

        Log.d(getClass().getSimpleName(),
                "index xml: " + new String(bytes));

        // Parsed with strict set to false, so unknown elements are ignored; if parsing throws,
        // nothing is stored.
        IndexListWrapper mIndexListWrapper = mXmlSerializer.read(IndexListWrapper.class,
                is1, false);

        // insert into table
        insertIntoDatabase(bytes);

        IndexItemList mIndexItemList = mIndexListWrapper.getIndexItemList();

        // Each entry gets the wrapper's owner id and its magazine id as a string, which
        // ListViewAdapter later reads from the first entry.
        for (IndexItem mIndexItem : mIndexItemList.getIndexItemList()) {
            mIndexItem.setOwnerId(mIndexListWrapper.getOwnerId());
            mIndexItem.setMagId(String.valueOf(mIndexListWrapper.getMagId()));
        }
        return mIndexItemList;
    }

    /**
     * Key example: a URL "base" with mag_un_id "42" gives "base42", with no separator; without the
     * parameter the URL alone is the key.
     */
    private void insertIntoDatabase(byte[] xml) {
        String magExtId = null;
        if (getPutParameters() != null) {
            magExtId = getPutParameters().get("mag_un_id");
        }

        String url;

        if (magExtId != null) {
            url = mUrl + magExtId;
        } else {
            url = mUrl;
        }

        // An existing row for the key is deleted before the insert, so each key ends with a single
        // stored copy.
        if (mMagListXMLInterface.select(url).size() != 0) {
            mMagListXMLInterface.delete(url);
            mMagListXMLInterface.insert(url, xml, 0, null);
        } else {
            mMagListXMLInterface.insert(url, xml, 0, null);
        }
    }
}
