/*
 * Contract for subscription records: insert from start month, year, duration and product, list
 * all, delete by product string, and update through SQL-style where clauses.
 */
package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import database.Subscription;

import java.util.List;

public interface SubscriptionInterface {
    long insert(int strID, int lngStarMonth, int lngStartYear, String strDuration, int strProductEx);

    List<Subscription> select();

    int delete(String strProductEx);

    int update(String table, ContentValues values, String where,
               String[] whereArgs);
}
