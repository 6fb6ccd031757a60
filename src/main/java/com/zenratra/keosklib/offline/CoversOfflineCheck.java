/*
 * Rebuilds a cover list from JSON cached in the database under a URL key, without touching the
 * network. getCoverXml checks that a row exists, reads the first row's bytes into one string, and
 * parses it as a JSON array. Each element is mapped to a CoverItem with Gson, and the items are
 * wrapped in a CoverItemList in array order. Any parse failure is printed and leaves the field at
 * its previous value, which is null on a first call.
 */
package com.zenratra.keosklib.offline;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CoversOfflineCheck implements XmlModel {

	/** The field-level contents of the object */
	private CoverItemList mCoverItemList = null;
	/**
	 * Exact key for the cached row; no suffix is added.
	 */
	private final String mUrlString;
	private final MagListXMLInterface mTempMagListXML;

    /** creates the object */
	public CoversOfflineCheck(Context c, String urlString) {
        DatabaseManager tempDatabaseManager = DatabaseManager.getInstance();
        mUrlString = urlString;
		mTempMagListXML = tempDatabaseManager.getDAOFactory().getMagListXMLDAO(c);
	}

    /** get the field-level contents of this object */
	@Override
	public CoverItemList getCoverXml() {
		// The same select runs again in getCoverXmlFormDatabase, and only row 0 is used.
		if(mTempMagListXML.select(mUrlString).size() != 0) {
			try {
				// PARSE THE COVER
				mCoverItemList = localCoverParssing(getCoverXmlFormDatabase());
			} catch(Exception e) {
					// After a failure, mCoverItemList keeps whatever an earlier call stored.
					e.printStackTrace();
				}
			}
		// Returns null when no row exists and nothing was parsed before.
		return mCoverItemList;
	}

	/**
	 * get the saved cover from db
	 */
	private byte[] getCoverXmlFormDatabase() {
		// Relies on the size check in getCoverXml having found at least one row.
		byte[] data = mTempMagListXML.select(mUrlString).get(0).getXml();
		return data;
	}

	// ##########################################################//
	// ####################### parsing #######################//
	// ##########################################################//

	/**
	 * parsing the cover from the db information
	 */
	private CoverItemList localCoverParssing(byte[] jsonString) throws Exception {
		InputStream input = new ByteArrayInputStream(jsonString);
		// With no charset given, InputStreamReader decodes with the platform default.
		BufferedReader r = new BufferedReader(new InputStreamReader(input));
		StringBuilder total = new StringBuilder();
		String line;
		// readLine drops line breaks, so the lines are joined with nothing between them; valid
		// JSON only has raw newlines as whitespace between tokens, so the parse is unaffected.
		while((line = r.readLine()) != null) {
			total.append(line);
		}
		// JSON raw data
		JSONArray coverArr = new JSONArray(total.toString());

		// MAPPING the COVER DATA
		List<CoverItem> coverItemArr = new ArrayList<CoverItem>();
		for(int i = 0; i < coverArr.length(); i++) {
            Gson tempGson = new Gson();
            // Each element is turned back into text for Gson, which fills CoverItem by field name;
            // a three-object array yields three items in the same order.
            CoverItem parsedCoverItem = tempGson.fromJson(coverArr.getJSONObject(i).toString(), CoverItem.class);
				coverItemArr.add(parsedCoverItem);
        }
		CoverItemList coverItemList = new CoverItemList(coverItemArr);
		return coverItemList;
	}
}
