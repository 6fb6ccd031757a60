/*
 * Downloads a magazine's text XML through the caching base downloader and parses it into a
 * TextXmlMap. The parse is non-strict. Before the result is returned, the raw bytes are stored in
 * the database under the request URL, replacing any row already stored for that URL.
 */
package com.zenratra.keosklib.magazine.search;

import android.content.Context;

import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.util.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Date;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class MagazineTextXmlDownloader extends AbstractXmlDownloader<TextXmlMap> {

	private final MagListXMLInterface mMagListXMLInterface;
	/**
	 * XML serializer.
	 */
	private final Serializer mXmlSerializer = new Persister();

	/**
	 * Passed to the base class as the age limit for cached files.
	 */
	private static final int CACHE_FILE_AGE = 300;
	private String mUrl;

	public MagazineTextXmlDownloader(File fileCacheDir, Context context) {
		super(fileCacheDir, CACHE_FILE_AGE, true);

		mMagListXMLInterface = DatabaseManager.getInstance().getDAOFactory().getMagListXMLDAO(context);
	}


	@Override
	public void downloadXml(String url, DataDownloadListener<TextXmlMap> downloadListener) {
		super.downloadXml(url, downloadListener);
		// insertIntoDatabase uses this URL as the database key for the stored XML.
		mUrl = url;
	}

	@Override
	protected TextXmlMap deserializeFromInputStream(final InputStream is) throws Exception {
		// The reading is done like this, so we can store the raw bytes for the database
		final byte[] xmlContent = Util.readBytes(is);
		// The stream is read fully into memory so the same bytes can be both parsed and saved.
		final InputStream input = new ByteArrayInputStream(xmlContent);
		final TextXmlMap searchXmlParser;

		// non-strict read
		searchXmlParser = mXmlSerializer.read(TextXmlMap.class, input,false);


		// Runs only after a successful parse, because a parse error throws before this line and
		// nothing is stored.
		insertIntoDatabase(xmlContent);
		input.close();

		return searchXmlParser;
	}
	private void insertIntoDatabase(final byte[] xmlContent) {


		Date currentDate = new Date();

		// Delete then insert keeps exactly one stored copy per URL; both branches insert the same
		// values.
		int size = mMagListXMLInterface.select(mUrl).size();
		if(size != 0){
			mMagListXMLInterface.delete(mUrl);
			mMagListXMLInterface.insert(mUrl, xmlContent, 0L, currentDate);
		} else {
			mMagListXMLInterface.insert(mUrl, xmlContent, 0L, currentDate);
		}
	}
}
