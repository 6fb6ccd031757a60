/*
 * Reads and writes Favorite rows pairing a user id with a magazine id through greenDAO. Favorites
 * are added with insert, listed with select, looked up by magazine id alone, and removed either by
 * a raw SQL where clause or by the user and magazine id pair.
 */
package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.FavoritesInterface;

import database.Favorite;
import database.FavoriteDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.List;

public class FavoritesGreenDAO implements FavoritesInterface {

    private final FavoriteDao mFavoriteDAO;

    private Favorite mFavorite;

    public FavoritesGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mFavoriteDAO = databaseHelper.getConnectionGreenDao(context).getFavoriteDao();
    }

    @Override
    public long insert(int userID, String magID) {

        // The last inserted entity is kept in mFavorite; no other method here reads it.
        mFavorite = new Favorite(userID, magID);
        long result = mFavoriteDAO.insert(mFavorite);
        return result;
    }

    @Override
    public List<Favorite> select() {

        List<Favorite> listWithData = mFavoriteDAO.queryBuilder().list();
        return listWithData;
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return 0;
    }

    /**
     * The table argument is not used; the DAO's own table name is passed to the database instead.
     */
    @Override
    public int delete(String table, String whereClause, String[] whereArgs) {
        // Only favorite rows matching the where clause are deleted; the number deleted is returned.
        return mFavoriteDAO.getDatabase().delete(mFavoriteDAO.getTablename(), whereClause, whereArgs);
    }

    @Override
    public int deleteFavoriteMagazine (long userID, String magID)
    {
        // Both conditions must match, so the same magazine kept as a favorite by another user
        // stays.
        DeleteQuery<Favorite> delete = mFavoriteDAO.queryBuilder().where(FavoriteDao.Properties.UserID.eq(userID),FavoriteDao.Properties.MagID.eq(magID)).buildDelete();
        delete.executeDeleteWithoutDetachingEntities();
        return 0;
    }

    @Override
    public Favorite selectFavoriteMagazine( String magID) {
        List<Favorite> favoriteMagazine = mFavoriteDAO.queryBuilder().where(FavoriteDao.Properties.MagID.eq(magID)).list();
        // Matches on magazine id alone, across all users; the first match is returned, or null if
        // there is none.
        return (favoriteMagazine.size() != 0) ? favoriteMagazine.get(0) : null;
    }
}
