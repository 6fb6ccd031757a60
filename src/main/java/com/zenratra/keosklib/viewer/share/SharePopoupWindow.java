/*
 * A popup window that shows the recommend-app settings layout on a dark background. It may only be
 * created from an Activity that implements MagazineContainerInterface. The size is set by the
 * caller, and the popup takes focus and receives touches outside its bounds.
 */
package com.zenratra.keosklib.viewer.share;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;

public class SharePopoupWindow extends PopupWindow {

    private final Activity mActivity;

    /**
     * Throws a RuntimeException when the activity lacks MagazineContainerInterface, so no popup is
     * built.
     */
    public SharePopoupWindow(Activity context, int width, int height) {
        super(context);

        //make sure parent implements interface and receive activity reference
        if(context instanceof MagazineContainerInterface) {
            mActivity = context;
        } else {
            throw new RuntimeException("Activity must implement the MagazineContainerInterface.");
        }

        LayoutInflater inflater = LayoutInflater.from(mActivity);

        // Inflated without a parent view, so the popup's own width and height, not layout
        // parameters from a parent, set its size.
        View view = inflater.inflate(R.layout.settings_section_recommend_app, null);

        setContentView(view);

        setWidth(width);
        setHeight(height);
        setOutsideTouchable(true);
        setFocusable(true);
        setBackgroundDrawable(mActivity.getResources().getDrawable(R.drawable.popup_full_dark));
    }

}
