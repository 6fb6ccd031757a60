/*
 * Base class for the Robolectric tests, with helpers that drive the kiosk the way its host and
 * user would. Setup helpers edit the launcher's manifest meta-data, reset static singletons
 * through reflection and switch the shadow network. Kiosk helpers launch through KioskStart and
 * wait for covers, categories, viewers and started activities. View and menu helpers search the
 * decor view tree for shown views, rows and texts, and input helpers send real touch events. Every
 * wait goes through KioskStart.runUntil, so the app's time only moves while a helper waits.
 */
package com.zenratra.keosklib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.zenratra.keosklib.cover.CoverItem;
import com.zenratra.keosklib.cover.CoverItemList;
import com.zenratra.keosklib.cover.CoverManager;
import com.zenratra.keosklib.cover.CoverManagerStartup;
import com.zenratra.keosklib.cover.grid.CustomGridView;
import com.zenratra.keosklib.database.DatabaseManager;
import com.zenratra.keosklib.sidemenu.menuflipper.covermenu.CoverMenuConstants;
import com.zenratra.keosklib.sidemenu.menuflipper.covermenu.CoverMenuLayout;
import com.zenratra.keosklib.start.KioskStart;
import com.zenratra.keosklib.util.AppConfig;
import com.zenratra.keosklib.viewer.MagazineOverviewAbstract;
import com.zenratra.keosklib.viewer.MagazineViewer;

import org.junit.BeforeClass;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import kioskstub.KioskServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The base of the tests: the kiosk server stand-in runs for each test class, and the helpers that
 * drive the app as its user does (start, left menu, taps, waits) are here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class KioskTestCase {

    /**
     * Runs once per test class, before any of its tests.
     */
    @BeforeClass
    public static void startServer() {
        KioskServer.start();
    }

    // ------------------------------------------------------------------ the app's setup

    /** Changes a meta-data of the start activity in the manifest (null removes it). */
    protected static void setStartupMetaData(String key, Object value) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), CoverManagerStartup.class), PackageManager.GET_META_DATA);
        if (value == null) {
            info.metaData.remove(key);
        } else if (value instanceof Boolean) {
            info.metaData.putBoolean(key, (Boolean) value);
        } else {
            // Any value that is not a Boolean is cast to String, so an Integer, for example,
            // throws ClassCastException here.
            info.metaData.putString(key, (String) value);
        }
        // Registers the edited info with the shadow package manager, so later meta-data lookups
        // for CoverManagerStartup return it.
        shadowOf(pm).addOrUpdateActivity(info);
    }

    /**
     * getDeclaredField does not search superclasses, so type must be the class that declares name;
     * object may be null for a static field.
     */
    protected static Object getField(Object object, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * type must declare the field itself; Field.set on a static final field throws
     * IllegalAccessException even after setAccessible.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The app keeps its database session and the viewer its preferences in statics; a new process
     * starts without them (the tests of a class share one JVM).
     */
    protected static void freshProcessStatics() throws Exception {
        // Only these two statics are reset here; unlike forgetSingletons, the broadcast manager
        // and AppConfig keep their instances.
        setStatic(MagazineOverviewAbstract.class, "sSharedPreferences", null);
        setStatic(DatabaseManager.class, "sInstance", null);
    }

    /**
     * For the classes whose tests stop the server: each test starts as a fresh process, with the
     * server running, and stops the server at its end.
     */
    protected static TestRule freshProcessWithServer() {
        // Used as a rule, before runs ahead of each test and after runs after it even when the
        // test fails, so each test has its own server run.
        return new ExternalResource() {
            @Override
            protected void before() throws Exception {
                KioskServer.start();
                freshProcessStatics();
            }

            @Override
            protected void after() {
                KioskServer.stop();
            }
        };
    }

    /** Forgets the broadcast manager, database session and configuration of the previous test. */
    protected static void forgetSingletons() throws Exception {
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(DatabaseManager.class, "sInstance", null);
        setStatic(AppConfig.class, "mInstance", null);
        // AppConfig is created again right away for the current test's application instead of on
        // its first use.
        AppConfig.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Switches the device's network on or off (the app is not told). */
    protected static void setOnline(boolean online) {
        // Builds one wifi NetworkInfo that is connected or disconnected, and always reports mobile
        // as disconnected, so online means wifi and offline means no network at all.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // Cleared first so only the single network with id 1 remains, whatever earlier calls
        // added.
        shadowOf(cm).clearAllNetworks();
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        // Offline leaves no active network (null), which is how ConnectivityManager reports having
        // none.
        shadowOf(cm).setActiveNetworkInfo(online ? wifi : null);
    }

    /** The session cookie the app got from the kiosk server, or null (an authentication starts without one). */
    protected static String sessionCookie() {
        String value = null;
        if (CookieHandler.getDefault() instanceof CookieManager) {
            // Keeps the last cookie named kiosk_session in store order, so with several of them,
            // for different domains or paths, the last one wins; if the default handler is not a
            // CookieManager the result stays null.
            for (HttpCookie cookie : ((CookieManager) CookieHandler.getDefault()).getCookieStore().getCookies()) {
                if ("kiosk_session".equals(cookie.getName())) {
                    value = cookie.getValue();
                }
            }
        }
        return value;
    }

    protected static String clipboardText() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // String.valueOf turns a null text into the four-letter string null.
        return String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    // ------------------------------------------------------------------ the kiosk

    /** The kiosk as the launcher opens it, once it shows covers; what it started so far is passed over. */
    protected static CoverManager openKiosk() throws Exception {
        CoverManager kiosk = KioskStart.launchKiosk(null);
        waitForCovers(kiosk);
        // Drains every activity start recorded so far, including those of the launch itself, so a
        // later getNextStartedActivity returns only what the test triggers.
        while (shadowOf(kiosk).getNextStartedActivity() != null) {
            // only what the user starts from here on is looked at
        }
        return kiosk;
    }

    /** The kiosk as the launcher opens it, once its grid shows covers, with its controller so that it can be ended. */
    protected static ActivityController<CoverManager> launch() throws Exception {
        final ActivityController<CoverManager> controller = KioskStart.launchKioskController(null);
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Unlike openKiosk, this waits for laid-out grid children and not just an adapter
                // count, so a test can tap a cover right after it.
                CustomGridView grid = shownView(controller.get(), CustomGridView.class);
                return grid != null && grid.getCount() > 0 && grid.getChildCount() > 0;
            }
        }, 30000);
        return controller;
    }

    protected static void waitForCovers(final CoverManager kiosk) throws Exception {
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return KioskStart.coverCount(kiosk) > 0;
            }
        }, 30000);
    }

    /** Waits until the grid shows the covers of the category with this title. */
    protected static void waitForCategory(final CoverManager kiosk, final String title) throws Exception {
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                CustomGridView grid = shownView(kiosk, CustomGridView.class);
                // Needs both a non-empty laid-out grid and an exact title match, so a title set
                // before the grid fills does not end the wait.
                return grid != null && grid.getChildCount() > 0 && title.equals(categoryTitle(kiosk));
            }
        }, 30000);
    }

    protected static String categoryTitle(CoverManager kiosk) {
        return ((TextView) kiosk.findViewById(R.id.category_title_text_view)).getText().toString();
    }

    /** The fragment the kiosk shows in its main container. */
    protected static Fragment mainFragment(CoverManager kiosk) {
        return kiosk.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** Taps the first cover of the grid and returns the viewer it opens (which then comes back). */
    protected static Intent tapFirstCover(CoverManager kiosk) {
        CustomGridView grid = shownView(kiosk, CustomGridView.class);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // The kiosk starts the viewer for a result; answering with RESULT_CANCELED and no data
        // hands control back to the kiosk as if the viewer had closed.
        Intent viewer = shadowOf(kiosk).getNextStartedActivityForResult().intent;
        shadowOf(kiosk).receiveResult(viewer, Activity.RESULT_CANCELED, null);
        return viewer;
    }

    /** The covers the kiosk shows. */
    protected static CoverItemList kioskList(CoverManager kiosk) throws Exception {
        // Reads the private mCurrentCoverItemList field by reflection, so renaming that field in
        // CoverManager breaks this helper and kioskCover.
        return (CoverItemList) getField(kiosk, CoverManager.class, "mCurrentCoverItemList");
    }

    protected static CoverItem kioskCover(CoverManager kiosk, String magExtId) throws Exception {
        for (CoverItem item : kioskList(kiosk).getCoverItems()) {
            // Compares with equals on magExtId, so it must not be null; the first matching cover
            // wins.
            if (magExtId.equals(item.getMagazineExternalId())) {
                return item;
            }
        }
        throw new AssertionError(magExtId + " is not in the kiosk's list");
    }

    /** The intent of the viewer the kiosk started last (request code 101; other started activities are passed over), or null. */
    protected static Intent viewerIntent(CoverManager kiosk) {
        ShadowActivity.IntentForResult started;
        // Dequeues starts-for-result until one has request code REQUEST_ACTION_ON_CLOSE; the ones
        // dequeued before it are dropped, and any started later stay queued for the next call.
        while ((started = shadowOf(kiosk).getNextStartedActivityForResult()) != null) {
            if (started.requestCode == MagazineOverviewAbstract.REQUEST_ACTION_ON_CLOSE) {
                return started.intent;
            }
        }
        return null;
    }

    protected static Intent awaitViewerIntent(final CoverManager kiosk) throws Exception {
        final Intent[] viewer = new Intent[1];
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                viewer[0] = viewerIntent(kiosk);
                return viewer[0] != null;
            }
        }, 30000);
        return viewer[0];
    }

    /** Asks the kiosk to read the magazine (as a tapped cover does) and returns the page viewer's intent it starts. */
    protected static Intent readIntent(CoverManager kiosk, CoverItem cover) {
        // The viewer must be started synchronously, since viewerIntent is read without idling the
        // looper; if nothing was started, intent is null and getComponent throws.
        kiosk.onReadMagazineRequest(cover);
        Intent intent = viewerIntent(kiosk);
        assertEquals(MagazineViewer.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The launcher activity as the host starts it, with the services it binds. */
    protected static CoverManagerStartup startLauncher() {
        // Services are wired first so the startup's bindService calls connect during setup.
        KioskStart.hostServices();
        return Robolectric.buildActivity(CoverManagerStartup.class).setup().get();
    }

    /** The page viewer started with the intent, once it has loaded its magazine. */
    protected static MagazineViewer startViewer(Intent intent) throws Exception {
        // setup runs create, start and resume; the wait then pumps the looper and the services
        // until getMagazineContent is non-null.
        final MagazineViewer viewer = Robolectric.buildActivity(MagazineViewer.class, intent).setup().get();
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return viewer.getMagazineContent() != null;
            }
        }, 30000);
        return viewer;
    }

    protected static Intent awaitStartedActivity(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Takes the next recorded start off the queue, which may be one recorded before
                // this call.
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        }, 30000);
        return next[0];
    }

    /** Types the text into the search field at the top of the left menu and starts the search. */
    protected static void search(CoverManager kiosk, String text) {
        ViewFlipper flipper = (ViewFlipper) kiosk.findViewById(R.id.view_flipper);
        // Looks in the flipper's current page, so the left menu must be on a page that holds
        // R.id.search.
        EditText field = (EditText) flipper.getCurrentView().findViewById(R.id.search);
        field.setText(text);
        // Sends the IME search action as the keyboard would, then idles once so work posted to the
        // main looper runs; work on other threads is not waited for.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the item of the left menu's Mine page. */
    protected static void openMine(CoverManager kiosk, CoverMenuConstants.MINE_MENU item) throws Exception {
        // Reads the private menu fields by reflection and clicks at the index of item in
        // MINE_MENU_SECTIONS, passing that index as the row id too.
        CoverMenuLayout menu = (CoverMenuLayout) getField(kiosk, CoverManager.class, "mCoverMenuLayout");
        ListView mine = (ListView) getField(menu, CoverMenuLayout.class, "mListViewMine");
        int position = Arrays.asList(CoverMenuConstants.MINE_MENU_SECTIONS).indexOf(item);
        mine.performItemClick(mine.getAdapter().getView(position, null, mine), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the left menu's Mine page (opening that page where needed) and returns the grid of the list it shows. */
    protected static CustomGridView mineList(CoverManager kiosk, String row) throws Exception {
        // If the current menu page lacks the row, the Mine item is tapped first to reach that
        // page.
        if (!menuRows(kiosk).contains(row)) {
            tapMenuRow(kiosk, kiosk.getString(R.string.mine_item));
        }
        clickMenuRow(kiosk, row);
        // The title wait applies only when the grid has items and compares with the upper-cased
        // row, e.g. the row Favorites waits for FAVORITES; an empty list returns at once.
        if (shownView(kiosk, CustomGridView.class).getCount() > 0) {
            waitForCategory(kiosk, row.toUpperCase());
        }
        return shownView(kiosk, CustomGridView.class);
    }

    // ------------------------------------------------------------------ the left menu

    /** The list of the left menu's current page. */
    protected static ListView menuList(CoverManager kiosk) {
        ViewFlipper flipper = (ViewFlipper) kiosk.findViewById(R.id.view_flipper);
        // The first ListView in the flipper's current page, found whether it is shown or not.
        return firstView(flipper.getCurrentView(), ListView.class);
    }

    /** The texts of the rows of the left menu's current page. */
    protected static List<String> menuRows(CoverManager kiosk) {
        ListView list = menuList(kiosk);
        List<String> rows = new ArrayList<String>();
        // Rows are built fresh through getView without a convert view, so rows scrolled out of
        // sight are included too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(rowText(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    protected static String rowText(View row) {
        List<TextView> texts = new ArrayList<TextView>();
        // Joins all TextViews in the row in tree order with no separator, shown or not, e.g. a row
        // with Magazines and 12 gives Magazines12.
        collectAll(row, TextView.class, texts);
        StringBuilder text = new StringBuilder();
        for (TextView textView : texts) {
            text.append(textView.getText());
        }
        return text.toString();
    }

    /** Taps the row of the left menu's current page that shows the text (or its back arrow). */
    protected static void clickMenuRow(CoverManager kiosk, String text) {
        // The back label has no list row; it stands for the back arrow on the flipper's current
        // page.
        if (text.equals(kiosk.getString(R.string.back_label))) {
            ViewFlipper flipper = (ViewFlipper) kiosk.findViewById(R.id.view_flipper);
            flipper.getCurrentView().findViewById(R.id.back_arrow).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return;
        }
        ListView list = menuList(kiosk);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is a new view from the adapter, not the one on screen, so the click goes
            // through the list's item listener alone.
            View row = adapter.getView(i, null, list);
            if (rowText(row).equals(text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + text + " in the menu: " + menuRows(kiosk));
    }

    /** Opens the left menu if it is closed and taps the shown row with this text (scrolling the menu to it). */
    protected static void tapMenuRow(final CoverManager kiosk, final String text) throws Exception {
        // The toggle click is not idled here; the wait loop below runs the looper until the row
        // appears.
        if (!kiosk.isMenuVisible()) {
            kiosk.findViewById(R.id.menu_toggle_button).performClick();
        }
        final View[] row = new View[1];
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Each pass looks for a shown ListView child holding a TextView with exactly this
                // text; if none is found, every shown list is scrolled further and the next pass
                // looks again.
                row[0] = findRow(kiosk.getWindow().getDecorView(), text);
                if (row[0] == null) {
                    scrollShownLists(kiosk.getWindow().getDecorView());
                }
                return row[0] != null;
            }
        }, 10000);
        // The row only matched because its parent is a ListView, so this cast holds.
        ListView list = (ListView) row[0].getParent();
        int position = list.getPositionForView(row[0]);
        list.performItemClick(row[0], position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void scrollShownLists(View view) {
        if (view instanceof ListView && view.isShown()) {
            ListView list = (ListView) view;
            // Selects the first visible position plus the child count minus one, e.g. first 0 with
            // 6 children selects 5; with 0 or 1 child it steps on by 1.
            list.setSelection(list.getFirstVisiblePosition() + Math.max(1, list.getChildCount() - 1));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scrollShownLists(group.getChildAt(i));
            }
        }
    }

    private static View findRow(View view, final String text) {
        return findShown(view, new ViewMatch() {
            public boolean matches(View view) {
                // A row is a direct child of a ListView; the text match is exact and
                // case-sensitive.
                return view.getParent() instanceof ListView && containsText(view, text);
            }
        });
    }

    private static boolean containsText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ views

    /** The last shown view of the type, or null. */
    protected static <T extends View> T shownView(Activity activity, Class<T> type) {
        List<T> views = new ArrayList<T>();
        collect(activity.getWindow().getDecorView(), type, views);
        // Returns the one found last in depth-first order, e.g. the later of two shown grids in
        // the tree.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /** The shown views of the type. */
    protected static <T extends View> void collect(View view, Class<T> type, List<T> views) {
        // isShown checks the view and all its ancestors, so once a view is hidden its whole
        // subtree is skipped.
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

    /** The views of the type, shown or not. */
    protected static <T extends View> void collectAll(View view, Class<T> type, List<T> views) {
        if (type.isInstance(view)) {
            views.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectAll(((ViewGroup) view).getChildAt(i), type, views);
            }
        }
    }

    /** The first view of the type, shown or not, or null. */
    protected static <T extends View> T firstView(View view, Class<T> type) {
        List<T> views = new ArrayList<T>();
        collectAll(view, type, views);
        return views.isEmpty() ? null : views.get(0);
    }

    /** What a search of the shown views looks for. */
    protected interface ViewMatch {
        boolean matches(View view);
    }

    /** The first shown view (the view or one inside it) that matches, or null. */
    protected static View findShown(View view, ViewMatch match) {
        // The search is depth-first pre-order, so a matching parent wins over any matching child.
        if (!view.isShown()) {
            return null;
        }
        if (match.matches(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits until a shown view of the activity matches, and returns it. */
    protected static View waitForShown(final Activity activity, final ViewMatch match, long timeoutMillis) throws Exception {
        final View[] found = new View[1];
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Searches the whole window again on every pass, since views can be replaced
                // between passes.
                found[0] = findShown(activity.getWindow().getDecorView(), match);
                return found[0] != null;
            }
        }, timeoutMillis);
        return found[0];
    }

    protected static ViewMatch withId(final int id) {
        return new ViewMatch() {
            public boolean matches(View view) {
                return view.getId() == id;
            }
        };
    }

    /** The first shown view with this id, or null. */
    protected static View shownView(View view, int id) {
        return findShown(view, withId(id));
    }

    /** Waits until a view with this id is shown and taps it. */
    protected static void tapShown(Activity activity, int id) throws Exception {
        // Waits at most 10 seconds; performClick runs the click listener, and the idle then runs
        // what the click posted.
        waitForShown(activity, withId(id), 10000).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View findText(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text);
    }

    /** The shown text view with this text. */
    protected static View findText(View view, final String text) {
        View found = findShown(view, new ViewMatch() {
            public boolean matches(View view) {
                return view instanceof TextView && text.equals(((TextView) view).getText().toString());
            }
        });
        // Throws instead of returning null, so the tap helpers fail with the missing text named.
        if (found == null) {
            throw new AssertionError("no shown view with the text " + text);
        }
        return found;
    }

    /** The image views that show a loaded bitmap. */
    protected static int loadedImages(View view) {
        int count = 0;
        // Counts only BitmapDrawable, so drawables of other types are left out, and hidden image
        // views count too.
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            count++;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += loadedImages(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    // ------------------------------------------------------------------ the user's fingers and the host's time

    /** A finger tap on the middle of the shown text view with this text. */
    protected static void tap(Activity activity, String text) throws Exception {
        tap(activity, findText(activity, text));
    }

    /** A finger tap on the middle of the view, through the window. */
    protected static void tap(Activity activity, View view) throws Exception {
        tapAt(activity, view, 0.5f, 0.5f);
    }

    protected static void tapAt(Activity activity, View view, float fractionX, float fractionY) throws Exception {
        // Asserts first, so a tap on a view that is not shown fails with the view named.
        assertTrue(view + " is not shown", view.isShown());
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Window coordinates of the tap, e.g. a view at (100, 40) sized 200 by 60 with fractions
        // 0.5 gives (200, 70).
        float x = location[0] + view.getWidth() * fractionX;
        float y = location[1] + view.getHeight() * fractionY;
        View root = activity.getWindow().getDecorView();
        long time = SystemClock.uptimeMillis();
        // DOWN then UP 30 ms apart on the uptime clock, dispatched at the decor view so normal
        // touch routing picks the target.
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, x, y, 0));
        // Lets half a second of app time pass so click handlers and delays started by the tap have
        // run.
        idleFor(500);
    }

    /** Lets the app run for this much of its time. */
    protected static void idleFor(long millis) throws Exception {
        // The end is on the app's uptime clock, which runUntil advances by 50 ms per pass; the
        // wall-clock limit adds 10 seconds to millis so slow passes do not time out first.
        final long end = SystemClock.uptimeMillis() + millis;
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return SystemClock.uptimeMillis() >= end;
            }
        }, millis + 10000);
    }

    protected static void waitForText(final Activity activity, final String text) throws Exception {
        try {
            KioskStart.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return KioskStart.visibleTexts(activity).contains(text);
                }
            }, 20000);
        } catch (AssertionError e) {
            // Rethrows with the texts that were visible at the timeout, to show what was on screen
            // instead.
            throw new AssertionError("\"" + text + "\" not shown; visible: " + KioskStart.visibleTexts(activity));
        }
    }

    protected static void waitForToast(final String text) throws Exception {
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // ShadowToast keeps the toasts already shown, so one from before this call also
                // ends the wait unless the test reset ShadowToast.
                return ShadowToast.showedToast(text);
            }
        }, 30000);
    }

    /** Waits for a shown alert other than the previous one (null for any). */
    protected static AlertDialog waitForNewAlert(final AlertDialog previous) throws Exception {
        KioskStart.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
                // Compares by identity so the previous dialog does not count even if it is still
                // showing, and needs isShowing so a newer dismissed dialog does not count either.
                return latest != null && latest != previous && latest.isShowing();
            }
        }, 30000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
