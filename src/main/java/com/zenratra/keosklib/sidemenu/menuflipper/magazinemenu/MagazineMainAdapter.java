/*
 * Builds the rows of the per-magazine menu from an array of MAGAZINE_MENU_ENUM entries, each row
 * with an icon, a string and a selector background. getCount, getView, getItem and
 * createDrawableForItem index the same mTitles array, which setTitles can replace. The FAVORITE
 * icon comes from a favorites lookup on the cover item's magazine id each time the row is drawn. A
 * DOWNLOAD entry is replaced by a MenuDownloadItem that is bound to the datasource and the cover
 * item.
 */
package com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.FavoritesInterface;
import com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu.MagazineMenuConstants.MAGAZINE_MENU_ENUM;
import com.zenratra.keosklib.util.CustomFonts;

import database.Favorite;

/**
 * The adapter which is used for all generall items in the magazine menu.
 */
public class MagazineMainAdapter extends BaseAdapter
{
	private final Context mContext;
	private LinearLayout mLastItem;
	/**
	 * Entries shown, in row order.
	 */
	private MAGAZINE_MENU_ENUM[] mTitles;
    private final MagazineOverviewDatasource mMagazineOverviewDatasource;
	private final CoverItem mCoverItem;
	private final FavoritesInterface mFavorites;

	/**
	 * Constructor.
	 * 
	 * @param context
	 * 			The context is needed to instantiate the UI elements.
	 */
	public MagazineMainAdapter(Context context, MAGAZINE_MENU_ENUM[] MAGAZINE_MENU_CONSTANTS,
                               MagazineOverviewDatasource magazineOverviewDatasource, CoverItem coverItem)
	{
		this.mContext = context;
        this.mTitles = MAGAZINE_MENU_CONSTANTS;
        this.mMagazineOverviewDatasource = magazineOverviewDatasource;
		this.mCoverItem = coverItem;
		// Favorites DAO fetched once here and queried each time a FAVORITE row is drawn.
		this.mFavorites = DatabaseManager.getInstance().getDAOFactory().getFavoritesDAO(context);
	}
	
	/**
	 * Sets the menu items.
	 * @param titles
	 * 			the menu items to show
	 */
	public void setTitles(MAGAZINE_MENU_ENUM[] titles)
	{
        // Stores the array by reference; this method does not call notifyDataSetChanged.
        this.mTitles = titles;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		LayoutInflater inflater = (LayoutInflater) this.mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.single_row, parent, false);
		
		ImageView imageView = (ImageView) rowView.findViewById(R.id.imageLeft);
		// createDrawableForItem runs twice, so the favorites query runs twice for FAVORITE.
		// DOWNLOAD and UNLOAD have no case and return null, which gives them the launcher icon.
		if(createDrawableForItem(position) != null){
			imageView.setImageDrawable(createDrawableForItem(position));
		}
		else
		{
			imageView.setImageDrawable(this.mContext.getResources().getDrawable(R.mipmap.ic_launcher));
		}
		
		TextView text = (TextView) rowView.findViewById(R.id.txtViewRight);
		text.setTextColor(this.mContext.getResources().getColor(R.color.right_menu_text_color));
		text.setText(this.mTitles[position].getStringResourceID());
        text.setTypeface(CustomFonts.getCustomFont(this.mContext,
                CustomFonts.CustomFontsType.OSWALD_LIGHT_FONT));
		
		// For DOWNLOAD the generic row built above is discarded and download_menu_item is inflated
		// instead. The cast needs that layout's root to be a MenuDownloadItem, and init gets the
		// datasource and cover item before pending downloads run.
		if(MAGAZINE_MENU_ENUM.DOWNLOAD == this.mTitles[position])
		{
			rowView = inflater.inflate(R.layout.download_menu_item, parent, false);
			((MenuDownloadItem)rowView).init(this.mMagazineOverviewDatasource, this.mCoverItem);
            this.mMagazineOverviewDatasource.runPendingDownloads();
		}
		
		// Applied after the possible swap, so both kinds of row get the selector.
		rowView.setBackgroundResource(R.drawable.magazine_menu_selector);
		return rowView;
	}
	
	private Drawable createDrawableForItem(int position) {
		Drawable imgDrawable = null;
		if(this.mTitles[position] != null)
		{
			switch(this.mTitles[position])
			{
				case TEXT:
					imgDrawable = this.mContext.getResources().getDrawable(R.drawable.text);
					break;
				case ZOOM_TOOL:
					imgDrawable = this.mContext.getResources().getDrawable(R.drawable.zoomtool);
					break;
				case INDEX:
					imgDrawable = this.mContext.getResources().getDrawable(R.drawable.indexrsnb);
					break;
				case PAGES:
					imgDrawable = this.mContext.getResources().getDrawable(R.drawable.seiten);
					break;
				case FAVORITE:
					// A non-null Favorite for the magazine id selects the favoriteselected icon.
					// For example, once the magazine is saved as a favorite, the next redraw of
					// this row shows favoriteselected instead of favorite.
					Favorite favoriteMagazin = this.mFavorites.selectFavoriteMagazine(this.mCoverItem.getMagId());
					if(favoriteMagazin != null){
						imgDrawable = this.mContext.getResources().getDrawable(R.drawable.favoriteselected);
					}
					else{
						imgDrawable = this.mContext.getResources().getDrawable(R.drawable.favorite);
					}
					break;
				case SHARE:
					imgDrawable = this.mContext.getResources().getDrawable(R.drawable.teilen);
					break;
				case ARCHIVE:
					imgDrawable = this.mContext.getResources().getDrawable(R.drawable.archive);
					break;
				case BUY:
					imgDrawable = this.mContext.getResources().getDrawable(R.drawable.kaufen);
					break;
				default:
					break;
			}
		}
		
        return imgDrawable;
    }
    

	@Override
	public int getCount() {
		return this.mTitles.length;
	}

	@Override
	public Object getItem(int position) {
		// When the last entry is DOWNLOAD, returns the text of the second child of mLastItem, read
		// as a TextView, instead of the enum constant; every other position returns its constant.
		if(position == this.mTitles.length -1 &&
				this.mTitles[position] == MAGAZINE_MENU_ENUM.DOWNLOAD)
		{	
            return ((TextView) this.mLastItem.getChildAt(1)).getText().toString();
		}
		else
		{
           return this.mTitles[position];
		}
	}

	@Override
	public long getItemId(int position) {
		// All rows report id 0; rows are told apart by position only.
		return 0;
	}

}
