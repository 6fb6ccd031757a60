/*
 * Groups one DAO per entity table over a single SQLiteDatabase and hands them out to callers. The
 * constructor clones each DAO's config from the given map and sets up its identity scope with the
 * chosen type. It then builds each DAO with this session and registers it under its entity class.
 * clear() empties every identity scope, so cached entities are dropped and later loads go back to
 * the database. Every DAO here runs against the same database passed in.
 */
package database;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import database.User;
import database.AppID;
import database.ArticleOverview;
import database.Articles;
import database.Magazine;
import database.MagazineCoverAttributes;
import database.Purchase;
import database.Subscription;
import database.Download;
import database.Bookmark;
import database.CategoryXML;
import database.MagListXML;
import database.Rating;
import database.Import;
import database.Viewed;
import database.Favorite;
import database.Temp;
import database.MagazineViewed;
import database.OfflineTracking;

import database.UserDao;
import database.AppIDDao;
import database.ArticleOverviewDao;
import database.ArticlesDao;
import database.MagazineDao;
import database.MagazineCoverAttributesDao;
import database.PurchaseDao;
import database.SubscriptionDao;
import database.DownloadDao;
import database.BookmarkDao;
import database.CategoryXMLDao;
import database.MagListXMLDao;
import database.RatingDao;
import database.ImportDao;
import database.ViewedDao;
import database.FavoriteDao;
import database.TempDao;
import database.MagazineViewedDao;
import database.OfflineTrackingDao;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * These per-session configs carry the identity scope each DAO caches entities in, and clear()
     * reaches those scopes through these fields.
     */
    private final DaoConfig userDaoConfig;
    private final DaoConfig appIDDaoConfig;
    private final DaoConfig articleOverviewDaoConfig;
    private final DaoConfig articlesDaoConfig;
    private final DaoConfig magazineDaoConfig;
    private final DaoConfig magazineCoverAttributesDaoConfig;
    private final DaoConfig purchaseDaoConfig;
    private final DaoConfig subscriptionDaoConfig;
    private final DaoConfig downloadDaoConfig;
    private final DaoConfig bookmarkDaoConfig;
    private final DaoConfig categoryXMLDaoConfig;
    private final DaoConfig magListXMLDaoConfig;
    private final DaoConfig ratingDaoConfig;
    private final DaoConfig importDaoConfig;
    private final DaoConfig viewedDaoConfig;
    private final DaoConfig favoriteDaoConfig;
    private final DaoConfig tempDaoConfig;
    private final DaoConfig magazineViewedDaoConfig;
    private final DaoConfig offlineTrackingDaoConfig;

    /**
     * Each DAO is built once in the constructor, so all callers of one session share the same DAO
     * instances and their caches.
     */
    private final UserDao userDao;
    private final AppIDDao appIDDao;
    private final ArticleOverviewDao articleOverviewDao;
    private final ArticlesDao articlesDao;
    private final MagazineDao magazineDao;
    private final MagazineCoverAttributesDao magazineCoverAttributesDao;
    private final PurchaseDao purchaseDao;
    private final SubscriptionDao subscriptionDao;
    private final DownloadDao downloadDao;
    private final BookmarkDao bookmarkDao;
    private final CategoryXMLDao categoryXMLDao;
    private final MagListXMLDao magListXMLDao;
    private final RatingDao ratingDao;
    private final ImportDao importDao;
    private final ViewedDao viewedDao;
    private final FavoriteDao favoriteDao;
    private final TempDao tempDao;
    private final MagazineViewedDao magazineViewedDao;
    private final OfflineTrackingDao offlineTrackingDao;

    /**
     * daoConfigMap needs an entry for every one of the nineteen DAO classes below. A missing entry
     * makes get return null, and the following clone call throws NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // Stores the database that every DAO created below runs its statements against.
        super(db);

        // Cloning gives this session its own config, so initIdentityScope changes only this copy
        // and not the entry in the shared map.
        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        // The type sets the caching for this DAO. IdentityScopeType.None keeps no cache, while
        // Session keeps entities by key for the session's life.
        userDaoConfig.initIdentityScope(type);

        appIDDaoConfig = daoConfigMap.get(AppIDDao.class).clone();
        appIDDaoConfig.initIdentityScope(type);

        articleOverviewDaoConfig = daoConfigMap.get(ArticleOverviewDao.class).clone();
        articleOverviewDaoConfig.initIdentityScope(type);

        articlesDaoConfig = daoConfigMap.get(ArticlesDao.class).clone();
        articlesDaoConfig.initIdentityScope(type);

        magazineDaoConfig = daoConfigMap.get(MagazineDao.class).clone();
        magazineDaoConfig.initIdentityScope(type);

        magazineCoverAttributesDaoConfig = daoConfigMap.get(MagazineCoverAttributesDao.class).clone();
        magazineCoverAttributesDaoConfig.initIdentityScope(type);

        purchaseDaoConfig = daoConfigMap.get(PurchaseDao.class).clone();
        purchaseDaoConfig.initIdentityScope(type);

        subscriptionDaoConfig = daoConfigMap.get(SubscriptionDao.class).clone();
        subscriptionDaoConfig.initIdentityScope(type);

        downloadDaoConfig = daoConfigMap.get(DownloadDao.class).clone();
        downloadDaoConfig.initIdentityScope(type);

        bookmarkDaoConfig = daoConfigMap.get(BookmarkDao.class).clone();
        bookmarkDaoConfig.initIdentityScope(type);

        categoryXMLDaoConfig = daoConfigMap.get(CategoryXMLDao.class).clone();
        categoryXMLDaoConfig.initIdentityScope(type);

        magListXMLDaoConfig = daoConfigMap.get(MagListXMLDao.class).clone();
        magListXMLDaoConfig.initIdentityScope(type);

        ratingDaoConfig = daoConfigMap.get(RatingDao.class).clone();
        ratingDaoConfig.initIdentityScope(type);

        importDaoConfig = daoConfigMap.get(ImportDao.class).clone();
        importDaoConfig.initIdentityScope(type);

        viewedDaoConfig = daoConfigMap.get(ViewedDao.class).clone();
        viewedDaoConfig.initIdentityScope(type);

        favoriteDaoConfig = daoConfigMap.get(FavoriteDao.class).clone();
        favoriteDaoConfig.initIdentityScope(type);

        tempDaoConfig = daoConfigMap.get(TempDao.class).clone();
        tempDaoConfig.initIdentityScope(type);

        magazineViewedDaoConfig = daoConfigMap.get(MagazineViewedDao.class).clone();
        magazineViewedDaoConfig.initIdentityScope(type);

        offlineTrackingDaoConfig = daoConfigMap.get(OfflineTrackingDao.class).clone();
        offlineTrackingDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config has its identity scope, and each receives
        // this session.
        userDao = new UserDao(userDaoConfig, this);
        appIDDao = new AppIDDao(appIDDaoConfig, this);
        articleOverviewDao = new ArticleOverviewDao(articleOverviewDaoConfig, this);
        articlesDao = new ArticlesDao(articlesDaoConfig, this);
        magazineDao = new MagazineDao(magazineDaoConfig, this);
        magazineCoverAttributesDao = new MagazineCoverAttributesDao(magazineCoverAttributesDaoConfig, this);
        purchaseDao = new PurchaseDao(purchaseDaoConfig, this);
        subscriptionDao = new SubscriptionDao(subscriptionDaoConfig, this);
        downloadDao = new DownloadDao(downloadDaoConfig, this);
        bookmarkDao = new BookmarkDao(bookmarkDaoConfig, this);
        categoryXMLDao = new CategoryXMLDao(categoryXMLDaoConfig, this);
        magListXMLDao = new MagListXMLDao(magListXMLDaoConfig, this);
        ratingDao = new RatingDao(ratingDaoConfig, this);
        importDao = new ImportDao(importDaoConfig, this);
        viewedDao = new ViewedDao(viewedDaoConfig, this);
        favoriteDao = new FavoriteDao(favoriteDaoConfig, this);
        tempDao = new TempDao(tempDaoConfig, this);
        magazineViewedDao = new MagazineViewedDao(magazineViewedDaoConfig, this);
        offlineTrackingDao = new OfflineTrackingDao(offlineTrackingDaoConfig, this);

        // Registering under the entity class lets the session's generic operations that take an
        // entity object find the matching DAO. An unregistered entity class cannot go through
        // them.
        registerDao(User.class, userDao);
        registerDao(AppID.class, appIDDao);
        registerDao(ArticleOverview.class, articleOverviewDao);
        registerDao(Articles.class, articlesDao);
        registerDao(Magazine.class, magazineDao);
        registerDao(MagazineCoverAttributes.class, magazineCoverAttributesDao);
        registerDao(Purchase.class, purchaseDao);
        registerDao(Subscription.class, subscriptionDao);
        registerDao(Download.class, downloadDao);
        registerDao(Bookmark.class, bookmarkDao);
        registerDao(CategoryXML.class, categoryXMLDao);
        registerDao(MagListXML.class, magListXMLDao);
        registerDao(Rating.class, ratingDao);
        registerDao(Import.class, importDao);
        registerDao(Viewed.class, viewedDao);
        registerDao(Favorite.class, favoriteDao);
        registerDao(Temp.class, tempDao);
        registerDao(MagazineViewed.class, magazineViewedDao);
        registerDao(OfflineTracking.class, offlineTrackingDao);
    }
    
    /**
     * Drops the cached entities of every DAO. Objects already handed out stay with their callers,
     * but a later load of the same key builds a new object from the database.
     */
    public void clear() {
        userDaoConfig.getIdentityScope().clear();
        appIDDaoConfig.getIdentityScope().clear();
        articleOverviewDaoConfig.getIdentityScope().clear();
        articlesDaoConfig.getIdentityScope().clear();
        magazineDaoConfig.getIdentityScope().clear();
        magazineCoverAttributesDaoConfig.getIdentityScope().clear();
        purchaseDaoConfig.getIdentityScope().clear();
        subscriptionDaoConfig.getIdentityScope().clear();
        downloadDaoConfig.getIdentityScope().clear();
        bookmarkDaoConfig.getIdentityScope().clear();
        categoryXMLDaoConfig.getIdentityScope().clear();
        magListXMLDaoConfig.getIdentityScope().clear();
        ratingDaoConfig.getIdentityScope().clear();
        importDaoConfig.getIdentityScope().clear();
        viewedDaoConfig.getIdentityScope().clear();
        favoriteDaoConfig.getIdentityScope().clear();
        tempDaoConfig.getIdentityScope().clear();
        magazineViewedDaoConfig.getIdentityScope().clear();
        offlineTrackingDaoConfig.getIdentityScope().clear();
    }

    /**
     * Every getter returns the single DAO instance created in the constructor.
     */
    public UserDao getUserDao() {
        return userDao;
    }

    public AppIDDao getAppIDDao() {
        return appIDDao;
    }

    public ArticleOverviewDao getArticleOverviewDao() {
        return articleOverviewDao;
    }

    public ArticlesDao getArticlesDao() {
        return articlesDao;
    }

    public MagazineDao getMagazineDao() {
        return magazineDao;
    }

    public MagazineCoverAttributesDao getMagazineCoverAttributesDao() {
        return magazineCoverAttributesDao;
    }

    public PurchaseDao getPurchaseDao() {
        return purchaseDao;
    }

    public SubscriptionDao getSubscriptionDao() {
        return subscriptionDao;
    }

    public DownloadDao getDownloadDao() {
        return downloadDao;
    }

    public BookmarkDao getBookmarkDao() {
        return bookmarkDao;
    }

    public CategoryXMLDao getCategoryXMLDao() {
        return categoryXMLDao;
    }

    public MagListXMLDao getMagListXMLDao() {
        return magListXMLDao;
    }

    public RatingDao getRatingDao() {
        return ratingDao;
    }

    public ImportDao getImportDao() {
        return importDao;
    }

    public ViewedDao getViewedDao() {
        return viewedDao;
    }

    public FavoriteDao getFavoriteDao() {
        return favoriteDao;
    }

    public TempDao getTempDao() {
        return tempDao;
    }

    public MagazineViewedDao getMagazineViewedDao() {
        return magazineViewedDao;
    }

    public OfflineTrackingDao getOfflineTrackingDao() {
        return offlineTrackingDao;
    }

}
