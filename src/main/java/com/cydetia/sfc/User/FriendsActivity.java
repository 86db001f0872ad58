/*
 * Shows a user's followings and followers as two tabs. initFragments builds two UsersListFragment
 * instances that share the same user and the "pseudo" intent extra, and setupViewPager reads them
 * by position and puts them into the tabbed pager.
 */
package com.cydetia.sfc.User;

import android.os.Build;
import android.view.Menu;
import android.view.View;

import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Generic.GenericActivity;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.OverrideBehavior.ViewPagerAdapter;

import java.util.ArrayList;

public class FriendsActivity extends GenericActivity<ParseUser> {

    @Override
    protected int getLayout() {
        return R.layout.activity_friends;
    }

    @Override
    protected SNViewHolder<ParseUser> getViewHolder(View v) {
        return null;
    }

    @Override
    protected void initFragments() {
        // Index 0 must hold the followings list and index 1 the followers list, because
        // setupViewPager reads them by position and casts both to UsersListFragment.
        mCachedFragment = new ArrayList<>();

        UsersListFragment f = new UsersListFragment();
        f.followings = true;
        f.dataObject = dataObject;
        f.pseudo = getIntent().getStringExtra("pseudo");
        mCachedFragment.add(f);

        UsersListFragment f2 = new UsersListFragment();
        f2.followers = true;
        f2.dataObject = dataObject;
        f2.pseudo = getIntent().getStringExtra("pseudo");
        mCachedFragment.add(f2);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void setupViewPager() {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), true);
        adapter.addFrag(mCachedFragment.get(0), ((UsersListFragment)mCachedFragment.get(0)).getTitle());
        adapter.addFrag(mCachedFragment.get(1), ((UsersListFragment)mCachedFragment.get(1)).getTitle());
        mViewPager.setAdapter(adapter);
        mTabLayout.setupWithViewPager(mViewPager);
        mTabLayout.setVisibility(View.VISIBLE);

        // Unselected tabs use the dimmed primary color and the selected tab uses full primary; the
        // API 23 check picks Context.getColor or the older Resources call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTabLayout.setTabTextColors(getColor(R.color.primary_dimmed), getColor(R.color.primary));
        } else {
            mTabLayout.setTabTextColors(getResources().getColor(R.color.primary_dimmed), getResources().getColor(R.color.primary));
        }
    }

    @Override
    protected String getToolbarTitle() {
        return getString(R.string.common_titles_friends);
    }

    @Override
    protected ParseQuery<ParseUser> getParseQuery() {
        // Builds a "_User" query with the include options from User.defaultIncludeKey;
        // NETWORK_ELSE_CACHE falls back to cached results when the server cannot be reached.
        return User.defaultIncludeKey(new ParseQuery<ParseUser>("_User"), "", true, false, false, false, false).setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
    }
}
