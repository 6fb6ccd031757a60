package com.zenratra.keosklib.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

public class CustomFonts {

	private static HashMap<CustomFontsType, Typeface> sFontHashMap;
	
	private CustomFonts(){
	}
	
	public enum CustomFontsType{
		ARMATA("fonts/Armata-Regular.ttf"),
		OSWALD_LIGHT_FONT("fonts/Oswald-Light.otf"),
		OSWALD_REGULAR_FONT("fonts/Oswald-Regular.otf"),
		PTS55F_FONT("fonts/PTS55F.ttf"),
		LATO_BOLD("fonts/Lato-Bold.ttf"),
		LATO_REGULAR("fonts/Lato-Regular.ttf");
		
		private final String mFontType;
		
		private CustomFontsType(String fontType){
			mFontType = fontType;
		}
		
		public String getFontTypeString(){
			return mFontType;
		}
	}
	
	/**
	 * Loads a custom font. If the font is loaded once, it will return the existing Typeface object from the 
	 * sFontHashMap! 
	 * @param context
	 * @param customFont
	 * @return
	 */
	public static Typeface getCustomFont(Context context, CustomFontsType customFont){
		// Lazily created and unsynchronized, so this is meant to be called from a single thread
		// such as the UI thread.
		if (sFontHashMap == null){
			sFontHashMap = new HashMap<CustomFontsType, Typeface>();
		}
		Typeface typeface = sFontHashMap.get(customFont);
		if (typeface == null){
			// Each font file is read from assets once and then reused, because creating a Typeface
			// from an asset is costly. A missing asset path fails here.
			typeface = Typeface.createFromAsset(context.getAssets(), customFont.getFontTypeString());
			sFontHashMap.put(customFont, typeface);
		}
		return typeface;
	}
}
