/*
 * Downloads all the files of one magazine issue into local folders, one file at a time.
 * downloadMagazine first builds an ordered list of entries on the thread pool in stages: cover
 * images, then page and back-page objects, then article images when the issue has articles, then
 * the PDF tiles. Only after the last stage does the download start, at the first entry with no
 * file on disk. Each downloader callback moves the shared mFileToDownloadIndex on and starts the
 * next entry. Meanwhile a Handler runnable reports progress to the ProgressUpdate once a second
 * until the run completes, pauses or is stopped.
 */
package com.zenratra.keosklib.magazine.download;

import android.content.Context;
import android.os.Handler;
import android.widget.ImageView;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.download.DataDownloadListener;
import com.zenratra.keosklib.download.FileDownloader;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.magazine.MagazinePage;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.article.ArticleContentApiCall;
import com.zenratra.keosklib.serverapi.article.ArticleSection;
import com.zenratra.keosklib.serverapi.article.ArticleSummary;
import com.zenratra.keosklib.serverapi.article.ArticleSummaryList;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import com.zenratra.keosklib.serverapi.viewer.PdfFileItemIdApiCall;
import com.zenratra.keosklib.serverapi.viewer.PdfFileItemIdList;
import com.zenratra.keosklib.serverapi.viewer.PdfTilesApiCall;
import com.zenratra.keosklib.statistics.Statistics;
import com.zenratra.keosklib.tracking.OWATracking;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class MagazineDownload {
    private final int mOwnerId;
    private final String mMagTitle;

    private final String mMagId;
    private String mFilepathRoot;
    private final String mExternalMagId;
    /**
     * Position in mListOfFiles of the entry being fetched. It is set by
     * listOfFilesToDownloadCreated, moved forward by the completion and failure callbacks, and
     * read by the progress runnable.
     */
    private int mFileToDownloadIndex;
    private final Handler mHandler;
    private final ProgressUpdate mUpdate;

    private int mMagazineSize;

    /**
     * Entries are only appended while the list is built and are then consumed in order. Its size
     * is the total reported to the progress listener and on completion.
     */
    private ArrayList<MagazineObjectDownload> mListOfFiles;
    /**
     * Set only when a failure happens with no connection. Nothing shown here clears it again.
     */
    private boolean mMagazineDownloadIsPaused;
    private FileDownloader mFileDownloader;
    private ImageDownloader mImageDownloader;
    private ImageDownloader mArticleCoverImageDownloader;
    private ImageDownloader mCoverImageDownloader;
    /**
     * Once set by stopDownload, the progress runnable stops reposting itself and
     * listOfFilesToDownloadCreated will not start a download.
     */
    private boolean mMagazineDownloadStoped;
    /**
     * Only used as a progress floor in mUpdateRunnable. It comes from getNumberOfFiles, which
     * returns 0, so that floor never takes effect.
     */
    private int mNrOfDownloadedFiles;
    /**
     * With this false, progress never reports fewer files than mNrOfDownloadedFiles.
     */
    private static final boolean PROGRESS_CONTINUE_FROM_LAST_FILE = false;
    private static final int PROGRESS_UPDATE_INTERVAL = 1000;

    private boolean mHasArticles;
    /**
     * Position in mPdfTilesList of the file item whose tiles are being requested. It starts at 0
     * for each tile list and is advanced by both outcomes of mPdfTilesListener.
     */
    private int mTilesDownloadIndex;
    /**
     * Holds the number of article content calls still outstanding. It is set to the article count
     * before any call is launched, so an early reply cannot bring it to zero while other calls are
     * still pending.
     */
    private final AtomicInteger mPendingArticleCalls = new AtomicInteger();

    private Context mContext;
    private List<PdfFileItemIdList.PdfFileItem> mPdfTilesList;
    private File mArticleDirectory;
    private File mCoverDirectory;
    private File mRootDirectory = null;

    /**
     * Resolves and creates the issue, article and cover folders through Paths, which can throw
     * when external storage is not mounted. No network work starts here. Call downloadMagazine to
     * build the list and begin.
     */
    public MagazineDownload(Context context, String magTitle, String magId, int ownerId, ProgressUpdate update, int magazineSize, String magazineExternalId, boolean hasArticles) throws Paths.MediaNotMountedException {
        mFileToDownloadIndex = 0;
        mMagazineDownloadIsPaused = false;
        mMagazineDownloadStoped = false;
        mNrOfDownloadedFiles = 0;
        mFilepathRoot = null;
        mTilesDownloadIndex = 0;

        mMagTitle = magTitle;
        mMagId = magId;
        mOwnerId = ownerId;
        mUpdate = update;
        mMagazineSize = magazineSize;
        mExternalMagId = magazineExternalId;
        // A Handler made without a Looper binds to the calling thread's Looper, so the object must
        // be built on a thread that has one. The progress runnable then runs on that thread.
        mHandler = new Handler();
        mHasArticles = hasArticles;

        mContext = context;

        // The trailing separator lets returnFirstFileToDownloadIndex build a file path by
        // appending an entry's filename directly.
        mFilepathRoot = Paths.getPath(context, Paths.PathType.MAGAZINE, String.valueOf(magId)) + File.separator;
        mArticleDirectory = Paths.createFolder(Paths.getPath(context, Paths.PathType.MAG_ARTICLE_VIEWER, magId));
        mCoverDirectory = Paths.createFolder(Paths.getPath(context, Paths.PathType.COVERS, null));
        mRootDirectory = Paths.createFolder(mFilepathRoot);

        mNrOfDownloadedFiles = getNumberOfFiles(mFilepathRoot);

        mListOfFiles = new ArrayList<>();

        mFileDownloader = new FileDownloader();

        // There are three image downloaders, one each for covers, article images and tiles. Each
        // writes into its own folder, so each entry type lands in the folder set up above.
        mCoverImageDownloader = new ImageDownloader(true, mCoverDirectory, 50, 30, -1, null);
        mArticleCoverImageDownloader = new ImageDownloader(true, mArticleDirectory, 50, 30, -1, null);
        mImageDownloader = new ImageDownloader(false, mRootDirectory, 0, 1, -1, null);
    }

    /**
     * Used for tile entries only. Success and failure both go to the shared sequencing methods,
     * just as for the file downloader.
     */
    private final ImageDownloader.SimpleImageDownloadListener mImageDownloadListener = new ImageDownloader.SimpleImageDownloadListener() {
        @Override
        public void onDownloadStarted() {
        }

        @Override
        public void onDownloadFinished(ImageView image) {
            onFileDownloadComplete();
        }

        @Override
        public void onDownloadAborted(boolean isCancelled, String errorMessage) {
            onFileDownloadAborted(isCancelled);
        }
    };

    /**
     * Used for cover entries. It behaves the same as the tile listener and is kept separate only
     * so that a distinct instance goes to the cover downloader.
     */
    private final ImageDownloader.SimpleImageDownloadListener mCoverImageDownloadListener = new ImageDownloader.SimpleImageDownloadListener() {
        @Override
        public void onDownloadStarted() {

        }

        @Override
        public void onDownloadFinished(ImageView image) {
            onFileDownloadComplete();
        }

        @Override
        public void onDownloadAborted(boolean isCancelled, String errorMessage) {
            onFileDownloadAborted(isCancelled);
        }
    };

    /**
     * Called after every successful entry, whichever downloader fetched it. This is what chains
     * the sequential download.
     */
    private void onFileDownloadComplete() {
        // Example: with 10 entries, finishing index 3 moves to 4 and fetches it. Finishing index 9
        // (size minus one) ends the run and reports 10 files.
        if (mFileToDownloadIndex != mListOfFiles.size() - 1) {
            mFileToDownloadIndex++;
            downloadFile();
        } else {
            // Stops the progress ticker before reporting completion, so no progress update arrives
            // after the completion call.
            mHandler.removeCallbacks(mUpdateRunnable);
            mUpdate.magazineDownloadComplete(mMagId, mListOfFiles.size());

            Statistics.getInstance().magazineDownloadedEvent(mContext, mMagId,String.valueOf(mOwnerId));
            OWATracking.getInstance().trackEvent(OWATracking.OWATrackingEvent.MAGAZINE_DOWNLOADED, mMagTitle, mContext);
        }
    }

    /**
     * A failure with no connection pauses the run and steps the index back by one unless it is
     * already at the first entry. The file that
     * failed is therefore not retried automatically; resuming starts at index minus one, which
     * repeats the preceding file. A failure with a connection that was not a user cancel skips the
     * file and continues. A user cancel leaves the index and the handler untouched.
     */
    private void onFileDownloadAborted(boolean isCancelled) {
        if (!Util.checkForInternetConnection()) {
            mMagazineDownloadIsPaused = true;
            mHandler.removeCallbacks(mUpdateRunnable);
            mUpdate.magazineDownloadInterupted(mMagId);
            if (mFileToDownloadIndex > 0) {
                mFileToDownloadIndex--;
            }
        } else {
            if (!isCancelled) {
                if (mFileToDownloadIndex != mListOfFiles.size() - 1) {
                    mFileToDownloadIndex++;
                    downloadFile();
                } else {
                    // When the last entry fails but is skipped, completion is reported without the
                    // statistics and tracking events sent on a successful finish.
                    mHandler.removeCallbacks(mUpdateRunnable);
                    mUpdate.magazineDownloadComplete(mMagId, mListOfFiles.size());
                }
            }
        }
    }

    /**
     * Number of files already downloaded; currently always reports none.
     *
     * @return int number of downloaded files
     */
    private int getNumberOfFiles(String path) {
        return 0;
    }

    /**
     * Get the download status
     *
     * @return boolean
     */
    public boolean isDownloadPaused() {
        return mMagazineDownloadIsPaused;
    }

    /**
     * Stop download
     */
    public void stopDownload(String magId) {
        // mUpdate is checked for null here and in resumeDownload, but the other callbacks call it
        // without a check.
        if (mUpdate != null) {
            mUpdate.magazineDownloadStopped(magId);
        }
        mMagazineDownloadStoped = true;
        // Every downloader is cancelled because the current entry may be in any of them, depending
        // on its type.
        mFileDownloader.cancelDownloads(false);
        mImageDownloader.cancelDownloads(false);
        mCoverImageDownloader.cancelDownloads(false);
        mArticleCoverImageDownloader.cancelDownloads(false);
    }

    /**
     * Resume download
     */
    public void resumeDownload(String magId) {
        if (mUpdate != null) {
            mUpdate.magazineDownloadRestarted(magId);
        }
        // Restarts at the current index. After an offline pause that index is one lower than the
        // failed entry (see onFileDownloadAborted), and the ticker is posted again.
        downloadFile();
        mHandler.post(mUpdateRunnable);
    }

    /**
     * Get the ownerId
     *
     * @return int ownerId of the magazine
     */
    public int getOwnerId() {
        return mOwnerId;
    }

    /**
     * Get the magazine size
     *
     * @return int magazine size
     */
    public int getMagazineSize() {
        return mMagazineSize;
    }

    private void downloadFile() {
        // An index at or past the end of the list stops the run rather than reporting completion.
        if (mListOfFiles.size() > mFileToDownloadIndex) {
            // Check if file must not be encrypted
            if (mListOfFiles.get(mFileToDownloadIndex).getMustNotEncrypt()) {
                mFileDownloader.setMustNotEncrypt(true);
            } else {
                mFileDownloader.setMustNotEncrypt(false);
            }

            String filename = mListOfFiles.get(mFileToDownloadIndex).getFilename();
            // The flags are tested in this order: article, then PDF, then cover, then tile, then a
            // plain content file. So an entry with several flags goes to the first matching
            // branch.
            if (mListOfFiles.get(mFileToDownloadIndex).isArticleFile()) {
                // Article entries hold a full URL as their filename. The local name is derived
                // from it by Util.getArticleFileName and saved in the article folder.
                mFileDownloader.downloadFile(filename, mFileDownloaderListener, mArticleDirectory, Util.getArticleFileName(filename));
            } else if (mListOfFiles.get(mFileToDownloadIndex).isPdfDownloadFile()){
                // PDF entries fetch from the stored link URL but save under the last path segment
                // kept as the filename.
                mFileDownloader.downloadFile(mListOfFiles.get(mFileToDownloadIndex).getUrl(), mFileDownloaderListener, mRootDirectory, filename);
            } else if (mListOfFiles.get(mFileToDownloadIndex).isCoverFile()) {
                // Cover entries hold the cover URL in filename, and it is passed as-is to the
                // cover image downloader.
                mCoverImageDownloader.downloadImage(filename, null, null, null, mCoverImageDownloadListener, 0);
            } else if (mListOfFiles.get(mFileToDownloadIndex).isTileFile()){
                // Tile entries are fetched by their URL, which createDownloadObject copied from
                // the filename.
                mImageDownloader.downloadImage(mListOfFiles.get(mFileToDownloadIndex).getUrl(), null, null, null, mImageDownloadListener, 0);
            } else {
                // A plain content file is fetched from the issue's content path for this owner and
                // magazine with the filename appended, and saved under that same name in the issue
                // folder.
                mFileDownloader.downloadFile(Util.getContentFilePathUrl(mOwnerId, mMagId) + filename, mFileDownloaderListener, mRootDirectory, filename);
            }

        } else {
            // Stopping here notifies the listener with magazineDownloadStopped and sets the
            // stopped flag.
            stopDownload(mMagId);
        }
    }

    public void downloadMagazine(CoverItem coverItem, MagazineContent magazineContent) {
        // Returns at once. The list is built and the download started asynchronously.
        createDataList(coverItem, magazineContent);
    }

    private void createDataList(CoverItem coverItem, MagazineContent dataObj) {

        // Download all covers
        mListOfFiles.add((createDownloadObject(coverItem.getLargeCoverUrl(), null, false, false, true, false, false)));
        // These five cover sizes are flagged as cover files for the cover image downloader. The
        // entry just before, for the same large cover URL, is flagged as an article file, so it
        // goes through the file downloader into the article folder.
        mListOfFiles.add((createDownloadObject(coverItem.getLargeCoverUrl(), null, false, false, false, true, false)));
        mListOfFiles.add((createDownloadObject(coverItem.getSmallCoverUrl(), null, false, false, false, true, false)));
        mListOfFiles.add((createDownloadObject(coverItem.getXLargeCoverUrl(), null, false, false, false, true, false)));
        mListOfFiles.add((createDownloadObject(coverItem.getXSmallCoverUrl(), null, false, false, false, true, false)));
        mListOfFiles.add((createDownloadObject(coverItem.getMediumCoverUrl(), null, false, false, false, true, false)));

        // Shared by every article content call. Each reply, with or without a response, counts
        // down mPendingArticleCalls, so exactly the last reply starts tile collection.
        final AbstractGenericAPICall.GenericApiCallListener<ArticleContentApiCall.ArticleContentResponse> articleContentListener = new AbstractGenericAPICall.GenericApiCallListener<ArticleContentApiCall.ArticleContentResponse>() {
            @Override
            public void onCallFinished(String urlString, ArticleContentApiCall.ArticleContentResponse response, int statusCode) {

                // A null response appends nothing but still falls through to the countdown below.
                if (response != null) {
                    String coverUrl = response.getArticleContent().getCoverImageUrl();
                    if (coverUrl != null) {
                        mListOfFiles.add((createDownloadObject(coverUrl, null, false, false, true, false, false)));
                    }
                    // Sections come as a list of lists. Every image URL found at any depth becomes
                    // an article entry.
                    List<List<ArticleSection>> list = response.getArticleContent().getSections();
                    for (int i = 0; i < list.size(); i++) {
                        for (int j = 0; j < list.get(i).size(); j++) {
                            String url = list.get(i).get(j).getImageUrl();
                            if (url != null) {
                                mListOfFiles.add(createDownloadObject(url, null, false,false, true, false, false));
                            }
                        }
                    }
                }
                // Tile collection starts once every article content call has returned.
                if (mPendingArticleCalls.decrementAndGet() == 0) {
                    createTilesDataList();
                }
            }

            @Override
            public void onCallAborted(String urlString, boolean wasCanceledByUser, int statusCode, String errorMessage) {
                // A failed content call still counts down; otherwise tile collection would never
                // start if any article failed.
                if (mPendingArticleCalls.decrementAndGet() == 0) {
                    createTilesDataList();
                }
            }

            @Override
            public void onCallNeedsToBeSentAgain(String url) {

            }
        };

        // Second stage, started by createListAsync once the page objects are queued. Every path
        // through it ends in createTilesDataList, directly or through the article callbacks.
        final AsyncTaskThreadPool<Void, Void, ArrayList<String>> createArticleList = new AsyncTaskThreadPool<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... params) {

                // Without articles, the overview call is skipped and tiles are collected straight
                // away.
                if (mHasArticles) {
                    ArticlesOverviewApiCall articleOverview = new ArticlesOverviewApiCall(mContext, mExternalMagId, mMagId);

                    articleOverview.setListener(new AbstractGenericAPICall.GenericApiCallListener<ArticlesOverviewApiCall.ArticlesOverviewResponse>() {
                        @Override
                        public void onCallFinished(String urlString, ArticlesOverviewApiCall.ArticlesOverviewResponse response, int statusCode) {
                            // The overview response is used without a null check, unlike the
                            // content responses.
                            ArticleSummaryList articleSummaryList = response.getArticleSummaryList();
                            List<ArticleSummary> articleList = articleSummaryList != null ? articleSummaryList.getArticles() : null;
                            if (articleList != null && !articleList.isEmpty()) {
                                mPendingArticleCalls.set(articleList.size());

                                for (int i = 0; i < articleList.size(); i++) {
                                    ArticleSummary articleSummary = articleList.get(i);
                                    ArticleContentApiCall articleContent = new ArticleContentApiCall(mContext, mMagId, articleSummary.getExternalId());

                                    articleContent.setListener(articleContentListener);
                                    articleContent.executeOnThreadPool();
                                }
                            } else {
                                // With no article list, or an empty one, no content calls are
                                // made, so the counter is not used and tiles are requested
                                // directly.
                                createTilesDataList();
                            }
                        }

                        @Override
                        public void onCallAborted(String urlString, boolean wasCanceledByUser, int statusCode, String errorMessage) {
                            // A failed overview continues the chain with tiles, so the download
                            // still starts, just without article images.
                            createTilesDataList();
                        }

                        @Override
                        public void onCallNeedsToBeSentAgain(String url) {

                        }
                    });

                    articleOverview.executeOnThreadPool();
                } else {
                    createTilesDataList();
                }

                return null;
            }
        };

        // First stage, run off the calling thread. It walks every page's objects, then the back
        // objects, and sends each one to the content-box or file handler.
        final AsyncTaskThreadPool<Void, Void, Void> createListAsync = new AsyncTaskThreadPool<Void, Void, Void>() {

            protected Void doInBackground(Void... voids) {

                // With null content, no page entries are added, but the article stage below still
                // runs.
                if (dataObj != null) {

                    if (dataObj.getPageList() != null) {

                        int pageListSize = dataObj.getPageList().size();
                        for (int i = 0; i < pageListSize; i++) {

                            ArrayList<MagazinePageObject> objList = dataObj.getPageList().get(i).getObjectList();

                            if (objList != null) {
                                int objListSize = objList.size();
                                for (int j = 0; j < objListSize; j++) {
                                    MagazinePageObject magazinePageObject = objList.get(j);
                                    if (magazinePageObject != null) {

                                        if (magazinePageObject.getObjectType() == MagazinePageObject.ObjectType.CONTENTBOX) {
                                            addContentBoxObjectToDownload(magazinePageObject);
                                        } else {
                                            addFileToDownload(magazinePageObject);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Back objects go after all page objects, so they come later in the download
                    // order.
                    MagazinePage backObjectPage = dataObj.getBackObjects();
                    if (backObjectPage != null && backObjectPage.getObjectList() != null && backObjectPage.getObjectList().size() > 0) {

                        int numberOfBackObjects = backObjectPage.getObjectList().size();

                        for (int k = 0; k < numberOfBackObjects; k++) {
                            MagazinePageObject backMagazinePageObject = backObjectPage.getObjectList().get(k);

                            if (backMagazinePageObject != null) {

                                if (backMagazinePageObject.getObjectType() == MagazinePageObject.ObjectType.CONTENTBOX) {
                                    addContentBoxObjectToDownload(backMagazinePageObject);
                                } else {
                                    addFileToDownload(backMagazinePageObject);
                                }
                            }
                        }
                    }
                }
                // The article stage starts only after this walk has finished adding page entries,
                // which keeps the stages in order in the list.
                createArticleList.executeOnThreadPool();

                return null;
            }
        };

        createListAsync.executeOnThreadPool();
    }

    /**
     * Third stage. It fetches the file item ids whose tiles are then requested one by one.
     */
    private void createTilesDataList(){

        PdfFileItemIdApiCall apiCall = new PdfFileItemIdApiCall(mContext, mExternalMagId);
        apiCall.setPdfFileItemIdListener(new PdfFileItemIdApiCall.PdfFileItemIdListener() {
            @Override
            public void onSuccess(PdfFileItemIdList parsedList) {
                // Only distinct file item ids are kept, so each item's tiles are requested once.
                mPdfTilesList = parsedList.getAllDistinctFileItemIds();
                mTilesDownloadIndex = 0;
                addTilesToDownload();
            }

            @Override
            public void onError() {
                // If the id list cannot be fetched, the list is finalized with no tiles and the
                // download starts anyway.
                listOfFilesToDownloadCreated();
            }
        });
        apiCall.executeOnThreadPool();
    }

    /**
     * Tiles are requested one file item at a time. Each success appends that item's tiles,
     * advances mTilesDownloadIndex and calls back here, so the list is finalized only after the
     * last item has been handled or the list is null or empty. A tile call error skips that item
     * and moves on to the next.
     */
    private void addTilesToDownload() {
        if (mPdfTilesList != null && mPdfTilesList.size() > mTilesDownloadIndex) {
            PdfTilesApiCall apiCall = new PdfTilesApiCall(mContext, mPdfTilesList.get(mTilesDownloadIndex));
            apiCall.setPdfTilesListener(mPdfTilesListener);
            apiCall.executeOnThreadPool();
        } else {
            listOfFilesToDownloadCreated();
        }
    }

    /**
     * Content boxes can nest. Child boxes are walked recursively, and every leaf object is handed
     * to addFileToDownload.
     */
    private void addContentBoxObjectToDownload(MagazinePageObject magazinePageObject) {

        if (magazinePageObject.getObjectList() != null) {
            for (int i = 0; i < magazinePageObject.getObjectList().size(); i++) {
                MagazinePageObject contentBoxPageObject = magazinePageObject.getObjectList().get(i);

                if (contentBoxPageObject.getObjectType() == MagazinePageObject.ObjectType.CONTENTBOX) {
                    addContentBoxObjectToDownload(contentBoxPageObject);
                } else {
                    addFileToDownload(contentBoxPageObject);
                }
            }
        }

    }

    private void addFileToDownload(MagazinePageObject magazinePageObject) {

        // A primary file name ending in .pdf is left out here, while a PDF reached through an
        // image link is handled below.
        if (magazinePageObject.getFileName() != null && !magazinePageObject.getFileName().equals("") && !magazinePageObject.getFileName().endsWith(".pdf")) {
            mListOfFiles.add((createDownloadObject(magazinePageObject.getFileName(), magazinePageObject, false, false, false, false, false)));
        }

        // The secondary file is added with no extension check.
        if (magazinePageObject.getFile2() != null && !magazinePageObject.getFile2().equals("")) {
            mListOfFiles.add((createDownloadObject(magazinePageObject.getFile2(), magazinePageObject, false, false, false, false, false)));
        }

        // Image object could containe a pdf link which had to be downloaded as well
        if (magazinePageObject.getObjectType() == MagazinePageObject.ObjectType.IMAGE && magazinePageObject.getLink() != null && magazinePageObject.getLink().endsWith(".pdf")) {

            String url = magazinePageObject.getLink();
            // The local name is the text after the last slash. For example, a link ending in
            // "issues/7/extra.pdf" gives "extra.pdf"; a link with no slash gives -1 + 1 = 0, so
            // the whole link is used.
            String pdfFilename = url.substring(url.lastIndexOf("/") + 1, url.length());

            // Flagged as must-not-encrypt and as a PDF download. createDownloadObject honors the
            // flag because isPdfDownload is true, and stores the link as the URL.
            mListOfFiles.add(createDownloadObject(pdfFilename, magazinePageObject, true, false, false, false, true));
        }

        // Each gallery image becomes its own plain content entry, tied to the same page object.
        if (magazinePageObject.getGalleryImageList() != null) {

            int galleryImageListSize = magazinePageObject.getGalleryImageList().size();
            for (int k = 0; k < galleryImageListSize; k++) {

                mListOfFiles.add((createDownloadObject((magazinePageObject.getGalleryImageList().get(k)).getFileName(), magazinePageObject, false, false, false, false, false)));
            }
        }
    }

    /**
     * Receives the results of file downloads for article, PDF and plain content entries, and
     * passes them to the same sequencing methods as the image listeners.
     */
    private final DataDownloadListener<Void> mFileDownloaderListener = new DataDownloadListener<Void>() {
        @Override
        public void onDownloadStart(AbstractGenericDownloader.DataDownloaderTask downloaderTask) {
            // do nothing onDownloadStart() for now
        }

        @Override
        public void onDownloadComplete(Void data, boolean memoryCacheHit) {
            onFileDownloadComplete();
        }

        @Override
        public void onDownloadAbort(boolean isCancelled, String errorMessage) {
            onFileDownloadAborted(isCancelled);
        }

        @Override
        public void onBytesReceived(int totalBytesReceived, int contentLength) {
            // do nothing onBytesReceived() for now
        }
    };

    /**
     * Scans in list order for the first entry whose file at mFilepathRoot plus its filename is
     * missing or has length 0. Entries with a null filename are skipped. Example: if entries 0 and
     * 1 exist with data and entry 2 is missing, the result is 2.
     */
    private int returnFirstFileToDownloadIndex() {
        File file;
        int index = -1;
        for (int i = 0; i < mListOfFiles.size(); i++) {
            if (mListOfFiles.get(i).getFilename() != null) {
                file = new File(mFilepathRoot + mListOfFiles.get(i).getFilename());
                if (!file.exists() || (file.length() == 0)) {
                    index = i;
                    break;
                }
            }
        }
        // Returns -1 when every checked file exists with data.
        return index;
    }

    /**
     * Runs once the whole list is built, after tiles or after a tile list error. Starts the
     * progress ticker and the sequential download from the first missing file. If nothing is
     * missing, or the download was stopped while the list was built, no download starts and no
     * completion is reported.
     */
    private void listOfFilesToDownloadCreated() {
        final int index = returnFirstFileToDownloadIndex();
        if (index != -1 && !mMagazineDownloadStoped) {
            mFileToDownloadIndex = index;
            mHandler.post(mUpdateRunnable);
            downloadFile();
        }
    }

    /**
     * Reposts itself every PROGRESS_UPDATE_INTERVAL ms while the run is not stopped. It is removed
     * explicitly on completion and on an offline pause.
     */
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mMagazineDownloadStoped) {
                int progress = mFileToDownloadIndex;
                // Example: index 4 with mNrOfDownloadedFiles 0 reports 4. An index below
                // mNrOfDownloadedFiles would report that count instead.
                if (!PROGRESS_CONTINUE_FROM_LAST_FILE && mFileToDownloadIndex < mNrOfDownloadedFiles) {
                    progress = mNrOfDownloadedFiles;
                }
                mUpdate.updateProgress(mMagId, progress, mListOfFiles.size());
                mHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);
            }
        }
    };

    /**
     * Builds one list entry. The boolean flags decide which downloader and target folder
     * downloadFile will use.
     */
    private MagazineObjectDownload createDownloadObject(String filename, MagazinePageObject magazinePageObject, boolean mustNotEncrypt, boolean isTile, boolean isArticleFile, boolean isCoverFile, boolean isPdfDownload) {
        MagazineObjectDownload downloadObject = new MagazineObjectDownload();
        downloadObject.setFilename(filename);

        if (magazinePageObject != null) {

            // Must-not-encrypt is set only with a page object present, the mustNotEncrypt argument
            // true, and the object being audio, video or a PDF download. With a null page object
            // the default false stays.
            if (((magazinePageObject.getObjectType() == MagazinePageObject.ObjectType.AUDIO) ||
                    magazinePageObject.getObjectType() == MagazinePageObject.ObjectType.VIDEO || isPdfDownload) && mustNotEncrypt) {
                downloadObject.setMustNotEncrypt(true);
            } else {
                downloadObject.setMustNotEncrypt(false);
            }
        }

        // A PDF entry's URL is the page object's link, while its filename stays the short local
        // name.
        if (isPdfDownload && magazinePageObject != null && magazinePageObject.getLink() != null) {
            downloadObject.setUrl(magazinePageObject.getLink());
        }

        // Tile entries carry their URL in the filename, so it is copied into the URL field that
        // downloadFile reads.
        if (isTile) {
            downloadObject.setUrl(filename);
        }

        downloadObject.setIsArticleFile(isArticleFile);
        downloadObject.setIsTileFile(isTile);
        downloadObject.setIsCoverFile(isCoverFile);
        downloadObject.setIsPdfDownloadFile(isPdfDownload);

        return downloadObject;
    }

    /**
     * Handles one file item's tiles at a time and then asks addTilesToDownload for the next, which
     * serializes the tile calls.
     */
    private PdfTilesApiCall.PdfTilesListener mPdfTilesListener = new PdfTilesApiCall.PdfTilesListener() {
        @Override
        public void onSuccess(PdfTilesApiCall.PdfTilesObject tiles) {
            // The four quadrant tiles are always added without a null check.
            mListOfFiles.add(createDownloadObject(tiles.getTopLeft(), null, false, true, false, false, false));
            mListOfFiles.add(createDownloadObject(tiles.getTopRight(), null, false, true, false, false, false));
            mListOfFiles.add(createDownloadObject(tiles.getBottomLeft(), null, false, true, false, false, false));
            mListOfFiles.add(createDownloadObject(tiles.getBottomRight(), null, false, true, false, false, false));

            // The transparent variants are optional, so only the ones returned non-null are added,
            // giving 4 to 8 entries per item.
            if (tiles.getTopLeftTransparent() != null) {
                mListOfFiles.add(createDownloadObject(tiles.getTopLeftTransparent(), null, false, true, false, false, false));
            }
            if (tiles.getTopRightTransparent() != null) {
                mListOfFiles.add(createDownloadObject(tiles.getTopRightTransparent(), null, false, true, false, false, false));
            }
            if (tiles.getBottomLeftTransparent() != null) {
                mListOfFiles.add(createDownloadObject(tiles.getBottomLeftTransparent(), null, false, true, false, false, false));
            }
            if (tiles.getBottomRightTransparent() != null) {
                mListOfFiles.add(createDownloadObject(tiles.getBottomRightTransparent(), null, false, true, false, false, false));
            }

            mTilesDownloadIndex++;
            addTilesToDownload();
        }

        @Override
        public void onError() {
            mTilesDownloadIndex++;
            addTilesToDownload();
        }
    };

    /**
     * One entry of the download list: a filename or URL plus flags for type and encryption. The
     * flags are set once by createDownloadObject and read by downloadFile.
     */
    private class MagazineObjectDownload {

        private String mFilename = null;
        private boolean mIsArticleFile = false;
        private boolean mMustNotEncrypt = false;
        private boolean mIsCoverFile = false;
        private boolean mIsTileFile = false;
        private boolean mIsPdfDownload = false;
        private String mUrl = null;

        public void setFilename(String filename) {
            mFilename = filename;
        }

        void setIsPdfDownloadFile(boolean isFile) {
            mIsPdfDownload = isFile;
        }

        boolean isPdfDownloadFile() {
            return mIsPdfDownload;
        }

        public void setUrl(String url) {
            mUrl = url;
        }

        public String getUrl() {
            return mUrl;
        }

        public void setIsArticleFile(boolean enabled) {
            mIsArticleFile = enabled;
        }

        public void setIsCoverFile(boolean enabled) {
            mIsCoverFile = enabled;
        }

        void setIsTileFile(boolean enabled) {
            mIsTileFile = enabled;
        }

        void setMustNotEncrypt(boolean enabled) {
            mMustNotEncrypt = enabled;
        }

        public String getFilename() {
            return mFilename;
        }

        public boolean isArticleFile() {
            return mIsArticleFile;
        }

        public boolean isCoverFile() {
            return mIsCoverFile;
        }

        boolean getMustNotEncrypt() {
            return mMustNotEncrypt;
        }

        boolean isTileFile() {
            return mIsTileFile;
        }
    }
}
