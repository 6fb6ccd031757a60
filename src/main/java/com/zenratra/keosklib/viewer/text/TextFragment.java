/*
 * Holds one page's HTML text and a text size, and renders them once both the data and the inflated
 * view exist. init may be called before or after onCreateView, and whichever of the two runs
 * second does the rendering.
 */
package com.zenratra.keosklib.viewer.text;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenratra.keosklib.R;

public class TextFragment extends Fragment {

    private String mString;
    private float mTextSize;
    private boolean mInialized = false;
    private View mView;
    private int mPageNo;

    TextView mContentTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.text_view_layout_fragment, container, false);
        mContentTextView = (TextView) mView.findViewById(R.id.content_text_view);

        // If init ran before the view existed, the stored text, page number and size are applied
        // now.
        if (mString != null) {
            init(mString, mPageNo, mTextSize);
        }

        return mView;
    }

    public void init(String string, int pageNo, float textSize) {
        mString = string;
        mTextSize = textSize;
        mPageNo = pageNo;
        // Without a view the values are only stored and isInitialized stays false until
        // onCreateView calls init again with them.
        if (string != null && mView != null) {
            // add the text to the layout
            mContentTextView.setText(Html.fromHtml(string));
            setTextSize(textSize);
            mInialized = true;
        }
    }

    public boolean isInitialized() {
        return mInialized;
    }

    public int getPageNo() {
        return mPageNo;
    }

    /**
     * The size is kept even without a view, so a later onCreateView applies it, but only when text
     * has also been stored.
     */
    public void setTextSize(float textSize) {
        mTextSize = textSize;
        if (mView != null) {
            mContentTextView.setTextSize(textSize);
        }
    }

}
