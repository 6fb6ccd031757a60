package com.zenratra.keosklib.viewer.smarticle.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.Date;

/**
 * Class to show fading in and out image animation
 */
public class AlphaImageView extends ImageView {

    /**
     * Alpha handed to the drawable on every draw, in the 0-255 range of Drawable.setAlpha; 255
     * means fully opaque.
     */
    private int alpha = 255;
    private Handler mAnimationHandler;
    private AlphaAnimation mAnimation;

    /**
     * Constructor to init the view
     *
     * @param context
     */
    public AlphaImageView(Context context) {
        super(context);
        init();
    }

    /**
     * Constructor to init the view
     *
     * @param context
     * @param attrs
     */
    public AlphaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor to init the view
     *
     * @param context
     * @param attrs
     * @param defStyle
     */
    public AlphaImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Init the view
     */
    public void init() {
        // The Handler binds to the looper of the constructing thread, so every animation step
        // posted to it runs on that thread.
        mAnimationHandler = new Handler();
    }

    ;

    /**
     * Draw.
     *
     * @param canvas the canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {

        if (getDrawable() != null) {
            // Alpha is pushed into the drawable just before drawing, so a changed value only shows
            // once the view is invalidated.
            getDrawable().setAlpha(alpha);
        }

        super.onDraw(canvas);

    }

    ;

    /**
     * Set the alpha value
     *
     * @param alpha
     */
    public void setAlphaValue(int alpha) {
        this.alpha = alpha;
    }

    ;

    public void setAlphaAnimation(int startAlpha, int endAlpha, int duration) {
        // Building the animation already sets alpha to startAlpha and redraws, even if
        // startAlphaAnimation is never called.
        mAnimation = new AlphaAnimation(startAlpha, endAlpha, duration);
    }

    /**
     * Start the animator
     */
    public void startAlphaAnimation() {
        if (mAnimation != null) {
            this.mAnimationHandler.post(mAnimation);
        }
    }

    /**
     * Stop the animator
     */
    public void stopAlphaAnimation() {
        if (mAnimation != null) {
            mAnimation.stopAnimation();
        }
    }

    /**
     * Class which implements a runtime to fade an image in or out
     */
    private class AlphaAnimation implements Runnable {
        private int mStartAlpha = 0;
        private int mEndAlpha = 0;
        private float mStepSizePerMillisecond = 0;
        private float mCurrentAlpha;
        private double mPrevTimestamp = 0;
        private int mDuration = 0;
        private boolean mIncrease = true;
        private boolean mStopAnimation = false;

        /**
         * Init the function
         *
         * @param startAlpha
         * @param endAlpha
         * @param duration
         */
        public AlphaAnimation(int startAlpha, int endAlpha, int duration) {

            mStartAlpha = startAlpha;
            mEndAlpha = endAlpha;
            mCurrentAlpha = startAlpha;
            mDuration = duration;

            // Set the alpha start value immediatelty
            alpha = startAlpha;
            AlphaImageView.this.invalidate();

            //Calculate the delta value, if the duration is 0, we set move from start to end in one step
            if (duration != 0) {
                // Example: fading 0 to 255 over 500 ms gives 0.51 alpha per millisecond.
                mStepSizePerMillisecond = (float) (endAlpha - startAlpha) / duration;
            }

            // A negative step means fading out; run uses this direction to detect when the end
            // value has been reached or passed.
            if (mStepSizePerMillisecond < 0) {
                mIncrease = false;
            }
        }

        /**
         * Run the alpha animation
         */
        public void run() {
            if (mStartAlpha == mEndAlpha) {
                //Don't do anything
            } else if (mDuration == 0) {
                alpha = mEndAlpha;
                AlphaImageView.this.invalidate();
            } else {

                double timestamp = new Date().getTime();
                // The first frame measures zero elapsed time, so it still shows the start value.
                if (mPrevTimestamp == 0) {
                    mPrevTimestamp = timestamp;
                }
                double millisecondsPassed = timestamp - mPrevTimestamp;
                mPrevTimestamp = timestamp;
                mCurrentAlpha += mStepSizePerMillisecond * millisecondsPassed;
                // Groups as (increasing and at or above end) or (decreasing and at or below end);
                // overshoot is clamped to the end value.
                if (mIncrease && mCurrentAlpha >= mEndAlpha || !mIncrease && mCurrentAlpha <= mEndAlpha) {
                    // The end value has been reached or passed
                    alpha = mEndAlpha;
                    AlphaImageView.this.invalidate();
                } else {
                    // Stopping only prevents further frames; the alpha stays wherever the last
                    // frame left it.
                    if (!mStopAnimation) {
                        alpha = (int) mCurrentAlpha;
                        AlphaImageView.this.invalidate();
                        // Reposts itself, one frame per message, until the end value is reached or
                        // the animation is stopped.
                        mAnimationHandler.post(this);
                    }
                }
            }
        }

        public void stopAnimation() {
            mStopAnimation = true;
        }
    }
}
