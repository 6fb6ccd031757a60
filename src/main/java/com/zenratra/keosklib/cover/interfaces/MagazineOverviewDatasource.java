package com.zenratra.keosklib.cover.interfaces;

import android.support.v4.app.Fragment;
import android.widget.ProgressBar;

import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.cover.AbstractDefaultViewFragment;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.grid.GridFragment;
import com.zenratra.keosklib.sidemenu.menuflipper.magazinemenu.RightMenuAbstract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Provides the data and actions a {@link MagazineOverviewInterface} works with.
 */
public interface MagazineOverviewDatasource {

    /**
     * Category selection was made
     *
     * @param position The index that was selected in the category subtree
     * @param parent The index that was selected in the category root
     */
    public void categorySelection(int parent, int position);

    /**
     * Returns the number of all items in the current category
     *
     * @return
     */
    public int getMagazineNumberInCategory();

    /**
     * Sets the category title
     */
    public void setCategoryTitle(String title);

    /**
     * Whether we are in the download category
     */
    public boolean isInDownloadCategory();

    /**
     * Returns the category entries that the implementation exposes for the category tree.
     */
    public List<CategoryItem> getCategoryItems();

    /**
     * Sets the fragment type if it was changed.
     *
     * @param fragmentType The new fragment type
     */
    public void setFragmentType(GridFragment.TypeOfFragment fragmentType);

    /**
     * User pressed the menu button
     */
    public void toggleMenu();

    /**
     * stopScroll reports whether scrolling of the grid should stop.
     */
    void onGridStateChanged(boolean stopScroll);

    /**
     * Stores the ProgressBar for the given magazine
     *
     * @param magId The magazine Id
     * @param progressBar The ProgressBar showing the download progress
     */
    public void setMagazineProgressBarMap(String magId, ProgressBar progressBar);

    /**
     * @return A dictionary for MagID and the ProgressBar
     */
    public HashMap<String, ProgressBar> getMagazineProgressBarMap();

    void onShowGroupPressed(String groupId);

    void onZoomToolClicked();

    void onDownloadButtonPressed(CoverItem coverItem);

    void onMagazineProductRequested(CoverItem coverItem);

    void onArticleIndexRequest(CoverItem coverItem);

    void onUnloadButtonPressed(CoverItem coverItem);

    /**
     * buyMagazineFrom names the view the purchase started from; the archive list rows always pass
     * ARCHIVE.
     */
    void onBuyButtonPressed(CoverItem coverItem, RightMenuAbstract.PurchaseSourceView buyMagazineFrom);

    void onItemSelectionChanged(int selection);

    void onStartTextOnlyActivity();

    void hideMenuToggleButton();

    void showMenuToggleButton();

    /**
     * The archive list calls this when a row is clicked, passing the cover item at the clicked
     * position.
     */
    void onReadMagazineRequest(CoverItem currentCoverItem);

    /**
     * smarticlePageNumber is passed as a String, not as a number.
     */
    void onReadSmarticleRequest(CoverItem currentCoverItem, String smarticlePageNumber);

    CoverItemList createCoverItemList(GridFragment.TypeOfFragment fragmentType);

    void onStopButtonPressed(CoverItem coverItem);

    void onSearchRequest(String searchTerm);

    void returnFromSearch(boolean onlyMagazines);

    void setDefaultViewFragment(AbstractDefaultViewFragment newFragment);

    void replaceFragments(Fragment newFragment, boolean isGrid);

    CategoryItem getCurrentCategory();

    void refreshCategoryTree();

    void popRemainingFragments();

    boolean isInSearchResults();

    /**
     * The archive list adapter calls this after every row it binds. It passes the same list
     * instance each time and keeps changing that instance afterwards, so an implementation that
     * keeps the reference sees later changes.
     */
    void setVisibleMagazines(List<String> visibleMagazines);

    void runPendingDownloads();

    void setStartActivityFromArchive(boolean b);

    /**
     * Returns the IDs most recently set through setVisibleMagazines.
     */
    List<String> getVisibleMagazines();

    void hideDefaultViewSpinner();

    void showDefaultViewSpinner();

    /**
     * Returns the current page of a reading activity
     *
     * @return
     */
    int getCurrentPage();

    /**
     * Returns the IDs of magazines whose download is currently running.
     */
    ArrayList<String> getDownloadInProgressList();
}
