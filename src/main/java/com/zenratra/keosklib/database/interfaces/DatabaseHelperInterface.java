/*
 * Supplies the greenDAO session from which every DAO class takes its typed DAO.
 */
package com.zenratra.keosklib.database.interfaces;

import android.content.Context;

import database.DaoSession;

public interface DatabaseHelperInterface {
    DaoSession getConnectionGreenDao(Context context);
}
