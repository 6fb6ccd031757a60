package com.zenratra.keosklib.viewer.gallery;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.FileDownloader;
import com.zenratra.keosklib.magazine.MagazineGalleryObject;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.elements.SimpleDataDownloadListener;
import com.zenratra.keosklib.viewer.gallery.interfaces.GalleryRefreshInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Magazine Gallery showing the gallery images of a magazine in a grid fragment
 * The Images are downloaded if they do not exist on the device, yet, and displayed on screen
 */
public class MagazineGalleryActivity extends FragmentActivity
{
    public static final String GALLERY_OBJECT_LIST_TAG = "serializedList";
    public static final String MAGAZINE_ID_TAG = "magid";
    public static final String MAGAZINE_OWNER_TAG = "ownerId";
    public static final String POSITION_TAG = "position";
    public static final String MAGAZINE_GALLERY_IMAGE_FILENAME = "imageFilename";
    public static final String MAGAZINE_GALLERY_OVERLAY_TEXT = "overlayText";

    private String mImageStorageDir;
    private List<GalleryRefreshInterface> mListenerList;
    private List<MagazineGalleryObject> mFilenameContainerList;

    private int mNumberOfFilesToDownload;
    private int mDownloadsCounter;

	private final FileDownloader mFileDownloader = new FileDownloader();

    private boolean errorShown = false;

    @Override
    protected void onCreate(Bundle savedInstances)
    {
        // Created first: a fragment restored in super.onCreate registers its listener here.
        mListenerList = new ArrayList<GalleryRefreshInterface>();
        super.onCreate(savedInstances);
        setContentView(R.layout.gallery_layout);

        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
        // Because the queue is unbounded, the pool never grows past its 25 core threads; the
        // maximum of 128 does not apply.
        ThreadPoolExecutor threadPoolExecutor =  new ThreadPoolExecutor(25,128,1,TimeUnit.SECONDS,queue);
        threadPoolExecutor.allowCoreThreadTimeOut(true);

        // Get passed arguments
        Bundle extras = getIntent().getExtras();
        String magID = extras.getString(MAGAZINE_ID_TAG);
        int ownerId = extras.getInt(MAGAZINE_OWNER_TAG);
        mFilenameContainerList = (List<MagazineGalleryObject>) extras.getSerializable(GALLERY_OBJECT_LIST_TAG);

        // Prepare directory to save images
        try
        {
            // Without mounted media the images can be neither loaded nor kept, so the gallery
            // closes.
            mImageStorageDir = Paths.getPath(this,Paths.PathType.MAGAZINE ,magID) + File.separator;
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.gallery_image_download_error), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Add gallery fragment container
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // After a re-creation the restored fragment is used instead of adding a second one.
        GalleryGridFragment galleryFragment = (GalleryGridFragment) fragmentManager.findFragmentById(R.id.gallery_container);
        if (galleryFragment == null) {
            galleryFragment = new GalleryGridFragment();
            fragmentTransaction.add(R.id.gallery_container, galleryFragment);
        }
        fragmentTransaction.commit();

        File destinationDir = new File(mImageStorageDir);

        // Download images if they do not exist on the device yet
        mFileDownloader.setCustomExecutor(threadPoolExecutor);

        // Only missing files are counted and downloaded; the count decides when downloads are
        // finished.
        for(int i = 0; i < mFilenameContainerList.size(); i++)
        {
            String fullFilenamePath = mFilenameContainerList.get(i).getFileName();
            File imageFile = new File(destinationDir.getAbsolutePath() + File.separator + fullFilenamePath);

            if(!imageFile.exists())
            {
                mNumberOfFilesToDownload++;
                startImageDownload(magID, ownerId, fullFilenamePath, destinationDir);
            }
        }

        // Skip waiting for download if no download is needed
        if(mNumberOfFilesToDownload == 0)
            galleryFragment.setMustShowProgressBar(false);
    }

    public List<MagazineGalleryObject> getFilenameContainerList()
    {
        return mFilenameContainerList;
    }

    public String getImageStorageDir()
    {
        return mImageStorageDir;
    }

    /**
     * Add a listener from a gallery fragment to know when the image download to local device is complete
     * @param listener
     */
    public void setFileDownloadCompleted(GalleryRefreshInterface listener)
    {
        // Duplicate registrations are ignored so one fragment is not notified twice.
        if(!mListenerList.contains(listener))
            mListenerList.add(listener);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if(mListenerList != null)
            mListenerList.clear();

        if(mFileDownloader != null)
            mFileDownloader.cancelDownloads(true);
    }

    /**
     * If image does not exist on the device yet image download will be started in the background
     *
     * @param magID
     * @param ownerId
     * @param fileName
     * @param destinationDir
     */
    private void startImageDownload(String magID, int ownerId, String fileName, File destinationDir)
    {
        mFileDownloader.downloadFile(Util.getContentFilePathUrl(ownerId,magID) + fileName, new SimpleDataDownloadListener() {
            @Override
            public void onDownloadAbort(boolean wasAborted, String errorMessage) {
                // Only the first failure shows a toast and ends the progress; later failures stay
                // silent. The completion count then never reaches its target for the failed file.
                if (!errorShown) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.gallery_image_download_error), Toast.LENGTH_SHORT).show();
                    errorShown = true;

                    // Stop progress bar when image download failed
                    for (GalleryRefreshInterface i : mListenerList)
                        i.onFileDownloadFinished();
                }
            }

            @Override
            public void onDownloadComplete(Void result, boolean isCachedImage) {
                mDownloadsCounter++;

                // The counter is reset after all expected files have arrived, and every single
                // completion still asks the listeners to refresh so images appear as they come in.
                if (mNumberOfFilesToDownload == mDownloadsCounter) {
                    for (GalleryRefreshInterface i : mListenerList)
                        i.onFileDownloadFinished();

                    mDownloadsCounter = 0;
                }

                for (GalleryRefreshInterface i : mListenerList)
                    i.onRefreshRequested();
            }
        }, destinationDir, fileName);
	}

	/**
	 * Exception of the magazine gallery
	 * 
	 */
	public static class MagazineGalleryException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Creates a new MagazineGalleryException
		 * @param msg the exception message
		 */
		public MagazineGalleryException(String msg) 
		{
	        super(msg);
	    }		
	}
}
