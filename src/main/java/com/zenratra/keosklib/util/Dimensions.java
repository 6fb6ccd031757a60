/*
 * Provides device-size helpers: a tablet test based on the screen's smaller side in
 * density-independent pixels, a popup width that depends on that test, and an action bar height
 * chosen by platform level.
 */
package com.zenratra.keosklib.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.zenratra.keosklib.R;

public class Dimensions {

	public static final int TABLET_MIN_DPI = 500;
	public static final int GRID_IMAGE_VIEW_WIDTH = 200;
	public static final int GRID_IMAGE_VIEW_HEIGHT = 300;
	public static final int GRID_ITEM_VIEW_WIDTH = 300;
	public static final int GRID_ITEM_VIEW_HEIGHT = 350;
	public static final int DETAILS_GRID_ITEM_VIEW_WIDTH = 176;
	public static final int DETAILS_GRID_ITEM_VIEW_HEIGHT = 220;
	
	private Dimensions(){
	}
		
	/**
	 * Measures the smaller screen side in dp, so orientation does not change the result: 1200x1920
	 * px at density 2.0 gives 600 dp, which exceeds 500 and counts as a tablet; 1080x1920 px at
	 * density 3.0 gives 360 dp and does not.
	 */
	public static boolean isTablet(Resources resources) {
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float density = metrics.density;
		float widthInDp = metrics.widthPixels / density;
		float heightInDp = metrics.heightPixels / density;
		float smallestWidth = Math.min(widthInDp, heightInDp);

		return smallestWidth > TABLET_MIN_DPI;
	}
	
    public static int getPopupWindowWidth(Resources resources) {
        int width;
        // Tablets get a fixed width from resources; other devices use the full current screen
        // width in pixels.
        if (Dimensions.isTablet(resources)) {
            width = resources.getDimensionPixelSize(R.dimen.popup_window_width);
        } else {
            width = resources.getDisplayMetrics().widthPixels;
        }
        return width;
    }
	
    @SuppressLint("NewApi")
	public static int getActionBarHeight(Activity activity){
    	// From Honeycomb on, the platform action bar's measured height is used; earlier versions
    	// fall back to a fixed compat dimension.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
    		return activity.getActionBar().getHeight();
    	}
		return activity.getResources().getDimensionPixelSize(R.dimen.actionbar_compat_height);
    }
}
