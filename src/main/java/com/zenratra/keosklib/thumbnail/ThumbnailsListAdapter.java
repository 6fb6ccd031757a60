/*
 * Adapts a list of ThumbnailItems to a list view. Each row is inflated from thumbnail_list_item
 * once, set up once and then reused. On every bind the row is tagged with its current item, given
 * its labels, and has both image views filled again. Thumbnails load asynchronously through one
 * ImageDownloader that works on the thumbnails folder.
 */
package com.zenratra.keosklib.thumbnail;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.ImageDownloader;

import java.io.File;
import java.util.List;

/**
 * Lists the double pages of a magazine with the thumbnails of their pages, loaded from the
 * thumbnails folder (files page_N.jpg, like SearchListAdapter). The views are ThumbnailItemViews
 * tagged with their ThumbnailItem.
 */
public class ThumbnailsListAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final List<ThumbnailItem> mThumbnailList;
    private final ImageDownloader mImageDownloader;
    private final Drawable mPlaceholderImage;
    private final Drawable mEmptyImage;

    public ThumbnailsListAdapter(Context context, List<ThumbnailItem> thumbnailList, File thumbnailsDir) {
        mInflater = LayoutInflater.from(context);
        mThumbnailList = thumbnailList;
        // One downloader is shared by all rows, so all thumbnails load through the same instance.
        mImageDownloader = new ImageDownloader(true, thumbnailsDir, 50, 30, -1, "jpg");
        mPlaceholderImage = new ColorDrawable(Color.LTGRAY);
        mEmptyImage = new ColorDrawable(Color.TRANSPARENT);
    }

    @Override
    public int getCount() {
        return mThumbnailList.size();
    }

    @Override
    public Object getItem(int position) {
        return mThumbnailList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ThumbnailItem item = mThumbnailList.get(position);

        ThumbnailItemView itemView;
        if (convertView != null) {
            // A recycled row is cast without a check, so every view in this list must come from
            // this adapter's layout; setup already ran when it was first inflated.
            itemView = (ThumbnailItemView) convertView;
        } else {
            itemView = (ThumbnailItemView) mInflater.inflate(R.layout.thumbnail_list_item, parent, false);
            itemView.setup();
        }
        // The tag is replaced on every bind, so a click on a reused row finds the item now shown,
        // not the one it was created for.
        itemView.setTag(item);
        itemView.showThumbnailItem(item);

        // Both sides are set on every bind, so a recycled row never keeps the image of the page it
        // showed before.
        showThumbnail(item.getLeftFileName(), itemView.getLeftImageView());
        showThumbnail(item.getRightFileName(), itemView.getRightImageView());

        return itemView;
    }

    // an empty side gets a transparent image, the thumbnail image view needs a drawable to measure
    private void showThumbnail(String fileName, ImageView imageView) {
        if (fileName == null) {
            imageView.setImageDrawable(mEmptyImage);
        } else {
            // The name is prefixed with "file:", and the grey placeholder is passed for both
            // drawable arguments.
            mImageDownloader.downloadImage("file:" + fileName, imageView, mPlaceholderImage, mPlaceholderImage, null, 0);
        }
    }
}
