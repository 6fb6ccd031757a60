/*
 * Persistent record of the ARTICLES table: an external id string, JSON bytes, a timestamp, a
 * download date and articleOverviewId, which is the id of the ArticleOverview row the article
 * belongs to. ArticlesDao reads and writes the fields column by column. An overview's articles
 * list holds the rows whose articleOverviewId equals that overview's id, so setting this field
 * decides which list the article appears in.
 */
package database;

/**
 * Entity mapped to table ARTICLES.
 */
public class Articles {

    private Long id;
    private String externalId;
    private byte[] json;
    private Long timestamp;
    private java.util.Date downloadDate;
    /**
     * Stored in a plain INTEGER column with no constraint, so it can name an overview id that has
     * no row.
     */
    private Long articleOverviewId;

    public Articles() {
    }

    public Articles(Long id) {
        this.id = id;
    }

    public Articles(Long id, String externalId, byte[] json, Long timestamp, java.util.Date downloadDate, Long articleOverviewId) {
        this.id = id;
        this.externalId = externalId;
        this.json = json;
        this.timestamp = timestamp;
        this.downloadDate = downloadDate;
        this.articleOverviewId = articleOverviewId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public byte[] getJson() {
        return json;
    }

    public void setJson(byte[] json) {
        this.json = json;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public java.util.Date getDownloadDate() {
        return downloadDate;
    }

    public void setDownloadDate(java.util.Date downloadDate) {
        this.downloadDate = downloadDate;
    }

    public Long getArticleOverviewId() {
        return articleOverviewId;
    }

    public void setArticleOverviewId(Long articleOverviewId) {
        this.articleOverviewId = articleOverviewId;
    }

}
