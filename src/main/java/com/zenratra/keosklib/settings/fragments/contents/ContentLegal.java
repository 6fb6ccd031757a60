package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.CustomFonts;

/**
 * Shows the legal notice of the app.
 */
public class ContentLegal extends ContentFragment {

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.menu_content_page, null);

      // Widgets
      TextView title = (TextView) view.findViewById(R.id.menu_content_page_title);
      TextView text = (TextView) view.findViewById(R.id.menu_content_page_text);

      // Typefaces
      title.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
      text.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));

      title.setText(R.string.legal_information);
      text.setText(R.string.menu_content_legal_text);

      return view;
   }
}
