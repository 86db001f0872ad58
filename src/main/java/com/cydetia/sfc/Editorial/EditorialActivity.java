/*
 * The detail screen for one editorial, fetched by the "objectId" intent extra. While the fetch
 * runs, the content is hidden and a progress view is shown. On success it binds the header with
 * EditorialViewHolder, builds match and venue list fragments, and puts into the tab pager only the
 * lists that have entries. Tabs show only when both lists are present, and the pager is sized to
 * the scroll view once layout completes. On failure it shows an error and goes back. Back and up
 * both play a slide-right transition.
 */
package com.cydetia.sfc.Editorial;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.Match.MatchListFragment;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Utils.Activity.LBActivity;
import com.cydetia.sfc.Utils.OverrideBehavior.NonFocusingScrollView;
import com.cydetia.sfc.Utils.OverrideBehavior.ViewPagerAdapter;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;
import com.cydetia.sfc.Venue.VenuesListFragment;

import java.util.ArrayList;

public class EditorialActivity extends LBActivity {

    /**
     * onCreate takes its layout and header holder from these two methods instead of fixed
     * references.
     */
    protected int getLayout() {
        return R.layout.activity_editorial;
    }

    protected SNViewHolder<Editorial> getViewHolder(View v) {
        return new EditorialViewHolder(v, false);
    }

    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    /**
     * Null until the background fetch succeeds; initFragments, setupViewPager and the header
     * binding all run only after it is set.
     */
    public Editorial dataObject;
    /**
     * Index 0 holds the match list and index 1 the venue list; setupViewPager picks them by these
     * positions.
     */
    private ArrayList<Fragment> mCachedFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // From API 23 the Context versions of getDrawable and getColor are used, and the
            // Resources versions before that; either way the back arrow is tinted with the action
            // color.
            Drawable upArrow; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                upArrow = getDrawable(R.mipmap.back_arrow);
                if (upArrow != null){
                    upArrow.setColorFilter(getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
            } else {
                upArrow = getResources().getDrawable(R.mipmap.back_arrow);
                if (upArrow != null) {
                    upArrow.setColorFilter(getResources().getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
            }
            getSupportActionBar().setTitle(null);
        }

        // Content stays hidden and the progress view shows until the fetch callback runs.
        findViewById(R.id.main_content).setVisibility(View.GONE);
        findViewById(R.id.main_progress).setVisibility(View.VISIBLE);

        ParseQuery query = Editorial.defaultIncludeKey(new ParseQuery<Editorial>(Editorial.class), "");
        // Tries the network first and falls back to the cache, so a previously loaded editorial
        // can still open when the request fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.getInBackground(getIntent().getStringExtra("objectId"), new GetCallback<Editorial>() {
            @Override
            public void done(Editorial editorial, ParseException e) {
                // A null editorial, whatever the exception, takes the error path.
                if (editorial != null) {
                    dataObject = editorial;
                    initFragments();
                    setupViewPager();

                    ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
                    // The first child of the content root is the inflated activity layout, and the
                    // header holder binds against that whole layout.
                    ViewGroup editorialHolder = (ViewGroup) rootView.getChildAt(0);

                    SNViewHolder holder = getViewHolder(editorialHolder);
                    holder.onBindViewHolder(EditorialActivity.this, dataObject);

                    findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                    findViewById(R.id.main_progress).setVisibility(View.GONE);

                    // Records a page-opening event named "Editorial Detail".
                    MixpanelExtension.pageOpening("Editorial Detail");

                    final NonFocusingScrollView scrollView = (NonFocusingScrollView) findViewById(R.id.scrollView);
                    scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself first, so the height is set only once,
                            // after the first layout pass.
                            scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            if (mViewPager != null) {
                                // Example: a 1600 px scroll view with a 100 px tab bar gives a
                                // 1500 px pager when both lists exist; otherwise the tabs are
                                // hidden and the pager takes the full 1600 px.
                                mViewPager.getLayoutParams().height = scrollView.getMeasuredHeight() - (dataObject.hasVenues() && dataObject.hasMatchs() ? mTabLayout.getMeasuredHeight() : 0);
                            }
                        }
                    });
                } else {
                    // Going back from the error callback closes a screen that has nothing to show.
                    SFC.showError(EditorialActivity.this, getString(R.string.common_err_1000), new com.cydetia.sfc.Callback.Callback() {
                        @Override
                        public void done() {
                            onBackPressed();
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up behaves like back, so it gets the same slide-right transition.
        boolean returnValue = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-right pair reverses the slide-left transition used when the carousel opens
        // this screen.
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    private void initFragments() {
        // Both fragments are always built; setupViewPager only adds the ones whose lists are
        // non-empty.
        mCachedFragment = new ArrayList<>();

        MatchListFragment matchListFragment = new MatchListFragment();
        matchListFragment.forEditorial = true;
        matchListFragment.dataObject = dataObject;
        mCachedFragment.add(matchListFragment);

        VenuesListFragment venuesListFragment = new VenuesListFragment();
        venuesListFragment.forEditorial = true;
        venuesListFragment.dataObject = dataObject;
        mCachedFragment.add(venuesListFragment);
    }

    private void setupViewPager() {
        invalidateOptionsMenu();
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), true);

        if (dataObject.hasMatchs()) {
            viewPagerAdapter.addFrag(mCachedFragment.get(0), getString(R.string.common_titles_matchs));
        }
        if (dataObject.hasVenues()) {
            viewPagerAdapter.addFrag(mCachedFragment.get(1), getString(R.string.common_titles_venues));
        }

        // Tabs and their shadow are hidden unless both lists exist; with only one list the pager
        // shows it alone, and with neither the adapter is empty.
        if (!dataObject.hasVenues() || !dataObject.hasMatchs()) {
            mTabLayout.setVisibility(View.GONE);
            findViewById(R.id.tabLayoutShadow).setVisibility(View.GONE);
        }

        mViewPager.setAdapter(viewPagerAdapter);

        // The tab layout is linked to the pager even when hidden, so it always matches the pages
        // added.
        mTabLayout.setupWithViewPager(mViewPager);
        // Unselected tabs use the dimmed primary color and the selected tab uses the primary
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mTabLayout.setTabTextColors(getColor(R.color.primary_dimmed), getColor(R.color.primary));
        } else {
            mTabLayout.setTabTextColors(getResources().getColor(R.color.primary_dimmed), getResources().getColor(R.color.primary));
        }
    }
}
