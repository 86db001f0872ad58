/*
 * A header holder that only wraps an inflated view; binding does nothing, so the header layout
 * shows as it is.
 */
package com.cydetia.sfc.Country;

import android.content.Context;
import android.view.View;

import com.cydetia.sfc.Generic.SNViewHolder;

public class EmptyHeaderHolder extends SNViewHolder<Object> {

    public EmptyHeaderHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void onBindViewHolder(Context context, Object object) {

    }
}
