/*
 * Static facade that turns local SQLite work into single calls, fetching each DAO per call from
 * DatabaseManager's DAO factory for the given Context. Most methods take a DatabaseResponse that
 * may be null and fill it in as an out-parameter: SUCCESS when the DAO calls return normally, or
 * FAILED with the SQLiteException's localized message, while the return value stays null or -1.
 * The active user's id lives in SharedPreferences rather than in the database, and downloads,
 * purchases, purchase checks, subscriptions and the app id setter all read it at call time. The
 * cover-item builders chain a list query with a per-magazine attribute lookup. Article overviews
 * and articles hang off a magazine row through its article overview id, so overview writes must
 * come before article writes.
 */
package com.zenratra.keosklib.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;

import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.database.interfaces.AppIDInterface;
import com.zenratra.keosklib.database.interfaces.ArticleOverviewInterface;
import com.zenratra.keosklib.database.interfaces.ArticlesInterface;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.database.interfaces.FavoritesInterface;
import com.zenratra.keosklib.database.interfaces.MagazineCoverAttributesInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.database.interfaces.MagazineViewedInterface;
import com.zenratra.keosklib.database.interfaces.PurchaseInterface;
import com.zenratra.keosklib.database.interfaces.SubscriptionInterface;
import com.zenratra.keosklib.database.interfaces.UsersInterface;
import com.zenratra.keosklib.serverapi.payment.GetPurchasesApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;

import database.AppID;
import database.ArticleOverview;
import database.Articles;
import database.Download;
import database.Favorite;
import database.Magazine;
import database.MagazineCoverAttributes;
import database.MagazineViewed;
import database.Purchase;
import database.Subscription;
import database.User;

import java.util.ArrayList;
import java.util.List;

public class DatabaseFacade{

    /**
     * Outcome written into DatabaseResponse.status by the facade methods.
     */
    public enum Status { SUCCESS, FAILED }

    /**
     * Mutable result holder passed into facade methods. On success only status is written, so
     * message keeps any earlier value (null for a fresh object). On failure both fields are set.
     */
    public static class DatabaseResponse{

        public Status status;
        public String message;
        public DatabaseResponse(Status status, String message){

            this.status = status;
            this.message = message;
        }

        /**
         * Leaves status null until a facade method fills it in. Callers here compare status
         * against Status.SUCCESS, so an untouched response reads as not successful.
         */
        public DatabaseResponse(){}

        @Override
        public String toString(){
            // Concatenation turns a null message into the text "null", for example "status:
            // SUCCESS; message: null".
            return "status: "+status.toString()+"; message: "+message;
        }
    }

    /**
     * Key of the active user id inside the "MyDataDocument" preferences file, shared by
     * setActiveUserID and getActiveUserID.
     */
    private final static String ACTIVE_USER_KEY = "active_user_key";
    /**
     * Credentials for the default user row that initUser and insertDefaultUser create.
     */
    private final static String DEFAULT_USER_EMAIL = "user@mail.example";
    private final static String DEFAULT_USER_PASSWORD = "DEFAULT_USER_PASSWORD_PLACEHOLDER";

    /**
     * Inserts a user row and returns the DAO's row id, or -1 if SQLite fails. An id of 0 means the
     * real id is taken from the row id that the insert returns.
     */
    public static long insertUser(DatabaseResponse response, Context context, long id, String email, String password, String appID, String paymentUserID, boolean setAsActiveUser){

        // Stays -1 when the insert throws an SQLiteException, so -1 is the failure value seen by
        // callers that ignore the response.
        long rowID = -1;
        UsersInterface usersDAO = DatabaseManager.getInstance().getDAOFactory().getUsersDAO(context);
        try{

            rowID = usersDAO.insert(id, email, password, appID, paymentUserID);

            // set the id if it was 0, take it from the inserted row
            if (id == 0){

                id = rowID;
            }

            // The active id is stored only after the insert succeeded, because an SQLiteException
            // skips this step. When id was 0, the stored value is the inserted row id, not 0.
            if (setAsActiveUser){

                setActiveUserID(context, id);
            }

            // SUCCESS is set only after both the insert and the optional active-id write have run.
            if (response != null){

                response.status =  Status.SUCCESS;
            }

        }catch(SQLiteException e){

            if (response != null){

                response.status =  Status.FAILED;
                response.message = e.getLocalizedMessage();
            }
        }

        return rowID;
    }

    /**
     * All four criteria go to the DAO unchanged. Status is SUCCESS whenever the query does not
     * throw, including when no row matches and null is returned. Callers must check the returned
     * user as well as the status.
     */
    public static User selectUser(DatabaseResponse response, Context context, long id, String email, String appID, String paymentUserID){

        User user = null;

        UsersInterface usersDAO = DatabaseManager.getInstance().getDAOFactory().getUsersDAO(context);
        try{
            user = usersDAO.select(id, email, appID, paymentUserID);

            if (response != null){

                response.status =  Status.SUCCESS;
            }

        }catch(SQLiteException e){

            if (response != null){

                response.status =  Status.FAILED;
                response.message = e.getLocalizedMessage();
            }
        }

        return user;
    }

    /**
     * The row is found by id and oldEmail only, with app id and payment id passed as null. When
     * nothing matches, the update is skipped and the response still reports SUCCESS.
     */
    public static void updateUser(DatabaseResponse response, Context context, long id, String oldEmail, String newEmail, String password, String appID, String paymentUserID){

        UsersInterface usersDAO = DatabaseManager.getInstance().getDAOFactory().getUsersDAO(context);
        try{

            // A pre-check so update runs only for an existing row. The lookup is inside the try,
            // so its SQLiteException is reported like an update failure.
            User user = usersDAO.select(id, oldEmail, null, null);
            if (user != null){

                usersDAO.update(id, oldEmail, newEmail, password, appID, paymentUserID);
            }

            if (response != null){

                response.status =  Status.SUCCESS;
            }

        }catch(SQLiteException e){

            if (response != null){

                response.status =  Status.FAILED;
                response.message = e.getLocalizedMessage();
            }
        }
    }

    public static void deleteUser(DatabaseResponse response, Context context, long id, String email){

        if (response != null){

            response.status =  Status.FAILED;
            response.message = "Not implemented!";
        }
    }

    /**
     * commit() writes synchronously, so a getActiveUserID call right afterwards sees the new id.
     * Its boolean result is not checked.
     */
    public static void setActiveUserID(Context context, long id){

        SharedPreferences mSharedPreferences = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        mSharedPreferences.edit().putLong(ACTIVE_USER_KEY, id).commit();
    }

    public static long getActiveUserID(Context context){

        SharedPreferences mSharedPreferences = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        // Returns -1 when no active user was ever stored. Every method scoped to the active user
        // then queries with id -1.
        return mSharedPreferences.getLong(ACTIVE_USER_KEY, -1);
    }

    public static User getActiveUser(DatabaseResponse response, Context context){

        User user = null;

        long activeUserID = getActiveUserID(context);
        // Selects by id alone, with the other criteria null. When no id is stored, the lookup uses
        // -1, and the response reports SUCCESS with a null user if no row has that id.
        user = selectUser(response, context, activeUserID, null, null, null);

        return user;
    }

    /**
     * Inits the user data in the local db
     */
    public static void initUser(DatabaseResponse response, Context context, String appID){

        // Creates the default user only when the users table is empty, and makes it active.
        // Because the insert passes id 0, the stored active id is the new row id.
        UsersInterface usersDAO = DatabaseManager.getInstance().getDAOFactory().getUsersDAO(context);

        // selectAll runs outside any try, so an SQLiteException here reaches the caller instead of
        // being written into the response.
        List<User> allUsers = usersDAO.selectAll();

        // A null result and an empty list both count as not initialized.
        if (allUsers == null || allUsers.isEmpty()){

            // not initialized yet
            insertUser(response, context, 0, DEFAULT_USER_EMAIL, DEFAULT_USER_PASSWORD, appID, null, true);

        }else{

            // already initialized
            if (response != null) {

                // Any existing user row counts as initialized, even one that is not the default
                // user. The stored active id is left as it is.
                response.status = Status.SUCCESS;
            }
        }
    }

    /**
     * Only insert a default user into the local db
     */
    public static void insertDefaultUser(DatabaseResponse response, Context context, String appID, String paymentUserID, boolean setAsActiveUser){

        // Unlike initUser, this inserts without checking for existing rows. It also passes id 0,
        // so when setAsActiveUser is true the new row id becomes the active id.
        insertUser(response, context, 0, DEFAULT_USER_EMAIL, DEFAULT_USER_PASSWORD, appID, paymentUserID, setAsActiveUser);
    }

    public static void insertDownload(DatabaseResponse response){

        if (response != null){

            response.status =  Status.FAILED;
            response.message = "Not implemented!";
        }
    }

    public static void selectDownload(DatabaseResponse response){

        if (response != null){

            response.status =  Status.FAILED;
            response.message = "Not implemented!";
        }
    }

    public static void updateDownload(DatabaseResponse response){

        if (response != null){

            response.status =  Status.FAILED;
            response.message = "Not implemented!";
        }
    }

    public static void deleteDownload(DatabaseResponse response){

        if (response != null){

            response.status =  Status.FAILED;
            response.message = "Not implemented!";
        }
    }

    /**
     * Returns all downloaded magazines for the active user id
     */
    public static List<Download> getDownloads(DatabaseResponse response, Context context) {

        List<Download> downloads = null;

        DownloadInterface downloadDAO = DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(context);
        try{
            // Read inside the try. With no stored active user, id -1 goes to the DAO.
            long userID = getActiveUserID(context);
            downloads = downloadDAO.selectAllForThisUserId(userID);

            if (response != null) {

                response.status = Status.SUCCESS;
            }

        } catch(SQLiteException e) {

            if (response != null) {

                response.status = Status.FAILED;
                response.message = e.getLocalizedMessage();
            }
        }

        return downloads;
    }

    /**
     * Returns all favorites
     */
    public static List<Favorite> getFavorites(DatabaseResponse response, Context context) {

        List<Favorite> favorites = null;

        FavoritesInterface favoritesDAO = DatabaseManager.getInstance().getDAOFactory().getFavoritesDAO(context);
        try{
            // No user id is passed here, unlike getDownloads and getPurchases.
            favorites = favoritesDAO.select();

            if (response != null) {

                response.status = Status.SUCCESS;
            }

        } catch(SQLiteException e) {

            if (response != null) {

                response.status = Status.FAILED;
                response.message = e.getLocalizedMessage();
            }
        }

        return favorites;
    }

    /**
     * Returns the history of viewed magazines
     */
    public static List<MagazineViewed> getHistory(DatabaseResponse response, Context context) {

        List<MagazineViewed> viewedMagazines = null;

        MagazineViewedInterface viewedMagazineDAO = DatabaseManager.getInstance().getDAOFactory().getMagazineViewedDAO(context);
        try{
            // selectAll takes no user id, so the history is not filtered by the active user at
            // this level.
            viewedMagazines = viewedMagazineDAO.selectAll();

            if (response != null) {

                response.status = Status.SUCCESS;
            }

        } catch(SQLiteException e) {

            if (response != null) {

                response.status = Status.FAILED;
                response.message = e.getLocalizedMessage();
            }
        }

        return viewedMagazines;
    }

    /**
     * Convenience method - builds cover items for all downloaded magazines
     */
    public static CoverItemList getDownloadedCoverItems(DatabaseResponse response, Context context) {

        CoverItemList coverItemList = null;

        // get downloaded mag ids
        DatabaseResponse downloadsResponse = new DatabaseResponse();
        // A private response is used so the download query's outcome can be checked before any
        // cover lookups, then copied to the caller's response on failure.
        List<Download> downloads = getDownloads(downloadsResponse, context);
        if (downloadsResponse.status == Status.SUCCESS){

            List<CoverItem> coverItems = new ArrayList<>();
            MagazineCoverAttributesInterface magCoverAttributesDAO = DatabaseManager.getInstance().getDAOFactory().getMagazineCoverAttributesDAO(context);

            // iterate the downloads, each download contains a magazine ID, which we use to load the attributes need for the cover item
            int nrDownloads = downloads.size();
            // The attribute lookups in this loop are outside any try, so an SQLiteException from
            // them propagates instead of producing FAILED.
            for (int i = 0; i < nrDownloads; i++) {

                // select the entry for the current mag id
                List<MagazineCoverAttributes> magazineCoverAttributesList = magCoverAttributesDAO.select(downloads.get(i).getMagID());

                // Downloads with no stored cover attributes are skipped, and only the first
                // matching row is used. Example: three downloads where one magazine id has no
                // attributes give a list of two cover items.
                if (magazineCoverAttributesList.size() > 0){
                    // transform into a cover item
                    MagazineCoverAttributes magazineCoverAttributes = magazineCoverAttributesList.get(0);
                    CoverItem coverItem = new CoverItem(magazineCoverAttributes);
                    coverItems.add(coverItem);
                }
            }

            // create the cover item list

            coverItemList = new CoverItemList(coverItems);

            // SUCCESS covers the case where some or all downloads had no attributes, including an
            // empty CoverItemList.
            if (response != null) {

                response.status = Status.SUCCESS;
            }
        } else if (response != null){

            // Status and message are forwarded so the caller sees the underlying SQLite error
            // text.
            response.status = downloadsResponse.status;
            response.message = downloadsResponse.message;
        }

        return coverItemList;
    }

    /**
     * Convenience method - builds cover items for all favorites
     */
    public static CoverItemList getFavoritesCoverItems(DatabaseResponse response, Context context) {

        CoverItemList coverItemList = null;

        // get favorite mag ids
        DatabaseResponse favoritesResponse = new DatabaseResponse();
        // Builds the list the same way as getDownloadedCoverItems, but from every favorite row
        // rather than the active user's rows.
        List<Favorite> favorites = getFavorites(favoritesResponse, context);
        if (favoritesResponse.status == Status.SUCCESS){

            List<CoverItem> coverItems = new ArrayList<>();
            MagazineCoverAttributesInterface magCoverAttributesDAO = DatabaseManager.getInstance().getDAOFactory().getMagazineCoverAttributesDAO(context);

            // iterate the favorites, each favorite contains a magazine ID, which we use to load the attributes need for the cover item
            int nrFavorites = favorites.size();
            for (int i = 0; i < nrFavorites; i++) {

                // select the entry for the current mag id
                List<MagazineCoverAttributes> magazineCoverAttributesList = magCoverAttributesDAO.select(favorites.get(i).getMagID());

                // Favorites without attributes are dropped silently, so the cover list can be
                // shorter than the favorites list.
                if (magazineCoverAttributesList.size() > 0){
                    // transform into a cover item
                    MagazineCoverAttributes magazineCoverAttributes = magazineCoverAttributesList.get(0);
                    CoverItem coverItem = new CoverItem(magazineCoverAttributes);
                    coverItems.add(coverItem);
                }
            }

            // create the cover item list

            coverItemList = new CoverItemList(coverItems);

            if (response != null) {

                response.status = Status.SUCCESS;
            }
        } else if (response != null){

            response.status = favoritesResponse.status;
            response.message = favoritesResponse.message;
        }

        return coverItemList;
    }

    /**
     * Convenience method - builds cover items for all viewed magazines
     */
    public static CoverItemList getHistoryCoverItems(DatabaseResponse response, Context context) {

        CoverItemList coverItemList = null;

        // get viewed mag ids
        DatabaseResponse historyResponse = new DatabaseResponse();
        // Uses the unfiltered history list. Each history entry is looked up on its own, so the
        // cover list follows the order and count of the history rows.
        List<MagazineViewed> viewedMagazine = getHistory(historyResponse, context);
        if (historyResponse.status == Status.SUCCESS){

            List<CoverItem> coverItems = new ArrayList<>();
            MagazineCoverAttributesInterface magCoverAttributesDAO = DatabaseManager.getInstance().getDAOFactory().getMagazineCoverAttributesDAO(context);

            // iterate the viewed magazines, each entry contains a magazine ID, which we use to load the attributes need for the cover item
            int nrVieweddMagazines = viewedMagazine.size();
            for (int i = 0; i < nrVieweddMagazines; i++) {

                // select the entry for the current mag id
                List<MagazineCoverAttributes> magazineCoverAttributesList = magCoverAttributesDAO.select(viewedMagazine.get(i).getMagID());

                // Only the first attribute row per magazine id becomes a cover item, and entries
                // without attributes are skipped.
                if (magazineCoverAttributesList.size() > 0){
                    // transform into a cover item
                    MagazineCoverAttributes magazineCoverAttributes = magazineCoverAttributesList.get(0);
                    CoverItem coverItem = new CoverItem(magazineCoverAttributes);
                    coverItems.add(coverItem);
                }
            }

            // create the cover item list

            coverItemList = new CoverItemList(coverItems);

            if (response != null) {

                response.status = Status.SUCCESS;
            }
        } else if (response != null){

            response.status = historyResponse.status;
            response.message = historyResponse.message;
        }

        return coverItemList;
    }

    /**
     * Convenience method - builds cover items for all purchased magazines
     */
    public static CoverItemList getPurchasedCoverItems(DatabaseResponse response, Context context) {

        CoverItemList coverItemList = null;

        // get purchased mag ids
        DatabaseResponse purchasesResponse = new DatabaseResponse();
        // Purchases come from getPurchases, so only the active user's purchases are turned into
        // covers.
        List<Purchase> purchases = getPurchases(purchasesResponse, context);
        if (purchasesResponse.status == Status.SUCCESS){

            List<CoverItem> coverItems = new ArrayList<>();
            MagazineCoverAttributesInterface magCoverAttributesDAO = DatabaseManager.getInstance().getDAOFactory().getMagazineCoverAttributesDAO(context);

            // iterate the purchases, each purchase contains a magazine ID, which we use to load the attributes need for the cover item
            int nrPurchases = purchases.size();
            for (int i = 0; i < nrPurchases; i++) {

                // select the entry for the current mag id
                List<MagazineCoverAttributes> magazineCoverAttributesList = magCoverAttributesDAO.select(purchases.get(i).getMagID());

                // A purchase whose magazine has no cover attributes yields no cover item. For
                // example, two purchases with one missing attribute row give a single cover.
                if (magazineCoverAttributesList.size() > 0){
                    // transform into a cover item
                    MagazineCoverAttributes magazineCoverAttributes = magazineCoverAttributesList.get(0);
                    CoverItem coverItem = new CoverItem(magazineCoverAttributes);
                    coverItems.add(coverItem);
                }
            }

            // create the cover item list

            coverItemList = new CoverItemList(coverItems);

            if (response != null) {

                response.status = Status.SUCCESS;
            }
        } else if (response != null){

            response.status = purchasesResponse.status;
            response.message = purchasesResponse.message;
        }

        return coverItemList;
    }

    /**
     * Populates the MagazineCoverAttributes table with a single magazine
     */
    public static long addMagazineAttribute(Context ctx, CoverItem coverItem) {

        // No response object and no try here, so an SQLiteException from the DAO reaches the
        // caller.
        MagazineCoverAttributesInterface magazineCoverAttributesDAO = DatabaseManager.getInstance().getDAOFactory().getMagazineCoverAttributesDAO(ctx);
        // Each CoverItem getter is passed by position. Changing the DAO's insert parameter order
        // requires the same change here, or columns get swapped with no compile error when the
        // types match.
        long insertedRow = magazineCoverAttributesDAO.insert(coverItem.getAudio(),  coverItem.getDownloadSize(),
                coverItem.getDescription(), coverItem.getDownload(), coverItem.getGallery(), coverItem.getGroupId(),
                coverItem.hasEarlierIssues(), coverItem.hasIndex(), coverItem.isForSale(), coverItem.getLink(), coverItem.getMagId(), coverItem.getOwnerId(),
                coverItem.getNumPages(), coverItem.getPublishTimestamp(), coverItem.getTitle(), coverItem.getVideo(),
                coverItem.getXSmallCoverUrl(), coverItem.getSmallCoverUrl(), coverItem.getMediumCoverUrl(), coverItem.getLargeCoverUrl(), coverItem.getXLargeCoverUrl(),
                coverItem.getMagazineExternalId(), coverItem.getGroupExternalId(), coverItem.isArticlesEnabled(), coverItem.getArticleCount());

        return insertedRow;
    }

    /**
     * Acts as an upsert keyed on user id and magazine id. When a row exists, the work goes to
     * updatePurchase and -1 is returned even on success, so the response, not the return value,
     * tells the outcome.
     */
    public static long insertPurchase(DatabaseResponse response, Context context, String localizedPrice, int priceID, boolean registered, String transID, String transReceipt, String magID, long userID){

        long rowID = -1;

        PurchaseInterface purchaseDAO = DatabaseManager.getInstance().getDAOFactory().getPurchaseDAO(context);

        // This existence check runs outside the try, so an SQLiteException here propagates to the
        // caller.
        Purchase purchase = purchaseDAO.select(userID, magID);
        if (purchase != null){

            updatePurchase(response, context, localizedPrice, priceID, registered, transID, transReceipt, magID, userID);
        }else {

            UsersInterface usersDAO = DatabaseManager.getInstance().getDAOFactory().getUsersDAO(context);
            MagazineInterface magazineDAO = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(context);

            try{

                // The user is looked up by id only. A missing user leaves null and leads to the
                // FAILED branch below rather than an exception.
                User user = usersDAO.select(userID, null, null, null);
                Magazine magazine = magazineDAO.select(magID);

                // A purchase needs a magazine row. A missing one is created with the magazine id,
                // zero numeric fields and an empty byte array, then selected again so the check
                // below sees it.
                if (magazine == null){

                    // in this case we need to insert the magazine first
                    magazineDAO.insert(0L, 0, magID, new byte[0], 0, 0, 0L);
                    magazine = magazineDAO.select(magID);
                }

                if (magazine != null && user != null) {

                    // Inserted only when both the user and the magazine rows exist, and the DAO's
                    // row id is returned.
                    rowID = purchaseDAO.insert(localizedPrice, 0.0, priceID, registered, transID, transReceipt, userID, magID);

                    if (response != null) {

                        response.status = Status.SUCCESS;
                    }

                }else {

                    // The message lists every missing piece. With both missing and user id 7 it
                    // reads "Failed to add magazine: X; User could not be selected: 7", where X is
                    // the magazine id passed in.
                    String message = "";
                    if (magazine == null) {

                        message += "Failed to add magazine: " + magID + "; ";
                    }

                    if (user == null) {

                        message += "User could not be selected: " + userID;
                    }

                    if (response != null) {

                        response.status = Status.FAILED;
                        response.message = message;
                    }
                }

            }catch(SQLiteException e){

                if (response != null) {

                    response.status = Status.FAILED;
                    response.message = e.getLocalizedMessage();
                }
            }
        }

        return rowID;
    }

    /**
     * Unlike selectUser, a query that finds no row reports FAILED with a not-found message, so
     * FAILED here does not always mean an SQLite error.
     */
    public static Purchase selectPurchase(DatabaseResponse response, Context context, long userID, String magID){

        Purchase selectPurchase = null;
        PurchaseInterface purchaseDAO = DatabaseManager.getInstance().getDAOFactory().getPurchaseDAO(context);
        try{

            selectPurchase = purchaseDAO.select(userID, magID);

            if (selectPurchase != null) {

                if (response != null) {

                    response.status = Status.SUCCESS;
                }

            }else {

                if (response != null) {

                    response.status = Status.FAILED;
                    response.message = "Purchase not found for user id: " + userID + "; magazine id: " + magID;
                }
            }

        }catch(SQLiteException e){

            if (response != null){

                response.status = Status.FAILED;
                response.message = e.getLocalizedMessage();
            }
        }
        return selectPurchase;
    }

    public static void updatePurchase(DatabaseResponse response, Context context, String localizedPrice, int priceID, boolean registered, String transID, String transReceipt, String magID, long userID){

        PurchaseInterface purchaseDAO = DatabaseManager.getInstance().getDAOFactory().getPurchaseDAO(context);
        try{
            // Read, modify, write: the stored entity is loaded, its price and transaction fields
            // replaced, and the whole object written back. User id and magazine id stay as they
            // are because they identify the row.
            Purchase purchase = purchaseDAO.select(userID, magID);
            if (purchase != null) {

                purchase.setLocalizedPrice(localizedPrice);
                purchase.setPriceID(priceID);
                purchase.setRegistered(registered);
                purchase.setTransID(transID);
                purchase.setTransReceipt(transReceipt);

                purchaseDAO.update(purchase);

                if (response != null) {

                    response.status = Status.SUCCESS;
                }

            } else {

                if (response != null){

                    response.status = Status.FAILED;
                    response.message = "Purchase not found for: user id: " + userID + "; magazine id: " + magID;
                }
            }

        }catch(SQLiteException e){

            if (response != null) {

                response.status = Status.FAILED;
                response.message = e.getLocalizedMessage();
            }
        }
    }

    public static void deleteRegisteredPurchasesForActiveUser(DatabaseResponse response, Context context){

        PurchaseInterface purchaseDAO = DatabaseManager.getInstance().getDAOFactory().getPurchaseDAO(context);
        try{
            // The active user id is read at call time and passed with the flag true. The DAO
            // decides which rows match.
            purchaseDAO.delete(getActiveUserID(context), true);
            if (response != null){

                response.status = Status.SUCCESS;
            }

        }catch(SQLiteException e){

            if (response != null){

                response.status = Status.FAILED;
                response.message = e.getLocalizedMessage();
            }
        }
    }

    public static void addPurchase(DatabaseResponse response, Context context, String localizedPrice, int priceID, boolean registered, String transID, String transReceipt, String magID){

        // The purchase is stored under whichever user is active now. With no active user,
        // insertPurchase gets -1, the user lookup finds nothing unless a row has that id, and the
        // response reports FAILED.
        long activeUserID = getActiveUserID(context);
        insertPurchase(response, context, localizedPrice, priceID, registered, transID, transReceipt, magID, activeUserID);
    }

    public static List<Purchase> getPurchases(DatabaseResponse response, Context context) {

        List<Purchase> allPurchases = null;

        PurchaseInterface purchaseDAO = DatabaseManager.getInstance().getDAOFactory().getPurchaseDAO(context);
        try{

            long userID = getActiveUserID(context);
            // Filtered by the active user id read at call time.
            allPurchases = purchaseDAO.selectAll(userID);

            if (response != null){

                response.status = Status.SUCCESS;
            }

        }catch(SQLiteException e){

            if (response != null){

                response.status = Status.FAILED;
                response.message = e.getLocalizedMessage();
            }
        }
        return allPurchases;
    }

    /**
     * Returns false both when no purchase exists and when it exists but is unregistered. Only the
     * response status tells these apart.
     */
    public static boolean wasPurchaseRegistered(DatabaseResponse response, Context context, String magID){

        boolean purchaseRegistered = false;

        long userID = getActiveUserID(context);
        Purchase purchase = selectPurchase(response, context, userID, magID);

        if (purchase != null){

            purchaseRegistered = purchase.getRegistered();
        }else{

            // Overwrites the message selectPurchase wrote, including an SQLite error text, with a
            // generic no-purchase message.
            if (response != null){

                response.status = Status.FAILED;
                response.message = "No purchase for mag id: " + magID;
            }
        }

        return purchaseRegistered;
    }

    /**
     * True only when a purchase row exists for the active user and this magazine. The registered
     * flag is not checked.
     */
    public static boolean wasMagazinePurchased(DatabaseResponse response, Context context, String magID){

        boolean purchased = false;

        long userID = getActiveUserID(context);
        Purchase purchase = selectPurchase(response, context, userID, magID);

        if (purchase != null){

            purchased = true;
        }else{

            // As in wasPurchaseRegistered, this replaces selectPurchase's more specific message,
            // so an SQLite failure also reads as "No purchase".
            if (response != null){

                response.status = Status.FAILED;
                response.message = "No purchase for mag id: " + magID;
            }
        }

        return purchased;
    }

    /**
     * Checks if one of the stored subscriptions matches a subscription product of the server response
     */
    public static boolean wasSubscriptionPurchased(Context context, MagazineProductsApiCall.MagazineProductsResponse magazineProducts){

        // getSubscriptions has no try, so an SQLiteException here propagates. No user id is passed
        // to it.
        List<Subscription> purchasedSubscriptions = DatabaseFacade.getSubscriptions(context);
        for (Subscription subs : purchasedSubscriptions){

            for (MagazineProductsApiCall.MagazineProductItem item : magazineProducts.getProducts()){

                // Only products of the two subscription types count. Their subscription id is
                // compared with the stored price id as ints. Example: a stored price id of 12
                // matches a "subscription" product with subscription id 12, and the method returns
                // at that first match.
                if( (item.getType().equals("subscription") || item.getType().equals("autorenewable-subscription")) && item.getSubscriptionId() == subs.getPriceID().intValue()){

                    // this is the subscription
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Writes to the separate app id table keyed by user id, not to the user row that
     * setAppIDForActiveUser changes.
     */
    public static long insertAppID(DatabaseResponse response, Context context, long userID, String appID){

        long rowID = -1;

        AppIDInterface appIDDAO = DatabaseManager.getInstance().getDAOFactory().getAppIDDAO(context);
        try{

            rowID = appIDDAO.insert(userID, appID);

            if (response != null){

                response.status =  Status.SUCCESS;
            }

        }catch(SQLiteException e){

            if (response != null){

                response.status =  Status.FAILED;
                response.message = e.getLocalizedMessage();
            }
        }

        return rowID;
    }

    public static void deleteAppID(DatabaseResponse response, Context context, long userID, String appID){

        AppIDInterface appIDDAO = DatabaseManager.getInstance().getDAOFactory().getAppIDDAO(context);
        try{

            // SUCCESS only means the delete did not throw. It does not show that a matching row
            // existed.
            appIDDAO.delete(userID, appID);

            if (response != null){

                response.status =  Status.SUCCESS;
            }

        }catch(SQLiteException e){

            if (response != null){

                response.status =  Status.FAILED;
                response.message = e.getLocalizedMessage();
            }
        }
    }

    public static List<AppID> selectAppIDs(DatabaseResponse response, Context context, long userID, String appID){

        List<AppID> appIDs = null;

        AppIDInterface appIDDAO = DatabaseManager.getInstance().getDAOFactory().getAppIDDAO(context);
        try{

            // Both user id and app id are passed. How the DAO combines them as filters is up to
            // it.
            appIDs = appIDDAO.select(userID, appID);

            if (response != null){

                response.status =  Status.SUCCESS;
            }

        }catch(SQLiteException e){

            if (response != null){

                response.status =  Status.FAILED;
                response.message = e.getLocalizedMessage();
            }
        }

        return appIDs;
    }

    /**
     * Sets the AppId for the active user locally in the user table (not in the AppId table)
     */
    public static void setAppIDForActiveUser(DatabaseResponse response, Context context, String appID){

        // If the lookup succeeds but finds no row, FAILED is reported. If the lookup fails,
        // nothing happens and the caller's response is left untouched.
        DatabaseResponse getActiveUserResponse = new DatabaseResponse();
        User activeUser = DatabaseFacade.getActiveUser(getActiveUserResponse, context);

        // Only a lookup that succeeded but returned no row is reported as FAILED here.
        if (getActiveUserResponse.status == Status.SUCCESS && activeUser == null){

            if (response != null){

                response.status =  Status.FAILED;
                response.message = "Active user not found";
            }

        }else if (getActiveUserResponse.status == Status.SUCCESS){

            // set the app id
            activeUser.setAppID(appID);

            // update the user
            try{
                // This overload writes the whole modified entity back, unlike the field-by-field
                // update used in updateUser.
                UsersInterface usersDAO = DatabaseManager.getInstance().getDAOFactory().getUsersDAO(context);
                usersDAO.update(activeUser);

                if (response != null){

                    response.status =  Status.SUCCESS;
                }

            }catch(SQLiteException e){

                if (response != null){

                    response.status =  Status.FAILED;
                    response.message = e.getLocalizedMessage();
                }
            }
        }
    }

    /**
     * Ensures the magazine with this external id points at an overview holding the given JSON
     * bytes. No response object and no try, so SQLite errors propagate.
     */
    public static void insertOrUpdateArticleOverview(Context context, String magazineExternalId, byte[] jsonString, long timestamp){

        ArticleOverviewInterface articleOverviewDAO = DatabaseManager.getInstance().getDAOFactory().getArticleOverviewDAO(context);
        MagazineInterface magazineDAO = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(context);

        Magazine magazine = magazineDAO.select(magazineExternalId);

        if (magazine != null){

            ArticleOverview articleOverview = magazine.getArticleOverview();

            // A magazine without an overview gets a new overview row, and the magazine's overview
            // id is then set to the new row id.
            if (articleOverview == null){

                // need to insert
                long articlesId = articleOverviewDAO.insert(jsonString, timestamp);
                magazineDAO.updateArticleOverviewID(magazineExternalId, articlesId);

            }else{

                // need to update
                articleOverviewDAO.update(articleOverview.getId(), jsonString, timestamp);
            }

        }else{

            // first insert the article overview
            long articleOverviewID = articleOverviewDAO.insert(jsonString, timestamp);

            // now insert a "fake" magazine
            magazineDAO.insert(0L, 0, magazineExternalId, new byte[0], 0, 0, articleOverviewID);
        }
    }

    /**
     * Does nothing when the magazine or its overview is missing, so insertOrUpdateArticleOverview
     * must run first for that magazine id.
     */
    public static void insertOrUpdateArticles(Context context, String magazineExternalId, String articleExternalId, byte[] jsonString, long timestamp){

        ArticlesInterface articlesDAO = DatabaseManager.getInstance().getDAOFactory().getArticlesDAO(context);
        MagazineInterface magazineDAO = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(context);

        Magazine magazine = magazineDAO.select(magazineExternalId);

        if (magazine != null){

            // insert the article only if the magazine already has an article overview
            ArticleOverview articleOverview = magazine.getArticleOverview();

            if (articleOverview != null){

                // An existing article is found by its external id alone, not by magazine.
                Articles existingArticle = articlesDAO.select(articleExternalId);

                if (existingArticle == null){

                    articlesDAO.insert(articleOverview.getId(), articleExternalId, jsonString, timestamp);

                }else {

                    // The update call gets no overview id, so an existing article keeps its
                    // original overview link.
                    articlesDAO.update(articleExternalId, jsonString, timestamp);
                }
            }
        }
    }

    public static void deleteArticles(Context context, String magazineExternalId){

        MagazineInterface magazineDAO = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(context);
        ArticleOverviewInterface articleOverviewDAO = DatabaseManager.getInstance().getDAOFactory().getArticleOverviewDAO(context);
        ArticlesInterface articlesDAO = DatabaseManager.getInstance().getDAOFactory().getArticlesDAO(context);

        // get the magazine
        Magazine magazine = magazineDAO.select(magazineExternalId);

        // No-op when the magazine row is missing.
        if (magazine != null){

            long articleOverviewId = magazine.getArticleOverviewID();

            // first delete the corresponding articles
            if (articleOverviewId > 0) {

                articlesDAO.deleteAll(articleOverviewId);
            }

            // now delete the article overview
            articleOverviewDAO.delete(articleOverviewId);

            // finally set to 0
            magazineDAO.updateArticleOverviewID(magazineExternalId, 0L);
        }
    }

    public static void deleteArticle(Context context, String articleExternalId){

        ArticlesInterface articlesDAO = DatabaseManager.getInstance().getDAOFactory().getArticlesDAO(context);
        // Removes only the article row, by external id. Its overview and magazine are not touched.
        articlesDAO.delete(articleExternalId);
    }

    public static void addSubscription(Context context, DatabaseResponse response, GetPurchasesApiCall.Subscription subs){

        SubscriptionInterface subscriptionDAO = DatabaseManager.getInstance().getDAOFactory().getSubscriptionDAO(context);

        try{

            // The active user id is narrowed from long to int. -1 stays -1, but ids above
            // Integer.MAX_VALUE would wrap around.
            subscriptionDAO.insert(subs.getPrice_id(), subs.getQuantity(), subs.getId(), subs.getType(),(int) getActiveUserID(context));

            if (response != null) {

                response.status = Status.SUCCESS;
            }

        }catch(SQLiteException e){

            if (response != null) {

                response.status = Status.FAILED;
                response.message = e.getLocalizedMessage();
            }
        }
    }

    public static List<Subscription> getSubscriptions(Context context){

        SubscriptionInterface subscriptionDAO = DatabaseManager.getInstance().getDAOFactory().getSubscriptionDAO(context);
        // No user id is passed and there is no try, so SQLite errors reach the caller. That
        // includes wasSubscriptionPurchased, which iterates this list directly.
        return subscriptionDAO.select();
    }
}
