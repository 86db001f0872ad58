/*
 * Full-screen list of one user's past events, opened with the user's object id in the "objectId"
 * extra. onCreate shows a progress view while the user is fetched in the background. On success it
 * sets the toolbar title and places a UserEventsListFragment, handed the loaded user, into
 * container_view. On failure it shows an error and leaves the screen. onResume refreshes the list
 * once the fragment exists.
 */
package com.cydetia.sfc.User;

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
import com.cydetia.sfc.Callback.Callback;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Utils.Activity.LBActivity;

public class UserEventsActivity extends LBActivity {

    /**
     * Filled only by the query callback. UserEventsListFragment reads it from here in its
     * onCreate, and getToolbarTitle needs it for another user's name.
     */
    public ParseUser dataObject;

    /**
     * Needs the "objectId" extra and a logged-in current user, because both are dereferenced. It
     * must run after dataObject is set.
     */
    private String getToolbarTitle() {
        String title;
        if (this.getIntent().getStringExtra("objectId").equals(ParseUser.getCurrentUser().getObjectId())) {
            title = this.getString(R.string.user_profil_my_load_more_events_title);
        } else {
            title = this.getString(R.string.user_profil_other_load_more_events_title, User.pseudo(this.dataObject));
        }
        return title;
    }

    /**
     * Stays null until the user query succeeds, so onResume skips refreshing before then.
     */
    private SNRecyclerFragment mFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_add);

        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);

        if (this.getSupportActionBar() != null) {
            // Display the back button on the action bar.
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
            this.getSupportActionBar().setDisplayShowTitleEnabled(false);

            // Load the up arrow image.
            Drawable upArrowIcon;
            // From API level M the context's getDrawable and getColor are used; older levels go
            // through Resources. Both tint the arrow with the action color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                upArrowIcon = this.getDrawable(R.mipmap.back_arrow);
                if (upArrowIcon != null) {
                    upArrowIcon.setColorFilter(this.getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
                    this.getSupportActionBar().setHomeAsUpIndicator(upArrowIcon);
                }
            } else {
                upArrowIcon = this.getResources().getDrawable(R.mipmap.back_arrow);
                if (upArrowIcon != null) {
                    upArrowIcon.setColorFilter(this.getResources().getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
                    this.getSupportActionBar().setHomeAsUpIndicator(upArrowIcon);
                }
            }
            this.getSupportActionBar().setTitle(null);
        }
        // Content stays hidden behind the progress view until the user has loaded.
        this.findViewById(R.id.main_content).setVisibility(View.GONE);
        this.findViewById(R.id.main_progress).setVisibility(View.VISIBLE);

        ParseQuery<ParseUser> query = User.defaultIncludeKey(new ParseQuery<ParseUser>(ParseUser.class), "", false, false, false, false, false);

        // Network first, falling back to the cached result when the network request fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        query.getInBackground(this.getIntent().getStringExtra("objectId"), new GetCallback<ParseUser>() {
            public void done(ParseUser object, ParseException e) {
                if (object != null) {
                    dataObject = object;
                    TextView toolbar_title = UserEventsActivity.this.findViewById(R.id.toolbar_title);
                    toolbar_title.setText(getToolbarTitle());

                    // The fragment is given the user directly as well, before the transaction is
                    // committed.
                    mFragment = new UserEventsListFragment();
                    ((UserEventsListFragment) mFragment).dataObject = dataObject;
                    replaceFragmentWithIndex(mFragment);
                    UserEventsActivity.this.findViewById(R.id.main_content).setVisibility(View.VISIBLE);
                    UserEventsActivity.this.findViewById(R.id.main_progress).setVisibility(View.GONE);
                } else {
                    // When no user comes back, the error dialog's callback closes this screen.
                    SFC.showError(UserEventsActivity.this, UserEventsActivity.this.getString(R.string.common_err_1000), new Callback() {
                        @Override
                        public void done() {
                            UserEventsActivity.this.onBackPressed();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first onResume comes before the asynchronous load ends, so only later resumes
        // refresh, such as returning from an event screen.
        if (mFragment != null) {
            mFragment.refreshData(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        switch (id) {
            case android.R.id.home:
                this.onBackPressed();
                break;

            default:
                break;
        }

        // Returns true for every item, including ones not handled in the switch.
        return true;
    }

    private void replaceFragmentWithIndex(Fragment fragment) {
        if (findViewById(R.id.container_view) != null) {


            FrameLayout containerView = findViewById(R.id.container_view);

            // The user load may end after the screen was left (state saved) or destroyed.
            if (containerView != null && !getSupportFragmentManager().isDestroyed()) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.replace(R.id.container_view, fragment);
                // The commit allows state loss because the callback may run after the state was
                // saved. Without it, a late callback after the state was saved could throw.
                ft.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Exit slides down, pairing with the slide_in_up used when the list fragment opens this
        // screen.
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }
}
