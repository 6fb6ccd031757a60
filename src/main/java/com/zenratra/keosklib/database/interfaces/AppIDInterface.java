/*
 * Declares storage of App.IDs per user: adding one, listing them with an optional id filter, and
 * removing one.
 */
package com.zenratra.keosklib.database.interfaces;

import database.AppID;

import java.util.List;

public interface AppIDInterface {
    long insert(long userID, String appID);

    /**
     * A null appID selects all App.IDs of the user.
     */
    List<AppID> select(long userID, String appID);

    void delete(long userID, String appID);
}
