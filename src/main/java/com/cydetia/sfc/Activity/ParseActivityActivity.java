/*
 * Screen that shows the notifications feed. onCreate sets up a tinted back arrow, hides the
 * content behind a progress view, and loads the user whose objectId arrives in the "objectId"
 * extra. On success it puts an ActivityListFragment in feed mode into the container. On failure it
 * shows an error and goes back. Each resume refreshes the fragment once it exists.
 */
package com.cydetia.sfc.Activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Activity.LBActivity;

public class ParseActivityActivity extends LBActivity {

    /**
     * Null until the user load succeeds, which is why onResume checks it.
     */
    private SNRecyclerFragment mFragment;

    private String getToolbarTitle() {
        return getString(R.string.editorial_home_section_title_notifications); }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            // The built-in title stays hidden; the toolbar_title TextView is filled in only once
            // the user loads.
            getSupportActionBar().setDisplayShowTitleEnabled(false);

            // From API 23 the Context methods are used, and older versions fall back to the
            // deprecated Resources calls; both tint the arrow with SRC_ATOP.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Drawable upArrow = getDrawable(R.mipmap.back_arrow);
                if (upArrow != null) {
                    upArrow.setColorFilter(getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
            }
            else {
                @SuppressWarnings("deprecation") Drawable upArrow = getResources().getDrawable(R.mipmap.back_arrow);
                if (upArrow != null) {
                    upArrow.setColorFilter(getResources().getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
            }
            getSupportActionBar().setTitle(null);
        }

        // Content stays hidden until the query callback decides between showing the list and
        // showing an error.
        findViewById(R.id.main_content).setVisibility(View.GONE);
        findViewById(R.id.main_progress).setVisibility(View.VISIBLE);

        ParseQuery<ParseUser> query = User.defaultIncludeKey(new ParseQuery<ParseUser>(ParseUser.class), "", false, false, false, false, false);
        // Tries the network first and falls back to the local cache if that fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.getInBackground(getIntent().getStringExtra("objectId"), new GetCallback<ParseUser>() {
            @Override
            public void done(ParseUser parseUser, ParseException e) {

                // A null user, for any reason, takes the error path.
                if (parseUser != null) {

                    TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
                    toolbarTitle.setText(getToolbarTitle());

                    mFragment = new ActivityListFragment();
                    ((ActivityListFragment) mFragment).forActuality = true;
                    // The "Actuality" query reads the current user's favourites and does not use
                    // dataObject.
                    mFragment.dataObject = parseUser;
                    replaceFragmentWithIndex(mFragment);

                    findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                    findViewById(R.id.main_progress).setVisibility(View.GONE);
                }
                else {
                    SFC.showError(ParseActivityActivity.this, getString(R.string.common_err_1000), new com.cydetia.sfc.Callback.Callback() {
                        @Override
                        public void done() {
                            // Leaves the screen once the error callback fires, with the same exit
                            // animation as the back button.
                            ParseActivityActivity.this.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume usually runs before the async user load finishes, so the refresh only
        // happens on later resumes.
        if (mFragment != null) { mFragment.refreshData(null); }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, consuming all menu events.
        return true;
    }

    private void replaceFragmentWithIndex(Fragment fragment){
        FrameLayout containerView = (FrameLayout) findViewById(R.id.container_view);
        // The user load may end after the screen was left (state saved) or destroyed.
        if (containerView != null && !getSupportFragmentManager().isDestroyed()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.container_view, fragment);
            // Allows the commit after state is saved without throwing, at the cost of losing it if
            // the screen is restored.
            ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit with a slide-down animation.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }
}
