package com.zenratra.keosklib.cover;

import android.content.Context;

import com.google.gson.Gson;
import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.util.Util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

/**
 * Downloads the JSON cover overview, parses it into a CoverItemList and keeps a copy of the raw
 * bytes in the internal database, keyed by the request URL.
 */
public class CoverXmlDownloader extends AbstractXmlDownloader<CoverItemList> implements XmlModel {

	private static final int COVER_XML_MAX_CACHE_FILE_AGE = 300;
	
	private String mUrl;
	
	//database access used to store the downloaded overview data in the internal database
	private MagListXMLInterface mTempMagListXML = null;
	
	public CoverXmlDownloader(File cacheDir, Context context) {
		// Cached files stay valid for COVER_XML_MAX_CACHE_FILE_AGE (300) as counted by the base
		// class.
		super(cacheDir, COVER_XML_MAX_CACHE_FILE_AGE, false);
		
		mTempMagListXML = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context);
	}
	
	public void downloadXml(String url, DataDownloadListener<CoverItemList> downloadListener){
		super.downloadXml(url, downloadListener);
		// mUrl is assigned only after the superclass call returns, so if deserialization runs
		// synchronously inside that call, insertIntoDatabase sees the previous URL (or null on the
		// first download).
		mUrl = url;
	}
	
	@Override
	protected CoverItemList deserializeFromInputStream(InputStream is) throws Exception{
		
		// The stream is read fully into memory once, so the same bytes can be both parsed and
		// stored in the database.
		byte[] jsonContent = Util.readBytes(is);
		InputStream input = new ByteArrayInputStream(jsonContent);
		
			BufferedReader r = new BufferedReader(new InputStreamReader(input,
					"UTF-8"));
			
			StringBuilder total = new StringBuilder();
			// readLine strips line breaks, so lines are joined with nothing between them; this is
			// harmless for JSON structure but removes newlines inside string values.
			for (String line; (line = r.readLine()) != null;) {
				total.append(line);
			}
			
			// The payload must be a JSON array; anything else throws and nothing is written to the
			// database.
			JSONArray jsonArray = new JSONArray(total.toString());
			
			List<CoverItem> coverItems = new ArrayList<CoverItem>();
			 Gson gson = new Gson();
	         for(int i = 0; i < jsonArray.length(); i++){
	        	 // Each element must be an object; a non-object element makes getJSONObject throw
	        	 // and aborts the whole list.
	        	 coverItems.add(gson.fromJson(jsonArray.getJSONObject(i).toString(), CoverItem.class));
	         }
			
			CoverItemList coverItemList = new CoverItemList(coverItems);

			// Only reached after parsing succeeded, so malformed content never replaces the stored
			// overview.
			insertIntoDatabase(jsonContent);

			return coverItemList;

	}
	
	/**
	 * Inserts the given json data into the internal database. This data specifies the Items of an overview.
	 * @param jsonBytes the json data of the overview.
	 */
	private void insertIntoDatabase(byte[] jsonBytes) {
	

		//check if overview is already in database
		if(mTempMagListXML.select(mUrl).size() != 0){
			//if overview is already in database, delete the stored data and reiinsert new data
			mTempMagListXML.delete(mUrl);
			// Delete then insert keeps one row per URL; both branches insert the same values.
			mTempMagListXML.insert(mUrl, jsonBytes, 0, new java.util.Date(System.currentTimeMillis()));
		}else{
			//insert the overview data into the database
			mTempMagListXML.insert(mUrl, jsonBytes, 0, new java.util.Date(System.currentTimeMillis()));
		}

	}

}
