/*
 * Caches category documents as raw bytes in the greenDAO CategoryXML table, keyed by the URL they
 * came from. insert adds a row, select lists the rows for a URL, and delete removes all of them.
 */
package com.zenratra.keosklib.database.dao;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.CategoryXMLInterface;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;

import database.CategoryXML;
import database.CategoryXMLDao;

import de.greenrobot.dao.query.DeleteQuery;

import java.util.List;

public class CategoryXMLGreenDAO implements CategoryXMLInterface {

    private final CategoryXMLDao mCategoryXMLDao;

    private CategoryXML mCategoryXML;

    public CategoryXMLGreenDAO(DatabaseHelperInterface databaseHelper, Context context) {
        mCategoryXMLDao = databaseHelper.getConnectionGreenDao(context).getCategoryXMLDao();
    }

    @Override
    public long insert(String url, byte[] xml) {
        // No check is made for an existing row with this URL; a second insert adds a second row,
        // which select also returns.
        mCategoryXML = new CategoryXML(null, url, xml);
        long result = mCategoryXMLDao.insert(mCategoryXML);
        return result;
    }

    @Override
    public List<CategoryXML> select(String url) {
        List<CategoryXML> listWithData = mCategoryXMLDao.queryBuilder().where(CategoryXMLDao.Properties.Url.eq(url)).list();
        return listWithData;
    }

    @Override
    public void delete(String url) {
        DeleteQuery<CategoryXML> delete = mCategoryXMLDao.queryBuilder().where(CategoryXMLDao.Properties.Url.eq(url)).buildDelete();
        // Removes every row for the URL without detaching already loaded entities from the
        // session.
        delete.executeDeleteWithoutDetachingEntities();
    }
}
