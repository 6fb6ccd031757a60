/*
 * Entity for the RATING table, whose only column is the id key.
 */
package database;

/**
 * Entity mapped to table RATING.
 */
public class Rating {

    private Long id;

    public Rating() {
    }

    public Rating(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
