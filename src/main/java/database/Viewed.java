/*
 * Entity for the VIEWED table that holds only a nullable Long id, mapped by ViewedDao.
 */
package database;

/**
 * Entity mapped to table VIEWED.
 */
public class Viewed {

    private Long id;

    public Viewed() {
    }

    public Viewed(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
