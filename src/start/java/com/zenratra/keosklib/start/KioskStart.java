/*
 * Runs the kiosk app inside Robolectric, either from main or as the JUnit method start, and offers
 * static helpers that the tests reuse. launchKioskController wires the bound services through
 * hostServices and sets up CoverManagerStartup. It then pumps runUntil until the startup asks for
 * CoverManager and builds that activity from the requested intent. runUntil is the one loop that
 * moves time forward: each pass feeds queued service starts to their controllers and advances the
 * main looper, so every wait passes through it. The other helpers walk the decor view tree to
 * count adapter items, gather shown texts and draw a PNG.
 */
package com.zenratra.keosklib.start;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.cover.CoverTasksService;
import com.zenratra.keosklib.magazine.download.service.MagazineDownloadService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part. It starts the kiosk server stand-in, then runs the launcher
 * activity CoverManagerStartup in Robolectric with the manifest's meta-data, drives the main looper
 * until the kiosk (CoverManager) shows covers, prints the visible texts and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KioskStart {

    public static void main(String[] args) {
        KioskServer.start();
        try {
            // Runs only the start method; each failure's stack trace goes to standard error, and
            // the exit code is 0 only when that single test passed.
            Result result = new JUnitCore().run(Request.method(KioskStart.class, "start"));
            for (Failure failure : result.getFailures()) {
                System.err.println(failure.getTrace());
            }
            System.exit(result.wasSuccessful() ? 0 : 1);
        } finally {
            KioskServer.stop();
        }
    }

    @Test
    public void start() throws Exception {
        final CoverManager kiosk = launchKiosk(null);
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return coverCount(kiosk) > 0;
            }
        }, 60000);
        System.out.println("Kiosk shows " + coverCount(kiosk) + " covers. Visible texts:");
        for (String text : visibleTexts(kiosk)) {
            System.out.println("  " + text);
        }
        // The output path comes from the start.screenshot system property, for example
        // -Dstart.screenshot=out/k.png, and otherwise defaults to target/kiosk-start.png relative
        // to the working directory.
        File screenshot = new File(System.getProperty("start.screenshot", "target/kiosk-start.png"));
        screenshot(kiosk, screenshot);
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
    }

    /**
     * Keyed by service class name and shared by hostServices and runStartedServices, so a service
     * that is started reuses the instance already created for binding instead of getting a second
     * one; every hostServices call clears it.
     */
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<String, ServiceController<? extends Service>>();

    /**
     * Does what Android does for bound services: creates each one and hands its binder to the
     * activities that bind it. Started services are created and run by runUntil. External
     * storage is mounted, as on a device.
     */
    public static void hostServices() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        sServices.clear();
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> type : new Class[] {CoverTasksService.class, MagazineDownloadService.class}) {
            Intent intent = new Intent(app, type);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            sServices.put(type.getName(), controller);
            // After this, a bindService call from the app with an intent equal to this one
            // connects straight to the binder returned here.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), controller.get().onBind(intent));
        }
    }

    @SuppressWarnings("unchecked")
    private static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An implicit intent has no component, so the package manager resolves which service
            // declares it.
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            ServiceController<? extends Service> controller = sServices.get(name);
            if (controller == null) {
                // A service that hostServices did not bind is created on its first start and kept
                // in the map for later starts.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                sServices.put(name, controller);
            }
            // The start id passed is the map's size at this point, for example 2 when only the two
            // bound services exist.
            controller.withIntent(intent).startCommand(0, sServices.size());
        }
    }

    /** Starts the launcher activity with the given intent data (null for none) and returns the kiosk it opens. */
    public static CoverManager launchKiosk(android.net.Uri data) throws Exception {
        return launchKioskController(data).get();
    }

    /** As launchKiosk, with the kiosk's controller (to end it as the host does). */
    public static ActivityController<CoverManager> launchKioskController(android.net.Uri data) throws Exception {
        hostServices();
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.setData(data);
        final CoverManagerStartup startup = Robolectric.buildActivity(CoverManagerStartup.class, launch).setup().get();
        final Intent[] next = new Intent[1];
        runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Every started activity is dequeued and dropped until one targets CoverManager;
                // that intent, extras included, becomes the kiosk's launch intent.
                next[0] = shadowOf(startup).getNextStartedActivity();
                return next[0] != null && next[0].getComponent() != null && CoverManager.class.getName().equals(next[0].getComponent().getClassName());
            }
        }, 30000);
        return Robolectric.buildActivity(CoverManager.class, next[0]).setup();
    }

    /** Runs the main looper, letting background work go on, until the condition holds. */
    public static void runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // The deadline is on the wall clock, so the timeout counts real time, not the looper's
        // simulated time.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms");
            }
            // Each pass runs the queued service starts, advances the main looper's clock by 50 ms
            // and runs whatever falls due, then sleeps 20 ms of real time so background threads
            // can post their results.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // A last idle after the condition holds runs everything already due, so the caller sees
        // settled views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static int coverCount(Activity activity) {
        return countItems(activity.getWindow().getDecorView());
    }

    private static int countItems(View view) {
        // Stops at the first shown AdapterView on each branch and takes its adapter count, so
        // items not yet laid out still count and nested adapter views are not counted twice.
        if (view instanceof AdapterView && view.isShown()) {
            return ((AdapterView<?>) view).getCount();
        }
        int count = 0;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                count += countItems(group.getChildAt(i));
            }
        }
        return count;
    }

    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Math.max(1, ...) keeps createBitmap from getting a zero size when the decor view has no
        // layout yet, giving a 1 by 1 image instead.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
