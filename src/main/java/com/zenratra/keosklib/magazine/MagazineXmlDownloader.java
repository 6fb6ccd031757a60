/*
 * Downloads a magazine's content XML with POST parameters that identify the magazine, and turns
 * the response into a MagazineContent object. The response bytes are buffered once so they can be
 * both parsed and stored in the magazine table. Parsing goes through a Persister configured with
 * CustomEnumMatcher, which maps the four enum types to the string-parsing transforms nested here.
 * After parsing, content box relations are wired up and the database row is inserted or updated by
 * checksum.
 */
package com.zenratra.keosklib.magazine;

import android.content.Context;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.download.AbstractXmlDownloader;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.util.CustomBooleanMatcher;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import database.Magazine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Transform;

public class MagazineXmlDownloader extends
		AbstractXmlDownloader<MagazineContent> implements XmlModel {

	// maximum age of the cached content xml file
	private static final int CONTENT_XML_MAX_CACHE_FILE_AGE = 300;

	// Serializer configuration which allows deserializing of xml values
	// which do have a wrong data type inside (boolean instead of int for example)
	// and of enum values, using the CustomEnumMatcher instead of the default one
	private final Serializer mXmlSerializer = new Persister(new CustomEnumMatcher());

	private final MagazineInterface mMagazineInterface;

	public MagazineXmlDownloader(File xmlCacheDir, Context context,
			String magazineUniqueId) {

		// The cache age limit is passed to the base downloader, which decides when a cached file
		// is reused.
		super(xmlCacheDir, CONTENT_XML_MAX_CACHE_FILE_AGE, false);
		setPutParamDataType(AbstractGenericAPICall.PutParamDataType.POST);
		getPutParameters().put("mag_un_id", magazineUniqueId);
		getPutParameters().put("vn", "1.4.08");
		getPutParameters().put("d", "2");
		mMagazineInterface = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(context);
	}

	public void setMagazineAccessType(String accessInfo) {
		// The access info travels as a parameter name with an empty value, so each call with a
		// different string adds one more key rather than replacing an earlier one.
		getPutParameters().put(accessInfo, "");
	}

	@Override
	protected MagazineContent deserializeFromInputStream(InputStream inputStream) throws Exception {

		// Reading the whole stream into memory lets the same bytes be logged, parsed and then
		// saved to the database, which a single pass over the stream could not do.
		byte[] xmlData = Util.readBytes(inputStream);
		Log.d(getClass().getSimpleName(), "magazine xml: " + new String(xmlData));
		InputStream inputStreamCopy = new ByteArrayInputStream(xmlData);
		// The false argument turns off strict mode, so elements and attributes with no matching
		// field are skipped instead of failing the parse.
		MagazineContent magazineContentObject = mXmlSerializer.read(MagazineContent.class, inputStreamCopy, false);
		// This must run before the object is returned so callers get pages whose content boxes are
		// already linked.
		magazineContentObject.setUpContentBoxRelations();
		// The checksum string must be a decimal long, or parseLong throws and nothing is stored.
		insertIntoDatabase(magazineContentObject.getMagId(), magazineContentObject.getOwnerId(), magazineContentObject.getPageCount(), magazineContentObject.getGroupId(), Long.parseLong(magazineContentObject.getCrc()), xmlData);
		inputStreamCopy.close();

        return magazineContentObject;
	}

	private void insertIntoDatabase(String magId, int ownerId, int pageCount, int groupId, long crc, byte[] xmlData) {

		Magazine downloadedMagazine = mMagazineInterface.select(magId);
		if (downloadedMagazine != null) {

			long databaseCRC = downloadedMagazine.getChecksum();
			// Equal checksums mean the stored XML is current, so no write happens; for example, a
			// stored 42 and a downloaded 42 leave the row untouched.
			if (crc != databaseCRC) {
				mMagazineInterface.update(crc, groupId, magId, xmlData, ownerId, pageCount);
			}
		} else {
			// A magazine that is not stored yet is inserted with 0 as its last value.
			mMagazineInterface.insert(crc, groupId, magId, xmlData, ownerId, pageCount, 0L);
		}
	}

	private static class AnimationTypeTransform implements Transform<MagazineSettings.AnimationType> {
		@Override
		public MagazineSettings.AnimationType read(String value) throws Exception {
			// Each transform's read delegates to that enum's own get lookup, and write emits the
			// value's toString.
			return MagazineSettings.AnimationType.get(value);
		}

		@Override
		public String write(MagazineSettings.AnimationType value) throws Exception {
			return value.toString();
		}
	}

	private static class ObjectTypeTransform implements Transform<MagazinePageObject.ObjectType> {
		@Override
		public MagazinePageObject.ObjectType read(String value) throws Exception {
			return MagazinePageObject.ObjectType.get(value);
		}

		@Override
		public String write(MagazinePageObject.ObjectType value) throws Exception {
			return value.toString();
		}
	}

	private static class EffectTypeTransform implements Transform<MagazinePageObject.EffectType> {
		@Override
		public MagazinePageObject.EffectType read(String value) throws Exception {
			return MagazinePageObject.EffectType.get(value);
		}

		@Override
		public String write(MagazinePageObject.EffectType value) throws Exception {
			return value.toString();
		}
	}

	private static class PlayerTypeTransform implements Transform<MagazinePageObject.PlayerType> {
		@Override
		public MagazinePageObject.PlayerType read(String value) throws Exception {
			return MagazinePageObject.PlayerType.get(value);
		}

		@Override
		public String write(MagazinePageObject.PlayerType value) throws Exception {
			return value.toString();
		}
	}

	/**
	 * Custom matcher for deserializing enum objects via value (string) parsing
	 */
	public static class CustomEnumMatcher extends CustomBooleanMatcher {

		@SuppressWarnings("rawtypes")
		@Override
		public Transform<?> match(Class type) throws Exception {

			// Only these four enum types are matched by identity; any other type falls through to
			// the superclass's matching.
			if (type == MagazineSettings.AnimationType.class) {
				return new AnimationTypeTransform();
			} else if (type == MagazinePageObject.ObjectType.class) {
				return new ObjectTypeTransform();
			} else if (type == MagazinePageObject.EffectType.class) {
				return new EffectTypeTransform();
			} else if (type == MagazinePageObject.PlayerType.class) {
				return new PlayerTypeTransform();
			}
			return super.match(type);
		}
	}
}
