/*
 * Contract for article records stored as byte arrays, selected by magazine ID string and deleted
 * singly or through deleteAll.
 */
package com.zenratra.keosklib.database.interfaces;

import database.Articles;

public interface ArticlesInterface {
    long insert(Long lngArticleID, String strMagID, byte[] data, long lngCreationDate);

    Articles select(String strMagID);

    void update(String id, byte[] data, long strReplyID);

    void delete(String id);

    void deleteAll(long id);
}
