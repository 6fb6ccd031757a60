/*
 * Pairs each cover, mine and settings menu entry with the id of its display string, and defines
 * arrays that set which entries each menu shows and in what order. Adapters index these arrays by
 * list position, so the array order, not the enum declaration order, decides the row order. An
 * enum constant that is left out of its array is never shown by an adapter that reads only the
 * array.
 */
package com.zenratra.keosklib.sidemenu.menuflipper.covermenu;

import com.zenratra.keosklib.R;

/**
 * A class where all the constants are located for the different menus
 */
public class CoverMenuConstants {
	 /**
	  * Constants for the main menu
	  */
	public static enum MAIN_MENU
	{
		SHOP(R.string.shop_item),
		MINE(R.string.mine_item),
		SHARE(R.string.share_item),
		SUPPORT(R.string.support_item),
		SETTINGS(R.string.settings_item),
		ABOUT(R.string.about_item),
		PRIVACY(R.string.privacy_title),
		POWERED_BY_3DZ(R.string.poweredby_item),
		SHOWROOM(R.string.showroom_item);

		/**
		 * String resource id that the adapters pass to TextView.setText; each constant fixes it
		 * when it is constructed.
		 */
		private final int mMainMenuResourceID;

        MAIN_MENU(int stringRsource)
		{
            this.mMainMenuResourceID = stringRsource;
		}

        public int getStringResourceID() {
            return mMainMenuResourceID;
		}
    }

    /**
     * Row order of the cover menu. MainListAdapter reads index position, so SHOWROOM is row 5 here
     * although it is declared last, and PRIVACY is row 7. getCount returns this array's length,
     * nine.
     */
    public static MAIN_MENU[] MAIN_MENU_SECTIONS = {MAIN_MENU.SHOP, MAIN_MENU.MINE, MAIN_MENU.SHARE, MAIN_MENU.SUPPORT,
            MAIN_MENU.SETTINGS, MAIN_MENU.SHOWROOM, MAIN_MENU.ABOUT, MAIN_MENU.PRIVACY, MAIN_MENU.POWERED_BY_3DZ};

	/**
	 * Constants for the mine menu.
	 */
    public static enum MINE_MENU
	{
		PURCHASES(R.string.purhases_mine_item),
		READ_OFFLINE(R.string.read_offline_mine_item),
		FAVORITE(R.string.favorites_mine_item),
		HISTORY(R.string.history_mine_item),
		RESTORE_PURCHASES(R.string.restore_purchases_mine_item),
		TRANSFER_PURCHASES(R.string.transfer_purchases_mine_item),
		ACTIVATE_PRINT_SUBSCRIPTION(R.string.activate_subscription_mine_item);

		private final int mMineMenuResourceID;
		
		MINE_MENU(int stringResource)
		{
			this.mMineMenuResourceID = stringResource;
		}

		public int getStringResourceID()
		{
			return this.mMineMenuResourceID;
		}
	};
	
	/**
	 * Lists all seven mine entries in declaration order.
	 */
	public static MINE_MENU[] MINE_MENU_SECTIONS = {MINE_MENU.PURCHASES, MINE_MENU.READ_OFFLINE, MINE_MENU.FAVORITE,
            MINE_MENU.HISTORY, MINE_MENU.RESTORE_PURCHASES, MINE_MENU.TRANSFER_PURCHASES,
            MINE_MENU.ACTIVATE_PRINT_SUBSCRIPTION};
	/**
	 * Constants for the settings menu.
	 */
	public static enum SETTINGS_MENU
	{
		STORAGE_MANAGEMENT(R.string.storage_management_settings_item),
		APP_IMPROVEMENT(R.string.app_improvement_settings_item),
		HELP_FUNCTION(R.string.help_function_settings_item),
		PUSH_NOTIFICATION(R.string.push_notification),
		LANGUAGE_FILTER(R.string.change_language_settings_item),
		LEGAL_INFORMATION(R.string.legal_information);

		private final int mSettingsMenuResourceID;

		SETTINGS_MENU(int stringResource)
		{
			this.mSettingsMenuResourceID = stringResource;
		}
		
		public int getStringResourceID()
		{
			return this.mSettingsMenuResourceID;
		}
	}
	
	/**
	 * Holds four of the six settings constants, with LEGAL_INFORMATION before PUSH_NOTIFICATION.
	 * HELP_FUNCTION and LANGUAGE_FILTER have string ids but are not in this array.
	 */
	public static SETTINGS_MENU[] SETTINGS_MENU_SECTIONS = {SETTINGS_MENU.STORAGE_MANAGEMENT,
            SETTINGS_MENU.APP_IMPROVEMENT, SETTINGS_MENU.LEGAL_INFORMATION, SETTINGS_MENU.PUSH_NOTIFICATION};
}
