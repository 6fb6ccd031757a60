/*
 * Lets one type stand for any of the parsed models. Each getter defaults to null, so an
 * implementer overrides only the ones it can produce and callers must check for null.
 */
package com.zenratra.keosklib;

import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.index.IndexItemList;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.search.TextXmlMap;

/**
 * Common type of the xml/json models and of the offline checks which read them back from the
 * database. Each implementer provides only the getters it can answer, the others return null.
 */
public interface XmlModel {

    default CoverItemList getCoverXml() {
        return null;
    }

    default IndexItemList getIndexXml() {
        return null;
    }

    default TextXmlMap getTextXml() {
        return null;
    }

    /**
     * The parameters are only meaningful to an overriding implementer; this default ignores them.
     */
    default MagazineContent getMagazineXml(boolean fromDownload, int pageCount, String magId, int ownerId, int groupId, int crc) {
        return null;
    }
}
