/*
 * Callbacks through which the Smarticle fragments reach their host: article selection, the shared
 * loader, storage folder, cover data, and the menu, buy and end-of-magazine actions.
 */
package com.zenratra.keosklib.viewer.smarticle;

import android.graphics.drawable.Drawable;

import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.serverapi.article.ArticleSummary;
import com.zenratra.keosklib.viewer.loadmanager.LoadManager;

import java.io.File;

/**
 * Interface for SmarticleActivity
 */
public interface SmarticleContainerInterface{
    /**
     * Receives the chosen article's list index and an image the pager can show straight away.
     */
    void onArticleSelected(ArticleSummary articleSummary, int initializationPosition,Drawable drawable);
    LoadManager getLoadManager();
    File getDestinationDir();
    int[] getPagesToCheck();
    CoverItem getCoverItem();
    void showBuy();
    void onMenuButtonPressed();
    void onSmarticleEndReached();
}
