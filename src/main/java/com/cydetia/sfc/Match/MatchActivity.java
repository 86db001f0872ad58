/*
 * Detail screen for one Match, built on GenericActivity. It supplies the layout, the toolbar
 * title, the fetch query, the header view holder and a single-tab pager holding an
 * EventListFragment. Once the match has been retrieved, onCreateObjectRetrieved wires a floating
 * button that opens HostActivity for this match. That button starts hidden and only showFab(true)
 * reveals it.
 */
package com.cydetia.sfc.Match;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import com.parse.ParseQuery;
import com.cydetia.sfc.Event.EventListFragment;
import com.cydetia.sfc.Generic.GenericActivity;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.Host.HostActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.Cache.ActivityObjectPasserManager;
import com.cydetia.sfc.Utils.OverrideBehavior.ViewPagerAdapter;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

import java.util.ArrayList;

public class MatchActivity extends GenericActivity<Match> {

    private Boolean mShowFab = false;
	private Button mFab;
    private View mFabShadow;

    private Boolean alreadyClicked = false;

	@Override
	protected int getLayout() {
		return R.layout.activity_match;
	}

	@Override
	protected String getToolbarTitle() {
        // Uses dataObject, so it must be called after the match has been loaded.
        return dataObject.dayDescription(this);
	}

	@Override
	protected ParseQuery<Match> getParseQuery() {
		// Every include flag is false, so the match is fetched without its pointed-to objects,
		// using network first and the cache as a fallback.
		return Match.defaultIncludeKey(new ParseQuery<Match>(Match.class), "", false, false, false)
                .setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
	}
	
	@Override
	protected SNViewHolder<Match> getViewHolder(View view) {
		return new MatchViewHolder(view);
	}

	@Override
	protected void initFragments() {
		// Builds a fresh single-fragment list that shares this activity's match object.
		mCachedFragment = new ArrayList<>();
        EventListFragment eventListFragment = new EventListFragment();
        eventListFragment.dataObject = dataObject;
		mCachedFragment.add(eventListFragment);
	}

	@Override
	protected void setupViewPager() {
		ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), true);
		// Index 0 is the only fragment that initFragments creates.
		adapter.addFrag(mCachedFragment.get(0), getString(R.string.common_titles_events));

		mViewPager.setAdapter(adapter);
		mTabLayout.setupWithViewPager(mViewPager);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTabLayout.setTabTextColors(getColor(R.color.primary_dimmed), getColor(R.color.primary));
        }
        else {
            mTabLayout.setTabTextColors(getResources().getColor(R.color.primary_dimmed), getResources().getColor(R.color.primary));
        }
	}

	@Override
	protected void onCreateObjectRetrieved(Bundle savedInstanceState) {
		mFab = (Button) findViewById(R.id.fab);
        mFabShadow = findViewById(R.id.fab_shadow);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!alreadyClicked) {
                    alreadyClicked = true;
                    // The match is passed through the shared ActivityObjectPasserManager as well
                    // as by objectId in the intent extra.
                    ActivityObjectPasserManager.getInstance().setParseObject(dataObject);
                    Intent intent = new Intent(MatchActivity.this, HostActivity.class);
                    intent.putExtra("objectId", dataObject.getObjectId());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                    // Debounce: alreadyClicked blocks further taps for 1000 ms, so a fast double
                    // tap cannot start HostActivity twice.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            alreadyClicked = false;
                        }
                    }, 1000);
                }
            }
        });

        showFab(false);

        MixpanelExtension.pageOpening("Match Detail");
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

	/**
	 * Shows or hides the button and its shadow view together.
	 */
	public void showFab(Boolean show) {
		mShowFab = show;
        if (mShowFab) {
            mFab.setVisibility(View.VISIBLE);
            mFabShadow.setVisibility(View.VISIBLE);
        }
        else {
            mFab.setVisibility(View.GONE);
            mFabShadow.setVisibility(View.GONE);
        }
	}
}
