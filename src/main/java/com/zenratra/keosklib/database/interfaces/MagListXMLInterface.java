/*
 * Declares storage of raw magazine-list answers keyed by URL, each with a timestamp and the date
 * of its download.
 */
package com.zenratra.keosklib.database.interfaces;

import database.MagListXML;

import java.util.Date;
import java.util.List;

/**
 * Server answers kept by their URL.
 */
public interface MagListXMLInterface {
    long insert(String url, byte[] xml, long timestamp, Date downloadDate);

    List<MagListXML> select(String url);

    void delete(String url);
}
