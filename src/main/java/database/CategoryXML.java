/*
 * Holds one CATEGORY_XML row: a Long id, a url string and the raw xml bytes, all nullable.
 */
package database;

/**
 * Entity mapped to table CATEGORY_XML.
 */
public class CategoryXML {

    private Long id;
    private String url;
    /**
     * The array is stored and returned by reference, so changing a returned array changes this
     * entity too.
     */
    private byte[] xml;

    public CategoryXML() {
    }

    public CategoryXML(Long id) {
        this.id = id;
    }

    public CategoryXML(Long id, String url, byte[] xml) {
        this.id = id;
        this.url = url;
        this.xml = xml;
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

}
