/*
 * Binds each settings section to the string resource used as its title and fixes the order in
 * which the sections are listed.
 */
package com.zenratra.keosklib.settings;

import com.zenratra.keosklib.R;

public class Constants {

    /**
     * Lists 11 of the 13 enum values, in display order; RESTORE_PURCHASES and APP_ID are defined
     * in the enum but not placed in this array.
     */
    public static SETTINGS_SECTION[] SETTINGS_SECTIONS = new SETTINGS_SECTION[] {
            SETTINGS_SECTION.STORAGE,
            SETTINGS_SECTION.HELP,
            SETTINGS_SECTION.ABOUT,
            SETTINGS_SECTION.RECOMMEND,
            SETTINGS_SECTION.LEGAL,
            SETTINGS_SECTION.APP_IMPROVEMENT,
            SETTINGS_SECTION.SHOWROOM,
            SETTINGS_SECTION.POWERED_BY,
            SETTINGS_SECTION.FEEDBACK,
            SETTINGS_SECTION.LANGUAGE_FILTER,
            SETTINGS_SECTION.PRIVACY
    };

    /**
     * Each constant holds the resource ID of its title, set once by the constructor and read back
     * through getStringResourceID.
     */
    public static enum SETTINGS_SECTION {
        STORAGE (R.string.storage),
        HELP (R.string.help),
        POWERED_BY (R.string.powered_by),
        RESTORE_PURCHASES (R.string.restore_purchases),
        LEGAL (R.string.legal_information),
        ABOUT (R.string.about_title),
        PRIVACY (R.string.privacy_title),
        SHOWROOM (R.string.showroom_title),
        RECOMMEND (R.string.recommend_center_title),
        FEEDBACK (R.string.feedback_center_title),
        APP_IMPROVEMENT (R.string.app_improvement_title),
        APP_ID (R.string.app_id_title),
        LANGUAGE_FILTER (R.string.change_language_settings_item);

        private final int mTitleResourceID;

        SETTINGS_SECTION(int titleResourceID) {
            mTitleResourceID = titleResourceID;
        }

        public int getStringResourceID() {
            return mTitleResourceID;
        }
    }
}
