/*
 * Runs the cover-related server requests of the app as a bound Android service and passes each
 * outcome to every registered CoverTasksListener. Each public download method builds an API call,
 * attaches one of the inner listener classes and runs the call on a thread pool. The listener then
 * adjusts the returned covers for purchases, showroom mode and the payment provider before calling
 * the matching listener callback. The listener list, the per-request-kind retry counters in
 * mAuthRetry, the isDownloading flag, the cached showroom credentials and the response-time
 * tracking IDs are shared by all requests. Clients bind, get the instance through CoverTasksBinder
 * and should call addListener before starting a download, because results go only to listeners
 * registered when the callback runs.
 */
package com.zenratra.keosklib.cover;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Binder;
import android.os.IBinder;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.category.CategoryXmlDownloader;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseFacade.DatabaseResponse;
import com.zenratra.keosklib.database.DatabaseFacade.Status;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall.GenericApiCallListener;
import com.zenratra.keosklib.serverapi.overview.CoverDownloadApiCall;
import com.zenratra.keosklib.serverapi.overview.CoverDownloadBrandedApiCall;
import com.zenratra.keosklib.serverapi.overview.CoverInfoDownloadApiCall;
import com.zenratra.keosklib.serverapi.overview.GroupCoverDownloadApiCall;
import com.zenratra.keosklib.serverapi.overview.MagazineListSizeApiCall;
import com.zenratra.keosklib.serverapi.overview.RootCategoryDownloadApiCall;
import com.zenratra.keosklib.serverapi.overview.ShowroomApiCall;
import com.zenratra.keosklib.serverapi.overview.search.OverviewSearchApiCall;
import com.zenratra.keosklib.serverapi.payment.MagazineProductsApiCall;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventResponseTime;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventType;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;

import database.Purchase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

/**
 * The state here is created in onCreate, so no other method may run before it. Retry counters are
 * keyed by request kind, not by request. Two downloads of the same kind running at once therefore
 * share one counter, and the first of them to finish or abort resets it for both.
 */
public class CoverTasksService extends Service
{
    private static final String LOG_TAG = CoverTasksService.class.getSimpleName();

    /**
     * SharedPreferences keys in the "MyDataDocument" file. downloadCovers reads the showroom
     * customer and password from them, and the showroom listener writes them after a successful
     * login.
     */
    public static final String SHOWROOM_CUSTOMER = "showroomCustomer";
    public static final String SHOWROOM_PWD = "showroomPwd";
    public static final String SHOWROOM = "showroom";
    /**
     * Sentinel group ID meaning that no group was chosen. downloadCovers compares it with equals,
     * so a null groupID counts as a real group rather than as this sentinel.
     */
    public static final String NO_GROUP = "-1";
    /**
     * Sentinel category ID. Any other value, including 0, makes downloadCovers start a category
     * download.
     */
    public static final int NO_CATEGORY = -1;
    /**
     * Passed as both pageStart and pageLength when the showroom download is resent after an
     * authentication request.
     */
    public static final int NO_PAGING = 0;
    /**
     * Passed as the type argument of MagazineListSizeApiCall when a showroom download starts.
     */
    public static final String SHOWROOM_MAGAZINE_LIST_SIZE_TAG = "showroomMagazineListSize";
    /**
     * Key under which getBrandedAppMagazineListSize stores the last positive count it received,
     * and from which it reads the fallback value.
     */
    public static final String BRANDED_MAGAZINE_LIST_SIZE_TAG = "magazineListSize";

    // The number of retries for executing XML downloads if they fail because server access credentials are missing
    private static final int MAX_AUTH_RETRIES = 3;

    // A map that holds for each download request the tag which identifies this request and the number of retries
    // due to required authentication which have already executed
    private HashMap<String, Integer> mAuthRetry;

    // The tag that identifies a showroom cover download request
    public static final String AUTH_RETRY_SHOWROOM_TAG = "showroomCovers";

    // The tag that identifies a category cover download request
    public static final String AUTH_RETRY_CATEGORY_COVERS_TAG = "categoryCovers";

    // The tag that identifies a branded cover download request
    public static final String AUTH_RETRY_BRANDED_COVERS_TAG = "brandedCategoryCovers";

    // The tag that identifies a previous issues cover download request
    public static final String AUTH_RETRY_PREVIOUS_ISSUES_TAG = "previousIssues";

    // The tag that identifies a root category download request
    public static final String AUTH_RETRY_ROOT_CATEGORY_TAG = "rootCategory";

    // The tag that identifies a cover search request
    public static final String AUTH_RETRY_OWERVIEW_SEARCH_TAG = "overviewSearch";

    // The tag that identifies a cover info fetch request
    public static final String AUTH_RETRY_COVER_INFO_TAG = "coverInfo";

    /**
     * Callbacks are called on the thread that delivers the API call result, once for each
     * registered listener, in the order the listeners were added. In every Aborted callback, true
     * means the call was cancelled or its authentication retries ran out, and false means a server
     * error or an empty result.
     */
    public interface CoverTasksListener
    {
        public void onShowroomDownloadAborted(boolean downloadcanceled);

        public void onShowroomDownloadFinished(CoverItemList coversList);

        public void onBrandedCoversDownloadAborted(boolean downloadCancelled);

        public void onBrandedCoversDownloadFinished(CoverItemList coverItemList);

        public void onPreviousIssuesCoversDownloadAborted(boolean downloadCancelled);

        public void onPreviousIssuesCoversDownloadFinished(CoverItemList coverItemList);

        /**
         * Receives the same category ID that was passed to downloadCovers, including when the
         * request was resent after authentication.
         */
        public void onCategoryCoversDownloadAborted(boolean downloadcanceled, int categoryID);

        public void onCategoryCoversDownloadFinished(int category, CoverItemList coverItemList);

        public void onRootCategoryDownloadAborted(boolean downloadCancelled);

        /**
         * Receives null in a branded app, where no request is made at all.
         */
        public void onRootCategoryDownloadFinished(List<CategoryItem> rootCategoryList);

        /**
         * errorMessage is the error text from the API call, or the internet_error string resource
         * once the authentication retries are used up.
         */
        public void onSearchAborted(boolean searchCancelled, String errorMessage);

        public void onSearchFinished(List<OverviewSearchApiCall.OverviewSearchResponse> results);

        public void onCoverInfoDownloadAborted(boolean downloadCanceled);

        /**
         * Receives only the first cover of the returned list.
         */
        public void onCoverInfoDownloadFinished(CoverItem coverItem);

        public void onMagazineProductsDownloadAborted(boolean downloadCanceled);

        public void onMagazineProductsReceived(MagazineProductsApiCall.MagazineProductsResponse response);
    }

    /**
     * Set to null in onDestroy, which is why every notification loop checks it first; a callback
     * arriving after destruction then notifies nobody.
     */
    private List<CoverTasksListener> mListenerList;
    private CoverTasksBinder mBinder;
    private CoverXmlDownloader mCoverDownloader;
    private CategoryXmlDownloader mCategoryDownloader;
    /**
     * Set to true when a root category, category or branded download starts. It is cleared when
     * the matching listener finishes or aborts without cancellation, and by the showroom and
     * previous-issues listeners in every case.
     */
    private boolean isDownloading;
    private TrackingManager mTrackingManager;
    /**
     * Cached showroom credentials. downloadShowroomCovers sets them, and downloadCovers reloads
     * them from preferences when either one is null. They are written to preferences only after a
     * showroom login returns covers.
     */
    private String mShowroomCustomer;
    private String mShowroomPassword;
    // ID which is used to stop tracking of response times.
    private String mGroupCoversDownloadTimeTrackingID = null;

    // ID which is used to stop tracking of response times.
    private String mShowroomDownloadTimeTrackingID = null;

    /**
     * Creates the listener list, the retry map and the binder. Every public method depends on
     * these.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        mListenerList = new ArrayList<CoverTasksService.CoverTasksListener>();
        mTrackingManager = TrackingManager.getInstance();
        mAuthRetry = new HashMap<String, Integer>();

        mBinder = new CoverTasksBinder();
    }

    /**
     * Ignores null and listeners that are already registered, so each listener gets each callback
     * at most once.
     */
    public void addListener(CoverTasksListener coverTaskListener)
    {
        if (!mListenerList.contains(coverTaskListener) && coverTaskListener != null)
        {
            mListenerList.add(coverTaskListener);
        }
    }

    /**
     * Does nothing for null or for a listener that is not registered.
     */
    public void removeListener(CoverTasksListener coverTaskListener)
    {
        if (coverTaskListener != null && mListenerList.contains(coverTaskListener))
        {
            mListenerList.remove(coverTaskListener);
        }
    }

    /**
     * Returns the same binder to every client, so all clients share this single service instance
     * and its listener list.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Empties and nulls the listener list before cancelling the downloaders. Any callback that
     * arrives afterwards finds the list null and does not reach destroyed listeners.
     */
    @Override
    public void onDestroy()
    {
        mListenerList.clear();
        mListenerList = null;
        if (mCategoryDownloader != null)
        {
            mCategoryDownloader.cancelDownloads(true);
        }
        if (mCoverDownloader != null)
        {
            mCoverDownloader.cancelDownloads(true);
        }
        super.onDestroy();
    }

    /**
     * A null cover item is reported at once, on the calling thread, as a non-cancelled abort, and
     * no tracking starts. Otherwise a PAGE_PRICES response-time event starts and the products call
     * runs on the thread pool.
     */
    public void downloadMagazineProduct(CoverItem coverItem)
    {
        if (coverItem == null)
        {
            if (mListenerList != null)
            {
                for (CoverTasksListener coverTasksListener : mListenerList)
                {
                    coverTasksListener.onMagazineProductsDownloadAborted(false);
                }
            }
        }
        else
        {
            // The tracking ID is held in a final local that the anonymous listener captures.
            // Overlapping product requests each stop their own event instead of sharing a field.
            final String productsDownloadTimeTrackingID = TrackingManager.getInstance()
                    .startTimeTrackingEvent(TrackingEventResponseTime.PAGE_PRICES, null);
            MagazineProductsApiCall magazineProductApiCall = new MagazineProductsApiCall(this, coverItem);
            magazineProductApiCall.setListener(new GenericApiCallListener<MagazineProductsApiCall.MagazineProductsResponse>()
            {
                @Override
                public void onCallFinished(String urlString,
                        MagazineProductsApiCall.MagazineProductsResponse response, int responseCode)
                {
                    if (mListenerList != null)
                    {
                        for (CoverTasksListener coverTasksListener : mListenerList)
                        {
                            coverTasksListener.onMagazineProductsReceived(response);
                        }
                    }
                    // startTimeTrackingEvent may return null, so stopping is skipped in that case.
                    // This path passes false, and onCallAborted passes true.
                    if (productsDownloadTimeTrackingID != null)
                    {
                        mTrackingManager.stopTimeTrackingEvent(productsDownloadTimeTrackingID, false);
                    }
                }

                @Override
                public void onCallAborted(String urlString, boolean wasCancelled, int responseCode, String error)
                {
                    if (mListenerList != null)
                    {
                        for (CoverTasksListener listener : mListenerList)
                        {
                            listener.onMagazineProductsDownloadAborted(wasCancelled);
                        }
                    }
                    if (productsDownloadTimeTrackingID != null)
                    {
                        mTrackingManager.stopTimeTrackingEvent(productsDownloadTimeTrackingID, true);
                    }
                }

                @Override
                public void onCallNeedsToBeSentAgain(String urlString)
                {

                }
            });
            // Runs asynchronously. The result arrives only through the anonymous listener above.
            magazineProductApiCall.executeOnThreadPool();
        }
    }

    public boolean isDownloading()
    {
        return isDownloading;
    }

    /**
     * In a branded app no request is sent: every listener at once receives a finished callback
     * with a null list, on the calling thread. Otherwise isDownloading is set and
     * RootCategoriesDownloadListener handles the reply.
     */
    public void downloadRootCategories()
    {
        if (AppConfig.getInstance().isBrandedApp())
        {
            if (mListenerList != null)
            {
                for (CoverTasksListener coverTasksListener : mListenerList)
                {
                    coverTasksListener.onRootCategoryDownloadFinished(null);
                }
            }
        }
        else
        {
            isDownloading = true;
            RootCategoryDownloadApiCall rootCategoryDownload = new RootCategoryDownloadApiCall(this);
            rootCategoryDownload.setListener(new RootCategoriesDownloadListener());
            rootCategoryDownload.executeOnThreadPool();
        }
    }

    /**
     * Blocks the calling thread through get() until the list size call completes, so calling it on
     * the main thread stalls the UI for that long. No value is returned here, and an interruption
     * or a failure inside the call ends the wait without any notice.
     */
    public void getMagazineListSize(Context context, String type)
    {
        MagazineListSizeApiCall magazineListSizeApiCall = new MagazineListSizeApiCall(this, type, mShowroomCustomer,
                mShowroomPassword);
        // Blocks until the list size call has finished
        try
        {
            magazineListSizeApiCall.executeOnThreadPool().get();
        }
        catch (InterruptedException | ExecutionException e)
        {

        }
    }

    /**
     * Fetches the number of magazines in the branded app and blocks the calling thread until the
     * request has finished. Returns the parsed server count, or 0 when the connection, reading or
     * parsing fails inside the task. Falls back to the last stored count, or -1 if none is stored, only
     * when waiting for the task is interrupted or the task throws.
     */
    public int getBrandedAppMagazineListSize(Context context)
    {
        // Set only by the two catch blocks around get(). Only these failures switch the result to
        // the stored value.
        boolean getSizeFailed = false;
        // Stays 0 when the task itself fails, because doInBackground catches its own exceptions
        // and returns 0.
        int magazineListSizeResult = 0;
        String url = Util.getServerUrlBase() + "/clientapi/v1/magazines/branded_app/list_size";
        // Same preferences file that holds the showroom credentials. The editor is final so that
        // onPostExecute can capture it.
        SharedPreferences prefs = context.getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
        final Editor editor = prefs.edit();
        try
        {
            AsyncTaskThreadPool<String, Void, Integer> magazineListSize = new AsyncTaskThreadPool<String, Void, Integer>()
            {
                @Override
                protected Integer doInBackground(String... params)
                {
                    InputStream is = null;
                    // Left at 0 on any connection, protocol, read or parse failure, so the caller
                    // cannot tell a failure from a real count of zero.
                    int result = 0;
                    try
                    {

                        // params[0] is the URL string passed to execute below.
                        URL url = new URL(params[0]);
                        HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                        // Plain GET with no added headers; the response body is expected to be
                        // just the number.
                        urlConnection.setRequestMethod("GET");
                        urlConnection.connect();
                        is = urlConnection.getInputStream();

                        // Lines are joined with no separator, so a body of "12" followed by a
                        // newline becomes "12". Spaces or other text make parseInt throw, and the
                        // result then stays 0.
                        BufferedReader r = new BufferedReader(new InputStreamReader(is));
                        StringBuilder total = new StringBuilder();
                        String line;
                        while ((line = r.readLine()) != null)
                        {
                            total.append(line);
                        }
                        // Example: a body of "37" gives 37. A body of "-5" parses to -5, which is
                        // returned but not stored.
                        result = Integer.parseInt(total.toString());
                    }
                    catch (ProtocolException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IOException | NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Closes only the input stream. It is null when the connection failed
                        // before the stream was opened.
                        if (is != null)
                        {
                            try
                            {
                                is.close();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    return result;
                }

                // Only positive counts are saved, so a failed fetch that returns 0 never
                // overwrites the last good value.
                @Override
                protected void onPostExecute(Integer result)
                {
                    if (result > 0)
                    {
                        editor.putInt(BRANDED_MAGAZINE_LIST_SIZE_TAG, result);
                        editor.commit();
                    }
                }
            };
            // execute(url) starts the task, and get() waits for the value that doInBackground
            // returns.
            magazineListSizeResult = magazineListSize.execute(url).get();
        }
        catch (InterruptedException e)
        {
            getSizeFailed = true;
            e.printStackTrace();
        }
        catch (ExecutionException e)
        {
            getSizeFailed = true;
            e.printStackTrace();
        }
        // Example: after an interruption with 42 stored, 42 is returned. With nothing stored, -1
        // is returned.
        if (getSizeFailed)
        {
            magazineListSizeResult = prefs.getInt(BRANDED_MAGAZINE_LIST_SIZE_TAG, -1);
        }

        return magazineListSizeResult;
    }

    /**
     * Chooses one request kind. In a branded app it always starts branded group covers. Otherwise,
     * when the app is in showroom mode and credentials are available, it starts showroom covers
     * and ignores both IDs. Failing that, a categoryID other than -1 starts category covers, and
     * else a groupID other than "-1" goes to downloadGroupCovers. When both are sentinels, nothing
     * starts and no listener is called.
     */
    public void downloadCovers(final int categoryID, final String groupID, int pageStart, int pageLength)
    {
        if (!AppConfig.getInstance().isBrandedApp()) // not a branded app:
        {
            // check if we are in showroom:
            if (AppConfig.getInstance().isInShowroom())
            {
                // no credentials in memory -> get showroomCustomer and password from SharedPreferences:
                if (mShowroomCustomer == null || mShowroomPassword == null)
                {
                    // Reads the credentials only when one of them is missing from memory. Values
                    // already cached take priority over the stored ones.
                    SharedPreferences sharedPref = getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
                    mShowroomCustomer = sharedPref.getString(SHOWROOM_CUSTOMER, null);
                    mShowroomPassword = sharedPref.getString(SHOWROOM_PWD, null);
                }
                // If either value is still null after loading, showroom mode falls through to the
                // category or group choice below.
                if (mShowroomCustomer != null && mShowroomPassword != null)
                {
                    // startShowroom
                    downloadShowroomCovers(mShowroomCustomer, mShowroomPassword, pageStart, pageLength);
                    // Returning here keeps a showroom request from also starting a category or
                    // group request.
                    return;
                }
            }
            if (categoryID != NO_CATEGORY)
            {
                downloadCategoryCovers(categoryID, pageStart, pageLength);
            }
            else if (!NO_GROUP.equals(groupID))
            {
                downloadGroupCovers(groupID, pageStart, pageLength);
            }
        }
        else
        // branded app
        {
            downloadBrandedGroupCovers(pageStart, pageLength);
        }
    }

    /**
     * Runs the group cover call for the given group and pages. Tracking starts after the call is
     * queued, and the ID goes into a single field that a later call to this method replaces.
     */
    public void downloadPreviousIssuesCovers(String groupID, int pageStart, int pageLength, boolean isInMagazine)
    {
        GroupCoverDownloadApiCall coverDownload = new GroupCoverDownloadApiCall(this, groupID, pageStart,
                pageLength);
        coverDownload.setListener(new PreviousIssuesCoversDownloadListener());
        coverDownload.executeOnThreadPool();
        mGroupCoversDownloadTimeTrackingID = mTrackingManager.startTimeTrackingEvent(
                TrackingEventResponseTime.PAGE_ARCHIVE, null);
    }

    /**
     * Sends the search text with a null URL. The retry path does the opposite and sends a null
     * text with the request URL.
     */
    public void searchOverviewCovers(String textToSearch)
    {
        OverviewSearchApiCall apiCall = new OverviewSearchApiCall(this, textToSearch, null);
        apiCall.setListener(new OverviewSearchListener());
        apiCall.executeOnThreadPool();
    }

    /**
     * Stores the credentials before the call so that the listener can persist them on success and
     * the retry path can reuse them. It first waits on the list size call, so it blocks its caller
     * for that time. Then it starts the showroom call and a BUTTON_SHOWROOM tracking event.
     */
    public void downloadShowroomCovers(String customer, String password, int pageStart, int pageLength)
    {
        mShowroomCustomer = customer;
        mShowroomPassword = password;
        getMagazineListSize(this, SHOWROOM_MAGAZINE_LIST_SIZE_TAG); // blocks until the list size call is done
        ShowroomApiCall showroomDownload = new ShowroomApiCall(this, customer, password, pageStart, pageLength);
        showroomDownload.setListener(new ShowroomCoversDownloadListener());
        showroomDownload.executeOnThreadPool();
        mShowroomDownloadTimeTrackingID = mTrackingManager.startTimeTrackingEvent(
                TrackingEventResponseTime.BUTTON_SHOWROOM, null);
    }

    /**
     * Builds the URL by plain concatenation, without encoding the ID. Example: an ID of "abc"
     * gives the server base followed by "/clientapi/v1/magazines/abc/info". A retry reuses this
     * full URL.
     */
    public void downloadCoverInfo(String externalMagId)
    {
        CoverInfoDownloadApiCall coverDownload = new CoverInfoDownloadApiCall(this, Util.getServerUrlBase()
                + "/clientapi/v1/magazines/" + externalMagId + "/info");
        coverDownload.setListener(new CoverInfoDownloadListener());
        coverDownload.executeOnThreadPool();
    }

    /**
     * Sets isDownloading before starting. The listener keeps categoryID so that its callbacks, and
     * any resend, report the same category.
     */
    private void downloadCategoryCovers(int categoryID, int pageStart, int pageLength)
    {
        isDownloading = true;
        CoverDownloadApiCall coverDownload = new CoverDownloadApiCall(this, categoryID, pageStart, pageLength);
        coverDownload.setListener(new CategoryCoversDownloadListener(categoryID));
        coverDownload.executeOnThreadPool();
    }

    /**
     * Runs the branded cover call with the given paging and reports the result through
     * BrandedCategoryCoversDownloadListener.
     */
    private void downloadBrandedGroupCovers(int pageStart, int pageLength)
    {
        isDownloading = true;
        CoverDownloadBrandedApiCall coverDownload = new CoverDownloadBrandedApiCall(CoverTasksService.this, pageStart,
                pageLength);
        coverDownload.setListener(new BrandedCategoryCoversDownloadListener());
        coverDownload.executeOnThreadPool();
    }

    private void downloadGroupCovers(String groupID, int pageStart, int pageLength)
    {

    }

    /**
     * Builds a new list that holds only the items that are not for sale, keeping their order, and
     * leaves the input as it is. The argument must not be null.
     */
    private CoverItemList getFreeMagazines(CoverItemList coverItemList)
    {
        List<CoverItem> allCovers = coverItemList.getCoverItems();
        List<CoverItem> freeCovers = new ArrayList<CoverItem>();
        for (int i = 0, size = allCovers.size(); i < size; i++)
        {
            CoverItem coverItem = allCovers.get(i);
            if (!coverItem.isForSale())
            {
                freeCovers.add(coverItem);
            }
        }
        return new CoverItemList(freeCovers);
    }

    /**
     * Changes the items in place and returns the same CoverItemList. The listeners can therefore
     * call it without using the return value, and every holder of that list sees the change.
     */
    private CoverItemList convertToFreeMagazines(CoverItemList coverItemList)
    {
        List<CoverItem> allCovers = coverItemList.getCoverItems();
        for (int i = 0, size = allCovers.size(); i < size; i++)
        {
            allCovers.get(i).setForSale(false);
        }

        return coverItemList;
    }

    /**
     * Marks as not for sale every cover whose magazine ID matches a stored purchase. The check
     * runs in purchases × covers steps. If the database query fails, only the message is logged
     * and the covers keep their flags. Null covers and null IDs are skipped.
     */
    private void setPurchasedCovers(CoverItemList coverItemList)
    {
        DatabaseResponse response = new DatabaseResponse();
        List<Purchase> purchases = DatabaseFacade.getPurchases(response, this);
        if (response.status == Status.SUCCESS)
        {
            if (purchases != null && coverItemList != null)
            {
                List<CoverItem> coverItemsList = coverItemList.getCoverItems();
                for (Purchase purchase : purchases)
                {
                    for (CoverItem coverItem : coverItemsList)
                    {
                        if (coverItem != null && coverItem.getMagId() != null && purchase.getMagID() != null)
                        {
                            if (coverItem.getMagId().equals(purchase.getMagID()))
                            {
                                coverItem.setForSale(false);
                            }
                        }

                    }
                }
            }
        }
        else
        {
            Log.i(LOG_TAG, response.message);
        }
    }

    /**
     * Applies the payment provider setting of the app to the covers provided
     * by the server. With the ALL_FREE provider every cover is marked as not
     * for sale.
     */
    private CoverItemList modifiyCovers(CoverItemList coverItemList)
    {
        // getPaymentProvider must not return null, because a switch on a null enum throws
        // NullPointerException. Every provider except ALL_FREE leaves the list unchanged.
        switch (AppConfig.getInstance().getPaymentProvider())
        {
            case ALL_FREE:
                coverItemList = convertToFreeMagazines(coverItemList);
                break;
            default:
                break;
        }

        return coverItemList;
    }

    /**
     * Handles replies to the root category call. A null or empty category list is reported as a
     * non-cancelled abort, and a finished reply stops the loading animation and clears
     * isDownloading.
     */
    private class RootCategoriesDownloadListener implements
            GenericApiCallListener<RootCategoryDownloadApiCall.RootCategoryDownloadResponse>
    {
        @Override
        public void onCallFinished(String urlString,
                RootCategoryDownloadApiCall.RootCategoryDownloadResponse response, int reponseCode)
        {
            Log.d(LOG_TAG, "Category XML downloaded");
            // Resetting on success gives the next root category request the full authentication
            // retry budget.
            mAuthRetry.put(AUTH_RETRY_ROOT_CATEGORY_TAG, 0);

            List<CategoryItem> categoryItemList = response.getRootCategoriesList();

            if (categoryItemList != null && categoryItemList.size() > 0)
            {
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onRootCategoryDownloadFinished(categoryItemList);
                    }
                }
            }
            else
            {
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onRootCategoryDownloadAborted(false);
                    }
                }
            }

            Util.stopLoadingAnimation();
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String urlString, boolean wascanceled, int responseCode,
                String errorcode)
        {
            mAuthRetry.put(AUTH_RETRY_ROOT_CATEGORY_TAG, 0);

            if (wascanceled)
            {
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onRootCategoryDownloadAborted(true);
                    }
                }
                Log.d(LOG_TAG, "Category download cancelled");
            }
            else
            {
                Log.d(LOG_TAG, "Category download aborted " + errorcode);
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onRootCategoryDownloadAborted(false);
                    }
                }
                isDownloading = false;
            }
        }

        /**
         * Called when the server wants the request sent again with authentication. A new call and
         * a new listener are made each time, and the shared counter limits how many times this can
         * happen.
         */
        @Override
        public void onCallNeedsToBeSentAgain(String urlString)
        {
            int counter;

            if (mAuthRetry.get(AUTH_RETRY_ROOT_CATEGORY_TAG) == null)
            {
                counter = 0;
            }
            else
            {
                counter = mAuthRetry.get(AUTH_RETRY_ROOT_CATEGORY_TAG);
            }
            // Example with MAX_AUTH_RETRIES of 3: the counter goes 0→1, 1→2 and 2→3 over three
            // resends. At the fourth request the counter is 3, so the download is reported as
            // aborted.
            if (counter < MAX_AUTH_RETRIES)
            {
                mAuthRetry.put(AUTH_RETRY_ROOT_CATEGORY_TAG, (counter + 1));

                RootCategoryDownloadApiCall rootCategoryDownload = new RootCategoryDownloadApiCall(
                        CoverTasksService.this);
                rootCategoryDownload.setListener(new RootCategoriesDownloadListener());
                rootCategoryDownload.executeOnThreadPool();
            }
            else
            {
                // Once the retries are used up, the download is reported as cancelled, which also
                // resets the counter through onCallAborted.
                onCallAborted(urlString, true, 0, CoverTasksService.this.getString(R.string.internet_error));
            }
        }
    }

    /**
     * Handles the single-magazine info reply. Adjustments run in order: purchases first, then
     * showroom mode makes every cover free, then the payment provider rule applies. A later step
     * can only clear the for-sale flag further.
     */
    private class CoverInfoDownloadListener implements
            GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse>
    {
        @Override
        public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response,
                int reponseCode)
        {
            Log.d(LOG_TAG, "Cover info download completed");
            mAuthRetry.put(AUTH_RETRY_COVER_INFO_TAG, 0);

            CoverItemList coverItemList = response.getCoverItemList();
            // Only a non-empty list goes on. A null or empty list is reported as a non-cancelled
            // abort.
            if (coverItemList != null && coverItemList.getCoverItems().size() != 0)
            {
                setPurchasedCovers(coverItemList);
                if (AppConfig.getInstance().isInShowroom())
                {
                    convertToFreeMagazines(coverItemList);
                }
                coverItemList = modifiyCovers(coverItemList);

                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        // get(0) is safe here because the list was checked to be non-empty above.
                        // Any further covers in the reply are dropped.
                        coverTasksListener.onCoverInfoDownloadFinished(coverItemList.getCoverItems().get(0));
                    }
                }
            }
            else
            {
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onCoverInfoDownloadAborted(false);
                    }
                }
            }
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String urlString, boolean wascanceled, int responseCode,
                String errorcode)
        {
            mAuthRetry.put(AUTH_RETRY_COVER_INFO_TAG, 0);
            if (wascanceled)
            {
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onCoverInfoDownloadAborted(true);
                    }
                }
                Log.d(LOG_TAG, "XML download cancelled");
            }
            else
            {
                Log.d(LOG_TAG, "XML download aborted " + errorcode);
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onCoverInfoDownloadAborted(false);
                    }
                }
                isDownloading = false;
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString)
        {
            int counter;

            if (mAuthRetry.get(AUTH_RETRY_COVER_INFO_TAG) == null)
            {
                counter = 0;
            }
            else
            {
                counter = mAuthRetry.get(AUTH_RETRY_COVER_INFO_TAG);
            }
            if (counter < MAX_AUTH_RETRIES)
            {
                mAuthRetry.put(AUTH_RETRY_COVER_INFO_TAG, (counter + 1));

                // Resends to the same URL that failed, with a fresh listener that shares the
                // COVER_INFO retry counter.
                CoverInfoDownloadApiCall coverDownload = new CoverInfoDownloadApiCall(CoverTasksService.this, urlString);
                coverDownload.setListener(new CoverInfoDownloadListener());
                coverDownload.executeOnThreadPool();
            }
            else
            {
                // Passes a null URL into the abort handler, which does not use it.
                onCallAborted(null, true, 0, CoverTasksService.this.getString(R.string.internet_error));
            }
        }
    }

    /**
     * Passes search results and errors straight through without adjusting them. It never changes
     * isDownloading.
     */
    private class OverviewSearchListener implements
            GenericApiCallListener<List<OverviewSearchApiCall.OverviewSearchResponse>>
    {

        @Override
        public void onCallFinished(String urlString, List<OverviewSearchApiCall.OverviewSearchResponse> response,
                int reponseCode)
        {
            mAuthRetry.put(AUTH_RETRY_OWERVIEW_SEARCH_TAG, 0);
            if (mListenerList != null)
            {
                for (CoverTasksListener coverTasksListener : mListenerList)
                {
                    coverTasksListener.onSearchFinished(response);
                }
            }
        }

        @Override
        public void onCallAborted(String urlString, boolean wascanceled, int responseCode,
                String errorcode)
        {
            mAuthRetry.put(AUTH_RETRY_OWERVIEW_SEARCH_TAG, 0);
            if (mListenerList != null)
            {
                for (CoverTasksListener coverTasksListener : mListenerList)
                {
                    // The error text reaches listeners unchanged, so they see the internet_error
                    // string after the retries run out.
                    coverTasksListener.onSearchAborted(wascanceled, errorcode);
                }
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString)
        {
            int counter;

            if (mAuthRetry.get(AUTH_RETRY_OWERVIEW_SEARCH_TAG) == null)
            {
                counter = 0;
            }
            else
            {
                counter = mAuthRetry.get(AUTH_RETRY_OWERVIEW_SEARCH_TAG);
            }
            if (counter < MAX_AUTH_RETRIES)
            {
                mAuthRetry.put(AUTH_RETRY_OWERVIEW_SEARCH_TAG, (counter + 1));

                // Resends by URL with no search text. The URL already carries the query from the
                // first request.
                OverviewSearchApiCall apiCall = new OverviewSearchApiCall(CoverTasksService.this, null, urlString);
                apiCall.setListener(new OverviewSearchListener());
                apiCall.executeOnThreadPool();
            }
            else
            {
                onCallAborted(urlString, true, 0, CoverTasksService.this.getString(R.string.internet_error));
            }
        }
    }

    /**
     * Handles the showroom login reply. A non-empty reply counts as a successful login: every
     * cover becomes free, and success is tracked. An empty or null reply counts as a failed login.
     */
    private class ShowroomCoversDownloadListener implements
            GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse>
    {
        @Override
        public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response,
                int reponseCode)
        {
            Log.d(LOG_TAG, "Showroom XML download completed");
            mAuthRetry.put(AUTH_RETRY_SHOWROOM_TAG, 0);
            final CoverItemList coverItemList = response.getCoverItemList();
            if (coverItemList != null && coverItemList.getCoverItems().size() != 0)
            {
                convertToFreeMagazines(coverItemList);
                // Showroom mode is switched on and the credentials are saved only when at least
                // one listener is registered. With no listeners, a successful reply is tracked but
                // changes no stored state.
                if (mListenerList != null && mListenerList.size() > 0)
                {
                    SharedPreferences sharedPref = getSharedPreferences("MyDataDocument", Context.MODE_PRIVATE);
                    Editor editor = sharedPref.edit();
                    AppConfig.getInstance().setIsInShowroom(true);
                    editor.putString(SHOWROOM_CUSTOMER, mShowroomCustomer);
                    editor.putString(SHOWROOM_PWD, mShowroomPassword);
                    // commit writes synchronously, so downloadCovers can read the saved
                    // credentials right after this.
                    editor.commit();
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onShowroomDownloadFinished(coverItemList);
                    }
                }
                TrackingManager.getInstance().trackEvent(TrackingEventType.PAGE_SHOWROOM_LOGIN_SUCCESS, null, 0L);
            }
            else
            {
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onShowroomDownloadAborted(false);
                    }
                }
                TrackingManager.getInstance().trackEvent(TrackingEventType.PAGE_SHOWROOM_LOGIN_FAILED, null, 0L);
            }
            isDownloading = false;
            if (mShowroomDownloadTimeTrackingID != null)
            {
                // mShowroomDownloadTimeTrackingID holds the ID from the latest showroom start. A
                // resend replaces it, and only that latest event is stopped here.
                mTrackingManager.stopTimeTrackingEvent(mShowroomDownloadTimeTrackingID, false);
            }
            Util.stopLoadingAnimation();
        }

        @Override
        public void onCallAborted(String urlString, boolean wascanceled, int responseCode,
                String errorcode)
        {
            // Both the cancelled and the failed paths clear isDownloading, record a failed login,
            // stop the response-time event and stop the loading animation.
            Log.d(LOG_TAG, "Showroom XML download aborted");
            mAuthRetry.put(AUTH_RETRY_SHOWROOM_TAG, 0);
            if (wascanceled)
            {
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onShowroomDownloadAborted(true);
                    }
                }
                Log.d(LOG_TAG, "XML download cancelled");
                TrackingManager.getInstance().trackEvent(TrackingEventType.PAGE_SHOWROOM_LOGIN_FAILED, null, 0L);
            }
            else
            {
                Log.d(LOG_TAG, "XML download aborted " + errorcode);
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onShowroomDownloadAborted(false);
                    }
                }
            }
            isDownloading = false;
            TrackingManager.getInstance().trackEvent(TrackingEventType.PAGE_SHOWROOM_LOGIN_FAILED, null, 0L);
            if (mShowroomDownloadTimeTrackingID != null)
            {
                mTrackingManager.stopTimeTrackingEvent(mShowroomDownloadTimeTrackingID, true);
            }
            Util.stopLoadingAnimation();
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString)
        {
            int counter;

            if (mAuthRetry.get(AUTH_RETRY_SHOWROOM_TAG) == null)
            {
                counter = 0;
            }
            else
            {
                counter = mAuthRetry.get(AUTH_RETRY_SHOWROOM_TAG);
            }
            if (counter < MAX_AUTH_RETRIES)
            {
                mAuthRetry.put(AUTH_RETRY_SHOWROOM_TAG, (counter + 1));

                // Resends by running the whole showroom start again with the cached credentials
                // and no paging. This blocks again on the list size call and starts a new tracking
                // event.
                downloadShowroomCovers(mShowroomCustomer, mShowroomPassword, NO_PAGING, NO_PAGING);
            }
            else
            {
                onCallAborted(urlString, true, 0, CoverTasksService.this.getString(R.string.internet_error));
            }
        }
    }

    /**
     * Handles branded cover replies. Purchases are applied first, then the payment provider rule,
     * and a null or empty list is reported as a non-cancelled abort.
     */
    private class BrandedCategoryCoversDownloadListener implements
            GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse>
    {
        @Override
        public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response,
                int reponseCode)
        {
            Log.d(LOG_TAG, "Branded XML download completed");
            mAuthRetry.put(AUTH_RETRY_BRANDED_COVERS_TAG, 0);

            CoverItemList coverItemList = response.getCoverItemList();
            if (coverItemList != null && coverItemList.getCoverItems().size() != 0)
            {
                setPurchasedCovers(coverItemList);
                coverItemList = modifiyCovers(coverItemList);

                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onBrandedCoversDownloadFinished(coverItemList);
                    }
                }
            }
            else
            {
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onBrandedCoversDownloadAborted(false);
                    }
                }
            }
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String urlString, boolean wascanceled, int responseCode,
                String errorcode)
        {
            mAuthRetry.put(AUTH_RETRY_BRANDED_COVERS_TAG, 0);
            if (wascanceled)
            {
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onBrandedCoversDownloadAborted(true);
                    }
                }
                Log.d(LOG_TAG, "XML download cancelled");
            }
            else
            {
                Log.d(LOG_TAG, "XML download aborted " + errorcode);
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onBrandedCoversDownloadAborted(false);
                    }
                }
                isDownloading = false;
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString)
        {
            int counter;

            if (mAuthRetry.get(AUTH_RETRY_BRANDED_COVERS_TAG) == null)
            {
                counter = 0;
            }
            else
            {
                counter = mAuthRetry.get(AUTH_RETRY_BRANDED_COVERS_TAG);
            }
            if (counter < MAX_AUTH_RETRIES)
            {
                mAuthRetry.put(AUTH_RETRY_BRANDED_COVERS_TAG, (counter + 1));

                // Resends by URL, so the paging of the first request is whatever that URL already
                // holds.
                CoverDownloadBrandedApiCall coverDownload = new CoverDownloadBrandedApiCall(CoverTasksService.this,
                        urlString);
                coverDownload.setListener(new BrandedCategoryCoversDownloadListener());
                coverDownload.executeOnThreadPool();
            }
            else
            {
                onCallAborted(urlString, true, 0, CoverTasksService.this.getString(R.string.internet_error));
            }
        }
    }

    /**
     * Handles replies for the previous issues of a group. Like cover info, it applies purchases,
     * then showroom mode, then the payment provider rule.
     */
    private class PreviousIssuesCoversDownloadListener implements
            GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse>
    {
        @Override
        public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response,
                int reponseCode)
        {
            mAuthRetry.put(AUTH_RETRY_PREVIOUS_ISSUES_TAG, 0);
            CoverItemList coverItemList = response.getCoverItemList();
            if (coverItemList != null && coverItemList.getCoverItems().size() != 0)
            {
                setPurchasedCovers(coverItemList);
                if (AppConfig.getInstance().isInShowroom())
                {
                    convertToFreeMagazines(coverItemList);
                }
                coverItemList = modifiyCovers(coverItemList);

                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onPreviousIssuesCoversDownloadFinished(coverItemList);
                    }
                }
            }
            else
            {
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onPreviousIssuesCoversDownloadAborted(false);
                    }
                }
            }
            isDownloading = false;
            // The tracking ID is set to null after stopping, so a later callback for the same
            // event does not stop it twice.
            if (mGroupCoversDownloadTimeTrackingID != null)
            {
                mTrackingManager.stopTimeTrackingEvent(mGroupCoversDownloadTimeTrackingID, false);
                mGroupCoversDownloadTimeTrackingID = null;
            }
        }

        @Override
        public void onCallAborted(String urlString, boolean wascanceled, int responseCode,
                String errorcode)
        {
            mAuthRetry.put(AUTH_RETRY_PREVIOUS_ISSUES_TAG, 0);
            if (wascanceled)
            {
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onPreviousIssuesCoversDownloadAborted(true);
                    }
                }
                Log.d(LOG_TAG, "XML download cancelled");
            }
            else
            {
                Log.d(LOG_TAG, "XML download aborted " + errorcode);
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onPreviousIssuesCoversDownloadAborted(false);
                    }
                }
            }
            // Clears isDownloading and stops tracking with false on both the cancelled and the
            // failed paths.
            isDownloading = false;
            if (mGroupCoversDownloadTimeTrackingID != null)
            {
                mTrackingManager.stopTimeTrackingEvent(mGroupCoversDownloadTimeTrackingID, false);
                mGroupCoversDownloadTimeTrackingID = null;
            }

        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString)
        {
            int counter;

            if (mAuthRetry.get(AUTH_RETRY_PREVIOUS_ISSUES_TAG) == null)
            {
                counter = 0;
            }
            else
            {
                counter = mAuthRetry.get(AUTH_RETRY_PREVIOUS_ISSUES_TAG);
            }
            if (counter < MAX_AUTH_RETRIES)
            {
                mAuthRetry.put(AUTH_RETRY_PREVIOUS_ISSUES_TAG, (counter + 1));

                // Resends by URL with a fresh listener. Tracking is not restarted, so the event
                // that is already open also covers the resend.
                GroupCoverDownloadApiCall coverDownload = new GroupCoverDownloadApiCall(CoverTasksService.this,
                        urlString);
                coverDownload.setListener(new PreviousIssuesCoversDownloadListener());
                coverDownload.executeOnThreadPool();
            }
            else
            {
                onCallAborted(urlString, true, 0, CoverTasksService.this.getString(R.string.internet_error));
            }
        }
    }

    /**
     * Handles replies for one category's covers. Unlike the other listeners, it carries the
     * category ID so that every callback and every resend names the same category.
     */
    private class CategoryCoversDownloadListener implements
            GenericApiCallListener<CoverDownloadApiCall.CoverDownloadResponse>
    {
        /**
         * Fixed at construction and passed on to each retry listener, so the ID stays the same
         * across resends.
         */
        private final int mCategoryID;

        public CategoryCoversDownloadListener(int categoryID)
        {
            mCategoryID = categoryID;
        }

        @Override
        public void onCallFinished(String urlString, CoverDownloadApiCall.CoverDownloadResponse response,
                int reponseCode)
        {
            Log.d(LOG_TAG, "Category XML download completed");
            mAuthRetry.put(AUTH_RETRY_CATEGORY_COVERS_TAG, 0);

            CoverItemList coverItemList = response.getCoverItemList();
            if (coverItemList != null && coverItemList.getCoverItems().size() != 0)
            {
                // Purchases are applied before the payment provider rule. Unlike cover info and
                // previous issues, showroom mode is not checked here.
                setPurchasedCovers(coverItemList);
                coverItemList = modifiyCovers(coverItemList);

                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onCategoryCoversDownloadFinished(mCategoryID, coverItemList);
                    }
                }
            }
            else
            {
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onCategoryCoversDownloadAborted(false, mCategoryID);
                    }
                }
            }
            isDownloading = false;
        }

        @Override
        public void onCallAborted(String urlString, boolean wascanceled, int responseCode,
                String errorcode)
        {
            mAuthRetry.put(AUTH_RETRY_CATEGORY_COVERS_TAG, 0);
            if (wascanceled)
            {
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onCategoryCoversDownloadAborted(true, mCategoryID);
                    }
                }
                Log.d(LOG_TAG, "XML download cancelled");
            }
            else
            {
                Log.d(LOG_TAG, "XML download aborted " + errorcode);
                if (mListenerList != null)
                {
                    for (CoverTasksListener coverTasksListener : mListenerList)
                    {
                        coverTasksListener.onCategoryCoversDownloadAborted(false, mCategoryID);
                    }
                }
                isDownloading = false;
            }
        }

        @Override
        public void onCallNeedsToBeSentAgain(String urlString)
        {
            int counter;

            if (mAuthRetry.get(AUTH_RETRY_CATEGORY_COVERS_TAG) == null)
            {
                counter = 0;
            }
            else
            {
                counter = mAuthRetry.get(AUTH_RETRY_CATEGORY_COVERS_TAG);
            }
            if (counter < MAX_AUTH_RETRIES)
            {
                mAuthRetry.put(AUTH_RETRY_CATEGORY_COVERS_TAG, (counter + 1));

                // Resends the exact URL that failed, so category and paging stay as they were in
                // the first request.
                CoverDownloadApiCall coverDownload = new CoverDownloadApiCall(CoverTasksService.this, urlString);
                coverDownload.setListener(new CategoryCoversDownloadListener(mCategoryID));
                coverDownload.executeOnThreadPool();
            }
            else
            {
                onCallAborted(urlString, true, 0, CoverTasksService.this.getString(R.string.internet_error));
            }
        }
    }

    /**
     * Returned from onBind. A bound client gets the running service through it and can then add
     * listeners and start downloads.
     */
    public class CoverTasksBinder extends Binder
    {

        public CoverTasksService getService()
        {
            // Return this service instance so clients can call its public methods
            return CoverTasksService.this;
        }
    }
}
