/*
 * Builds the page shared by the settings content screens: it inflates one layout, gives its title
 * and text views the ARMATA font, then calls showTexts to fill them. Subclasses override only
 * showTexts, so every page keeps the same layout and font.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.CustomFonts;

/**
 * Shows the app's imprint: who runs the app and how to reach them.
 */
public class ContentAbout extends ContentFragment {

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflated without a parent; the fragment's container attaches the returned view.
      View view = inflater.inflate(R.layout.menu_content_page, null);

      // Widgets
      TextView title = (TextView) view.findViewById(R.id.menu_content_page_title);
      TextView text = (TextView) view.findViewById(R.id.menu_content_page_text);

      // Typefaces
      title.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
      text.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));

      // Called last, so overrides receive views that already carry their font.
      showTexts(title, text);

      return view;
   }

   protected void showTexts(TextView title, TextView text) {
      title.setText(R.string.about_title);
      text.setText(R.string.menu_content_about_text);
   }
}
