/*
 * Detail screen for one TVPackage, built on GenericActivity with a single tab that lists matches
 * for the package. initFragments creates the cached MatchListFragment and setupViewPager reads it
 * back at index 0, so initFragments must run first.
 */
package com.cydetia.sfc.TVChannel;

import android.os.Build;
import android.view.View;

import com.parse.ParseQuery;
import com.cydetia.sfc.Generic.GenericActivity;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.Match.MatchListFragment;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.OverrideBehavior.ViewPagerAdapter;

import java.util.ArrayList;

public class TVPackageActivity extends GenericActivity<TVPackage> {

    @Override
    protected int getLayout() {
        return R.layout.activity_simple;
    }

    @Override
    protected SNViewHolder<TVPackage> getViewHolder(View v) {
        return new TVPackageViewHolder(v);
    }

    @Override
    protected String getToolbarTitle() {
        return null;
    }

    @Override
    protected ParseQuery<TVPackage> getParseQuery() {
        // Includes the package's channels and their nested fields, and prefers network results
        // over cached ones.
        return TVPackage.defaultIncludeKey(new ParseQuery(TVPackage.class), "", true).setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
    }

    @Override
    protected void initFragments() {
        mCachedFragment = new ArrayList<>();
        MatchListFragment matchsListFragment = new MatchListFragment();
        // The match list receives this package as its dataObject, and forTVPackage marks that
        // context.
        matchsListFragment.dataObject = dataObject;
        matchsListFragment.forTVPackage = true;
        mCachedFragment.add(matchsListFragment);
    }

    @Override
    protected void setupViewPager() {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), true);
        adapter.addFrag(mCachedFragment.get(0), getString(R.string.common_titles_matchs));
        mViewPager.setAdapter(adapter);
        mTabLayout.setupWithViewPager(mViewPager);
        // Tab text uses the dimmed color when unselected and the primary color when selected; API
        // 23 and later use Context.getColor.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            mTabLayout.setTabTextColors(getColor(R.color.primary_dimmed), getColor(R.color.primary));
        } else {
            mTabLayout.setTabTextColors(getResources().getColor(R.color.primary_dimmed), getResources().getColor(R.color.primary));
        }
    }
}
