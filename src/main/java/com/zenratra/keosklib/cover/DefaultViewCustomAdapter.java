/*
 * Fills a spinner whose entries are names of Constants.DefaultView values. The closed spinner
 * shows only an icon, and each drop-down row shows the same icon next to the capitalized name.
 * Both views turn the entry string into its enum constant with valueOf and pick one of three
 * storefront drawables from it. One size, in dp, is turned into pixels once in the constructor,
 * and those layout params are shared by every closed-state image.
 */
package com.zenratra.keosklib.cover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.Util;

import java.util.List;

/**
 * simple custom adapter that fills the default view spinner
 */
public class DefaultViewCustomAdapter extends ArrayAdapter<String> {

	/**
	 * A dp value, passed through Util.convertDpToPx for both width and height, so the closed icon
	 * is square.
	 */
	private static final int IMAGE_VIEW_SIZE = 48;
	
	private final List<String> mListData;
	private final Context mContext;
	private final LayoutInflater mInflater;
	private final AbsListView.LayoutParams mImageParams;
	
	public DefaultViewCustomAdapter(Context context, int resource,  List<String> data) {
		super(context, resource, data);
		mListData = data;
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// This one params object is set on every ImageView that getView returns, so changing it
		// changes all of them.
		mImageParams = new AbsListView.LayoutParams(Util.convertDpToPx(mContext, IMAGE_VIEW_SIZE), Util.convertDpToPx(mContext, IMAGE_VIEW_SIZE));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent){

		//use single row layout for the drop down rows
		View row = convertView;
		// A recycled row is reused as is, and single_row is inflated only when none is given.
		if (row == null)
			row = mInflater.inflate(R.layout.single_row, null);
		
		ImageView image = (ImageView) row.findViewById(R.id.imageLeft);
		TextView textView = (TextView) row.findViewById(R.id.txtViewRight);
		// Each entry must be the exact name of a DefaultView constant, or valueOf throws
		// IllegalArgumentException.
		switch(Constants.DefaultView.valueOf(mListData.get(position))){
		case GRID:
	   		 image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.storefronts_grid));
			break;
		case COVERFLOW:
			 image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.storefronts_coverflow));
			break;
		case DETAILS:
			 image.setImageDrawable(mContext.getResources().getDrawable(R.drawable.storefronts_detailview));
			break;
		}

		// The label comes from the same entry, with its first letter capitalized.
		textView.setText(Util.capitalizeFistLetter(mListData.get(position)));
		
		return row;
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent){

		//insert image view as selected item to spinner layout
		ImageView imageView;
		// A recycled view is cast straight to ImageView because getView only ever returns
		// ImageViews.
		if (convertView == null) {  
		    imageView = new ImageView(mContext);
		} else {
		    imageView = (ImageView) convertView;
		}
		Util.setSoftwareLayerForView(imageView);
		imageView.setLayoutParams(mImageParams);
		// setPadding takes pixels, so this is 5px on the left, top and bottom and none on the
		// right, whatever the density.
		imageView.setPadding(5, 5, 0, 5);
		
        switch(Constants.DefaultView.valueOf(mListData.get(position))){
		case GRID:
			imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.storefronts_grid));
			break;
		case COVERFLOW:
			imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.storefronts_coverflow));
			break;
		case DETAILS:
			imageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.storefronts_detailview));
			break;
		}

		return imageView;
	}
}
