/*
 * One page of a pinch-zoom gallery: a spinner centred in the layout while a zoomable view is
 * filled from an image file in dirPath. The constructor requests the image only if the file
 * already exists and is not empty; onRefreshRequested repeats the request until the first draw has
 * marked the image as set. The first draw also removes the spinner. preload attaches the image
 * view above the spinner, and unload clears it and detaches it again.
 */
package com.zenratra.keosklib.viewer.gallery;

import android.content.Context;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.util.Util;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Layout for one image within pinch-zoom gallery
 *
 *
 */
public class GalleryImageLayout extends RelativeLayout {

  private final GalleryZoomImageView mImageView;
  private final ImageDownloader mImageDownloader;
  private final String mDirPath;
  private final String mFileName;
  private final ProgressBar mProgressBar;
  /**
   * Set to true by the draw listener and back to false by unload; only while it is false does
   * onRefreshRequested ask for the image again.
   */
  private boolean mImageIsSet;

  public GalleryImageLayout(Context context, String dirPath, String filename) {
    super(context);

    mImageView = new GalleryZoomImageView(context);
    BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    // Each layout creates its own pool. With an unbounded queue, the pool never grows past its 25
    // core threads, and idle core threads time out.
    ThreadPoolExecutor executor = new ThreadPoolExecutor(25, 128, 1, TimeUnit.SECONDS, queue);
    executor.allowCoreThreadTimeOut(true);
    mImageIsSet = false;
    mDirPath = dirPath;
    mFileName = filename;

    LayoutParams imageViewParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    mImageView.setLayoutParams(imageViewParams);
    mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    setLayoutParams(params);

    mProgressBar = new ProgressBar(context);
    // The spinner is a fixed 100 by 100 pixels, centred whatever the layout's size.
    LayoutParams progressBarParams = new LayoutParams(100, 100);
    progressBarParams.addRule(CENTER_IN_PARENT);

    // The first draw of the image is the signal that loading finished, so the spinner goes and
    // later refreshes are skipped.
    mImageView.setDrawListener(new GalleryZoomImageView.DrawListener() {
      @Override
      public void onImageDrawn() {
        mImageIsSet = true;
        removeView(mProgressBar);
      }
    });

    addView(mProgressBar, progressBarParams);
    mImageDownloader = new ImageDownloader(true, new File(dirPath), 50, 30, -1, null);
    mImageDownloader.setCustomExecutor(executor);
    // Decoding is sized against the screen dimensions, so large files are not decoded at full
    // size.
    mImageDownloader.setInSampleSize(0, true, Util.getScreenWidth(getContext(), true), Util.getScreenHeight(getContext(), true));
    // The path is a plain concatenation, so dirPath must end with a separator, for example
    // "/data/gallery/" + "p1.jpg".
    File file = new File(dirPath + filename);
    if (file.exists() && file.length() > 0) {
      // Only the file name follows the "file:" prefix; the image view is filled even before
      // preload attaches it.
      mImageDownloader.downloadImage("file:" + filename, mImageView, null, null, null, 0);
    }
  }

  public void preload() {
    // bringToFront places the image above the spinner if the spinner is still there.
    addView(mImageView);
    mImageView.bringToFront();
  }

  public void unload() {
    if (mImageView != null) {
      // Clearing the drawable and the flag means the next onRefreshRequested loads the image
      // again.
      mImageView.setImageDrawable(null);
      mImageIsSet = false;
      clearAnimation();
      removeView(mImageView);
    }
  }

  public void onRefreshRequested() {
    File file = new File(mDirPath + mFileName);
    // The existence check is repeated each time, so a file written after construction is picked up
    // by a later refresh.
    if (file.exists() && file.length() > 0 && !mImageIsSet) {
      mImageDownloader.downloadImage("file:" + mFileName, mImageView, null, null, null, 0);
    }
  }
}
