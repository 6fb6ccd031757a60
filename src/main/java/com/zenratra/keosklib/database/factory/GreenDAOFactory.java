/*
 * Concrete factory that turns a single DatabaseHelperInterface into DAO objects: the constructor
 * captures the helper once, and each getter constructs a new DAO from that helper and the Context
 * it is given. No instances are cached, so two calls to the same getter return two separate
 * objects, and the only state they share is the helper. Every DAO here is built with the same
 * argument order, helper first and Context second. The factory itself keeps no reference to any
 * Context.
 */
package com.zenratra.keosklib.database.factory;

import android.content.Context;

import com.zenratra.keosklib.database.dao.AppIDGreenDAO;
import com.zenratra.keosklib.database.dao.ArticleOverviewGreenDAO;
import com.zenratra.keosklib.database.dao.ArticlesGreenDAO;
import com.zenratra.keosklib.database.dao.BookmarkGreenDAO;
import com.zenratra.keosklib.database.dao.CategoryXMLGreenDAO;
import com.zenratra.keosklib.database.dao.DownloadGreenDAO;
import com.zenratra.keosklib.database.dao.FavoritesGreenDAO;
import com.zenratra.keosklib.database.dao.ImportGreenDAO;
import com.zenratra.keosklib.database.dao.MagListXMLGreenDAO;
import com.zenratra.keosklib.database.dao.MagazineCoverAttributesGreenDAO;
import com.zenratra.keosklib.database.dao.MagazineGreenDAO;
import com.zenratra.keosklib.database.dao.MagazineViewedGreenDAO;
import com.zenratra.keosklib.database.dao.OfflineTrackingDAO;
import com.zenratra.keosklib.database.dao.PurchaseGreenDAO;
import com.zenratra.keosklib.database.dao.RatingGreenDAO;
import com.zenratra.keosklib.database.dao.SubscriptionGreenDAO;
import com.zenratra.keosklib.database.dao.TempGreenDAO;
import com.zenratra.keosklib.database.dao.UsersGreenDAO;
import com.zenratra.keosklib.database.dao.ViewedGreenDAO;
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

public class GreenDAOFactory extends DAOFactory {

    /**
     * Set once and never reassigned, so every DAO created by this factory receives the same helper
     * object.
     */
    private final DatabaseHelperInterface mDatabaseHelper;

    /**
     * Stores the helper without validation; a null helper is accepted here and only reaches the
     * DAOs it is passed to.
     */
    public GreenDAOFactory(DatabaseHelperInterface databaseHelper) {
        mDatabaseHelper = databaseHelper;
    }

    /**
     * Returns a fresh UsersGreenDAO on each call; callers that want one shared instance must keep
     * the returned object themselves.
     */
    @Override
    public UsersInterface getUsersDAO(Context context) {
        return new UsersGreenDAO(mDatabaseHelper, context);
    }

    @Override
    public AppIDInterface getAppIDDAO(Context context) {
        return new AppIDGreenDAO(mDatabaseHelper, context);
    }

    @Override
    public ArticleOverviewInterface getArticleOverviewDAO(Context context) {
        return new ArticleOverviewGreenDAO(mDatabaseHelper, context);
    }

    @Override
    public ArticlesInterface getArticlesDAO(Context context) {
        return new ArticlesGreenDAO(mDatabaseHelper, context);
    }

    @Override
    public MagazineViewedInterface getMagazineViewedDAO(Context context) {
        return new MagazineViewedGreenDAO(mDatabaseHelper, context);
    }

    /**
     * Builds OfflineTrackingDAO with the same helper and Context arguments as the other getters.
     */
    @Override
    public OfflineTrackingInterface getOfflineTrackingDAO(Context context) {
        return new OfflineTrackingDAO(mDatabaseHelper, context);
    }

    /**
     * Purchase and subscription DAOs come from separate getters but receive the same helper, so
     * both work through one shared database helper.
     */
    @Override
    public PurchaseInterface getPurchaseDAO(Context context) {
        return new PurchaseGreenDAO(mDatabaseHelper, context);
    }

    @Override
    public SubscriptionInterface getSubscriptionDAO(Context context) {
        return new SubscriptionGreenDAO(mDatabaseHelper, context);
    }

    /**
     * The Context is passed through unchanged; what the DAO does with it is decided by that class,
     * not by the factory.
     */
    @Override
    public DownloadInterface getDownloadDAO(Context context) {
        return new DownloadGreenDAO(mDatabaseHelper, context);
    }

    @Override
    public BookmarkInterface getBookmarkDAO(Context context) {
        return new BookmarkGreenDAO(mDatabaseHelper, context);
    }

    @Override
    public CategoryXMLInterface getCategoryXMLDAO(Context context) {
        return new CategoryXMLGreenDAO(mDatabaseHelper, context);
    }

    @Override
    public MagListXMLInterface getMagListXMLDAO(Context context) {
        return new MagListXMLGreenDAO(mDatabaseHelper, context);
    }

    @Override
    public RatingInterface getRatingDAO(Context context) {
        return new RatingGreenDAO(mDatabaseHelper, context);
    }

    @Override
    public ViewedInterface getViewedDAO(Context context) {
        return new ViewedGreenDAO(mDatabaseHelper, context);
    }

    @Override
    public ImportInterface getImportDAO(Context context) {
        return new ImportGreenDAO(mDatabaseHelper, context);
    }

    @Override
    public FavoritesInterface getFavoritesDAO(Context context) {
        return new FavoritesGreenDAO(mDatabaseHelper, context);
    }

    @Override
    public MagazineInterface getMagazineDAO(Context context) {
        return new MagazineGreenDAO(mDatabaseHelper, context);
    }

    @Override
    public TempInterface getTempDAO(Context context) {
        return new TempGreenDAO(mDatabaseHelper, context);
    }

    /**
     * Together the overrides in this class cover each abstract getter declared in DAOFactory,
     * which this class needs in order to be concrete.
     */
    @Override
    public MagazineCoverAttributesInterface getMagazineCoverAttributesDAO(Context context) {
        return new MagazineCoverAttributesGreenDAO(mDatabaseHelper, context);
    }
}
