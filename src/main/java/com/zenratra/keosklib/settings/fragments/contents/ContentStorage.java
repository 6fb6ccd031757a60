/*
 * Builds the storage settings screen, which shows how many magazines are downloaded, shows the
 * stored download limit and offers a clear-cache action. Tapping the downloaded row swaps in an
 * overview list whose long-click asks to delete a magazine through the shared overview datasource.
 * Tapping the limit row swaps in the limit picker and passes it the current download count.
 * Clearing the cache is offered only while the temp table is empty; it asks for confirmation, then
 * on a pool thread deletes magazines that are not downloaded, cache files and the viewed history.
 * Refresh requests reload the count on the handler's thread, or wait until the fragment is
 * attached again.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zenratra.keosklib.AsyncTaskThreadPool;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.search.OverviewListViewFragment;
import com.zenratra.keosklib.database.DatabaseFacade;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.DownloadInterface;
import com.zenratra.keosklib.database.interfaces.MagazineInterface;
import com.zenratra.keosklib.database.interfaces.MagazineViewedInterface;
import com.zenratra.keosklib.database.interfaces.TempInterface;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;

import database.Download;
import database.Magazine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ContentStorage extends ContentFragment {
    /**
     * SharedPreferences key, in the "MyDataDocument" file, under which the chosen download limit
     * is stored; ContentStorageMaxDownloadList writes it and this screen reads it.
     */
    public static final String MAX_DOWNLOADS = "maxDownloads";
    public static final String INF_SIMBOL = "\u221E";
    /**
     * Limits at or above this value are displayed as INF_SIMBOL instead of a number; for example
     * 9999 shows the symbol, while 50 shows "50".
     */
    public static final int INFINITE_MAGAZINES = 9999;
    /**
     * Limit used whenever no value has been stored under MAX_DOWNLOADS yet.
     */
    public static final int DEFAULT_MAX_DOWNLOAD = 25;

    /**
     * Created with the looper of the thread that constructs the fragment; onRefreshRequest posts
     * its work here.
     */
    private final Handler mHandler = new Handler();

    private TextView mNumberOfDownloadedMagazines;
    private TextView mNumberOfMaxMagazines;

    private View mMagazineLayout;
    private View mMaxDownloadsLayout;
    private TextView mClearCacheTextView;

    /**
     * Cover items of the downloaded magazines; long-click positions are used as indexes into this
     * list.
     */
    private CoverItemList mDownloadedMagazines;
    private OverviewListViewFragment mOverviewListViewFragment;

    private DownloadInterface mDownloadDatabase;
    private MagazineInterface mMagazineDatabase;
    private TempInterface mTempDownload;

    /**
     * State shared with the background delete: mMagIdList holds the folder paths of downloaded
     * magazines that clear must skip, and mDeleteActivity is captured on the UI thread so the
     * background work does not call getActivity.
     */
    private List<Download> mMagazineList;
    private List<String> mMagIdList;
    private Activity mDeleteActivity;

    /**
     * Set when a refresh arrives while detached and no overview list exists, so that onAttach can
     * replay it.
     */
    private boolean mShouldRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.settings_section_storage, null);

        //Set views
        mMagazineLayout = rootView.findViewById(R.id.storage_management_magazines_container);
        mMaxDownloadsLayout = rootView.findViewById(R.id.storage_management_max_magazines_download_container);

        TextView downloadedMagazinesTextView = (TextView) rootView.findViewById(R.id.storage_management_number_of_downloaded_magazines_label);
        TextView maxMagazinesTextView = (TextView) rootView.findViewById(R.id.storage_management_max_magazines_number_label);
        TextView maxDownloadsHintTextView = (TextView) rootView.findViewById(R.id.storage_management_max_downloads_hint);
        TextView clearCacheHintTextView = (TextView) rootView.findViewById(R.id.storage_management_clear_cache_hint);

        mClearCacheTextView = (TextView) rootView.findViewById(R.id.storage_management_clear_cache);

        mNumberOfDownloadedMagazines = (TextView)mMagazineLayout.findViewById(R.id.storage_management_number_of_downloaded_magazines);
        mNumberOfMaxMagazines = (TextView)mMaxDownloadsLayout.findViewById(R.id.storage_management_max_magazines_number);

        downloadedMagazinesTextView.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        maxMagazinesTextView.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        maxDownloadsHintTextView.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        clearCacheHintTextView.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));

        mClearCacheTextView.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        mNumberOfDownloadedMagazines.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
        mNumberOfMaxMagazines.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));

        //Obtain information about downloaded magazines
        mDownloadedMagazines = DatabaseFacade.getDownloadedCoverItems(null,getActivity());

        // The downloaded row is only made visible, and its count only set, when at least one
        // download exists; otherwise the layout's own visibility is left in place.
        if ((mDownloadedMagazines != null) && (mDownloadedMagazines.getCoverItems().size() > 0)) {
            mNumberOfDownloadedMagazines.setText(String.valueOf(mDownloadedMagazines.getCoverItems().size()));
            mMagazineLayout.setVisibility(View.VISIBLE);
        }

        // For example, with no stored value the label shows 25, and with a stored 9999 it shows
        // INF_SIMBOL.
        int numberOfMaxMagazines = getActivity().getSharedPreferences("MyDataDocument", 0).getInt(MAX_DOWNLOADS, DEFAULT_MAX_DOWNLOAD);
        mNumberOfMaxMagazines.setText(numberOfMaxMagazines<INFINITE_MAGAZINES?String.valueOf(numberOfMaxMagazines):INF_SIMBOL);

        //get database
        mDownloadDatabase = DatabaseManager.getInstance().getDAOFactory().getDownloadDAO(getActivity());
        mMagazineDatabase = DatabaseManager.getInstance().getDAOFactory().getMagazineDAO(getActivity());
        mTempDownload = DatabaseManager.getInstance().getDAOFactory().getTempDAO(getActivity());

        final AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // The item is looked up by the clicked position before the dialog opens.
                final CoverItem item = mDownloadedMagazines.getCoverItems().get(position);
                AlertDialog alertDelete = new AlertDialog.Builder(getActivity()).create();
                alertDelete.setTitle(getActivity().getString(R.string.delete_confirmation));
                alertDelete.setButton(
                        DialogInterface.BUTTON_POSITIVE,
                        getActivity().getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The item was taken at long-click time, so a refresh in between
                                // does not change which magazine is deleted.
                                mMagazineOverviewDatasource
                                        .onUnloadButtonPressed(item);
                                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_STORAGE_DOWNLOAD_DELETE, null, 0L);
                            }
                        });
                alertDelete.setButton(DialogInterface.BUTTON_NEGATIVE,
                        getActivity().getString(R.string.no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }

                        });
                alertDelete.setIcon(R.mipmap.ic_launcher);
                alertDelete.show();

                // Returning true consumes the long press, so no normal item click follows it.
                return true;
            }
        };

        //Set the basic item responsible for switching to magazine overview ListView
        mMagazineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new list fragment is built on every tap; keeping it in the field lets
                // onRefreshRequest forward refreshes to it.
                mOverviewListViewFragment = new OverviewListViewFragment();
                mOverviewListViewFragment.setOnItemLongClickListener(longClickListener);
                mOverviewListViewFragment.setDataType("downloadCoversData");

                // The child list and the delete action both depend on the datasource, so a missing
                // one fails here at tap time.
                if ((null == mMagazineOverviewDatasource)){
                    throw new RuntimeException(ContentStorage.class.getSimpleName()+": A magazine overview datasource must be set so that the view will function as intended");
                }

                //Set the overview datasource of the child fragment
                mOverviewListViewFragment.setMagazineOverviewDatasource(mMagazineOverviewDatasource);

                //Call super fragment to swich to OverviewListViewFragment (via activity)
                if (null!=getContentFragmentCallback()) {
                    getContentFragmentCallback().onSwapContentFragment(mOverviewListViewFragment);
                }

                //Hide menu toggle button
                mMagazineOverviewDatasource.hideMenuToggleButton();

            }
        });

        mMaxDownloadsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContentStorageMaxDownloadList fragmentStorageMaxNr = new ContentStorageMaxDownloadList();

                // This count lets the picker refuse any limit that is not above the number already
                // downloaded.
                int nrOfDownloadedMags = 0;
                // If no downloaded list was loaded, the count stays 0.
                if ((mDownloadedMagazines != null) && (mDownloadedMagazines.getCoverItems().size() > 0)) {
                    nrOfDownloadedMags = mDownloadedMagazines.getCoverItems().size();
                }

                if ((null==mMagazineOverviewDatasource)){
                    throw new RuntimeException(ContentStorage.class.getSimpleName()+": A magazine overview datasource must be set so that the view will function as intended");
                }

                fragmentStorageMaxNr.setNumberOfDownloadedMags(nrOfDownloadedMags);

                //Set overview datasource for the child fragment
               fragmentStorageMaxNr.setMagazineOverviewDatasource(mMagazineOverviewDatasource);

                //Call super fragment to swich to ContentStorageMaxDownloadList (via activity)
                if (null!=getContentFragmentCallback()) {
                    getContentFragmentCallback().onSwapContentFragment(fragmentStorageMaxNr);
                }

                //Hide toggle menu button
                mMagazineOverviewDatasource.hideMenuToggleButton();

            }
        });

        mClearCacheTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows in the temp table are treated as a download in progress; while any exist,
                // the tap does nothing.
                boolean downloadActive = mTempDownload.select(null).size() > 0;
                // Cache is only cleared while no download is running
                if (!downloadActive) {
                    try {
                        // Resolves and creates the app root folder, which is where the recursive
                        // clear starts; if the media is not mounted, no dialog appears.
                        File dir = Paths.createFolder(Paths.getPath(
                                getActivity(), Paths.PathType.APP_ROOT, null));
                        createDialog(dir);
                    } catch (Paths.MediaNotMountedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });


        return rootView;
    }

    @Override
    public void onRefreshRequest(){
        // Posting keeps the isAdded check and the view updates on the handler's thread, whichever
        // thread calls this method.
        mHandler.post(new Runnable() {
        @Override
        public void run() {
            if (ContentStorage.this.isAdded()) {
                mDownloadedMagazines = DatabaseFacade.getDownloadedCoverItems(null, getActivity());
                // As in onCreateView, a null result from the facade counts as no downloads.
                int downloadsCount = (mDownloadedMagazines != null) ? mDownloadedMagazines.getCoverItems().size() : 0;
                // With zero downloads, the label and the visibility keep their previous state.
                if (downloadsCount > 0) {
                    mNumberOfDownloadedMagazines.setText(String.valueOf(downloadsCount));
                    mMagazineLayout.setVisibility(View.VISIBLE);
                }

                if (null != mOverviewListViewFragment) {
                    mOverviewListViewFragment.onRefreshRequest();
                }
            } else {
                // While detached, an existing child list is still refreshed; otherwise the request
                // is remembered for onAttach.
                if (null != mOverviewListViewFragment) {
                    mOverviewListViewFragment.onRefreshRequest();
                } else {
                    mShouldRefresh = true;
                }
            }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The replayed refresh is only posted here; the runnable checks isAdded when it runs.
        if (mShouldRefresh){
            onRefreshRequest();
            mShouldRefresh = false;
        }
    }

    /**
     * params[0] must be the root File. The magazine and file cleanup runs before the history is
     * deleted, and onPostExecute stops the loading animation that the dialog started.
     */
    private class DeleteAsyncronus extends
            AsyncTaskThreadPool<Object, Void, Void> {

        private File mDir;

        @Override
        protected Void doInBackground(Object... params) {

            mDir = (File) params[0];
            deleteMagazinesExceptDownloaded(mDir);
            deleteHistory();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Util.stopLoadingAnimation();
        }
    }

    ;

    /**
     * The Yes button starts the loading animation, records the activity and runs the delete on the
     * thread pool; the No button only closes the dialog.
     */
    private void createDialog(final File dir) {
        AlertDialog alertDelete = new AlertDialog.Builder(getActivity())
                .create();
        alertDelete.setTitle(getString(R.string.clear_confirmation));
        alertDelete.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Util.startLoadingAnimation(getActivity());

                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_STORAGE_CACHE_DELETED, null, 0L);

                        // This must be set before the task starts, because the background methods
                        // read mDeleteActivity instead of calling getActivity.
                        mDeleteActivity = getActivity();
                        DeleteAsyncronus deleteTask= new DeleteAsyncronus();
                        deleteTask.executeOnThreadPool(dir);

                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_STORAGE_CACHE_DELETED, null, 0L);
                    }
                });
        alertDelete.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDelete.show();
    }

    /**
     * For example, with downloads {A} and magazines {A, B}, the articles and row of B are deleted,
     * and the folder path of A goes into mMagIdList so that clear keeps it. After that, the app
     * cache dir is emptied and clear walks dir.
     */
    private void deleteMagazinesExceptDownloaded(final File dir) {

        mMagazineList = mDownloadDatabase.selectAll();
        List<Magazine> allMagazines = mMagazineDatabase.selectAll();
        List<String> downloadedMagIds = new ArrayList<String>();
        mMagIdList = new ArrayList<String>();
        for (int i = 0; i < mMagazineList.size(); i++) {
            downloadedMagIds.add(mMagazineList.get(i).getMagID());
            try {
                String makPath = Paths.getPath(mDeleteActivity,
                        Paths.PathType.MAGAZINE, String
                                .valueOf(mMagazineList.get(i).getMagID()));
                // Each path is inserted at index i, which keeps it aligned with the matching entry
                // of mMagazineList.
                mMagIdList.add(i, makPath);
            } catch (Paths.MediaNotMountedException e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < allMagazines.size(); i++) {

            if (!downloadedMagIds.contains(allMagazines.get(i).getMagID())) {
                DatabaseFacade.deleteArticles(mDeleteActivity, allMagazines.get(i).getMagID());
                mMagazineDatabase.delete(allMagazines.get(i).getMagID());

            }
        }

        // The cache dir is emptied regardless of which magazines are downloaded.
        Paths.deleteFilesAndFolders(mDeleteActivity.getCacheDir());
        try {
            clear(dir);
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }
    }

    private void deleteHistory(){
        MagazineViewedInterface magView = DatabaseManager.getInstance().getDAOFactory().getMagazineViewedDAO(mDeleteActivity);
        // Removes every viewed-magazine record.
        magView.deleteAll();
    }

    /**
     * A path in mMagIdList is skipped together with everything under it. The covers folder is
     * entered only when Util.checkForInternetConnection returns true, and even then only its
     * contents are deleted, never the folder itself. Any other directory is emptied first and then
     * deleted, because File.delete fails on a directory that is not empty.
     */
    private void clear(File dir) throws Paths.MediaNotMountedException {

        // Downloaded magazines are kept; covers are only cleared when online
        if (!mMagIdList.contains(dir.getAbsolutePath())
                && (!dir.getAbsolutePath()
                .equals((Paths.getPath(mDeleteActivity,
                        Paths.PathType.COVERS, null))) || Util
                .checkForInternetConnection())) {

            if (dir.isDirectory()) {
                for (File file : dir.listFiles()) {

                    clear(file);
                }

            }
            if (!dir.getAbsolutePath().equals(
                    (Paths.getPath(mDeleteActivity,
                            Paths.PathType.COVERS, null)))) {
                dir.delete();
            }

        }
    }
}
