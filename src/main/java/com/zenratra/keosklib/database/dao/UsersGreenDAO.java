/*
 * Stores users through the greenDAO UserDao and finds them by any combination of id, email, app id
 * and payment user id. The field-by-field update uses select with id and old email to load the
 * row, changes it and writes it back. mUser only holds the last inserted entity.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.UsersInterface;

import database.User;
import database.UserDao;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class UsersGreenDAO implements UsersInterface {

    private final UserDao mUserDao;

    private User mUser;

    public UsersGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mUserDao = databaseHelper.getConnectionGreenDao(context).getUserDao();
    }

    @Override
    public long insert(long id, String email, String password, String appID, String paymentUserID) {
        // An id of 0 is stored as null, so the database assigns the next free id.
        mUser = new User(id != 0 ? Long.valueOf(id) : null, email, password, appID, paymentUserID);
        long result = mUserDao.insert(mUser);
        return result;
    }

    @Override
    public User select(long id, String email, String appID, String paymentUserID) {
        // Each where call adds an AND condition, so select(0, "a@b", null, null) matches by email
        // alone; with every key 0 or null the query lists all users and the first is returned.
        QueryBuilder<User> queryBuilder = mUserDao.queryBuilder();
        if (id != 0) {
            queryBuilder.where(UserDao.Properties.Id.eq(id));
        }
        if (email != null) {
            queryBuilder.where(UserDao.Properties.Email.eq(email));
        }
        if (appID != null) {
            queryBuilder.where(UserDao.Properties.AppID.eq(appID));
        }
        if (paymentUserID != null) {
            queryBuilder.where(UserDao.Properties.PaymentUserID.eq(paymentUserID));
        }
        List<User> listWithData = queryBuilder.list();
        return (listWithData.size() != 0) ? listWithData.get(0) : null;
    }

    @Override
    public List<User> selectAll() {
        List<User> listWithData = mUserDao.queryBuilder().list();
        return listWithData;
    }

    @Override
    public void update(long id, String oldEmail, String newEmail, String password, String appID, String paymentUserID) {
        // Only id and old email locate the row, so the app id and payment user id can be replaced
        // freely.
        User user = select(id, oldEmail, null, null);
        // only an existing user is updated.
        if (user != null) {
            user.setEmail(newEmail);
            user.setPassword(password);
            user.setAppID(appID);
            user.setPaymentUserID(paymentUserID);
            mUserDao.update(user);
        }
    }

    @Override
    public void update(User user) {
        // The entity must carry its key, because greenDAO's update writes the row with that id.
        mUserDao.update(user);
    }
}
