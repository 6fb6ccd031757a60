package com.zenratra.keosklib.cover.grid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A container of a grid view component. It uses anti aliasing to paint the images.</br>
 *
 */
public class Container extends RelativeLayout {
	
	DrawFilter mFilter;
	
	@SuppressLint("NewApi")
	public Container(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both masks are the anti-alias flag, so the filter turns anti-aliasing on for every paint
		// drawn through it and clears nothing else.
		mFilter = new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG);
		//force software rendering to have an anti aliasing active
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null); 
		}		
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The filter is set before the children draw, so the rotated cover images are painted with
		// anti-aliasing.
		canvas.setDrawFilter(mFilter);
		super.dispatchDraw(canvas);
	}
}
