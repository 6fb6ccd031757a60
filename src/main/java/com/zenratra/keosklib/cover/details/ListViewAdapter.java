package com.zenratra.keosklib.cover.details;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.download.ImageDownloader;
import com.zenratra.keosklib.serverapi.article.ArticleSummary;
import com.zenratra.keosklib.serverapi.article.ArticleSummaryList;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Paths;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.viewer.smarticle.helper.EllipsizingTextView;
import com.zenratra.keosklib.viewer.smarticle.helper.HtmlHelper;

import java.io.File;

/**
 * List adapter for the article index: title, teaser text and an optional image per row.
 */
public class ListViewAdapter extends BaseAdapter {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private ArticleSummaryList mArticleSummaryList;//holds all the data pertaining to the index
    //images
    private final ImageDownloader mImageDownloader;
    private final Drawable mIndexLoadingImage;

    public ListViewAdapter(Context context, ArticleSummaryList articleSummaryList, String magId){
        mArticleSummaryList = articleSummaryList;
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //images
        //define the download folder for the image index, loading image
        File articleIndexImageCacheDir = null;
        try {
            // Left null if the media isn't mounted, so the downloader then gets no cache folder.
            articleIndexImageCacheDir = Paths.createFolder(Paths.getPath(
                    context, Paths.PathType.MAG_ARTICLE_VIEWER, magId
            ));
        } catch (Paths.MediaNotMountedException e) {
            e.printStackTrace();
        }

        mImageDownloader = new ImageDownloader(true, articleIndexImageCacheDir, 30, 30, -1, null);
        //gray placeholder shown while an image loads
        mIndexLoadingImage = context.getResources().getDrawable(android.R.color.darker_gray);
    }

    @Override
    public int getCount() {
        // The count comes from getArticleCountFixed, yet rows are read from getArticles(), so the
        // two must agree or get() throws.
        return mArticleSummaryList.getArticleCountFixed();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /** holds references to the row's children views so they are not looked up again on recycled rows*/
    private static class ViewHolder {

        public EllipsizingTextView textViewTitle;
        public EllipsizingTextView textViewContent;
        public ImageView imageView;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        ArticleSummary item = mArticleSummaryList.getArticles().get(position);

        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.coverflow_detailes_listview_item, parent, false);
            viewHolder = new ViewHolder();

            //get the reference to the imageView as well
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageLeft);//set the image

            viewHolder.textViewContent = (EllipsizingTextView)convertView.findViewById(R.id.textDown);//set the text
            viewHolder.textViewTitle = (EllipsizingTextView)convertView.findViewById(R.id.titleUp);//set the text

            //attach the holder to the convert view to avoid looking up the children each time it's recycled
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Fonts and minimum sizes are set again on every bind, for new and recycled rows alike.
        viewHolder.textViewTitle.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));
        viewHolder.textViewContent.setTypeface(CustomFonts.getCustomFont(mContext, CustomFonts.CustomFontsType.ARMATA));
        viewHolder.textViewTitle.setMinTextSize(18);
        viewHolder.textViewContent.setMinTextSize(14);

        String plainTextDescription = "";
        // A null teaser or title leaves an empty string, so a recycled row never keeps the
        // previous article's text.
        if(item.getTeaser() != null) {
            plainTextDescription = android.text.Html.fromHtml(item.getTeaser()).toString();
        }

        //handle title, avoid ending up with <b> left for nothing
        String title = "";
        if(item.getTitle() != null){
            // HtmlHelper is used for the title so empty bold tags don't remain in the text.
            title = HtmlHelper.fromHtml(item.getTitle(), true, true, false, false).toString();
        }

        viewHolder.textViewContent.setText(plainTextDescription);//description text
        viewHolder.textViewTitle.setText(title);//Title text

        // The image view is hidden when there is no URL and shown again otherwise, because rows
        // are recycled.
        if(item.getCoverImageUrl() == null){
            viewHolder.imageView.setVisibility(View.GONE);
        }else{
            viewHolder.imageView.setVisibility(View.VISIBLE);
            //download article image
            mImageDownloader.downloadImage(item.getCoverImageUrl(),
                    viewHolder.imageView,
                    mIndexLoadingImage,
                    mIndexLoadingImage,
                    null,
                    Util.getArticleFileName(item.getCoverImageUrl()),
                    0);
        }

        return convertView;
    }
}
