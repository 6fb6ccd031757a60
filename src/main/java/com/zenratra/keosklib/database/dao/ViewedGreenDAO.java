/*
 * Opens the greenDAO ViewedDao from the helper's session and keeps it; ViewedInterface declares no
 * methods, so nothing here uses the DAO.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.ViewedInterface;

import database.ViewedDao;

public class ViewedGreenDAO implements ViewedInterface {

    private final ViewedDao mViewedDao;

    public ViewedGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mViewedDao = databaseHelper.getConnectionGreenDao(context).getViewedDao();
    }
}
