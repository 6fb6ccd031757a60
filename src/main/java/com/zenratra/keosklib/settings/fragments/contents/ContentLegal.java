/*
 * Reuses ContentAbout's layout and font and only puts the legal title and text in through
 * showTexts.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.widget.TextView;

import com.zenratra.keosklib.R;

/**
 * Shows the legal notice of the app.
 */
public class ContentLegal extends ContentAbout {

   @Override
   protected void showTexts(TextView title, TextView text) {
      title.setText(R.string.legal_information);
      text.setText(R.string.menu_content_legal_text);
   }
}
