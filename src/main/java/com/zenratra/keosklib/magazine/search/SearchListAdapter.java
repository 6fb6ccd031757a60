/*
 * Fills a list with SearchItemView rows, one for each search result. Each row gets the preview
 * text and the two thumbnails of the page spread that holds the hit, loaded by ImageDownloader
 * from the magazine's thumbnail folder. As the SearchImagesDownloadListener, it redraws the list
 * when MagazineSearch reports that the thumbnail download has completed.
 */
package com.zenratra.keosklib.magazine.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.magazine.search.interfaces.SearchImagesDownloadListener;
import com.zenratra.keosklib.util.Paths;

import java.io.File;
import java.util.List;

public class SearchListAdapter extends BaseAdapter implements SearchImagesDownloadListener {

    private final LayoutInflater mInflater;
    private final List<SearchItem> mSearchItemList;
    private final ImageDownloader mImageDownloader;
    private final Drawable mTempImage;
    private final boolean mStartsWith2Pages;


    public SearchListAdapter(final Context context, final List<SearchItem> searchItemList, String magId, boolean startsWith2Pages){
        mInflater = LayoutInflater.from(context);
        mStartsWith2Pages = startsWith2Pages;
        mSearchItemList = searchItemList;

        // If storage is not mounted, dir stays null and is still passed to the image downloader.
        File dir = null;
        try {
            dir = Paths.createFolder(Paths.getPath(context, Paths.PathType.MAG_THUMBNAILS, magId));
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }

        mImageDownloader = new ImageDownloader(true, dir, 50, 30, -1, "jpg");
        // Transparent placeholder shown in each image view until its thumbnail is loaded.
        mTempImage = context.getResources().getDrawable(R.color.transparent);

    }


    @Override
    public int getCount() {
        return mSearchItemList.size();
    }

    @Override
    public Object getItem(int position) {
        // getItem always returns null; the row's SearchItem is reachable through the view tag set
        // in getView.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final SearchItem searchItem = mSearchItemList.get(position);

        final SearchItemView itemView;

        // Recycled rows were already set up; only newly inflated rows need setup to find their
        // child views.
        if (convertView != null) {
            itemView = (SearchItemView) convertView;
        } else {
            itemView = (SearchItemView) mInflater.inflate(R.layout.search_item_list_layout, null);
            itemView.setup();
        }

        itemView.setTag(searchItem);

        itemView.showSearchItem(searchItem);

        // Index 0 is the left page and index 1 the right page of the spread being shown.
        int[] pageNumbers  = new int[2];

        // Without a two-page start, even pages are on the left. For example, page 4 gives 4 and 5,
        // page 5 gives 4 and 5, and page 1 gives 0 and 1.
        if(!mStartsWith2Pages) {

            if (searchItem.getPageNumber() % 2 == 0) {
                pageNumbers[0] = searchItem.getPageNumber();
                pageNumbers[1] = searchItem.getPageNumber() + 1;
            } else {
                pageNumbers[1] = searchItem.getPageNumber();

                if (searchItem.getPageNumber()-1 > 0) {
                    pageNumbers[0] = searchItem.getPageNumber() - 1;
                } else {
                    pageNumbers[0] = 0;
                }
            }
        } else {
            // With a two-page start, odd pages are on the left. For example, page 3 gives 3 and 4,
            // page 4 gives 3 and 4, page 2 gives 1 and 2, and page 0 gives 0 and 0.
            if (searchItem.getPageNumber() % 2 != 0) {
                pageNumbers[0] = searchItem.getPageNumber();
                pageNumbers[1] = searchItem.getPageNumber() + 1;
            } else {
                pageNumbers[1] = searchItem.getPageNumber();

                if (searchItem.getPageNumber()-1 > 0) {
                    pageNumbers[0] = searchItem.getPageNumber() - 1;
                } else {
                    pageNumbers[0] = 0;
                }
            }
        }

        // Thumbnails are requested as file:page_N, the same page_N form that SearchXml uses for
        // result ids.
        mImageDownloader.downloadImage("file:page_"+pageNumbers[0], itemView.getLeftImageView(), mTempImage,null, null, 0);
        mImageDownloader.downloadImage("file:page_"+pageNumbers[1], itemView.getRightImageView(), mTempImage, null,null, 0);

        return itemView;
    }

    @Override
    public void onImagesDownloadFinished() {
        // The visible rows are bound again, so their thumbnails are requested once more after the
        // zip download completes.
        notifyDataSetChanged();
    }
}
