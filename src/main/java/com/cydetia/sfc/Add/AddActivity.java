/*
 * Hosts one list fragment picked by the "parseObjectToAdd" extra: followers, followings or ratings
 * of a user, or one step of a country, competition and team picking chain. onCreate hides the
 * content behind a progress view, builds the fragment and calls setFragment to attach it and
 * reveal the content. For teams, it first loads the Competition in the background. Each pick in
 * the chain opens another AddActivity through onItemClicked and registers the current one with
 * ActivityObjectPasserManager, so the done action can close the whole chain at once. Extras decide
 * whether the add and done toolbar items are shown. Add either opens suggestions to follow someone
 * or the rating screen for the user shown.
 */
package com.cydetia.sfc.Add;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Callback.Callback;
import com.cydetia.sfc.Competition.Competition;
import com.cydetia.sfc.Competition.CompetitionsListFragment;
import com.cydetia.sfc.Country.Country;
import com.cydetia.sfc.Country.CountryListFragment;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Rating.Rating;
import com.cydetia.sfc.Rating.RatingActivity;
import com.cydetia.sfc.Rating.RatingsListFragment;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Suggestion.SuggestionActivity;
import com.cydetia.sfc.TVChannel.TVPackageListFragment;
import com.cydetia.sfc.Team.TeamsListFragment;
import com.cydetia.sfc.User.UsersListFragment;
import com.cydetia.sfc.Utils.Activity.LBActivity;
import com.cydetia.sfc.Utils.Cache.ActivityObjectPasserManager;
import com.cydetia.sfc.Utils.Tools.LBMenuItemUtils;

public class AddActivity extends LBActivity {

    private SNRecyclerFragment mFragment = null;
    /**
     * Public, and read only in onCreateOptionsMenu. The menu is built once, so later changes do
     * not show until the options menu is recreated.
     */
    public Boolean mAddVisible = false;
    public Boolean mDoneVisible = false;
    /**
     * When non-null, the add item shows this message instead of following or rating.
     */
    public String mAddErrorMessage = null;
    /**
     * True only when the extra is exactly "followings". It makes add open suggestions, while any
     * other screen opens the rating flow.
     */
    private Boolean mFollowings = false;
    private Boolean alreadyClicked = false;
    private Boolean mForCompetitions = false;
    /**
     * Set only for the followers, followings and ratings screens. onResume relies on null to
     * recognise the picking screens.
     */
    private ParseUser mUser = null;
    /**
     * Picks the back animation. It is true on the competitions screen and on the teams screen once
     * its competition has loaded, giving a sideways slide, and false gives a slide down.
     */
    private Boolean mPastCountry = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            // getDrawable and getColor on the activity need API 23, so older versions go through
            // Resources. Both branches tint the back arrow with the same colour.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Drawable upArrow = getDrawable(R.mipmap.back_arrow);
                if (upArrow != null) {
                    upArrow.setColorFilter(getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
            } else {
                Drawable upArrow = getResources().getDrawable(R.mipmap.back_arrow);
                if (upArrow != null) {
                    upArrow.setColorFilter(getResources().getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
            }

            getSupportActionBar().setTitle(null);
        }

        // Stays in the loading state until setFragment runs. In the teams case that happens only
        // after the network reply.
        findViewById(R.id.main_content).setVisibility(View.GONE);
        findViewById(R.id.main_progress).setVisibility(View.VISIBLE);

        // Callers must supply extras. objectId and pseudo are read from the intent with no
        // default.
        Bundle b = getIntent().getExtras();

        mAddVisible = b.getBoolean("addVisible", false);
        mDoneVisible = b.getBoolean("doneVisible", false);
        mForCompetitions = b.getBoolean("forCompetition", false);

        // A missing "parseObjectToAdd" counts as "followers" here and in the switch below.
        mFollowings = b.getString("parseObjectToAdd", "followers").equals("followings");

        int fragmentToShow;
        // Unknown strings map to -1. No case handles -1, so no fragment is created and the
        // progress view stays visible.
        switch (b.getString("parseObjectToAdd", "followers")) {
            case "followers":
                fragmentToShow = 0;
                break;
            case "followings":
                fragmentToShow = 1;
                break;
            case "ratings":
                fragmentToShow = 2;
                break;
            case "country":
                fragmentToShow = 3;
                break;
            case "tvpackage":
                fragmentToShow = 4;
                break;
            case "competitions":
                fragmentToShow = 5;
                break;
            case "teams":
                fragmentToShow = 6;
                break;
            default:
                fragmentToShow = -1;
        }

        switch (fragmentToShow) {
            /*** FOLLOWERS ***/
            case 0:
                mFragment = new UsersListFragment();
                // A Parse pointer is built from the objectId extra alone, and nothing is fetched
                // here.
                mUser = ParseObject.createWithoutData(ParseUser.class, this.getIntent().getStringExtra("objectId"));
                ((UsersListFragment) mFragment).followers = true;
                ((UsersListFragment) mFragment).dataObject = mUser;
                ((UsersListFragment) mFragment).pseudo = this.getIntent().getStringExtra("pseudo");
                setFragment();
                break;
            /*** FOLLOWINGS ***/
            case 1:
                mFragment = new UsersListFragment();
                mUser = ParseObject.createWithoutData(ParseUser.class, this.getIntent().getStringExtra("objectId"));
                ((UsersListFragment) mFragment).followings = true;
                ((UsersListFragment) mFragment).dataObject = mUser;
                ((UsersListFragment) mFragment).pseudo = this.getIntent().getStringExtra("pseudo");
                setFragment();
                break;
            /*** RATINGS ***/
            case 2:
                mFragment = new RatingsListFragment();
                mUser = ParseObject.createWithoutData(ParseUser.class, this.getIntent().getStringExtra("objectId"));
                ((RatingsListFragment) mFragment).dataObject = mUser;
                ((RatingsListFragment) mFragment).pseudo = this.getIntent().getStringExtra("pseudo");
                setFragment();
                break;
            /*** COUNTRY ***/
            case 3:
                mFragment = new CountryListFragment();
                ((CountryListFragment) mFragment).forCompetition = mForCompetitions;
                setFragment();
                break;
            /*** TVPACKAGE ***/
            case 4:
                mFragment = new TVPackageListFragment();
                ((TVPackageListFragment) mFragment).forFavorite = true;
                setFragment();
                break;
            /*** COMPETITIONS ***/
            case 5:
                mFragment = new CompetitionsListFragment();
                ((CompetitionsListFragment) mFragment).forCompetition = mForCompetitions;
                ((CompetitionsListFragment) mFragment).country = Country.createWithoutData(Country.class, this.getIntent().getStringExtra("objectId"));
                mPastCountry = true;
                setFragment();
                break;
            /*** TEAMS ***/
            case 6:
                mFragment = new TeamsListFragment();

                // The request goes to the network first and falls back to the cache. On success
                // the teams list gets the competition and is attached. If nothing comes back, an
                // error is shown and the screen closes with the slide-down animation, because
                // mPastCountry is still false.
                Competition.defaultIncludeKey(new ParseQuery<Competition>(Competition.class), "", true).setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE)
                        .getInBackground(this.getIntent().getStringExtra("objectId"), new GetCallback<Competition>() {
                            @Override
                            public void done(Competition competition, ParseException e) {
                                if(competition != null) {
                                    ((TeamsListFragment) mFragment).competition = competition;
                                    mPastCountry = true;
                                    setFragment();
                                } else {
                                    SFC.showError(AddActivity.this, getString(R.string.common_err_1000), new Callback() {
                                        @Override
                                        public void done() {
                                            onBackPressed();
                                        }
                                    });
                                }
                            }
                        });
                break;
            default:
                break;
        }
    }

    /**
     * Requires mFragment to be set and the toolbar_title view to exist. The title is taken from
     * the fragment itself.
     */
    private void setFragment() {
        TextView titleTV = (TextView) this.findViewById(R.id.toolbar_title);
        replaceFragmentWithIndex(mFragment);
        titleTV.setText(mFragment.getTitle());
        findViewById(R.id.main_content).setVisibility(View.VISIBLE);
        findViewById(R.id.main_progress).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the user-based lists reload on resume, so returning from the rating or suggestion
        // screens shows fresh data.
        if(mFragment != null && mUser != null) {
            mFragment.refreshData(null);
        }
        // A picking screen that becomes visible again takes itself off the finish list.
        // onItemClicked adds it back on the next pick, so done() closes only the screens still on
        // the chain.
        if(mUser == null) {
            ActivityObjectPasserManager.getInstance().removeActivityToFinish(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        // Visibility comes only from the fields as they stand when the menu is created.
        menu.findItem(R.id.action_add).setVisible(mAddVisible);
        menu.findItem(R.id.action_done).setVisible(mDoneVisible);
        LBMenuItemUtils.setMenuItemColor(this, menu.findItem(R.id.action_add));
        LBMenuItemUtils.setMenuItemColor(this, menu.findItem(R.id.action_done));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                if(mAddErrorMessage == null) {
                    if(mFollowings) {
                        followSomeone();
                    } else {
                        rateSomeone();
                    }
                } else {
                    SFC.showError(this, mAddErrorMessage);
                }
                break;
            case R.id.action_done:
                done();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Opens a deeper picking screen with done visible and the same forCompetition flag. A pick on
     * a country leads to competitions, and a pick on a competition leads to teams.
     */
    public void onItemClicked(ParseObject item) {
        Intent intent = new Intent(this, AddActivity.class);
        Bundle b = new Bundle();
        b.putBoolean("doneVisible", true);
        b.putBoolean("forCompetition", mForCompetitions);
        b.putString("objectId", item.getObjectId());
        if(mFragment instanceof CountryListFragment) {
            b.putString("parseObjectToAdd", "competitions");
        } else if(mFragment instanceof CompetitionsListFragment) {
            b.putString("parseObjectToAdd", "teams");
        }
        intent.putExtras(b);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        // Registered after startActivity, so done() on any deeper screen also finishes this one.
        ActivityObjectPasserManager.getInstance().addActivityToFinish(this);
    }

    /**
     * Finishes every registered screen first and then this one, so the whole picking chain closes
     * with a single slide-down.
     */
    private void done() {
        ActivityObjectPasserManager.getInstance().finishAllActivities();
        this.finish();
        this.overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }

    /**
     * Tapping again within one second is ignored, which stops the suggestion screen from opening
     * twice.
     */
    private void followSomeone() {
        if (!alreadyClicked) {
            alreadyClicked = true;
            Intent intent = new Intent(this, SuggestionActivity.class);
            Bundle b = new Bundle();
            b.putInt("pageToShow", 5);
            intent.putExtras(b);
            this.startActivity(intent);
            this.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    alreadyClicked = false;
                }
            }, 1000);
        }
    }

    /**
     * Looks up the current user's existing rating of mUser. When one is found, its value goes to
     * the rating screen as prevRating. When none matches, rating is null and the extra is left
     * out. The rating screen opens whatever the error, and the dialog is always dismissed first.
     */
    private void rateSomeone() {
        if (!alreadyClicked) {
            alreadyClicked = true;
            ParseQuery<Rating> query = new ParseQuery<>(Rating.class);
            query.whereEqualTo("fromUser", ParseUser.getCurrentUser());
            query.whereEqualTo("toUser", mUser);
            final ProgressDialog pd = ProgressDialog.show(this, null, this.getString(R.string.com_parse_ui_progress_dialog_text), true, false);
            query.getFirstInBackground(new GetCallback<Rating>() {
                @Override
                public void done(Rating rating, ParseException e) {
                    pd.dismiss();
                    Intent intent = new Intent(AddActivity.this, RatingActivity.class);
                    Bundle b = new Bundle();
                    b.putString("objectId", mUser.getObjectId());
                    if (rating != null) {
                        b.putInt("prevRating", rating.getInt("rating"));
                    }
                    intent.putExtras(b);
                    AddActivity.this.startActivity(intent);
                    AddActivity.this.overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);
                }
            });

            // Clears the flag after one second, independent of whether the query has returned.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    alreadyClicked = false;
                }
            }, 1000);
        }
    }

    private void replaceFragmentWithIndex(Fragment fragment) {
        FrameLayout container = (FrameLayout) this.findViewById(R.id.container_view);
        // Without the container view, no fragment is attached. A load may end after the screen
        // was left (state saved) or destroyed.
        if (container != null && !getSupportFragmentManager().isDestroyed()) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_view, fragment);
            // Commits even after the state has been saved, which the asynchronous teams load can
            // reach. A plain commit would throw IllegalStateException in that case.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onBackPressed() {
        // The transition is overridden after super, because finishing the activity is what sets
        // the default animation.
        super.onBackPressed();
        if(mPastCountry) {
            this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        } else {
            this.overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
        }
    }
}
