/*
 * Loads magazine text XML cached in the database under a URL key and deserializes it with Simple
 * XML into a TextXmlMap. When the device is online and the cached copy is more than an hour old,
 * the bytes are dropped. Any failure is logged, and the method then returns whatever an earlier
 * call stored, or null.
 */
package com.zenratra.keosklib.offline;

import android.content.Context;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.magazine.search.TextXmlMap;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class MagazineOfflineTextCheck implements XmlModel {

    private static final String LOG_TAG = MagazineOfflineTextCheck.class.getSimpleName();
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
     */
    private static final int CACHE_AGE_IN_MILLISECONDS = 60 * 60 * 1000;
    /** The field-level contents of the object */
	private final Serializer mXmlSerializer;
	private final String mUrlString;
	private final MagListXMLInterface mTempMagListXML;
	private TextXmlMap mTextItemList = null;

    /** creates the object */
	public MagazineOfflineTextCheck(Context c, String urlString) {
		mXmlSerializer = new Persister();
        DatabaseManager tempDatabaseManager = DatabaseManager.getInstance();
        mUrlString = urlString;
		mTempMagListXML = tempDatabaseManager.getDAOFactory().getMagListXMLDAO(c);
	}

    /** get text data */
	@Override
	public TextXmlMap getTextXml() {
		// With no row, the earlier value or null is returned unchanged.
		if(mTempMagListXML.select(mUrlString).size() != 0) {
			try {
				// Parse the sitemap and extract the data
				mTextItemList = localTextParsing(getMagazineTextXmlFormDatabase());
			} catch(Exception e) {
                Log.e(LOG_TAG, e.toString());
            }
		}
		return mTextItemList;
	}

	/**
	 * get the saved text from db; discarded when older than the cache age and online
	 */
	private byte[] getMagazineTextXmlFormDatabase() {
		byte[] data = mTempMagListXML.select(mUrlString).get(0).getXml();
        // A second select runs for the date; row 0 must be the same row the bytes came from.
        Date downloadDate = mTempMagListXML.select(mUrlString).get(0).getDownloadDate();
        Date currentDate = new Date();
        // A copy downloaded 90 minutes ago gives 5,400,000 > 3,600,000 and is dropped if online;
        // offline, a copy of any age is kept, and one exactly an hour old is kept too.
        if(currentDate.getTime() - downloadDate.getTime() > CACHE_AGE_IN_MILLISECONDS && Util.checkForInternetConnection()) {
            data = null;
        }
		return data;
	}

	// ##########################################################//
	// ####################### parsing #######################//
	// ##########################################################//
	private TextXmlMap localTextParsing(byte[] xmlString) throws Exception {
		InputStream is = new ByteArrayInputStream(xmlString);
        // Non-strict read, so unmapped XML content is skipped.
        TextXmlMap textItemList = mXmlSerializer.read(TextXmlMap.class, is, false);
        is.close();
		return textItemList;
	}
}
