/*
 * Base list cell holder that looks up optional checkable, ripple and divider views in the item
 * view. resetCell hides all three dividers, and firstCell, middleCell and lastCell each reveal
 * one. Callers reset a cell first and then apply the calls that fit its position. The black mode
 * flag is kept for subclasses.
 */
package com.cydetia.sfc.Generic;

import android.view.View;

import com.balysv.materialripple.MaterialRippleLayout;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.OverrideBehavior.CheckableLinearLayout;

public abstract class SNCellHolder<T> extends SNViewHolder<T> {

    protected Boolean mBlackMode = false;

    protected MaterialRippleLayout mMaterialRippleLayout;
    private View mTopLine;
    private View mBottomLine;
    private View mSeparator;

    private CheckableLinearLayout mCheckableLinearLayout;

    /**
     * Each divider may be absent from the layout, so each one is null-checked.
     */
    public void resetCell() {
        if (mTopLine != null)
            mTopLine.setVisibility(View.GONE);

        if (mSeparator != null)
            mSeparator.setVisibility(View.GONE);

        if (mBottomLine != null)
            mBottomLine.setVisibility(View.GONE);
    }

    /**
     * Reveals only the top line; call resetCell first so stale dividers from a recycled cell are
     * hidden.
     */
    public void firstCell() {
        if (mTopLine != null)
            mTopLine.setVisibility(View.VISIBLE);
    }

    public void middleCell() {
        if (mSeparator != null)
            mSeparator.setVisibility(View.VISIBLE);
    }

    public void lastCell() {
        if (mBottomLine != null)
            mBottomLine.setVisibility(View.VISIBLE);
    }


    public CheckableLinearLayout getCheckableLinearLayout() {
        return mCheckableLinearLayout;
    }

    public MaterialRippleLayout getMaterialRippleLayout() {
        return mMaterialRippleLayout;
    }

    /**
     * Views are looked up once; an id missing from the layout leaves its field null.
     */
    public SNCellHolder(View itemView, Boolean blackMode) {
        super(itemView);

        mBlackMode = blackMode;

        mCheckableLinearLayout = (CheckableLinearLayout) itemView.findViewById(R.id.checkableLayout);

        mMaterialRippleLayout = (MaterialRippleLayout) itemView.findViewById(R.id.materialLayout);

        mTopLine = itemView.findViewById(R.id.topLine);
        mBottomLine = itemView.findViewById(R.id.bottomLine);
        mSeparator = itemView.findViewById(R.id.separator);
    }
}
