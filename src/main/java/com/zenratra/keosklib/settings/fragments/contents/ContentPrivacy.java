/*
 * Reuses ContentAbout's layout and font and only puts the privacy title and text in through
 * showTexts.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.widget.TextView;

import com.zenratra.keosklib.R;

/**
 * Shows the privacy policy of the app.
 */
public class ContentPrivacy extends ContentAbout {

   @Override
   protected void showTexts(TextView title, TextView text) {
      title.setText(R.string.privacy_title);
      text.setText(R.string.menu_content_privacy_text);
   }
}
