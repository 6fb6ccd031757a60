/*
 * Obtains the greenDAO Import table accessor from the shared helper; it declares no queries of its
 * own.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.ImportInterface;

import database.ImportDao;

public class ImportGreenDAO implements ImportInterface {

    private final ImportDao mImportDao;

    public ImportGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mImportDao = databaseHelper.getConnectionGreenDao(context).getImportDao();
    }
}
