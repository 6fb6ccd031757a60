/*
 * Holds the two page containers of a double page and hands out start delays, so the right page's
 * effects begin once the left page's have run. Only the right container is ever delayed, and only
 * while the left one reports its elements visible.
 */
package com.zenratra.keosklib.viewer.pages.animation;

import com.zenratra.keosklib.viewer.pages.MagazineObjectsContainerAbstract;

/**
 * Synchronizes the effects of the two pages of a double page: when both pages become visible, the
 * effects of the right page start after those of the left page.
 */
public class AnimationSynchronizer {

    private MagazineObjectsContainerAbstract mLeftObjectsContainer;
    private MagazineObjectsContainerAbstract mRightObjectsContainer;

    public AnimationSynchronizer() {
    }

    public void setLeftObjectsContainer(MagazineObjectsContainerAbstract leftObjectsContainer) {
        mLeftObjectsContainer = leftObjectsContainer;
    }

    public void setRightObjectsContainer(MagazineObjectsContainerAbstract rightObjectsContainer) {
        mRightObjectsContainer = rightObjectsContainer;
    }

    /**
     * @return the time in ms the effects of the given container have to wait
     */
    public long getStartDelay(MagazineObjectsContainerAbstract container) {
        // Containers are compared by identity, so the left page or any other container gets 0. For
        // example, a visible left page with an 800 ms animation delays the right page by 800.
        if (container == mRightObjectsContainer && mLeftObjectsContainer != null && mLeftObjectsContainer.areElementsVisible()) {
            return mLeftObjectsContainer.getAnimationDuration();
        }
        return 0;
    }
}
