/*
 * Download listener that, on completion, finds an image file in the magazine's article-viewer
 * directory through Paths, the magazine ID and the file name, decodes it into a Drawable on a
 * background AsyncTask and sets it on the ImageView on the UI thread; the start and abort
 * callbacks do nothing.
 */
package com.zenratra.keosklib.download;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;

import java.io.File;

public class ImageDownloadListener extends BaseDataDownloadListener<byte[]> {
    protected ImageView img;
    private final Context mContext;
    String url;
    protected String  mFileName;
    protected Drawable drawable;
    private final String mMagazineID;

    public ImageDownloadListener(Context mContext, String strURL, String fileName, String magazineID, ImageView imageView) {
        super();
        this.mContext = mContext;
        url = strURL;
        mFileName = fileName;
        img = imageView;
        mMagazineID = magazineID;
    }

    @Override
    public void onDownloadStart(AbstractGenericDownloader.DataDownloaderTask dataDownloaderTask) {

    }

    @Override
    public void onDownloadAbort(boolean forced, String reason) {

    }

    @Override
    public void onDownloadComplete(byte[] data, boolean cacheHit) {
         String fullFileUri = null;
         try {
             // If media is not mounted, Paths throws, the trace is printed and fullFileUri stays
             // null, so no image is loaded.
             fullFileUri = Paths.getPath(mContext, Paths.PathType.MAG_ARTICLE_VIEWER, mMagazineID) + File.separator + mFileName;
         } catch (Paths.MediaNotMountedException e) {
             e.printStackTrace();
         }

        if (fullFileUri != null) {
            // A new task is created for each completion because an AsyncTask instance can be
            // executed only once.
            AsyncTask<String, Void, Drawable> async = new AsyncImageSetter();
            async.execute(fullFileUri);
        }
    }

    class AsyncImageSetter extends AsyncTask<String, Void, Drawable> {
        protected Drawable doInBackground(String... file) {
            return Util.getDrawableFromFile(file[0]);
        }

        protected void onPostExecute(Drawable result) {
            if(img != null)
               img.setImageDrawable(result);
        }
    }
}
