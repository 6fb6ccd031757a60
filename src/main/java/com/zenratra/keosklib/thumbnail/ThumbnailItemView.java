package com.zenratra.keosklib.thumbnail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;

//class to define a view to diplay a thumbnail item
public class ThumbnailItemView extends LinearLayout {


    /**
     * Which half of the item the last touch fell on, so a click handler can tell the left page
     * from the right page.
     */
    public enum TouchSide {
        LEFT_SIDE_TOUCH, RIGHT_SIDE_TOUCH
    }
    //references to the views so we can set the thumbnail images and labels
    private ThumbnailImageView mLeftImage;
    private ThumbnailImageView mRightImage;
    private TextView mLeftText;
    private TextView mRightText;

    //stores information if the user's finger was on the left or right side of the image
    private TouchSide mTouchSide = TouchSide.LEFT_SIDE_TOUCH;

    /**
     * Fields stay null until setup() is called, so setup() must run after the children are
     * inflated and before showThumbnailItem or the image getters are used.
     */
    public ThumbnailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    //retrieve view references
    public void setup() {
        mLeftImage = (ThumbnailImageView) findViewById(R.id.thumbnail_image_left);
        mRightImage = (ThumbnailImageView) findViewById(R.id.thumbnail_image_right);

        mLeftText = (TextView) findViewById(R.id.thumbnail_text_left);
        mRightText = (TextView) findViewById(R.id.thumbnail_text_right);

        setOrientation(HORIZONTAL);
    }

    //draws a ThumbnailItem
    public void showThumbnailItem(ThumbnailItem item) {
        // A null item leaves the current labels unchanged. The images are not set here; callers
        // fill them through the image view getters.
        if(item != null) {
            mLeftText.setText(item.getLeftPageLabel());
            mRightText.setText(item.getRightPageLabel());
        }
    }


    public ImageView getLeftImageView() {
        return mLeftImage;
    }

    public ImageView getRightImageView() {
        return mRightImage;
    }

    public TouchSide getTouchSide() {
        return mTouchSide;
    }

    //detects the touch side
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch exactly on the midline counts as the right side. The side is recorded on every
        // touch event before the default handling, so a following click reads the side of the
        // latest touch.
        if(event.getX() < getWidth()/2) {
            mTouchSide = TouchSide.LEFT_SIDE_TOUCH;
        } else {
            mTouchSide = TouchSide.RIGHT_SIDE_TOUCH;
        }
        return super.onTouchEvent(event);
    }

}
