/*
 * Holds one OFFLINE_TRACKING row, a url and a date with an optional id, as plain nullable fields
 * that OfflineTrackingDao reads and writes through the constructors and accessors.
 */
package database;

/**
 * Entity mapped to table OFFLINE_TRACKING.
 */
public class OfflineTracking {

    /**
     * Null until the row is inserted through the DAO, which then sets it from the row id.
     */
    private Long id;
    private String url;
    private java.util.Date date;

    public OfflineTracking() {
    }

    public OfflineTracking(Long id) {
        this.id = id;
    }

    public OfflineTracking(Long id, String url, java.util.Date date) {
        this.id = id;
        this.url = url;
        this.date = date;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

}
