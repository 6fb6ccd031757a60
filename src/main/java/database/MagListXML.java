/*
 * Plain data holder for one MAG_LIST_XML row: an id key, a URL, raw XML bytes kept as a byte
 * array, a numeric timestamp and a download date; MagListXMLDao builds it from cursors and reads
 * it through the getters when binding.
 */
package database;

/**
 * Entity mapped to table MAG_LIST_XML.
 */
public class MagListXML {

    private Long id;
    private String url;
    /**
     * The constructor, setter and getter store and return this array reference as is, so a
     * caller's later changes to the array show through.
     */
    private byte[] xml;
    private Long timestamp;
    private java.util.Date downloadDate;

    public MagListXML() {
    }

    public MagListXML(Long id) {
        this.id = id;
    }

    public MagListXML(Long id, String url, byte[] xml, Long timestamp, java.util.Date downloadDate) {
        this.id = id;
        this.url = url;
        this.xml = xml;
        this.timestamp = timestamp;
        this.downloadDate = downloadDate;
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

    public byte[] getXml() {
        return xml;
    }

    public void setXml(byte[] xml) {
        this.xml = xml;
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

}
