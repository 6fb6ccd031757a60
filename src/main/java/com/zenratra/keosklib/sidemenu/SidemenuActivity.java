/*
 * Sends every setContentView overload and setBehindContentView into one Sidemenu that is created
 * on first use, and installs that Sidemenu as the activity's real content view the first time
 * either kind of view arrives. Most public methods forward to the Sidemenu. Those forwards always
 * go through getSideMenu, so they never meet a null instance. onKeyDown puts the Back chain in
 * front of the default key handling. Subclasses plug into that chain by overriding
 * handleBackPressed and onCloseByBackButton.
 */
package com.zenratra.keosklib.sidemenu;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * An activity whose content lies above a side menu. The content view set with setContentView goes
 * into the Sidemenu's above view and the menu set with setBehindContentView into its behind view;
 * both can be set in either order. The Back key first goes to handleBackPressed, then closes an
 * open menu, then asks onCloseByBackButton, and only then closes the activity.
 */
public class SidemenuActivity extends FragmentActivity {

    /**
     * Created lazily by getSideMenu and then kept for the life of the activity, so the content,
     * the menu and all settings land on the same instance.
     */
    private Sidemenu mSidemenu;
    /**
     * Makes attachSidemenu hand the Sidemenu to the framework only once, whichever of
     * setContentView or setBehindContentView is called first.
     */
    private boolean mSidemenuAttached = false;

    public SidemenuActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Creates the Sidemenu here so that it exists before a subclass's onCreate sets content or
        // menu after calling super.
        getSideMenu();
    }

    public Sidemenu getSideMenu() {
        if (mSidemenu == null) {
            mSidemenu = new Sidemenu(this);
        }
        return mSidemenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        // The layout is inflated against the above view without being attached (false), so its
        // root gets layout params meant for that parent; setContentView(View) then keeps those
        // params instead of replacing them.
        setContentView(getLayoutInflater().inflate(layoutResID, getSideMenu().getAboveView(), false));
    }

    @Override
    public void setContentView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view built in code has no params yet; it then fills the whole above view.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        setContentView(view, params);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getSideMenu().setContent(view, params);
        // Attaching happens after the content is set, so the Sidemenu already holds the content
        // when it first becomes the window's content.
        attachSidemenu();
    }

    /**
     * Puts the menu view behind the content.
     */
    public void setBehindContentView(View view) {
        getSideMenu().setMenu(view);
        attachSidemenu();
    }

    private void attachSidemenu() {
        if (!mSidemenuAttached) {
            mSidemenuAttached = true;
            // Calls super because this class's own setContentView overloads put views into the
            // Sidemenu; going through them would try to put the Sidemenu into itself.
            super.setContentView(getSideMenu(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Opens the closed menu and closes the open one.
     */
    public void toggleMenu() {
        getSideMenu().toggleMenu();
    }

    /**
     * True while the menu is open, opening or dragged partly open.
     */
    public boolean isMenuVisible() {
        return getSideMenu().isMenuOpen();
    }

    /**
     * Shows the menu's content: the side menu slides in (the callers show the right menu with it,
     * e.g. before pushing the buy page). Nothing happens when it is already open.
     */
    public void showContent() {
        getSideMenu().openMenu();
    }

    /**
     * Shows the magazine with its menu button again: the side menu slides out (the callers use it
     * after a page jump started from the menu). Nothing happens when it is already closed.
     */
    public void showMenu() {
        getSideMenu().closeMenu();
    }

    public void setMenuOnRight(boolean menuOnRight) {
        getSideMenu().setMenuOnRight(menuOnRight);
    }

    /**
     * How far the content slides aside when the menu is open, i.e. the width of the menu.
     */
    public void setBehindOffset(int offset) {
        getSideMenu().setBehindOffset(offset);
    }

    public void setBehindScrollScale(float scale) {
        getSideMenu().setBehindScrollScale(scale);
    }

    /**
     * Size of the area in the bottom corner on the menu side from which the menu is dragged open.
     */
    public void setMenuDragSize(int width, int height) {
        getSideMenu().setMenuDragSize(width, height);
    }

    public Point getMenuDragSize() {
        return getSideMenu().getMenuDragSize();
    }

    /**
     * While the coverflow is shown its horizontal swipes must not drag the menu open.
     */
    protected void isInCoverflow(boolean inCoverflow) {
        // true turns dragging off and false turns it back on, so callers must call this again when
        // they leave the coverflow.
        getSideMenu().setDragEnabled(!inCoverflow);
    }

    /**
     * Called first on Back. Return true when the key was used up.
     */
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Called on Back when neither handleBackPressed nor an open menu used it. Return true when the
     * subclass closes the screen itself, so the activity is not finished.
     */
    public boolean onCloseByBackButton() {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press runs the chain; auto-repeat events of a held Back key go straight
        // to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (handleBackPressed()) {
                return true;
            }
            if (isMenuVisible()) {
                // An open menu toggles to closed, so this press only closes the menu and the
                // activity stays.
                toggleMenu();
                return true;
            }
            if (onCloseByBackButton()) {
                return true;
            }
        }
        // When every step declines, the default handling runs, and for Back it finishes the
        // activity.
        return super.onKeyDown(keyCode, event);
    }
}
