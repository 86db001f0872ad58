package com.cydetia.sfc.Utils.OverrideBehavior;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that does not jump to a child taking focus (a list or a map inside it), and does not
 * scroll while disabled (setEnabled(false)).
 */
public class NonFocusingScrollView extends ScrollView {

    public NonFocusingScrollView(Context context) {
        super(context);
    }

    public NonFocusingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int direction, Rect previouslyFocusedRect) {
        return true;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // no scroll to the focused child
    }

    @Override
    public boolean onInterceptTouchEvent(android.view.MotionEvent ev) {
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent ev) {
        return isEnabled() && super.onTouchEvent(ev);
    }
}
