/*
 * Shows one FAQ question and its answer, picked by the same index from two parallel string arrays.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.CustomFonts;

public class ContentHelpFAQ extends ContentFragment {

   /**
    * Index into both faq_questions and faq_answers; it has to be set before the view is created
    * and defaults to 0, the first entry.
    */
   private int mFaqQuestionId;

   public void setFaqQuestionId(int faqQuestionId) {
      this.mFaqQuestionId = faqQuestionId;

   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.settings_section_faq, null);

      // Widgets
      TextView faqTitle = (TextView) view.findViewById(R.id.settings_faq_title);
      TextView faqContent = (TextView) view.findViewById(R.id.settings_faq_content);

      // Typefaces
      faqTitle.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
      faqContent.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));

      // Both arrays are read with the same index, so it has to be valid in each, or an
      // ArrayIndexOutOfBoundsException is thrown.
      String title = getResources().getStringArray(R.array.faq_questions)[mFaqQuestionId];
      String answer = getResources().getStringArray(R.array.faq_answers)[mFaqQuestionId];

      faqTitle.setText(title);
      faqContent.setText(answer);

      return view;
   }
}
