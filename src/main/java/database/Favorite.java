/*
 * Holds one FAVORITE row: a userID and magID pair with no id field, so FavoriteDao has no key to
 * identify it by.
 */
package database;

/**
 * Entity mapped to table FAVORITE.
 */
public class Favorite {

    /**
     * This userID is an Integer, unlike the Long userID in Download and Bookmark, so FavoriteDao
     * reads it with getInt.
     */
    private Integer userID;
    private String magID;

    public Favorite() {
    }

    public Favorite(Integer userID, String magID) {
        this.userID = userID;
        this.magID = magID;
    }

    public Integer getUserID() {
        return userID;
    }

    public void setUserID(Integer userID) {
        this.userID = userID;
    }

    public String getMagID() {
        return magID;
    }

    public void setMagID(String magID) {
        this.magID = magID;
    }

}
