/*
 * Declares storage of magazine records keyed by magID, holding the raw XML, a checksum, group,
 * owner and page count. The article overview id is set at insert and afterwards changes only
 * through updateArticleOverviewID.
 */
package com.zenratra.keosklib.database.interfaces;

import database.Magazine;

import java.util.List;

public interface MagazineInterface {
    long insert(long checksum, int groupID, String magID, byte[] xml, int ownerID, int pageCount, long articleOverviewID);

    /**
     * Leaves the article overview link as it is.
     */
    void update(long checksum, int groupID, String magID, byte[] xml, int ownerID, int pageCount);

    void updateArticleOverviewID(String magID, long articleOverviewID);

    /**
     * Returns null when no magazine has this id.
     */
    Magazine select(String magID);

    List<Magazine> selectAll();

    void delete(String magID);
}
