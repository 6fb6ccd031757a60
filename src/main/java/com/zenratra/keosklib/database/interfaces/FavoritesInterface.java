/*
 * Contract for favourite magazines: add by magazine ID, list all or fetch one, and update or
 * delete rows through SQL-style where clauses with int results.
 */
package com.zenratra.keosklib.database.interfaces;

import android.content.ContentValues;

import database.Favorite;

import java.util.List;

public interface FavoritesInterface {
    long insert(int App, String strMagID);

    List<Favorite> select();

    Favorite selectFavoriteMagazine(String strMagID);

    int delete(String id, String where, String[] whereArgs);

    int update(String id, ContentValues values, String where,
               String[] whereArgs);

    int deleteFavoriteMagazine(long id, String MagazineId);
}
