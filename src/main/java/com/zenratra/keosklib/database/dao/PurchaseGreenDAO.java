/*
 * Stores and reads purchase rows through the greenDAO PurchaseDao that the helper's session
 * supplies. Each method issues one query or write on that DAO, and no state carries between calls
 * except the last inserted entity kept in mPurchase. Lookups and deletions always filter by user
 * id, combined with the magazine id or the registered flag.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.PurchaseInterface;

import database.Purchase;
import database.PurchaseDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.List;

public class PurchaseGreenDAO implements PurchaseInterface {

    private final PurchaseDao mPurchaseDao;

    private Purchase mPurchase;

    public PurchaseGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mPurchaseDao = databaseHelper.getConnectionGreenDao(context).getPurchaseDao();
    }

    @Override
    public long insert(String localizedPrice, double price, int priceID, boolean registered, String transID, String transReceipt, long userID, String magID) {
        // The null key makes the database assign the row id, and greenDAO's insert returns that id
        // to the caller.
        mPurchase = new Purchase(null, localizedPrice, price, priceID, registered, transID, transReceipt, userID, magID);
        long result = mPurchaseDao.insert(mPurchase);
        return result;
    }

    @Override
    public Purchase select(long userID, String magID) {
        List<Purchase> listWithData = mPurchaseDao.queryBuilder().where(PurchaseDao.Properties.UserID.eq(userID),
                PurchaseDao.Properties.MagID.eq(magID)).list();
        // Several rows can match one user and magazine; the query sets no order, so "first" is
        // whatever the list yields, and an empty list gives null.
        return (listWithData.size() != 0) ? listWithData.get(0) : null;
    }

    @Override
    public List<Purchase> selectAll(long userID) {
        List<Purchase> listWithData = mPurchaseDao.queryBuilder().where(PurchaseDao.Properties.UserID.eq(userID)).list();
        return listWithData;
    }

    @Override
    public void update(Purchase purchase) {
        mPurchaseDao.update(purchase);
    }

    @Override
    public void delete(long userID, boolean registered) {
        // Both conditions in one where call are ANDed, so only the user's rows with exactly this
        // registered flag go.
        DeleteQuery<Purchase> delete = mPurchaseDao.queryBuilder().where(PurchaseDao.Properties.UserID.eq(userID),
                PurchaseDao.Properties.Registered.eq(registered)).buildDelete();
        // Runs one DELETE statement; entities already loaded into the session stay attached to it.
        delete.executeDeleteWithoutDetachingEntities();
    }
}
