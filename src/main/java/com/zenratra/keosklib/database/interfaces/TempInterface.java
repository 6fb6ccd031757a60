/*
 * Declares storage of pending downloads keyed by magID, each with an owner id and a size.
 */
package com.zenratra.keosklib.database.interfaces;

import database.Temp;

import java.util.List;

/**
 * Pending magazine downloads.
 */
public interface TempInterface {
    long insert(String magID, int ownerID, int size);

    /**
     * A null magID selects every pending download.
     */
    List<Temp> select(String magID);

    void delete(String magID);
}
