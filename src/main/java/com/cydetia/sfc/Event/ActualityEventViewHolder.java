/*
 * Shows a list of events as swipeable pages inside one cell of a recycler fragment. The pager
 * adapter is built on the first bind, or again when resetViewPager was set; binds in between leave
 * the pages as they are. On each page change the map view of the selected page is resumed and the
 * rest are paused. While the user drags the pager, the fragment's refresh is turned off.
 */
package com.cydetia.sfc.Event;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.R;

import java.util.ArrayList;

public class ActualityEventViewHolder extends SNCellHolder<ArrayList<Event>> {

    /**
     * Set by the owner to force a new adapter with the passed list on the next bind; it is cleared
     * once that rebuild is done.
     */
    public Boolean resetViewPager = false;

    private ViewPager mViewPager;
    private EventPageIndicator mPagerAdapter;
    private SNRecyclerFragment mActivityFragment;

    public ActualityEventViewHolder(View itemView, SNRecyclerFragment fragment) {
        super(itemView, false);
        this.mActivityFragment = fragment;
        initViews(itemView);
    }

    private void initViews(View view) {
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
    }

    @Override
    public void onBindViewHolder(final Context context, final ArrayList<Event> listEvent) {

        // Without the flag, a later bind with a different list keeps showing the pages of the
        // first one.
        if (mPagerAdapter == null || resetViewPager) {
            mPagerAdapter = new EventPageIndicator((AppCompatActivity)mActivityFragment.getActivity(), listEvent, true);
            mViewPager.setAdapter(mPagerAdapter);
            // The listener of an earlier build goes, so each page change runs once.
            mViewPager.clearOnPageChangeListeners();
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // resume the map of the selected page, pause the others
                    for (int i=0;  i < mPagerAdapter.getCount(); i++) {
                        // mapViews may be null, shorter than the page count, or hold null entries,
                        // so each index is checked before it is used.
                        if (mPagerAdapter.mapViews != null && i < mPagerAdapter.mapViews.length && mPagerAdapter.mapViews[i] != null) {
                            if (i == position) {
                                mPagerAdapter.mapViews[i].onResume();
                            }
                            else {
                                mPagerAdapter.mapViews[i].onPause();
                            }
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Refresh is off only in the dragging state and comes back on when the state
                    // turns to settling or idle, so a horizontal swipe does not also start a
                    // refresh.
                    mActivityFragment.enableRefresh(state != ViewPager.SCROLL_STATE_DRAGGING);
                }
            });
            resetViewPager = false;
        }
    }
}
