/*
 * Holds one zoom scene of a double page: the page number, the scene, which side of the spread it
 * sits on and the text the zoom tool shows. All fields are final and set once in the constructor;
 * the scene and text references are stored exactly as given, null included.
 */
package com.zenratra.keosklib.viewer.scrollview.content;

import com.zenratra.keosklib.magazine.MagazinePageScene;

/**
 * A zoom scene of a double page: the scene of a page, the side of that page and the text shown in
 * the zoom tool (e.g. "2/5").
 */
public class ZoomSceneObject {

    public enum Page {
        LEFT,
        RIGHT
    }

    private final int mPageNumber;
    private final MagazinePageScene mMagazineScene;
    private final Page mPage;
    private final String mZoomToolSceneDisplayText;

    public ZoomSceneObject(int pageNumber, MagazinePageScene scene, Page page, String zoomToolSceneDisplayText) {
        mPageNumber = pageNumber;
        mMagazineScene = scene;
        mPage = page;
        mZoomToolSceneDisplayText = zoomToolSceneDisplayText;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public MagazinePageScene getMagazineScene() {
        return mMagazineScene;
    }

    public Page getPage() {
        return mPage;
    }

    public String getZoomToolSceneDisplayText() {
        return mZoomToolSceneDisplayText;
    }
}
