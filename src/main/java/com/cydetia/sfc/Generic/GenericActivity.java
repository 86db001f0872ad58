/*
 * Base screen that fetches one Parse object by the "objectId" intent extra and keeps a progress
 * view up until the fetch returns. On success it stores the object in dataObject, lets the
 * subclass build its fragments and pager, and styles the toolbar. It then binds the root view
 * through the subclass view holder and calls onCreateObjectRetrieved last. If no object comes back
 * it shows an error and navigates back. The options menu offers add or remove favorite based on
 * the current user; after the save succeeds it rebuilds the menu, sends a "_User" broadcast and
 * rebinds the view.
 */
package com.cydetia.sfc.Generic;

import android.app.ProgressDialog;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.cydetia.sfc.Notifications.SFCPushBroadcastReceiver;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Activity.LBActivity;
import com.cydetia.sfc.Utils.OverrideBehavior.NonFocusingScrollView;
import com.cydetia.sfc.Utils.Tools.LBImageUtils;

import java.util.ArrayList;

/**
 * T is the fetched Parse type; subclasses supply the layout, query, toolbar title, fragments,
 * pager setup and view holder.
 */
public abstract class GenericActivity<T extends ParseObject> extends LBActivity {

    protected abstract int getLayout();

    protected abstract ParseQuery<T> getParseQuery();

    protected abstract String getToolbarTitle();

    /**
     * Null until the background fetch succeeds; it is assigned before initFragments and
     * setupViewPager run, so both can read it.
     */
    public T dataObject;

    // ViewPager Management
    protected ArrayList<Fragment> mCachedFragment;

    protected ViewPager mViewPager;
    protected TabLayout mTabLayout;

    /**
     * Shown only once the object has arrived; mMainLoading is shown until then.
     */
    protected View mMainContent;
    protected View mMainLoading;

    /**
     * Called last on the success path, after the pager, toolbar and view holder are set up; the
     * default does nothing.
     */
    protected void onCreateObjectRetrieved(Bundle savedInstanceState) {
    }

    protected abstract void initFragments();

    protected abstract SNViewHolder<T> getViewHolder(View view);

    protected abstract void setupViewPager();

    /**
     * Intent extra key; when it is true, onBackPressed keeps the default transition instead of the
     * slide-out.
     */
    public final static String DO_NOT_OVERRIDE_TRANSITION = "NOT_OVERRIDE_TRANSITION";

    private boolean mDoNotOverrideTransition = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // main_content, main_progress and toolbar are used without null checks, so the layout must
        // provide them.
        setContentView(getLayout());

        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);

        mMainContent = findViewById(R.id.main_content);
        mMainLoading = findViewById(R.id.main_progress);

        // The loading view stays up until the query callback decides between content and error.
        mMainLoading.setVisibility(View.VISIBLE);
        mMainContent.setVisibility(View.GONE);

        mDoNotOverrideTransition = getIntent().getBooleanExtra(DO_NOT_OVERRIDE_TRANSITION, false);

        ParseQuery<T> query = getParseQuery();

        // The fetch is asynchronous; the error branch is taken whenever object is null, whatever
        // the exception holds.
        query.getInBackground(getIntent().getStringExtra("objectId"), new GetCallback<T>() {
            @Override
            public void done(T object, ParseException e) {

                if (object != null) {
                    mMainContent.setVisibility(View.VISIBLE);
                    mMainLoading.setVisibility(View.GONE);

                    dataObject = object;

                    // Runs after dataObject is set, so the fragments and the pager see the loaded
                    // object.
                    initFragments();
                    setupViewPager();

                    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

                    // The overflow icon is tinted with the action color, and the insets are zeroed
                    // only when an overflow icon exists.
                    Drawable drawable = toolbar.getOverflowIcon();
                    if (drawable != null) {
                        drawable = LBImageUtils.changeDrawableColor(GenericActivity.this, drawable, R.color.action);
                        toolbar.setOverflowIcon(drawable);
                        toolbar.setContentInsetsAbsolute(0, 0);
                    }

                    setSupportActionBar(toolbar);

                    if (getSupportActionBar() != null) {

                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

                        // From API 23 the context's getDrawable and getColor are used; older
                        // devices use the Resources variants for the same tinted back arrow.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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

                        // The built-in title is cleared so that only the custom toolbar_title text
                        // view shows the title.
                        getSupportActionBar().setTitle(null);

                        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
                        toolbarTitle.setText(getToolbarTitle());
                    }

                    // Fit the ViewPager height to the scroll view minus the tab bar
                    final NonFocusingScrollView scrollView = (NonFocusingScrollView) findViewById(R.id.scrollView);
                    // The scroll view is optional; without it the pager keeps its layout height.
                    if (scrollView != null)
                        scrollView.getViewTreeObserver()
                                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        // The listener removes itself on the first layout so the
                                        // height is set once; for example, a 1200 px scroll view
                                        // and a 96 px tab bar give a 1104 px pager.
                                        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                        if (mViewPager != null) {
                                            mViewPager.getLayoutParams().height = scrollView.getMeasuredHeight() - mTabLayout.getMeasuredHeight();
                                        }
                                    }
                                });

                    // The first child of the content frame is the root of the inflated layout.
                    ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

                    // getViewHolder is called once for the null check and again for the bind.
                    if (getViewHolder(root) != null)
                        getViewHolder(root).onBindViewHolder(GenericActivity.this, dataObject);

                    onCreateObjectRetrieved(savedInstanceState);
                } else {
                    // Once the error is dismissed, the screen navigates back.
                    SFC.showError(GenericActivity.this, getString(R.string.common_err_1000), new com.cydetia.sfc.Callback.Callback() {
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
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_like_rate, menu);

        // Exactly one of the two favorite actions stays visible, chosen from the current user's
        // favorite state for dataObject.
        if (!User.isFavorite(ParseUser.getCurrentUser(), dataObject)) {
            menu.findItem(R.id.action_remove_fav).setVisible(false);
        } else {
            menu.findItem(R.id.action_add_fav).setVisible(false);
        }

        // The rate action is always hidden on this screen.
        menu.findItem(R.id.action_rate).setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;

            case R.id.action_add_fav: {
                // Shows an indeterminate dialog that the user cannot cancel; the save callback
                // dismisses it.
                final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.common_loading), true, false);
                pd.show();

                User.setFavorite(ParseUser.getCurrentUser(), dataObject, true, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        pd.dismiss();

                        if (e == null) {
                            // Rebuilding the menu reruns onCreateOptionsMenu, which swaps the add
                            // and remove actions.
                            invalidateOptionsMenu();
                            SFCPushBroadcastReceiver.sendBroadcast(GenericActivity.this, "_User");

                            ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

                            if (getViewHolder(root) != null)
                                getViewHolder(root).onBindViewHolder(GenericActivity.this, dataObject);
                        } else {
                            // On failure the menu and the view are left as they were.
                            SFC.showError(GenericActivity.this, getString(R.string.common_error_message));
                        }
                    }
                });
                handled = true;
            }
            break;

            // Mirrors the add case and passes false to setFavorite.
            case R.id.action_remove_fav: {
                final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.common_loading), true, false);
                pd.show();

                User.setFavorite(ParseUser.getCurrentUser(), dataObject, false, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        pd.dismiss();

                        if (e == null) {
                            invalidateOptionsMenu();
                            SFCPushBroadcastReceiver.sendBroadcast(GenericActivity.this, "_User");

                            ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
                            if (getViewHolder(root) != null)
                                getViewHolder(root).onBindViewHolder(GenericActivity.this, dataObject);
                        } else {
                            SFC.showError(GenericActivity.this, getString(R.string.common_error_message));
                        }
                    }
                });
                handled = true;
            }
            break;

            default:
                // Any other item goes to the superclass, which decides whether it was handled.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // The slide-out animation is applied after the superclass has handled the back press.
        if (!mDoNotOverrideTransition)
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    /**
     * Does not call super, so nothing is written to outState here.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

}
