/*
 * Holds the root of an index document: an optional zip file name attribute plus the entries, which
 * sit inline under the root instead of inside a wrapper element. The list is handed over as built
 * by the parser.
 */
package com.zenratra.keosklib.index;

import com.zenratra.keosklib.XmlModel;
import com.zenratra.keosklib.util.Util;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "index")
public class IndexItemList implements XmlModel {

    private final String mIndexImagesZipFileName;

    private final ArrayList<IndexItem> mIndexItemList;

    /**
     * With zip optional the name may be null, and an index with no entries still yields a list.
     */
    public IndexItemList(@Attribute(name = "zip", required = false) String indexFileName,
                         @ElementList(inline = true) ArrayList<IndexItem> indexItemList) {
        this.mIndexImagesZipFileName = indexFileName;
        this.mIndexItemList = indexItemList;
    }

    @Attribute(name = "zip", required = false)
    public String getIndexImagesZipFileName() {
        return mIndexImagesZipFileName;
    }

    @ElementList(inline = true)
    public ArrayList<IndexItem> getIndexItemList() {
        return mIndexItemList;
    }

    /**
     * Builds the archive location from the owner id, the magazine id and the parsed zip name
     * through Util.getIndexZipFileUrl.
     */
    public String getIndexImagesZipFileName(int ownerId, String magId) {
        return Util.getIndexZipFileUrl(ownerId, magId, mIndexImagesZipFileName);
    }
}
