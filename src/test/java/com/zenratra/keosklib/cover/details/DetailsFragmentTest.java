package com.zenratra.keosklib.cover.details;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.zenratra.keosklib.R;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.start.KioskStart;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The kiosk on a tablet whose manifest asks for the details view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class DetailsFragmentTest {

    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    @Test
    public void tabletShowsTheNewestCoverInDetailsAndTheCategoryCoversInItsArchive() throws Exception {
        setStartupMetaData("com.zenratra.startup.defaultView", "DETAILS");
        final CoverManager kiosk = KioskStart.launchKiosk(null);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return KioskStart.visibleTexts(kiosk).contains("Money Weekly Week 10");
            }
        }, 30000);
        assertTrue(KioskStart.visibleTexts(kiosk).contains("Markets, money and the economy every week."));

        kiosk.findViewById(R.id.archiveButton).performClick();
        GridView archive = shownView(kiosk, GridView.class);
        assertEquals(2, archive.getCount());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        archive.performItemClick(archive.getChildAt(1), 1, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        List<String> texts = KioskStart.visibleTexts(kiosk);
        assertTrue(texts.toString(), texts.contains("Daily Courier 03/2024"));
    }

    private static <T extends View> T shownView(Activity activity, Class<T> type) {
        List<T> views = new ArrayList<T>();
        collect(activity.getWindow().getDecorView(), type, views);
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> views) {
        if (!view.isShown()) {
            return;
        }
        if (type.isInstance(view)) {
            views.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, views);
            }
        }
    }

    private static void setStartupMetaData(String key, String value) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), CoverManagerStartup.class), PackageManager.GET_META_DATA);
        info.metaData.putString(key, value);
        shadowOf(pm).addOrUpdateActivity(info);
    }
}
