/*
 * Keeps a position-indexed list of the fragments the pager has created, filled in instantiateItem
 * and cleared in destroyItem.
 */
package com.zenratra.keosklib.viewer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A FragmentStatePagerAdapter which gives access to its fragments by position; positions whose
 * fragment is destroyed hold null.
 */
public abstract class MagazinePagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

    public MagazinePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Pads with nulls so that set works for any position. For example, if position 3 is
        // created first on an empty list, four nulls are added and index 3 then gets the fragment.
        while (mFragments.size() <= position) {
            mFragments.add(null);
        }
        mFragments.set(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (position < mFragments.size()) {
            mFragments.set(position, null);
        }
        super.destroyItem(container, position, object);
    }

    public ArrayList<Fragment> getFragments() {
        // The live list is returned, not a copy, and entries are null for destroyed positions.
        return mFragments;
    }
}
