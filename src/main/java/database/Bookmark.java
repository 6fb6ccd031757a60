/*
 * Persistent record of the BOOKMARK table: a row id, a userID, a magID string, a page number and
 * the date the bookmark was added. Every field is a nullable object type, so a missing column
 * value can be held as null instead of 0.
 */
package database;

/**
 * Entity mapped to table BOOKMARK.
 */
public class Bookmark {

    private Long id;
    private Long userID;
    private String magID;
    /**
     * Declared as Integer rather than int, so an unknown page can be null; callers that unbox it
     * must check for null first.
     */
    private Integer page;
    private java.util.Date dateAdded;

    public Bookmark() {
    }

    public Bookmark(Long id) {
        this.id = id;
    }

    public Bookmark(Long id, Long userID, String magID, Integer page, java.util.Date dateAdded) {
        this.id = id;
        this.userID = userID;
        this.magID = magID;
        this.page = page;
        this.dateAdded = dateAdded;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public String getMagID() {
        return magID;
    }

    public void setMagID(String magID) {
        this.magID = magID;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public java.util.Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(java.util.Date dateAdded) {
        this.dateAdded = dateAdded;
    }

}
