/*
 * Shows one search result row: an HTML-formatted text preview plus left and right image views for
 * the two pages of a spread. setup must run once after inflation, before showSearchItem or either
 * getter is used, because until then the child view fields are null.
 */
package com.zenratra.keosklib.magazine.search;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;

public class SearchItemView extends RelativeLayout{

    private ImageView mSearchImageViewLeft;
    private ImageView mSearchImageViewRight;
    private TextView mSearchResultPreview;

    public SearchItemView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void setup() {

        mSearchImageViewLeft = (ImageView) findViewById(R.id.search_image_view_left);
        mSearchImageViewRight = (ImageView) findViewById(R.id.search_image_view_right);
        mSearchResultPreview = (TextView) findViewById(R.id.search_preview_result);

    }

    public void showSearchItem(SearchItem searchItem) {
        // With a null item the old text stays, which on a recycled row means the previous result's
        // preview remains.
        if (searchItem != null) {
            /*text of search preview*/
            mSearchResultPreview.setText(Html.fromHtml(searchItem.getSearchResultPreview()));
        }
    }

    public ImageView getLeftImageView() {
        return mSearchImageViewLeft;
    }

    public ImageView getRightImageView() {
        return mSearchImageViewRight;
    }

}
