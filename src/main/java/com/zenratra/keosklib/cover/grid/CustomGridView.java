/*
 * A GridView that lets the user drill down through categories, groups and magazine covers by
 * stacking grids in a parent FrameLayout. A click on an item either opens the next level in a new
 * grid (filled from local data or from a server call), shows read/details buttons on tablets, or
 * passes a cover to the GridListener for reading. A newly opened grid's items first jump to the
 * clicked cell and then fly out to their places; on back the grid's items fly back into the cell
 * of the grid below, which is shown again before this grid is removed. Once the parent holds
 * MAX_GRIDS_IN_MEMORY grids, the bottom one is dropped and recorded in static lists that every
 * instance shares, and it is rebuilt from those lists on the way back. On phones, scrolling snaps
 * to item positions using 100 scroll-offset units per item.
 */
package com.zenratra.keosklib.cover.grid;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.category.CategoryItem;
import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.database.interfaces.MagazineCoverAttributesInterface;
import com.zenratra.keosklib.serverapi.AbstractGenericAPICall;
import com.zenratra.keosklib.serverapi.auth.Authentificator;
import com.zenratra.keosklib.serverapi.overview.CategoryTopTitleDownloadApiCall;
import com.zenratra.keosklib.serverapi.overview.CategoryTopTitleDownloadApiCall.CategoryTitleResponse;
import com.zenratra.keosklib.serverapi.overview.CoverDownloadApiCall;
import com.zenratra.keosklib.serverapi.overview.CoverDownloadApiCall.CoverDownloadResponse;
import com.zenratra.keosklib.serverapi.overview.GroupCoverDownloadApiCall;
import com.zenratra.keosklib.serverapi.overview.GroupWithLatestIssueDownloadApiCall.GroupWithLatestIssueResponse;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.util.CustomFonts;
import com.zenratra.keosklib.util.Dimensions;
import com.zenratra.keosklib.util.Util;

import database.MagazineCoverAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Expects to sit in a FrameLayout with the other grids of the stack, and expects its item views to
 * be CustomGridItemView layouts that contain the read/details button container.
 */
public class CustomGridView extends GridView {

    /**
     * Tells a cover download what to do with its result: READ opens the first cover, DETAILS
     * passes the list to the listener, NONE fills the next grid.
     */
    public static enum GridButtonAction {

        READ, DETAILS, NONE
    }

    /**
     * Keys into mAuthRetry, one per request type, so that top-title and cover re-sends are counted
     * separately.
     */
    private static final String AUTH_RETRY_TOPTITLES_DOWNLOAD_TAG             = "topTitles";
    private static final String AUTH_RETRY_SUBCATEGORY_DOWNLOAD_TAG           = "subCategory";
    private static final int GRID_HORIZONTAL_SPACING = 10;
    /**
     * The comparison in the code is strictly greater than, so 25 magazines qualify for stacks and
     * 24 do not.
     */
    private static final int MIN_MAGAZINES_FOR_STACKS = 24; // The minimum number of magazines a category should have in order to be displayed as stacks
    /**
     * When a category click arrives and the parent already holds exactly this many grids, the
     * bottom grid is removed before the new one is added.
     */
    private static final int MAX_GRIDS_IN_MEMORY = 4; // The maximum gridViews that are allowed to be viewed at the same time
    /**
     * Duration in milliseconds of both the enter and the exit animation of each item.
     */
    private static final int ANIMATION_DURATION = 300;

    /**
     * Receives titles, read and details requests and menu toggles. Most calls check it for null;
     * the single-tap handler does not.
     */
    private GridListener mGridListener;
    // the variable currentButtonView holds the current button layout that is displayed,
    // it is used to hide the current button layout if other grid item is clicked
    private CustomGridItemView mCurrentButtonView;
    /**
     * True while an item animation is running. Back presses, new animations and normal touch
     * handling are all skipped while it is set.
     */
    private boolean mIsAnimationStarted;
    //list of all covers that belong to the curent grid view
    private CoverItemList mCoverItemList;
    /**
     * The data sources of this grid. Which of them is non-null decides the branch a click takes in
     * performGridItemClick.
     */
    private List<CategoryTitleResponse> mCategoryTitleResponse;
    private List<CoverItemList> mGroupedCoverItems;
    private List<GroupWithLatestIssueResponse> mGroupWithLatestIssue;
    private CategoryItem mCategoryItem;
    /**
     * The four static recycling fields are shared by every grid in the process and reset by
     * init(). The three lists run in parallel: one entry is appended to each when a grid is
     * dropped, and the last entry is removed from each when it is rebuilt. sRecicledViewes counts
     * those entries.
     */
    private static List<Rect>                     sRecicledRect;
    private static long sRecicledViewes;
    private static List<Integer> sRecicledPosition;
    private static List<CustomGridView> sRecicledGrids;
    /**
     * Kept so that setPreviousTitle can republish it when this grid becomes visible again.
     */
    private String                                mTitle;
    /**
     * When true, the enter and exit animations also tilt the second and third visible items.
     */
    private boolean                               mShouldRotate = true;

    /**
     * Hit rect of the clicked item in the grid below. It is the point the items animate out from
     * and back into.
     */
    private Rect mClickedViewRect;
    /**
     * Grid that shows the next level. It is created on the first click and then reconfigured and
     * reused for later clicks.
     */
    private CustomGridView mNextView;
    /**
     * Counts the items whose exit animation has ended, so the grid is removed only after the last
     * one.
     */
    private int mExitAnimationCounter;
    /**
     * Position of the item in the grid below that opened this grid; -1 until set.
     */
    private int mPreviousPosition = -1;
    /**
     * Re-send counters per request tag. A counter is reset to 0 whenever its request finishes or
     * aborts.
     */
    private HashMap<String, Integer>              mAuthRetry;
    /**
     * The listeners are kept in fields so that a re-send can register the same listener object on
     * the new call.
     */
    private AbstractGenericAPICall.GenericApiCallListener<List<CategoryTitleResponse>> mCategoryListener;
    private AbstractGenericAPICall.GenericApiCallListener<CoverDownloadResponse> mCoverListener;
    /**
     * Only OFFLINE is checked, in setDataForGrid.
     */
    private com.zenratra.keosklib.cover.grid.GridFragment.TypeOfFragment mTypeOfFragment = GridFragment.TypeOfFragment.NONE;

    /**
     * The gesture detector and the two flags below drive the snap-to-item scrolling on phones.
     */
    private GestureDetector mGestureDetector;
    private boolean                               mHasMoved;
    private boolean                               mIsInFling;

    /**
     * Tablets get auto-fit columns of a fixed width; phones get a single column. The transparent
     * selector hides the default press highlight. Every click is routed through
     * performGridItemClick.
     */
    public CustomGridView(Context context) {
        super(context);
        setBackgroundColor(getResources().getColor(
                R.color.background_color_general));
        mAuthRetry = new HashMap<>();
        OnItemClickListener itemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                performGridItemClick(view, position, id);
            }
        };
        setOnItemClickListener(itemClickListener);
        setVerticalScrollBarEnabled(true);
        if (Dimensions.isTablet(getResources())) {
            setColumnWidth(Util.convertDpToPx(getContext(), Dimensions.GRID_ITEM_VIEW_WIDTH));
            setNumColumns(GridView.AUTO_FIT);
        } else {
            setNumColumns(1);
        }
        setGravity(Gravity.CENTER_HORIZONTAL);
        setHorizontalSpacing(GRID_HORIZONTAL_SPACING);
        setSelector(new ColorDrawable(getResources().getColor(
                R.color.transparent)));
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    /**
     * Same setup as the single-argument constructor.
     */
    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(
                R.color.background_color_general));
        mAuthRetry = new HashMap<>();
        OnItemClickListener itemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
               performGridItemClick(view, position, id);
            }
        };
        setOnItemClickListener(itemClickListener);
        setVerticalScrollBarEnabled(true);
        if (Dimensions.isTablet(getResources())) {
            setColumnWidth(Util.convertDpToPx(getContext(), Dimensions.GRID_ITEM_VIEW_WIDTH));
            setNumColumns(GridView.AUTO_FIT);
        } else {
            setNumColumns(1);
        }
        setGravity(Gravity.CENTER_HORIZONTAL);
        setHorizontalSpacing(GRID_HORIZONTAL_SPACING);
        setSelector(new ColorDrawable(getResources().getColor(
                R.color.transparent)));
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    /**
     * Same setup as the single-argument constructor.
     */
    public CustomGridView(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(getResources().getColor(
                R.color.background_color_general));
        mAuthRetry = new HashMap<>();
        OnItemClickListener itemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                performGridItemClick(view, position, id);
            }
        };
        setOnItemClickListener(itemClickListener);
        setVerticalScrollBarEnabled(true);
        if (Dimensions.isTablet(getResources())) {
            setColumnWidth(Util.convertDpToPx(getContext(), Dimensions.GRID_ITEM_VIEW_WIDTH));
            setNumColumns(GridView.AUTO_FIT);
        } else {
            setNumColumns(1);
        }
        setGravity(Gravity.CENTER_HORIZONTAL);
        setHorizontalSpacing(GRID_HORIZONTAL_SPACING);
        setSelector(new ColorDrawable(getResources().getColor(
                R.color.transparent)));
        mGestureDetector = new GestureDetector(getContext(), new GestureListener());
    }

    /**
     * Resets the static recycling state shared by all grids. It must run before a fourth grid is
     * stacked, because performGridItemClick appends to these lists at that point.
     */
    public void init() {
        sRecicledViewes = 0;
        sRecicledRect = new ArrayList<>();
        sRecicledPosition = new ArrayList<>();
        sRecicledGrids = new ArrayList<>();
        this.setVisibility(View.VISIBLE);
    }

    /**
     * Receive references to all the data that are used to create that view.
     * @param categoryTitleResponse - top titles response from the server
     * @param groupWithLatestIssue - topcategory response from the server
     * @param categoryItem - the tree structure with all categories and subcategories
     * @param groupedCoverItems - magazine covers grouped by their group titles
     * @param coverItemList - all magazine coves for the particular grid
     */
    public void setDataForGrid(List<CategoryTitleResponse> categoryTitleResponse,
                               List<GroupWithLatestIssueResponse> groupWithLatestIssue,
                               CategoryItem categoryItem, List<CoverItemList> groupedCoverItems,
                               CoverItemList coverItemList) {
        // Only references are stored. Later changes to these lists are seen by the grid and by any
        // grid rebuilt from it.
        mCategoryItem = categoryItem;
        mGroupedCoverItems = groupedCoverItems;
        mGroupWithLatestIssue = groupWithLatestIssue;
        mCategoryTitleResponse = categoryTitleResponse;
        mCoverItemList = coverItemList;

        // The toast appears only when an offline fragment receives an empty cover list.
        // mTypeOfFragment must therefore be set before this call.
        if (coverItemList != null) {
            if (coverItemList.getCoverItems().size() == 0 && mTypeOfFragment == GridFragment.TypeOfFragment.OFFLINE) {
                Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.read_offline_toast_message), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    public void setClickedRect(Rect rect) {
        // Copies the rect, so later changes to the caller's Rect do not move the animation target.
        mClickedViewRect = new Rect(rect);
    }

    public void setClickedPosition(int position) {
        mPreviousPosition = position;
    }

    public int getPreviousPosition() {
        return mPreviousPosition;
    }

    public void setGridListener(GridListener gridListener) {
        mGridListener = gridListener;
    }

    public Rect getClickedRect() {
        return mClickedViewRect;
    }

    public void setShouldRotate(boolean shouldRotate) {
        mShouldRotate = shouldRotate;
    }

    public void setTitle(String title) {
        // Stores the title for a later restore and publishes it to the listener right away, if one
        // is set.
        mTitle = title;
        if (mGridListener != null) {
            mGridListener.setTitle(title);
        }
    }

    /**
     * Called on the grid below when the grid above it finishes exiting. A grid that never got a
     * title publishes an empty string.
     */
    public void setPreviousTitle() {
        if (mTitle != null) {
            if (mGridListener != null) {
                mGridListener.setTitle(mTitle);
            }
        } else {
            if (mGridListener != null) {
                mGridListener.setTitle("");
            }
        }
    }

    /**
     * If back button is pressed, the animation to previous state is trigger, if this is not the
     * top states (the initial one), the views to be deleted.
     */
    public void onBackPresed() {
        // Back presses that arrive during an animation are ignored completely, including the
        // tracking event.
        if (!mIsAnimationStarted) {
            // Hides any visible read/details buttons without animation, so they are not carried
            // into the exit animation.
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (view instanceof CustomGridItemView) {
                    ((CustomGridItemView) view).hideButtonsIfVisible(false);
                }
            }

            // When the stack is full and a dropped grid exists, that grid is rebuilt and inserted
            // at the bottom. For example, with 4 grids, back on the top one gives 5 children until
            // the exit animation removes it, leaving 4.
            if (((FrameLayout) getParent()).getChildCount() == MAX_GRIDS_IN_MEMORY && sRecicledViewes > 0) {
                createNewGrid(null, true);
                // Pops the entries that were just used, in the same order they were pushed, so the
                // next back press uses the grid dropped before this one.
                sRecicledRect.remove(sRecicledRect.size() - 1);
                sRecicledPosition.remove(sRecicledPosition.size() - 1);
                sRecicledGrids.remove(sRecicledGrids.size() - 1);
                sRecicledViewes--;
            }

            // Recompute the clicked cell rect before running the exit animation
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // On tablets the target cell is rebuilt from the saved position, because the
                    // grid below may have scrolled since the click. Example: position 7, 3
                    // columns, 200x300 cells: row 7/3 = 2 (integer division, so ceil changes
                    // nothing), column 1, left = 210, top = 600 minus the scroll of the grid
                    // below.
                    if (Dimensions.isTablet(getResources()) && mPreviousPosition >= 0 && getChildCount() > 0) {
                        // The cell size is measured from this grid's first visible item.
                        int cellWidth = getCellWidthAndHeight()[0];
                        int cellHeight = getCellWidthAndHeight()[1];
                        int nrOfColumsOnRow = getNumberOfColumns();
                        int rowPosition = (int) Math.ceil(mPreviousPosition / nrOfColumsOnRow);
                        int positionInRow = mPreviousPosition - (rowPosition * nrOfColumsOnRow);
                        int left = (positionInRow * cellWidth) + 10;
                        int offset = 0;
                        FrameLayout parent = (FrameLayout) getParent();
                        // The offset is taken from the grid directly below in the parent, which is
                        // the one this grid returns to.
                        int gridIndex = parent.indexOfChild(CustomGridView.this);
                        if (gridIndex > 0) {
                            CustomGridView prevGrid = (CustomGridView) parent.getChildAt(gridIndex - 1);
                            offset = prevGrid.getGridScrollY();
                        }
                        int top = (rowPosition * cellHeight) - offset;
                        mClickedViewRect.left = left;
                        mClickedViewRect.right = left + cellWidth;
                        mClickedViewRect.top = top;
                        mClickedViewRect.bottom = top + cellHeight;
                    }
                    // Runs on every platform; phones keep the rect stored at click time.
                    exitAnimation();
                }
            }, 10);
            // Tracked as soon as the exit is scheduled, not when it ends.
            TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_COVER_STACK_CLOSE, null, 0);
        }
    }

    //get scrol y position of the grid in pixels
    public int getGridScrollY() {
        // Returns the pixel scroll as the height of the rows above the first visible item minus
        // that item's top. Example: first visible 6, 3 columns, cells 300 high, first child top
        // -50: 600 + 50 = 650.
        int firstVisiblePos = getFirstVisiblePosition();
        int yOffset = 0;
        View view = getChildAt(0);
        if (view != null) {
            yOffset = view.getTop();
        }
        return positionBasedYOffset(firstVisiblePos) - yOffset;
    }

    /**
     * Turns an adapter position into the pixel height of the rows above it, counting a partly
     * filled row as full. Example: 3 columns, height 300: position 6 gives 600 and position 7
     * gives 900.
     */
    private int positionBasedYOffset(int position) {
        int nrOfColumsOnRow = getNumberOfColumns();
        int cellHeight = getCellWidthAndHeight()[1];
        int row = position / nrOfColumsOnRow;
        int col = position - row * nrOfColumsOnRow;
        if (col > 0) {
            row++;
        }
        return (row * cellHeight);
    }

    /**
     * Uses the hit rect of the first visible item as the cell size, and returns {0, 0} when the
     * grid has no children.
     */
    public int[] getCellWidthAndHeight() {
        int[] cellWidthAndHeight;
        if (getChildAt(0) == null) {
            cellWidthAndHeight = new int[]{0, 0};
        } else {
            final Rect r = new Rect();
            getChildAt(0).getHitRect(r);
            int cellWidth = r.right - r.left;
            int cellHeight = r.bottom - r.top;
            cellWidthAndHeight = new int[]{cellWidth, cellHeight};
        }
        return cellWidthAndHeight;
    }

    //get the number of columns on the current grid
    public int getNumberOfColumns() {
        // Integer division, so any leftover width is dropped. For example, a width of 1280 with
        // 300-pixel cells gives 4 columns.
        int nrOfColumsOnRow = Util.getScreenWidth(getContext(), true) / getCellWidthAndHeight()[0];
        return nrOfColumsOnRow;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Only delegates; the grid keeps its state across configuration changes.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Create the new grid that will be displayed in the view.
     *
     * @param clickedView - the view that has been clicked
     * @param recreateRecicledGrid - indicate if the new grid should be created from a previous one,
     *                             that was deleted with the purpose to optimize the use of system memory
     */
    private void createNewGrid(View clickedView, boolean recreateRecicledGrid) {
        // Only the new-grid path uses this rect. The rebuild path takes its rect from the saved
        // list instead.
        final Rect rect = new Rect();
        if (clickedView != null) {
            clickedView.getHitRect(rect);
        }

        // A recreated grid is rebuilt from the data of the grid that was dropped last, using the
        // same branch order as the original click. Stacks (more than MIN_MAGAZINES_FOR_STACKS
        // magazines) come first, then groups with latest issue, then grouped covers, then a flat
        // cover list.
        if (recreateRecicledGrid) {
            // Only the adapter of the dropped grid was cleared, so its data fields still hold
            // everything needed to rebuild it.
            CustomGridView recicledGrid = sRecicledGrids.get(sRecicledGrids.size() - 1);
            CustomGridView grid = new CustomGridView(getContext());
            // Layout and columns are set the same way as in the constructors, so the rebuilt grid
            // matches the one it replaces.
            LayoutParams gridParams = new android.widget.AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            grid.setLayoutParams(gridParams);
            grid.setHorizontalSpacing(GRID_HORIZONTAL_SPACING);
            if (Dimensions.isTablet(getResources())) {
                grid.setNumColumns(AUTO_FIT);
                grid.setColumnWidth(Util.convertDpToPx(getContext(), Dimensions.GRID_ITEM_VIEW_WIDTH));
            } else {
                grid.setNumColumns(1);
            }
            grid.setGravity(Gravity.CENTER_HORIZONTAL);
            grid.setGridListener(mGridListener);
            if (recicledGrid.mCategoryItem.getMagazineCount() > MIN_MAGAZINES_FOR_STACKS) {
                grid.setDataForGrid(recicledGrid.mCategoryTitleResponse, null, recicledGrid.mCategoryItem, recicledGrid.mGroupedCoverItems, null);
                CustomGridAdapter adapter = new CustomGridAdapter(getContext(), recicledGrid.mCategoryItem,
                        recicledGrid.mCategoryTitleResponse, null, null, null, null);
                grid.setAdapter(adapter);
            } else {
                if (recicledGrid.mGroupWithLatestIssue != null) {
                    grid.setDataForGrid(null, recicledGrid.mGroupWithLatestIssue, null, null, null);
                    CustomGridAdapter adapter = new CustomGridAdapter(getContext(), null, null,
                            recicledGrid.mGroupWithLatestIssue, null, null, null);
                    grid.setAdapter(adapter);
                } else if (recicledGrid.mGroupedCoverItems != null) {
                    grid.setDataForGrid(null, null, null, recicledGrid.mGroupedCoverItems, recicledGrid.mCoverItemList);
                    CustomGridAdapter adapter = new CustomGridAdapter(getContext(), null, null, null,
                            recicledGrid.mGroupedCoverItems, recicledGrid.mCoverItemList, null);
                    grid.setAdapter(adapter);
                } else if (recicledGrid.mCoverItemList != null) {
                    grid.setDataForGrid(null, null, null, null, recicledGrid.mCoverItemList);
                    CustomGridAdapter adapter = new CustomGridAdapter(getContext(), null, null, null,
                            null, recicledGrid.mCoverItemList, null);
                    grid.setAdapter(adapter);
                }
            }
            // Stays invisible until the grid above it exits, which makes the child at index - 1
            // visible.
            grid.setVisibility(View.INVISIBLE);
            Rect recicledRect = sRecicledRect.get(sRecicledRect.size() - 1);
            // Applies the last saved position and click rect, so this grid's own exit animation
            // and tablet rect recompute have a target.
            grid.setClickedPosition(sRecicledPosition.get(sRecicledPosition.size() - 1));
            grid.setClickedRect(recicledRect);
            ((FrameLayout) getParent()).addView(grid, 0);
        } else {
            // The same mNextView object is reused. When it is removed after its exit animation, a
            // later click adds it to the parent again.
            if (mNextView == null) {
                mNextView = new CustomGridView(getContext());
            }
            LayoutParams gridParams = new android.widget.AbsListView.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mNextView.setLayoutParams(gridParams);
            mNextView.setHorizontalSpacing(GRID_HORIZONTAL_SPACING);
            if (Dimensions.isTablet(getResources())) {
                mNextView.setNumColumns(AUTO_FIT);
                mNextView.setColumnWidth(Util.convertDpToPx(getContext(), Dimensions.GRID_ITEM_VIEW_WIDTH));
            } else {
                mNextView.setNumColumns(1);
            }
            mNextView.setGravity(Gravity.CENTER_HORIZONTAL);
            mNextView.setGridListener(mGridListener);
            // The clicked item becomes the point from which the next grid's items will fly out.
            mNextView.setClickedRect(rect);
            // Kept invisible until its data arrives and its posted runnable starts the animation.
            mNextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * If the data needed to display the grid view are not available - send a server request and
     * populate the subcategory item with the top titles.
     * @param position - the position of the item clicked
     * @param clickedView - the category clicked
     */

    private void getTopTitles(final int position, final View clickedView) {
        // Acts only when the subcategory holds more than MIN_MAGAZINES_FOR_STACKS magazines, and
        // otherwise does nothing. The only caller checks the same condition first.
        if (mCategoryItem.findCategory(mCategoryTitleResponse.get(position).getSubcategory().getCategoryId()).getMagazineCount() > MIN_MAGAZINES_FOR_STACKS) {
            Util.startLoadingAnimation(getContext());
            mCategoryListener = new AbstractGenericAPICall.GenericApiCallListener<List<CategoryTitleResponse>>() {
                private boolean callSentAgain;

                @Override
                public void onCallFinished(String urlString, List<CategoryTitleResponse> response, int statusCode) {
                    mAuthRetry.put(AUTH_RETRY_TOPTITLES_DOWNLOAD_TAG, 0);
                    mNextView.setDataForGrid(response, null, mCategoryItem, null, null);
                    mNextView.setVisibility(View.INVISIBLE);
                    // The drawables of the clicked item's ImageViews go to the adapter together
                    // with the top titles.
                    CustomGridAdapter adapter = new CustomGridAdapter(getContext(), mCategoryItem, response, null, null, null, getImagesFromView(clickedView));
                    mNextView.setAdapter(adapter);
                    // A reused mNextView may still be attached, and adding a view that already has
                    // a parent throws, so it is added only when detached.
                    if (mNextView.getParent() == null) {
                        ((FrameLayout) CustomGridView.this.getParent()).addView(mNextView);
                    }
                    // startAnimation only moves items that already exist, so it is posted to run
                    // after the new adapter has had a chance to lay them out. Only then is this
                    // grid hidden and the new one shown.
                    mNextView.post(new Runnable() {
                        @Override
                        public void run() {
                            Util.stopLoadingAnimation();
                            setVisibility(View.INVISIBLE);
                            mNextView.startAnimation();
                            mNextView.setVisibility(View.VISIBLE);
                        }
                    });
                    // The title comes from the same category-tree lookup used for the magazine
                    // count.
                    CategoryItem category = mCategoryItem.findCategory(mCategoryTitleResponse.get(position).getSubcategory().getCategoryId());
                    mNextView.setTitle(category.getName());
                }

                @Override
                public void onCallAborted(String urlString, boolean cancelled, int statusCode, String errorMessage) {
                    // On failure the loader stops and a toast is shown. mNextView stays invisible,
                    // so the current grid stays in view.
                    Util.stopLoadingAnimation();
                    mAuthRetry.put(AUTH_RETRY_TOPTITLES_DOWNLOAD_TAG, 0);
                    Toast toast = Toast.makeText(getContext(), getContext().getResources().getString(R.string.internet_data_load_error), Toast.LENGTH_SHORT);
                    toast.show();
                }

                @Override
                public void onCallNeedsToBeSentAgain(String urlString) {
                    // A missing counter means this is the first re-send. Example: with a limit of
                    // 2, the first two re-send requests are sent and the third aborts.
                    int counter;
                    if (mAuthRetry.get(AUTH_RETRY_TOPTITLES_DOWNLOAD_TAG) == null) {
                        counter = 0;
                    } else {
                        counter = mAuthRetry.get(AUTH_RETRY_TOPTITLES_DOWNLOAD_TAG);
                    }
                    if (counter < Authentificator.AUTH_MAX_RETRY) {
                        counter++;
                        mAuthRetry.put(AUTH_RETRY_TOPTITLES_DOWNLOAD_TAG, counter);
                        // Each re-send builds a new call for the same subcategory id and attaches
                        // the same listener.
                        CategoryTopTitleDownloadApiCall apiCall = new CategoryTopTitleDownloadApiCall(getContext(), mCategoryTitleResponse.get(
                                position).getSubcategory().getCategoryId());
                        apiCall.setListener(mCategoryListener);
                        apiCall.executeOnThreadPool();
                    } else {
                        onCallAborted(urlString, true, 0, getContext()
                                .getString(R.string.internet_error));
                    }

                }
            };
            // The first request; re-sends are driven by onCallNeedsToBeSentAgain above.
            CategoryTopTitleDownloadApiCall apiCall = new CategoryTopTitleDownloadApiCall(getContext(),
                    mCategoryTitleResponse.get(position).getSubcategory().getCategoryId());
            apiCall.setListener(mCategoryListener);
            apiCall.executeOnThreadPool();
        }
    }

    /**
     * If the data needed to display the grid view are not available - send a server request and
     * populate the subcategory item with the respective cover items.
     * @param position - the position of the grid item clicked
     * @param groupExternalId - the external id of the grpup if the grid that it will be diplayed has any groups
     * @param clickedView - the view clicked
     * @param action - the icons were clicked or a simple grid item
     */
    private void getSubcategoryOrGroupCoverItems(
            final int position, final String groupExternalId,
            final View clickedView, final GridButtonAction action) {
        // The loader starts for every action. It is stopped at the end of onCallFinished, or in
        // onCallAborted.
        Util.startLoadingAnimation(getContext());
        // The clicked view must be a CustomGridItemView, otherwise this cast throws.
        final CustomGridItemView view = (CustomGridItemView) clickedView;
        mCoverListener = new AbstractGenericAPICall.GenericApiCallListener<CoverDownloadResponse>() {
            private boolean callSentAgain = false;

            @Override
            public void onCallFinished(String urlString,
                                       CoverDownloadResponse response, int statusCode) {
                // Success resets the re-send counter, so a later request starts again at zero.
                mAuthRetry.put(AUTH_RETRY_SUBCATEGORY_DOWNLOAD_TAG, 0);
                // A response without a list does nothing except stop the loader.
                if (response.getCoverItemList() != null) {
                    switch (action) {
                        case READ:
                            // Skipped when the clicked item is no longer visible by the time the
                            // response arrives.
                            if (view.getVisibility() == View.VISIBLE) {
                                        // Reads the first cover of the downloaded list, then hides
                                        // the item's buttons and clears the adapter's button
                                        // position (-1 means none).
                                        readMagazine(response
                                                .getCoverItemList().getCoverItems().get(0));
                                        view.hideButtonsIfVisible(false);
                                        ((CustomGridAdapter) getAdapter())
                                                .setButtonPosition(-1);

                            }
                            break;
                        case DETAILS:
                            // Details pass the whole downloaded list with index 0 to the listener.
                            if (mGridListener != null
                                    && view.getVisibility() == View.VISIBLE) {
                                        mGridListener.gridItemClicked(
                                                response.getCoverItemList(), 0);
                                        view.hideButtonsIfVisible(false);
                                        ((CustomGridAdapter) getAdapter())
                                                .setButtonPosition(-1);
                                    }
                            break;
                        case NONE:
                            // Fills the prepared next grid with the downloaded covers and reveals
                            // it the same way as the top-title path.
                            mNextView.setDataForGrid(null, null, null, null, response.getCoverItemList());
                            CustomGridAdapter adapter = new CustomGridAdapter(getContext(), null, null, null, null, response.getCoverItemList(), getImagesFromView(clickedView));
                            mNextView.setAdapter(adapter);
                            if (mNextView.getParent() == null) {
                                ((FrameLayout) CustomGridView.this.getParent()).addView(mNextView);
                            }
                            mNextView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Util.stopLoadingAnimation();
                                    setVisibility(View.INVISIBLE);
                                    mNextView.startAnimation();
                                    mNextView.setVisibility(View.VISIBLE);
                                }
                            });
                            CategoryItem category;
                            // Group grids take their title from the first cover's group title, or
                            // an empty string when the group has no covers. Category grids use the
                            // category name.
                            if (groupExternalId != null) {
                                if (response.getCoverItemList().getCoverItems().size() > 0) {
                                    mNextView.setTitle(response.getCoverItemList().getCoverItems().get(0).getGroupTitle());
                                } else {
                                    mNextView.setTitle("");
                                }
                            } else {
                                    category = mCategoryItem.findCategory(mCategoryTitleResponse.get(position).getSubcategory().getCategoryId());
                                    mNextView.setTitle(category.getName());
                            }

                            break;
                        default:
                            break;
                    }
                }
                // Also covers the READ, DETAILS and null-list cases, which have no posted
                // runnable.
                Util.stopLoadingAnimation();
            }

            @Override
            public void onCallAborted(String urlString, boolean cancelled,
                                      int statusCode, String errorMessage) {
                Util.stopLoadingAnimation();
                mAuthRetry.put(AUTH_RETRY_SUBCATEGORY_DOWNLOAD_TAG, 0);
                Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.internet_data_load_error), Toast.LENGTH_SHORT);
                toast.show();
            }

            @Override
            public void onCallNeedsToBeSentAgain(String urlString) {
                int counter;
                // Same counting as the top-title retry, but the re-sent request depends on whether
                // a group id was given.
                if (mAuthRetry.get(AUTH_RETRY_SUBCATEGORY_DOWNLOAD_TAG) == null) {
                    counter = 0;
                } else {
                    counter = mAuthRetry.get(AUTH_RETRY_SUBCATEGORY_DOWNLOAD_TAG);
                }
                if (counter < Authentificator.AUTH_MAX_RETRY) {
                    counter++;
                    mAuthRetry.put(AUTH_RETRY_SUBCATEGORY_DOWNLOAD_TAG, counter);
                    if (groupExternalId != null) {
                        GroupCoverDownloadApiCall groupDownload = new GroupCoverDownloadApiCall(getContext(), groupExternalId, 0, 0);
                        groupDownload.setListener(mCoverListener);
                        groupDownload.executeOnThreadPool();
                    } else {
                        CoverDownloadApiCall coverDownload = new CoverDownloadApiCall(getContext(), mCategoryTitleResponse.get(
                                position).getSubcategory().getCategoryId(), 0, 0);
                        coverDownload.setListener(mCoverListener);
                        coverDownload.executeOnThreadPool();
                    }
                } else {
                    onCallAborted(urlString, true, 0, getContext()
                            .getString(R.string.internet_error));
                }

            }
        };
        // With a group id the group's covers are downloaded; otherwise the covers of the clicked
        // subcategory, looked up by position in mCategoryTitleResponse.
        if (groupExternalId != null) {
            GroupCoverDownloadApiCall groupDownload = new GroupCoverDownloadApiCall(getContext(), groupExternalId, 0, 0);
            groupDownload.setListener(mCoverListener);
            groupDownload.executeOnThreadPool();
        } else {
            CoverDownloadApiCall coverDownload = new CoverDownloadApiCall(getContext(), mCategoryTitleResponse.get(position).getSubcategory().getCategoryId(), 0, 0);
            coverDownload.setListener(mCoverListener);
            coverDownload.executeOnThreadPool();
        }
    }

    /**
     * Check what type of userinterface elements have been clicked, if the are any, and what was the action
     * performed to take the respective action: create new grid, send server request to populate the categories
     * or attempt to read/open the read action.
     * @param view - the view that was clicked
     * @param position - the position clicked
     * @param id the id of the view clicked
     */
    private boolean performGridItemClick(View view, final int position, long id) {
        boolean handled;
        // Tablets act on every click. Phones act only on items whose top lies in the upper half of
        // the screen, and other clicks only scroll toward that item's snap position.
        if (Dimensions.isTablet(getResources()) || (view.getTop() <= Util.getScreenHeight(getContext(), false) / 2)) {
            FrameLayout parent = (FrameLayout) getParent();
            // The buttons are looked up inside the clicked item and given the font again on every
            // click.
            View gridItemView = view.findViewById(
                    R.id.grid_button_layout_container);
            Button detailsButton = (Button) gridItemView
                    .findViewById(R.id.grid_detailes_button);
            Button readButton = (Button) gridItemView
                    .findViewById(R.id.grid_read_button);

            detailsButton.setTypeface(CustomFonts.getCustomFont(
                    getContext(), CustomFonts.CustomFontsType.OSWALD_LIGHT_FONT));
            readButton.setTypeface(CustomFonts.getCustomFont(
                    getContext(), CustomFonts.CustomFontsType.OSWALD_LIGHT_FONT));

            final CustomGridAdapter gridAdapter = (CustomGridAdapter) getAdapter();
            final CustomGridItemView gridViewItem = (CustomGridItemView) view;
            // Branches in this order: categories (title list present), groups with their latest
            // issues, grouped covers with more than one group, then a flat cover list.
            if (mCategoryTitleResponse != null) {
                // Once MAX_GRIDS_IN_MEMORY grids are stacked, the bottom grid is removed. The
                // click rect and position of the grid at index 1 are saved because that grid's
                // exit animation needs them. The saved entries and the dropped grid are kept in
                // stack order, and onBackPresed rebuilds the dropped grid from the last entry.
                if (parent.getChildCount() == MAX_GRIDS_IN_MEMORY) {
                    Rect recicledRect = new Rect();
                    recicledRect = ((CustomGridView) parent.getChildAt(1)).getClickedRect();
                    // Position of the grid that stays at the bottom once index 0 is removed.
                    int recicledPosition = ((CustomGridView) parent.getChildAt(1)).getPreviousPosition();
                    sRecicledRect.add(recicledRect);
                    sRecicledPosition.add(recicledPosition);
                    // Only the dropped grid's data is needed again; its item views are released.
                    ((CustomGridView) parent.getChildAt(0)).setAdapter(null);
                    sRecicledGrids.add((CustomGridView) parent.getChildAt(0));
                    // Removing index 0 shifts the remaining grids down by one.
                    parent.removeViewAt(0);
                    sRecicledViewes++;
                }
                // The listeners are rebound on every click, so the buttons always act on the item
                // that was clicked last.
                readButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getSubcategoryOrGroupCoverItems(position, null, view, GridButtonAction.READ);
                    }
                });
                detailsButton.setOnClickListener(new Button.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getSubcategoryOrGroupCoverItems(position, null, view, GridButtonAction.DETAILS);
                    }
                });
                // Three cases: exactly one magazine gives read/details; more than
                // MIN_MAGAZINES_FOR_STACKS with subcategories opens a top-title grid; anything
                // else, zero included, opens a cover grid.
                CategoryItem category = mCategoryItem.findCategory(mCategoryTitleResponse.get(position).getSubcategory().getCategoryId());
                if (category.getMagazineCount() == 1) {
                    // On phones a single-magazine category is read at once, with no buttons, and
                    // returns before the tracking call.
                    if (!Dimensions.isTablet(getResources())) {
                        getSubcategoryOrGroupCoverItems(position, null, view, GridButtonAction.READ);
                        return true;
                    } else {
                        detailsButton.setVisibility(View.VISIBLE);
                        readButton.setVisibility(View.VISIBLE);
                        // Toggle: if buttons are shown anywhere, they are hidden first, then shown
                        // on this item only when it differs from the one that had them. A second
                        // click on the same item just hides them.
                        if (gridAdapter.getButtonPosition() != -1) {
                            gridAdapter.setButtonPosition(-1);
                            // setNull is false so mCurrentButtonView survives for the comparison
                            // below.
                            hideButtons(false, true);
                            if (mCurrentButtonView != gridViewItem) {
                                showButtons(gridAdapter, position, gridViewItem);
                            } else {
                                mCurrentButtonView = null;
                            }
                        } else {
                            showButtons(gridAdapter, position, gridViewItem);
                        }
                    }

                } else if (category.getMagazineCount() > MIN_MAGAZINES_FOR_STACKS && mCategoryTitleResponse.get(position).getSubcategory().hasSubCategories()) {
                    // Any open buttons are hidden and forgotten before the stack opens.
                    gridAdapter.setButtonPosition(-1);
                    hideButtons(true, false);
                    // createNewGrid must come first, because it creates mNextView the first time.
                    createNewGrid(view, false);
                    mNextView.setClickedPosition(position);
                    // Top-title stacks open without tilting; cover grids tilt the second and third
                    // items.
                    mNextView.setShouldRotate(false);
                    getTopTitles(position, view);
                } else {
                    gridAdapter.setButtonPosition(-1);
                    hideButtons(true, false);
                    createNewGrid(view, false);
                    mNextView.setClickedPosition(position);
                    mNextView.setShouldRotate(true);
                    getSubcategoryOrGroupCoverItems(position, null, view, GridButtonAction.NONE);
                }
                // Tracked for every category click that gets this far, including tablet button
                // toggles.
                TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_COVER_STACK_OPEN, null, 0);
                // Only the category branch and the phone scroll report handled; the other branches
                // fall through to false unless they returned early.
                handled = true;
            } else {
                //category title response is null, so handle groups or single covers
                if (mCategoryTitleResponse == null && mGroupWithLatestIssue != null) {
                    // A group with exactly one latest issue is read at once on phones or given
                    // buttons on tablets. Larger groups open a grid of their covers, downloaded by
                    // the group's external id.
                    if (mGroupWithLatestIssue.get(position).getLatest_issues().size() == 1) {
                        if (!Dimensions.isTablet(getResources())) {
                            getSubcategoryOrGroupCoverItems(position,
                                    mGroupWithLatestIssue.get(position)
                                            .getGroup().getExternal_id(), view, GridButtonAction.READ);
                            return true;
                        } else {
                            readButton.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getSubcategoryOrGroupCoverItems(position, mGroupWithLatestIssue.get(position)
                                            .getGroup().getExternal_id(), view, GridButtonAction.READ);
                                }
                            });
                            detailsButton.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getSubcategoryOrGroupCoverItems(position, mGroupWithLatestIssue.get(position)
                                            .getGroup().getExternal_id(), view, GridButtonAction.DETAILS);
                                }
                            });
                            detailsButton.setVisibility(View.VISIBLE);
                            readButton.setVisibility(View.VISIBLE);
                            if (gridAdapter.getButtonPosition() != -1) {
                                gridAdapter.setButtonPosition(-1);
                                hideButtons(false, true);
                                if (mCurrentButtonView != gridViewItem) {
                                    showButtons(gridAdapter, position, gridViewItem);
                                } else {
                                    mCurrentButtonView = null;
                                }
                            } else {
                                showButtons(gridAdapter, position, gridViewItem);
                            }
                        }
                    } else {
                        gridAdapter.setButtonPosition(-1);
                        hideButtons(true, false);
                        createNewGrid(view, false);
                        mNextView.setClickedPosition(position);
                        mNextView.setShouldRotate(true);
                        getSubcategoryOrGroupCoverItems(position, mGroupWithLatestIssue.get(position)
                                .getGroup().getExternal_id(), view, GridButtonAction.NONE);
                    }
                } else if (mCategoryTitleResponse == null && mGroupedCoverItems != null && mGroupedCoverItems.size() > 1) {
                    // A one-cover group is served from local data without a server call.
                    if (mGroupedCoverItems.get(position).getCoverItems().size() == 1) {
                        final CoverItem coverItem = mGroupedCoverItems.get(position).getCoverItems().get(0);
                        // Wraps the group's covers in their own list, so the details view receives
                        // index 0 of just this group.
                        final CoverItemList coverItemList = new CoverItemList(mGroupedCoverItems.get(position).getCoverItems());
                        if (!Dimensions.isTablet(getResources())) {
                            readMagazine(coverItem);
                            return true;
                        } else {
                            readButton.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    readMagazine(coverItem);
                                    gridViewItem.hideButtonsIfVisible(false);
                                    gridAdapter.setButtonPosition(-1);
                                }
                            });
                            detailsButton.setOnClickListener(new Button.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mGridListener != null) {
                                        if (view.getVisibility() == View.VISIBLE) {
                                            mGridListener.gridItemClicked(coverItemList, 0);
                                            gridViewItem.hideButtonsIfVisible(false);
                                            gridAdapter.setButtonPosition(-1);
                                        }
                                    }
                                }
                            });
                            detailsButton.setVisibility(View.VISIBLE);
                            readButton.setVisibility(View.VISIBLE);
                            if (gridAdapter.getButtonPosition() != -1) {
                                gridAdapter.setButtonPosition(-1);
                                hideButtons(false, true);
                                if (mCurrentButtonView != gridViewItem) {
                                    showButtons(gridAdapter, position, gridViewItem);
                                } else {
                                    mCurrentButtonView = null;
                                }
                            } else {
                                showButtons(gridAdapter, position, gridViewItem);
                            }
                        }
                    } else {
                        // A group with several covers fills the next grid straight from local
                        // data, with no download.
                        gridAdapter.setButtonPosition(-1);
                        hideButtons(true, false);
                        createNewGrid(view, false);
                        mNextView.setShouldRotate(true);
                        mNextView.setClickedPosition(position);
                        mNextView.setDataForGrid(null, null, null, null, mGroupedCoverItems.get(position));
                        final CoverItem coverItem = mGroupedCoverItems.get(position).getCoverItems().get(0);
                        if (coverItem != null) {
                            mNextView.setTitle(coverItem.getGroupTitle());
                        }
                        mNextView.setVisibility(View.INVISIBLE);
                        CustomGridAdapter adapter = new CustomGridAdapter(getContext(), null, null, null, null, mGroupedCoverItems.get(position), getImagesFromView(view));
                        mNextView.setAdapter(adapter);
                        if (mNextView.getParent() == null) {
                            parent.addView(mNextView);
                        }
                        mNextView.post(new Runnable() {
                            @Override
                            public void run() {
                                Util.stopLoadingAnimation();
                                setVisibility(View.INVISIBLE);
                                mNextView.startAnimation();
                                mNextView.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_COVER_STACK_OPEN, null, 0);
                } else if (mCoverItemList != null) {
                    if (Dimensions.isTablet(getResources())) {
                        detailsButton.setVisibility(View.VISIBLE);
                        readButton.setVisibility(View.VISIBLE);
                        detailsButton.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Acts only while the item's button container is visible.
                                if (mGridListener != null && gridItemView.getVisibility() == View.VISIBLE) {
                                    mGridListener.gridItemClicked(mCoverItemList, position);
                                    gridViewItem.hideButtonsIfVisible(false);
                                    gridAdapter.setButtonPosition(-1);
                                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_COVER_DETAILS, null, 0);
                                }
                            }
                        });
                        readButton.setOnClickListener(new Button.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (gridItemView.getVisibility() == View.VISIBLE) {
                                    readMagazine(position);
                                    gridViewItem.hideButtonsIfVisible(false);
                                    gridAdapter.setButtonPosition(-1);
                                    TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_COVER_READ, null, 0);
                                }
                            }
                        });
                        // Scrolls the item fully into view first. Example: a top of -40 gives
                        // smoothScrollBy(-40, 300).
                        if (view.getTop() < 0) {
                            this.smoothScrollBy(view.getTop(), 300);
                        } else if (view.getBottom() > getBottom()) {
                            this.smoothScrollBy(view.getBottom() - getBottom(), 300);
                        }

                        // Here the buttons are shown through the adapter redraw instead of
                        // showButtons, so mCurrentButtonView is not changed.
                        gridAdapter.setButtonPosition(position);
                        gridAdapter.notifyDataSetChanged();
                        return true;
                    } else {
                        readMagazine(position);
                        TrackingManager.getInstance().trackEvent(TrackingManager.TrackingEventType.PAGE_HOME_COVER_READ, null, 0);
                    }
                }
                handled = false;
            }
        } else {
            // Scrolls a lower-half item toward its snap offset instead of opening it.
            this.smoothScrollBy(calculatePhoneStackOffset(position), 300);
            handled = true;
        }
        return handled;
    }

    private void showButtons(CustomGridAdapter gridAdapter, int position, CustomGridItemView gridItemView) {
        // The adapter position is recorded so the redrawn item keeps its buttons. The view is
        // remembered so the next click can hide them or toggle them.
        gridAdapter.setButtonPosition(position);
        gridItemView.getButtonLayoutContainer().setVisibility(View.VISIBLE);
        gridItemView.startButtonAnimation();
        mCurrentButtonView = gridItemView;
    }

    /**
     * setNull decides whether the current button view is forgotten: true when navigating away,
     * false when the toggle logic still needs it.
     */
    private void hideButtons(boolean setNull, boolean animate) {
        if (mCurrentButtonView != null) {
            mCurrentButtonView.hideButtonsIfVisible(animate);
            mCurrentButtonView.getButtonLayoutContainer().setVisibility(View.GONE);
            if (setNull) {
                mCurrentButtonView = null;
            }
        }
    }

    /*
   * Pass the cover at the given position to the listener for reading.
   */
    private void readMagazine(int position) {
            // Does nothing without a listener, not even the database lookup.
            if (mGridListener != null) {
                // Takes the cover at the clicked position in the flat list, then copies the
                // external id from the first magazine attributes row found for its magazine id.
                // With no row, the exception is caught and the id stays as it was.
                CoverItem coverItem = mCoverItemList.getCoverItems().get(position);
                MagazineCoverAttributesInterface mMagazineCoverAttributes = DatabaseManager.getInstance().getDAOFactory().getMagazineCoverAttributesDAO(getContext());
                List<MagazineCoverAttributes> list = mMagazineCoverAttributes.select(coverItem.getMagId());
                try {
                    coverItem.setMagazineExternalId(list.get(0).getMagExtID());
                } catch (Exception e) {
                }
                mGridListener.gridReadButtonClicked(coverItem);
            }
    }

    /*
    * Pass the given cover to the listener for reading.
    */
    private void readMagazine(CoverItem coverItem) {
        // Same lookup as the position-based overload, for a cover that is already at hand.
        if (mGridListener != null) {
            MagazineCoverAttributesInterface mMagazineCoverAttributes = DatabaseManager.getInstance().getDAOFactory().getMagazineCoverAttributesDAO(getContext());
            List<MagazineCoverAttributes> list = mMagazineCoverAttributes.select(coverItem.getMagId());
            try {
                coverItem.setMagazineExternalId(list.get(0).getMagExtID());
            } catch (Exception e) {
            }
            mGridListener.gridReadButtonClicked(coverItem);
        }
    }

    private void startAnimation() {
        // Does nothing until a click rect has been set, which createNewGrid does before any data
        // arrives.
        if (mClickedViewRect != null) {
            firstAnim(mClickedViewRect);
        }
    }

    private List<Drawable> getImagesFromView(View view) {
        // The view must be a RelativeLayout. Drawables of its direct ImageView children are
        // collected from the last child to the first.
        RelativeLayout layout = (RelativeLayout) view;
        List<Drawable> list = new ArrayList<Drawable>();
        for (int i = layout.getChildCount(); i >= 0; i--) {
            if (layout.getChildAt(i) instanceof ImageView) {
                list.add(((ImageView) layout.getChildAt(i)).getDrawable());
            }
        }
        return list;
    }

    /**
     * Each item translates from the clicked rect's top-left corner to its own place. Example: an
     * item at (400, 600) with a rect at (10, 300) starts 390 left and 300 up and ends at 0. When
     * tilting is on, the second visible item starts at -10 degrees and the third at +10, about
     * their own centres.
     */
    private void enterAnimation(Rect outRect) {
        if (!mIsAnimationStarted) {
            int offsetX = outRect.left;
            int offsetY = outRect.top;

            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                Rect viewOutRect = new Rect();
                view.getHitRect(viewOutRect);
                AnimationSet animationSet = new AnimationSet(true);
                Animation translateAnimation = new TranslateAnimation(
                        -viewOutRect.left + offsetX, 0, -viewOutRect.top
                            + offsetY, 0);
                if (mShouldRotate) {
                    float pivotX = (viewOutRect.right - viewOutRect.left) / 2;
                    float pivotY = (viewOutRect.bottom - viewOutRect.top) / 2;
                    RotateAnimation rotateAnimation = null;
                    if (i == 1) {
                        rotateAnimation = new RotateAnimation(-10, 0, pivotX,
                                pivotY);
                    } else if (i == 2) {
                        rotateAnimation = new RotateAnimation(10, 0, pivotX,
                                pivotY);
                    }
                    if (rotateAnimation != null) {
                        animationSet.addAnimation(rotateAnimation);
                    }
                }
                animationSet.addAnimation(translateAnimation);
                animationSet.setDuration(ANIMATION_DURATION);
                // The shared listener sets mIsAnimationStarted at each start and clears it at each
                // end.
                animationSet.setAnimationListener(mAnimationListener);
                view.startAnimation(animationSet);
            }
        }
    }

    private void exitAnimation() {
        if (!mIsAnimationStarted) {
            // Needs mClickedViewRect. On back it comes from setClickedRect or from the tablet
            // recompute.
            int offsetX = mClickedViewRect.left;
            int offsetY = mClickedViewRect.top;
            mExitAnimationCounter = 0;
            // The reverse of the enter animation: each item moves from its place to the rect's
            // corner and stays there (fill after), untilting when tilting is on.
            for (int i = getChildCount() - 1; i >= 0; i--) {
                CustomGridItemView view = (CustomGridItemView) getChildAt(i);
                Rect viewOutRect = new Rect();
                view.getHitRect(viewOutRect);
                AnimationSet animationSet = new AnimationSet(true);
                Animation translateAnimation = new TranslateAnimation(0,
                        -viewOutRect.left + offsetX, 0, -viewOutRect.top
                            + offsetY);
                if (mShouldRotate) {
                    float pivotX = (viewOutRect.right - viewOutRect.left) / 2;
                    float pivotY = (viewOutRect.bottom - viewOutRect.top) / 2;
                    RotateAnimation rotateAnimation = null;
                    if (i == 1) {
                        rotateAnimation = new RotateAnimation(0, -10, pivotX,
                                pivotY);
                    } else if (i == 2) {
                        rotateAnimation = new RotateAnimation(0, 10, pivotX,
                                pivotY);
                    }
                    if (rotateAnimation != null) {
                        animationSet.addAnimation(rotateAnimation);
                    }
                }
                animationSet.addAnimation(translateAnimation);
                animationSet.setFillAfter(true);
                animationSet.setDuration(ANIMATION_DURATION);
                animationSet.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        mIsAnimationStarted = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clears any animation on the grid itself. The item animations are left in
                        // place, and fill after keeps the items at the target.
                        clearAnimation();
                        // Ends are counted only while the grid is still attached.
                        if (getParent() != null) {
                            mExitAnimationCounter++;
                            // When the count reaches the number of items, the removal is posted:
                            // the items are hidden, the grid below is shown with its title, and
                            // this grid is detached.
                            if (mExitAnimationCounter == getChildCount()) {
                                post(new Runnable() {
                                    @Override
                                    public void run() {
                                        FrameLayout parent = (FrameLayout) getParent();
                                        int index = parent.indexOfChild(CustomGridView.this);
                                        hideAllChildren();
                                        // The grid at index - 1 must exist. It is the one this
                                        // grid was opened from, or the rebuilt one at index 0.
                                        parent.getChildAt(index - 1).setVisibility(View.VISIBLE);
                                        ((CustomGridView) parent.getChildAt(index - 1)).setPreviousTitle();
                                        parent.removeView(CustomGridView.this);
                                    }
                                });
                            }
                        }
                        mIsAnimationStarted = false;
                    }
                });
                view.startAnimation(animationSet);
            }
        }
    }

    /**
     * Zero-length translations with fill after park every item at the clicked rect before the grid
     * becomes visible. enterAnimation then replaces them with the real moves.
     */
    private void firstAnim(Rect outRect) {
        if (!mIsAnimationStarted) {
            int offsetX = outRect.left;
            int offsetY = outRect.top;
            for (int i = 0; i < getChildCount(); i++) {
                View view = getChildAt(i);
                Rect viewOutRect = new Rect();
                view.getHitRect(viewOutRect);
                Animation animation = new TranslateAnimation(0, -viewOutRect.left
                        + offsetX, 0, -viewOutRect.top + offsetY);
                animation.setDuration(0);
                animation.setFillAfter(true);
                animation.setAnimationListener(mAnimationListener);
                view.startAnimation(animation);
            }
            setVisibility(View.VISIBLE);
            enterAnimation(outRect);
        }
    }

    private void hideAllChildren() {
        // Hides every item before the grid below is shown and this grid is removed.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the first and enter animations. Each start sets the flag and each end clears it.
     */
    private final AnimationListener mAnimationListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mIsAnimationStarted = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mIsAnimationStarted = false;
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean consumed = true;
        // A fling is detected here on ACTION_UP before the switch below, so mIsInFling is already
        // set when the UP case checks it.
        mGestureDetector.onTouchEvent(e);
        if (!Dimensions.isTablet(getResources())) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mIsInFling = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    mHasMoved = true;
                    break;
                case MotionEvent.ACTION_UP:
                    if (!mIsInFling && mHasMoved) {
                        final int position = Math.round(CustomGridView.this.computeVerticalScrollOffset() / 100.0f);
                        // The snap is posted so it runs after the current touch handling has
                        // finished.
                        Handler handler = new Handler();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                CustomGridView.this.smoothScrollBy(calculatePhoneStackOffset(position), 300);
                            }
                        });
                    }
                    // Cleared on every release, so the next gesture must move again to trigger a
                    // snap.
                    mHasMoved = false;
                    break;
                default:
                    break;
            }
        }
        return !mIsAnimationStarted ? super.onTouchEvent(e) : consumed;
    }

    /**
     * We are using the aspect ratio to calculate the stack grid offset on phones
     * @param position the position in the list
     * @return the calculated offset
     */
    private int calculatePhoneStackOffset(int position) {
        // Converts the distance between the target position (100 units per item) and the current
        // scroll offset into pixels, using the item height. Example: position 3, offset 250, item
        // height 500 px: 50 units give 250 px.
        int gridItemHeight = Util.convertDpToPx(getContext(), Dimensions.GRID_ITEM_VIEW_HEIGHT);
        int unscaledOffset = position * 100 - CustomGridView.this.computeVerticalScrollOffset();
        int scaledOffset = (int)((float)unscaledOffset * ((float)gridItemHeight / 100));
        return scaledOffset;
    }

    /**
     * Returns false everywhere, so the grid's own scrolling and clicks still receive the gestures.
     * A single tap calls mGridListener without a null check, so a listener must be set before the
     * grid gets taps.
     */
    class GestureListener implements GestureDetector.OnGestureListener {

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                mGridListener.toggleMenu();
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {

            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Phones only. An upward swipe (start lower than end) snaps to the next item, and
                // a downward one to the previous item, never below 0. Example: offset 250 gives 3
                // upward and 2 downward; offset 30 downward rounds to 0.
                if (!Dimensions.isTablet(getResources())) {
                    CustomGridView.this.mIsInFling = true;
                    int position;
                    if (e1.getY() > e2.getY()) {
                        position = Math.round(CustomGridView.this.computeVerticalScrollOffset() / 100.0f + 0.5f);
                    } else if (Math.round(CustomGridView.this.computeVerticalScrollOffset() / 100.0f - 0.5f) > 0) {
                        position = Math.round(CustomGridView.this.computeVerticalScrollOffset() / 100.0f - 0.5f);
                    } else {
                        position = 0;
                    }
                    CustomGridView.this.smoothScrollBy(calculatePhoneStackOffset(position), 300);
                }
                return false;
            }
        }

    public void setTypeOfFragment(GridFragment.TypeOfFragment typeOfFragment) {
        // Must be set before setDataForGrid for the offline empty-list toast to appear.
        this.mTypeOfFragment = typeOfFragment;
    }
}
