/*
 * Shows the detail screen for one venue, loaded through the generic activity base, and adds
 * report-abuse and rating actions to its menu. initFragments fills mCachedFragment with the event
 * list at index 0 and the information fragment at index 1. setupViewPager's count callback reads
 * both indexes, so initFragments must have run before that callback fires. setupViewPager counts
 * the venue's events in the background and then builds the tabbed pager: with events it shows both
 * tabs, and with none it hides the tabs and shows only the information page. One alreadyClicked
 * flag, cleared one second after a tap, debounces both menu actions.
 */
package com.cydetia.sfc.Venue;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Event.Event;
import com.cydetia.sfc.Event.EventListFragment;
import com.cydetia.sfc.Event.InformationsFragment;
import com.cydetia.sfc.Generic.GenericActivity;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Rating.RatingActivity;
import com.cydetia.sfc.Utils.OverrideBehavior.NonSwipeableViewPager;
import com.cydetia.sfc.Utils.OverrideBehavior.ViewPagerAdapter;
import com.cydetia.sfc.Utils.Parse.LBParseCloud;
import com.cydetia.sfc.Utils.Tools.LBLocationManager;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

import java.util.ArrayList;

public class VenueActivity extends GenericActivity<Venue> {
    /**
     * Shared by reportAbuse and rate: while it is true, both methods ignore taps, so a quick
     * double tap cannot open two dialogs or two rating screens.
     */
    private Boolean alreadyClicked = false;

    @Override
    protected int getLayout() {
        return R.layout.activity_venue;
    }

    @Override
    protected SNViewHolder<Venue> getViewHolder(View view) {
        return new VenueViewHolder(view, this);
    }

    @Override
    protected String getToolbarTitle() {
        return null;
    }

    @Override
    protected ParseQuery<Venue> getParseQuery() {
        // Query the base class uses to load the venue, with the related keys that
        // Venue.defaultIncludeKey adds.
        return Venue.defaultIncludeKey(new ParseQuery<Venue>(Venue.class), "", true);
    }

    @Override
    protected void onCreateObjectRetrieved(Bundle savedInstanceState) {
        // Logs the screen view only once the venue object has been retrieved.
        MixpanelExtension.pageOpening("Venue Detail");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Both favorite items are hidden here, so following happens only through the view holder's
        // follow button. findItem's result is used without a null check, so the superclass menu
        // must contain both ids.
        MenuItem favorite = menu.findItem(R.id.action_remove_fav);
        favorite.setVisible(false);

        favorite = menu.findItem(R.id.action_add_fav);
        favorite.setVisible(false);

        // Returning true lets the menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()){
            case R.id.action_report:
                reportAbuse();
                handled = true;
                break;
            case R.id.action_rate:
                // Uses the loaded venue's id, so dataObject must be set before this menu item can
                // be used.
                rate(this.dataObject.getObjectId());
                handled = true;
                break;
        }

        // Only items not matched above reach the superclass.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Opens a dialog with a free-text field. OK sends the "reportAbuse" cloud function with the
     * current user's id, the venue's id and Parse class name, and the typed comment. It reads
     * ParseUser.getCurrentUser(), so a logged-in user is required.
     */
    private void reportAbuse() {
        if (!alreadyClicked) {
            alreadyClicked = true;

            final EditText input = new EditText(this);
            input.setText("");

            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.common_actions_report_abuse)
                    .setPositiveButton(R.string.common_actions_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Indeterminate and non-cancelable, so the user cannot dismiss it. It
                            // is passed to LBParseCloud together with the call.
                            ProgressDialog pd = ProgressDialog.show(VenueActivity.this, null, getString(R.string.common_loading), true, false);

                            ArrayMap<String, Object> params = LBParseCloud.defaultArgs();
                            params.put("fromUserId", ParseUser.getCurrentUser().getObjectId());
                            params.put("abuseObjectId", dataObject.getObjectId());
                            params.put("abuseClassName", dataObject.getClassName());
                            params.put("comment", input.getText().toString());

                            LBParseCloud.callFunctionInBackground("reportAbuse", params, pd, null, true);
                        }
                    })
                    .setNegativeButton(R.string.common_actions_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setView(input)
                    .show();

            // The flag is cleared after 1000 ms whether or not the dialog is still open, so it
            // only blocks rapid repeat taps.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    alreadyClicked = false;
                }
            }, 1000);
        }
    }

    /**
     * Opens RatingActivity with the id under the "objectId" extra, sliding in from the bottom
     * while this screen stays in place.
     */
    public void rate(String objectId) {
        if (!alreadyClicked) {
            alreadyClicked = true;

            Intent intent = new Intent(this, RatingActivity.class);
            Bundle b = new Bundle();
            b.putString("objectId", objectId);
            intent.putExtras(b);
            startActivity(intent);
            // Applies to the transition of the startActivity call just before it.
            overridePendingTransition(R.anim.slide_in_from_bottom, R.anim.stay);

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    alreadyClicked = false;
                }
            }, 1000);
        }
    }

    @Override
    protected void initFragments() {
        // Order matters: setupViewPager takes index 0 as the matches tab and index 1 as the
        // information tab.
        mCachedFragment = new ArrayList<>();

        EventListFragment eventListFragment = new EventListFragment();
        eventListFragment.dataObject = this.dataObject;
        // The event list gets the venue and the forVenue flag before it is added, so it lists this
        // venue's events.
        eventListFragment.forVenue = true;
        this.mCachedFragment.add(eventListFragment);

        InformationsFragment informationsFragment = new InformationsFragment();
        this.mCachedFragment.add(informationsFragment);
    }

    @Override
    protected void setupViewPager() {
        // The spinner stays visible until the count callback finishes.
        findViewById(R.id.progressVenue).setVisibility(View.VISIBLE);

        // The venue id comes from the launching intent's "objectId" extra, not from dataObject,
        // and the current coordinates are passed along with it.
        ParseQuery query = Event.queryForTable("Venue",
                null,
                LBLocationManager.getInstance(this).getCurrentLatitude(),
                LBLocationManager.getInstance(this).getCurrentLongitude(),
                getIntent().getStringExtra("objectId"));
        // Tries the network first and falls back to a cached count if the request fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                // e is not checked, so the pager is built on failure too, and the branch is chosen
                // by count alone.
                ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), true);

                adapter.addFrag(mCachedFragment.get(0), getString(R.string.common_titles_matchs));
                adapter.addFrag(mCachedFragment.get(1), getString(R.string.common_informations));

                mViewPager.setAdapter(adapter);
                mTabLayout.setupWithViewPager(mViewPager);


                // Context.getColor exists only from API 23; older versions use Resources.getColor.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mTabLayout.setTabTextColors(getColor(R.color.primary_dimmed), getColor(R.color.primary));
                } else {
                    mTabLayout.setTabTextColors(getResources().getColor(R.color.primary_dimmed), getResources().getColor(R.color.primary));
                }

                // Example: count 5 shows the tabs, selects matches and enables swiping. Count 0
                // hides the tabs and shadow, selects information and disables swiping, so the
                // empty event list cannot be reached.
                if (count > 0) {
                    mTabLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.tabLayoutShadow).setVisibility(View.VISIBLE);
                    if (mTabLayout.getTabAt(0) != null) {
                        mTabLayout.getTabAt(0).select();
                    }
                    ((NonSwipeableViewPager) mViewPager).swipeable = true;
                } else {
                    mTabLayout.setVisibility(View.GONE);
                    findViewById(R.id.tabLayoutShadow).setVisibility(View.GONE);
                    if (mTabLayout.getTabAt(1) != null) {
                        mTabLayout.getTabAt(1).select();
                    }
                    ((NonSwipeableViewPager) mViewPager).swipeable = false;
                }

                // Hidden only here, after the pager is configured.
                findViewById(R.id.progressVenue).setVisibility(View.GONE);
            }
        });
    }
}
