/*
 * Measures an image view so that, at the height it is given, its width matches the drawable's
 * width-to-height ratio, but never exceeds the width it is offered.
 */
package com.zenratra.keosklib.thumbnail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

//class to draw a image view for magazine thumbnail
public class ThumbnailImageView extends ImageView {
    public ThumbnailImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    public ThumbnailImageView(Context context) {
        super(context);
    }
    public ThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    //sets dimensions according to the aspect ratio of the image
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)   {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Width that keeps the drawable's ratio at the full offered height; for example, height
        // 400 and a 300×600 drawable give 400 × 0.5 = 200.
        int h = (int) (height * ((float) getDrawable().getIntrinsicWidth() / getDrawable().getIntrinsicHeight()));
        // Only narrows the view: if the offered width is 150, the view keeps width 150 and height
        // 400.
        if(h < MeasureSpec.getSize(widthMeasureSpec)) {
            width = h;
        }
        setMeasuredDimension(width, height);
    }

}
