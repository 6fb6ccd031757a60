/*
 * Initializes AppConfig and the analytics EasyTracker with the application context, once per
 * process and before any activity is created.
 */
package com.zenratra.keosklib;

import android.app.Application;

import com.google.analytics.tracking.android.EasyTracker;
import com.zenratra.keosklib.util.AppConfig;

public class KeoskApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppConfig.getInstance(getApplicationContext());
        EasyTracker.getInstance().setContext(getApplicationContext());
    }
}
