/*
 * Holds one issue's cover and issue data: identifiers, title, size and page counts, cover image
 * URLs in five sizes, media counts and flags. Items are built from database attributes, from the
 * older positional constructor, or as copies of another item. Identity and cover fields are final,
 * while counts, flags and external ids can change through setters. When no description was given,
 * getDescription builds a summary from date, pages and size and keeps it. toString and the copy
 * constructor both call it, so they can store that text on the item they read.
 */
package com.zenratra.keosklib.cover;

import com.zenratra.keosklib.util.Util;

import database.MagazineCoverAttributes;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Stores information about the cover of an issue and the issue itself
 */
public class CoverItem implements Serializable {
	/**
	 * No constructor except the copy constructor sets this, so it stays 0 until setRating is
	 * called.
	 */
	private int rating;
	private static final long serialVersionUID = 1L;
	private final String magazine_title;
	private final String magazine_id;

    /**
     * Not final, so the external ids, group title, article fields and the two flags below can be
     * changed after construction through setters.
     */
    private String magazine_external_id;
    private String group_title;
    private String group_external_id;
    private int article_count;
    private boolean articles_enabled;
    private boolean has_index;
    private boolean has_other_issues;

	private final long publish_timestamp;
	private final String xsmall_cover_img_url;
	private final String xlarge_cover_img_url;
	private final String small_cover_img_url;
	private final String medium_cover_img_url;
	private final String large_cover_img_url;
	private final int page_count;
	/**
	 * Byte count; getDescription divides it by 1024 twice to show megabytes.
	 */
	private final int content_size;
	private final int owner_id;
	private boolean for_sale;
	private String description;

    private int group_id;
    private int video_count;
    private int audio_count;
    private int download_count;
    private int gallery_count;
    private int link_count;
    private int rating_count;


    /**
     * Leaves group_id, the media counts, the article fields, the rating values and group_title at
     * their defaults, so isArticlesEnabled is false for items built here until setters change
     * them.
     */
    @Deprecated
    public CoverItem(final String magId, final int ownerId,
                     final String title, final String description,
                     final int numPages, final int downloadSize,
                     final long publishTimestamp,
                     final String xsmallCoverUrl, final String smallCoverUrl, final String mediumCoverUrl, final String largeCoverUrl, final String xlargeCoverUrl,
                     final boolean forSale, final String magazineExternalId, String groupExternalId) {
		magazine_id = magId;
		owner_id = ownerId;
		// The title passes through Util.urlDecodeStr here and in the attributes constructor; the
		// copy constructor takes it as it already stands.
		magazine_title = Util.urlDecodeStr(title);
		page_count = numPages;
		content_size = downloadSize;
		publish_timestamp = publishTimestamp;
		xsmall_cover_img_url = xsmallCoverUrl;
		small_cover_img_url = smallCoverUrl;
		medium_cover_img_url = mediumCoverUrl;
		large_cover_img_url = largeCoverUrl;
		xlarge_cover_img_url = xlargeCoverUrl;
		for_sale = forSale;
		magazine_external_id = magazineExternalId;
        group_external_id = groupExternalId;
        this.description = description;
	}

    /**
     * Reads every field from the database attributes except rating, rating_count and group_title,
     * which stay at their defaults until their setters are called.
     */
    public CoverItem(MagazineCoverAttributes magazineCoverAttributes) {
        magazine_id = magazineCoverAttributes.getMagID();
        owner_id = magazineCoverAttributes.getOwnerID();
        magazine_title = Util.urlDecodeStr(magazineCoverAttributes.getTitle());
        page_count = magazineCoverAttributes.getPages();
        content_size = magazineCoverAttributes.getBytes();
        publish_timestamp = magazineCoverAttributes.getPublishTimestamp();
        xsmall_cover_img_url = magazineCoverAttributes.getXsmallCoverUrl();
        small_cover_img_url = magazineCoverAttributes.getSmallCoverUrl();
        medium_cover_img_url = magazineCoverAttributes.getMediumCoverUrl();
        large_cover_img_url = magazineCoverAttributes.getLargeCoverUrl();
        xlarge_cover_img_url = magazineCoverAttributes.getXlargeCoverUrl();
        for_sale = magazineCoverAttributes.getForSale();
        magazine_external_id = magazineCoverAttributes.getMagExtID()!=null?magazineCoverAttributes.getMagExtID():"";
        group_external_id = magazineCoverAttributes.getGroupExternalId() !=null? magazineCoverAttributes.getGroupExternalId():"";
        description = magazineCoverAttributes.getDetails();

        audio_count = magazineCoverAttributes.getAudio();
        download_count = magazineCoverAttributes.getDownloads();
        gallery_count = magazineCoverAttributes.getGalleries();
        group_id = magazineCoverAttributes.getGroupID();
        has_other_issues = magazineCoverAttributes.getHasEarlierIssues();
        has_index = magazineCoverAttributes.getHasIndex();
        link_count = magazineCoverAttributes.getLinks();
        video_count = magazineCoverAttributes.getVideos();

        // These two attribute values are null-checked as objects, so a missing flag counts as
        // false and a missing count as 0.
        articles_enabled = magazineCoverAttributes.getHasArticles()!=null?magazineCoverAttributes.getHasArticles():false;
        article_count = magazineCoverAttributes.getArticleCount()!=null? magazineCoverAttributes.getArticleCount():0;
    }

    /**
     * Copies every field through item's getters, rebuilding the String fields with new String so
     * the copy holds its own String objects. Because getDescription is used, a source without a
     * description gets its generated summary stored on itself and copied here. Null external ids
     * and a null group title come through as empty strings.
     */
    public CoverItem(CoverItem item) {
        rating = item.getRating();
        xlarge_cover_img_url = new String(item.getXLargeCoverUrl());
        audio_count = item.getAudio();
        page_count = item.getNumPages();
        large_cover_img_url = new String(item.getLargeCoverUrl());
        magazine_title = new String(item.getTitle());
        has_index = item.hasIndex();
        medium_cover_img_url = new String(item.getMediumCoverUrl());
        link_count = item.getLink();
        group_external_id = new String(item.getGroupExternalId());
        small_cover_img_url = new String(item.getSmallCoverUrl());
        content_size = item.getDownloadSize();
        magazine_external_id = new String(item.getMagazineExternalId());
        group_title = new String(item.getGroupTitle());
        article_count = item.getArticleCount();
        rating_count = item.getRatingCount();
        owner_id = item.getOwnerId();
        magazine_id = item.getMagId();
        description = new String(item.getDescription());
        download_count = item.getDownload();
        video_count = item.getVideo();
        group_id = item.getGroupId();

        publish_timestamp = item.getPublishTimestamp();
        has_other_issues = item.hasEarlierIssues();
        xsmall_cover_img_url = new String(item.getXSmallCoverUrl());
        articles_enabled = item.isArticlesEnabled();

        for_sale = item.isForSale();

        gallery_count = item.getGallery();

    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    /**
     * An empty string comes back both when the attributes had no value and when a setter stored
     * null.
     */
    public String getGroupExternalId() { return group_external_id ==null?"": group_external_id; }

    public void setGroupExternalId(String group_external_id) { this.group_external_id = group_external_id; }

    public String getMagazineExternalId() { return magazine_external_id ==null?"": magazine_external_id; }

    public void setMagazineExternalId(String magazine_external_id) {
        this.magazine_external_id = magazine_external_id;
    }

    public String getGroupTitle() { return group_title ==null?"": group_title; }

    public void setGroupTitle(String group_title) {
        this.group_title = group_title;
    }

    public int getArticleCount() {
        return article_count;
    }

    public void setArticleCount(int article_count) {
        this.article_count = article_count;
    }

    public int getRatingCount() {
        return rating_count;
    }

    public void setRatingCount(int rating_count) {
        this.rating_count = rating_count;
    }

    /**
     * Needs both the flag and a positive count: enabled true with article_count 0 still returns
     * false.
     */
    public boolean isArticlesEnabled() {
        return articles_enabled && article_count > 0;
    }

    public void setArticlesEnabled(boolean articles_enabled) {
        this.articles_enabled = articles_enabled;
    }

    // GETTER

	public String getMagId() {
		return magazine_id;
	}

	public int getOwnerId() {
		return owner_id;
	}

	public String getTitle() {
		return magazine_title;
	}

	public int getNumPages() {
		return page_count;
	}

    public int getGroupId() {
        return group_id;
    }

	public int getDownloadSize() {
		return content_size;
	}

	public long getPublishTimestamp() {
		return publish_timestamp;
	}

	/**
	 * Builds a summary only when no description exists. publish_timestamp is read as seconds, and
	 * multiplying by 1000 gives the milliseconds Calendar needs. The size goes from bytes to
	 * megabytes and is rounded, so content_size 5,242,880 gives "5 MB" and 2,621,440 (2.5 MB)
	 * gives "3 MB". The date uses the pattern dd/MM/yy and the device's default time zone.
	 */
	public String getDescription() {
        if(description == null) {
            final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");

            final Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(publish_timestamp * 1000L);

            // The result is written back into description, so every later call returns this text
            // without recomputing it.
            description = dateFormat.format(cal.getTime()) + " / " + page_count
                    + " Pages / " + Math.round(content_size / 1024f / 1024f)
                    +" MB";
        }

		return description;
	}

	public boolean hasIndex() {
		return has_index;
	}

	public boolean hasEarlierIssues() {
		return has_other_issues;
	}

	public boolean isForSale() {
		return for_sale;
	}

	public String getSmallCoverUrl() {
		return small_cover_img_url;
	}

	public String getMediumCoverUrl() {
		return medium_cover_img_url;
	}
	
	public String getLargeCoverUrl() {
		return large_cover_img_url;
	}
	
	public String getXLargeCoverUrl() {
		return xlarge_cover_img_url;
	}

	public String getXSmallCoverUrl() {
		return xsmall_cover_img_url;
	}

    public int getVideo() {
        return video_count;
    }

    public int getAudio() {
        return audio_count;
    }

    public int getGallery() {
        return gallery_count;
    }

    public int getDownload() {
        return download_count;
    }

    public int getLink() {
        return link_count;
    }

	// SETTER

    public void setHasIndex(boolean has_index) {
        this.has_index = has_index;
    }

    public void setHasEarlierIssues(boolean has_earlier_issues) {
        this.has_other_issues = has_earlier_issues;
    }

    public void setForSale(boolean for_sale) {
        this.for_sale = for_sale;
    }

    public void setGroupId(int groupId) {
        this.group_id = groupId;
    }

    /**
     * Calls getDescription, so logging an item that has no description also stores the generated
     * summary on it.
     */
    @Override
    public String toString() {
        return "Title: \"" + getTitle() + "\", Mag ID: " + getMagId()
                + ", Owner ID: " + getOwnerId()
                + ", Has index: " + hasIndex()
                + ",  For sale: " + isForSale()
                + ", Desc: \"" + getDescription()
                + "\", Size: " + getDownloadSize();
    }
}
