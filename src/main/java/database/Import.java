/*
 * Holds one IMPORT row, which has only a nullable Long id.
 */
package database;

/**
 * Entity mapped to table IMPORT.
 */
public class Import {

    private Long id;

    public Import() {
    }

    public Import(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
