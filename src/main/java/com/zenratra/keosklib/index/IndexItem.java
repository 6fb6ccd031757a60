/*
 * Holds one index entry read from the index XML: the page range, the image file name and an
 * optional section and headline arrive through the annotated constructor, while the description
 * and icons are injected straight into fields. The owner and magazine ids are not in the XML;
 * IndexXmlDownloader stamps them onto every entry after parsing. The getters carry the same names
 * as the constructor parameters so Simple XML can match them.
 */
package com.zenratra.keosklib.index;

import com.zenratra.keosklib.XmlModel;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "entry")
public class IndexItem implements XmlModel {

    /**
     * Optional, so entries without a description parse and this stays null.
     */
    @Element(name = "description", required = false)
    private String mDescription;

    // not part of xml
    private String mMagId;
    // not part of xml
    private int mOwnerId;

    /**
     * Not marked optional, so Simple XML rejects an entry that has no icons element.
     */
    @Element(name = "icons")
    private IndexItemIcons mIndexItemIcons;

    /**
     * The final fields are set only by the constructor, which Simple XML calls with the matching
     * attribute and element values.
     */
    private final int mFrom;
    private final int mTo;
    private final String mImageFileName;

    private final String mSection;
    private final String mHeadline;

    public IndexItem(@Attribute(name = "from") int from, @Attribute(name = "to") int to,
                     @Attribute(name = "image") String imageFileName,
                     @Element(name = "section", required = false) String section,
                     @Element(data = true, name = "headline", required = false) String headline) {
        this.mFrom = from;
        this.mTo = to;
        this.mImageFileName = imageFileName;
        this.mSection = section;
        this.mHeadline = headline;
    }

    /**
     * These getter annotations repeat the constructor's names and optional flags so the parameters
     * can be matched to XML members.
     */
    @Attribute(name = "from")
    public int getFrom() {
        return mFrom;
    }

    @Attribute(name = "to")
    public int getTo() {
        return mTo;
    }

    @Attribute(name = "image")
    public String getImageFileName() {
        return mImageFileName;
    }

    @Element(name = "section", required = false)
    public String getSection() {
        return mSection;
    }

    @Element(name = "headline", required = false)
    public String getHeadline() {
        return mHeadline;
    }

    public String getDescription() {
        return mDescription;
    }

    public IndexItemIcons getIndexItemIcons() {
        return mIndexItemIcons;
    }

    public int getOwnerId() {
        return mOwnerId;
    }

    public void setOwnerId(int ownerId) {
        this.mOwnerId = ownerId;
    }

    public String getMagId() {
        return mMagId;
    }

    public void setMagId(String magId) {
        this.mMagId = magId;
    }

    @Override
    public String toString() {
        // Missing optional values print as "null"; the description, icons, owner and magazine id
        // are left out.
        return "From: " + getFrom() + ", To: " + getTo() + ", Image: " + getImageFileName() + ", Section: " + getSection() + ", Headline: \"" + getHeadline() + "\"";
    }
}
