package com.zenratra.keosklib.settings.fragments.contents;

import android.support.v4.app.Fragment;

import com.zenratra.keosklib.cover.interfaces.MagazineOverviewDatasource;

/**
 * Base class for the settings content panes. The host sets the callback used to swap panes and the
 * datasource that subclasses may use.
 */
public class ContentFragment extends Fragment {

   private ContentFragmentCallback mContentFragmentCallback;
   // TODO: REFACTORING: replace this call by an abstract class, so that people who implement it
   // have to override the abstract methods that need an implementation anyway
   protected MagazineOverviewDatasource mMagazineOverviewDatasource;
   
   /**
    * May return null when no callback was set; subclasses check before use.
    */
   public ContentFragmentCallback getContentFragmentCallback() {
      return mContentFragmentCallback;
   }

   public void setContentFragmentCallback(ContentFragmentCallback contentFragmentCallback) {
      this.mContentFragmentCallback = contentFragmentCallback;
   }

   public void setMagazineOverviewDatasource(MagazineOverviewDatasource magazineOverviewDatasource) {
      this.mMagazineOverviewDatasource = magazineOverviewDatasource;
   }

   public static interface ContentFragmentCallback {
      public void onSwapContentFragment(ContentFragment newContentFragment);
   }

   /**
    * Does nothing by default; subclasses override it to reload their content.
    */
   public void onRefreshRequest() {
   }
}
