/*
 * Describes one article in a magazine's article list, filled from JSON through field names equal
 * to the keys. Two getters work out their values instead of returning a field. isIsAd reports an
 * ad only when there is no teaser text. getAccessType turns the raw access_type string into an
 * AccessType through a lookup table that is built once, when the enum loads.
 */
package com.zenratra.keosklib.serverapi.article;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.HashMap;

public class ArticleSummary implements Serializable {
    private static final long serialVersionUID = 1L;

    /** external_id that stands for the magazine cover image, not for an article */
    public static String COVER_ARTICLE_EXTERNAL_ID = "-101";

    private final String external_id;
    private final String title;
    private final String cover_image_url;
    private final ArticleCoverImageInfo cover_image_info;
    /**
     * Same value that ArticleContent carries; ArticleContentApiCall stores it together with the
     * cached article.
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
     * An empty teaser counts the same as a missing one in isIsAd.
     */
    private final String teaser;

    public ArticleSummary(String external_id, String title, String cover_image_url, ArticleCoverImageInfo cover_image_info, long last_update_timestamp, int image_count, int video_count, int from_page, int to_page, boolean featured, boolean is_free, boolean is_ad, String access_type, String teaser) {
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
        this.teaser = teaser;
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

    /**
     *
     * @return true, if it is an ad and has no teaser.
     */
    public boolean isIsAd() {
        // For example, is_ad true with teaser "" gives true, is_ad true with teaser "Read more"
        // gives false, and is_ad false always gives false.
        return is_ad && (teaser == null || "".equals(teaser));
    }

    public AccessType getAccessType() {
        return AccessType.get(access_type);
    }

    public String getTeaser() {
        return teaser;
    }

    public enum AccessType {
        FULL("full"),
        TEASER("teaser");
        /**
         * The exact string used in the JSON's access_type, and the key for LOOKUP.
         */
        private String type;

        /**
         * Filled in the static block from each constant's type string, so "full" maps to FULL and
         * "teaser" maps to TEASER.
         */
        private static HashMap<String, AccessType> LOOKUP = new HashMap<String, AccessType>();

        static {
            for (AccessType accessType : EnumSet.allOf(AccessType.class)) {
                LOOKUP.put(accessType.getType(), accessType);
            }
        }

        private AccessType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        public static AccessType get(String type) {
            // The match is exact and case-sensitive, so "Full", an unknown string or null give
            // null rather than throwing an exception.
            return LOOKUP.get(type);
        }
    }
}
