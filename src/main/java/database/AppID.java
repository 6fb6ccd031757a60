/*
 * Persistent record of the APP_ID table: a nullable row id, a userID and an appID string, written
 * and read column by column by AppIDDao. A null id lets SQLite assign the row id on insert.
 */
package database;

/**
 * Entity mapped to table APP_ID.
 */
public class AppID {

    private Long id;
    private Long userID;
    private String appID;

    public AppID() {
    }

    public AppID(Long id) {
        this.id = id;
    }

    public AppID(Long id, Long userID, String appID) {
        this.id = id;
        this.userID = userID;
        this.appID = appID;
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

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

}
