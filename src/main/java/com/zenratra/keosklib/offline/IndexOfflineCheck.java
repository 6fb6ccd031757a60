/*
 * Rebuilds a magazine index from XML cached in the database under the URL followed by the magazine
 * external id. getIndexXml checks that a row exists, then deserializes the first row's bytes with
 * Simple XML into an IndexListWrapper. It copies the wrapper's owner id and mag id onto every
 * item. Failures are printed and leave the previous result, which is null at first.
 */
package com.zenratra.keosklib.offline;

import android.content.Context;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.index.IndexItem;
import com.zenratra.keosklib.index.IndexItemList;
import com.zenratra.keosklib.index.IndexListWrapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class IndexOfflineCheck implements XmlModel {
	/** The field-level contents of the object */
	private final Serializer mXmlSerializer;
	private final String mUrlString;
	private final MagListXMLInterface mTempMagListXML;
	/**
	 * Appended to the URL to form the lookup key; for example, "idx" and "42" give "idx42".
	 */
	private String mMagExtId;
	private IndexItemList mIndexItemList = null;

	/** creates the object */
	public IndexOfflineCheck(Context c, String urlString, String magExtId) {
		mXmlSerializer = new Persister();
		DatabaseManager tempDatabaseManager = DatabaseManager.getInstance();
		mUrlString = urlString;
		mMagExtId = magExtId;
		mTempMagListXML = tempDatabaseManager.getDAOFactory().getMagListXMLDAO(c);
	}

	/** get the index */
	@Override
	public IndexItemList getIndexXml() {
		// The same concatenated key is used again in getIndexXmlFormDatabase, so both must stay in
		// step.
		if(mTempMagListXML.select(mUrlString + mMagExtId).size() != 0) {
			try {
				// Parse the sitemap and extract the data
				mIndexItemList = localIndexParssing(getIndexXmlFormDatabase());
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return mIndexItemList;
	}

	/** Get the saved index from db */
	private byte[] getIndexXmlFormDatabase() {
		// Only the first matching row is read.
		byte[] data = mTempMagListXML.select(mUrlString + mMagExtId).get(0).getXml();
		return data;
	}

	/** Parse the index sitemap from the db information */
	private IndexItemList localIndexParssing(byte[] xmlString) throws Exception {
		InputStream is = new ByteArrayInputStream(xmlString);
		// false makes the read non-strict, so XML elements and attributes that have no mapping are
		// ignored instead of failing.
		IndexListWrapper indexListWrapper = mXmlSerializer.read(IndexListWrapper.class, is, false);
		IndexItemList indexItemList = indexListWrapper.getIndexItemList();
		for(IndexItem item : indexItemList.getIndexItemList()) {
			item.setOwnerId(indexListWrapper.getOwnerId());
			// The mag id goes through String.valueOf, so a value of 42 is stored as "42".
			item.setMagId(String.valueOf(indexListWrapper.getMagId()));
		}
		// The stream is closed only when parsing succeeds.
		is.close();
		return indexItemList;
	}
}
