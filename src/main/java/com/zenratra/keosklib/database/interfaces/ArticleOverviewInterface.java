/*
 * Contract for inserting, reading, updating and deleting article overview records held as byte
 * arrays.
 */
package com.zenratra.keosklib.database.interfaces;

import database.ArticleOverview;

public interface ArticleOverviewInterface {
    long insert(byte[] data, long App);

    ArticleOverview select(Long articleID);

    void update(Long id, byte[] data, long strReplyID);

    void delete(Long id);
}
