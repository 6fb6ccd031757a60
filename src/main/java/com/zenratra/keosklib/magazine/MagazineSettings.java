/*
 * Maps the settings element of the magazine xml to the title, the page size, whether the first
 * view is a double page, and how object effects start. Page width and height are required
 * attributes, so Simple XML rejects a settings element without them. The optional attributes keep
 * their field defaults (null, false, NONE) when they are absent.
 */
package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;

import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * 
 * xml data model class - the general settings of a magazine
 * 
 */
@Root(name = "settings", strict = false)
public class MagazineSettings implements XmlModel {

	/**
	 * How the effects of the objects of a double page are started when the page becomes visible:
	 * not at all, all at once, or one object after the other.
	 */
	public enum AnimationType {
		NONE("none"),
		PARALLEL("parallel"),
		SEQUENTIAL("sequential");

		private final String mXmlValue;

		AnimationType(String xmlValue) {
			mXmlValue = xmlValue;
		}

		// unknown values switch the animations off
		public static AnimationType get(String xmlValue) {
			// Trims and lowercases with Locale.US before comparing, so " Parallel " matches
			// PARALLEL in any device locale; null or any other text gives NONE.
			if (xmlValue != null) {
				String value = xmlValue.trim().toLowerCase(Locale.US);
				for (AnimationType type : values()) {
					if (type.mXmlValue.equals(value)) {
						return type;
					}
				}
			}
			return NONE;
		}

		@Override
		public String toString() {
			// Gives the xml spelling, e.g. "sequential", rather than the constant name.
			return mXmlValue;
		}
	}

	@Attribute(name = "title", required = false)
	private String mTitle;

	@Attribute(name = "startsWith2Pages", required = false)
	private boolean mStartsWith2Pages;

	// page size in pixels
	@Attribute(name = "pageWidth")
	private int mPageWidth;

	@Attribute(name = "pageHeight")
	private int mPageHeight;

	@Attribute(name = "animationType", required = false)
	private AnimationType mAnimationType = AnimationType.NONE;

	public String getTitle() {
		return mTitle;
	}

	// true if the magazine opens with a double page instead of a single cover page
	public boolean startsWith2Pages() {
		return mStartsWith2Pages;
	}

	public int getPageWidth() {
		return mPageWidth;
	}

	public int getPageHeight() {
		return mPageHeight;
	}

	public AnimationType getAnimationType() {
		return mAnimationType;
	}
}
