/*
 * Lists the download limits from the max_magazines integer array and ticks the one stored under
 * ContentStorage.MAX_DOWNLOADS. A tap saves a new limit only if it is above the downloaded count
 * that ContentStorage passed in, then redraws the rows so the tick moves. On destroy it shows the
 * menu toggle button again, undoing the hide that ContentStorage performed before opening this
 * list.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.CustomFonts;

public class ContentStorageMaxDownloadList extends ContentFragment {
    /**
     * Loaded from resources in onCreateView; the adapter and the click handler both index into it
     * by row position.
     */
    private int[] mMaxMagazines;
    private LayoutInflater mInflater;
    private SharedPreferences mPreferences;
    /**
     * Stays 0 if the setter is never called, so that any positive limit would be accepted.
     */
    private int mNrOfDownloadedMags;

    /**
     * Each row is built from mMaxMagazines[position]; the click handler reads the array directly
     * rather than going through getItem.
     */
    private class ContentStorageMaxDownloadListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMaxMagazines.length;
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
            //Reuse the recycled row if there is one, otherwise inflate a new one
            View rowView = convertView;
            if (convertView == null) {
                rowView = mInflater.inflate(R.layout.storage_management_max_downloads_list_item, null);
            }


            TextView itemText = (TextView) rowView.findViewById(R.id.storage_management_max_download_list_item_text);
            itemText.setTextSize(16);
            itemText.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
            ImageView image = (ImageView) rowView.findViewById(R.id.storage_management_max_download_list_item_checked_image);

            // For example, a value of 50 renders as "50 " followed by the magazine tag, and 9999
            // renders as INF_SIMBOL followed by the tag.
            itemText.setText(((mMaxMagazines[position] < ContentStorage.INFINITE_MAGAZINES)?mMaxMagazines[position]:ContentStorage.INF_SIMBOL) + " " + getActivity().getResources().getString(R.string.storage_management_magazine_tag));
            // If no limit is stored yet, ContentStorage's DEFAULT_MAX_DOWNLOAD counts as selected.
            if (mMaxMagazines[position] == mPreferences.getInt(ContentStorage.MAX_DOWNLOADS, ContentStorage.DEFAULT_MAX_DOWNLOAD)) {
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.INVISIBLE);
            }

            return rowView;
        }
    }
    ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ListView rootView = new ListView(this.getActivity());
        rootView.setBackgroundColor(this.getActivity().getResources().getColor(R.color.background_color_general));
        mInflater = inflater;
        // This is the same preferences file that ContentStorage reads the limit from.
        mPreferences = getActivity().getSharedPreferences("MyDataDocument", 0);

        mMaxMagazines = this.getActivity().getResources().getIntArray(R.array.max_magazines);

        rootView.setDivider(new ColorDrawable(getResources().getColor(R.color.background_color_general)));
        rootView.setDividerHeight(2);
        rootView.setSelector(R.drawable.list_selector_v2);
        rootView.setAdapter(new ContentStorageMaxDownloadListAdapter());

        rootView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Only limits strictly above the downloaded count are saved; for example, with 25
                // downloaded, picking 25 is ignored while picking 50 is stored.
                if (mMaxMagazines[position] > mNrOfDownloadedMags) {
                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putInt(ContentStorage.MAX_DOWNLOADS, mMaxMagazines[position]);
                    // commit writes synchronously, so the redraw on the next line already reads
                    // the new value.
                    editor.commit();
                    ((ContentStorageMaxDownloadListAdapter)parent.getAdapter()).notifyDataSetChanged();
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_STORAGE_MAX_DOWNLOADS_CHANGED, null, 0L);
                }
            }
        });


        return rootView;
    }

    /**
     * ContentStorage calls this with its current download count before it shows this fragment.
     */
    public void setNumberOfDownloadedMags(int nrOfDownloadedMags){
        mNrOfDownloadedMags = nrOfDownloadedMags;
    }

    /**
     * Requires the overview datasource to be set, as ContentStorage does before showing this
     * fragment.
     */
    @Override
    public void onDestroy() {
        //Show toggle menu button
        mMagazineOverviewDatasource.showMenuToggleButton();
        super.onDestroy();
    }

}
