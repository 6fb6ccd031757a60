/*
 * Parses inline page elements, each with an id attribute and its text as character data, into a
 * map from page number to text. When no pages are present the map stays empty, and getMap hands
 * out the field itself.
 */
package com.zenratra.keosklib.magazine.search;

import com.zenratra.keosklib.XmlModel;

import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

/**
 * 
 * xml data model class - the texts of the pages of a magazine, by page number
 * 
 */
@Root(name = "texts", strict = false)
public class TextXmlMap implements XmlModel {

	@ElementMap(entry = "page", key = "id", attribute = true, inline = true, required = false, data = true)
	private HashMap<Integer, String> mMap = new HashMap<Integer, String>();

	// page number -> (html) text of that page
	public Map<Integer, String> getMap() {
		return mMap;
	}
}
