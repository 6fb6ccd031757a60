/*
 * A social share box placed on a magazine page: a row or column of network icons and an optional
 * "more" label, each opening a share link in another app. The constructor places the box at the
 * page object's position with its background colour. The preload worker builds the layout on the
 * main thread, and the load worker only reports the element as loaded. A click builds a share URL
 * from the magazine's external ID and title and opens it with an ACTION_VIEW intent. The context
 * must implement MagazineContainerInterface, because every load step and click casts it.
 */
package com.zenratra.keosklib.viewer.elements;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magazine.MagazinePageObject;
import com.zenratra.keosklib.viewer.MagazineContainerInterface;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * Magazine object: recommendations
 * 
 * 
 */
public class MagazineElementRecommend extends MagazineElement {

  /**
   * Linear layout holding the recommend icons
   */
  private LinearLayout mRecommendContainerLayout;

  /**
   * Creates the recommend element.
   *
   * @param context               The context related to this view
   * @param pageObject            The page object corresponding to this view
   * @param parent                The object's parent container
   * @param isAbovePage           Passed to the element as its outer element flag
   * @param pageIsLiftedToTop     Passed to the element as its above magazine flag
   */
  public MagazineElementRecommend(Context context, MagazinePageObject pageObject, MagazineObjectsContainerAbstract parent,
      boolean isAbovePage, boolean pageIsLiftedToTop) {
    // The fourth boolean passed as true is this element's own fixed flag, not a caller choice.
    super(context, pageObject, parent, isAbovePage, true, pageIsLiftedToTop);

    // The zero size is replaced below; x and y are cast to int, so a page object at 12.7 gets a
    // 12-pixel margin.
    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(0, 0);

    flp.leftMargin = (int) mPageObject.getX();
    flp.topMargin = (int) mPageObject.getY();
    flp.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
    flp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
    flp.gravity = Gravity.TOP;

    setLayoutParams(flp);

    // The colour includes alpha, so a translucent page object colour lets the page show through
    // behind the icons.
    setBackgroundColor(mPageObject.getColorWithAlpha());
    
  }

  @Override
  public void onVisibilityChanged(boolean visible) {

  }
  

  @Override
  protected void loadContent() {
   
    // Nothing is fetched: the LOAD worker's only job is to run objectLoaded on the main thread, so
    // the element counts as loaded as soon as the load manager reaches it.
    LoadManager.WorkerCallable loadRunnable = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.LOAD) {

      @Override
      public void doOnMainThread(Object result) { 
        mObjectLoadedListener.objectLoaded(MagazineElementRecommend.this);
      }

      @Override
      public Object doInBackground() {
        // nothing to load in the background
        return null;
      }
    };
    // The handle is kept so that unloadContent can remove the worker if it has not yet run.
    mLoadTask = ((MagazineContainerInterface) getContext()).getLoadManager().executeLoadWorker(loadRunnable);
  }

  @Override
  protected void preloadContent() {
    // The views are built here rather than in loadContent, so the icons exist before the element
    // reports itself as loaded.
    LoadManager.WorkerCallable preloadRunnable = new LoadManager.WorkerCallable(LoadManager.WorkerCallable.Priority.PRELOAD) {

      @Override
      public void doOnMainThread(Object result) {
        // setUpRecommendLayout inflates and adds views, so it must run on the main thread, which
        // is why it sits in doOnMainThread.
        setUpRecommendLayout();
      }

      @Override
      public Object doInBackground() {
        // nothing to load in the background
        return null;
      }
    };
    mPreloadTask = ((MagazineContainerInterface) getContext()).getLoadManager().executeLoadWorker(preloadRunnable);
  }

  @Override
  protected void unloadContent() {
    // Both null checks cover an unload that comes before loadContent or preloadContent has created
    // its worker; the handles are not cleared afterwards.
    if (mLoadTask != null) {
      ((MagazineContainerInterface) getContext()).getLoadManager().removeLoadWorker(mLoadTask);
    }
    if (mPreloadTask != null) {
      ((MagazineContainerInterface) getContext()).getLoadManager().removeLoadWorker(mPreloadTask);
    }
   
  }

  @Override
  protected void unloadOuterElementContent() {
   
  }

  @Override
  protected void setAlphaPreHoneycomb(float almostOpaqueValue) {

  }

  /**
   * Initalises the recommend box either in a horizontal or vertical layout and sets the icons
   * according to the current pageobject settings. Uses addthis.com as social media interface
   * 
   */
  private void setUpRecommendLayout() {
    // select horizontal or vertical layout
    boolean layoutIsHorizontal = false;    
    // The comparison uses ==, so any value other than hor, null included, selects the vertical
    // layout.
    if (mPageObject.getOrientation() == MagazinePageObject.RecommendOrientation.hor) {
      // inflate hor layout
      layoutIsHorizontal = true;
      mRecommendContainerLayout = (LinearLayout)View.inflate(getContext(), R.layout.recommend_object_layout_horizontal, null);
    } else {
      // inflate vert layout
      layoutIsHorizontal = false;    
      mRecommendContainerLayout = (LinearLayout)View.inflate(getContext(), R.layout.recommend_object_layout_vertical, null);
    }
    
    // The layout is inflated without a parent and only then added as this element's child.
    addView(mRecommendContainerLayout);
    
    // set icons and onclick listener
    View recommendIcon;
    // The enum order sets the order of the checks; for each enabled network the matching icon gets
    // its own ClickListener and is made visible, and disabled icons keep the visibility set in the
    // layout XML.
    for (SocielNetworks socialNetwork : SocielNetworks.values()) {
      switch (socialNetwork) {
      case FACEBOOK:
        if (mPageObject.getFacebook()) {
          recommendIcon = mRecommendContainerLayout.findViewById(R.id.image_recommend_facebook);
          recommendIcon.setOnClickListener(new ClickListener());
          recommendIcon.setVisibility(View.VISIBLE);
        }
        break;
      case MYSPACE:
        if (mPageObject.getMyspace()) {
          recommendIcon = mRecommendContainerLayout.findViewById(R.id.image_recommend_myspace);
          recommendIcon.setOnClickListener(new ClickListener());
          recommendIcon.setVisibility(View.VISIBLE);
        }
        break;
      case TWITTER:
        if (mPageObject.getTwitter()) {
          recommendIcon = mRecommendContainerLayout.findViewById(R.id.image_recommend_twitter);
          recommendIcon.setOnClickListener(new ClickListener());
          recommendIcon.setVisibility(View.VISIBLE);
        }
        break;
      case DELICIOS:
        if (mPageObject.getDelicious()) {
          recommendIcon = mRecommendContainerLayout.findViewById(R.id.image_recommend_delicious);
          recommendIcon.setOnClickListener(new ClickListener());
          recommendIcon.setVisibility(View.VISIBLE);
        }
        break;
      case DIGG:
        if (mPageObject.getDigg()) {
          recommendIcon = mRecommendContainerLayout.findViewById(R.id.image_recommend_digg);
          recommendIcon.setOnClickListener(new ClickListener());
          recommendIcon.setVisibility(View.VISIBLE);
        }
        break;
      case LINKEDIN:
        if (mPageObject.getLinkedin()) {
          recommendIcon = mRecommendContainerLayout.findViewById(R.id.image_recommend_linkedin);
          recommendIcon.setOnClickListener(new ClickListener());
          recommendIcon.setVisibility(View.VISIBLE);
        }
        break;
      case STUMBLEUPON:
        if (mPageObject.getStumbleupon()) {
          recommendIcon = mRecommendContainerLayout.findViewById(R.id.image_recommend_stumbleupon);
          recommendIcon.setOnClickListener(new ClickListener());
          recommendIcon.setVisibility(View.VISIBLE);
        }
      case MORE:
        // In the horizontal layout the more label shows the page object's text, URL-decoded and
        // upper-cased; for example "more+shares" becomes "MORE SHARES". The vertical layout shows
        // "..." instead.
        if (mPageObject.getMenu()) {
          TextView moreText = (TextView) mRecommendContainerLayout.findViewById(R.id.textview_recommend_more);
          moreText.setVisibility(View.VISIBLE);
          moreText.setOnClickListener(new ClickListener());
          moreText.setTextColor(mPageObject.getTextColor());
          if (layoutIsHorizontal) {
            try {
              // A malformed escape such as a lone % throws IllegalArgumentException, which this
              // catch does not handle.
              moreText.setText(URLDecoder.decode(mPageObject.getMoreText(), "UTF-8").toUpperCase(Locale.US));
            } catch (UnsupportedEncodingException e) {
              // UTF-8 must be supported by every Java platform, so this branch leaves the layout's
              // text in place only in theory.
              e.printStackTrace();
            }
          } else {
            moreText.setText("...");
          }
        }
      }
    }
  }
  
  /**
   * onClick for the recommend icons.
   * 
   * 
   */
  private class ClickListener implements View.OnClickListener {
    
    /**
     * URL used by addthis.com to share stuff
     */
    private String mBaseAddThisURL;
    
    /**
     * Creates the listener.
     */
    public ClickListener() {
      // Each network path and the offer query are appended to this base in onClick.
      mBaseAddThisURL = "https://api.addthis.com/oexchange/0.8";
    }

    @Override
    public void onClick(View v) {
      // The external ID and the title are read on every click, so a share always reflects the
      // magazine content loaded at that moment.
      MagazineContainerInterface magElmIntf = (MagazineContainerInterface) MagazineElementRecommend.this.getContext();
      String mid = magElmIntf.getMagazineExternalMagID();
      String magTitle = magElmIntf.getMagazineContent().getSettings().getTitle();
      // This fixed name is added to the query as is, without percent-encoding.
      String pid = "ADDTHIS_USERNAME";
      
      // The title goes through keoskEncode for the path segment, so "City News" becomes
      // "City_News"; the ID is inserted unchanged.
      String recommendedURL = "https://www.magazine-reader.example/read/" + mid + "/epaper-" + keoskEncode(magTitle);
      // The URL and the title are percent-encoded as query values, so characters such as & or =
      // stay inside their parameter.
      String socialnetworkParameter = String.format(
                      Locale.US,
                      "/offer?url=%s&title=%s&username=%s",
                      Uri.encode(recommendedURL), 
                      Uri.encode(magTitle),
                      pid);
      // The branch is chosen by the clicked view's id; the more label uses the bare base URL
      // without a forward path.
      String sharingURL = "";
      if (v.getId() == R.id.image_recommend_facebook) {
        sharingURL = mBaseAddThisURL + "/forward/facebook";
      } else if (v.getId() == R.id.image_recommend_myspace) {
        sharingURL = mBaseAddThisURL + "/forward/myspace";
      } else if (v.getId() == R.id.image_recommend_twitter) {
        sharingURL = mBaseAddThisURL + "/forward/twitter";
      } else if (v.getId() == R.id.image_recommend_delicious) {
        sharingURL = mBaseAddThisURL + "/forward/delicious";
      } else if (v.getId() == R.id.image_recommend_digg) {
        sharingURL = mBaseAddThisURL + "/forward/digg";
      } else if (v.getId() == R.id.image_recommend_linkedin) {
        sharingURL = mBaseAddThisURL + "/forward/linkedin";
      } else if (v.getId() == R.id.image_recommend_stumbleupon) {
        sharingURL = mBaseAddThisURL + "/forward/stumbleupon";
      } else if (v.getId() == R.id.textview_recommend_more) {
        sharingURL = mBaseAddThisURL;
      }
      // For the Twitter icon this gives base +
      // "/forward/twitter/offer?url=...&title=...&username=...".
      sharingURL += socialnetworkParameter;
      Intent i = new Intent(Intent.ACTION_VIEW);
      i.setData(Uri.parse(sharingURL));
      MagazineElementRecommend.this.getContext().startActivity(i);
    }   
  }
  

  
  /**
   * Replaces special characters for a clean URL.
   *
   * @param source  String to encode
   * @return        Encoded string
   */
  private String keoskEncode(String source) {
    // Each character is compared with every entry of the first table and, on a match, replaced by
    // the entry at the same index in the second; for example "A&B C" becomes "A%26B_C". Empty
    // input returns "", and null throws.
    String cleanUrl = "";
    // The two tables are parallel, with 20 entries each, so they must keep the same length and
    // order.
    final String keoskSpecialCharacters[] = {";","/","?",":","@","&","=","+","$",",","[","]","#","!","'","(",")","*"," ","\ufffd"};
    final String keoskSpecialCharactersReplacements[] = {"%3B","_","%3F","%3A","%40","%26","%3D","%2B","%24","%2C","%5B","%5D","%23","%21","%27","%28","%29","%2A","_","%C3%A4"};
    for(int i = 0; i < source.length(); i++) {
      String temp = source.charAt(i) + "";
      for (int i2 = 0; i2 < keoskSpecialCharacters.length; i2++) {
        if (temp.equals(keoskSpecialCharacters[i2])) {
          temp = keoskSpecialCharactersReplacements[i2];
        }
      }
      cleanUrl = cleanUrl.concat(temp);
    }
    return cleanUrl;
  }
  
  /**
   * Social media icon type. Used as multiple checks for each possibility to activate recommend for 
   * that network is necessary. 
   * 
   * 
   */
  private enum SocielNetworks {
    /**
     * The setup loop visits the values in this order, and MORE comes last.
     */
    FACEBOOK,
    MYSPACE,
    TWITTER,
    DELICIOS,
    DIGG,
    LINKEDIN,
    STUMBLEUPON,
    MORE
  }

}
