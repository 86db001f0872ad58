/*
 * Detail screen for one team, built on GenericActivity: it supplies the layout, a header cell
 * holder, two tab fragments and the query that loads the team. initFragments fills mCachedFragment
 * with the match list at index 0 and the fan list at index 1. setupViewPager reads those two
 * indexes, so it must run after initFragments.
 */
package com.cydetia.sfc.Team;

import android.os.Build;
import android.view.View;

import com.parse.ParseQuery;
import com.cydetia.sfc.Generic.GenericActivity;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.Match.MatchListFragment;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.OverrideBehavior.ViewPagerAdapter;

import java.util.ArrayList;

public class TeamActivity extends GenericActivity<Team> {

    @Override
    protected int getLayout() {
        return R.layout.activity_simple;
    }

    @Override
    protected SNViewHolder<Team> getViewHolder(View view) {
        // false turns black mode off, so the header's team name keeps its layout colour.
        return new TeamViewHolder(view, false);
    }

    @Override
    protected void initFragments() {
        mCachedFragment = new ArrayList();

        MatchListFragment matchListFragment = new MatchListFragment();
        // Both tabs get the same dataObject, which the match list then filters by because forTeam
        // is set.
        matchListFragment.dataObject = dataObject;
        matchListFragment.forTeam = true;
        mCachedFragment.add(matchListFragment);

        TeamFanListFragment teamFanListFragment = new TeamFanListFragment();
        teamFanListFragment.dataObject = dataObject;
        mCachedFragment.add(teamFanListFragment);
    }

    @Override
    protected void setupViewPager() {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(),true);
        // Tab order follows mCachedFragment: index 0 is matches, index 1 is fans.
        adapter.addFrag(mCachedFragment.get(0), getString(R.string.common_titles_matchs));
        adapter.addFrag(mCachedFragment.get(1), getString(R.string.common_titles_fans));
        mViewPager.setAdapter(adapter);
        mTabLayout.setupWithViewPager(mViewPager);
        // Context.getColor(int) exists only from API 23; older devices use the Resources variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTabLayout.setTabTextColors(getColor(R.color.primary_dimmed), getColor(R.color.primary));
        } else {
            mTabLayout.setTabTextColors(getResources().getColor(R.color.primary_dimmed), getResources().getColor(R.color.primary));
        }
        mTabLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getToolbarTitle() {
        return null;
    }

    @Override
    protected ParseQuery<Team> getParseQuery() {
        // Same included keys and cache policy as the list query, without the favorite or search
        // filters.
        return Team.defaultIncludeKey(new ParseQuery(Team.class), "").setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
    }
}
