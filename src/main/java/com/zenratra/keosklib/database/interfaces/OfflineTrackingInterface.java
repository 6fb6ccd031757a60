/*
 * Declares a queue of tracking URLs with their dates, read in full and removed one by id or all
 * together.
 */
package com.zenratra.keosklib.database.interfaces;

import database.OfflineTracking;

import java.util.Date;
import java.util.List;

/**
 * Tracking requests kept while offline, to be sent later.
 */
public interface OfflineTrackingInterface {
    long insert(String url, Date date);

    List<OfflineTracking> selectAll();

    void delete(Long id);

    void deleteAll();
}
