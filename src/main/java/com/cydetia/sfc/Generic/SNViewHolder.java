/*
 * Generic RecyclerView holder whose subclasses bind one item of type T given a Context.
 */
package com.cydetia.sfc.Generic;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class SNViewHolder<T> extends RecyclerView.ViewHolder {

    public SNViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void onBindViewHolder(Context context, T object);
}
