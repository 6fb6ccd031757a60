/*
 * Gives the parsed MagazineContent without network access, from the xml bytes the database keeps
 * per magazine id. Each call selects the row, parses it with a Persister built once per instance,
 * and returns the result or null, keeping it in mMagazineContent.
 */
package com.zenratra.keosklib.offline;

import android.content.Context;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazineXmlDownloader;
import com.zenratra.keosklib.util.Log;

import database.Magazine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Reads the content xml of a magazine stored in the database by MagazineXmlDownloader and parses
 * it the same way.
 */
public class MagazineOfflineCheck implements XmlModel {

	private static final String LOG_TAG = MagazineOfflineCheck.class.getSimpleName();

	/** The field-level contents of the object */
	private final Serializer mXmlSerializer;
	private final MagazineInterface mMagazineInterface;
	private MagazineContent mMagazineContent = null;

	/** creates the object */
	public MagazineOfflineCheck(Context c) {
		// Uses the same enum matcher as MagazineXmlDownloader, so stored xml parses to the same
		// enum values as freshly downloaded xml.
		mXmlSerializer = new Persister(new MagazineXmlDownloader.CustomEnumMatcher());
		mMagazineInterface = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(c);
	}

	/**
	 * Only the magazine id selects the stored xml; the other arguments are not needed for that.
	 * Returns null when nothing is stored or parsing failed.
	 */
	@Override
	public MagazineContent getMagazineXml(boolean fromDownload, int pageCount, String magId, int ownerId, int groupId, int crc) {
		// Cleared first, so a missing row or a parse failure returns null rather than an earlier
		// result.
		mMagazineContent = null;
		Magazine magazine = mMagazineInterface.select(magId);
		if (magazine != null && magazine.getXml() != null && magazine.getXml().length > 0) {
			try {
				mMagazineContent = localMagazineParsing(magazine.getXml());
			} catch (Exception e) {
				Log.e(LOG_TAG, e.toString());
			}
		}
		return mMagazineContent;
	}

	private MagazineContent localMagazineParsing(byte[] xmlData) throws Exception {
		InputStream is = new ByteArrayInputStream(xmlData);
		// Non-strict read: elements and attributes that have no field in the model are skipped.
		MagazineContent content = mXmlSerializer.read(MagazineContent.class, is, false);
		// Called on every parsed content before it is handed out.
		content.setUpContentBoxRelations();
		is.close();
		return content;
	}
}
