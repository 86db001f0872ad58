package com.cydetia.sfc.Match;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.R;

/**
 * The day header above a group of matches: it is bound with the first match of the group and
 * shows that match's day.
 */
public class MatchHeaderHolder extends SNViewHolder<Match> {

    private final TextView mTitle;

    public MatchHeaderHolder(View view) {
        super(view);
        mTitle = (TextView) view.findViewById(R.id.title);
    }

    @Override
    public void onBindViewHolder(Context context, Match match) {
        mTitle.setText(match == null ? "" : match.dayDescription(context));
    }
}
