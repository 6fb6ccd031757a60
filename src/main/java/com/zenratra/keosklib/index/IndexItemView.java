/*
 * Fills one index row from an IndexItem: text fields are trimmed and hidden when blank, the page
 * range is shown as one number or as "from - to", and one 20dp icon is added for each media flag.
 * setup looks up the child views once, so showIndexItem can then be called again for every entry
 * the row is reused for.
 */
package com.zenratra.keosklib.index;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;

/**
 * One row of the magazine index: the entry's image, section, headline, description, pages and
 * the icons of the media the entry contains.
 */
public class IndexItemView extends FrameLayout {

    private ImageView mItemImageView;
    private TextView mSectionView;
    private TextView mHeadlineView;
    private TextView mDescriptionView;
    private TextView mPagesView;
    private LinearLayout mIconsLayout;

    public IndexItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Must be called once after inflation, before showIndexItem or getItemImageView.
     */
    public void setup() {
        mItemImageView = (ImageView) findViewById(R.id.index_item_image);
        mSectionView = (TextView) findViewById(R.id.index_item_section);
        mHeadlineView = (TextView) findViewById(R.id.index_item_headline);
        mDescriptionView = (TextView) findViewById(R.id.index_item_description);
        mPagesView = (TextView) findViewById(R.id.index_item_pages);
        mIconsLayout = (LinearLayout) findViewById(R.id.index_item_icons);
    }

    public void showIndexItem(IndexItem indexItem) {
        // A null entry leaves the row showing its previous content.
        if (indexItem == null) {
            return;
        }
        showText(mSectionView, indexItem.getSection());
        showText(mHeadlineView, indexItem.getHeadline());
        showText(mDescriptionView, indexItem.getDescription());

        // E.g. from 12 to 12 shows "12", and from 12 to 15 shows "12 - 15".
        if (indexItem.getFrom() == indexItem.getTo()) {
            mPagesView.setText(String.valueOf(indexItem.getFrom()));
        } else {
            mPagesView.setText(indexItem.getFrom() + " - " + indexItem.getTo());
        }

        // recycled rows keep the icons of their previous entry
        mIconsLayout.removeAllViews();
        IndexItemIcons icons = indexItem.getIndexItemIcons();
        if (icons != null) {
            // Icons are always added in this order: video, audio, gallery, link.
            if (icons.hasVideo()) {
                addIcon(android.R.drawable.ic_media_play);
            }
            if (icons.hasAudio()) {
                addIcon(android.R.drawable.ic_lock_silent_mode_off);
            }
            if (icons.hasGallery()) {
                addIcon(android.R.drawable.ic_menu_gallery);
            }
            if (icons.hasLink()) {
                addIcon(R.drawable.linkrsnb);
            }
        }
    }

    public ImageView getItemImageView() {
        return mItemImageView;
    }

    private void showText(TextView textView, String text) {
        // Whitespace-only text hides the view just as null does, and GONE also frees its space in
        // the layout.
        if (text == null || text.trim().length() == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text.trim());
            textView.setVisibility(View.VISIBLE);
        }
    }

    private void addIcon(int drawableId) {
        // 20dp converted to pixels and truncated: at density 1.5 this is 30px, with a left margin
        // of 7px.
        int size = (int) (20 * getResources().getDisplayMetrics().density);
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(drawableId);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = size / 4;
        mIconsLayout.addView(icon, params);
    }
}
