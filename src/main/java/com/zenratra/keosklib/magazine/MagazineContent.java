/*
 * Parsed root of a magazine's content xml. After parsing, setUpContentBoxRelations must be called
 * once so that objects inside content boxes report coordinates relative to their box. The back
 * objects are a MagazinePage like the pages and are wired the same way.
 */
package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * 
 * xml data model class - the content of one magazine: its settings, its pages and the objects
 * which are drawn outside of (behind) the pages
 * 
 */
@Root(name = "magazine", strict = false)
public class MagazineContent implements XmlModel {

	@Attribute(name = "magId")
	private String mMagId;

	@Attribute(name = "ownerId")
	private int mOwnerId;

	/**
	 * Optional; reads 0 when absent.
	 */
	@Attribute(name = "groupId", required = false)
	private int mGroupId;

	/**
	 * The page count of the full issue; a teaser lists fewer pages than this.
	 */
	@Attribute(name = "pageCount")
	private int mPageCount;

	@Attribute(name = "crc")
	private String mCrc;

	@Element(name = "settings")
	private MagazineSettings mSettings;

	/**
	 * The initial empty list remains when there is no pages element, so getPageList and the loop
	 * below need no null check.
	 */
	@ElementList(name = "pages", required = false)
	private ArrayList<MagazinePage> mPageList = new ArrayList<MagazinePage>();

	@Element(name = "backObjects", required = false)
	private MagazinePage mBackObjects;

	public String getMagId() {
		return mMagId;
	}

	public int getOwnerId() {
		return mOwnerId;
	}

	public int getGroupId() {
		return mGroupId;
	}

	public int getPageCount() {
		return mPageCount;
	}

	public String getCrc() {
		return mCrc;
	}

	public MagazineSettings getSettings() {
		return mSettings;
	}

	public List<MagazinePage> getPageList() {
		// Returns the live list, so changes made by callers change the parsed content.
		return mPageList;
	}

	// the objects drawn outside of the pages, may be null
	public MagazinePage getBackObjects() {
		return mBackObjects;
	}

	/**
	 * Wires the objects of all content boxes to their boxes, on every page and on the back objects.
	 */
	public void setUpContentBoxRelations() {
		// Calling this again sets the same parents again and changes nothing.
		for (MagazinePage page : mPageList) {
			page.setUpContentBoxRelations();
		}
		if (mBackObjects != null) {
			mBackObjects.setUpContentBoxRelations();
		}
	}
}
