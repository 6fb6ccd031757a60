/*
 * Declares one no-argument callback, onScrollChanged, for implementers.
 */
package com.zenratra.keosklib.sidemenu;

public interface ScrollAboveView {
    void onScrollChanged();
}
