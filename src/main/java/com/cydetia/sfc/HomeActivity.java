/*
 * Hosts the four-page home screen: a non-swipeable ViewPager of fragments, switched only through a
 * TabLayout of custom tab views that carry an icon, a title and a badge. mCurrentTab is the shared
 * state behind the highlight, and changeCurrentTabTo is the single path that recolors tabs, shows
 * or hides the floating button and pages the pager. Unread message and notification counts kept in
 * the "SFC" shared preferences feed the badges on every resume and whenever a local
 * "LBChatMessage" broadcast arrives. The activity also asks for location permission, forwards a
 * push payload to a dialog activity, and needs two back presses within three seconds to move the
 * task to the background.
 */
package com.cydetia.sfc;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.ParseUser;
import com.cydetia.sfc.Actuality.ActualityListFragment;
import com.cydetia.sfc.Generic.LazyLoadedFragment;
import com.cydetia.sfc.Host.HostActivity;
import com.cydetia.sfc.Match.MatchFragments;
import com.cydetia.sfc.Notifications.SFCPushBroadcastReceiver;
import com.cydetia.sfc.OnBoarding.NearMeActivity;
import com.cydetia.sfc.User.UserActivity;
import com.cydetia.sfc.User.UserFragment;
import com.cydetia.sfc.Utils.Activity.AlertDialogActivity;
import com.cydetia.sfc.Utils.Activity.LBActivity;
import com.cydetia.sfc.Utils.CustomView.LBTextView;
import com.cydetia.sfc.Utils.OverrideBehavior.NonSwipeableViewPager;
import com.cydetia.sfc.Utils.OverrideBehavior.ViewPagerAdapter;
import com.cydetia.sfc.Utils.Tools.LBLocationManager;
import com.cydetia.sfc.Utils.Tools.LBStringUtils;
import com.cydetia.sfc.Venue.VenuesListFragment;

/**
 * Activity that handle Explore, Match, Around and Me Fragment.
 */
public class HomeActivity extends LBActivity {

    /**
     * Serves both as the saved-state key and as an intent extra naming the tab to open;
     * initMainTabLayout acts only on values 0 to 3.
     */
    public static final String CURRENT_TAB_INDEX_KEY = "CurrentTabIndex";

    /**
     * Request code matched in onRequestPermissionsResult to tell the location answer apart from
     * the picture permission answer.
     */
    private static final int REQUEST_LOCATION = 0;
    /**
     * Tab shown when neither saved state nor the launching intent names one, which is position 1,
     * the Matchs tab.
     */
    private static final int DEFAULT_TAB_INDEX = 1;

    /**
     * Current Parse user captured once at creation; the rest of this class calls
     * ParseUser.getCurrentUser() again rather than reading this field.
     */
    public ParseUser dataObject;
    private TabLayout mMainTabLayout;
    private TabLayout.Tab mCurrentTab;
    private ViewPagerAdapter mViewPagerAdapter;
    private NonSwipeableViewPager mViewPager;
    private GroupChatChangedReceiver mGroupChatChangedReceiver;
    private View mFab;
    private View mFabShadow;
    private VenuesListFragment mVenuesListFragment;
    /**
     * Debounce flag for the floating button: set on the first click and cleared one second later,
     * so repeated taps inside that second start HostActivity only once.
     */
    private Boolean alreadyClicked = false;
    /**
     * Read from the launching intent and consumed by the first onResume, so the upgrade popup
     * appears at most once per creation.
     */
    private boolean showUpgradePopup = false;

    /**
     * Armed by the first back press and disarmed after three seconds; see onBackPressed.
     */
    private Boolean exit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved bundle is withheld from the superclass, so earlier fragments and view state
        // are not restored by the framework. initAdapter rebuilds every page, and only the tab
        // index is restored by hand below.
        super.onCreate(null);
        dataObject = ParseUser.getCurrentUser();
        setContentView(R.layout.activity_main);

        mViewPager = (NonSwipeableViewPager) findViewById(R.id.view_pager);
        mMainTabLayout = (TabLayout) findViewById(R.id.main_tab_layout);

        showUpgradePopup = getIntent().getBooleanExtra("showUpgradePopup", false);

        mFab = findViewById(R.id.fab);
        mFabShadow = findViewById(R.id.fab_shadow);

        if (mFab != null) {
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!alreadyClicked) {
                        alreadyClicked = true;
                        Intent i = new Intent(HomeActivity.this, HostActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                        // The Handler is created on the UI thread during the click, so the reset
                        // runs there after 1000 ms.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                alreadyClicked = false;
                            }
                        }, 1000);
                    }
                }
            });
        }

        // The adapter must exist before the tabs are built, because selecting the initial tab goes
        // through changePage, which reads mViewPagerAdapter.
        initAdapter();

        // Restaure current tab index
        if (savedInstanceState != null) {
            // A saved index takes priority over the intent extra, so recreating the activity keeps
            // the tab the user was on.
            initMainTabLayout(savedInstanceState.getInt(CURRENT_TAB_INDEX_KEY));
        } else {
            initMainTabLayout(getIntent().getIntExtra(CURRENT_TAB_INDEX_KEY, DEFAULT_TAB_INDEX));
        }

        // Registered once per instance and unregistered in onDestroy; the receiver refreshes the
        // Me tab badge when chat messages arrive.
        if (mGroupChatChangedReceiver == null) {
            mGroupChatChangedReceiver = new GroupChatChangedReceiver();
            LocalBroadcastManager.getInstance(this).registerReceiver(mGroupChatChangedReceiver, new IntentFilter("LBChatMessage"));
        }

        // The prompt appears only when neither fine nor coarse location is held, and it asks for
        // fine location alone; the answer is handled under REQUEST_LOCATION.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }

        // Show notification push if needed
        if (getIntent() != null && getIntent().hasExtra("title") && getIntent().hasExtra("message")) {
            Intent intentNotif = new Intent(this, AlertDialogActivity.class);
            intentNotif.putExtra("class", "Home");
            intentNotif.putExtra("title", getIntent().getStringExtra("title"));
            intentNotif.putExtra("message", LBStringUtils.bbCodeToString(getIntent().getStringExtra("message")));
            intentNotif.putExtra("onlyOk", true);
            intentNotif.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intentNotif);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cached count is shown at once; when a user is logged in, the callback re-reads the
        // same preference after refreshMessageCount reports completion.
        updateMessageCount(getSharedPreferences("SFC", MODE_PRIVATE).getInt("lastUnreadMessageCount", 0));
        if (ParseUser.getCurrentUser() != null) {
            UserActivity.refreshMessageCount(this, new com.cydetia.sfc.Callback.Callback() {
                @Override
                public void done() {
                    updateMessageCount(getSharedPreferences("SFC", MODE_PRIVATE).getInt("lastUnreadMessageCount", 0));
                }
            });
        }
        // The notifications count drives the badge on tab 0, Explore.
        updateActualityCount(getSharedPreferences("SFC", MODE_PRIVATE).getInt("lastNotificationsCount", 0));

        closeKeyboard();

        // Show Upgrade Popup only if activity was created from upgrade
        if (showUpgradePopup) {
            showUpdatePopup();
            showUpgradePopup = false;
        }

        // Location settings are rechecked on every resume, not only at creation.
        NearMeActivity.checkLocationSettings(this, (LocationManager) getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Adds four tabs in a fixed order: Explore, Matchs, Around and Me. Their positions 0 to 3 must
     * match the page order in initAdapter and the hard-coded indices elsewhere (0 for the
     * notification badge; 3 for the profile menu, goToFav, the message badge and the hidden
     * button). Each tab inflates tabbar_view, which must hold image, title and badge views.
     * Calling this again would append four more tabs.
     */
    void initMainTabLayout(int currentTabIndex) {
        TabLayout.Tab tab;
        ImageView image;
        LBTextView title;

        // ACTUALITY
        tab = mMainTabLayout.newTab().setCustomView(LayoutInflater.from(this).inflate(R.layout.tabbar_view, null));
        image = (ImageView) tab.getCustomView().findViewById(R.id.image);
        image.setImageResource(R.mipmap.home);
        title = (LBTextView) tab.getCustomView().findViewById(R.id.title);
        title.setText(R.string.home_menu_explore);

        // Every tab starts in the unselected color; only the selected one is repainted white, in
        // changeCurrentTabTo.
        changeTabBarColor(tab, R.color.home_tab_bar);
        mMainTabLayout.addTab(tab);

        // MATCHS
        tab = mMainTabLayout.newTab().setCustomView(LayoutInflater.from(this).inflate(R.layout.tabbar_view, null));

        image = (ImageView) tab.getCustomView().findViewById(R.id.image);
        image.setImageResource(R.mipmap.match);
        title = (LBTextView) tab.getCustomView().findViewById(R.id.title);
        title.setText(R.string.home_menu_matchs);

        changeTabBarColor(tab, R.color.home_tab_bar);
        mMainTabLayout.addTab(tab);

        // VENUES
        tab = mMainTabLayout.newTab().setCustomView(LayoutInflater.from(this).inflate(R.layout.tabbar_view, null));
        image = (ImageView) tab.getCustomView().findViewById(R.id.image);
        image.setImageResource(R.mipmap.around);
        title = (LBTextView) tab.getCustomView().findViewById(R.id.title);
        title.setText(R.string.common_titles_around);

        changeTabBarColor(tab, R.color.home_tab_bar);
        mMainTabLayout.addTab(tab);

        // PROFILE
        tab = mMainTabLayout.newTab().setCustomView(LayoutInflater.from(this).inflate(R.layout.tabbar_view, null));
        image = (ImageView) tab.getCustomView().findViewById(R.id.image);
        image.setImageResource(R.mipmap.me);
        title = (LBTextView) tab.getCustomView().findViewById(R.id.title);
        title.setText(R.string.user_profil_me_title);

        changeTabBarColor(tab, R.color.home_tab_bar);
        mMainTabLayout.addTab(tab);

        // SHOW SELECTED TAB
        if (currentTabIndex == 0) {
            changeCurrentTabTo(mMainTabLayout.getTabAt(0));
        } else if (currentTabIndex == 1) {
            changeCurrentTabTo(mMainTabLayout.getTabAt(1));
        } else if (currentTabIndex == 2) {
            changeCurrentTabTo(mMainTabLayout.getTabAt(2));
        } else if (currentTabIndex == 3) {
            changeCurrentTabTo(mMainTabLayout.getTabAt(3));
        }

        // The listener is attached after the initial selection, so mCurrentTab.select() above does
        // not re-enter through it. If it did, the tab == mCurrentTab check would stop the second
        // pass.
        mMainTabLayout.setOnTabSelectedListener(mOnTabSelectedListener);
    }

    /**
     * Switches page when a tab is selected
     */
    private final TabLayout.OnTabSelectedListener mOnTabSelectedListener = new TabLayout.OnTabSelectedListener() {

        // User taps take the same path as the programmatic initial selection.
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            changeCurrentTabTo(tab);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // Do nothing
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Do nothing
        }
    };

    /**
     * Does nothing when the tab is already current. Otherwise it toggles the button, restores the
     * old tab's color, pages the pager, records and whitens the new tab, and calls select() last.
     * A listener call triggered by that select therefore finds mCurrentTab == tab and returns.
     */
    private void changeCurrentTabTo(TabLayout.Tab tab) {
        if (tab != mCurrentTab) {
            // The floating button and its shadow are hidden only on the Me tab at position 3, and
            // shown on the other three.
            if (tab.getPosition() == 3) {
                mFab.setVisibility(View.GONE);
                mFabShadow.setVisibility(View.GONE);
            } else {
                mFab.setVisibility(View.VISIBLE);
                mFabShadow.setVisibility(View.VISIBLE);
            }
            // mCurrentTab is null on the very first selection, so there is no previous tab to
            // recolor.
            if (mCurrentTab != null)
                changeTabBarColor(mCurrentTab, R.color.home_tab_bar);
            changePage(tab.getPosition());
            mCurrentTab = tab;
            changeTabBarColor(mCurrentTab, android.R.color.white);
            // select() keeps the TabLayout indicator in step when the change came from code rather
            // than a tap.
            mCurrentTab.select();

        }
    }

    /**
     * Casts page 3 to UserFragment, relying on initAdapter placing it there, and marks it to show
     * favorites before selecting tab 3. The listener then pages to it. If tab 3 is already
     * selected, select() only reaches onTabReselected, which ignores it, but the favorite flag is
     * still set.
     */
    public void goToFav() {
        ((UserFragment) ((ViewPagerAdapter) mViewPager.getAdapter()).getItem(3)).setFavorite();
        TabLayout.Tab tab = mMainTabLayout.getTabAt(3);
        if (tab != null)
            tab.select();
    }

    /**
     * Tints both the icon drawable (with SRC_ATOP) and the title text. Context.getColor exists
     * from API 23; older releases fall back to Resources.getColor. Tabs without a custom view are
     * left unchanged.
     */
    private void changeTabBarColor(TabLayout.Tab currentTab, int colorID) {
        if (currentTab.getCustomView() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((ImageView) currentTab.getCustomView().findViewById(R.id.image)).getDrawable().setColorFilter(getColor(colorID), PorterDuff.Mode.SRC_ATOP);
                ((LBTextView) currentTab.getCustomView().findViewById(R.id.title)).setTextColor(getColor(colorID));
            } else {
                ((ImageView) currentTab.getCustomView().findViewById(R.id.image)).getDrawable().setColorFilter(getResources().getColor(colorID), PorterDuff.Mode.SRC_ATOP);
                ((LBTextView) currentTab.getCustomView().findViewById(R.id.title)).setTextColor(getResources().getColor(colorID));
            }
        }
    }

    /**
     * Only the Me tab gets menu items, built by UserActivity for the current user. changePage
     * calls invalidateOptionsMenu, so this runs again after every tab change. It returns true even
     * when the menu is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu items
        switch (mMainTabLayout.getSelectedTabPosition()) {
            case 3:
                UserActivity.inflateMenu(getMenuInflater(), menu, ParseUser.getCurrentUser());
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every listed id counts as handled; only unknown ids fall through to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            // Home/up is consumed without any action.
            case android.R.id.home:
                break;
            case R.id.action_message_to_user:
                UserActivity.startChat(this, ParseUser.getCurrentUser());
                break;
            case R.id.action_report:
                UserActivity.report(this, ParseUser.getCurrentUser());
                break;
            case R.id.action_follow:
                UserActivity.follow(this, ParseUser.getCurrentUser());
                break;
            case R.id.action_unfollow:
                UserActivity.unfollow(this, ParseUser.getCurrentUser());
                break;
            case R.id.action_picture:
                UserActivity.updatePicture(this);
                break;
            case R.id.action_additional:
                UserActivity.changeAdditional(this, ParseUser.getCurrentUser());
                break;
            // A default label in the middle of the switch does not change matching: the explicit
            // cases below it are still chosen for their ids.
            default:
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.action_tagline:
                UserActivity.changeTagline(this, ParseUser.getCurrentUser());
                break;
            case R.id.action_about:
                UserActivity.about(this);
                break;
            case R.id.action_logout:
                UserActivity.signOut(this);
                break;
        }
        return handled;
    }

    /**
     * Shows the given page of the adapter
     *
     * @param page index page to select
     */
    private void changePage(int page) {
        // Invalidating the menu first lets onCreateOptionsMenu pick the menu for the new page. A
        // page whose fragment is a LazyLoadedFragment is notified on each call that shows it,
        // including repeat visits.
        invalidateOptionsMenu();
        closeKeyboard();
        mViewPager.setCurrentItem(page, true);
        if (mViewPagerAdapter.getItem(page) instanceof LazyLoadedFragment)
            ((LazyLoadedFragment) mViewPagerAdapter.getItem(page)).fragmentHasBecomeVisible();
    }

    /**
     * Close android virtual keyboard if current view focus exist.
     */
    private void closeKeyboard() {
        // The focused view supplies the window token the input method needs; with nothing focused
        // there is nothing to hide.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Inits view pager adapter with app fragments.
     */
    private void initAdapter() {
        // The order of the addFrag calls fixes the page positions 0 to 3. The Explore list is told
        // not to load data on creation. The venues list gets the "All" filter and is kept in a
        // field so onActivityResult can forward results to it. The profile page gets the current
        // user.
        mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), false);
        ActualityListFragment actualityFragment = new ActualityListFragment();
        actualityFragment.setLoadDataOnCreate(false);
        mViewPagerAdapter.addFrag(actualityFragment, "");
        MatchFragments matchFragments = new MatchFragments();
        mViewPagerAdapter.addFrag(matchFragments, "");
        mVenuesListFragment = new VenuesListFragment();

        Bundle listVenueBundle = new Bundle();
        listVenueBundle.putString("filterCriteria", "All");
        mVenuesListFragment.setArguments(listVenueBundle);
        mViewPagerAdapter.addFrag(mVenuesListFragment, "");
        UserFragment userFragment = new UserFragment();
        userFragment.dataObject = ParseUser.getCurrentUser();
        mViewPagerAdapter.addFrag(userFragment, "");
        mViewPager.setAdapter(mViewPagerAdapter);

    }

    /**
     * Method that update number of news on actuality tag bar icon
     *
     * @param number number of news
     */
    public void updateActualityCount(int number) {
        // Tab 0 is Explore.
        updateBadge(0, number);
    }

    /**
     * Method that update number of unread message on message tag bar icon
     *
     * @param count number of unread messages
     */
    public void updateMessageCount(int count) {
        // Tab 3 is Me, where message counts are shown.
        updateBadge(3, count);
    }

    /**
     * Does nothing until the tab layout has been looked up. Zero hides the badge, and any other
     * value is shown as text: for example, 5 makes the badge visible with "5". The tab at tabIndex
     * must already exist with its custom view.
     */
    private void updateBadge(int tabIndex, int number) {
        if (mMainTabLayout != null) {
            if (number == 0) {
                mMainTabLayout.getTabAt(tabIndex).getCustomView().findViewById(R.id.badge).setVisibility(View.GONE);
            } else {
                mMainTabLayout.getTabAt(tabIndex).getCustomView().findViewById(R.id.badge).setVisibility(View.VISIBLE);
                ((TextView) mMainTabLayout.getTabAt(tabIndex).getCustomView().findViewById(R.id.badge)).setText("" + number);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_LOCATION: {
                // Location: rechecks the permission state rather than grantResults, so either fine
                // or coarse access counts. When a last known location exists, it is stored as
                // floats because SharedPreferences has no double type, and an "Event" broadcast is
                // sent.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    LBLocationManager.getInstance().startGettingLocation();

                    Location location = NearMeActivity.getLastKnownLocation(this, false);
                    if (location != null) {
                        SharedPreferences settings = getSharedPreferences("SFC", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putFloat("lastLatitude", (float) location.getLatitude());
                        editor.putFloat("lastLongitude", (float) location.getLongitude());
                        editor.apply();

                        SFCPushBroadcastReceiver.sendBroadcast(HomeActivity.this, "Event");
                    }
                }
                break;
            }

            // Picture permission: if granted, both picture sources are offered; if refused or
            // cancelled, only the gallery.
            case UserActivity.REQUEST_PICTURE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UserActivity.getBothPicture(this);
                } else {
                    UserActivity.getGalleryPicture(this);
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the static handler used by the profile page's actions and, directly, to
        // the venues fragment, which keeps its own copy of the result handling.
        super.onActivityResult(requestCode, resultCode, data);
        UserActivity.onActivityStaticResult(this, requestCode, resultCode, data);
        if (mVenuesListFragment != null)
            mVenuesListFragment.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * An inner class, so it can update this activity's badge. LocalBroadcastManager delivers on
     * the main thread, so the view update inside runs there.
     */
    public class GroupChatChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            UserActivity.refreshMessageCount(context, new com.cydetia.sfc.Callback.Callback() {
                @Override
                public void done() {
                    updateMessageCount(getSharedPreferences("SFC", MODE_PRIVATE).getInt("lastUnreadMessageCount", 0));
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The first press shows a toast and arms exit for 3000 ms. A second press within that
        // window moves the whole task to the background without finishing the activity. For
        // example, presses at 0 s and 2 s leave the app, while a press at 4 s only shows the toast
        // again.
        if (exit) {
            moveTaskToBack(true);
        } else {
            Toast.makeText(this, getString(R.string.android_again_to_quit), Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A failure to unregister is printed and not propagated; the field is cleared either way.
        if (mGroupChatChangedReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mGroupChatChangedReceiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        mGroupChatChangedReceiver = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate. This needs mCurrentTab to have been set by an initial or user
        // selection.
        outState.putInt(CURRENT_TAB_INDEX_KEY, mCurrentTab.getPosition());
    }

    public interface DrawerTitle {
        String getTitle();
    }

}
