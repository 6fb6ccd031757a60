/*
 * Holds one DOWNLOAD row: a Long id, a Long userID and a String magID, all nullable and read and
 * written by DownloadDao.
 */
package database;

/**
 * Entity mapped to table DOWNLOAD.
 */
public class Download {

    private Long id;
    private Long userID;
    private String magID;

    public Download() {
    }

    /**
     * Leaves userID and magID null. A null id lets SQLite choose the row id when the entity is
     * inserted.
     */
    public Download(Long id) {
        this.id = id;
    }

    public Download(Long id, Long userID, String magID) {
        this.id = id;
        this.userID = userID;
        this.magID = magID;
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

}
