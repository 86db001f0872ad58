/*
 * Lets a row hold a checked state: setChecked stores it, marks the row activated and pushes it
 * down the view tree, and toggle flips it through the same path.
 */
package com.cydetia.sfc.Utils.OverrideBehavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.LinearLayout;

/** A row that can be checked; its checked state is handed to every Checkable child (its check mark). */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

    private boolean mChecked;

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        // The activated state lets a state-list background on the row show the selection.
        setActivated(checked);
        check(this, checked);
    }

    /**
     * Walks the tree depth first; a Checkable child takes the state and its own children are not
     * visited, while any other ViewGroup is searched further.
     */
    private static void check(ViewGroup group, boolean checked) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Checkable) ((Checkable) child).setChecked(checked);
            else if (child instanceof ViewGroup) check((ViewGroup) child, checked);
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }
}
