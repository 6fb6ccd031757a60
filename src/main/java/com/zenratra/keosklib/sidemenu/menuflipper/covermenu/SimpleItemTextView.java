/*
 * Text view that applies the Oswald light custom font as soon as it is built from layout XML,
 * through the only constructor it offers.
 */
package com.zenratra.keosklib.sidemenu.menuflipper.covermenu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenratra.keosklib.util.CustomFonts;

/**
 * Create simple textviews and set the font.
 */
public class SimpleItemTextView extends TextView 
{
	public SimpleItemTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public void init()
	{
		this.setTypeface(CustomFonts.getCustomFont(this.getContext(), CustomFonts.CustomFontsType.OSWALD_LIGHT_FONT));
	}
}
