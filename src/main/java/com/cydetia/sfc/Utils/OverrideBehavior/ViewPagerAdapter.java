package com.cydetia.sfc.Utils.OverrideBehavior;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages made of the fragments added with addFrag, in order, each with its tab title. getItem gives
 * back the very instance that was added, so callers may cast it and talk to it.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> mFragmentList = new ArrayList<>();
    private final List<String> mFragmentTitleList = new ArrayList<>();
    /** Given by every caller; no caller's behaviour depends on it. */
    private final boolean mFlag;

    public ViewPagerAdapter(FragmentManager manager, boolean flag) {
        super(manager);
        mFlag = flag;
    }

    public void addFrag(Fragment fragment, String title) {
        mFragmentList.add(fragment);
        mFragmentTitleList.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mFragmentTitleList.get(position);
    }
}
