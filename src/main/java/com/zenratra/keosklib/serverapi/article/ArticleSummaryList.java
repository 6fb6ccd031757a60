/*
 * Holds one magazine issue's metadata together with its ArticleSummary entries, read from JSON
 * through field names. Besides plain getters, it offers views over the articles list: the real
 * entry count, and three lists of ids, titles and cover image URLs built in list order. Each view
 * reads articles directly, so a null list makes them throw a NullPointerException.
 */
package com.zenratra.keosklib.serverapi.article;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ArticleSummaryList implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<ArticleSummary> articles;
    private final String external_id;
    private final String title;
    private final String description;
    private final long publish_timestamp;
    private final int page_count;
    /**
     * Returned as received from the JSON; getArticleCountFixed counts the list itself instead.
     */
    private final int article_count;
    private final boolean articles_enabled;
    private final int rating;
    private final int rating_count;
    private final int video_count;
    private final int audio_count;
    private final int gallery_count;
    private final String cover_image_url;

    public ArticleSummaryList(List<ArticleSummary> articles, String external_id, String title, String description, long publish_timestamp, int page_count, int article_count, boolean articles_enabled, int rating, int rating_count, int video_count, int audio_count, int gallery_count, String cover_image_url) {
        // The list is kept as passed and not copied, so later changes to it show through
        // getArticles and through every list built from it.
        this.articles = articles;
        this.external_id = external_id;
        this.title = title;
        this.description = description;
        this.publish_timestamp = publish_timestamp;
        this.page_count = page_count;
        this.article_count = article_count;
        this.articles_enabled = articles_enabled;
        this.rating = rating;
        this.rating_count = rating_count;
        this.video_count = video_count;
        this.audio_count = audio_count;
        this.gallery_count = gallery_count;
        this.cover_image_url = cover_image_url;
    }

    public List<ArticleSummary> getArticles() {
        return articles;
    }


    public String getExternalId() {
        return external_id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getPublishTimestamp() {
        return publish_timestamp;
    }

    public int getPageCount() {
        return page_count;
    }

    public int getArticleCount() {
        return article_count;
    }

    /**
     *
     * @return the real number of entries in the article list
     */
    public int getArticleCountFixed() {
        // Counts the entries actually present; for example, three summaries give 3, whatever
        // article_count says.
        return articles.size();
    }

    public boolean isArticlesEnabled() {
        return articles_enabled;
    }

    public int getRating() {
        return rating;
    }

    public int getRatingCount() {
        return rating_count;
    }

    public int getVideoCount() {
        return video_count;
    }

    public int getAudioCount() {
        return audio_count;
    }

    public int getGalleryCount() {
        return gallery_count;
    }

    public String getCoverImageUrl() {
        return cover_image_url;
    }


    public List<String> getArticleExternalIds() {
        // A new list is built on each call, in the same order and of the same size as articles;
        // for example, summaries with ids "a" and "b" give ["a","b"]. Changing the result does not
        // change articles.
        List<String> result = new ArrayList<String>();
        for (ArticleSummary article : articles) {
            result.add(article.getExternalId());
        }
        return result;
    }

    public List<String> getArticleTitles() {
        // Same walk as for the ids, so index i matches article i; null titles stay in as null
        // entries.
        List<String> result = new ArrayList<String>();
        for (ArticleSummary article : articles) {
            result.add(article.getTitle());
        }
        return result;
    }

    public List<String> getArticleCoverImageUrls() {
        // Same order as articles, so it lines up with the id and title lists; a null
        // cover_image_url stays in as a null entry.
        List<String> result = new ArrayList<String>();
        for (ArticleSummary article : articles) {
            result.add(article.getCoverImageUrl());
        }
        return result;
    }

}
