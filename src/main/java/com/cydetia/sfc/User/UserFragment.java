/*
 * Shows a user profile: the ParseUser comes from the hosting HomeActivity or UserActivity, is
 * bound into a UserViewHolder header, and is handed to two list fragments shown in a ViewPager
 * under a custom TabLayout. onCreateView wires things in a fixed order: view holder, refresh,
 * child fragments, pager and tabs, then toolbar and pull-to-refresh. refreshActions runs at bind
 * time and on every resume, and its background Followers count callback is where the ratings
 * button gets its click handler and the refresh spinner is stopped. A local broadcast with action
 * "_User" makes the fragment refetch the user and rebind the header.
 */
package com.cydetia.sfc.User;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.parse.CountCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Activity.ActivityListFragment;
import com.cydetia.sfc.Add.AddActivity;
import com.cydetia.sfc.Callback.SuccessCallback;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.OnBoarding.FriendsManager;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Utils.CustomView.LBTextView;
import com.cydetia.sfc.Utils.OverrideBehavior.NonFocusingScrollView;
import com.cydetia.sfc.Utils.OverrideBehavior.ViewPagerAdapter;
import com.cydetia.sfc.Utils.Tools.LBImageUtils;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

import java.util.ArrayList;

public class UserFragment extends Fragment implements HomeActivity.DrawerTitle {

    private UserViewHolder mViewHolder;
    /**
     * The profile's user; set from the host activity in onCreateView, replaced when a "_User"
     * refetch succeeds, and copied into each child list fragment when those are created.
     */
    public ParseUser dataObject;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    private TabLayout.Tab mCurrentTab;
    /**
     * Holds the two list fragments, favourites at index 0 and user events at index 1;
     * setupViewPager, setFavorite and refreshAll depend on that order.
     */
    private ArrayList<SNRecyclerFragment> mCachedFragment;
    private MaterialRippleLayout mRatingsMRL;
    private View mFollowLayout;
    private TextView mFollowers;
    private UserChangedReceiver mUserChangedReceiver;
    /**
     * Shared debounce flag for the friends and ratings buttons: set on the first click and cleared
     * 1000 ms later by a posted Runnable, so a quick double tap opens only one screen.
     */
    private Boolean alreadyClicked = false;
    private MaterialRippleLayout mFollowingsMRL;
    private MaterialRippleLayout mFriendsMRL;
    private MaterialRippleLayout mFollowersMRL;
    /**
     * Set by setFavorite when the pager does not exist yet; onCreateView consumes it after the
     * pager is built and clears it.
     */
    private Boolean mGoToFav = false;
    /**
     * Gates the friends button: true once Facebook friend ids are known, or straight away for a
     * user who is not a Facebook user.
     */
    private boolean mFacebookFriendsLoaded;

    public UserFragment() {
    }

    /**
     * Reads the string through the application context, so it works even when this fragment has no
     * activity.
     */
    @Override
    public String getTitle() {
        return SFC.getAppContext().getString(R.string.user_profil_me_title);
    }

    protected UserViewHolder getViewHolder(View v) {
        return new UserViewHolder(v, (AppCompatActivity) getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout comes from getLayout and the header holder from getViewHolder, both protected
        // so a subclass can supply its own.
        final ViewGroup rootView = (ViewGroup) inflater.inflate(getLayout(), container, false);
        if (getActivity() instanceof HomeActivity) {
            dataObject = ((HomeActivity) getActivity()).dataObject;
        } else if (getActivity() instanceof UserActivity) {
            dataObject = ((UserActivity) getActivity()).dataObject;
        }
        mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        mTabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);

        final ViewGroup tabContainer = (ViewGroup) rootView.findViewById(R.id.tabLinearLayout);
        final NonFocusingScrollView scrollView = (NonFocusingScrollView) rootView.findViewById(R.id.scrollView);

        // Size the pager to fill the scroll view below the tabs
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the sizing run once, on the first layout pass;
                // e.g. a 1200 px scroll view with a 150 px tab strip gives a 1050 px pager.
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (mViewPager != null)
                    mViewPager.getLayoutParams().height = scrollView.getMeasuredHeight() - tabContainer.getMeasuredHeight();
            }
        });

        mRatingsMRL = (MaterialRippleLayout) rootView.findViewById(R.id.ratingsMRL);
        mViewHolder = getViewHolder(rootView);
        mFriendsMRL = (MaterialRippleLayout) rootView.findViewById(R.id.friendsMRL);
        // refresh needs mViewHolder, so it must come after getViewHolder; it also calls
        // refreshActions, which assumes the fragment has an activity.
        refresh();

        // initFragments must run before setupViewPager, which reads indices 0 and 1 of
        // mCachedFragment.
        initFragments();
        setupViewPager();

        // Honours a setFavorite call made before this view existed.
        if (mGoToFav) {
            mViewPager.setCurrentItem(0, false);
            mGoToFav = false;
        }

        // Only inside HomeActivity does this fragment show its own toolbar and install it as the
        // support action bar, with no home or up button and no title.
        if (getActivity() instanceof HomeActivity) {
            Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.user_toolbar);
            toolbar.setVisibility(View.VISIBLE);

            Drawable drawable = toolbar.getOverflowIcon();
            if (drawable != null)
            {
                // The overflow icon is tinted with the action colour, and content insets are
                // zeroed only when such an icon exists.
                toolbar.setOverflowIcon(LBImageUtils.changeDrawableColor(getActivity(), drawable,R.color.action));
                toolbar.setContentInsetsAbsolute(0, 0);
            }

            ((HomeActivity) getActivity()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((HomeActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setTitle(null);
            }
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_layout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeResources(R.color.action, R.color.action, R.color.action);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is stopped later by the Followers count callback in
                    // refreshActions, not here.
                    refreshAll();
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the menu invalidation and the Followers count each time the fragment returns to
        // the foreground.
        refreshActions();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // Logs a "Profile" page opening only when the fragment becomes visible, not when it is
            // hidden.
            MixpanelExtension.pageOpening("Profile");
        }
    }

    /**
     * Jumps to page 0, the favourites list, without animation; before onCreateView the request is
     * stored in mGoToFav instead.
     */
    public void setFavorite() {
        if (mViewPager != null) {
            mViewPager.setCurrentItem(0, false);
        } else {
            mGoToFav = true;
        }
    }

    /**
     * Each child gets the dataObject reference held at creation time; a later refetch in
     * UserChangedReceiver replaces only this fragment's field.
     */
    private void initFragments() {
        mCachedFragment = new ArrayList<SNRecyclerFragment>();

        FavoriteListFragment favoriteListFragment = new FavoriteListFragment();
        favoriteListFragment.dataObject = dataObject;
        mCachedFragment.add(favoriteListFragment);

        UserEventsListFragment userEventsListFragment = new UserEventsListFragment();
        userEventsListFragment.dataObject = dataObject;
        mCachedFragment.add(userEventsListFragment);
    }

    protected int getLayout() {
        return R.layout.fragment_user;
    }


    private void setupViewPager() {
        // setupWithViewPager creates one tab per adapter page, which setupTabLayout then overlays
        // with custom views.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager(), true);
        adapter.addFrag(mCachedFragment.get(0), getString(R.string.common_titles_events));
        adapter.addFrag(mCachedFragment.get(1), getString(R.string.common_favorites));

        mViewPager.setAdapter(adapter);
        mTabLayout.setupWithViewPager(mViewPager);
        setupTabLayout();
    }

    private void setupTabLayout() {

        // Tabs 0 and 1 each get an inflated include_profile_tab_item view; changeTabBarViewColor
        // depends on its image and title ids.
        TabLayout.Tab tab = mTabLayout.getTabAt(0);
        if (tab != null) {

            View f = LayoutInflater.from(getActivity()).inflate(R.layout.include_profile_tab_item, null);

            ImageView image = (ImageView) f.findViewById(R.id.image);
            image.setImageResource(R.mipmap.favoris);

            LBTextView text = (LBTextView) f.findViewById(R.id.title);
            text.setText(R.string.common_favorites);

            tab.setCustomView(f);
            changeTabBarViewColor(tab.getCustomView(), R.color.profile_tab);
        }

        tab = mTabLayout.getTabAt(1);
        if (tab != null) {
            View f = LayoutInflater.from(getActivity()).inflate(R.layout.include_profile_tab_item, null);

            ImageView image = (ImageView) f.findViewById(R.id.image);
            image.setImageResource(R.mipmap.evenements);

            LBTextView text = (LBTextView) f.findViewById(R.id.title);
            text.setText(R.string.common_titles_events);

            tab.setCustomView(f);
            changeTabBarViewColor(tab.getCustomView(), R.color.profile_tab);
        }

        // Highlighting tab 0 before the listener is attached also moves the pager to page 0.
        changeCurrentTabTo(mTabLayout.getTabAt(0));

        // Only selection needs handling; the previous tab is recoloured inside changeCurrentTabTo.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                changeCurrentTabTo(tab);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        if (mFriendsMRL != null) {
            mFacebookFriendsLoaded = false;

            // Three cases decide mFacebookFriendsLoaded: cached friend ids already present, a
            // Facebook user whose ids must first be fetched (the flag is set when the fetch
            // completes, whatever its result), or a user who is not on Facebook.
            if (!FriendsManager.getInstance().friendsUsersIds.isEmpty()) {
                mFacebookFriendsLoaded = true;
            } else if (FriendsManager.getInstance().friendsUsersIds.isEmpty() && User.isFaceBookUser(dataObject)) {
                FriendsManager.getInstance().getAllFriendsFacebookIds(new SuccessCallback() {
                    @Override
                    public void done(Boolean success, Exception e) {
                        mFacebookFriendsLoaded = true;
                    }
                });
            } else if (!User.isFaceBookUser(dataObject)) {
                mFacebookFriendsLoaded = true;
            }

            // mFriendsMRL must contain the same image and title ids as a tab view for this tint to
            // apply.
            changeTabBarViewColor(mFriendsMRL, R.color.profile_tab);

            mFriendsMRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks made before friend ids are ready are dropped, not queued.
                    if (!alreadyClicked && mFacebookFriendsLoaded) {
                        alreadyClicked = true;
                        Intent i = new Intent(getActivity(), FriendsActivity.class);
                        i.putExtra("objectId", dataObject.getObjectId());
                        i.putExtra("pseudo", User.pseudo(dataObject));
                        startActivity(i);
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
        }
    }


    /**
     * The equality check also stops recursion: select() fires onTabSelected, which calls back here
     * with the same tab and returns at once.
     */
    private void changeCurrentTabTo(TabLayout.Tab tab) {
        if (tab != mCurrentTab) {
            if (mCurrentTab != null)
                changeTabBarViewColor(mCurrentTab.getCustomView(), R.color.profile_tab);

            changePage(tab.getPosition());
            mCurrentTab = tab;
            // The chosen tab is drawn in the primary colour while the others keep profile_tab.
            changeTabBarViewColor(mCurrentTab.getCustomView(), R.color.primary);
            mCurrentTab.select();
        }
    }

    private void changePage(int position) {
        mViewPager.setCurrentItem(position, true);
    }

    /**
     * Tints both the icon (SRC_ATOP over its drawable) and the title of a tab-style view, and
     * skips a null view; on API 23 and later the getColor overload taking a theme is used, with a
     * null theme.
     */
    private void changeTabBarViewColor(View v, int color) {
        if (v != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ((ImageView) v.findViewById(R.id.image)).getDrawable().setColorFilter(getResources().getColor(color, null), PorterDuff.Mode.SRC_ATOP);
                ((LBTextView) v.findViewById(R.id.title)).setTextColor(getResources().getColor(color, null));
            } else {
                ((ImageView) v.findViewById(R.id.image)).getDrawable().setColorFilter(getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
                ((LBTextView) v.findViewById(R.id.title)).setTextColor(getResources().getColor(color));
            }
        }
    }

    /**
     * Rebinds the header, then asks each cached list to reload, skipping any ActivityListFragment
     * when no user is set or the profile is the logged-in user.
     */
    private void refreshAll() {
        refresh();
        for (SNRecyclerFragment fragment : mCachedFragment) {
            if (fragment instanceof ActivityListFragment &&
                    (dataObject == null || dataObject.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))) {
                continue;
            }

            fragment.refreshData(null);
        }
    }

    private void refresh() {
        // Binding comes first so the header shows the current dataObject at once while the count
        // query runs.
        mViewHolder.onBindViewHolder(getActivity(), dataObject);
        refreshActions();
    }

    /**
     * invalidateOptionsMenu makes the host rebuild its menu; getActivity() must be non-null when
     * this is called.
     */
    private void refreshActions() {
        getActivity().invalidateOptionsMenu();

        // NETWORK_ELSE_CACHE lets the count fall back to the cached result when the network call
        // fails; the callback does its work whether or not e is set.
        User.queryForTable("Followers", null, dataObject).setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE)
                .countInBackground(new CountCallback() {
                    public void done(int count, ParseException e) {
                        // The callback may arrive after the user has left the screen or logged
                        // out; in those cases nothing is touched.
                        if (getActivity() != null && ParseUser.getCurrentUser() != null && !getActivity().isFinishing()) {

                            if (mRatingsMRL != null) {
                                // The handler opens AddActivity in "ratings" mode for this
                                // profile's user with adding hidden, sliding up over the current
                                // screen.
                                mRatingsMRL.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view2) {
                                        if (!alreadyClicked) {
                                            alreadyClicked = true;
                                            Intent intent = new Intent(getActivity(), AddActivity.class);
                                            Bundle b1 = new Bundle();
                                            b1.putString("objectId", dataObject.getObjectId());
                                            b1.putString("pseudo", User.pseudo(dataObject));
                                            b1.putString("parseObjectToAdd", "ratings");
                                            b1.putBoolean("addVisible", false);
                                            intent.putExtras(b1);
                                            startActivity(intent);
                                            getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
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

                            // Ends a pull-to-refresh started by refreshAll.
                            if (mSwipeRefreshLayout != null) {
                                if (mSwipeRefreshLayout.isRefreshing())
                                    mSwipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedStateInstance) {
        super.onCreate(savedStateInstance);

        // The null check keeps a second onCreate on the same instance from registering the
        // receiver twice.
        if (mUserChangedReceiver == null) {
            mUserChangedReceiver = new UserChangedReceiver();
            LocalBroadcastManager.getInstance(getActivity()).
                    registerReceiver(mUserChangedReceiver, new IntentFilter("_User"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mUserChangedReceiver != null) {
            try {
                // An IllegalArgumentException here means the receiver was not registered with this
                // manager; the field is cleared afterwards so a later onCreate registers a fresh
                // receiver.
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUserChangedReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        mUserChangedReceiver = null;
    }

    /**
     * Refetches the profile user by objectId whenever a "_User" broadcast arrives, then rebinds
     * the header through refresh.
     */
    public class UserChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            ParseQuery<ParseUser> query = ParseUser.getQuery();
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
            // Uses the current dataObject's id, so dataObject must be set before any broadcast
            // arrives.
            query.getInBackground(dataObject.getObjectId(), new GetCallback<ParseUser>() {
                public void done(ParseUser object, ParseException e) {
                    // When the fetch fails, the previous dataObject is kept. A fragment left
                    // meanwhile has nothing to rebind.
                    if (e == null && object != null) {
                        dataObject = object;
                        if (getActivity() != null) {
                            refresh();
                        }
                    }
                }
            });
        }
    }
}
