/*
 * RecyclerView variant that hands an upward edge fling (negative vertical velocity) to a
 * nested-scrolling parent when one accepts vertical scrolling. It draws the stock edge glow only
 * when no parent accepts.
 */
package android.support.v7.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;

public class FlingRecyclerView extends RecyclerView {

    public FlingRecyclerView(Context context) {
        this(context, null);
    }

    public FlingRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    void absorbGlows(int velocityX, int velocityY) {
        // Zero or positive vertical velocity, and any horizontal velocity, produce no glow at all.
        if (velocityY < 0) {
            if (startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)) {
                if (!dispatchNestedPreFling(0, velocityY)) {
                    dispatchNestedFling(0, velocityY, false);
                }
            } else {
                super.absorbGlows(velocityX, velocityY);
            }
        }
    }
}
