/*
 * Feeds a ListView with one row per CoverItem of the current CoverItemList, each showing the
 * item's extra-small cover and its title. getView reuses recycled rows and asks one shared
 * ImageDownloader to load the cover straight into the row's ImageView. setCoverItems only swaps
 * the backing list, so the caller must then call notifyDataSetChanged for the list to redraw.
 */
package com.zenratra.keosklib.cover.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.util.Paths;

import java.io.File;

public class OverviewListViewAdapter extends BaseAdapter {

    private final ImageDownloader mImageDownloader;

    private CoverItemList mCoverItemList;
    private final LayoutInflater mInflater;

    public OverviewListViewAdapter(Context context, CoverItemList coverItemList) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        File destinatioFile = null;
        try {
            // If the covers path can't be resolved because media is not mounted, the exception is
            // only printed and the downloader is built with a null destination.
            destinatioFile = new File(Paths.getPath(context, Paths.PathType.COVERS, null));
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }

        mImageDownloader = new ImageDownloader(true,
                destinatioFile,
                50,
                30,
                -1, null);
        mCoverItemList = coverItemList;
    }

    public void setCoverItems(CoverItemList coverItemList) {
        mCoverItemList = coverItemList;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so getView, which reads the list without a null check,
        // is not called.
        int size = 0;
        if (mCoverItemList != null) {
            size = mCoverItemList.getCoverItems().size();
        }
        return size;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CoverItem coverItem = mCoverItemList.getCoverItems().get(position);
        View item;

        if (convertView == null) {
            item = mInflater.inflate(R.layout.overview_list_item, null);

        } else {
            item = convertView;
        }

        ImageView coverImageView = (ImageView) item.findViewById(R.id.overview_list_item_cover_image);
        TextView title = (TextView) item.findViewById(R.id.overview_list_item_title);
        // The image is requested on every bind, recycled rows included, so a reused view gets the
        // cover for its new position.
        mImageDownloader.downloadImage(coverItem.getXSmallCoverUrl(), coverImageView, null, null, null, 0);
        title.setText(coverItem.getTitle());

        return item;
    }

}
