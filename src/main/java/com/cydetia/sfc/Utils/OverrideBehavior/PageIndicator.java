package com.cydetia.sfc.Utils.OverrideBehavior;

import android.support.v4.view.ViewPager;

/**
 * Page indicator driven by a ViewPager. Because it is also a page-change listener, the pager's
 * events reach it directly. Other listeners are attached through setOnPageChangeListener so events
 * can be forwarded.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {
    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view the ViewPager to bind the indicator to.
     */
    void setViewPager(ViewPager view);

    /**
     * Bind the indicator to a ViewPager.
     *
     * @param view    the ViewPager to bind the indicator to.
     * @param initialPosition the initial position in the ViewPager.
     */
    void setViewPager(ViewPager view, int initialPosition);

    /**
     * <p>Set the current page of both the ViewPager and indicator.</p>
     *
     * @param item the page to select.
     */
    void setCurrentItem(int item);

    /**
     * Set a page change listener which will receive forwarded events.
     *
     * @param listener the ViewPager.OnPageChangeListener to forward events to
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Notify the indicator that the fragment list has changed.
     */
    void notifyDataSetChanged();
}
