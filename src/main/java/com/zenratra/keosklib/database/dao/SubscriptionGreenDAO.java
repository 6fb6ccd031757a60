/*
 * Stores Subscription rows holding a price id, quantity, subscription id, type and user id. insert
 * skips any subscription id and user id pair that already exists, select lists all rows, and
 * delete removes all rows of one user.
 */
package com.zenratra.keosklib.database.dao;

import android.content.ContentValues;
import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.SubscriptionInterface;

import database.Subscription;
import database.SubscriptionDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.List;

public class SubscriptionGreenDAO implements SubscriptionInterface {

    private final SubscriptionDao mSubscriptionDao;
    private Subscription mSubscription;

    public SubscriptionGreenDAO(DatabaseHelperInterface mDatabaseHelper, Context context) {
        mSubscriptionDao = mDatabaseHelper.getConnectionGreenDao(context).getSubscriptionDao();
    }

    @Override
    public long insert( int priceID, int quantity, int subscriptionID, String type, int userID ) {
        long result = 0;
        // Example: inserting subscription 5 for user 7 twice adds one row; the second call finds
        // the match and returns 0.
        if(selectByPriceId(subscriptionID,userID).size() ==0) {
            mSubscription = new Subscription(priceID, quantity, subscriptionID, type, userID);
            result = mSubscriptionDao.insert(mSubscription);
        }
        return result;
    }

    @Override
    public List<Subscription> select() {
        List<Subscription> listWithData = mSubscriptionDao.queryBuilder().list();
        return listWithData;
    }

    /**
     * Filters on subscription id and user id, both of which must match.
     */
    public List<Subscription> selectByPriceId(int subscriptionId,int userID) {
        List<Subscription> listWithData = mSubscriptionDao.queryBuilder().
                where(SubscriptionDao.Properties.SubscriptionID.eq(subscriptionId),SubscriptionDao.Properties.UserID.eq(userID)).list();
        return listWithData;
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {

        return 0;
    }

    @Override
    public int delete(String userID) {
        // Removes every subscription of the given user, whatever its subscription id.
        DeleteQuery<Subscription> delete = mSubscriptionDao.queryBuilder().where(SubscriptionDao.Properties.UserID.eq(userID)).buildDelete();
        delete.executeDeleteWithoutDetachingEntities();
        return 0;

    }

}
