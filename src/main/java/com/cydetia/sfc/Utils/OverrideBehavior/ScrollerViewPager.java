/*
 * Makes a ViewPager's page changes run for a fixed time. fixScrollSpeed uses reflection to replace
 * the pager's private scroller field with a Scroller that ignores the requested duration, uses
 * durationMs instead and follows a decelerating curve. It affects only scrolls that start after
 * the call.
 */
package com.cydetia.sfc.Utils.OverrideBehavior;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/** A ViewPager whose page changes take a fixed time, set with fixScrollSpeed. */
public class ScrollerViewPager extends ViewPager {

    public ScrollerViewPager(Context context) {
        super(context);
    }

    public ScrollerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void fixScrollSpeed(final int durationMs) {
        try {
            // The field is looked up by its private name in the support ViewPager class.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new Scroller(getContext(), new DecelerateInterpolator()) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    // Both startScroll forms use durationMs, so the settle after a swipe and a
                    // smooth setCurrentItem take the same time.
                    super.startScroll(startX, startY, dx, dy, durationMs);
                }

                @Override
                public void startScroll(int startX, int startY, int dx, int dy) {
                    super.startScroll(startX, startY, dx, dy, durationMs);
                }
            });
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // the pager keeps its own speed
            e.printStackTrace();
        }
    }
}
