/*
 * Reads only magId, ownerId and the index element of the magazine root; strict = false lets the
 * parser skip the pages, settings and other content. Both ids and the index element are required.
 */
package com.zenratra.keosklib.index;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * xml data model class - reads the index of a magazine out of its content xml (the same document
 * as MagazineContent), together with the ids of the magazine and its owner, which the index
 * entries do not carry themselves
 */
@Root(name = "magazine", strict = false)
public class IndexListWrapper {

    @Attribute(name = "magId")
    private String mMagId;

    @Attribute(name = "ownerId")
    private int mOwnerId;

    @Element(name = "index")
    private IndexItemList mIndexItemList;

    public String getMagId() {
        return mMagId;
    }

    public int getOwnerId() {
        return mOwnerId;
    }

    public IndexItemList getIndexItemList() {
        return mIndexItemList;
    }
}
