/*
 * Reuses ContentAbout's layout and font and fills the text with the powered-by text and the link
 * string, separated by one blank line.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.widget.TextView;

import com.zenratra.keosklib.R;

/**
 * Shows who powers the kiosk, with the link to them (the text view turns it into a link).
 */
public class ContentPoweredBy extends ContentAbout {

   @Override
   protected void showTexts(TextView title, TextView text) {
      title.setText(R.string.powered_by);
      text.setText(getString(R.string.menu_content_powered_by_text) + "\n\n" + getString(R.string.powered_by_link));
   }
}
