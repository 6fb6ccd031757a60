/*
 * Parsed object of a page: position, file names, link, colors, effect, recommend-box flags, and
 * the child lists of content boxes and galleries. Type strings map to enums through get methods
 * that trim and lowercase the text and fall back to a default. The two fields not read from xml
 * are set later: the parent box by setUpContentBoxRelations, which makes getX and getY
 * box-relative, and the pdf file item by setPdfFileItem.
 */
package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.serverapi.viewer.PdfFileItemIdList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * 
 * xml data model class - one object drawn on a page: an image (the page image itself is an image
 * object), a link area, a gallery, a recommend box or a content box holding further objects
 * 
 */
@Root(name = "object", strict = false)
public class MagazinePageObject implements XmlModel, Serializable {

	private static final long serialVersionUID = 1L;

	public enum ObjectType {
		IMAGE("image"),
		LINK("link"),
		GALLERY("gallery"),
		AUDIO("audio"),
		VIDEO("video"),
		RECOMMEND("recommend"),
		CONTENTBOX("contentbox"),
		UNKNOWN("unknown");

		private final String mXmlValue;

		ObjectType(String xmlValue) {
			mXmlValue = xmlValue;
		}

		/**
		 * The text is trimmed and lowercased with Locale.US, so " Image " and "IMAGE" both give
		 * IMAGE under any device locale; null or unmatched text gives UNKNOWN instead of failing.
		 */
		public static ObjectType get(String xmlValue) {
			if (xmlValue != null) {
				String value = xmlValue.trim().toLowerCase(Locale.US);
				for (ObjectType type : values()) {
					if (type.mXmlValue.equals(value)) {
						return type;
					}
				}
			}
			return UNKNOWN;
		}

		/**
		 * Returns the xml text, so get(type.toString()) gives back the same constant.
		 */
		@Override
		public String toString() {
			return mXmlValue;
		}
	}

	/**
	 * The effect an object shows when its page becomes visible.
	 */
	public enum EffectType {
		NONE("none"),
		FADE("fade"),
		ZOOM("zoom");

		private final String mXmlValue;

		EffectType(String xmlValue) {
			mXmlValue = xmlValue;
		}

		/**
		 * Missing or unmatched effect text means no effect.
		 */
		public static EffectType get(String xmlValue) {
			if (xmlValue != null) {
				String value = xmlValue.trim().toLowerCase(Locale.US);
				for (EffectType type : values()) {
					if (type.mXmlValue.equals(value)) {
						return type;
					}
				}
			}
			return NONE;
		}

		@Override
		public String toString() {
			return mXmlValue;
		}
	}

	/**
	 * The player of audio and video objects: inside the page or an external app. The viewer shows
	 * no audio and video objects, so the attribute is not kept.
	 */
	public enum PlayerType {
		INTERNAL("internal"),
		EXTERNAL("external");

		private final String mXmlValue;

		PlayerType(String xmlValue) {
			mXmlValue = xmlValue;
		}

		/**
		 * Anything but "external" selects the internal player.
		 */
		public static PlayerType get(String xmlValue) {
			if (xmlValue != null) {
				String value = xmlValue.trim().toLowerCase(Locale.US);
				for (PlayerType type : values()) {
					if (type.mXmlValue.equals(value)) {
						return type;
					}
				}
			}
			return INTERNAL;
		}

		@Override
		public String toString() {
			return mXmlValue;
		}
	}

	// parsed with the default enum transform, so the constant names are the xml values
	public enum RecommendOrientation {
		hor,
		vert
	}

	/**
	 * type is the only required attribute; every other one falls back to its field default when
	 * missing.
	 */
	@Attribute(name = "type")
	private ObjectType mObjectType;

	/**
	 * Position and size in page pixels. Objects inside a content box are placed on the page as well;
	 * getX/getY return them relative to their box.
	 */
	@Attribute(name = "x", required = false)
	private float mX;

	@Attribute(name = "y", required = false)
	private float mY;

	@Attribute(name = "width", required = false)
	private float mWidth;

	@Attribute(name = "height", required = false)
	private float mHeight;

	@Attribute(name = "file", required = false)
	private String mFileName;

	@Attribute(name = "file2", required = false)
	private String mFile2;

	@Attribute(name = "link", required = false)
	private String mLink;

	@Attribute(name = "effect", required = false)
	private EffectType mEffectType = EffectType.NONE;

	// background color without transparency, see mAlpha
	@Attribute(name = "color", required = false)
	private Integer mColor;

	// opacity of the background color, 0..1
	@Attribute(name = "alpha", required = false)
	private float mAlpha = 1f;

	/**
	 * A missing value is 0, which getTextColor turns into opaque black.
	 */
	@Attribute(name = "textColor", required = false)
	private int mTextColor;

	@Attribute(name = "orientation", required = false)
	private RecommendOrientation mOrientation;

	@Attribute(name = "facebook", required = false)
	private boolean mFacebook;

	@Attribute(name = "myspace", required = false)
	private boolean mMyspace;

	@Attribute(name = "twitter", required = false)
	private boolean mTwitter;

	@Attribute(name = "delicious", required = false)
	private boolean mDelicious;

	@Attribute(name = "digg", required = false)
	private boolean mDigg;

	@Attribute(name = "linkedin", required = false)
	private boolean mLinkedin;

	@Attribute(name = "stumbleupon", required = false)
	private boolean mStumbleupon;

	@Attribute(name = "menu", required = false)
	private boolean mMenu;

	// url encoded label of the "more" entry of a recommend box
	@Attribute(name = "moreText", required = false)
	private String mMoreText;

	// the objects of a content box
	@ElementList(name = "objects", required = false)
	private ArrayList<MagazinePageObject> mObjectList;

	@ElementList(name = "gallery", required = false)
	private ArrayList<MagazineGalleryObject> mGalleryImageList;

	/**
	 * Not read from xml: the content box holding this object, set by setUpContentBoxRelations.
	 */
	private MagazinePageObject mParent;

	/**
	 * Not read from xml: the pdf file item whose tiles show this (pdf) image object.
	 */
	private PdfFileItemIdList.PdfFileItem mPdfFileItem;

	public ObjectType getObjectType() {
		return mObjectType;
	}

	/**
	 * Only the immediate box's x is subtracted: a box at x 100 holding an object at x 130 gives
	 * 30; an object in no box returns its page value.
	 */
	public float getX() {
		return mParent == null ? mX : mX - mParent.mX;
	}

	public float getY() {
		return mParent == null ? mY : mY - mParent.mY;
	}

	public float getWidth() {
		return mWidth;
	}

	public float getHeight() {
		return mHeight;
	}

	public String getFileName() {
		return mFileName;
	}

	public String getFile2() {
		return mFile2;
	}

	public String getLink() {
		return mLink;
	}

	public EffectType getEffectType() {
		return mEffectType;
	}

	// the background color with its alpha for use in views; transparent without a color
	public int getColorWithAlpha() {
		// mColor is an Integer so that a missing color (null, returned as transparent 0) differs
		// from black (0).
		if (mColor == null) {
			return 0;
		}
		// Alpha is clamped to 0..1 and rounded: 0.5 gives 128 (0x80) and 1.3 gives 255; the
		// color's own top byte is masked off, so alpha 0x80 with color 0x00ff00 gives 0x8000ff00.
		int alpha = Math.round(Math.max(0f, Math.min(1f, mAlpha)) * 255);
		return (alpha << 24) | (mColor & 0xffffff);
	}

	public int getTextColor() {
		// The top byte is forced to ff, so the text color is always opaque whatever alpha bits the
		// attribute held.
		return 0xff000000 | mTextColor;
	}

	public RecommendOrientation getOrientation() {
		return mOrientation;
	}

	public boolean getFacebook() {
		return mFacebook;
	}

	public boolean getMyspace() {
		return mMyspace;
	}

	public boolean getTwitter() {
		return mTwitter;
	}

	public boolean getDelicious() {
		return mDelicious;
	}

	public boolean getDigg() {
		return mDigg;
	}

	public boolean getLinkedin() {
		return mLinkedin;
	}

	public boolean getStumbleupon() {
		return mStumbleupon;
	}

	public boolean getMenu() {
		return mMenu;
	}

	public String getMoreText() {
		return mMoreText;
	}

	/**
	 * Null when the xml had no objects element; otherwise the live list.
	 */
	public ArrayList<MagazinePageObject> getObjectList() {
		return mObjectList;
	}

	public List<MagazineGalleryObject> getGalleryImageList() {
		return mGalleryImageList;
	}

	/**
	 * Null until setPdfFileItem is called.
	 */
	public PdfFileItemIdList.PdfFileItem getPdfFileItem() {
		return mPdfFileItem;
	}

	public void setPdfFileItem(PdfFileItemIdList.PdfFileItem pdfFileItem) {
		mPdfFileItem = pdfFileItem;
	}

	/**
	 * Makes this content box the parent of its objects, for nested boxes as well.
	 */
	public void setUpContentBoxRelations() {
		if (mObjectList != null) {
			for (MagazinePageObject pageObject : mObjectList) {
				// Each nested box's objects get that nested box as parent, so offsets are always
				// relative to the nearest box.
				pageObject.mParent = this;
				if (pageObject.getObjectType() == ObjectType.CONTENTBOX) {
					pageObject.setUpContentBoxRelations();
				}
			}
		}
	}
}
