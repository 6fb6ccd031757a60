package com.zenratra.keosklib.viewer.scrollview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Scroller;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.magelements.PageView;
import com.zenratra.keosklib.sidemenu.SidemenuActivity;
import com.zenratra.keosklib.tracking.TrackingManager;
import com.zenratra.keosklib.tracking.TrackingManager.TrackingEventType;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.util.Log;
import com.zenratra.keosklib.util.Util;
import com.zenratra.keosklib.util.ValueChangeRunnable;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentFrameLayout;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentInterface;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomContentLinearLayout;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomSceneObject;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomSceneObject.Page;
import com.zenratra.keosklib.viewer.scrollview.content.ZoomToolAnimatedLayout;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * ScrollView-like enhancement of FrameLayout that supports moving and zooming of it's contents.
 */
public class ZoomScrollView extends ZoomContentFrameLayout {

    /**
     * The name used for log messages
     */
    private final static String LOG_TAG = "ZoomScrollView";

    /**
     * Offset added to the zoom scene coordinates when calculating the click point of a zoom scene.
     */
    private static final int ZOOM_TOOL_CLICK_PADDING = 5;

    /** Initial scale: do not scale content */
    public static final byte SCALE_DEFAULT = 1 << 0; // 0000 0001

    /** 
     * Initial scale: scale by width.
     * On smaller screen it's possible that, when scaled by width, the content does not fit by height (needs vertical scrolling).
     * */
    public static final byte SCALE_FIT_WIDTH = 1 << 1; // 0000 0010

    /**
     * Initial scale: scale by height.
     * On smaller screen it's possible that, when scaled by height, the content does not fit by width (needs horizontal scrolling).
     */
    public static final byte SCALE_FIT_HEIGHT = 1 << 3; // 0000 1000

    /**
     * Init scale: scale by width, without falling back to fitting the height when the content does not fit vertically.
     */
    public static final byte SCALE_FIT_WIDTH_STRICT = 1 << 2 | SCALE_FIT_WIDTH; // 0000 0110
    
    /**
     * Initial scale: scale by half width
     */
    public static final byte SCALE_FIT_HALF_WIDTH = 1 << 4; // 0001 0000
    
    /**
     * Initial scale: center the content after it is scaled by chosen scale (e.g. SCALE_FIT_WIDTH)
     */
    public static final byte SCALE_CENTER = 1 << 5; // 0010 0000
    
    private Point mMenuDragSize;
    
    private SidemenuActivity mActivity;
    
    private boolean mConfigurationChanged;
    
    private ImageButton mTurnWhileZoomedLeftButton;
    private ImageButton mTurnWhileZoomedRightButton;
    
    /** 
     * This is the base listener that is used to communicate with objects which need to be notified about relevant
     * events, like close of opened zoom tool.
     */
    public ArrayList<ZoomScrollViewListener> mListeners = new ArrayList<ZoomScrollViewListener>();

    private GestureDetector mGestureDetector = null;
    private GestureListener mGestureListener = null;
    private ScaleGestureDetector mScaleGestureDetector = null;
    private ScrollRunnable mScrollRunnable = null;
    private ZoomRunnable mZoomRunnable = null;
    private ValueChangeRunnable<Integer> mRescaleRunnable = null;
    private ZoomContentLinearLayout mContentLayoutContainer = null;
    private View mContentLayout = null;
    
    private int mCurrentZoomScene = 0;
    
    private ZoomToolAnimatedLayout mAnimatedLayout = null;
    
    private ZoomToolGestureListener mZoomToolGestureListener = null;
    private GestureDetector mZoomToolGestureDetector = null;
    
    private int mActionBarHeight;
    
    // Current scale values
    private float mMinScale = 0.20f; // updated in calculateInitialScale, depending on the initial scale option
    private final float mMaxScale = AppConfig.getInstance().isNewspaperApp() ? 18f : 8f;
    private float mScrollX = 0;	
    private float mScrollY = 0;
    private float mScale = 1.0f;
    private float mScalePivotX = 0;
    private float mScalePivotY = 0;
    private float mPrevScale = 1.0f;
    public boolean mScaling = false;
    
    private boolean mScaleBegin = false;
    private boolean mScaleEnd = true;
    
    private byte mInitialScale = SCALE_FIT_WIDTH;

    private boolean mInitialScaleUpdated = false; // used so initial scale is not updated multiple times, e.g on each layout pass
    
    private GeometryTransformations mGeomTransforms = null;
    
    private boolean mLeftBoundaryReached = false;
    private boolean mTopBoundaryReached = false;
    private boolean mRightBoundaryReached = false;
    private boolean mBottomBoundaryReached = false;
    
    private boolean mIsFirstPage;
    private boolean mIsLastPage;
    
    private boolean mTouchHandledByContentLayout = false;
    private boolean mInSeekable = false;
    
    private boolean mZoomToolIsClosing;
    
    private boolean mTouchIsScrollingOrZooming = false;
    
    private boolean mManualScrollStarted = false;

    private boolean mRunnableStarted = false;
    
    private boolean mShowRightPage = false;
    private boolean mShowLeftPage = false;
    private boolean mStartsWith2Pages = false;
    
    private List<ZoomSceneObject> mZoomScenesList;
    private ZoomParentType mZoomParentType = ZoomParentType.MAGAZINE;

    /**
     * Type of the parent of this view. The page turn buttons shown while zoomed are never shown
     * for GALLERY parents.
     */
    public enum ZoomParentType {
        GALLERY,
        MAGAZINE
    }
    
    /**
     * Used to determine which part of content rect should be zoomed on when zooming with zoom ratio similar to current zoom scale.
     */
    public enum ZoomRectCenter {
        WIDTH,
        HEIGHT
    }

	public ZoomScrollView(Context context) {
		super(context);
		initialize();
	}

	public ZoomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public ZoomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

    public View getContentLayout() {
        if(mContentLayout == null) {
        	// Child 0 is always the container added in initialize(), followed by the two page-turn
        	// buttons, so an inflated content child appears at index 3. It is moved into the
        	// container so that it gets the zoom transforms.
        	if(this.getChildCount() > 3 && !(this.getChildAt(3) instanceof ZoomToolAnimatedLayout)) {
        		mContentLayout = this.getChildAt(3);
        		this.removeView(mContentLayout);
                mContentLayoutContainer.addView(mContentLayout);
        	} 
        }
        return this.mContentLayout;
        
    }

    public void setZoomParentType(ZoomParentType setVal) {
    	this.mZoomParentType = setVal;
    }
    
	public boolean isInPortrait() {
		return (this.getWidth() <= this.getHeight());
	}
	
	public void onConfigurationChangedOccured(boolean value) {
		mConfigurationChanged = value;
	}
	
	public boolean isLeftPagePortrait(float pointerScrollParentPosX) {
		return (Math.abs(this.mScrollX) + pointerScrollParentPosX + this.getScaleOnHightCompensation(true) - this.getScaledWidth() < 0);
	}
	
	public boolean isLeftPageLandscape(float pointerScrollParentPosX) {
		return pointerScrollParentPosX < (this.getScaledWidth() / 2);
	}
	
	public void setIsLastPage(boolean isLastPage) {
		this.mIsLastPage = isLastPage;
	}
	
	public void setIsFirstPage(boolean isFirstPage) {
		this.mIsFirstPage = isFirstPage;
	}
	
	private void removeAnimationLayout() {
		if (this.mAnimatedLayout != null) {
			this.removeView(this.mAnimatedLayout);	
			this.invalidate();
		}
	} 
    
	private boolean isInZoomTool() {
		boolean result = false;
		
		// Every listener is checked, and any single listener reporting the zoom tool is enough to
		// count.
		for (ZoomScrollViewListener l : mListeners) {
			if (l.isInZoomTool()) {
				result = true;
			}
		}
		
		return result;
	}
	
	public void closeZoomTool(final boolean showZoomedMessage, final boolean scrollToLeftStartPosition) {
		
		this.mZoomToolIsClosing = true;
		this.removeAnimationLayout();
		
		for (ZoomScrollViewListener l : mListeners) {
			l.onZoomToolClosed(showZoomedMessage);
		}
		if(!this.isInZoomTool()) {
	        this.setOnTouchListener(new TouchListener());
		}
		// The rescale waits 100 ms, which gives the listeners' close handling time to run first.
		// mZoomToolIsClosing blocks zoom-tool touches until the rescale finishes.
		this.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (scrollToLeftStartPosition) {
                	mScrollX = 0;
                }
                rescale(false);
                mZoomToolIsClosing = false;
            }
            
        }, 100);
		
	}
	
	public void openZoomTool(int actionBarHeight, ZoomToolSceneMove move) {
		this.mActionBarHeight = actionBarHeight;
		setOnTouchListener(new ZoomToolOnTouchListener());
		this.zoomToNextZoomScene(move);
	}
	
	public void setContentLayout(View view) {
		if (this.mContentLayout != null) {
			this.mContentLayoutContainer.removeView(mContentLayout);
		}
		
		if (view == null) {
			this.mContentLayout = null;
		} else {
			this.mContentLayout = view;
	        this.mContentLayoutContainer.addView(mContentLayout);
		}
	}
	
	public byte getInitialScale() {
		return mInitialScale;
	}

	public void setInitialScale(byte setVal) {
		this.mInitialScale = setVal;
	}
	
	public void setShowRightPage(boolean showRightPage) {
		this.mShowRightPage = showRightPage;
		// the latest request wins over one still pending from before the layout
		this.mShowLeftPage = this.mShowLeftPage && !showRightPage;
		calculateAndApplyTransformations();
	}
	
	public void setShowLeftPage(boolean showLeftPage) {
		this.mShowLeftPage = showLeftPage;
		this.mShowRightPage = this.mShowRightPage && !showLeftPage;
		calculateAndApplyTransformations();
	}
	
	public void setZoomScenes(List<ZoomSceneObject> zoomSceneslist) {
		this.mZoomScenesList = zoomSceneslist;
	}
	
	public void setStartsWith2Pages(boolean startsWith2Pages) {
		this.mStartsWith2Pages = startsWith2Pages;
	}
	
	public float getZoomScale() {
		return mScale;
	}

	public boolean checkIsRightPage() {
    	return (this.isInPortrait() && !this.isLeftPagePortrait(this.getWidth() / 2));
    }

	public void addListener(ZoomScrollViewListener listener) {
		mListeners.add(listener);
	}
	
	public void removeListener(ZoomScrollViewListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Returns rectangle corresponding to visible portion of contents, when
	 * coordinate 0, 0 is at the top left corner of the scaled layout and
	 * rectangle units are in local (java) coordinates of the layout
	 * 
	 * @return rectangle with visible portion of viewport.
	 */
	public Rect getVisibleRectInContentCoordinates() {
        
        float[] padding = calculatePadding();
        
        int left = (int)((mScrollX + padding[0]) / mScale);
        int top = (int)((mScrollY + padding[1]) / mScale);
        int right = left + (int)(getMeasuredWidth() / mScale);
        int bottom = top + (int)(getMeasuredHeight() / mScale);
        
        return new Rect(left, top, right, bottom);
    }
	
	/**
	 * Returns rectangle corresponding to visible portion of contents, when
	 * coordinate 0, 0 is at the top left corner of the parent view and the
	 * is the size of the parent view 
	 * 
	 * @return rectangle with visible portion of viewport.
	 */
	public Rect getVisibleRectInViewCoordinates() {
        
        float[] padding = calculatePadding();
        
        int left = (int)(mScrollX + padding[0]) * (-1);
        int top = (int)(mScrollY + padding[1]) * (-1);
        int right = getMeasuredWidth() + left + 50;
        int bottom = getMeasuredHeight() + top + 50;
        
        return new Rect(left, top, right, bottom);
    }
	
	/**
	 * Returns rect in view coordinates which corresponds to
	 * mContentLayoutContainer
	 * 
	 * @return The content rect
	 */
	public Rect getContentRectInViewCoordinates() {
		
		// The first call's result is discarded; only the second call's array is used.
		calculatePadding();
		
		float[] padding = calculatePadding();
		
		int left = (int)(mScrollX + padding[0]);
		int top = (int)(mScrollY + padding[1]);
		int right = left + (int)(this.mContentLayoutContainer.getMeasuredWidth() * mScale - (padding[0] * 2));
		int bottom = top + (int)(this.mContentLayoutContainer.getMeasuredHeight() * mScale - (padding[1] * 2));
		
		return new Rect(left, top, right, bottom);
	}
	
	/**
	 * Rescales the view.
	 * 
	 * @param delay if true, the view is rescaled once its measured size has changed, otherwise immediately
	 */
	public void rescale(boolean delay) {
		if (delay) {
			if (this.mRescaleRunnable != null) {
				this.mRescaleRunnable.stop();
				this.mRescaleRunnable = null;
			}
			
			if (getHandler() != null) {
				this.mRescaleRunnable = new ValueChangeRunnable<Integer>(getHandler(), new ValueChangeRunnable.ValueChangeCallback<Integer>() {

					@Override
					public boolean valuesChanged(Integer... values) {
						
						boolean valuesChanged = false;
						// A rescale happens only when both the width and the height differ from
						// the values captured when it was posted. A change in one dimension alone
						// is not treated as a new size.
						if ((values[0] != getMeasuredWidth() && values[1] != getMeasuredHeight())) {
							rescale(false);
							valuesChanged = true;
						}
						
						return valuesChanged;
					}
					
				}, new Integer[] { getMeasuredWidth(), getMeasuredHeight() });
				this.post(mRescaleRunnable);
			}			
		} else {
			mInitialScaleUpdated = false;
			
			calculateAndApplyTransformations();
			requestLayout();
		}
	}
	
	@Override
	public void requestDrawRegion() {
		super.requestDrawRegion();
		
		sendDrawRegion();
	}
	
	/**
	 * Returns current content scale value
	 * 
	 * @return current scale value
	 */
	@Override
	public float getScale() {
		return this.mScale;
	}
	
	public int getContentTopPadding() {
		
		if (this.getContentLayout() != null && this.getContentLayout().getLayoutParams() != null) {
			return ((ViewGroup.MarginLayoutParams) this.getContentLayout().getLayoutParams()).topMargin;
		} else {
			return 0;
		}
	}
	
	public int getContentLeftPadding() {
		
		if (this.getContentLayout() != null && this.getContentLayout().getLayoutParams() != null) {
			return ((ViewGroup.MarginLayoutParams) this.getContentLayout().getLayoutParams()).leftMargin;
		} else {
			return 0;
		}
	}
	
	/**
	 * Calculates the point which should be used as a pivot for ZoomRunnable so that the given rect is shown
	 * after zooming to the end scale.
	 * 
	 * @param source The rectangle for which the pivot must be calculated
	 * @param endScale The end scale value of zoom runnable
	 * @param x The X coordinate of the click point, used to determine the page
	 * @param y The Y coordinate of the click point
	 * @param usePadding Not used in the calculation
	 * @param center If specified, calculation will align rect along the given coordinate (width or height),
	 * so that the rect is centered in the display view
	 * @return The X and Y coordinates for pivot point, array of size 2, where the first coordinate is X, and the second is Y.
	 */
	public float[] getPivotForRect(Rect source, float endScale, float x, float y, boolean usePadding, ZoomRectCenter center) {
		
		int centerWidthOffset = 0;
		int centerHeightOffset = 0;
		if (center != null) {
			switch (center) {
			case WIDTH:
				// This offset centers the target rect when it is scaled to endScale and is smaller
				// than the view. The result is expressed back in current-scale units.
				centerWidthOffset = (int) Math.ceil(((source.width() * (endScale / mScale)) - this.getWidth()) / 2 / endScale * mScale);
				break;
			case HEIGHT:
				centerHeightOffset = (int) Math.ceil(((source.height() * (endScale / mScale)) - this.getHeight()) / 2 / endScale * mScale);
				break;
			default:
				break;
			}
		}
		
		float pivotOffsetX;
		
		if (this.isInPortrait()) {
			
			if (this.isLeftPagePortrait(x)) {
				pivotOffsetX = (Math.abs(this.mScrollX) - (source.left + centerWidthOffset + this.getLeftPadding()));
			} else {
				int pageWidth = (int)getScaledWidth();
    			if(this.mIsFirstPage && !this.mStartsWith2Pages)
    				pageWidth = 0;
    					
				pivotOffsetX = (Math.abs(this.mScrollX) - (source.left + centerWidthOffset + pageWidth)) + this.getScaleOnHightCompensation(true);
			} 
		} else {
			if (this.isLeftPageLandscape(x)) {
            	pivotOffsetX = (Math.abs(this.mScrollX) - (source.left + centerWidthOffset + this.getLeftPadding()));
            } else {
            	pivotOffsetX = (Math.abs(this.mScrollX) - (source.left + centerWidthOffset + this.getScaledWidth() / 2)) + this.getScaleOnHightCompensation(true);
			}
		}
		
		// This inverts calculateScaleTranslate: it picks the pivot whose scale change from mScale
		// to endScale would shift the scroll by pivotOffset. If endScale equals mScale, the
		// divisor is zero, which is why callers first compare the scales.
		float pivotXDividerX = (this.mContentLayoutContainer.getMeasuredWidth() * (mScale - endScale));
		float pivotXDivisorX = pivotOffsetX / pivotXDividerX;
		float pivotX = (this.mContentLayoutContainer.getMeasuredWidth() * pivotXDivisorX) * endScale;
		
		float pivotOffsetY = Math.abs(this.mScrollY) - (source.top + this.mContentLayout.getTop() * mScale + centerHeightOffset);
		float pivotYDividerY = (this.mContentLayoutContainer.getMeasuredHeight() * (mScale - endScale));
		float pivotYDivisorY = pivotOffsetY / pivotYDividerY;
		float pivotY = (this.mContentLayoutContainer.getMeasuredHeight() * pivotYDivisorY) * endScale;
		
		if (mScrollX > 0) {
			pivotX = Math.abs(pivotX);
		}
		
		return new float[] { pivotX, pivotY };
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (mContentLayoutContainer == null) {
			initialize();
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b) {
		if (android.os.Build.VERSION.SDK_INT < 11) {
			calculateInitialScale();
		} else {
			calculateAndApplyTransformations();
		}
		super.onLayout(changed, l, t, r, b);
	};
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The container is measured with unspecified specs, so it takes its natural size. This
		// lets the content be larger than this view, and scrolling and scaling reveal the rest.
		mContentLayoutContainer.measure(0, 0);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (android.os.Build.VERSION.SDK_INT < 11) {
			
			calculateGeometryTransformations();
			
			canvas.save();
			canvas.scale(this.mGeomTransforms.getScale(), this.mGeomTransforms.getScale());
			canvas.translate(mGeomTransforms.getTranslateX(), mGeomTransforms.getTranslateY());
			this.mContentLayoutContainer.draw(canvas);
			canvas.restore();
		} else {
			super.dispatchDraw(canvas);
		}
	}
	
	/**
	 * Set the parent SidemenuActivity, if the ZoomScrollView belongs to one.
	 */
	public void setSideMenuActivity(SidemenuActivity activity) {
		this.mActivity = activity;
	}
	
	/**
	 * Set the size of the area in the lower right corner of the screen which is used for bringing up the menu.
	 */
	public void setMenuDragSize(Point dragsize) {
		this.mMenuDragSize = dragsize;
	}
	
	/**
	 * Returns true if the tap on the X and Y coordinates is used to bring up the menu and false otherwise. Bringing up the menu is relevant for menu open,
	 * or when tapping in the lower right corner (when menu is closed).
	 * 
	 * @param x The X coordinate of the tap
	 * @param y The Y coordinate of the tap
	 * @return True if tap should be used for menu tap, and false otherwise
	 */
	private boolean isAbleToBringUpMenu(int x, int y) {
		boolean tap = false;
		if (this.mActivity != null) {
			if (this.mActivity.getSideMenu().getAboveView().isMenuOpen()) {
				tap = true;
			} else if (x > (Util.getScreenWidth(this.mActivity, true) - this.mMenuDragSize.x) &&
                    y > (Util.getScreenHeight(this.mActivity, false) - this.mMenuDragSize.y)) {
				tap = true;
			}
		}
		
		return tap;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Every touch is intercepted, so children never receive events directly. TouchListener
		// forwards copies, with coordinates mapped to content space, only when it chooses to.
		super.onInterceptTouchEvent(ev);
		return true;
	}
	
	private void initialize() {
		
		this.setWillNotDraw(true);
		
		this.mListeners = new ArrayList<ZoomScrollViewListener>();
		
        this.mContentLayoutContainer = new ZoomContentLinearLayout(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        this.mContentLayoutContainer.setLayoutParams(layoutParams);
        this.mContentLayoutContainer.setBackgroundColor(Color.TRANSPARENT);
        this.addView(mContentLayoutContainer);
        
        this.mTurnWhileZoomedLeftButton = new ImageButton(this.getContext());
        this.mTurnWhileZoomedRightButton = new ImageButton(this.getContext());
        
        FrameLayout.LayoutParams leftButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        leftButtonParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        leftButtonParams.leftMargin = Util.convertDpToPx(this.getContext(), 10);
        FrameLayout.LayoutParams rightButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        rightButtonParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        rightButtonParams.rightMargin = Util.convertDpToPx(this.getContext(), 10);
        this.mTurnWhileZoomedLeftButton.setLayoutParams(leftButtonParams);
        this.mTurnWhileZoomedRightButton.setLayoutParams(rightButtonParams);
        
        this.mTurnWhileZoomedLeftButton.setVisibility(View.INVISIBLE);
        this.mTurnWhileZoomedRightButton.setVisibility(View.INVISIBLE);
        
        this.mTurnWhileZoomedLeftButton.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.INVISIBLE);
	    		for (ZoomScrollViewListener l : mListeners) {
					l.scrollToPreviousPage();
				}
			}
		});
        this.mTurnWhileZoomedRightButton.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setVisibility(View.INVISIBLE);
				for (ZoomScrollViewListener l : mListeners) {
					l.scrollToNextPage();
				}
			}
		});
        
        this.mTurnWhileZoomedLeftButton.setBackgroundResource(R.drawable.page_turn_left_arrow);
        this.mTurnWhileZoomedRightButton.setBackgroundResource(R.drawable.page_turn_right_arrow);
        
        this.addView(mTurnWhileZoomedLeftButton);
        this.addView(mTurnWhileZoomedRightButton);
               
        this.mGeomTransforms = new GeometryTransformations();
        this.setOnTouchListener(new TouchListener());
        
        this.mGestureListener = new GestureListener();
        this.mGestureDetector = new GestureDetector(getContext(), mGestureListener);
        
        this.mZoomToolGestureListener = new ZoomToolGestureListener();
        this.mZoomToolGestureDetector = new GestureDetector(this.getContext(), mZoomToolGestureListener);
        
        this.mGestureDetector.setIsLongpressEnabled(false);
        this.mZoomToolGestureDetector.setIsLongpressEnabled(false);
        
        this.mScaleGestureDetector = new ScaleGestureDetector(getContext(), new SimpleScaleGestureListener());
        
        
        // start periodic redraw timed to 25 times a second
        // only for pre 3.0 (honeycomb) versions
        if (android.os.Build.VERSION.SDK_INT < 11) {
            post(new DrawRunnable());
        }
        
	}
	
	private void calculateInitialScale() {
		// initial scale depends on transition to other activity (or oriention change, etc.) 
		// which is why scale is recalculated in this phase
		
		boolean updateScale = !mInitialScaleUpdated || mShowRightPage || mShowLeftPage;
		if (!updateScale) {
			return;
		}

        String logmsg = String.format(Locale.US, "Old scale: %.1f - parent size: (%d, %d)", mScale, getMeasuredWidth(), getMeasuredHeight());
        Log.d(ZoomScrollView.LOG_TAG, logmsg);			

        // Nothing happens until this view has a measured size. A zero size would otherwise make
        // the fit calculations divide into meaningless scales.
        if (getMeasuredWidth() != 0 && getMeasuredHeight() != 0) {
        	
            if (!mInitialScaleUpdated) {
                // again to prevent re-touching of the scale, just once after layout is created 
                mInitialScaleUpdated = true;
                    
                // update minimum scale
                if (this.getContentLayout() != null) {
                	
                	// SCALE_FIT_WIDTH_STRICT includes the SCALE_FIT_WIDTH bit, so it also enters
                	// this branch. The extra bit only turns off the height fallback below.
                	if ((mInitialScale & SCALE_FIT_WIDTH) == SCALE_FIT_WIDTH) {
                		
	                	if (this.getContentLayout().getMeasuredWidth() != 0) {
		                	
		                	// initial scale is to fit width
		                	mScale = (float)getMeasuredWidth() / this.getContentLayout().getMeasuredWidth();
		                	
		                	// check if content fits height, unless the strict version was chosen
		                	if ((mInitialScale & SCALE_FIT_WIDTH_STRICT) != SCALE_FIT_WIDTH_STRICT && mScale * (float)this.getContentLayout().getMeasuredHeight() > getMeasuredHeight()) {
		                		mScale = (float)getMeasuredHeight() / this.getContentLayout().getMeasuredHeight();
		                	}
		                	
		                	// The fitted scale becomes the zoom-out limit, and the zoom-scene and
		                	// double-tap math treats it as the "unzoomed" reference.
		                	mMinScale = mScale;
	                	}
                	}
                	else if ((mInitialScale & SCALE_FIT_HALF_WIDTH) == SCALE_FIT_HALF_WIDTH) {
                		if (this.getContentLayout().getMeasuredWidth() != 0) {            		
	                    	// initial scale is to fit half of width
	                    	mScale = (float)getMeasuredWidth() / (float)(this.getContentLayout().getMeasuredWidth() / 2.0);
	                    	if (mScale * (float)this.getContentLayout().getMeasuredHeight() > getMeasuredHeight()) {                     	
	                    		mScale = (float)getMeasuredHeight() / this.getContentLayout().getMeasuredHeight();
	                    	}
	                    	mMinScale = mScale;
                		}
                	}
                    // the alternative is here - SCALE_FIT_HEIGHT
                	else if ((mInitialScale & SCALE_FIT_HEIGHT) == SCALE_FIT_HEIGHT) {          		
                		if (this.getContentLayout().getMeasuredHeight() != 0) {
		               		// initial scale is to fit height
		               		mScale = (float)getMeasuredHeight() / this.getContentLayout().getMeasuredHeight();
		               		mMinScale = mScale;
		               	}
                    }
                    
                    if ((mInitialScale & SCALE_CENTER) == SCALE_CENTER) {
	                    // center content
                    	float paddingLeft = ((float)getMeasuredWidth() - ((float)this.getContentLayout().getMeasuredWidth() * mScale)) / 2;
                    	if (paddingLeft < 0) {
                    		paddingLeft = 0;
                    	}
                    	float paddingTop = ((float)getMeasuredHeight() - ((float)this.getContentLayout().getMeasuredHeight() * mScale)) / 2;
                    	if (paddingTop < 0) {
                    		paddingTop = 0;
                    	}
                    	
                    	ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.getContentLayout().getLayoutParams();
                    	// The margins are stored in unscaled content units, because the container
                    	// is scaled as a whole. Dividing by mScale gives the on-screen centering
                    	// padding after scaling.
                    	layoutParams.leftMargin = (int) (paddingLeft / mScale);
                        layoutParams.topMargin = (int) (paddingTop / mScale);
                        layoutParams.rightMargin = layoutParams.leftMargin;
                        layoutParams.bottomMargin = layoutParams.topMargin;
                    }
                }
            }

            logmsg = String.format(Locale.US, "New scale: %.1f - parent size: (%d, %d)", mScale, getMeasuredWidth(), getMeasuredHeight());
            Log.d(ZoomScrollView.LOG_TAG, logmsg);			
            
            if (this.mShowRightPage) {
            	this.mShowRightPage = false;
            	// Scrolling by half of the scaled container width brings the right half of a
            	// two-page spread into view.
            	this.updateScroll(this.mContentLayoutContainer.getMeasuredWidth() * mScale / 2, 0);
            	for (ZoomScrollViewListener l : mListeners) {
    				l.onVisiblePageChanged(true);
    			}
            } else if (this.mShowLeftPage) {
            	this.mShowLeftPage = false;
            	this.updateScroll(this.mScrollX, 0);
            	for (ZoomScrollViewListener l : mListeners) {
    				l.onVisiblePageChanged(false);
    			}
            }
            
            for (ZoomScrollViewListener l : mListeners) {
				l.onSettle("first onSettle");
			}
            this.sendScaleChanged();
            calculateAndApplyTransformations();
            this.sendDrawRegion();
        }
	}
	
	
	private float[] calculatePadding() {
		float[] fs;
		// calculate padding, if available and... 
        if (this.getContentLayout() != null) {
        	
            // The padding is half the difference between the scaled container and the scaled
            // content, and it is never negative.
            float paddingLeft = (float)mContentLayoutContainer.getMeasuredWidth() * mScale - (float)this.getContentLayout().getMeasuredWidth() * mScale;
            paddingLeft = paddingLeft / 2;
            if (paddingLeft < 0) {
                paddingLeft = 0;
            }
            float paddingTop = (float)mContentLayoutContainer.getMeasuredHeight() * mScale - (float)this.getContentLayout().getMeasuredHeight() * mScale;
            paddingTop = paddingTop / 2;
            if (paddingTop < 0) {
                paddingTop = 0;
            }

            fs = new float[] { paddingLeft, paddingTop };
        }
        else { // ... or just use zeros
        	fs = new float[] { 0, 0 };
        }
		return fs;
	}
	
	private void calculateScaleTranslate() {
        
		// This only runs while a scale gesture or animation is active (mScaling), or once more on
		// the pass that ends it (mScaleEnd). Outside those passes, a change of mScale does not
		// move the scroll position.
		if (mScaling || mScaleEnd) {

            // pivot point that gets used in calculations below depends on whether 
			// it's start or intermediate phase of scaling
			if (mScaleEnd) {
                mScaleEnd = false;
                mScaling = false;
            }
            // On the first pass of a gesture, mPrevScale is reset to the current scale, so there
            // is no jump from a stale value left by an earlier gesture.
            if (mScaleBegin) {
                mScaleBegin = false;
                mPrevScale = mScale;
            }            

            // calculation/translation due to scaling
            float pivotOffsetX = mScalePivotX - mScrollX;
            float pivotOffsetY = mScalePivotY - mScrollY;
            pivotOffsetX = pivotOffsetX / mPrevScale;
            pivotOffsetY = pivotOffsetY / mPrevScale;
            float pivotRatioX = 0;
            float pivotRatioY = 0;
            if (pivotOffsetX != 0) {
                pivotRatioX = pivotOffsetX / (float)mContentLayoutContainer.getMeasuredWidth();
            }
            if (pivotOffsetY != 0) {
                pivotRatioY = pivotOffsetY / (float)mContentLayoutContainer.getMeasuredHeight();
            }
            
            float pivotXDividerX = 0, pivotXDivisorX = 0;
            float pivotYDividerY = 0, pivotYDivisorY = 0;
            if (pivotRatioX != 0) {
                pivotXDividerX = (float)mContentLayoutContainer.getMeasuredWidth() * (mPrevScale - mScale);
                pivotXDivisorX = pivotXDividerX * pivotRatioX;
            }
            if (pivotRatioY != 0) {
                pivotYDividerY = (float)mContentLayoutContainer.getMeasuredHeight() * (mPrevScale - mScale);
                pivotYDivisorY = pivotYDividerY * pivotRatioY;
            } 
            mScrollX += pivotXDivisorX;
            mScrollY += pivotYDivisorY;
            mPrevScale = mScale;

        }        
	}
	
	private void calculateBoundaries() {
		// check translation boundaries
        mLeftBoundaryReached = false;
        mTopBoundaryReached = false;
        mRightBoundaryReached = false;
        mBottomBoundaryReached = false;		
        
        // When the content is narrower than the view, the scroll X is kept within [0, viewWidth -
        // contentWidth]. When it is wider, it is kept within [viewWidth - contentWidth, 0]. The
        // boundary flags record which edge clamped it, and updateScroll and the page-turn buttons
        // depend on them.
        if ((float)this.mContentLayoutContainer.getMeasuredWidth() * mScale <= getMeasuredWidth()) {
            // content fits view horizontally
            if (mScrollX <= 0) {
                mLeftBoundaryReached = true;
                mScrollX = 0;
            } 
            if (mScrollX + (float)this.mContentLayoutContainer.getMeasuredWidth() * mScale >= getMeasuredWidth()) {
                mRightBoundaryReached = true;
                mScrollX = (float)getMeasuredWidth() - (float)this.mContentLayoutContainer.getMeasuredWidth() * mScale;
            }
        } else if ((float)this.mContentLayoutContainer.getMeasuredWidth() * mScale > getMeasuredWidth()) {
            // content exceeds view horizontally
            if (mScrollX >= 0) {
                mLeftBoundaryReached = true;
                mScrollX = 0;
            } else if (mScrollX + (float)this.mContentLayoutContainer.getMeasuredWidth() * mScale <= getMeasuredWidth()) {
                mRightBoundaryReached = true;
                mScrollX = (float)getMeasuredWidth() - (float)this.mContentLayoutContainer.getMeasuredWidth() * mScale;
            }
        }
        if ((float)this.mContentLayoutContainer.getMeasuredHeight() * mScale <= getMeasuredHeight()) {
            // content fits view vertically
            if (mScrollY <= 0) {
                mTopBoundaryReached = true;
                mScrollY = 0;
            }
            if (mScrollY + (float)this.mContentLayoutContainer.getMeasuredHeight() * mScale >= getMeasuredHeight()) {
                mBottomBoundaryReached = true;
                mScrollY = (float)getMeasuredHeight() - (float)this.mContentLayoutContainer.getMeasuredHeight() * mScale;
            }
        } else if ((float)this.mContentLayoutContainer.getMeasuredHeight() * mScale > getMeasuredHeight()) {
            // content exceeds view vertically
            if (mScrollY >= 0) {
                mTopBoundaryReached = true;
                mScrollY = 0;
            } else if (mScrollY + (float)this.mContentLayoutContainer.getMeasuredHeight() * mScale <= getMeasuredHeight()) {
                mBottomBoundaryReached = true;
                mScrollY = (float)getMeasuredHeight() - (float)this.mContentLayoutContainer.getMeasuredHeight() * mScale;
            }
        }
	}
	
	private void calculateGeometryTransformations() {
		
		// calculate initial scale, unless there is one
        calculateInitialScale();

        // calculate pivot, on which the scaling ratio depends, when scale is being changed 
        // pivot is updated and held between successive calls
        calculateScaleTranslate();

        // calculate boundaries of the view frame
        calculateBoundaries();
        
        mGeomTransforms.setScale(mScale);
        float m = 1;
        // pre-honeycomb versions draw on a scaled canvas, so the translation is unscaled
        if (android.os.Build.VERSION.SDK_INT < 11) {
        	m = mScale;
        }
        mGeomTransforms.setTranslateX(mScrollX / m);
        mGeomTransforms.setTranslateY(mScrollY / m);
        
	}
		
    @SuppressLint("NewApi")
	private void calculateAndApplyTransformations() {
    	
    	// The page-turn buttons are hidden whenever the content is away from both horizontal
    	// edges, or is back at minimum scale. showTurnWhileZoomButtons makes them visible again
    	// only after a push against an edge.
    	if ((!this.mLeftBoundaryReached && !this.mRightBoundaryReached) || this.mScale == this.mMinScale) {
	        mTurnWhileZoomedLeftButton.setVisibility(View.INVISIBLE);
	        mTurnWhileZoomedRightButton.setVisibility(View.INVISIBLE);
    	}
    	
    	// API 11 and later apply the transform through view properties, with the pivot at (0,0),
    	// so the translation is in screen pixels. Older versions redraw through dispatchDraw and
    	// DrawRunnable instead.
    	if (android.os.Build.VERSION.SDK_INT >= 11) {

    		calculateGeometryTransformations();
    		
	        // apply transformations to content
	        this.mContentLayoutContainer.setX(mGeomTransforms.getTranslateX());
	        this.mContentLayoutContainer.setY(mGeomTransforms.getTranslateY());
	    	this.mContentLayoutContainer.setPivotX(0);
	    	this.mContentLayoutContainer.setPivotY(0);
	    	this.mContentLayoutContainer.setScaleX(mGeomTransforms.getScale());
	    	this.mContentLayoutContainer.setScaleY(mGeomTransforms.getScale());
        } else {
        	// for other versions dispatchDraw applies the transformations
        	invalidate();
        }
    }
	
	private void scroll(float distX, float distY) {
		this.mGestureListener.onScroll(null, null, distX, distY);		
	}

	public void scrollToRightPage(boolean onOff) {
		
		if(onOff) {
			this.updateScroll(this.getMeasuredWidth(), 0);
    		for (ZoomScrollViewListener l : mListeners) {
				l.onVisiblePageChanged(true);
			}	  
			
		} else {
        	this.updateScroll(-this.getMeasuredWidth(), 0);
        	for (ZoomScrollViewListener l : mListeners) {
				l.onVisiblePageChanged(false);
			}
		}
	}
	
	/**
	 * Moves the scroll X or Y according to provided values, and touch related info
	 * 
	 * @param distX Distance to scroll horizontally
	 * @param distY Distance to scroll vertically
	 */
	public void updateScroll(float distX, float distY) {
		
		float newScrollX = mScrollX - (distX);
		float newScrollY = mScrollY - (distY);

		// if allowing scrolling now would mean scrolling past the left or right boundary the zoomed content side needs to finish scrolling before ParentView is scrolled
		if ((this.mContentLayoutContainer.getMeasuredWidth() * mScale) <= getMeasuredWidth()) {
			if ((this.mLeftBoundaryReached && newScrollX > mScrollX && !mRightBoundaryReached) ||
					(this.mRightBoundaryReached && newScrollX < mScrollX && !mLeftBoundaryReached)) {
				mScrollX = newScrollX;
				// The scale pivot moves together with the scroll, so a pinch that is in progress
				// keeps the same content point under the focus.
				mScalePivotX -= distX;
				mTouchIsScrollingOrZooming = true;
			} else {
				if (mScale == mMinScale) {
					requestDisallowInterceptTouchEvent(false);
				} else {
					this.showTurnWhileZoomButtons();
				}
			}
		} else {
			if ((this.mLeftBoundaryReached && newScrollX < mScrollX) ||
					(this.mRightBoundaryReached && newScrollX > mScrollX) || 
					!(this.mLeftBoundaryReached || this.mRightBoundaryReached)) {
				mScrollX = newScrollX;
				mScalePivotX -= distX;
				mTouchIsScrollingOrZooming = true;
			} else {
				if (mScale == mMinScale) {
					requestDisallowInterceptTouchEvent(false);
				} else {
					this.showTurnWhileZoomButtons();
				}
			}
		}
		
		if ((float)this.mContentLayoutContainer.getMeasuredHeight() * mScale <= getMeasuredHeight()) {
			// This condition can never be true, because each clause requires a flag to be both set
			// and unset. When the content fits vertically, vertical drags never change mScrollY
			// here.
			if ((mTopBoundaryReached && newScrollY > mScrollY && !mTopBoundaryReached) || 
					(mBottomBoundaryReached && newScrollY < mScrollY && !mBottomBoundaryReached)) {
				mScrollY = newScrollY;
				mScalePivotY -= distY;
				mTouchIsScrollingOrZooming = true;
			}
		} else {
			if ((this.mTopBoundaryReached && newScrollY < mScrollY) || 
					(this.mBottomBoundaryReached && newScrollY > mScrollY) ||
					!(this.mTopBoundaryReached || this.mBottomBoundaryReached)) {
				mScrollY = newScrollY;
				mScalePivotY -= distY;
				mTouchIsScrollingOrZooming = true;
			}
		}
		
	}
	
	private void showTurnWhileZoomButtons() {
		// only when a horizontal boundary has been reached
	    if ( this.mLeftBoundaryReached || this.mRightBoundaryReached ) {
			
			// scrolling left side of view... ?
			if (this.mLeftBoundaryReached) {
				this.mTurnWhileZoomedRightButton.setVisibility(View.INVISIBLE);
				if (!this.mIsFirstPage && !this.isInZoomTool() && this.mZoomParentType != ZoomParentType.GALLERY) {
					this.mTurnWhileZoomedLeftButton.setVisibility(View.VISIBLE);
				}
			} else {
				this.mTurnWhileZoomedLeftButton.setVisibility(View.INVISIBLE);
				if (!this.mIsLastPage && !this.isInZoomTool() && this.mZoomParentType != ZoomParentType.GALLERY) {
					this.mTurnWhileZoomedRightButton.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}
	
	/**
	 * Does various things on touch-up event depending on following definitions
     * mTouchHandledByContentLayout - whether touch was consumed by content layout child view
     * mTouchIsScrollingOrZooming - whether content has been scrolled or scaled since touch-down event
	 * 
	 * @param ev the on-touch-up event, may be null
     * @return whether the touch event was handled by some child element of content layout
	 */
	private boolean handleSingleTapOrGestureEnd(MotionEvent ev) {
		
		// reset value back to false
		mTouchHandledByContentLayout = false;
		
		// adjust event coordinates so they are relevant to local view
		if (ev != null) {
			
			MotionEvent ev1 = this.copyMotionEventForContent(ev);

			// dispatch the event and an up event since no scrolling or zooming happened
	    if (!mTouchIsScrollingOrZooming && !mRunnableStarted) {
	      mTouchHandledByContentLayout = mContentLayoutContainer.dispatchTouchEvent(ev1);
				ev1.setAction(MotionEvent.ACTION_UP);
				mContentLayoutContainer.dispatchTouchEvent(ev1);
			}
		}
		
		if (!mTouchHandledByContentLayout && !mTouchIsScrollingOrZooming && !mRunnableStarted) {
			if (!mManualScrollStarted) {
				for (ZoomScrollViewListener l : mListeners) {
					l.onSingleTapUp(this);
				}
			}
		}
		
		// inform on gesture end
		if (mTouchIsScrollingOrZooming && !mRunnableStarted) {
			// reset gesture up/scale states
			mTouchIsScrollingOrZooming = false;
			for (ZoomScrollViewListener l : mListeners) {
				l.onSettle("onTouch ACTION_UP");
			}
			this.sendDrawRegion();
		}
		
		return mTouchHandledByContentLayout;
	}
	
	private View getChildAtCoordinates(ViewGroup viewGroup, int x, int y) {
		final int childCount = viewGroup.getChildCount();
		
		// Children are searched from last to first, so the topmost child wins. Only leaf views are
		// returned, and a ViewGroup's own area never counts as a hit.
		for (int i = childCount - 1; i >= 0; i--) {
		   final View child = viewGroup.getChildAt(i);
		   
		   if (child instanceof ViewGroup) {
		    
			   Rect rect = new Rect();

			   child.getHitRect(rect);
			   View result = this.getChildAtCoordinates((ViewGroup) child, x - rect.left, y - rect.top);

			   if(result != null) {
			        return result;
			   } 
		   } else {
			   Rect rect = new Rect();

			   child.getHitRect(rect);
			   if (rect.contains(x, y)) {
			        return child;
			   }
		   }
		}
		return null;
	}
	
	public int[] getXYScaledCoords(int x, int y) {
		int xFact = 0;
		if (this.isInPortrait()) {
			if (this.isLeftPagePortrait(x)) {
				xFact = (int) (x - this.getLeftPadding() + Math.abs(this.mScrollX));
			} else {
				xFact = (int) (x - (this.getScaledWidth() + this.mScrollX));
			}
		} else if (this.isLeftPageLandscape(x)) {
			xFact = (int) (x + Math.abs(this.mScrollX) - this.getLeftPadding());
		} else {
			xFact = (int) (x + Math.abs(this.mScrollX) - this.getScaledWidth() / 2f);
		}
		
		int yFact = ((int)(y + Math.abs(this.mScrollY)) - ((int)this.getTopPadding()));
		
		return new int[] { xFact, yFact };
	}
	
	public float getScaleForRectWidth(Rect source) {
		float scale;
		float scaleW = getScaledWidth() / (float) source.width();
		scale = mMinScale * scaleW;
		
		return scale;
	}
	
	public float getScaleForRectHeight(Rect source) {
		float scale;
		float scaleH = getScaledHeight() / (float) source.height();
		scale = mMinScale * scaleH;
		
		return scale;
	}
	
	/**
	 * Calculates rect for zoommin scene based solely on zoomin scene coordinates, not taking borders into account (using mScale)
	 * 
	 * @param currentZoomScene The zoom scene used to calculate the rect
	 * @return The rect corresponding to the zoomin scene
	 */
	private Rect getZoomSceneRect(ZoomSceneObject currentZoomScene) {
		int left = (int)Math.floor(currentZoomScene.getMagazineScene().getSceneX() * mScale);
		int top = (int)Math.floor(currentZoomScene.getMagazineScene().getSceneY() * mScale);
		int right = (int)(left + Math.floor(currentZoomScene.getMagazineScene().getSceneWidth() * mScale));
		int bottom = (int)(top + Math.floor(currentZoomScene.getMagazineScene().getSceneHeight() * mScale));
		return new Rect(left, top, right, bottom);
	}
	
	/**
	 * Check listed zoom scene rects to see if the click has hit a any of them. If so, the hit scene becomes the current zoom scene.
	 * 
	 * @param x The X location of the click point 
	 * @param y The Y location of the click point
	 * @return True if the click point has hit any of the zoom scene rects
	 */
	private boolean checkIfZoomToolClicked(float x, float y) {
		boolean clickedWithinSceneRect = false;
		
		// adjust event positions so match current scale
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			
			int[] xAndY = this.getXYScaledCoords((int) x, (int) y);
			int xFact = xAndY[0];
			int yFact = xAndY[1];
			
			if (this.mZoomScenesList != null) {
				for (int i = 0; i < this.mZoomScenesList.size(); i++) {
					ZoomSceneObject currentZoomScene = mZoomScenesList.get(i);
					Rect sceneRect = this.getZoomSceneRect(currentZoomScene);
					if (sceneRect.contains(xFact, yFact)) {
						if (this.isInPortrait()) {
							if (this.isLeftPagePortrait(x) && currentZoomScene.getPage() == Page.LEFT) {
								clickedWithinSceneRect = true;
								this.mCurrentZoomScene = i;
								break;
							} else if (!this.isLeftPagePortrait(x) && currentZoomScene.getPage() == Page.RIGHT) {
								clickedWithinSceneRect = true;
								this.mCurrentZoomScene = i;
								break;
							}
						} else {
							if (this.isLeftPageLandscape(x) && currentZoomScene.getPage() == Page.LEFT) {
								clickedWithinSceneRect = true;
								this.mCurrentZoomScene = i;
								break;
							} else if (!this.isLeftPageLandscape(x) && currentZoomScene.getPage() == Page.RIGHT) {
								clickedWithinSceneRect = true;
								this.mCurrentZoomScene = i;
								break;
							}
						}
					}
				}
			}
		}
		return clickedWithinSceneRect;
	}
	
	/**
	 * Zooms to specified zoom scene, if a scene is specified. If the scene would be shown at the current scale,
	 * the view is scrolled to the scene instead.
	 * 
	 * @param x The x coordinate of the click point on the zoom scene, used to determine the page
	 * @param y The y coordinate of the click point on the zoom scene
	 * @param zoomScene The zoom scene object
	 * @return True if zoom scene has been specified, and false otherwise.
	 */
	public boolean zoomToZoomScene(float x, float y, ZoomSceneObject zoomScene) {

		Rect mZoomToolSceneRef = null;
		boolean isHandled = false;
		float endScale = this.mMinScale;
		ZoomRectCenter center = null;
		boolean sameScale = false;
		
		if (zoomScene != null ) {
			mZoomToolSceneRef = this.getZoomSceneRect(zoomScene);
			isHandled = true;
		}
		
		if (mZoomToolSceneRef != null) {
			
		
			// choose smaller scale as new scale
			float scaleW = this.getScaleForRectWidth(mZoomToolSceneRef);
            float scaleH = this.getScaleForRectHeight(mZoomToolSceneRef);
            
            if (scaleH < scaleW) {
            	endScale = scaleH;
            	center = ZoomRectCenter.WIDTH;
            } else {
            	endScale = scaleW;
            	center = ZoomRectCenter.HEIGHT;
            }
            // A fit scale below the minimum is raised just above it, so the zoom still animates in
            // slightly instead of ending exactly at mMinScale.
            if (endScale < this.mMinScale) {
            	endScale = this.mMinScale + 0.1f;
            }
            // Both scales are rounded down to 7 decimal places before being compared. This lets
            // nearly equal floats count as the same scale and avoids the zero divisor in
            // getPivotForRect.
            BigDecimal dec = new BigDecimal(mScale, MathContext.DECIMAL32);
            dec = dec.setScale(7, BigDecimal.ROUND_FLOOR);
            BigDecimal endDec = new BigDecimal(endScale, MathContext.DECIMAL32);
            endDec = endDec.setScale(7, BigDecimal.ROUND_FLOOR);
			if (dec.compareTo(endDec) == 0) {
				sameScale = true;
			} else {
				float[] pivot = this.getPivotForRect(mZoomToolSceneRef, endScale, x, y, false, center);
				mScalePivotX = pivot[0];
				mScalePivotY = pivot[1];
			}
			
			this.addZoomToolAnimatedLayout(zoomScene, endScale, center);
		}
		
		if (isHandled) {
			// if the scene rect scale (that means the scale that would fit the rect on screen, if scaled accordingly), equals the current scale, scroll view to the middle of the rect
			if (sameScale) {
				// center the scene rect on screen
				
				int left;
				
				if (this.isInPortrait()) {
					if (this.isLeftPagePortrait(x)) {
						left = (int) (this.getLeftPadding() + (float) mZoomToolSceneRef.left);
					} else {
						left = (int) (this.getScaledWidth() + (float) mZoomToolSceneRef.left);
					}
				} else {
					if (this.isLeftPageLandscape(x)) {
						left = (int) (this.getLeftPadding() + (float) mZoomToolSceneRef.left);
					} else {
						left = (int) ((this.getScaledWidth() / 2f) + (float) mZoomToolSceneRef.left);
					}
				}
				
				int top = (int) ((float) mZoomToolSceneRef.top + this.getTopPadding());
				
				switch (center) {
				case WIDTH:
					int widthOffSet = left + (mZoomToolSceneRef.width() / 2);
					if (widthOffSet < (this.getWidth() / 2)) {
						left = 0;
					} else {
						left = widthOffSet - (this.getWidth() / 2);
					}
					break;
				case HEIGHT:
					int heightOffSet = top + (mZoomToolSceneRef.height() / 2);
					if (heightOffSet < (this.getHeight() / 2)) {
						top = 0;
					} else {
						top = heightOffSet - (this.getHeight() / 2);
					}
					break;
				default:
					break;
				}
				
				mRunnableStarted = true;
				this.mScrollRunnable = new ScrollRunnable(left, top);
		        this.post(mScrollRunnable);
			} else {
				// scene rect scale and current scale are not the same, so zoom into scene rect
				mScaleBegin = true;
				mScaling = true;
				calculateAndApplyTransformations();
				
				mRunnableStarted = true;
				this.mZoomRunnable = new ZoomRunnable(mScale, endScale);
				this.post(this.mZoomRunnable);
			}
			
			for (ZoomScrollViewListener l : mListeners) {
				l.onZoomToolSceneChanged(zoomScene.getZoomToolSceneDisplayText());
			}
		}
		
		return isHandled;
	}
	
	private void addZoomToolAnimatedLayout(ZoomSceneObject zoomTool, float endScale, ZoomRectCenter center) {
		
		Rect rect = getZoomSceneRect(zoomTool);
		
		int rectLeft = (int)Math.floor(rect.left * (this.mMinScale / this.mScale));
        int rectTop = (int)Math.floor(rect.top * (this.mMinScale / this.mScale));
        int rectRight = (int)Math.floor(rect.right * (this.mMinScale / this.mScale));
        int rectBottom = (int)Math.floor(rect.bottom * (this.mMinScale / this.mScale));
        
        // The padding, the view size and the rect are converted back to minimum-scale coordinates.
        // This lets the overlay animation start from the unzoomed layout. In landscape, the padded
        // width is halved to cover one page.
        int originalPaddingTop = (int)Math.floor(this.getTopPadding() * (this.mMinScale / this.mScale));
        int originalPaddingLeft = (int)Math.floor(this.getLeftPadding() * (this.mMinScale / this.mScale));
        
		int originalPaddedHeight = (int)Math.floor(this.getHeight() - (originalPaddingTop * 2));
		int originalPaddedWidth = (int)Math.floor((this.getWidth() - (originalPaddingLeft * 2)) / (this.isInPortrait() ? 1 : 2));
		
		Rect rectInMinScaleCoords = new Rect(rectLeft, rectTop, rectRight, rectBottom);
		
		int rectHeightAfterZoom = (int)Math.floor(rectInMinScaleCoords.height() * (endScale / this.mMinScale));
		int rectWidthAfterZoom = (int)Math.floor(rectInMinScaleCoords.width() * (endScale / this.mMinScale));
		
		float zoomRectBottomAY = (float)(originalPaddedHeight - (rectInMinScaleCoords.bottom - this.mActionBarHeight) + originalPaddingTop) * (endScale / this.mMinScale);
		zoomRectBottomAY += rectHeightAfterZoom / 2;
		
		float zoomRectTopAY = (float)(rectInMinScaleCoords.top + originalPaddingTop) * (endScale / this.mMinScale);
		zoomRectTopAY += rectHeightAfterZoom / 2;
		
		float zoomRectLeftAY = (float)(rectInMinScaleCoords.left + originalPaddingLeft) * (endScale / this.mMinScale);
		zoomRectLeftAY += rectWidthAfterZoom / 2;
		
		float zoomRectRightAY = (float)(originalPaddedWidth - rectInMinScaleCoords.right + originalPaddingLeft) * (endScale / this.mMinScale);
		zoomRectRightAY += rectWidthAfterZoom / 2;
		
		boolean scrollY = false;
		boolean scrollYUp = false;
		boolean scrollXL = false;
		boolean scrollXR = false;
		// The animation pivot is shifted only when the zoomed rect would sit within half a screen
		// of an edge, because the content cannot scroll past that edge to center it.
		if (zoomRectBottomAY <= this.getHeight() / 2 && center == ZoomRectCenter.HEIGHT) {
			scrollY = true;
		}
		if (zoomRectTopAY <= this.getHeight() / 2 && center == ZoomRectCenter.HEIGHT) {
			scrollYUp = true;
		}
		if (zoomRectLeftAY <= this.getWidth() / 2 && center == ZoomRectCenter.WIDTH) {
			scrollXL = true;
		}
		if (zoomRectRightAY <= this.getWidth() / 2 && center == ZoomRectCenter.WIDTH) {
			scrollXR = true;
		}
		
		float zoomPivotChangeXAY = 0;
		float zoomPivotChangeYAY = 0;
		
		if (scrollY) {
			zoomPivotChangeYAY = (this.getHeight() / 2) - zoomRectBottomAY;
		} else if (scrollYUp) {
			zoomPivotChangeYAY = zoomRectTopAY - this.getHeight() / 2;
		} else if (scrollXL && (zoomTool.getPage() == Page.RIGHT && this.mIsFirstPage && this.isInPortrait() && !mStartsWith2Pages || zoomTool.getPage() == Page.LEFT )) {
			zoomPivotChangeXAY = zoomRectLeftAY - (this.getWidth() / 2);
			zoomPivotChangeXAY = zoomPivotChangeXAY + this.getScaleOnHightCompensation(zoomTool.getPage() == Page.RIGHT);
		} else if (scrollXR && (zoomTool.getPage() == Page.LEFT && this.mIsLastPage || zoomTool.getPage() == Page.RIGHT)) {
			zoomPivotChangeXAY = (this.getWidth() / 2) - zoomRectRightAY;
			zoomPivotChangeXAY = zoomPivotChangeXAY + this.getScaleOnHightCompensation(zoomTool.getPage() == Page.RIGHT);
		}
		
		boolean addAnimatiedLayout = true;
		// An existing overlay is reused instead of adding a second one.
		for (int i = 0; i < this.getChildCount(); i++) {
			if (this.getChildAt(i) instanceof ZoomToolAnimatedLayout) {
				addAnimatiedLayout = false;
				mAnimatedLayout = (ZoomToolAnimatedLayout) this.getChildAt(i);
				break;
			}
		}
		if (addAnimatiedLayout) {
			mAnimatedLayout = (ZoomToolAnimatedLayout) LayoutInflater.from(this.getContext()).inflate(R.layout.zoom_tool_animation_container_layout, null);
			this.addView(mAnimatedLayout);
		}
		
		if (mAnimatedLayout != null) {
			mAnimatedLayout.invalidate();
			mAnimatedLayout.startAnimation(((float)rect.width() / this.mScale) * endScale, ((float)rect.height() / this.mScale) * endScale, zoomPivotChangeYAY, zoomPivotChangeXAY, this.mActionBarHeight);
		}
		
	}
	
	/**
	 * Scrolls to location of a zoom scene in a zoom tool. Replaces prviously focused zoom scene location, or closes
	 * the zoom tool or turns the page when there is no further scene in the given direction.
	 * 
	 * @param move Determines which zoom scene is used next
	 */
	public void zoomToNextZoomScene(ZoomToolSceneMove move) {
		
		// An empty scene list closes the zoom tool at once. A null list is not caught here and
		// fails on the first list access below.
		if (this.mZoomScenesList != null && this.mZoomScenesList.size() == 0) {
			this.closeZoomTool(true, false);
		} else {
			switch (move) {
			case MOVE_NEXT:
				// At the last scene of a right page, moving forward turns the page. On a left
				// page, the zoom tool closes and returns to the left start position.
				if (this.mCurrentZoomScene == this.mZoomScenesList.size() - 1) {
					
					if (!this.mIsLastPage && this.mZoomScenesList.get(mCurrentZoomScene).getPage() == Page.RIGHT) {
						for (ZoomScrollViewListener l : mListeners) {
							l.scrollToNextPage();
						}
						return;
					} else if (!this.mIsLastPage && this.mZoomScenesList.get(mCurrentZoomScene).getPage() == Page.LEFT) {
						this.closeZoomTool(true, true);
						return;
					} else {
						this.closeZoomTool(true, false);	
						return;
					}
					
				} else {
					this.mCurrentZoomScene++;
				}
				break;
			case MOVE_PREVIOUS:
				if (this.mCurrentZoomScene == 0) {
					
					if (!this.mIsFirstPage && this.mZoomScenesList.get(mCurrentZoomScene).getPage() == Page.LEFT) {
						for (ZoomScrollViewListener l : mListeners) {
							l.scrollToPreviousPage();
						}
						return;
					} else if (!this.mIsLastPage && this.mZoomScenesList.get(mCurrentZoomScene).getPage() == Page.RIGHT) {
						this.mScrollX = 0;
						this.closeZoomTool(true, true);
						return;
					} else {
						this.closeZoomTool(true, false);
						return;
					}
					
				} else {
					this.mCurrentZoomScene--;
				}
				break;
			case USE_LAST_POSITION:
				this.mCurrentZoomScene = this.mZoomScenesList.size() - 1;
				break;
			case USE_FIRST_POSITION:
				this.mCurrentZoomScene = 0;
				break;
			default:
				break;
			}
			
			ZoomSceneObject zoomScene = this.mZoomScenesList.get(this.mCurrentZoomScene);
			
			float x;
			
			if (isInPortrait()) {
				if (zoomScene.getPage() == Page.RIGHT) {
					// A synthetic click point is built inside the scene, offset by
					// ZOOM_TOOL_CLICK_PADDING, so that the page-detection checks in
					// zoomToZoomScene classify it onto the scene's page.
					x = this.getScaledWidth() + (zoomScene.getMagazineScene().getSceneX() * this.mScale + ZOOM_TOOL_CLICK_PADDING) + this.mScrollX;
				} else {
					x = (zoomScene.getMagazineScene().getSceneX() * this.mScale + ZOOM_TOOL_CLICK_PADDING) + this.mScrollX;
				}
			} else {
				if (zoomScene.getPage() == Page.RIGHT) {
					x = this.getScaledWidth() / 2 + (zoomScene.getMagazineScene().getSceneX() * this.mScale + ZOOM_TOOL_CLICK_PADDING);
				} else {
					x = (zoomScene.getMagazineScene().getSceneX() * this.mScale + ZOOM_TOOL_CLICK_PADDING);
				}
			}
			
			float y = zoomScene.getMagazineScene().getSceneY() * this.mScale + ZOOM_TOOL_CLICK_PADDING;
			
			this.zoomToZoomScene(x, y, zoomScene);
		}
	}
	
	/**
	 * The width of one page at the current zoom, relative to the fitted scale. Example: width
	 * 1000, minScale 0.5 and scale 1.0 give 2000.
	 */
	private float getScaledWidth() {
		return (this.getWidth() * (mScale / this.mMinScale));
	}
	
	private float getScaleOnHightCompensation(boolean secondPage) {
		float scaleCompensation = 0;
		if (secondPage) {
	        float measuredHeight = (float)this.mContentLayout.getMeasuredHeight();
	        float measuredWidth = (float)this.mContentLayout.getMeasuredWidth();
	        measuredWidth = (float)(this.mContentLayout.getMeasuredWidth() / (this.isInPortrait() ? 2 : 1));
	        float scaleH = (float)this.getHeight() / measuredHeight;
	        float scaleW = (float)this.getWidth() / measuredWidth;
	        if (scaleH < scaleW) {
	        	// Horizontal letterbox gap for the second page, applied only when the fit is
	        	// limited by height. It is scaled into current-zoom units.
	        	scaleCompensation = (float)this.getWidth() - (((float)this.mContentLayout.getMeasuredWidth() + (this.mContentLayout.getLeft() * 2)) * this.mMinScale / (this.isInPortrait() ? 2 : 1));
	        }
	        scaleCompensation = scaleCompensation * (this.mScale / this.mMinScale);
		}
		
		return scaleCompensation;
	}
	
	private float getScaledHeight() {
		return (this.getHeight() * (mScale / this.mMinScale));
	}
	
	private float getLeftPadding() {
		return (int) Math.floor(this.mContentLayout.getLeft() * mScale);
	}
	
	private float getTopPadding() {
		return (int) Math.floor(this.mContentLayout.getTop() * mScale);
	}
	
	private void sendDrawRegion() {
		try {
			if (this.getContentLayout() instanceof ZoomContentInterface) {
				ZoomContentInterface content = (ZoomContentInterface) this.getContentLayout();
				content.drawRegion(this.getVisibleRectInViewCoordinates(), this.getScale());
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.getMessage());
		}
	}
	
	private void sendScaleChanged() {
		try {
			if (this.getContentLayout() instanceof ZoomContentInterface) {
				ZoomContentInterface content = (ZoomContentInterface) this.getContentLayout();
				content.onScaleChanged(this.getScale());
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, ex.getMessage());
		}
	}
	
	private MotionEvent copyMotionEventForContent(MotionEvent ev) {
		// The copy is mapped from view coordinates back to unscaled content coordinates by undoing
		// the translation and then the scale. Example: x = 500, mScrollX = -100 and scale 2 give
		// (500 + 100) / 2 = 300.
		MotionEvent ev1 = MotionEvent.obtain(ev);
		
		float x = ev1.getX();
		float y = ev1.getY();
		
		// adjust event coordinates so they are relevant to local view
		x -= mScrollX;
		y -= mScrollY;				
		x /= mScale;
		y /= mScale;
		ev1.setLocation(x, y);
		
		return ev1;
	}
	
	/**
	 * Each instance of this view is provided a set of callback methods which may be used
	 * for retrieving basic info about this view state and modifying certain properties of parent view
	 * 
	 */
    public interface ZoomScrollViewListener {
    	
    	void openZoomTool(ZoomToolSceneMove move);
    	
    	void onZoomToolEntered();

		void scrollToPreviousPage();
		
		void scrollToNextPage();
		
		boolean isInZoomTool();

		void onZoomToolClosed(boolean showZoomedMessage);
		
		void onZoomToolSceneChanged(String additionalText);
		
		void onDominantPageChanged(boolean rightPageIsDominant);
		
		void onVisiblePageChanged(boolean rightPageIsVisible);
		
		void onSettle(String expression);
		
		void onSingleTapUp(ZoomScrollView scrollView);

    }
    
    public enum ZoomToolSceneMove {
    	MOVE_NEXT, MOVE_PREVIOUS, USE_LAST_POSITION, USE_FIRST_POSITION, USE_CURRENT_POSITION
    }
	
	/**
     * Runnable that performs scrolling, either to a given position or as a fling caused by a finger flick
     */
    private class ScrollRunnable implements Runnable {
        private float mDistanceX = 0;
        private float mDistanceY = 0;
        private boolean mStop = false;
        private Scroller mScroller = null;
        
        public ScrollRunnable(int x, int y) {
        	this.mScroller = new Scroller(getContext());

        	// The scroller is given the distance from the current scroll magnitude to the target.
        	// For example, with mScrollX = -300 and a target of 500, the X delta is 300 - 500 =
        	// -200.
        	x = (int) (Math.abs(mScrollX) - x);
        	y = (int) (Math.abs(mScrollY) - y);
        	
            this.mScroller.startScroll((int) mScrollX, (int) mScrollY, x, y, (int) ZoomRunnable.ZOOM_DURATION);

            mDistanceX = this.mScroller.getStartX();
            mDistanceY = this.mScroller.getStartY();
            String msg = String.format(Locale.US, "onScroll: scroll runnable start distance (%.1f, %.1f)", mDistanceX, mDistanceY);
            Log.i(LOG_TAG, msg);
        }
        
        ScrollRunnable(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
            this.mScroller = new Scroller(getContext());
            this.mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
            
            mDistanceX = this.mScroller.getStartX();
            mDistanceY = this.mScroller.getStartY();            
            String msg = String.format(Locale.US, "onFling: scroll runnable start distance (%.1f, %.1f)", mDistanceX, mDistanceY);
            Log.i(LOG_TAG, msg);
        }
        
        @Override
        public void run() {
            if (this.mScroller.isFinished() || mStop) {
                // scroller has finished, just callback that scrolling has stopped
                onPostRun();
            } else {
                // this part does the actual scrolling of the parent view
                this.mScroller.computeScrollOffset();
                // mDistanceX holds the previous scroller position, so subtracting the current one
                // leaves the step moved since the last frame. That step is fed to scroll(), and
                // then the current position is stored for the next frame.
                mDistanceX -= (float)this.mScroller.getCurrX();
                mDistanceY -= (float)this.mScroller.getCurrY();

                String msg = String.format(Locale.US, "Scroll runnable distance (%.1f, %.1f)", mDistanceX, mDistanceY);
                Log.i(LOG_TAG, msg);
                
                // possible early termination of looping behavior in this method
                if (mStop) {
                    onPostRun();
                } else {
                    scroll(mDistanceX, mDistanceY);
                    mManualScrollStarted = false;
                    
                    mDistanceX = (float) this.mScroller.getCurrX();
                    mDistanceY = (float) this.mScroller.getCurrY();
                    msg = String.format(Locale.US, "Scroll runnable current positon (%.1f, %.1f)", mDistanceX, mDistanceY);
                    Log.i(LOG_TAG, msg);
                    
                    if (mStop) {
                    	onPostRun();                
                    } else {
                    	// schedule another view scrolling
                        post(this);
                    }
                }
            }
        }        

        /**
         * Stop the scrolling process (scrolling isn't immediately stopped, rather 
         * the running of the scroller is immediately stopped)
         * 
         */
        public void stop() {
            mStop = true;
        }
        
        /**
         * Do things when scrolling stops
         *
         */
        private void onPostRun() {
        	// mark terminated
        	mTouchIsScrollingOrZooming = false;
        	mRunnableStarted = false;
        	
        	// notify listeners
        	for (ZoomScrollViewListener l : mListeners) {
				l.onSettle("ScrollRunnable finished");
			}
        	
            sendDrawRegion();
        }
    }
    
    /**
     * 
     * Runnable called repeatedly until the view scale
     * reaches the end scale
     */
    private class ZoomRunnable implements Runnable {

        public static final float ZOOM_DURATION = 300.0f; // milliseconds   
        
        private float mStartScale = 1.0f;
        private float mEndScale = 1.0f;
        
        private float mCurrentScale = 1.0f;
        
        private float mStepSizePerMillisecond = 0.0f;
        
        private double mPrevTimestamp = 0.0f;
        
        private boolean mIncrease = true;
        
        private boolean mStop = false;
        
        ZoomRunnable(float startScale, float endScale) {	        	
            this.mStartScale = startScale;
            this.mEndScale = endScale;

    		this.mCurrentScale = this.mStartScale;
    		
    		if (startScale < endScale) {
    			TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_ZOOM_IN, null, 0);
    		} else {
    			TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_ZOOM_OUT, null, 0);
    		}
    		
            // Example: zooming from 1.0 to 4.0 over 300 ms gives 0.01 scale per millisecond. If
            // startScale equals endScale, the step is 0 and the first frame already meets the end
            // test.
            this.mStepSizePerMillisecond = (mEndScale - mStartScale) / ZOOM_DURATION;
            
            if (this.mStepSizePerMillisecond < 0) {
            	this.mIncrease = false;
            }
        }
        
        @Override
        public void run() {

        	// calculate current time
        	double currentTimestamp = (double)(new Date()).getTime();
        	if (mPrevTimestamp == 0) {
        		mPrevTimestamp = currentTimestamp;
        	}
        	// The first frame measures a step of 0 ms because mPrevTimestamp is seeded with the
        	// current time. Later steps use the real elapsed wall time, so the animation takes
        	// about ZOOM_DURATION whatever the frame rate.
        	double step = currentTimestamp - mPrevTimestamp;
        	mPrevTimestamp = currentTimestamp;

        	// increase/decrease scale by scale per millisecond * millisecond passed 
            mCurrentScale = (float)((double)mCurrentScale + ((double)mStepSizePerMillisecond * step));
            
            // reset mScale to endScale if we've surpassed it
            if ((this.mIncrease && this.mCurrentScale >= mEndScale) || (!this.mIncrease && this.mCurrentScale <= mEndScale)) {
                this.mCurrentScale = mEndScale;
                mScale = this.mCurrentScale;
                
                sendScaleChanged();
                calculateAndApplyTransformations();
                onPostRun();
            } else if (mStop) {
            	onPostRun();
            } else {
            	mScale = this.mCurrentScale;
                
                sendScaleChanged();
                calculateAndApplyTransformations();

            	if (mStop) {
            		onPostRun();
            	} else {
                	// schedule another iteration 
                    post(this);
            	}
            }

        }
        
        /**
         * Stop the zooming process (zooming isn't immediately stopped, rather 
         * the running of the runnable is stopped on its next iteration)
         * 
         */
        public void stop() {
            mStop = true;
        }
        
        /**
         * Do things when zooming stops
         *
         */
        private void onPostRun() {
        	// mark terminated
        	mScaleEnd = true;
            mTouchIsScrollingOrZooming = false;
            mRunnableStarted = false;
        	
        	// notify listeners
        	for (ZoomScrollViewListener l : mListeners) {
				l.onSettle("ZoomRunnable finished");
				// Only in portrait, after a zoom-tool animation, listeners are told which page is
				// now visible, based on the current scene's page.
				if (isInZoomTool() && isInPortrait()) {
					l.onVisiblePageChanged(mZoomScenesList.get(mCurrentZoomScene).getPage() == Page.RIGHT);
				}
			}
        	
        	calculateAndApplyTransformations();
            sendDrawRegion();
        }
    }
    
    /**
	 * Each instance of DrawRunnable runs only for pre-honeycomb versions of
	 * android to keep ZoomScrollView drawn.
	 */
    private class DrawRunnable implements Runnable {
    	
    	@Override
    	public void run() {
    		// draw the layout
        	invalidate();
        	// request layout update
        	requestLayout();
        	// schedule another drawing pass 
            postDelayed(this, 40);
    	}
    	
    }
	
	/**
     * Holds the scale and translation applied to the content. Pre-honeycomb versions apply them to the canvas
     * in dispatchDraw, newer versions directly use scaleX, scaleY, x and y attributes.
     */
    private class GeometryTransformations {
        private float mScale = 1.0f;
        private float mTranslateX = 0;
        private float mTranslateY = 0;
        
        public float getScale() {
            return this.mScale;
        }
        public void setScale(float mScale) {
            this.mScale = mScale;
        }
        public float getTranslateX() {
            return mTranslateX;
        }
        public void setTranslateX(float mTranslateX) {
            this.mTranslateX = mTranslateX;
        }
        public float getTranslateY() {
            return mTranslateY;
        }
        public void setTranslateY(float mTranslateY) {
            this.mTranslateY = mTranslateY;
        }
        public GeometryTransformations() {
        }
    }
	
    /**
     * 
     * This class is responsible for resolving scrolling and tap gestures
     */
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {    	

        private final float mDoubleTapScale = mMaxScale;
        private float mOrigScale = mMinScale;
        
        private boolean mRightPageDominant = false;
        private boolean mLeftPageDominant = false;
        
        private boolean mRightPageOnlyVisible = false;
        private boolean mLeftPageOnlyVisible = false;
        
        /**
    	 * onFling
    	 * 
    	 * Starts a ScrollRunnable that performs the fling
    	 * 
    	 * @param e1 MotionEvent when moving the finger starts (corresponds to touch-down)
         * @param e2 MotionEvent at point when fling occured (corresponds to one of the move-touch)
         * @param velocityX velocity of the fling at start
         * @param velocityY velocity of the fling at start
    	 */
        @Override 
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean result = false;
            
            velocityX = velocityX / 1;
            velocityY = velocityY / 1;

            if (e1 != null && e2 != null) {
                String msg = String.format(Locale.US, "onFling velocity (%.1f, %.1f), (%.1f, %.1f), %.1f, %.1f", 
                		e1.getX(), e1.getY(), e2.getX(), e2.getY(), velocityX, velocityY);
                Log.i(LOG_TAG, msg);
                
		        if (mScrollRunnable != null) {
		        	mScrollRunnable.stop();
		        }
		
		        mScrollRunnable = new ScrollRunnable((int) e2.getX(), (int) e2.getY(), (int) velocityX, (int) velocityY, Integer.MIN_VALUE,
		                Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
		        post(mScrollRunnable);
				mRunnableStarted = true;
                mTouchIsScrollingOrZooming = true;
                result = true;
            }

            return result;
        }
   
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        	
        	if (!mTouchHandledByContentLayout && !mInSeekable) {
        		
                mManualScrollStarted = true;
                
                // dominant page calculations
            	float pageMidPoint = mScrollX + (mContentLayoutContainer.getMeasuredWidth() * mScale) / 2;
            	if (pageMidPoint < getMeasuredWidth() / 2) {
            		if (!mRightPageDominant) {
            			mRightPageDominant = true;
            			mLeftPageDominant = false;
            			dominantPageChanged();
            		}
            	} else {
            		if (!mLeftPageDominant) {
	            		mRightPageDominant = false;
	            		mLeftPageDominant = true;
	            		dominantPageChanged();
	            	} 
            	}
            	
            	// only visible page calculations
            	if (pageMidPoint < getMeasuredWidth() / 8.0) {
            		if (!mRightPageOnlyVisible) {
            			mRightPageOnlyVisible = true;
            			mLeftPageOnlyVisible = false;
            			visiblePageChanged();
            		}
            	} else {
            		if (pageMidPoint > (getMeasuredWidth() * 0.875) && !mLeftPageOnlyVisible) {
            			mRightPageOnlyVisible = false;
            			mLeftPageOnlyVisible = true;
	            		visiblePageChanged();
            		}
            	}
            	
            	updateScroll(distanceX, distanceY);
	        }
        	calculateAndApplyTransformations();
        	
        	return true;
        }
        
    	/**
    	 * Not called on double-tap!
    	 */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev) {

        	// adjust event coordinates so they are relevant to local view
        	MotionEvent ev1 = copyMotionEventForContent(ev);
        	
            boolean hit = false;
            
            if (mActivity != null) {
            	int dragSizeX = mActivity.getMenuDragSize().x;
            	int dragSizeY = mActivity.getMenuDragSize().y;
            	
            	// check for menu drag
            	if (!mActivity.isMenuVisible() &&
                        ev.getX() > (Util.getScreenWidth(mActivity, true) - dragSizeX) &&
                        ev.getY() > (Util.getScreenHeight(mActivity, false) - dragSizeY)) {
            		
                    mActivity.toggleMenu();
                    mTouchHandledByContentLayout = false;
                    hit = true;
                } else if (mActivity.isMenuVisible()) {
                    mActivity.toggleMenu();
                    mTouchHandledByContentLayout = false;
                    hit = true;
                }
            }
            
            if (!hit) {
	            // find child view that is at the click location
	            View view = getChildAtCoordinates(mContentLayoutContainer, (int)ev1.getX(), (int)ev1.getY());
	            
	            // check if it is topmost button view
	            View topView = getChildAtCoordinates(ZoomScrollView.this, (int)ev.getX(), (int)ev.getY());
	
	            // check if topmost view is ImageButton
	            if (topView != null && topView instanceof ImageButton && topView.getVisibility() == View.VISIBLE) {
	            	mTouchHandledByContentLayout = ((ImageButton)topView).performClick();
	            } else if (!(view instanceof ProgressBar)) {
		            mTouchHandledByContentLayout = false;
	            	
		            handleSingleTapOrGestureEnd(ev);
	            }
            }
            
            return mTouchHandledByContentLayout;
        }
        
        /**
         * onDoubleTap
         * 
         * double tap is handled in onDoubleTapEvent
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }
        
        /**
         * onDoubleTapEvent
         * 
         * Zoom triggered on ACTION_UP
         */
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {

        	// Any scale within 0.1 of the minimum counts as unzoomed, so a double tap there zooms
        	// in. Any other scale zooms back out to the minimum.
        	mOrigScale = mMinScale;
        	
            switch(e.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	
            	// interrupt current zoom runnable
            	if (mZoomRunnable != null) {
            		mZoomRunnable.stop();
            	}
            	
            	mScalePivotX = e.getX();
                mScalePivotY = e.getY();
                mScaleBegin = true;
                mScaling = true;
                
                calculateAndApplyTransformations();
            	
                String msg = String.format(Locale.US, "onDoubleTap ACTION_DOWN");
                Log.i(LOG_TAG, msg);
                break;
            case MotionEvent.ACTION_UP:
            	
            	// adjust event coordinates so they are relevant to local view
            	MotionEvent ev1 = copyMotionEventForContent(e);
            	
            	boolean scrollBecauseOfZooTool = false;
            	
            	msg = String.format(Locale.US, "onDoubleTap (%.1f, %.1f), %.1f", mScalePivotX, mScalePivotY, mScale);
            	Log.i(LOG_TAG, msg);
            	
            	float endScale;
            	
            	// zoom out to the minimum scale when zoomed, otherwise zoom in
            	if(mScale <= mOrigScale - 0.1f || mScale >= mOrigScale + 0.1f){
            		// scale to min scale
            		endScale = mOrigScale;
                	
                } else {
                	// scale to double tap scale    
                	endScale = mDoubleTapScale;
                }

            	if (checkIfZoomToolClicked(e.getX(), e.getY())) {
            		getHandler().post(new Runnable() {
						@Override
						public void run() {
							for (ZoomScrollViewListener l : mListeners) {
		                        l.openZoomTool(ZoomToolSceneMove.USE_CURRENT_POSITION);
							}
						}
            		});
            		scrollBecauseOfZooTool = true;
        		} else {
                
                	// find child view that is at the click location
                	View view = getChildAtCoordinates(mContentLayoutContainer, (int)ev1.getX(), (int)ev1.getY());

                	Rect zoomRect = null;
                	
                	if (view != null) {
                		// PageViews use logic that can determine the zoom rect based only on the point within the view, so only local coordinates are needed
                        try {
                        	int[] xAndY = getXYScaledCoords((int) e.getX(), (int) e.getY());
        					int xFact = xAndY[0];
        					int yFact = xAndY[1];
        					PageView pv = (PageView) view.getParent();
        					zoomRect = pv.getSmartZoomRect(xFact, yFact);
        				} catch (Exception ex) {
        					Log.d(LOG_TAG, ex.toString());
        				}
                	}
	            	
                	// When zooming in on a page view with a smart-zoom rect, the scale is chosen
                	// to fit the rect's width. Only the X pivot is replaced, so the vertical pivot
                	// stays at the tap point.
                	if (zoomRect != null && endScale == mDoubleTapScale) {
                		endScale = getScaleForRectWidth(zoomRect);
                		if (endScale < mOrigScale) {
                			endScale = mOrigScale + 0.1f;
                		}
	                	
	                	float[] pivot = getPivotForRect(zoomRect, endScale, e.getX(), e.getY(), true, ZoomRectCenter.WIDTH);
	                	mScalePivotX = pivot[0];
	                
	                }
        		}
            	
            	if (!scrollBecauseOfZooTool) {
                	mRunnableStarted = true;
	            	mZoomRunnable = new ZoomRunnable(mScale, endScale);
	            	post(mZoomRunnable);
            	}
            	break;
            }
            
            return true;
        }
        
        private void dominantPageChanged() {
        	for (ZoomScrollViewListener l : mListeners) {
				l.onDominantPageChanged(mRightPageDominant);
			}
        }
        
        private void visiblePageChanged() {
        	for (ZoomScrollViewListener l : mListeners) {
				l.onVisiblePageChanged(mRightPageOnlyVisible);
			}
        }
    }
    
    /**
     * This class is responsible for resolving scaling gesture, broken into several key callbacks
	 * There is no way to cancel an in progress scaling
     */
    private class SimpleScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    	
    	private float mPreviousSpan = 0;
    	
    	private boolean mZoomInTrackEventSent = false;
    	private boolean mZoomOutTrackEventSent = false;
    	private float mDistanceX = 0;
    	private float mDistanceY = 0;

    	/**
    	 * onScale
    	 * 
    	 * Note that there is no reset when touch was handled by content layout
    	 * 
    	 * @param detector scale gesture detector
    	 */
    	@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float span = detector.getCurrentSpan();
            // The scale is multiplied by the ratio of the current span to the previous one, then
            // clamped to [mMinScale, mMaxScale]. mPreviousSpan is set in onScaleBegin, so the
            // first ratio is relative to the start of the pinch.
            float scaleFactor = span / mPreviousSpan;

            if (!mTouchHandledByContentLayout && !mInSeekable) {
	            mScale *= scaleFactor;
	            mScale = Math.max(mMinScale, Math.min(mScale, mMaxScale));
	            
	            // The pan is the distance from the stored pivot to the new focus. Because
	            // updateScroll also moves the pivot, two-finger movement pans the content while it
	            // zooms.
	            mDistanceX = detector.getFocusX() - mScalePivotX;
	            mDistanceY = detector.getFocusY() - mScalePivotY;
	            updateScroll(-mDistanceX, -mDistanceY);
	            
	            String		msg = String.format(Locale.US, "onScale %.1f, %.1f, %.1f, %.1f", mPreviousSpan, span, scaleFactor, mScale);
	            Log.i(LOG_TAG, msg);
	
	            if (span > mPreviousSpan) {
	            	if (!this.mZoomInTrackEventSent) {
	            		TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_ZOOM_IN, null, 0);
	            		mZoomInTrackEventSent = true;
	            		mZoomOutTrackEventSent = false;
	            	}
	            } else 	if (span < mPreviousSpan) {
	            	if (!this.mZoomOutTrackEventSent) {
	            		TrackingManager.getInstance().trackEvent(TrackingEventType.MAGAZINE_ZOOM_OUT, null, 0);
	            		mZoomInTrackEventSent = false;
	            		mZoomOutTrackEventSent = true;
	            	}
	            }
	
	            sendScaleChanged();
	            calculateAndApplyTransformations();
	            mTouchIsScrollingOrZooming = true;
            }
            mPreviousSpan = span;
            return super.onScale(detector);
		}
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mTouchIsScrollingOrZooming = true;
			mPreviousSpan = detector.getCurrentSpan();
            mScalePivotX = detector.getFocusX();
            mScalePivotY = detector.getFocusY();
            mScaleBegin = true;
            mScaling = true;
            
            calculateAndApplyTransformations();
            
            String msg = String.format(Locale.US, "onScaleBegin");
            Log.i(LOG_TAG, msg);
			return super.onScaleBegin(detector);
		}
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
            mScaleEnd = true;
            calculateAndApplyTransformations();
         // take care of forgotten resets on touch
            handleSingleTapOrGestureEnd(null);
            
			super.onScaleEnd(detector);
		}
	};
    
    private class TouchListener implements OnTouchListener {

    	@Override
		public boolean onTouch(View v, MotionEvent ev) {
    		
        	if (isInZoomTool()) {
        		
        		requestDisallowInterceptTouchEvent(true);
        		
        		// Once the zoom tool is active, the listener swaps itself out and sends the
        		// current event to the new listener, so that event is not lost.
        		// ZoomToolOnTouchListener swaps back the same way.
        		View.OnTouchListener listener = new ZoomToolOnTouchListener();
        		setOnTouchListener(listener);
        		
        		listener.onTouch(v, ev);
        	} else {
                mGestureDetector.onTouchEvent(ev);
            
                // pass multi-touch events to the scale detector
                if (ev.getPointerCount() >= 2) {
                	mScaleGestureDetector.onTouchEvent(ev);
                }

				// this allows child view to use and reuse the touch event independedntly 
				// (since parents and child can use same instance of the ev object)
				MotionEvent ev1 = copyMotionEventForContent(ev);	
	            
				mTouchHandledByContentLayout = false;
	
				// check if any child (seekable for example) is active - find child view that is at the click location
				View view = getChildAtCoordinates(mContentLayoutContainer, (int)ev1.getX(), (int)ev1.getY()); 
				
				int action = ev.getAction();
				switch(action) {
		        case MotionEvent.ACTION_DOWN:
		        	// interrupt current scroll runnable
		        	if (mScrollRunnable != null) {
		        		mScrollRunnable.stop();
		        	}
		        	
		            // A touch that starts on a ProgressBar is treated as seekable. The whole
		            // gesture then goes to the content, and scrolling and pinch stay disabled
		            // until ACTION_UP.
		            if (!mTouchIsScrollingOrZooming && view != null && view instanceof ProgressBar) {
		            	mInSeekable = true;
		            	
		            	if(!isAbleToBringUpMenu((int)ev.getX(), (int)ev.getY()))
		            		mContentLayoutContainer.requestDisallowInterceptTouchEvent(true);

		            	mContentLayoutContainer.requestDisallowInterceptTouchEvent(true);
		            	mTouchHandledByContentLayout = mContentLayoutContainer.dispatchTouchEvent(ev1);
		            }
		            // The parent may keep the touch only when it starts in the menu-drag corner or
		            // while the menu is open. Otherwise this view claims the touch.
		            if(!isAbleToBringUpMenu((int)ev.getX(), (int)ev.getY()))
		            	requestDisallowInterceptTouchEvent(true);
		            break;
		        case MotionEvent.ACTION_MOVE:
		        	
		            // pass move events to the seekable child
		            if (!mTouchIsScrollingOrZooming && view != null && mInSeekable) {
		            	if(!isAbleToBringUpMenu((int)ev.getX(), (int)ev.getY()))
		            		mContentLayoutContainer.requestDisallowInterceptTouchEvent(true);
		            	
		            	mTouchHandledByContentLayout = mContentLayoutContainer.dispatchTouchEvent(ev1);
		            }
		            break;
		        case MotionEvent.ACTION_UP:
		           	if (view != null && mInSeekable) {
		           		
		           		if(!isAbleToBringUpMenu((int)ev.getX(), (int)ev.getY()))
		           			mContentLayoutContainer.requestDisallowInterceptTouchEvent(true);

		           		mTouchHandledByContentLayout = mContentLayoutContainer.dispatchTouchEvent(ev1);
		            }
		           	
		           	mInSeekable = false;
		           	
		        	if (mManualScrollStarted) {
		        		handleSingleTapOrGestureEnd(ev);
	            		mManualScrollStarted = false;
	            	}
		        	
		           	requestDisallowInterceptTouchEvent(false);
		            mContentLayoutContainer.requestDisallowInterceptTouchEvent(false);
		        	// cancel any touch handling by content
		            mTouchHandledByContentLayout = false;
		            break;
				}
	            
				String msg = String.format(Locale.US, "onTouch: (%.1f, %.1f), %d, %b", ev.getX(), ev.getY(), action, mTouchHandledByContentLayout);
	            Log.i(LOG_TAG, msg);
				
				calculateAndApplyTransformations();
        	}
    		
			return true;
		}
    	
    }

	private class ZoomToolOnTouchListener implements OnTouchListener {

		private float lastX = 0;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			
			requestDisallowInterceptTouchEvent(true);
			
			if (!isInZoomTool()) {
	        	
				View.OnTouchListener listener = new TouchListener();
	    		setOnTouchListener(listener);
	    		
	    		listener.onTouch(v, event);
	        } else {
	        	// Swipes are ignored while the tool is closing, after a configuration change, and
	        	// while an animation runs, so a scene change cannot begin in the middle of an
	        	// animation.
	        	if (!mZoomToolIsClosing && !mConfigurationChanged && !mRunnableStarted) {
		            mZoomToolGestureDetector.onTouchEvent(event);
		            
		            int action = event.getAction();
		        	switch(action) {
		            case MotionEvent.ACTION_DOWN:
		            	lastX = event.getX();
		            	break;
		            case MotionEvent.ACTION_UP:
		            	
		            	float x = event.getX();
	            		// Only a horizontal travel of more than 10 px between down and up counts
	            		// as a swipe. A swipe to the left moves to the next scene, and a swipe to
	            		// the right moves to the previous one.
	            		if (Math.abs(lastX - x) > 10) {
		            		
		            		if (lastX > x) {
		            			zoomToNextZoomScene(ZoomToolSceneMove.MOVE_NEXT);
		            		} else {
		        				zoomToNextZoomScene(ZoomToolSceneMove.MOVE_PREVIOUS);
		            		}
	            		}
	            		break;
		        	}
	        	}
	        }
			
			return true;
		}
		
    }
    
    private class ZoomToolGestureListener extends GestureDetector.SimpleOnGestureListener {
    	
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        	
        	return false;
        }
        
    	/**
    	 * Fling is not used at the moment
    	 */
        @Override 
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	
            return false;
        }
        
        @Override
    	public boolean onDown(MotionEvent e) {  
            return true;
        }
        
        @Override 
        public boolean onDoubleTap(MotionEvent e) {
        	
        	if (isInZoomTool()) {
        		closeZoomTool(true, true);
        	}
        	
        	return true;
        }
        
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            
        	return false;
        }
        
    }
}
