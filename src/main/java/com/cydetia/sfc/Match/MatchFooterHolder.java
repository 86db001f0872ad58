/*
 * View holder for the footer row of match lists; binding does nothing, so the row shows its
 * inflated layout unchanged.
 */
package com.cydetia.sfc.Match;

import android.content.Context;
import android.view.View;

import com.cydetia.sfc.Generic.SNViewHolder;

public class MatchFooterHolder extends SNViewHolder<Match> {
	
	public MatchFooterHolder(View view) {
		super(view);
	}

	@Override
	public void onBindViewHolder(Context context, Match match) {
	}

}
