/*
 * Supplies the cover menu list with one row per entry of CoverMenuConstants.MAIN_MENU_SECTIONS,
 * each showing an icon and the entry's string in the Oswald light font. getCount sizes the list
 * from that array, and getView, getItem and createDrawableForItem all index it by the same
 * position, so the array alone sets row content and order. getView inflates a fresh row on every
 * call and does not reuse convertView.
 */
package com.zenratra.keosklib.sidemenu.menuflipper.covermenu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.util.CustomFonts;

/**
 * The adapter for the cover menu.
 */
public class MainListAdapter extends BaseAdapter{
	/**
	 * Used to reach the inflater service, the resources and the custom font.
	 */
	private final Context mContext;

	public MainListAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * Setup the cover menu items.
	 */
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing parent with attachToRoot false gives the row the parent's layout params without
		// adding it; the list view adds the returned row itself.
		View rowView = inflater.inflate(R.layout.single_row, parent, false);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.imageLeft);
		// createDrawableForItem runs twice here, loading the drawable twice. Every MAIN_MENU value
		// has a case and the default returns a transparent ColorDrawable, so the launcher icon is
		// used only if the method returns null.
		if(createDrawableForItem(position) != null){
			imageView.setImageDrawable(createDrawableForItem(position));
		}
		else
		{
			imageView.setImageDrawable(this.mContext.getResources().getDrawable(R.mipmap.ic_launcher));
		}
		TextView txtView = (TextView) rowView.findViewById(R.id.txtViewRight);
        txtView.setText(CoverMenuConstants.MAIN_MENU_SECTIONS[position].getStringResourceID());
		txtView.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.OSWALD_LIGHT_FONT));
		return rowView;
	}
	

	/**
	 * Maps the entry at position to its icon; ABOUT and PRIVACY share the impressum drawable. A
	 * position outside MAIN_MENU_SECTIONS throws ArrayIndexOutOfBoundsException.
	 */
	private Drawable createDrawableForItem(int position) {
		Drawable imgDrawable;
        switch (CoverMenuConstants.MAIN_MENU_SECTIONS[position]) {
            case SHOP:
                imgDrawable = this.mContext.getResources().getDrawable(R.drawable.shop);
                break;
            case MINE:
                imgDrawable = this.mContext.getResources().getDrawable(R.drawable.meine);

                break;
			case SHARE:
				imgDrawable = this.mContext.getResources().getDrawable(R.drawable.share);

				break;
			case SUPPORT:
				imgDrawable = this.mContext.getResources().getDrawable(R.drawable.support);

				break;
			case SETTINGS:
				imgDrawable = this.mContext.getResources().getDrawable(R.drawable.settings);

				break;
			case SHOWROOM:
				imgDrawable = this.mContext.getResources().getDrawable(R.drawable.showroom);

				break;
			case ABOUT:
				imgDrawable = this.mContext.getResources().getDrawable(R.drawable.impressum);

				break;
			case PRIVACY:
				imgDrawable = this.mContext.getResources().getDrawable(R.drawable.impressum);
				break;
			case POWERED_BY_3DZ:
				imgDrawable = this.mContext.getResources().getDrawable(R.drawable.powered_by);
				break;
			default:
			// Transparent fallback
				imgDrawable = new ColorDrawable(0);
				break;
		}
		return imgDrawable;
	}
     
    @Override
    public int getCount() {
        return CoverMenuConstants.MAIN_MENU_SECTIONS.length;
    }
 
    @Override
    public Object getItem(int position) {
        // Returns the string resource id boxed as an Integer, not the enum constant or the text.
        return CoverMenuConstants.MAIN_MENU_SECTIONS[position].getStringResourceID();
    }
 
    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so row ids do not tell entries apart; only the position does.
        return 0;
    }
}
