package com.zenratra.keosklib.offline;

import android.content.Context;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.magazine.MagazineSettings;
import com.zenratra.keosklib.util.CustomBooleanMatcher;
import com.zenratra.keosklib.util.Log;

import database.Magazine;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Transform;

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
		mXmlSerializer = new Persister(new OfflineEnumMatcher());
		mMagazineInterface = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(c);
	}

	/**
	 * Only the magazine id selects the stored xml; the other arguments are not needed for that.
	 * Returns null when nothing is stored or parsing failed.
	 */
	@Override
	public MagazineContent getMagazineXml(boolean fromDownload, int pageCount, String magId, int ownerId, int groupId, int crc) {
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
		MagazineContent content = mXmlSerializer.read(MagazineContent.class, is, false);
		content.setUpContentBoxRelations();
		is.close();
		return content;
	}

	/**
	 * The same enum parsing as the private matcher of MagazineXmlDownloader.
	 */
	private static class OfflineEnumMatcher extends CustomBooleanMatcher {

		@SuppressWarnings("rawtypes")
		@Override
		public Transform<?> match(Class type) throws Exception {
			if (type == MagazineSettings.AnimationType.class) {
				return new Transform<MagazineSettings.AnimationType>() {
					@Override
					public MagazineSettings.AnimationType read(String value) throws Exception {
						return MagazineSettings.AnimationType.get(value);
					}

					@Override
					public String write(MagazineSettings.AnimationType value) throws Exception {
						return value.toString();
					}
				};
			} else if (type == MagazinePageObject.ObjectType.class) {
				return new Transform<MagazinePageObject.ObjectType>() {
					@Override
					public MagazinePageObject.ObjectType read(String value) throws Exception {
						return MagazinePageObject.ObjectType.get(value);
					}

					@Override
					public String write(MagazinePageObject.ObjectType value) throws Exception {
						return value.toString();
					}
				};
			} else if (type == MagazinePageObject.EffectType.class) {
				return new Transform<MagazinePageObject.EffectType>() {
					@Override
					public MagazinePageObject.EffectType read(String value) throws Exception {
						return MagazinePageObject.EffectType.get(value);
					}

					@Override
					public String write(MagazinePageObject.EffectType value) throws Exception {
						return value.toString();
					}
				};
			} else if (type == MagazinePageObject.PlayerType.class) {
				return new Transform<MagazinePageObject.PlayerType>() {
					@Override
					public MagazinePageObject.PlayerType read(String value) throws Exception {
						return MagazinePageObject.PlayerType.get(value);
					}

					@Override
					public String write(MagazinePageObject.PlayerType value) throws Exception {
						return value.toString();
					}
				};
			}
			return super.match(type);
		}
	}
}
