/*
 * Shows the user's chat groups on a screen with a toolbar, a tab bar and a ViewPager that holds
 * one UserChatGroupListFragment. onCreate builds the fragment list first, then finds the pager and
 * tabs and wires them together, then sets up the toolbar with a tinted back arrow and a custom
 * title view, and finally records the page opening with Mixpanel. The search menu item opens
 * SearchActivity to search users for chat, and a one-second lock blocks repeated taps. Back
 * navigation, from the toolbar or the device, ends with a slide-out-right transition.
 */
package com.cydetia.sfc.Chat;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Search.SearchActivity;
import com.cydetia.sfc.Utils.Activity.LBActivity;
import com.cydetia.sfc.Utils.OverrideBehavior.ViewPagerAdapter;
import com.cydetia.sfc.Utils.Tools.LBMenuItemUtils;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

import java.util.ArrayList;

//============================================================================================================================

public class UserChatGroupActivity extends LBActivity
{
    //============================================================================================================================
    // member variable

    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Set when search is launched and reset one second later, so quick repeated taps open only one
     * search screen.
     */
    private Boolean alreadyClicked = false;

    /**
     * Holds the pager's fragments; setupViewPager reads index 0, so initFragments must run first.
     */
    private ArrayList<SNRecyclerFragment> mCachedFragment;

    //============================================================================================================================
    // private part

    protected int getLayout()
    {
        return R.layout.activity_user_chat_group;
    }

    protected String getToolbarTitle()
    {
        return getString(R.string.chat_title_messages);
    }

    //============================================================================================================================
    // override

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());

        // Must come before setupViewPager, which reads the fragment created here.
        initFragments();

        mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mTabLayout = (TabLayout)findViewById(R.id.tab_layout);
        // Needs mViewPager and mTabLayout, so it runs after both views are found.
        setupViewPager();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Context.getDrawable and getColor are available from API 23 here; older devices use
            // the Resources methods instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                Drawable upArrow = getDrawable(R.mipmap.back_arrow);
                if (upArrow != null)
                {
                    // SRC_ATOP tints the arrow's opaque pixels with the action color and keeps its
                    // shape.
                    upArrow.setColorFilter(getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
            }
            else
            {
                Drawable upArrow = getResources().getDrawable(R.mipmap.back_arrow);
                if (upArrow != null)
                {
                    upArrow.setColorFilter(getResources().getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
                    getSupportActionBar().setHomeAsUpIndicator(upArrow);
                }
            }

            // Clears the built-in title so only the custom toolbar_title text view shows the
            // screen name.
            getSupportActionBar().setTitle(null);
            TextView textView = (TextView)findViewById(R.id.toolbar_title);
            textView.setText(getToolbarTitle());
        }

        MixpanelExtension.pageOpening("Messages");
    }

    //============================================================================================================================
    // menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        LBMenuItemUtils.setMenuItemColor(this, menu.findItem(R.id.action_search));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Goes through onBackPressed so the toolbar arrow gets the same exit animation as
                // the device back button.
                onBackPressed();
                break;
            case R.id.action_search:
                if (!alreadyClicked)
                {
                    alreadyClicked = true;
                    Intent intentSearch = new Intent(this, SearchActivity.class);
                    Bundle bundle = new Bundle();
                    // Tells SearchActivity to search users and that the search was started from
                    // chat.
                    bundle.putString("parseObjectToSearch", "user");
                    bundle.putString("action", "chat");
                    intentSearch.putExtras(bundle);
                    startActivity(intentSearch);
                    // New screen slides in from the bottom while this one stays in place.
                    overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

                    // The Handler posts to the main thread, so the flag is reset there one second
                    // after the tap.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            alreadyClicked = false;
                        }
                    }, 1000);
                }
                break;
            default:
                // Items not handled here go to the base class, and its result is returned.
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Runs after the activity starts finishing, replacing the default exit transition with a
        // slide to the right.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    //============================================================================================================================
    // fragment

    private void initFragments()
    {
        mCachedFragment = new ArrayList<>();
        UserChatGroupListFragment userChatGroupListFragment = new UserChatGroupListFragment();
        mCachedFragment.add(userChatGroupListFragment);
    }

    private void setupViewPager()
    {
        invalidateOptionsMenu();

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), true);
        // The single fragment gets the tab title; setupWithViewPager below builds the tabs from
        // the adapter's titles.
        adapter.addFrag(mCachedFragment.get(0), getString(R.string.user_profil_events_home_title));

        mViewPager.setAdapter(adapter);
        mTabLayout.setupWithViewPager(mViewPager);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Unselected tabs use the dimmed color and the selected tab the primary color.
            mTabLayout.setTabTextColors(getColor(R.color.primary_dimmed), getColor(R.color.primary));
        }
        else
        {
            mTabLayout.setTabTextColors(getResources().getColor(R.color.primary_dimmed), getResources().getColor(R.color.primary));
        }
    }
}
