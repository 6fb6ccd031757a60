/*
 * Holds the file name and optional caption of one image in a gallery object's list; it is
 * Serializable like the MagazinePageObject that contains it.
 */
package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * 
 * xml data model class - one image of a gallery object
 * 
 */
@Root(name = "image", strict = false)
public class MagazineGalleryObject implements XmlModel, Serializable {

	private static final long serialVersionUID = 1L;

	// file name relative to the content file path of the magazine
	@Attribute(name = "file")
	private String mFileName;

	@Attribute(name = "text", required = false)
	private String mText;

	public String getFileName() {
		return mFileName;
	}

	public String getText() {
		return mText;
	}
}
