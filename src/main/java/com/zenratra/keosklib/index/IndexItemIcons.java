/*
 * Maps the optional boolean attributes of an index entry's icons element; each missing attribute
 * reads as false, so an empty element shows no icons.
 */
package com.zenratra.keosklib.index;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * xml data model class - the media an index entry leads to, shown as small icons in the index
 * list, e.g. {@code <icons video="true" gallery="true"/>}
 */
@Root(name = "icons")
public class IndexItemIcons {

    @Attribute(name = "video", required = false)
    private boolean mVideo;

    @Attribute(name = "audio", required = false)
    private boolean mAudio;

    @Attribute(name = "gallery", required = false)
    private boolean mGallery;

    @Attribute(name = "link", required = false)
    private boolean mLink;

    public boolean hasVideo() {
        return mVideo;
    }

    public boolean hasAudio() {
        return mAudio;
    }

    public boolean hasGallery() {
        return mGallery;
    }

    public boolean hasLink() {
        return mLink;
    }
}
