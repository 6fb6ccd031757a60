/*
 * Declares storage of category XML as raw bytes keyed by its URL.
 */
package com.zenratra.keosklib.database.interfaces;

import database.CategoryXML;

import java.util.List;

public interface CategoryXMLInterface {
    long insert(String url, byte[] xml);

    List<CategoryXML> select(String url);

    void delete(String url);
}
