/*
 * Holds one TEMP row: an optional id plus magID, ownerID and size, all nullable. TempDao reads and
 * writes it through the accessors and the four-argument constructor.
 */
package database;

/**
 * Entity mapped to table TEMP.
 */
public class Temp {

    /**
     * Null before insert; TempDao sets it from SQLite's row id afterwards.
     */
    private Long id;
    private String magID;
    private Integer ownerID;
    private Integer size;

    public Temp() {
    }

    public Temp(Long id) {
        this.id = id;
    }

    /**
     * Parameter order matches the TEMP column order that TempDao.readEntity passes by position.
     */
    public Temp(Long id, String magID, Integer ownerID, Integer size) {
        this.id = id;
        this.magID = magID;
        this.ownerID = ownerID;
        this.size = size;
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

    public Integer getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(Integer ownerID) {
        this.ownerID = ownerID;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

}
