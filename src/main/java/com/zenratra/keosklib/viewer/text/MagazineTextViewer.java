package com.zenratra.keosklib.viewer.text;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.BaseDataDownloadListener;
import com.zenratra.keosklib.magazine.search.MagazineTextXmlDownloader;
import com.zenratra.keosklib.magazine.search.TextXmlMap;
import com.zenratra.keosklib.offline.MagazineOfflineTextCheck;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.MagazineViewer;

/**
 * Activity that shows the text of the current magazine page
 */
public class MagazineTextViewer extends FragmentActivity {

    /**
     * Upper bound for the font size; changeTextSizes stops increasing once mTextSize reaches 40.
     */
    private static final int MAX_TEXT_SIZE = 40;
    /**
     * Lower bound for the font size; changeTextSizes stops decreasing once mTextSize reaches 10.
     */
    private static final int MIN_TEXT_SIZE = 10;
    /**
     * Starting font size for every new viewer, so a size chosen in a previous visit is not kept.
     */
    private static final float INITIAL_TEXT_SIZE = 20.0f;

    /**
     * Page whose text is shown, read once in onCreate; the viewer never follows later page
     * changes.
     */
    private int mInitialPageNo;
    private float mTextSize;

    private ProgressBar mLoadingBar;
    private TextView mContentTextView;

    private ImageButton mDecreaseTextSizeButton;
    private ImageButton mIncreaseTextSizeButton;

    /**
     * Raw HTML of the shown page as it was taken from the text map.
     */
    private String mArticleText;

    /**
     * Intent extra key holding the magazine id; onCreate reads it without a null check, so callers
     * must always supply it.
     */
    public static final String BUNDLE_MAG_ID = "magId";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // set view form text_view_layout.xml
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_view_layout);

        // get the magId and the current mInitialPageNo

        // 看目前在看第幾頁
        final String magId = getIntent().getExtras().getString(BUNDLE_MAG_ID);
        // The page is read from the viewer's saved preferences, not passed in the intent, so it
        // must be stored before this activity starts.
        mInitialPageNo = MagazineViewer.getPreferencesMagPage(this, magId);

        // initialize the layout elements
        mLoadingBar = (ProgressBar) findViewById(R.id.loading_progress);
        mContentTextView = (TextView) findViewById(R.id.content_text_view);
        // The field is set before the first setTextSize so the buttons step from the same value
        // the view shows.
        mTextSize = INITIAL_TEXT_SIZE;
        mContentTextView.setTextSize(mTextSize);

        // 字體縮小
        // initialize the button that decreases the text size
        mDecreaseTextSizeButton = (ImageButton) findViewById(R.id.decrease_font_size_button);
        mDecreaseTextSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTextSizes(false);
            }
        });

        // 字體放大
        // initialize the button that increases the text size
        mIncreaseTextSizeButton = (ImageButton) findViewById(R.id.increase_font_size_button);
        mIncreaseTextSizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTextSizes(true);
            }
        });

        // download the magazine text xmls
        downloadMagazineTextXml(magId);
    }

    /**
     * Looks for a cached text xml under the magazine's path first and downloads only when none is
     * found; both paths end in copyPageTextData.
     */
    private void downloadMagazineTextXml(String magId) {
        // check if we already have downloaded the magazine search xml to the cache at a previous time
        MagazineOfflineTextCheck offlineTextCheck = new MagazineOfflineTextCheck(this,
                Util.getMagazineTextViewPath(magId));
        TextXmlMap textMap = offlineTextCheck.getTextXml();
        // A null map means nothing is cached; the loading bar stays visible until the download
        // listener delivers data.
        if ( textMap == null ) { // if we have no cache, we have to download the xml
            final MagazineTextXmlDownloader searchXmlDownloader = new MagazineTextXmlDownloader(getCacheDir(), getApplicationContext());
            searchXmlDownloader.downloadXml(Util.getMagazineTextViewPath(magId),
                    new BaseDataDownloadListener<TextXmlMap>() {
                        @Override
                        public void onDownloadComplete(TextXmlMap data, boolean memoryCacheHit) {
                            // Runs when the download completes; the shown code passes the data
                            // straight on with no null check.
                            copyPageTextData(data);
                        }
                    });
        } else {
            // if the xml was already downloaded in the cache get the data
            copyPageTextData(textMap);
        }
    }
    // 拆出本頁文字

    /**
     * shows the text of the current page from the given text map
     * @param data the text of all pages, keyed by page number
     */
    private void copyPageTextData(TextXmlMap data) {
        // get the text of the actual page
        mArticleText = data.getMap().get(mInitialPageNo);
        if ( mArticleText == null ) {
            mArticleText = "";
        }

        // add the text to the layout
        // 換行
        mContentTextView.setText(Html.fromHtml(mArticleText));

        // remove the loading icon
        mLoadingBar.setVisibility(View.GONE);
    }

    /**
     * changes the text size of the text
     * @param increase whether to increase the text size, if false decrease the text size
     */
    private void changeTextSizes(boolean increase) {
        // Steps by one unit per click within MIN_TEXT_SIZE and MAX_TEXT_SIZE; at a bound the size
        // stays the same but is applied again.
        if ( increase && (mTextSize) < MAX_TEXT_SIZE ) {
            mTextSize+=1;
        } else if ( !increase && (mTextSize ) > MIN_TEXT_SIZE ) {
            mTextSize-=1;
        }
        // TextView.setTextSize with one argument uses scaled pixels, so the result also follows
        // the system font scale.
        mContentTextView.setTextSize(mTextSize);
    }
}
