/*
 * Feeds a pager from a list of fragments: each page position maps straight to the fragment at that
 * index, and the page count is the list size.
 */
package com.calteto.m60e034f36;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

// Pages through the given fragments
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {

    /**
     * Kept by reference, so later changes to the caller's list change the pages reported.
     */
    private List<Fragment> fragments;

    public MyFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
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
}
