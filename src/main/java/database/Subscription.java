/*
 * Holds one SUBSCRIPTION row as five nullable fields with no id of its own. SubscriptionDao fills
 * it by position, so the all-fields constructor's parameter order follows the table's column
 * order.
 */
package database;

/**
 * Entity mapped to table SUBSCRIPTION.
 */
public class Subscription {

    private Integer priceID;
    private Integer quantity;
    private Integer subscriptionID;
    private String type;
    private Integer userID;

    /**
     * Every field starts as null; if stored through the DAO in this state, it becomes a row of
     * NULLs.
     */
    public Subscription() {
    }

    /**
     * Parameter order matches SubscriptionDao.Properties ordinals 0 to 4, which readEntity passes
     * in that order.
     */
    public Subscription(Integer priceID, Integer quantity, Integer subscriptionID, String type, Integer userID) {
        this.priceID = priceID;
        this.quantity = quantity;
        this.subscriptionID = subscriptionID;
        this.type = type;
        this.userID = userID;
    }

    public Integer getPriceID() {
        return priceID;
    }

    public void setPriceID(Integer priceID) {
        this.priceID = priceID;
    }

    public Integer getQuantity() {
        return quantity;
    }

    public void setQuantity(Integer quantity) {
        this.quantity = quantity;
    }

    public Integer getSubscriptionID() {
        return subscriptionID;
    }

    public void setSubscriptionID(Integer subscriptionID) {
        this.subscriptionID = subscriptionID;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getUserID() {
        return userID;
    }

    public void setUserID(Integer userID) {
        this.userID = userID;
    }

}
