/*
 * Pages come straight from the list. getItem runs only when the fragment manager holds no fragment
 * for a page's id, and getItemId supplies that id.
 */
package com.syretec.dnapp.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * A pager over a fixed list of fragments, one page each, in list order. Each page is known by its
 * fragment rather than its position, so an adapter given new fragments shows them, not the pages
 * an earlier adapter left in the fragment manager.
 */
public class MainAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments;

    public MainAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter tags each fragment by its container id and this value, so two
        // adapters' fragments get different tags.
        return System.identityHashCode(fragments.get(position));
    }
}
