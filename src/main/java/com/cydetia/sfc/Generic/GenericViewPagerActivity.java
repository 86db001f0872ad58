/*
 * Base activity that shows a pager of detail fragments, one page per identifier from
 * getFragmentsIdentifier, in array order. The adapter creates each page on demand, stores the
 * identifier in the page's dataObject, lets the subclass prepare it and caches it by identifier.
 * getFragmentForIdentifier can therefore return the live page. Back moves to the previous page and
 * finishes the activity only from the first one.
 */
package com.cydetia.sfc.Generic;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.Activity.LBActivity;
import com.viewpagerindicator.PageIndicator;

import java.util.HashMap;

public abstract class GenericViewPagerActivity extends LBActivity {

    /**
     * Maps each identifier to its live page; getItem and instantiateItem fill it.
     */
    private HashMap<String, GenericViewPagerDetailFragment> mCachedController = new HashMap<>();

    /**
     * Returns null until the pager has created or restored the page for this identifier.
     */
    protected GenericViewPagerDetailFragment getFragmentForIdentifier(String identifier) {
        return mCachedController.get(identifier);
    }

    protected abstract GenericViewPagerDetailFragment getFragmentInstance(String identifier);

    protected abstract void prepareDetailFragment(GenericViewPagerDetailFragment detailFragment);

    /**
     * Array order is page order and its length is the page count; it is read on every getItem and
     * getCount call.
     */
    protected abstract String[] getFragmentsIdentifier();

    protected abstract int getLayout();

    private ViewPager mViewPager;

    private class GenericViewPagerAdapter extends FragmentPagerAdapter {

        public GenericViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public GenericViewPagerDetailFragment getItem(int position) {

            // The position indexes the identifier array, so position 0 uses the first identifier.
            String fragmentIdentifier = getFragmentsIdentifier()[position];

            GenericViewPagerDetailFragment fragment = mCachedController.get(fragmentIdentifier);

            // A page is built and prepared only once per identifier; later calls return the cached
            // one.
            if (fragment == null) {
                fragment = getFragmentInstance(fragmentIdentifier);
                fragment.dataObject = fragmentIdentifier;

                prepareDetailFragment(fragment);

                mCachedController.put(fragmentIdentifier, fragment);
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation the pager hands back the fragments it restored without calling
            // getItem, so those are given their identifier, prepared and cached here.
            GenericViewPagerDetailFragment fragment = (GenericViewPagerDetailFragment) super.instantiateItem(container, position);
            String fragmentIdentifier = getFragmentsIdentifier()[position];
            // Compares by identity, so a restored instance that differs from the cached one
            // replaces it.
            if (mCachedController.get(fragmentIdentifier) != fragment) {
                fragment.dataObject = fragmentIdentifier;
                prepareDetailFragment(fragment);
                mCachedController.put(fragmentIdentifier, fragment);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return getFragmentsIdentifier().length;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayout());

        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        // The layout must contain view_pager; it is used without a null check.
        mViewPager.setAdapter(new GenericViewPagerAdapter(getSupportFragmentManager()));

        PageIndicator indicator = (PageIndicator) findViewById(R.id.indicator);
        // The page indicator is optional.
        if (indicator != null)
            indicator.setViewPager(mViewPager);
    }

    @Override
    public void onBackPressed() {

        // On the first page back finishes with a dim transition; on page 2, for example, it
        // selects page 1 instead.
        if (mViewPager.getCurrentItem() == 0) {
            super.onBackPressed();
            overridePendingTransition(R.anim.dim_in, R.anim.dim_out);
        } else
            // Otherwise, select the previous step.
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
    }
}
