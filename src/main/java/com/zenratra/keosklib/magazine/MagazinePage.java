package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * 
 * xml data model class - defines an xml data structure
 * 
 */
@Root(name = "page")
public class MagazinePage implements XmlModel, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Only the value 1 counts as true, see getAllowAnimation; a missing attribute leaves 0, so
	 * animation is off by default.
	 */
	@Attribute(name = "allowAnimation", required = false)
	private int mAllowAnimation;

	// background color, without transparency
	@Attribute(name = "color", required = false)
	private int mColor;

	@ElementList(name = "objects", required = false)
	private ArrayList<MagazinePageObject> mObjectList;

	@ElementList(name = "scenes", required = false)
	private ArrayList<MagazinePageScene> mScenesList;

	/**
	 * Both the no-arg constructor and the one taking "id" exist; a missing id attribute leaves the
	 * page number at 0.
	 */
	@Attribute(name = "id", required = false)
	private int mPageNumber;

	@Attribute(name = "showTexts", required = false)
	private int mShowTexts;

	/**
	 * Not read from xml; it has to be set through setPageGroupNumber after parsing.
	 */
	private int mPageGroupNumber;

	private boolean mHasArticle;

	public MagazinePage() {
	}

	public MagazinePage(@Attribute(name = "id") int pageNumber) {
		mPageNumber = pageNumber;
	}

	public int getPageNumber() {
		return mPageNumber;
	}

	// get the position of the page in the group the page belongs to
	public int getPageGroupNumber() {
		return mPageGroupNumber;
	}

	public void setPageGroupNumber(int pageGroupNumber) {
		mPageGroupNumber = pageGroupNumber;
	}

	public boolean getAllowAnimation() {
		return mAllowAnimation == 1;
	}

	public boolean showTexts() {

		return mShowTexts == 1;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}

	public void setObjectList(ArrayList<MagazinePageObject> objectList) {
		mObjectList = objectList;
	}

	// get all objects to draw on this page, including all content boxes
	public ArrayList<MagazinePageObject> getObjectList() {
		return mObjectList;
	}

	// get a list of possible scenes which can be drawn on top of the current page
	public ArrayList<MagazinePageScene> getScenesList() {
		return mScenesList;
	}

	public void setScenesList(ArrayList<MagazinePageScene> scenesList) {
		this.mScenesList = scenesList;
	}

	public int getColorForView() {
		// add a full opaque alpha value to the color for using it in view objects
		int viewColor = 0xff;
		// Shifting 0xff by 24 gives 0xff000000, the fully opaque alpha byte.
		viewColor = viewColor << 24;
		// mColor must not carry alpha bits of its own, or the OR result mixes them; e.g. 0x336699
		// becomes 0xff336699.
		viewColor = mColor | viewColor;
		return viewColor;
	}

	public void setHasArticle(boolean hasArticle) {
		this.mHasArticle = hasArticle;
	}

	public boolean hasArticle() {
		return this.mHasArticle;
	}

	/**
	 * Only content boxes get their relations wired; a page without objects is left unchanged.
	 */
	public void setUpContentBoxRelations() {
		if (mObjectList != null) {
			for (MagazinePageObject pageObject : mObjectList) {
				if (pageObject.getObjectType() == MagazinePageObject.ObjectType.CONTENTBOX) {
					pageObject.setUpContentBoxRelations();
				}
			}
		}
	}
}
