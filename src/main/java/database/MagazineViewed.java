/*
 * Plain data holder for one MAGAZINE_VIEWED row: an id, a magazine ID string, the date the entry
 * was added and a duration. All four are nullable and are set through constructors or setters with
 * no checks.
 */
package database;

/**
 * Entity mapped to table MAGAZINE_VIEWED.
 */
public class MagazineViewed {

    private Long id;
    private String magID;
    private java.util.Date dateAdded;
    /**
     * Nullable Long; the class fixes no unit for it and does no range check.
     */
    private Long duration;

    public MagazineViewed() {
    }

    public MagazineViewed(Long id) {
        this.id = id;
    }

    public MagazineViewed(Long id, String magID, java.util.Date dateAdded, Long duration) {
        this.id = id;
        this.magID = magID;
        this.dateAdded = dateAdded;
        this.duration = duration;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMagID() {
        return magID;
    }

    public void setMagID(String magID) {
        this.magID = magID;
    }

    public java.util.Date getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(java.util.Date dateAdded) {
        this.dateAdded = dateAdded;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

}
