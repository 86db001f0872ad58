/*
 * Keeps a row of icons in step with a ViewPager: setViewPager registers this view as the pager's
 * page listener and builds the icons, and onPageSelected moves the selection. Each of the three
 * page callbacks is passed on to the listener given to setOnPageChangeListener, when there is one.
 * The icon count comes from setRealNbItems, not from the adapter, so until it is called a single
 * icon is shown.
 */
package com.cydetia.sfc.Utils.OverrideBehavior;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.viewpagerindicator.IconPagerAdapter;

/**
 * Icon dots for a pager that repeats its pages (an adapter count far larger than the real number of
 * items): one icon per real item, from the adapter's IconPagerAdapter, and the page shown is
 * position % realNbItems.
 */
public class SPIconPageIndicator extends LinearLayout implements PageIndicator {

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    /**
     * Starts at 1 and is kept at 1 or more, so the modulo in select never divides by zero.
     */
    private int mRealNbItems = 1;
    private int mSelectedIndex;

    public SPIconPageIndicator(Context context) {
        this(context, null);
    }

    public SPIconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setRealNbItems(int realNbItems) {
        // A zero or negative count becomes 1. The icons are rebuilt at once; with no pager bound
        // yet this only clears them.
        mRealNbItems = Math.max(1, realNbItems);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Binding the same pager again does nothing, so the listener is never added twice.
        if (mViewPager == view) return;
        if (mViewPager != null) mViewPager.removeOnPageChangeListener(this);
        PagerAdapter adapter = view.getAdapter();
        if (adapter == null) throw new IllegalStateException("ViewPager does not have adapter instance.");
        mViewPager = view;
        view.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        // The initial position is a pager position, which select reduces to an icon index.
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (mViewPager == null) throw new IllegalStateException("ViewPager has not been bound.");
        mViewPager.setCurrentItem(item);
        select(item);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        removeAllViews();
        if (mViewPager == null) return;
        // The adapter must also implement IconPagerAdapter, or this cast throws
        // ClassCastException; icons are asked for positions 0 to realNbItems - 1 only.
        IconPagerAdapter iconAdapter = (IconPagerAdapter) mViewPager.getAdapter();
        // 3 dp in pixels: at a density of 2.0 each icon gets 6 px on its left and on its right.
        int margin = Math.round(3 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < mRealNbItems; i++) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(iconAdapter.getIconResId(i));
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(margin, 0, margin, 0);
            addView(icon, lp);
        }
        // Marks the icon for the pager's current page; for example, page 13 with 5 real items
        // selects icon 3.
        select(mViewPager.getCurrentItem());
        requestLayout();
    }

    private void select(int position) {
        // With 4 real items, pager position 10 gives index 2; only that child is set selected, so
        // only its drawable shows the selected state.
        mSelectedIndex = position % mRealNbItems;
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setSelected(i == mSelectedIndex);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // The icons are updated before the outside listener is told.
        select(position);
        if (mListener != null) mListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) mListener.onPageScrollStateChanged(state);
    }
}
