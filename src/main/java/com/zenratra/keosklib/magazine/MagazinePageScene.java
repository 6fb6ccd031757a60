/*
 * Holds one zoom target parsed by Simple XML from a scene element. Four required float attributes
 * give the region's origin and size in page pixels, and plain getters read them back. Unknown
 * attributes are skipped because the root is not strict.
 */
package com.zenratra.keosklib.magazine;

import com.zenratra.keosklib.XmlModel;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * 
 * xml data model class - a zoom scene, i.e. a region of a page (in page pixels) the zoom tool
 * zooms to
 * 
 */
@Root(name = "scene", strict = false)
public class MagazinePageScene implements XmlModel, Serializable {

	private static final long serialVersionUID = 1L;

	@Attribute(name = "x")
	private float mSceneX;

	@Attribute(name = "y")
	private float mSceneY;

	@Attribute(name = "width")
	private float mSceneWidth;

	@Attribute(name = "height")
	private float mSceneHeight;

	public float getSceneX() {
		return mSceneX;
	}

	public float getSceneY() {
		return mSceneY;
	}

	public float getSceneWidth() {
		return mSceneWidth;
	}

	public float getSceneHeight() {
		return mSceneHeight;
	}
}
