/*
 * Holds the content of one article, read by Gson from the article JSON, with field names equal to
 * the JSON keys. All fields are final and can only be read through getters. The access type is
 * kept as its raw string and mapped to ArticleSummary.AccessType on every call, and the sections
 * are a list of lists of ArticleSection.
 */
package com.zenratra.keosklib.serverapi.article;

import java.util.List;

public class ArticleContent {
    /**
     * Gson binds by field name, so these names must stay equal to the JSON keys; renaming one
     * would leave that field at its default value.
     */
    private final String external_id;
    private final String title;
    private final String cover_image_url;
    private final ArticleCoverImageInfo cover_image_info;
    /**
     * ArticleContentApiCall stores this value next to the cached article JSON when it saves a
     * downloaded article.
     */
    private final long last_update_timestamp;
    private final int image_count;
    private final int video_count;
    private final int from_page;
    private final int to_page;
    private final boolean featured;
    private final boolean is_free;
    private final boolean is_ad;
    private final String access_type;
    /**
     * The two levels come straight from the nesting in the JSON and are returned without any copy
     * or change.
     */
    private final List<List<ArticleSection>> sections;

    public ArticleContent(String external_id, String title, String cover_image_url, ArticleCoverImageInfo cover_image_info, long last_update_timestamp, int image_count, int video_count, int from_page, int to_page, boolean featured, boolean is_free, boolean is_ad, String access_type, String teaser, List<List<ArticleSection>> sections) {
        this.external_id = external_id;
        this.title = title;
        this.cover_image_url = cover_image_url;
        this.cover_image_info = cover_image_info;
        this.last_update_timestamp = last_update_timestamp;
        this.image_count = image_count;
        this.video_count = video_count;
        this.from_page = from_page;
        this.to_page = to_page;
        this.featured = featured;
        this.is_free = is_free;
        this.is_ad = is_ad;
        this.access_type = access_type;
        this.sections = sections;
    }

    public String getExternalId() {
        return external_id;
    }

    public String getTitle() {
        return title;
    }

    public String getCoverImageUrl() {
        return cover_image_url;
    }

    public ArticleCoverImageInfo getCoverImageInfo() {
        return cover_image_info;
    }

    public long getLastUpdateTimestamp() {
        return last_update_timestamp;
    }

    public int getImageCount() {
        return image_count;
    }

    public int getVideoCount() {
        return video_count;
    }

    public int getFromPage() {
        return from_page;
    }

    public int getToPage() {
        return to_page;
    }

    public boolean isFeatured() {
        return featured;
    }

    public boolean isIsFree() {
        return is_free;
    }

    public boolean isIsAd() {
        return is_ad;
    }

    public ArticleSummary.AccessType getAccessType() {
        // Returns null when access_type is null or is neither "full" nor "teaser", because the
        // lookup has no fallback.
        return ArticleSummary.AccessType.get(access_type);
    }

    public List<List<ArticleSection>> getSections() {
        return sections;
    }
}
