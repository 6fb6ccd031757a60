/*
 * Builds and starts a perspective flip on a ViewAnimator. flipTransition advances the animator by
 * one child and turns the newly shown child from edge-on (plus or minus 90 degrees about its
 * vertical axis) to face-on. A single static slot passes an end-of-flip listener to the next
 * flipTransition call, which takes it and empties the slot. FlipAnimation computes the geometry
 * with a Camera, and the anonymous listener removes the in animation again when the flip ends.
 */
package com.zenratra.keosklib.cover.coverflow;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ViewAnimator;

/**
 * 3D card flip of a ViewAnimator: the child after the one it displays turns in around its vertical
 * axis, as if the card had been turned over. The caller chooses the child (setDisplayedChild) that
 * the flip turns over.
 */
public final class AnimationFactory {

    public enum FlipDirection {
        LEFT_RIGHT,
        RIGHT_LEFT
    }

    /**
     * Told once when the next flip has ended.
     */
    public interface FlipTransitionInterface {
        void onFlipFinished();
    }

    /**
     * One-shot slot, read and cleared by the next flipTransition; it is not tied to any particular
     * view animator.
     */
    private static FlipTransitionInterface sFlipTransitionInterface;

    private AnimationFactory() {
    }

    /**
     * Registers the listener for the end of the next flip only.
     */
    public static void setFlipTransitionInterface(FlipTransitionInterface flipTransitionInterface) {
        sFlipTransitionInterface = flipTransitionInterface;
    }

    /**
     * Turns the child after the displayed one (the first after the last) in; the animation is the in
     * animation of the view animator while it runs.
     */
    public static void flipTransition(final ViewAnimator viewAnimator, FlipDirection direction, long duration) {
        // Taking the listener and clearing the slot here means a listener set for this flip cannot
        // fire for a later one.
        final FlipTransitionInterface listener = sFlipTransitionInterface;
        sFlipTransitionInterface = null;

        // At plus or minus 90 degrees the view is edge-on and invisible. RIGHT_LEFT starts at 90
        // and LEFT_RIGHT at -90; both end at 0, facing the viewer.
        float fromDegrees = direction == FlipDirection.RIGHT_LEFT ? 90f : -90f;
        final Animation flipIn = new FlipAnimation(fromDegrees, 0f);
        flipIn.setDuration(duration);
        flipIn.setInterpolator(new DecelerateInterpolator());
        flipIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // later child changes of the view animator are not animated with this flip
                if (viewAnimator.getInAnimation() == flipIn) {
                    viewAnimator.setInAnimation(null);
                }
                if (listener != null) {
                    listener.onFlipFinished();
                }
            }
        });
        viewAnimator.setInAnimation(flipIn);
        // With 3 children showing child 1, this shows child 2; when child 2 is showing, the modulo
        // wraps to child 0.
        viewAnimator.setDisplayedChild((viewAnimator.getDisplayedChild() + 1) % viewAnimator.getChildCount());
        View currentView = viewAnimator.getCurrentView();
        if (currentView != null) {
            currentView.startAnimation(flipIn);
        } else if (listener != null) {
            listener.onFlipFinished();
        }
    }

    /**
     * Rotation around the vertical center axis of the view, seen in perspective.
     */
    private static class FlipAnimation extends Animation {

        /**
         * Camera z offset at the start of the flip. It shrinks linearly to 0, so the view seems to
         * come closer as it turns.
         */
        private static final float DEPTH_Z = 300f;

        private final float mFromDegrees;
        private final float mToDegrees;
        private float mCenterX;
        private float mCenterY;
        private Camera mCamera;

        public FlipAnimation(float fromDegrees, float toDegrees) {
            mFromDegrees = fromDegrees;
            mToDegrees = toDegrees;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // The rotation pivot is the center of the animated view itself, not of its parent.
            mCenterX = width / 2f;
            mCenterY = height / 2f;
            // Created here, so applyTransformation depends on initialize having run first, as the
            // Animation framework ensures before the first frame.
            mCamera = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Linear in interpolatedTime, which DecelerateInterpolator has already eased. For a
            // flip from 90 to 0, a value of 0.5 gives 45 degrees and a z offset of 150.
            float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
            Matrix matrix = t.getMatrix();
            // save and restore keep each frame's translate and rotate from piling up on the reused
            // Camera.
            mCamera.save();
            // pushed back at the start and brought forward while turning in
            mCamera.translate(0f, 0f, DEPTH_Z * (1f - interpolatedTime));
            mCamera.rotateY(degrees);
            mCamera.getMatrix(matrix);
            mCamera.restore();
            // Moving the center to the origin before the camera matrix, and back after it, turns
            // the view about its own vertical center line instead of its left edge.
            matrix.preTranslate(-mCenterX, -mCenterY);
            matrix.postTranslate(mCenterX, mCenterY);
        }
    }
}
