/*
 * Combines up to three loaded/total pairs (left page, right page, outer objects) into one
 * determinate ProgressBar. Each setter stores its pair or flag and recomputes the bar immediately,
 * so calls can arrive in any order. reset clears only the page pairs and disables the bar until
 * show() is called, while the outer pair survives.
 */
package com.zenratra.keosklib.viewer.loadprogress;

import android.view.View;
import android.widget.ProgressBar;

/**
 * Shows the loading progress of the objects of the visible pages and of the outer objects in one
 * progress bar. In landscape both pages of the double page count, in portrait only the visible one.
 * The bar is hidden while everything counted is loaded.
 */
public class LoadProgressHandler {

    private final ProgressBar mProgressBar;

    private boolean mIsInPortrait;
    private boolean mRightPageVisible;
    /**
     * False between reset() and show(); while false the bar stays hidden whatever the counts are.
     */
    private boolean mEnabled = true;

    private int mLeftLoaded;
    private int mLeftTotal;
    private int mRightLoaded;
    private int mRightTotal;
    private int mOuterLoaded;
    private int mOuterTotal;

    public LoadProgressHandler(ProgressBar progressBar) {
        mProgressBar = progressBar;
    }

    public void setIsInPortrait(boolean isInPortrait) {
        mIsInPortrait = isInPortrait;
        updateProgressBar();
    }

    public void setRightPageVisible(boolean rightPageVisible) {
        mRightPageVisible = rightPageVisible;
        updateProgressBar();
    }

    /**
     * Clears the page counts and hides the bar until show() is called.
     */
    public void reset() {
        mLeftLoaded = 0;
        mLeftTotal = 0;
        mRightLoaded = 0;
        mRightTotal = 0;
        // The outer counts are deliberately not cleared here, so they still count once show()
        // enables the bar again.
        mEnabled = false;
        updateProgressBar();
    }

    public void show() {
        mEnabled = true;
        updateProgressBar();
    }

    public void updateLeftProgress(int objectsLoaded, int totalObjects) {
        mLeftLoaded = objectsLoaded;
        mLeftTotal = totalObjects;
        updateProgressBar();
    }

    public void updateRightProgress(int objectsLoaded, int totalObjects) {
        mRightLoaded = objectsLoaded;
        mRightTotal = totalObjects;
        updateProgressBar();
    }

    public void updateOuterObjectsProgress(int objectsLoaded, int totalObjects) {
        mOuterLoaded = objectsLoaded;
        mOuterTotal = totalObjects;
        updateProgressBar();
    }

    private void updateProgressBar() {
        // With no bar, every update only stores the counts.
        if (mProgressBar == null) {
            return;
        }
        // Each loaded count is capped at its total, so an overshooting pair adds no more than it
        // should. Example: outer 5 of 3 adds 3.
        int loaded = Math.min(mOuterLoaded, mOuterTotal);
        int total = mOuterTotal;
        // The left page counts in landscape and, in portrait, only while the right page is not the
        // visible one. The right page counts in landscape and, in portrait, only while it is
        // visible. Example: landscape, left 2/4, right 1/3, outer 0/0 gives progress 3 of 7.
        if (!mIsInPortrait || !mRightPageVisible) {
            loaded += Math.min(mLeftLoaded, mLeftTotal);
            total += mLeftTotal;
        }
        if (!mIsInPortrait || mRightPageVisible) {
            loaded += Math.min(mRightLoaded, mRightTotal);
            total += mRightTotal;
        }
        // A total of zero, or everything loaded, hides the bar rather than showing it empty or
        // full.
        if (mEnabled && loaded < total) {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setMax(total);
            mProgressBar.setProgress(loaded);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
