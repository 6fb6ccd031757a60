/*
 * Maps a settings section to a fresh fragment for it, creating a new object on each call.
 */
package com.zenratra.keosklib.settings.fragments.contents;

import com.zenratra.keosklib.settings.Constants;

public class ContentCreator {

   public static ContentFragment getContent(Constants.SETTINGS_SECTION settingsSection) {
      ContentFragment fragment = null;
      // Any section without a case here yields null, so callers get no fragment for it. APP_ID
      // opens ContentAppID, not the activation screen.
      switch (settingsSection) {
         case STORAGE:
            fragment = new ContentStorage();
            break;
         case HELP:
            fragment = new ContentHelp();
            break;
         case POWERED_BY:
            fragment = new ContentPoweredBy();
            break;
         case RESTORE_PURCHASES:
            fragment = new ContentRestorePurchases();
            break;
         case LEGAL:
            fragment = new ContentLegal();
            break;
         case ABOUT:
            fragment = new ContentAbout();
            break;
         case PRIVACY:
            fragment = new ContentPrivacy();
            break;
         case SHOWROOM:
            fragment = new ContentShowroom();
            break;
         case RECOMMEND:
            fragment = new ContentRecommendAppCenter();
            break;
         case APP_IMPROVEMENT:
            fragment = new ContentAppImprovement();
            break;
         case APP_ID:
            fragment = new ContentAppID();
            break;
      }
      return fragment;
   }
}
