/*
 * Holds one content section of an article as read from the article JSON, with field names equal to
 * the JSON keys and read-only getters.
 */
package com.zenratra.keosklib.serverapi.article;

public class ArticleSection {
    /**
     * Kept as the raw number; nothing in this class maps it to a kind of section.
     */
    private final int type_id;
    private final String text;
    private final String url;
    private final SectionAttributes attributes;
    private final String image_url;

    public ArticleSection(int type_id, String text, String url, SectionAttributes attributes, String image_url) {
        this.type_id = type_id;
        this.text = text;
        this.url = url;
        this.attributes = attributes;
        this.image_url = image_url;
    }

    public int getTypeId() {
        return type_id;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public SectionAttributes getAttributes() {
        return attributes;
    }

    public String getImageUrl() {
        return image_url;
    }

}
