/*
 * Declares storage of viewing records per magazine, each with the date added and a duration;
 * delete takes a table name, a raw where clause and its arguments.
 */
package com.zenratra.keosklib.database.interfaces;

import database.MagazineViewed;

import java.util.Date;
import java.util.List;

public interface MagazineViewedInterface {
    long insert(String magID, Date dateAdded, long duration);

    List<MagazineViewed> select(String magID);

    int update(String magID);

    int delete(String table, String whereClause, String[] whereArgs);

    List<MagazineViewed> selectAll();

    void deleteAll();
}
