/*
 * Opens the greenDAO RatingDao from the helper's session and keeps it; RatingInterface declares no
 * methods, so no operation uses the DAO.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.RatingInterface;

import database.RatingDao;

public class RatingGreenDAO implements RatingInterface {

    private final RatingDao mRatingDao;

    public RatingGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mRatingDao = databaseHelper.getConnectionGreenDao(context).getRatingDao();
    }
}
