/*
 * Pairs the magazine menu, share menu and magazine state entries with their display string ids,
 * and defines arrays that set which entries appear and in what order. MagazineMainAdapter takes an
 * array of MAGAZINE_MENU_ENUM and indexes it by row position. MAGAZINE_ITEM_STATE is static, while
 * MAGAZINE_SHARE_CONSTANTS and MAGAZINE_MENU_CONSTANTS are instance fields that are reached
 * through an object of this class.
 */
package com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu;

import com.zenratra.keosklib.R;

/**
 * A class where all the constants are located for the different menu items.
 */
public class MagazineMenuConstants {
	/**
	 * Constants for the magazine share menu.
	 */
	public static enum MAGAZINE_SHARE_ENUM
	{
		FACEBOOK(R.string.facebook_share_item),
		TWITTER(R.string.twitter_share_item),
		GOOGLEPLUS(R.string.googleplus_share_item),
		EMAILSHARE(R.string.email_share_item),
		COPYLINK(R.string.copy_link_share_item);
		
		private final int mMineMenuResourceID;
		
		MAGAZINE_SHARE_ENUM(int stringResource)
		{
			this.mMineMenuResourceID = stringResource;
		}
		
		public int getStringResourceID()
		{
			return this.mMineMenuResourceID;
		}
	}
	
	/**
	 * Lists all five share entries in declaration order.
	 */
	public MAGAZINE_SHARE_ENUM[] MAGAZINE_SHARE_CONSTANTS = {MAGAZINE_SHARE_ENUM.FACEBOOK, MAGAZINE_SHARE_ENUM.TWITTER,
            MAGAZINE_SHARE_ENUM.GOOGLEPLUS, MAGAZINE_SHARE_ENUM.EMAILSHARE, MAGAZINE_SHARE_ENUM.COPYLINK};
	/**
	 * Constants for the magazine menu.
	 */
	public static enum MAGAZINE_MENU_ENUM
	{
		ZOOM_TOOL(R.string.zoom_tool),
		TEXT(R.string.text_only),
		INDEX(R.string.index_item),
		PAGES(R.string.pages_item),
		FAVORITE(R.string.favorite_item),
		SHARE(R.string.share_item),
		ARCHIVE(R.string.archive_item),
		BUY(R.string.buy_btn),
		DOWNLOAD(R.string.download_item),
		UNLOAD(R.string.unload_item);

		/**
		 * String resource id that MagazineMainAdapter passes to setText for each row.
		 */
		private final int mMineMenuResourceID;
		
		MAGAZINE_MENU_ENUM(int stringResource)
		{
			this.mMineMenuResourceID = stringResource;
		}
		
		public int getStringResourceID()
		{
			return this.mMineMenuResourceID;
		}
	}
	
	/**
	 * Constants for the magazine state.
	 */
	public static enum MAGAZINE_STATE_ENUM
	{
		/**
		 * DOWNLOAD, UNLOAD and BUY use the same string ids as the MAGAZINE_MENU_ENUM constants of
		 * the same names; STOP has its own.
		 */
		DOWNLOAD(R.string.download_item),
		UNLOAD(R.string.unload_item),
		STOP(R.string.stop_btn),
		BUY(R.string.buy_btn);
        private final int mMineMenuResourceID;

		MAGAZINE_STATE_ENUM(int stringResource)
		{
            this.mMineMenuResourceID = stringResource;
		}

		public int getStringResourceID()
		{
            return this.mMineMenuResourceID;
		}
	}
	
	public static MAGAZINE_STATE_ENUM[] MAGAZINE_ITEM_STATE = {MAGAZINE_STATE_ENUM.DOWNLOAD, MAGAZINE_STATE_ENUM.UNLOAD,
            MAGAZINE_STATE_ENUM.STOP, MAGAZINE_STATE_ENUM.BUY};
	
	/**
	 * Omits ZOOM_TOOL, which gives nine rows from TEXT to UNLOAD, with DOWNLOAD at index 7.
	 */
	public MAGAZINE_MENU_ENUM[] MAGAZINE_MENU_CONSTANTS = {MAGAZINE_MENU_ENUM.TEXT, MAGAZINE_MENU_ENUM.INDEX,
            MAGAZINE_MENU_ENUM.PAGES, MAGAZINE_MENU_ENUM.FAVORITE, MAGAZINE_MENU_ENUM.SHARE,
            MAGAZINE_MENU_ENUM.ARCHIVE, MAGAZINE_MENU_ENUM.BUY, MAGAZINE_MENU_ENUM.DOWNLOAD,
            MAGAZINE_MENU_ENUM.UNLOAD};
}
