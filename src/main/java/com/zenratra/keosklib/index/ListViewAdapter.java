/*
 * Supplies the rows of the index list from an IndexItemList. Each row is an IndexItemView, reused
 * when Android passes one back, given alternating background colours and filled from its entry.
 * Its image is loaded through an ImageDownloader set up over the magazine's index image folder,
 * with a black placeholder. IndexListView calls stopDownloads before replacing or clearing the
 * adapter.
 */
package com.zenratra.keosklib.index;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.util.Paths;

import java.io.File;

public class ListViewAdapter extends BaseAdapter {

    /**
     * Even rows are opaque black; odd rows use the dark grey rgb(46, 46, 46).
     */
    private static final int LIST_ITEM_EVEN_BACKGROUND = 0xff000000;
    private static final int LIST_ITEM_ODD_BACKGROUND = Color
            .rgb(46, 46, 46);

    private final IndexItemList mIndexItemList;
    private final LayoutInflater mInflater;
    private final ImageDownloader mImageDownloader;
    private final Drawable mIndexLoadingImage;

    public ListViewAdapter(Context context, IndexItemList indexItemList) {

        this.mInflater = LayoutInflater.from(context);
        this.mIndexItemList = indexItemList;

        // Requires a non-empty list; the folder is named after the first entry's magazine id.
        String magId = indexItemList.getIndexItemList().get(0).getMagId();

        File cacheDirectoryImages = null;

        try {
            cacheDirectoryImages = Paths.createFolder(Paths.getPath(
                    context, Paths.PathType.MAG_INDEX, String.valueOf(magId)));
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }

        mImageDownloader = new ImageDownloader(
                true, cacheDirectoryImages, 30, 30, -1, null);

        // Shown in a row's image view until its image has loaded.
        this.mIndexLoadingImage = context.getResources().getDrawable(
                android.R.color.black);
    }

    @Override
    public int getCount() {
        return mIndexItemList.getIndexItemList().size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they change if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final IndexItem indexItem = mIndexItemList.getIndexItemList().get(position);

        // Load index item view
        IndexItemView indexItemView;

        // A recycled view has already been set up; only a freshly inflated one needs setup.
        if (convertView != null)
            indexItemView = (IndexItemView) convertView;
        else {
            indexItemView = (IndexItemView) mInflater.inflate(R.layout.index_item_layout, null);
            indexItemView.setup();
        }

        indexItemView.setTag(indexItem);

        // Example: position 3 gives 3 % 2 = 1, so the row is grey; position 4 is black.
        if ((position % 2) == 0)
            indexItemView.setBackgroundColor(LIST_ITEM_EVEN_BACKGROUND);
        else
            indexItemView.setBackgroundColor(LIST_ITEM_ODD_BACKGROUND);

        indexItemView.showIndexItem(indexItem);

        // The image name is prefixed with "file:", for example "p1.jpg" becomes "file:p1.jpg", so
        // it is requested as a local file rather than a network URL.
        mImageDownloader.downloadImage("file:" + indexItem.getImageFileName(),
                indexItemView.getItemImageView(), mIndexLoadingImage, null,
                null, 0);

        return indexItemView;
    }

    public void stopDownloads() {
        // Cancels pending image loads for all rows of this adapter.
        mImageDownloader.cancelDownloads(false);
    }

}
