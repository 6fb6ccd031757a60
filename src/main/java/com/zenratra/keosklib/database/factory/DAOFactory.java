/*
 * Abstract factory for the library's data-access objects: getDAOFactory wraps a
 * DatabaseHelperInterface in a GreenDAOFactory, and callers then request each DAO through a getter
 * that takes an android Context. Every getter returns an interface type, so callers depend only on
 * the contracts in the interfaces package and not on the concrete classes a subclass builds. The
 * helper is fixed when the factory is created, so every DAO obtained from one factory is built on
 * that same helper.
 */
package com.zenratra.keosklib.database.factory;

import android.content.Context;

import com.zenratra.keosklib.database.interfaces.AppIDInterface;
import com.zenratra.keosklib.database.interfaces.ArticleOverviewInterface;
import com.zenratra.keosklib.database.interfaces.ArticlesInterface;
import com.zenratra.keosklib.database.interfaces.BookmarkInterface;
import com.zenratra.keosklib.database.interfaces.CategoryXMLInterface;
import com.zenratra.keosklib.database.interfaces.DatabaseHelperInterface;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.database.interfaces.FavoritesInterface;
import com.zenratra.keosklib.database.interfaces.ImportInterface;
import com.zenratra.keosklib.database.interfaces.MagListXMLInterface;
import com.zenratra.keosklib.database.interfaces.MagazineCoverAttributesInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.database.interfaces.MagazineViewedInterface;
import com.zenratra.keosklib.database.interfaces.OfflineTrackingInterface;
import com.zenratra.keosklib.database.interfaces.PurchaseInterface;
import com.zenratra.keosklib.database.interfaces.RatingInterface;
import com.zenratra.keosklib.database.interfaces.SubscriptionInterface;
import com.zenratra.keosklib.database.interfaces.TempInterface;
import com.zenratra.keosklib.database.interfaces.UsersInterface;
import com.zenratra.keosklib.database.interfaces.ViewedInterface;

public abstract class DAOFactory {
    /**
     * Builds a new GreenDAOFactory on every call with no caching, so repeated calls yield distinct
     * factories that share whatever helper is passed in; db is not checked for null here.
     */
    public static final DAOFactory getDAOFactory(DatabaseHelperInterface db) {
        return new GreenDAOFactory(db);
    }

    /**
     * Each getter receives the Context per call and the abstract class holds none, so the caller
     * decides which Context each DAO is given.
     */
    public abstract PurchaseInterface getPurchaseDAO(Context context);

    public abstract SubscriptionInterface getSubscriptionDAO(Context context);

    public abstract AppIDInterface getAppIDDAO(Context context);

    public abstract UsersInterface getUsersDAO(Context context);

    public abstract ArticleOverviewInterface getArticleOverviewDAO(Context context);

    public abstract MagazineViewedInterface getMagazineViewedDAO(Context context);

    public abstract ArticlesInterface getArticlesDAO(Context context);

    public abstract DownloadInterface getDownloadDAO(Context context);

    public abstract BookmarkInterface getBookmarkDAO(Context context);

    public abstract CategoryXMLInterface getCategoryXMLDAO(Context context);

    public abstract MagListXMLInterface getMagListXMLDAO(Context context);

    public abstract RatingInterface getRatingDAO(Context context);

    public abstract ViewedInterface getViewedDAO(Context context);

    public abstract ImportInterface getImportDAO(Context context);

    public abstract FavoritesInterface getFavoritesDAO(Context context);

    public abstract MagazineInterface getMagazineDAO(Context context);

    public abstract TempInterface getTempDAO(Context context);

    public abstract OfflineTrackingInterface getOfflineTrackingDAO(Context context);

    /**
     * A concrete subclass must implement every getter, including this one, since none has a
     * default body.
     */
    public abstract MagazineCoverAttributesInterface getMagazineCoverAttributesDAO(Context context);
}
