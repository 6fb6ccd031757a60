/*
 * Loads one article image into an AlphaImageView and can fade it in. downloadImage queues a
 * main-thread step on the container's LoadManager. That step either reuses a non-empty cached file
 * under the container's destination directory or asks a FileDownloader to fetch the file. Either
 * way ImageDownloadListener.onDownloadComplete opens the file and queues a SetBitmapImageWorker,
 * which decrypts and decodes it in the background and sets the bitmap on the main thread. The
 * mDownloaded and mDownloadStopped flags are shared by these steps, so stopImageDownload can
 * remove queued tasks and make late callbacks do nothing.
 */
package com.zenratra.keosklib.viewer.smarticle.article;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;

import com.zenratra.keosklib.download.AbstractGenericDownloader;
import com.zenratra.keosklib.download.FileDownloader;
import com.zenratra.keosklib.serverapi.article.ArticleCoverImageInfo;
import com.zenratra.keosklib.serverapi.article.ArticleSection;
import com.zenratra.keosklib.util.BitmapToolbox;
import com.zenratra.keosklib.util.Encryption;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.elements.SimpleDataDownloadListener;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.smarticle.SmarticleContainerInterface;
import com.zenratra.keosklib.viewer.smarticle.helper.AlphaImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class controls the loading and displaying of one article image.
 */
public class ArticleImageViewController {

    private static final String LOG_TAG = ArticleImageViewController.class.getSimpleName();
    /**
     * The article section that holds the image.
     */
    private ArticleSection mArticleSection;

    /**
     * The ImageView that displays the image.
     */
    private AlphaImageView mImageView;

    /**
     * The context in which this controls is used.
     */
    private final Context mContext;

    /**
     * The download manager to download the article images.
     */
    private FileDownloader mFileDownloader;

    /**
     * The ImageDownloadListener
     */
    private ImageDownloadListener mImageDownloadListener;

    /**
     * The url to the image to download.
     */
    private String mImageUrl;

    /**
     * Boolean indicating if already downloaded.
     */
    private boolean mDownloaded = false;

    /**
     * Boolean indicating if the download was stopped.
     */
    private boolean mDownloadStopped = false;

    /**
     * Default value indicating that the image shouldn't be faded in after loading started
     */
    public static final float DONT_FADE_IN_IMAGE = -1f;

    /**
     * The max alpha value. (full alpha)
     */
    private static final int MAX_ALPHA = 255;

    /**
     * Animation duration for fade in/out
     */
    private static final int ANIM_DURATION = 300;

    /**
     * Fade the image in after it has been loaded (AlphaImageView has the alpha of fadeTo). The value goes
     * from 0f to 1f (0=invisible)
     */
    private float mFadeInImageAfterLoadedToAlpha = DONT_FADE_IN_IMAGE;

    /**
     * If the image should be faded in with an animation
     */
    private boolean mAnimatedFade = true;

    /**
     * Size source for getImageSize, used only when no article section is set.
     */
    private ArticleCoverImageInfo mArticleCoverImageInfo;

    /**
     * Task queued by downloadImage, kept so stopImageDownload can remove it from the LoadManager;
     * it is not cleared after that.
     */
    protected LoadManager.LoadManagerTask mDownLoadTask;

    /**
     * Decode task queued by onDownloadComplete; stopImageDownload removes and clears it.
     */
    private LoadManager.LoadManagerTask mSetBitmapImageTask;

    /**
     * The context is cast to SmarticleContainerInterface everywhere (destination directory,
     * LoadManager), so any other context is rejected before init creates the listener and the
     * downloader.
     */
    public ArticleImageViewController(Context context) {
        mContext = context;
        if (context instanceof SmarticleContainerInterface) {
            init();
        } else {
            throw new RuntimeException("Context must implement the SmarticleContainerInterface");
        }
    }

    /**
     * Creates the AlphaImageView on first call. downloadImage and the fade code use mImageView
     * directly, so this or setImageView must run before them.
     */
    public ImageView getImageView() {
        if (mImageView == null) {
            mImageView = new AlphaImageView(mContext);
        }
        return mImageView;
    }

    public void setImageView(AlphaImageView imageView) {
        mImageView = imageView;
    }

    /**
     * alpha runs from 0f to 1f, or is DONT_FADE_IN_IMAGE to show the image at once; any other
     * value hides the view until fadeInImage makes it visible.
     */
    public void fadeInImageAfterLoadedToAlpha(float alpha, boolean fadeAnimated){
        mFadeInImageAfterLoadedToAlpha = alpha;
        mAnimatedFade = fadeAnimated;

        if (alpha == DONT_FADE_IN_IMAGE){
            getImageView().setVisibility(View.VISIBLE);
        } else{
            getImageView().setVisibility(View.INVISIBLE);
        }

        // if the ImageView already has a drawable, show it
        if (mImageView != null){
            if (fadeAnimated){
                if (mImageView.getHandler() != null && mImageView.getDrawable() != null){
                    mImageView.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            fadeInImage();
                        }
                    });
                }
            } else{
                fadeInImage();
            }
        }
    }

    /**
     * Set the article section.
     */
    public void setArticleSection(ArticleSection articleSection) {
        mArticleSection = articleSection;
    }

    public ArticleSection getArticleSection() {
        return mArticleSection;
    }

    public void setArticleCoverImageInfo(ArticleCoverImageInfo articleCoverImageInfo){
        mArticleCoverImageInfo = articleCoverImageInfo;
    }

    public ArticleCoverImageInfo getArticleCoverImageInfo(){
        return mArticleCoverImageInfo;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    /**
     * Runs at most once until stopImageDownload resets mDownloaded, and not at all while the view
     * already shows a drawable. The worker does no background work; its main-thread step chooses
     * the source.
     */
    public void downloadImage() {
        if (!mDownloaded && mImageView.getDrawable() == null) {
            mDownloaded = true;
            mDownloadStopped = false;
            LoadManager.WorkerCallable worker = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.LOAD) {
                @Override
                public Object doInBackground() {return null;}
                @Override
                public void doOnMainThread(Object result) {
                    // A null file name ends the attempt with mDownloaded still true, so later
                    // calls do nothing until a stop.
                    final String articleFileName = Util.getArticleFileName(mImageUrl);
                    if (articleFileName != null ){
                        final File destinationDir = ((SmarticleContainerInterface) mContext).getDestinationDir();

                        File files = new File(destinationDir + File.separator + articleFileName);
                        // A zero-length file counts as missing, so such a leftover is downloaded
                        // again.
                        boolean fileExists = files.exists() && files.length() > 0;

                        if (fileExists){
                            Log.d(LOG_TAG, "loading image from device " + mImageUrl);
                            // A cached file takes the same listener path as a finished download,
                            // so decoding is shared.
                            mImageDownloadListener.onDownloadComplete(null, false);
                        } else{
                            Log.d(LOG_TAG, "downloading image " + mImageUrl);
                            mFileDownloader.downloadFile(mImageUrl, mImageDownloadListener, destinationDir, articleFileName);
                        }
                    }

                }
            };
            mDownLoadTask = ((SmarticleContainerInterface) mContext).getLoadManager().executeLoadWorker(worker);
        }
    }

    /**
     * Resets both flags so downloadImage can start again. mDownloadStopped makes
     * onDownloadComplete and the decode worker's main-thread step ignore results that still
     * arrive.
     */
    public void stopImageDownload() {
        mDownloaded = false;
        mDownloadStopped = true;
        LoadManager loadManager = ((SmarticleContainerInterface) mContext).getLoadManager();
        if (mDownLoadTask != null){
            loadManager.removeLoadWorker(mDownLoadTask);
        }
        mFileDownloader.cancelDownloads(false);

        if (mSetBitmapImageTask != null){
            loadManager.removeLoadWorker(mSetBitmapImageTask);
            mSetBitmapImageTask = null;
        }
    }

    /**
     * Returns {width, height} from the section's attributes, else from the cover info, else {0,
     * 0}; the section wins when both are set.
     */
    public int[] getImageSize() {
        int[] retArr = {0, 0};
        if (mArticleSection != null){
            retArr[0] = mArticleSection.getAttributes().getWidth();
            retArr[1] = mArticleSection.getAttributes().getHeight();
        } else if (mArticleCoverImageInfo != null){
            retArr[0] = mArticleCoverImageInfo.getWidth();
            retArr[1] = mArticleCoverImageInfo.getHeight();
        }
        return retArr;
    }

    private void init() {
        mImageDownloadListener = new ImageDownloadListener();
        mFileDownloader = new FileDownloader();
    }

    /**
     * Just fade in the image with or without animation (animation duration is ANIM_DURATION)
     * Make sure we didn't apply DONT_FADE_IN_IMAGE
     */
    private void fadeInImage(){
        // An alpha of 1 maps to 255; other values are truncated, e.g. 0.5f gives (int) 127.5 =
        // 127. The animation always starts from 0, and its duration is ANIM_DURATION when
        // animated, else 0.
        if (mFadeInImageAfterLoadedToAlpha != DONT_FADE_IN_IMAGE){
            mImageView.setVisibility(View.VISIBLE);
            int alpha = (mFadeInImageAfterLoadedToAlpha == 1) ? MAX_ALPHA : (int) (MAX_ALPHA * mFadeInImageAfterLoadedToAlpha);
            int duration = (mAnimatedFade) ? ANIM_DURATION : 0;
            // fade in the image
            mImageView.setAlphaAnimation(0, alpha, duration);
            mImageView.startAlphaAnimation();
        }
    }

    /**
     * Receives FileDownloader callbacks, and downloadImage also calls it directly for cached
     * files.
     */
    private class ImageDownloadListener extends SimpleDataDownloadListener{

        /**
         * The directory the downloaded images are stored in.
         */
        private final File mDestinationDir;

        public ImageDownloadListener() {
            // Read once at construction; downloadImage reads the directory again from the context,
            // and both must name the same directory for the file to be found.
            mDestinationDir = ((SmarticleContainerInterface) mContext).getDestinationDir();
        }

        @Override
        public void onDownloadStart(AbstractGenericDownloader.DataDownloaderTask workerCallable) {}

        @Override
        public void onDownloadComplete(Void resultData, boolean hasCallCanceled) {
            // hasCallCanceled is not checked; only mDownloadStopped blocks decoding. The stream
            // opened here is handed to the worker, which closes it. If the file is missing, the
            // exception is printed and no image is set.
            try {
                if (!mDownloadStopped) {
                    InputStream inputStream = new FileInputStream(mDestinationDir + File.separator + Util.getArticleFileName(mImageUrl));
                    mSetBitmapImageTask = ((SmarticleContainerInterface) mContext).getLoadManager().executeLoadWorker(new SetBitmapImageWorker(inputStream));
                }
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
        }

        @Override
        public void onDownloadAbort(boolean hasUserAbort, String error) {
            Log.d(LOG_TAG, "image download failed " + error + " for " + mImageUrl);
            // A failed download still counts as complete when a non-empty file is on disk, e.g.
            // one cached earlier.
            File file = new File(mDestinationDir + File.separator + Util.getArticleFileName(mImageUrl));
            if (file.exists() && file.length() > 0){
                onDownloadComplete(null, false);
            }
        }
    }

    /**
     * Decodes the file off the main thread at PRELOAD priority and applies the bitmap on the main
     * thread.
     */
    private class SetBitmapImageWorker extends LoadManager.WorkerCallable{

        private final InputStream mInputStream;

        public SetBitmapImageWorker(InputStream inputStream) {
            super(LoadManager.WorkerCallable.Priority.PRELOAD);
            mInputStream = inputStream;
        }

        @Override
        public Object doInBackground() {
            // The raw file stream is decrypted before decoding; imageSize is passed to the decoder
            // and not read afterwards.
            InputStream inputStream = Encryption.decryptInputStream(mInputStream);
            Point imageSize = new Point();
            // and now load the image in a safe size
            Bitmap scaledImage = BitmapToolbox.decodeStreamForSafeSize(inputStream, imageSize);
            // The raw and decrypted streams are closed in separate try blocks, so a failure
            // closing one still lets the other be closed.
            if (mInputStream != null) {
                try {
                    mInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // A null bitmap is passed on as well; doOnMainThread only logs it.
            ImageAndSize imageAndSize = new ImageAndSize();
            imageAndSize.scaledImage = scaledImage;
            return imageAndSize;
        }

        private class ImageAndSize{
            public Bitmap scaledImage;
        }

        @Override
        public void doOnMainThread(Object result) {

            // Results that arrive after stopImageDownload are dropped.
            if (!mDownloadStopped) {
                ImageAndSize imageAndSize = (ImageAndSize) result;
                if (imageAndSize != null){
                    final Bitmap scaledImage = imageAndSize.scaledImage;
                    if (scaledImage != null) {
                        mImageView.setImageBitmap(scaledImage);

                        // The fade is posted to the view, which runs it once the view is attached.
                        if (mFadeInImageAfterLoadedToAlpha != DONT_FADE_IN_IMAGE) {
                            mImageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    fadeInImage();
                                }
                            });
                        }
                    } else{
                        Log.d(LOG_TAG, "image bitmap null " + mImageUrl);
                    }
                }

                // Logged whenever the worker was not stopped, even when the bitmap was null.
                Log.d(LOG_TAG, "image downloaded " + mImageUrl);
            }
        }
    }


}
