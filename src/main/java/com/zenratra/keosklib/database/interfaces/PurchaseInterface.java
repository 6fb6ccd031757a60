/*
 * Declares purchase storage per user and magazine. Each record keeps the localized and numeric
 * price, a price id, the transaction id and receipt, and a registered flag; delete uses that flag
 * to remove all of a user's purchases in one state.
 */
package com.zenratra.keosklib.database.interfaces;

import database.Purchase;

import java.util.List;

public interface PurchaseInterface {
    long insert(String localizedPrice, double price, int priceID, boolean registered, String transID, String transReceipt, long userID, String magID);

    /**
     * Returns the first purchase of the user for this magazine, or null.
     */
    Purchase select(long userID, String magID);

    List<Purchase> selectAll(long userID);

    void update(Purchase purchase);

    /**
     * Deletes the purchases of the user whose registered flag equals the given one.
     */
    void delete(long userID, boolean registered);
}
