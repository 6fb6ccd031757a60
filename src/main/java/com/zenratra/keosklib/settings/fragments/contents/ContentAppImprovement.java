/*
 * Shows and changes the user's choice about Google Analytics data collection through a toggle. The
 * toggle starts from the opt-out flag stored in AppConfig. Turning it on opts in at once, while
 * turning it off tracks the opt-out event and delays the actual opt-out by 10 seconds through a
 * Handler. onStop cancels any pending delay and applies the opt-out at once if the toggle is off,
 * so leaving within the delay still applies it.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.zenratra.keosklib.R;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.CustomFonts;

public class ContentAppImprovement extends ContentFragment {

   private ToggleButton mToggleButton;
   /**
    * Posts mRunnable on the looper of the thread that constructs the fragment.
    */
   private final Handler mHandler = new Handler();
   private Runnable mRunnable;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.settings_section_app_improvement, null);

      TextView appImprovementFooter = (TextView) view.findViewById(R.id.textView_appImprovementFooter);
      TextView appImprovementText = (TextView) view.findViewById(R.id.textView_appImprovementText);
      mToggleButton = (ToggleButton) view.findViewById(R.id.toggle_appImprovement);

      appImprovementFooter.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
      appImprovementText.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));
      mToggleButton.setTypeface(CustomFonts.getCustomFont(getActivity(), CustomFonts.CustomFontsType.ARMATA));

      final AppConfig appConfig = AppConfig.getInstance();
      // Checked means analytics is on, the inverse of the stored opt-out flag.
      if (appConfig.isGoogleAnalyticsOptOut())
         mToggleButton.setChecked(false);
      else
         mToggleButton.setChecked(true);
      
      /*
       * Prepare a runnable that will switch off Google Analytics after 10
       * seconds.
       */
      mRunnable = new Runnable() {
         // Writes the opt-out both to the analytics library and to AppConfig, so the toggle reads
         // off the next time the view is built.
         public void run() {
            GoogleAnalytics.getInstance(getActivity().getApplicationContext()).setAppOptOut(true);
            appConfig.setGoogleAnalyticsOptOut(true);
         }
      };

      mToggleButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // isChecked already holds the new state when the click listener runs.
            boolean on = mToggleButton.isChecked();

            if (on) {
               // An opt-out still pending from a toggle within the last 10 seconds is dropped.
               mHandler.removeCallbacks(mRunnable);
               GoogleAnalytics.getInstance(getActivity().getApplicationContext()).setAppOptOut(false);
               appConfig.setGoogleAnalyticsOptOut(false);

               // Track the user choice to opt in
               TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_IMPROVEMENT_OPT_IN, null, 0L);
            } else {
               // Track the user choice to opt out
               TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_IMPROVEMENT_OPT_OUT, null, 0L);

               // Removing the callback before posting keeps a single pending opt-out and restarts
               // the wait. For example, off at 0 s, on at 3 s and off at 5 s gives the opt-out at
               // 15 s.
               mHandler.removeCallbacks(mRunnable);
               mHandler.postDelayed(mRunnable, 10 * 1000);
            }
         }
      });

      return view;
   }

   @Override
   public void onStop() {
      mHandler.removeCallbacks(mRunnable);

      // Makes the same two writes as mRunnable now, because the delayed run was just cancelled and
      // would otherwise never apply them.
      if (!mToggleButton.isChecked()) {
         GoogleAnalytics.getInstance(getActivity().getApplicationContext()).setAppOptOut(true);
         AppConfig.getInstance().setGoogleAnalyticsOptOut(true);
      }
      super.onStop();
   }
}
