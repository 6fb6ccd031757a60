/*
 * Builds the help screen: a list of FAQ questions taken from a string array, and a button that
 * leads to a further help page. Tapping a question row opens a ContentHelpFAQ for that question
 * through the content fragment callback. The button opens ContentNeedHelp the same way, after
 * passing on the magazine overview datasource.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.CustomFonts;

public class ContentHelp extends ContentFragment {

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.settings_section_help, null);

      // Widgets
      TextView faqHeaderLabel = (TextView) view.findViewById(R.id.settings_help_faq_title);
      TextView supportLabel = (TextView) view.findViewById(R.id.textview_send_email);
      View needMoreHelpButton = view.findViewById(R.id.linear_layout_send_email_background);

      // Typefaces
      faqHeaderLabel.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
      supportLabel.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));

      int listSize = getResources().getStringArray(R.array.faq_questions).length;
      final LinearLayout containingLayout = (LinearLayout) view.findViewById(R.id.settings_help_faq_list_imitation);
      // Clearing the layout first makes each row's child index equal to its array index, which the
      // click handler relies on.
      containingLayout.removeAllViews();

      for (int i = 0; i < listSize; i++) {
         View listItem = inflater.inflate(R.layout.settings_section_help_faq_list_item, null);

         TextView textView = (TextView) listItem.findViewById(R.id.textView_faq_list_item);
         textView.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));

         textView.setText(getResources().getStringArray(R.array.faq_questions)[i]);

         listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The row's position in the layout is the question index, so the third row gives 2;
               // -1 means the view is no longer in this layout.
               int pos = containingLayout.indexOfChild(v);

               if (pos != -1) {
                  ContentFragment contentFragment = new ContentHelpFAQ();
                  // Without a callback nothing is swapped or tracked, and the new fragment is
                  // dropped.
                  if (getContentFragmentCallback() != null) {
                     ((ContentHelpFAQ) contentFragment).setFaqQuestionId(pos);
                     getContentFragmentCallback().onSwapContentFragment(contentFragment);

                     // Track viewing a new FAQ
                     TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_SUPPORT_FAQ_OPENED, null, 0L);
                  }
               }
            }
         });

         // Hides the divider under the last row only.
         if (i == listSize - 1) {
            listItem.findViewById(R.id.faq_divider).setVisibility(View.GONE);
         }

         containingLayout.addView(listItem);
      }

      needMoreHelpButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            ContentFragment contentFragment = new ContentNeedHelp();
            // The next page needs the datasource, so a missing one ends in a RuntimeException
            // instead of a swap.
            if (mMagazineOverviewDatasource != null) {
               contentFragment.setMagazineOverviewDatasource(mMagazineOverviewDatasource);
            } else {
            	throw new RuntimeException(ContentAppID.class.getSimpleName() + ": A magazine overview datasource must be set so that the view will function as intended");
            }
            if (getContentFragmentCallback() != null) {
               getContentFragmentCallback().onSwapContentFragment(contentFragment);
            }
         }
      });

      return view;

   }
}
