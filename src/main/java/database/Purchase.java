/*
 * Holds one PURCHASE row: an optional id plus price, transaction and owner fields, all nullable
 * wrapper types so that a NULL column can be told apart from zero or false. PurchaseDao fills it
 * positionally through the nine-argument constructor or through the setters.
 */
package database;

/**
 * Entity mapped to table PURCHASE.
 */
public class Purchase {

    private Long id;
    private String localizedPrice;
    /**
     * Written with bindDouble into a REAL column and read back with getDouble.
     */
    private Double price;
    private Integer priceID;
    /**
     * PurchaseDao stores this as INTEGER 1 or 0; null stays NULL, so there are three states.
     */
    private Boolean registered;
    private String transID;
    private String transReceipt;
    private Long userID;
    private String magID;

    public Purchase() {
    }

    public Purchase(Long id) {
        this.id = id;
    }

    /**
     * Parameter order follows the PURCHASE column order, which PurchaseDao.readEntity relies on
     * when it passes cursor values by position.
     */
    public Purchase(Long id, String localizedPrice, Double price, Integer priceID, Boolean registered, String transID, String transReceipt, Long userID, String magID) {
        this.id = id;
        this.localizedPrice = localizedPrice;
        this.price = price;
        this.priceID = priceID;
        this.registered = registered;
        this.transID = transID;
        this.transReceipt = transReceipt;
        this.userID = userID;
        this.magID = magID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLocalizedPrice() {
        return localizedPrice;
    }

    public void setLocalizedPrice(String localizedPrice) {
        this.localizedPrice = localizedPrice;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Integer getPriceID() {
        return priceID;
    }

    public void setPriceID(Integer priceID) {
        this.priceID = priceID;
    }

    public Boolean getRegistered() {
        return registered;
    }

    public void setRegistered(Boolean registered) {
        this.registered = registered;
    }

    public String getTransID() {
        return transID;
    }

    public void setTransID(String transID) {
        this.transID = transID;
    }

    public String getTransReceipt() {
        return transReceipt;
    }

    public void setTransReceipt(String transReceipt) {
        this.transReceipt = transReceipt;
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
