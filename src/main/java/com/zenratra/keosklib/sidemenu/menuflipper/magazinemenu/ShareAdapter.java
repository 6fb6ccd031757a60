/*
 * Supplies the rows of a share menu from a fixed array of share-option enum values, in array
 * order. Each row gets an icon chosen by the enum value and a button labelled from that value's
 * string resource. Each button carries its enum value as a tag and shares the single click
 * listener given to the constructor, so that listener can read the tag to tell which option was
 * pressed. The row count and the items both come straight from the same array.
 */
package com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.zenratra.keosklib.R;

public class ShareAdapter extends BaseAdapter {
    private final Context mContext;
    /**
     * Array order is the row order, and its length is the row count.
     */
    private final MagazineMenuConstants.MAGAZINE_SHARE_ENUM[] mTitles; //enum values for the list items
    private final LayoutInflater mInflater;
    String mEmailBody;
    /**
     * One listener instance is attached to every row's button, so it must use the clicked view's
     * tag to tell the options apart.
     */
    private View.OnClickListener mListener;

    public ShareAdapter(Context context, MagazineMenuConstants.MAGAZINE_SHARE_ENUM[] stringSharePressed, View.OnClickListener listener) {
        this.mContext = context;
        this.mTitles = stringSharePressed;
        this.mListener = listener;
        // Fetched once here and reused for every row inflated in getView.
        this.mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); // used for inflating the custom lay out


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // a custom layout should be defined called share_layout
       View rowView = mInflater.inflate(R.layout.share_layout, parent, false);
        // The row layout must contain both of these ids, or the later calls on these views fail.
        Button button = (Button) rowView.findViewById(R.id.txtViewRight);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.imageLeft);
        imageView.setImageDrawable(createDrawableForItem(position)); // we need to distinguish between the items
        button.setText(mTitles[position].getStringResourceID());
        // The listener can cast the clicked view's tag back to MAGAZINE_SHARE_ENUM to learn which
        // option was chosen.
        button.setTag(mTitles[position]); // we mark each button with an enum value for easy identification later on
        setItemListener(rowView); // set listener for the button,
        return rowView;
    }


    /**
     * Maps the enum value at a position to its icon; a null entry returns null, which leaves the
     * ImageView without an image. Values with no dedicated case fall to the launcher icon.
     */
    private Drawable createDrawableForItem(int position) {
        Drawable imgDrawable = null;
        if(mTitles[position] != null){
            switch (mTitles[position]) {
                case FACEBOOK:
                    imgDrawable = mContext.getResources().getDrawable(R.drawable.facebookrsnb);
                    break;
                case TWITTER:
                    imgDrawable = mContext.getResources().getDrawable(R.drawable.twitterrsnb);
                    break;
                case GOOGLEPLUS:
                    imgDrawable = mContext.getResources().getDrawable(R.drawable.googleplusrsnb);
                    break;
                case EMAILSHARE:
                    imgDrawable = mContext.getResources().getDrawable(R.drawable.mailrsnb);
                    break;
                case COPYLINK:
                    imgDrawable = mContext.getResources().getDrawable(R.drawable.linkrsnb);
                    break;

                default:
                    imgDrawable = mContext.getResources().getDrawable(R.mipmap.ic_launcher);
                    break;
            }
        }
        return imgDrawable;
    }

    private void setItemListener(View rowView) {
      // Looks up the same button getView already found, using the id from the row layout.
      Button button = (Button) rowView.findViewById(R.id.txtViewRight);
         button.setOnClickListener(mListener); // set the listener that handles button presses
    }


    @Override
    public int getCount() {
        return mTitles.length;
    }

    @Override
    public Object getItem(int position) {
        return mTitles[position];
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }
}
