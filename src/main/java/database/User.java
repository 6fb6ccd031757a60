/*
 * Plain data holder for one row of the USER table: a nullable Long id plus four nullable strings,
 * filled and read by UserDao through the five-argument constructor, the getters and the setters.
 */
package database;

/**
 * Entity mapped to table USER.
 */
public class User {

    /**
     * Boxed so that null can mean no key yet; UserDao then leaves the _id column unbound and
     * writes the new row id back after the insert.
     */
    private Long id;
    private String email;
    private String password;
    private String appID;
    private String paymentUserID;

    public User() {
    }

    public User(Long id) {
        this.id = id;
    }

    public User(Long id, String email, String password, String appID, String paymentUserID) {
        this.id = id;
        this.email = email;
        this.password = password;
        this.appID = appID;
        this.paymentUserID = paymentUserID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getPaymentUserID() {
        return paymentUserID;
    }

    public void setPaymentUserID(String paymentUserID) {
        this.paymentUserID = paymentUserID;
    }

}
