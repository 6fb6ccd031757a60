/*
 * Hosts the native article viewer of a magazine, showing an article overview fragment and, above
 * it in the same container, an article pager fragment. On creation it reads the start page or
 * article id from the intent, then either shows the cached article summary list or requests it
 * from the server. The response listener shows the overview, or keeps the result for onResume when
 * the activity is paused. Back presses close the pager before the inherited handling runs, and
 * leaving the viewer switches to the PDF viewer at the current magazine page. Sharing uses the
 * pager's texts, or otherwise builds a magazine-level link and message.
 */
package com.zenratra.keosklib.viewer.smarticle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.article.ArticleSummary;
import com.zenratra.keosklib.serverapi.article.ArticleSummaryList;
import com.zenratra.keosklib.serverapi.article.ArticlesOverviewApiCall;
import com.zenratra.keosklib.serverapi.auth.AuthenticationAppSettings;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu.MagazineMenuConstants;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.CheckForInternetConnection;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.MagazineOverviewAbstract;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.share.ShareHtml;
import com.zenratra.keosklib.viewer.smarticle.article.ArticlePagerFragment;
import com.zenratra.keosklib.viewer.smarticle.overview.OverviewFragment;

import java.io.File;

/**
 * The main activity for Smarticle, the native magazine in App-style
 */

public class SmarticleActivity extends MagazineOverviewAbstract implements SmarticleContainerInterface {

    /**
     * Intent extra key for the external id of the article to open first; in showArticlesOverview
     * it takes precedence over the page extra.
     */
    public final static String ARTICLE_ID_EXTRA = "ArticleIdExtra";

    /**
     * Created with the activity, so runnables posted here run later on the main thread, after the
     * current callback has returned.
     */
    private final Handler mHandler = new Handler();
    private OverviewFragment mOverviewFragment;
    private ArticlePagerFragment mArticlePagerFragment;
    /**
     * True between onPause and onResume; the overview download listener updates the UI only while
     * it is false.
     */
    private boolean mPaused;
    /**
     * Set when an overview result arrives while paused; onResume clears it and shows the overview
     * again.
     */
    private boolean mOverviewDropped;
    private File mDestinationDir;
    /**
     * Magazine page to open at, read from the intent and reset to 0 once the overview has been
     * positioned, so later overview refreshes keep the user's place.
     */
    private int mMagazinePage = 1;
    /**
     * Article to open first; set to null once used, for the same reason.
     */
    private String mFirstArticleID;
    private LoadManager mLoadManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Records in private preferences that the article viewer is the current viewer mode;
        // commit writes synchronously before the layout is built.
        SharedPreferences settings = getSharedPreferences("MyDataDocument", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = settings.edit();
        prefsEditor.putString("articleSwitchState", "articleSwitchSmarticleState");
        prefsEditor.commit();

        // The view is inflated first because the inherited onCreate receives the content view as
        // an argument.
        View contentView = getLayoutInflater().inflate(R.layout.smarticle_base_layout, null);
        super.onCreate(savedInstanceState, contentView);
        setContentView(contentView);
        mLoadManager = new LoadManager();

        try {
            // Per-magazine folder handed to the fragments through getDestinationDir; if storage is
            // not mounted, the exception is only printed and the field stays null.
            mDestinationDir = Paths.createFolder(Paths.getPath(this, Paths.PathType.MAG_ARTICLE_VIEWER, mCoverItem.getMagId()));
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }
        // A missing page extra gives 0, which makes showArticlesOverview skip page positioning.
        mMagazinePage = getIntent().getExtras().getInt("page", 0);
        mFirstArticleID = getIntent().getExtras().getString(ARTICLE_ID_EXTRA);
        downloadArticlesOverview(mCoverItem.getMagazineExternalId());

        //Tracking
        mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_ARTICLE, null, 0L);
        // Starts measuring time spent; onResume restarts it only when the holder has no entry for
        // this key.
        mTimeTrackEventsHolder.put(TrackingManager.TrackingEventResponseTime.MAGAZINE_TIME_SPENT,
                mTrackingManager.startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.MAGAZINE_TIME_SPENT, mCoverItem.getTitle() + "_article"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        // Replays an overview result that arrived while paused; downloadArticlesOverview uses the
        // cached list if it has at least one article, and otherwise requests it again.
        if (mOverviewDropped) {
            mOverviewDropped = false;
            downloadArticlesOverview(mCoverItem.getMagazineExternalId());
        }
        //Tracking
        if(mTimeTrackEventsHolder.get(TrackingManager.TrackingEventResponseTime.MAGAZINE_TIME_SPENT)==null) {
            mTimeTrackEventsHolder.put(TrackingManager.TrackingEventResponseTime.MAGAZINE_TIME_SPENT,
                    mTrackingManager.startTimeTrackingEvent(TrackingManager.TrackingEventResponseTime.MAGAZINE_TIME_SPENT, mCoverItem.getTitle() + "_article"));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The download listener checks this flag and keeps results that arrive while paused for onResume.
        mPaused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the loader tasks shared with the fragments through getLoadManager.
        mLoadManager.stopAllTasks();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCloseByBackButton() {
        //switch to pdf viewer
        mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_SMARTICLE_BACK, null, 0L);
        // Returning true tells the caller that the back press was handled here.
        doSwitchViewerActivity(mCoverItem);
        return true;
    }


    @Override
    public boolean handleBackPressed() {
        boolean result;
        // With the pager open and the side menu hidden, back is consumed here even when the pager
        // handles it itself; otherwise the inherited handling decides.
        if (mArticlePagerFragment != null && !isMenuVisible()) {
            if (!mArticlePagerFragment.handleBackPressed()) {
                // Moves the overview to the article that was visible, so closing the pager returns
                // the user to the same place.
                mOverviewFragment.showPageWithArticleSummary(mArticlePagerFragment.getVisibleArticleIndex(), false);
                // The removal is posted so it runs after this back handling has returned; because
                // the overview was hidden and paused by hand when the pager was added, it is also
                // made visible and resumed by hand here.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragmentTransaction transaction = startFragmentTransaction();
                        //remove the article pager and show the overview again
                        transaction.remove(mArticlePagerFragment);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.commit();
                        mArticlePagerFragment = null;
                        if (mOverviewFragment != null) {
                            mOverviewFragment.setVisible(true);
                            mOverviewFragment.onResume();
                        }
                    }
                });
            }
            result = true;
        } else {
            result = super.handleBackPressed();
        }
        return result;
    }

    @Override
    public CoverItem getCoverItem() {
        return mCoverItem;
    }

    @Override
    public int[] getPagesToCheck() {
        return mPagesToCheck;
    }

    @Override
    public void onOrientationChanged(boolean toPortrait) {

    }

    @Override
    public void onArticleSelected(ArticleSummary article, int articleIndex, Drawable firstImage) {
        // The pager is added above the overview rather than replacing it, so the overview keeps
        // its state and is only hidden and paused; without an overview the selection is ignored.
        if (mOverviewFragment != null) {
            FragmentTransaction transaction = startFragmentTransaction();
            // The pager pages through the overview's list and can show the tapped article's first
            // image straight away.
            mArticlePagerFragment = new ArticlePagerFragment(mOverviewFragment.getArticleSummaryList(), firstImage);
            mArticlePagerFragment.setJumpToArticleIndex(articleIndex);
            transaction.add(R.id.fragment_container, mArticlePagerFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            mOverviewFragment.setVisible(false);
            mOverviewFragment.onPause();
            transaction.commit();
        }
    }

    @Override
    public void categorySelection(int categorieId,int index){

    }

    @Override
    public void doSwitchViewerActivity(CoverItem coverItem) {
        // Opens the PDF viewer at the page currently in front, as reported by
        // getCurrentMagazinePageNumber.
        launchViewerType(ViewerType.PDF, coverItem, getCurrentMagazinePageNumber(),null);
        mTrackingManager.trackEvent(TrackingManager.TrackingEventType.MAGAZINE_SWITCH_TO_PDF, null, 0L);
    }

    @Override
    protected void onShowRightMenu() {

    }

    @Override
    public int returnCurrentMagazinePage() {
        return getCurrentMagazinePageNumber();
    }

    @Override
    public void indexFunctionalityAbstract(int pageNo) {
        jumpToMagazinePage(pageNo);
    }

    @Override
    public void jumpToPageFunctionAbstract(int pageNo) {
        jumpToMagazinePage(pageNo);
    }

    /**
     * Each call begins a new transaction, which the caller must commit.
     */
    private FragmentTransaction startFragmentTransaction() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        return transaction;
    }

    @Override
    public LoadManager getLoadManager() {
        return mLoadManager;
    }

    @Override
    public File getDestinationDir() {
        return mDestinationDir;
    }

    @Override
    public void showBuy() {
        showRightMenuWithBuy();
    }

    @Override
    public void onMenuButtonPressed() {
        toggleMenu();
    }

    @Override
    public void onSmarticleEndReached() {
        onMagazineEndReached();
    }

    @Override
    public void onStartTextOnlyActivity() {

    }

    @Override
    protected void readMagazine(CoverItem coverItem) {
        // Starts the default viewer type with -1 as the page argument.
        launchViewerType(ViewerType.DEFAULT, coverItem, -1, null);
    }

    private void showArticlesOverview(ArticleSummaryList articleSummaryList) {
        FragmentTransaction transaction = null;
        // The overview fragment is created and added only on the first call; later calls just hand
        // the new list to the existing fragment.
        if (mOverviewFragment == null) {
            transaction = startFragmentTransaction();
            mOverviewFragment = new OverviewFragment();
        }
        mOverviewFragment.setArticleSummaryList(articleSummaryList);
        // Each start target is consumed after use, so a later call, such as one from onResume,
        // does not jump back. For example, page 5 with no article id positions the overview at
        // page 5 and sets mMagazinePage to 0.
        if (mFirstArticleID != null) {
            mOverviewFragment.showPageWithArticleExternalId(mFirstArticleID, false);
            mFirstArticleID = null;
        } else if (mMagazinePage > 0) {
            mOverviewFragment.showPageWithMagazinePage(mMagazinePage, false);
            mMagazinePage = 0;
        }

        //calculate item to open, if necessary
        final int articleToOpenIndex = mOverviewFragment.checkArticleToOpen(mPagesToCheck);

        if (transaction != null) {
            transaction.add(R.id.fragment_container, mOverviewFragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
        }
        // No article is opened automatically when the viewer was entered through a switch from
        // another viewer. It opens once the overview added above has its view, which the overview
        // gets only when the activity has started.
        if (articleToOpenIndex > -1 && !mOpenSmarticleFromSwitch) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    openArticle(articleToOpenIndex);
                }
            });
        }
    }

    @Override
    public void reloadMagazine() {
        // Closes the side menu first; only an open article pager is reloaded, and the overview is
        // left as it is.
        if (isMenuVisible()) {
            toggleMenu();
        }
        if (mArticlePagerFragment != null) {
            mArticlePagerFragment.reloadArticles();
        }
    }

    /**
     * shows the cached article overview or gets it from the server
     */
    private void downloadArticlesOverview(String external_id) {
        // For example, a cached list with one article is shown without a request, while a null or
        // empty list leads to a server call.
        if (mArticleSummaryList != null && mArticleSummaryList.getArticles().size() >= 1) {
            showArticlesOverview(mArticleSummaryList);
        } else {
            // This two-argument overload is inherited; the new listener receives its result.
            downloadArticlesOverview(external_id, new ArticlesOverviewResponseListener());
        }
    }

    /**
     * Opens an article from the cached summary list without a preloaded image. When this is called
     * from the runnable posted in showArticlesOverview, the download listener has already stored
     * the list in mArticleSummaryList.
     */
    public void openArticle(int articleIndex) {
        FragmentTransaction transaction = startFragmentTransaction();
        mArticlePagerFragment = new ArticlePagerFragment(mArticleSummaryList, null);
        mArticlePagerFragment.setJumpToArticleIndex(articleIndex);
        transaction.add(R.id.fragment_container, mArticlePagerFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (mOverviewFragment != null) {
            mOverviewFragment.setVisible(false);
            mOverviewFragment.onPause();
        }
        transaction.commit();
    }

    private void jumpToMagazinePage(int magazinePage) {
        // Serves the index and jump-to-page actions: an open pager moves to the article on that
        // page, otherwise the overview scrolls there; the menu is then toggled.
        if(mArticlePagerFragment != null){
            mArticlePagerFragment.showArticleWithMagazinePage(magazinePage);
        }else{
            mOverviewFragment.showPageWithMagazinePage(magazinePage,true);
        }
        toggleMenu();
    }

    public int getCurrentMagazinePageNumber() {
        // Page number comes from whichever fragment is in front; before the overview exists it is
        // the page the viewer was opened with.
        return mArticlePagerFragment != null ? mArticlePagerFragment.getVisibleArticleMagazinePageNumber() : mOverviewFragment != null ? mOverviewFragment.getCurrentMagazinePageNumber() : mMagazinePage;
    }

    @Override
    public String[] handleOnShareClick(View view) {
        String[] articleShareTexts = null;
        String shareMessage = null;
        // Article-level share texts from the pager take precedence; the magazine-level message
        // below is built only when there is no pager or the pager returns null.
        if (mArticlePagerFragment != null) {
            articleShareTexts = mArticlePagerFragment.handleOnShareClick(view);
        }
        if (articleShareTexts == null) {
            String shareItemLink = "";
            AuthenticationAppSettings authenticationAppSettings = AppConfig.getInstance().getAppSettings();
            // When the authentication settings define a custom share function, it overrides the
            // app's default share type.
            AppConfig.ShareType thisShareType = AppConfig.getInstance().getDefaultShareType();
            if (authenticationAppSettings.getGeneralCustomShareFunction() != null) {
                thisShareType = authenticationAppSettings.getGeneralCustomShareFunction();
            }
            int currentPage = getCurrentMagazinePageNumber();
            // The web reader types embed the magazine ids and the current page in the link, while
            // store links use this app's package name.
            switch (thisShareType) {
                case HTML5:
                    shareItemLink = "https://apps.reader-one.example/apps/"+keoskEncode("#")+"/html5/" + mCoverItem.getGroupExternalId() + "/" + mCoverItem.getMagazineExternalId() + "/page/"+currentPage;
                    break;
                case FLASH:
                    shareItemLink = "https://www.reader-two.example/read/" + mCoverItem.getMagazineExternalId() + "/epaper-" + keoskEncode(mCoverItem.getTitle()) + "?p=" + currentPage;
                    break;
                case APPSTORE:
                    AppConfig.DeviceMarketType thisMarket = AppConfig.getInstance().getDeviceMarketType();
                    // With no market type, or one not listed here, the link stays empty.
                    if (thisMarket != null) {

                        switch (thisMarket) {
                            case GOOGLE:
                                shareItemLink = "https://play.google.com/store/apps/details?id=" + getPackageName();
                                break;
                            case AMAZON:
                                shareItemLink = "https://www.amazon.com/gp/mas/dl/android?p=" + getPackageName();
                                break;
                            case SAMSUNG:
                                shareItemLink = "https://www.samsungapps.com/appquery/appDetail.as?appId=" + getPackageName();
                                break;
                        }
                    }
                    break;
            }
            String magazineTitle = mCoverItem.getTitle();

            // The tag of the pressed view selects the share target and, with it, the layout of the
            // message.
            MagazineMenuConstants.MAGAZINE_SHARE_ENUM shareType = (MagazineMenuConstants.MAGAZINE_SHARE_ENUM) view.getTag();
            switch (shareType) {
                case FACEBOOK:
                    // For this target each '#' in the link is encoded before the link goes into
                    // the message.
                    shareItemLink = shareItemLink.replace("#", keoskEncode("#"));
                    shareMessage = shareItemLink + "<br>" + magazineTitle;
                    break;
                case GOOGLEPLUS:
                    shareMessage = magazineTitle + "<br>" + shareItemLink;
                    break;
                case COPYLINK:
                    shareMessage = shareItemLink;
                    break;
                case EMAILSHARE:
                    // E-mail gets an HTML body built from the link, the title and both cover URLs.
                    shareMessage = ShareHtml.getShareHtml(shareItemLink, magazineTitle,
                            null, null,
                            null,
                            mCoverItem.getSmallCoverUrl(),
                            mCoverItem.getLargeCoverUrl()
                    );
                    break;
                case TWITTER:
                    // Html.fromHtml turns markup in the title into styled text, and joining it
                    // with a string keeps only the text.
                    shareMessage = Html.fromHtml(magazineTitle) + "\n" + shareItemLink;
                    break;
            }
            // The message comes first and the bare link second; for a tag not handled above, the
            // message stays null.
            articleShareTexts = new String[]{shareMessage, shareItemLink};
        }
        return articleShareTexts;
    }

    private class ArticlesOverviewResponseListener implements AbstractGenericAPICall.GenericApiCallListener<ArticlesOverviewApiCall.ArticlesOverviewResponse> {

        @Override
        public void onCallFinished(String url, ArticlesOverviewApiCall.ArticlesOverviewResponse response, int statusCode) {
            // Any finished call ends the authentication retry sequence.
            mAuthentificateRetryCounter = 0;
            if (!mPaused) {
                // A missing response or list counts as a load failure, which offers the PDF viewer
                // or closes this activity.
                if (response == null || response.getArticleSummaryList() == null) {
                    showErrorDialog();
                } else {
                    ArticleSummaryList articleSummaryList = response.getArticleSummaryList();

                    if (articleSummaryList != null) {
                        // The overview is shown before the list is cached, but an article opened
                        // by the posted runnable reads the cache only later, after this
                        // assignment.
                        showArticlesOverview(response.getArticleSummaryList());
						mArticleSummaryList= response.getArticleSummaryList();
                    }
                    // After a successful load, an asynchronous connectivity check warns only when
                    // the device is offline and there is no download record of this magazine for
                    // the active user.
                    Util.checkForInternetConnection(new CheckForInternetConnection.InternetConnectionListener() {
                        @Override
                        public void onInternetConnectionCheckFinished(boolean connection) {
                            if (!connection) {
                                DownloadInterface downloadDAO = DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(SmarticleActivity.this);
                                if (downloadDAO.select(DatabaseFacade.getActiveUserID(SmarticleActivity.this), getCoverItem().getMagId()).size() == 0) {
                                    showInternetConnectionLostAlert(null);
                                }
                            }
                        }
                    });
                }
                // Stops the loading animation whichever branch ran.
                Util.stopLoadingAnimation();
            } else {
                // Kept for onResume, which shows the cached list or downloads it again.
                if (response != null && response.getArticleSummaryList() != null) {
                    mArticleSummaryList = response.getArticleSummaryList();
                }
                mOverviewDropped = true;
                Util.stopLoadingAnimation();
            }
        }

        @Override
        public void onCallAborted(String url, boolean cacncelled, int statusCode, String errorString) {
            showErrorDialog();
            mAuthentificateRetryCounter = 0;
            Util.stopLoadingAnimation();
        }

        @Override
        public void onCallNeedsToBeSentAgain(String url) {
            // Resends the request until the counter reaches Authentificator.AUTH_MAX_RETRY, then
            // handles it as a cancelled abort with the internet error text. The resend goes
            // through downloadArticlesOverview, so a non-empty cached list is shown instead of a
            // new request.
            if (mAuthentificateRetryCounter < Authentificator.AUTH_MAX_RETRY) {
                downloadArticlesOverview(mCoverItem.getMagazineExternalId());
                mAuthentificateRetryCounter++;
            } else onCallAborted(url, true, 0, getString(R.string.internet_error));
        }
    }

    /**
     * With a connection, shows a load-error dialog whose PDF button switches to the PDF viewer and
     * whose cancel button finishes the activity. An AlertDialog dismisses itself after a button
     * click, so the dismiss listener also sets the result info and finishes the activity after
     * either button. The dialog is not shown once the activity is finishing.
     */
    private void showErrorDialog() {
        boolean hasConnection = Util.checkForInternetConnection();
        if (hasConnection) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            AlertDialog alert = builder.create();
            alert.setTitle(R.string.smarticle_load_error_title);
            alert.setMessage(getString(R.string.smarticle_load_error_message));
            alert.setButton(AlertDialog.BUTTON_POSITIVE, "PDF", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doSwitchViewerActivity(mCoverItem);
                }
            });
            alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel_button), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResultInfo();
                    SmarticleActivity.this.finish();
                }
            });
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setResultInfo();
                    SmarticleActivity.this.finish();
                }
            });
            if (!SmarticleActivity.this.isFinishing()) {
                alert.show();
            }
        } else {
            // Without a connection, the lost-connection alert is shown instead, and dismissing it
            // finishes the activity.
            showInternetConnectionLostAlert(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    setResultInfo();
                    SmarticleActivity.this.finish();
                }
            });
        }
    }
}
