/*
 * Declares the record of which magazines each user downloaded, keyed by user id and magazine id.
 * It can list the records across all users or for one user, and remove one pair.
 */
package com.zenratra.keosklib.database.interfaces;

import database.Download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface DownloadInterface {
    long insert(long userID, String magID);

    /**
     * One map per download of the user for this magazine, with the keys "userID" and "magID".
     */
    ArrayList<HashMap<String, String>> select(long userID, String magID);

    List<Download> selectAll();

    List<Download> selectAllForThisUserId(long userID);

    void delete(long userID, String magID);
}
