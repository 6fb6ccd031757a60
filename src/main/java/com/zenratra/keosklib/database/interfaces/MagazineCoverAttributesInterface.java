/*
 * Contract for reading and writing cover metadata rows, where insert and update take every
 * attribute positionally and delete and select are keyed by a magazine ID string.
 */
package com.zenratra.keosklib.database.interfaces;

import database.MagazineCoverAttributes;

import java.util.List;

/**
 * Manage the cover attributes of magazines.
 */
public interface MagazineCoverAttributesInterface {

    /**
     * Takes 25 positional parameters, many of them adjacent ints, Strings or booleans, so swapped
     * arguments of the same type compile without error; returns a long.
     */
    long insert(
            int ID,
            int Folgenummer,
            String Name,
            int Preview,
            int rotate,
            int downloaded,
            boolean free,
            boolean hasEmbeddedSubscription,
            boolean isNew,
            int NewFlag,
            String CoverName,
            int CoverWidth,
            int CoverHeight,
            long blobSize,
            String description,
            int status,
            String win,
            String mac,
            String ios,
            String Publisher,
            String Category,
            String DescriptionLang1,
            String DirectBuyURL,
            boolean ReaderOnly,
            int mobile
    );

    /**
     * Unlike insert, takes from_magID and magID and has no rotate, downloaded or DirectBuyURL
     * parameters, so those attributes cannot be changed through this method.
     */
    int update(int ID,
               int Folgenummer,
               String Name,
               int Preview,
               int from_magID,
               int magID,
               boolean free,
               boolean hasEmbeddedSubscription,
               boolean isNew,
               int NewFlag,
               String CoverName,
               int CoverWidth,
               int CoverHeight,
               long blobSize,
               String description,
               int status,
               String win,
               String mac,
               String ios,
               String Publisher,
               String Category,
               String DescriptionLang1,
               boolean ReaderOnly,
               int mobile
    );

    void delete(String magID);

    /**
     * Returns a list rather than a single row, so callers must be ready for more than one entry
     * for one magID.
     */
    List<MagazineCoverAttributes> select(String magID);

    List<MagazineCoverAttributes> selectAll();

}
