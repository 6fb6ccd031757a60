/*
 * Plain data holder for one row of the MAGAZINE_COVER_ATTRIBUTES table: each value is a private
 * field with a getter and a setter, and the full constructor sets all 25 fields in the order they
 * are declared. No method validates, converts or derives a value, and every field has a boxed
 * type, so any of them can be null.
 */
package database;

/**
 * Entity mapped to table MAGAZINE_COVER_ATTRIBUTES.
 * 雜誌的 Attributes
 */
public class MagazineCoverAttributes {

    /**
     * Boxed types let a field hold null, which is what a column left empty in a row maps to.
     */
    private Integer audio;
    private Integer bytes;
    private String details;
    private Integer downloads;
    private Integer galleries;
    private Integer groupID;
    private Boolean hasEarlierIssues;
    private Boolean hasIndex;
    private Boolean forSale;
    private Integer links;
    private String magID;
    private Integer ownerID;
    private Integer pages;
    /**
     * A Long rather than an Integer; the class applies no unit or conversion to it.
     */
    private Long publishTimestamp;
    private String title;
    private Integer videos;
    /**
     * The five cover URL fields are independent, and no getter falls back to another size when one
     * is null.
     */
    private String xsmallCoverUrl;
    private String smallCoverUrl;
    private String mediumCoverUrl;
    private String largeCoverUrl;
    private String xlargeCoverUrl;
    /**
     * These four fields match the columns that the version-3 and version-4 upgrade steps add, so
     * rows written before those steps read back null here.
     */
    private String magExtID;
    private String groupExternalId;
    private Boolean hasArticles;
    private Integer articleCount;

    /**
     * Leaves every field null; callers fill it through the setters.
     */
    public MagazineCoverAttributes() {
    }

    /**
     * Arguments are positional and many share a type, for example groupID and ownerID are both
     * Integer, so swapping two of them still compiles.
     */
    public MagazineCoverAttributes(Integer audio, Integer bytes, String details, Integer downloads, Integer galleries, Integer groupID, Boolean hasEarlierIssues, Boolean hasIndex, Boolean forSale, Integer links, String magID, Integer ownerID, Integer pages, Long publishTimestamp, String title, Integer videos, String xsmallCoverUrl, String smallCoverUrl, String mediumCoverUrl, String largeCoverUrl, String xlargeCoverUrl, String magExtID, String groupExternalId, Boolean hasArticles, Integer articleCount) {
        this.audio = audio;
        this.bytes = bytes;
        this.details = details;
        this.downloads = downloads;
        this.galleries = galleries;
        this.groupID = groupID;
        this.hasEarlierIssues = hasEarlierIssues;
        this.hasIndex = hasIndex;
        this.forSale = forSale;
        this.links = links;
        this.magID = magID;
        this.ownerID = ownerID;
        this.pages = pages;
        this.publishTimestamp = publishTimestamp;
        this.title = title;
        this.videos = videos;
        this.xsmallCoverUrl = xsmallCoverUrl;
        this.smallCoverUrl = smallCoverUrl;
        this.mediumCoverUrl = mediumCoverUrl;
        this.largeCoverUrl = largeCoverUrl;
        this.xlargeCoverUrl = xlargeCoverUrl;
        this.magExtID = magExtID;
        this.groupExternalId = groupExternalId;
        this.hasArticles = hasArticles;
        this.articleCount = articleCount;
    }

    public Integer getAudio() {
        return audio;
    }

    public void setAudio(Integer audio) {
        this.audio = audio;
    }

    public Integer getBytes() {
        return bytes;
    }

    public void setBytes(Integer bytes) {
        this.bytes = bytes;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public Integer getDownloads() {
        return downloads;
    }

    public void setDownloads(Integer downloads) {
        this.downloads = downloads;
    }

    public Integer getGalleries() {
        return galleries;
    }

    public void setGalleries(Integer galleries) {
        this.galleries = galleries;
    }

    public Integer getGroupID() {
        return groupID;
    }

    public void setGroupID(Integer groupID) {
        this.groupID = groupID;
    }

    /**
     * Returns the boxed value, so unboxing it into a boolean throws NullPointerException when it
     * was never set.
     */
    public Boolean getHasEarlierIssues() {
        return hasEarlierIssues;
    }

    public void setHasEarlierIssues(Boolean hasEarlierIssues) {
        this.hasEarlierIssues = hasEarlierIssues;
    }

    public Boolean getHasIndex() {
        return hasIndex;
    }

    public void setHasIndex(Boolean hasIndex) {
        this.hasIndex = hasIndex;
    }

    public Boolean getForSale() {
        return forSale;
    }

    public void setForSale(Boolean forSale) {
        this.forSale = forSale;
    }

    public Integer getLinks() {
        return links;
    }

    public void setLinks(Integer links) {
        this.links = links;
    }

    public String getMagID() {
        return magID;
    }

    public void setMagID(String magID) {
        this.magID = magID;
    }

    public Integer getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(Integer ownerID) {
        this.ownerID = ownerID;
    }

    public Integer getPages() {
        return pages;
    }

    public void setPages(Integer pages) {
        this.pages = pages;
    }

    public Long getPublishTimestamp() {
        return this.publishTimestamp;
    }

    public void setPublishTimestamp(Long publishTimestamp) {
        this.publishTimestamp = publishTimestamp;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getVideos() {
        return videos;
    }

    public void setVideos(Integer videos) {
        this.videos = videos;
    }

    public String getXsmallCoverUrl() {
        return xsmallCoverUrl;
    }

    public void setXsmallCoverUrl(String xsmallCoverUrl) {
        this.xsmallCoverUrl = xsmallCoverUrl;
    }

    public String getSmallCoverUrl() {
        return smallCoverUrl;
    }

    public void setSmallCoverUrl(String smallCoverUrl) {
        this.smallCoverUrl = smallCoverUrl;
    }

    public String getMediumCoverUrl() {
        return mediumCoverUrl;
    }

    public void setMediumCoverUrl(String mediumCoverUrl) {
        this.mediumCoverUrl = mediumCoverUrl;
    }

    public String getLargeCoverUrl() {
        return largeCoverUrl;
    }

    public void setLargeCoverUrl(String largeCoverUrl) {
        this.largeCoverUrl = largeCoverUrl;
    }

    public String getXlargeCoverUrl() {
        return xlargeCoverUrl;
    }

    public void setXlargeCoverUrl(String xlargeCoverUrl) {
        this.xlargeCoverUrl = xlargeCoverUrl;
    }

    public String getMagExtID() {
        return magExtID;
    }

    public void setMagExtID(String magExtID) {
        this.magExtID = magExtID;
    }

    public String getGroupExternalId() {
        return groupExternalId;
    }

    public void setGroupExternalId(String groupExternalId) {
        this.groupExternalId = groupExternalId;
    }

    /**
     * Nothing keeps hasArticles consistent with articleCount; each is set separately.
     */
    public Boolean getHasArticles() {
        return hasArticles;
    }

    public void setHasArticles(Boolean hasArticles) {
        this.hasArticles = hasArticles;
    }

    /**
     * null for rows stored before the version-4 column was added, unless it has been set since.
     */
    public Integer getArticleCount() {
        return articleCount;
    }

    public void setArticleCount(Integer articleCount) {
        this.articleCount = articleCount;
    }
}
