package com.zenratra.keosklib.viewer.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.zenratra.keosklib.viewer.smarticle.helper.AlphaImageView;

import java.util.Date;

/**
 * This class represents an ImageView that is able to accept zoom and drag actions from the user.
 * Supports zooming in and out with a double tap or pinch event
 * Draggable on all sides of the image
 * 
 */
public class GalleryZoomImageView extends AlphaImageView implements View.OnTouchListener
{
    private static final float MAX_SCALE = 8;
    private static final int INVALID_POINTER_ID = -1;
    public static final float VELOCITY_SCALE = 4.0F;

    private float mPosX;
    private float mPosY;
    private float mLastTouchX;
    private float mLastTouchY;
    private Scroller mScroller;
    private float mMinScale = 1;
    private float mScale = 1;
    private GestureDetector mDetector;
    private ScaleGestureDetector mScaleDetector;
    private boolean mInitialScaleDone;
    private int mActivePointerId = INVALID_POINTER_ID;
    private DrawListener mListener;
    private boolean mIsFirstDraw = true;
    private int mLastHeight;
    private View.OnClickListener mClickListener;

    DrawFilter mFilter;
    boolean mLeftReached = false;
    boolean mTopReached = false;
    boolean mRightReached = false;
    boolean mBottomReached = false;

    private static final int INITAL_SIZE_PROCENT = 90;

    private boolean mKeepOriginalSize = false;

    public boolean mIsZooming ;

    /**
     * Create a new GalleryZoomImageView for the given context
     * 
     * @param context
     */
    public GalleryZoomImageView(Context context)
    {
        super(context);
        init();
    }

    /**
     * Create a new GalleryZoomImageView for the given context with the given attribute
     * 
     * @param context
     * @param attrs
     */
    public GalleryZoomImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    @Override
    public void init()
    {
        super.init();
        mDetector = new GestureDetector(getContext(), new ImageGestureDetector());
        mScaleDetector = new ScaleGestureDetector(getContext(), new ImageScaleGestureDetector());
        mScroller = new Scroller(getContext(), new DecelerateInterpolator());
        setOnTouchListener(this);
        mFilter = new PaintFlagsDrawFilter(0, Paint.DITHER_FLAG);
    }

    /**
     * If set to true, the image will be maintained in saved size and fit to the canvas
     * @param keepOriginalSize
     */
    public void setKeepOriginalSize(boolean keepOriginalSize)
    {
    	mKeepOriginalSize = keepOriginalSize;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l)
    {
        mClickListener = l;
    }

    public void rescale()
    {
        mInitialScaleDone = false;
        mPosX = 0;
        mPosY = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.save();
        canvas.setDrawFilter(mFilter);
        canvas.concat(getImageMatrix());
        if (getDrawable() != null)
        {
            // The fit scale is recomputed on the first draw, after rescale(), and whenever the
            // canvas height differs from the last one seen, so a rotation refits the image and
            // drops any zoom.
            if (!mInitialScaleDone || hasOrientationChanged(canvas.getHeight()))
            {
                calculateInitialScale(canvas.getWidth(), canvas.getHeight());
                mInitialScaleDone = true;
            }
            
            if (mIsFirstDraw)
            {
                if (mListener != null)
                    mListener.onImageDrawn();
                mIsFirstDraw = false;
            }

            // The pivot is the drawable's centre in its own coordinates, so scaling keeps the
            // image centred and a zero offset shows the middle of the image.
            float pivotX  = getDrawable().getIntrinsicWidth()/2;
            float pivotY  = getDrawable().getIntrinsicHeight()/2;

            float scaledWidth = getDrawable().getIntrinsicWidth()*mScale;
            float scaledHeight = getDrawable().getIntrinsicHeight()*mScale;

            // Runs before the translate so an offset pushed past a border is clamped in the same
            // frame.
            checkBoundary(scaledWidth,scaledHeight,canvas.getWidth(),canvas.getHeight());

            // Offsets are applied only while zoomed beyond the fit scale, and only on an axis
            // where the scaled image is larger than the canvas; otherwise the image stays centred
            // even though mPosX and mPosY may hold values.
            if(mScale > mMinScale)
            {
                //if the image is wider than the canvas and higher than the canvas go
                // both way dragged
                if(scaledWidth > canvas.getWidth() && scaledHeight > canvas.getHeight())
                    canvas.translate(mPosX,mPosY);
                    //if the image is wider than the canvas go only left/right dragged
                else if(scaledWidth > canvas.getWidth())
                    canvas.translate(mPosX,0);
                    //if the image is higher than the canvas go only up/down dragged
                else if(scaledHeight > canvas.getHeight())
                    canvas.translate(0, mPosY);
            }

            canvas.scale(mScale,mScale,pivotX,pivotY);
            getDrawable().draw(canvas);
        }
        canvas.restore();
    }

    /**
     * Calculate the minimum scale
     * The minimum scale is either 1 or the scale to make at least on of the borders fit to the canvas
     *
     * @param canvasWidth
     * @param canvasHeight
     */
    private void calculateInitialScale(float canvasWidth, float canvasHeight)
    {
        float scale = 0;
        float oldScale = 0;
        int bitmapW = getDrawable().getIntrinsicWidth();
        int bitmapH = getDrawable().getIntrinsicHeight();

        if (mKeepOriginalSize)
        {
            // In this mode the ratios are bitmap over canvas, so a 500 x 400 bitmap on a 1000 x
            // 800 canvas gives 0.5 for both and the minimum becomes 0.5; any side larger than the
            // canvas keeps scale 1.
            scale = bitmapH / canvasHeight;
            oldScale = bitmapW / canvasWidth;

            if (!(bitmapH > canvasHeight) && !(bitmapW > canvasWidth))
            {
                if (scale > oldScale)
                    mMinScale = scale;
                else
                    mMinScale = oldScale;
            }
            else
            {
                mMinScale = 1;
            }
        }

        else
        {
            // Percentages of the canvas the image would cover at scale 1. Example: a 2000 px high
            // bitmap on a 1000 px canvas gives 200, so the scale becomes 90 / 200 = 0.45 and the
            // image fills 90 % of the limiting side.
            float currentHeightProcentage = (bitmapH*100)/canvasHeight;
            float currentWidthProcentage = (bitmapW*100)/canvasWidth;

            if (currentHeightProcentage > currentWidthProcentage)
            {
                mMinScale = (float)INITAL_SIZE_PROCENT/currentHeightProcentage;
            }

            else
            {
                mMinScale = (float)INITAL_SIZE_PROCENT/currentWidthProcentage;
            }
        }

        // Every recomputation resets the current zoom to the fit scale.
        mScale = mMinScale;
    }

    /**
     * Checks if the last view height is the same than the current view height
     * @param currentHeight
     * @return True if the height has changed (orientation has changed) or was not known yet, otherwise false
     */
    private boolean hasOrientationChanged(int currentHeight)
    {
        // A stored height of 0 means no height was seen yet, so the first call always reports a
        // change.
        boolean orientationChanged = false;
        if (mLastHeight == 0)
        {
            orientationChanged = true;
            mLastHeight = currentHeight;
        }
        else if (mLastHeight != currentHeight)
        {
            orientationChanged = true;
            mLastHeight = currentHeight;
        }
        return orientationChanged;
    }

    /**
     * Checks all four borders to see if any border is reached on scale rescale
     * @param scaledWidth
     * @param scaledHeight
     * @param canvasWidth
     * @param canvasHeight
     */
    private void checkBoundary(float scaledWidth , float scaledHeight , int canvasWidth , int canvasHeight)
    {
        // With the image centred, it can move half of its overhang each way. Example: 1500 px
        // scaled width on a 1000 px canvas allows mPosX in -250..250.
        float maxScrollOnX = (scaledWidth - canvasWidth)/2;
        float maxScrollOnY = (scaledHeight - canvasHeight)/2;

        // A negative offset moves the image left and exposes its right edge. The first pass beyond
        // the limit only sets the flag; the clamp happens on the next draw while the flag is still
        // set.
        if(mPosX < 0)
        {
            mLeftReached = false;
            //check if the right bound is reached
            if(Math.abs(mPosX) > maxScrollOnX && !mRightReached)
                mRightReached = true;
                //the right bound is no longer reached
            else if(Math.abs(mPosX) < maxScrollOnX)
                mRightReached = false;
                //if the border is passed the value is set to the maximum value to draw the ImageView in bounds
            else if(mRightReached)
                mPosX = -maxScrollOnX;
        }
        else
        {
            mRightReached = false;
            //check if the left bound is reached
            if(Math.abs(mPosX) > maxScrollOnX && !mLeftReached)
                mLeftReached = true;
                //the left bound is no longer reached
            else if(Math.abs(mPosX) < maxScrollOnX)
                mLeftReached = false;
                //if the border is passed the value is set to the maximum value to draw the ImageView in bounds
            else if(mLeftReached)
                mPosX = maxScrollOnX;
        }

        // The vertical axis follows the same rule: a negative offset exposes the bottom edge.
        if(mPosY < 0)
        {
            mTopReached = false;
            //check if the bottom bound is reached
            if(Math.abs(mPosY) > maxScrollOnY && !mBottomReached)
                mBottomReached = true;
                //the bottom bound is no longer reached
            else if(Math.abs(mPosY) < maxScrollOnY)
                mBottomReached = false;
                //if the border is passed the value is set to the minimum value to draw the ImageView in bounds
            else if(mBottomReached)
                mPosY = -maxScrollOnY;
        }
        else
        {
            mBottomReached = false;
            //check if the top bound is reached
            if(Math.abs(mPosY) > maxScrollOnY && !mTopReached)
                mTopReached = true;
                //the top bound is no longer reached
            else if(Math.abs(mPosY) < maxScrollOnY)
                mTopReached = false;
                //if the border is passed the value is set to the maximum value to draw the ImageView in bounds
            else if(mTopReached)
                mPosY = maxScrollOnY;
        }
    }

    /**
     * Register a draw listener for this ImageView to get informed when the first draw happens
     * @param l
     */
    public void setDrawListener(DrawListener l)
    {
        mListener = l;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        //enable parent scroll if zoom is at minimum scale
        if(mScale > mMinScale)
            getParent().requestDisallowInterceptTouchEvent(true);
        else
            getParent().requestDisallowInterceptTouchEvent(false);
        float x = 0, y = 0;
        // Let the gesture detectors inspect all events.
        mDetector.onTouchEvent(event);
        mScaleDetector.onTouchEvent(event);

        final int action=event.getAction();
        switch (action & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
            {
                // A touch stops a running fling.
                mScroller.forceFinished(true);
                x = event.getX();
                y = event.getY();

                mLastTouchX = x;
                mLastTouchY = y;
                mActivePointerId = event.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                // The pointer is looked up by id, not index, because indexes shift when other
                // fingers go up or down.
                final int pointerIndex = event.findPointerIndex(mActivePointerId);
                x = event.getX(pointerIndex);
                y = event.getY(pointerIndex);

                // drag only with a single pointer and while no scale gesture is in progress
                if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1)
                {
                    final float dx = x - mLastTouchX;
                    final float dy = y - mLastTouchY;

                    mPosX += dx;
                    mPosY += dy;

                    //ensures redraw
                    invalidate();
                }
                else
                {
                    // A second finger or an active pinch resets the drag offset, so the image
                    // recentres while pinching.
                    mPosX = 0;
                    mPosY = 0;
                }
                // The last position is updated in both branches so a drag after a pinch starts
                // from the current finger position without a jump.
                mLastTouchX = x;
                mLastTouchY = y;
                break;
            }

            case MotionEvent.ACTION_UP:
                mActivePointerId = INVALID_POINTER_ID;
                break;

            case MotionEvent.ACTION_CANCEL:
                mActivePointerId = INVALID_POINTER_ID;
                break;

            case MotionEvent.ACTION_POINTER_UP:
            {
                final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int pointerId = event.getPointerId(pointerIndex);
                 if (pointerId == mActivePointerId)
                 {
                     // This was our active pointer going up. Choose a new
                     // active pointer and adjust accordingly.
                     final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                     mLastTouchX = event.getX(newPointerIndex);
                     mLastTouchY = event.getY(newPointerIndex);
                     mActivePointerId = event.getPointerId(newPointerIndex);
                 }
                break;
            }
        }
        // Always consuming the event keeps the gesture stream coming to this view.
        return true;
    }

    /**
     * Handles the scaling of this View at pinch events
     * Scale is restricted to min and max scale values of this ImageView
     * 
     */
    private class ImageScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            mScale *= detector.getScaleFactor();
            // Keeps the pinch zoom between the fit scale and MAX_SCALE.
            mScale = Math.max(mMinScale, Math.min(mScale, MAX_SCALE));
            invalidate();
            return true;
        }
    }

    /**
     * Handles all GestureEvents for this ImageView
     * Double tap, single tap, scroll and fling are handled by this class
     * 
     */
    private class ImageGestureDetector extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            // A double tap during a running zoom animation is ignored, so two animations never
            // change mScale at once.
            if(!mIsZooming)
            {
                ZoomRunnable runnable = new ZoomRunnable();
                post(runnable);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            // Fling velocity is divided by VELOCITY_SCALE to shorten the throw, for example 4000
            // px/s becomes 1000.
            FlingRunnable runnable  = new FlingRunnable(velocityX/VELOCITY_SCALE, velocityY/VELOCITY_SCALE);
            post(runnable);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            if (mClickListener != null)
                mClickListener.onClick(GalleryZoomImageView.this);
            // Returning false leaves the tap unconsumed by the detector; onTouch still returns
            // true.
            return false;
        }
    }

    /**
     * This Runnable is responsible for an animated zoom in and out
     * On single zoom action the zoom can be at minimum or maximum only
     * All following zoom actions are done by touch on the image
     * 
     */
    private class ZoomRunnable implements Runnable
    {
        private float mStartScale;
        private float mEndScale;
        private float mCurrentScale;

        private float mStepSizePerMillisecond;
        private double mPrevTimestamp;

        private boolean mIncrease;

        public static final float ZOOM_DURATION = 300f;

        ZoomRunnable()
        {
            mStartScale = 1;
            mEndScale = 1;
            mCurrentScale = 1;
            mStepSizePerMillisecond = 0;
            mPrevTimestamp = 0;
            mIncrease = true;

            mStartScale = mScale;
            // The zoom toggles: from any zoomed state it goes back to the fit scale, and from the
            // fit scale it goes to MAX_SCALE.
            mEndScale = (mStartScale > mMinScale) ? mMinScale : MAX_SCALE;
            mCurrentScale = mStartScale;
            // Linear change spread over ZOOM_DURATION ms. Example: from 1 to 8 the step is 7 /
            // 300, about 0.0233 per ms.
            mStepSizePerMillisecond = (mEndScale - mStartScale) / ZOOM_DURATION;
            if(mStepSizePerMillisecond < 0)
                mIncrease = false;
        }

        @Override
        public void run()
        {
            mIsZooming = true;
            double currentTimestamp = (new Date()).getTime();
            double differenceInTime;
            double dScale;

            // The first frame has zero elapsed time, so the timing starts from the first run, not
            // from construction.
            if(mPrevTimestamp == 0)
                mPrevTimestamp = currentTimestamp;

            differenceInTime = currentTimestamp - mPrevTimestamp;
            mPrevTimestamp = currentTimestamp;

            dScale = mStepSizePerMillisecond * differenceInTime;
            mCurrentScale += dScale;

            // The direction flag decides which overshoot ends the animation; the end value is then
            // set exactly so there is no drift.
            if ((mIncrease && mCurrentScale >= mEndScale) || (!mIncrease && mCurrentScale <= mEndScale))
            {
                mCurrentScale = mEndScale;
                mScale = mCurrentScale;
                mIsZooming = false;
            }
            else
            {
                mScale = mCurrentScale;
                post(this);
            }
            invalidate();
        }
    }

    /**
     * Handles the dragging motion on touch up
     * The fling is stopped on an axis once one of its borders is reached
     *
     */
    private class FlingRunnable implements Runnable {
        private int mLastX;
        private int mLastY;

        public FlingRunnable(float velocityX , float velocityY)
        {
            mLastX = (int) mPosX;
            mLastY = (int) mPosY;
            // The fling bounds are unlimited; borders are enforced only through the reached flags
            // and the clamp in checkBoundary.
            mScroller.fling(mLastX, mLastY,(int)velocityX, (int)velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);
        }

        @Override
        public void run()
        {
            if (!mScroller.isFinished())
            {
                mScroller.computeScrollOffset();

                // The scroller works in integer positions, so deltas from its last position are
                // added to the float offset.
                float dX = (mScroller.getCurrX() - mLastX);
                float dY = (mScroller.getCurrY() - mLastY);

                // fling only, if left or right border is not reached
                if(!mLeftReached && !mRightReached)
                    mPosX += dX;
                // fling only, if top or bottom border is not reached
                if(!mTopReached && !mBottomReached)
                    mPosY += dY;

                invalidate();
                mLastX = mScroller.getCurrX();
                mLastY = mScroller.getCurrY();

                post(this);
            }
            else
            {
                invalidate();
            }
        }
    }

    /**
     * Listener that is informed when the image is drawn for the first time
     * 
     */
    public interface DrawListener
    {
        public void onImageDrawn();
    }
}
