/*
 * Contract that the magazine viewer's activity fulfils. Elements reach it by casting their
 * Context, so they must be created with that activity as their context. Besides accessors for the
 * magazine, its loaders and its folder, it receives callbacks for the zoom tool, page navigation,
 * taps and the dominant page side.
 */
package com.zenratra.keosklib.viewer;

import com.zenratra.keosklib.magazine.MagazineContent;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;
import com.zenratra.keosklib.viewer.loadprogress.LoadProgressHandler;
import com.zenratra.keosklib.viewer.scrollview.ZoomScrollView;

/**
 * Implemented by the activity showing a magazine; the page fragments, page layouts and page
 * elements reach the magazine, its loaders and the page navigation through it.
 */
public interface MagazineContainerInterface {

    /**
     * MagazineElementImage reads the owner and magazine ids from this content to build file urls,
     * the cache folder name and the gallery extras.
     */
    MagazineContent getMagazineContent();

    LoadProgressHandler getLoadProgressHandler();

    LoadManager getLoadManager();

    LoadManager getDecryptPdfLoadManager();

    String getMagazineExternalMagID();

    // the local folder of the magazine, ending with a separator
    String getMagazinePath();

    boolean getIsForSale();

    int getGroupId();

    int getPagerCurrentItem();

    boolean isInZoomTool();

    void openZoomTool(ZoomScrollView.ZoomToolSceneMove move);

    void onZoomToolEntered();

    void onZoomToolClosed(boolean completely);

    void onZoomToolSceneChanged(String newZoomToolSceneDisplay);

    void scrollToPreviousPage();

    void scrollToNextPage();

    void resetScale();

    boolean jumpToPage(int pagerPage, boolean smoothScroll);

    boolean jumpToMagazinePage(int magazinePage);

    void onSingleTapUp(Object caller);

    void onPageSideChanged(boolean rightPageDominant);
}
