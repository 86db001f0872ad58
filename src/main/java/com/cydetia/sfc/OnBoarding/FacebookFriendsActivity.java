/*
 * Lets the signed-in user choose which of the users returned by User.friendsIds become favorites,
 * with all of them selected at the start. onCreate sets up a UsersListFragment in selection mode
 * over those ids. The Done action turns the ids held in the fragment's container into _User
 * pointers, stores them as favorite_Users and saves the user. Whether the screen came from login
 * decides both the up button and where back leads: from login it opens the home screen in a fresh
 * task, otherwise it just closes.
 */
package com.cydetia.sfc.OnBoarding;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.cydetia.sfc.Generic.ContainerObject;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.Notifications.SFCPushBroadcastReceiver;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Suggestion.SuggestionActivity;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.User.UsersListFragment;
import com.cydetia.sfc.Utils.Activity.LBActivity;
import com.cydetia.sfc.Utils.Parse.LBParseObjectUtils;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

import java.util.ArrayList;

public class FacebookFriendsActivity extends LBActivity {
	public static final String FROM_LOGIN_EXTRA = "FROM_LOGIN_EXTRA";

	private SNRecyclerFragment mFragment = null;
	/**
	 * Defaults to true, so an intent without FROM_LOGIN_EXTRA is treated as coming from login.
	 */
	private boolean mFromLogin = true;
	/**
	 * Set after the first onResume, so later resumes know the initial load has already happened.
	 */
	private boolean mShownOnce = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_facebook);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		mFromLogin = getIntent().getBooleanExtra(FROM_LOGIN_EXTRA, true);


		setSupportActionBar(toolbar);
		if (this.getSupportActionBar() != null) {
			// Coming from login there is no up button, so the user leaves through Done or back.
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(!mFromLogin);
			this.getSupportActionBar().setDisplayShowHomeEnabled(false);
			this.getSupportActionBar().setDisplayShowTitleEnabled(false);
			// The up arrow is tinted with the action color. From Marshmallow on, the context's
			// getDrawable and getColor are used; before that, the Resources versions.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Drawable upArrow = getDrawable(R.mipmap.back_arrow);
				if (upArrow != null ) {
					upArrow.setColorFilter(getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
					this.getSupportActionBar().setHomeAsUpIndicator(upArrow);
				}
			}
			else {
				Drawable upArrow = getResources().getDrawable(R.mipmap.back_arrow);
				if (upArrow != null ) {
					upArrow.setColorFilter(getResources().getColor(R.color.action), PorterDuff.Mode.SRC_ATOP);
					this.getSupportActionBar().setHomeAsUpIndicator(upArrow);
				}
			}
			getSupportActionBar().setTitle(null);
			toolbarTitle.setText(getString(R.string.onboarding_facebook_title));
		}

		mFragment = new UsersListFragment();
		((UsersListFragment)mFragment).dataObject = ParseUser.getCurrentUser();
		mFragment.setSelectionMode(true);
		mFragment.selectAllAtStart = true;
		ContainerObject containerObject = new ContainerObject();
		// The container's objectValues holds the ids to list, and Done later reads the same list
		// to build the new favorites.
		containerObject.objectValues = User.friendsIds(ParseUser.getCurrentUser());
		mFragment.containerObject = containerObject;
		((UsersListFragment)mFragment).forFacebook = true;
		replaceFragmentWithIndex(mFragment);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the list every time the screen comes back; the first time the fragment's own load,
		// which preselects every friend, is the only one.
		if (mShownOnce) mFragment.refreshData(null);
		mShownOnce = true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_facebook, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			case R.id.action_done:
				// The dialog cannot be cancelled and is dismissed on every branch of the save
				// callback below.
				final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.common_loading), true, false);
				final ArrayList<ParseObject> addedObjects = new ArrayList<>();
				final ArrayList<ParseObject> deletedObjects = new ArrayList<>();

				final ArrayList<ParseObject> parseObjects = new ArrayList<ParseObject>();
				// Pointers are built from ids alone, without fetching the users. An empty list
				// clears all favorites.
				for (String objectId : mFragment.containerObject.objectValues) {
					ParseObject parseObject = ParseObject.createWithoutData("_User", objectId);
					parseObjects.add(parseObject);
				}
				// The old favorite_Users list is compared with the new one to fill addedObjects
				// and deletedObjects. This must run before put replaces the list.
				SuggestionActivity.fillAddedAndDeleted(addedObjects, deletedObjects, ParseUser.getCurrentUser().getList("favorite_Users"), parseObjects);

				ParseUser.getCurrentUser().put("favorite_Users", parseObjects);

				ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						// A save failing with OTHER_CAUSE and exactly this ClassCastException
						// message is not yet treated as a failure. The user is fetched again, and
						// the save counts as done if the server's _User favorites equal the list
						// just sent.
						if (e != null && e.getCode() == ParseException.OTHER_CAUSE && e.getMessage().equals("java.lang.ClassCastException: org.json.JSONObject$1 cannot be cast to java.util.Map")) {
							ParseQuery<ParseUser> parseQuery = ParseUser.getQuery();
							parseQuery.getInBackground(ParseUser.getCurrentUser().getObjectId(), new GetCallback<ParseUser>() {
								@Override
								public void done(ParseUser parseUser, ParseException e) {
									pd.dismiss();
									if (e == null && LBParseObjectUtils.areTwoArrayTheSame(parseObjects, User.favoritesForClassName(parseUser, "_User"))) {
										MixpanelExtension.favoritesAdd(addedObjects);
										MixpanelExtension.favoritesRemove(deletedObjects);
										// Other screens are told to reload their user lists only
										// outside the login flow; from login the home screen is
										// started fresh anyway.
										if (!mFromLogin) {
											SFCPushBroadcastReceiver.sendBroadcast(FacebookFriendsActivity.this, "_User");
										}

										onBackPressed();
									}
									else {
										SFC.showError(FacebookFriendsActivity.this, getString(R.string.common_error_message));
									}
								}
							});
						}
						else {
							pd.dismiss();
							if (e == null) {
								MixpanelExtension.favoritesAdd(addedObjects);
								MixpanelExtension.favoritesRemove(deletedObjects);
								if (!mFromLogin) {
									SFCPushBroadcastReceiver.sendBroadcast(FacebookFriendsActivity.this, "_User");
								}

								onBackPressed();
							}
							else {
								SFC.showError(FacebookFriendsActivity.this, getString(R.string.common_error_message));
							}
						}
					}
				});
				break;
		}

		return true;
	}

	/**
	 * If the layout has no container_view, the fragment is never attached.
	 */
	private void replaceFragmentWithIndex(Fragment fragment) {
		FrameLayout containerView = (FrameLayout) findViewById(R.id.container_view);
		if (containerView != null) {
			FragmentManager fragmentManager = this.getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.replace(R.id.container_view, fragment);
			ft.commit();
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed runs first in both branches. From login, the home screen then opens
		// on tab 0 with FLAG_ACTIVITY_CLEAR_TASK, which clears the existing task.
		super.onBackPressed();
		if (mFromLogin) {
			Intent intent = new Intent(FacebookFriendsActivity.this, HomeActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("objectId", ParseUser.getCurrentUser().getObjectId());
			intent.putExtra("CurrentTabIndex", 0);
			startActivity(intent);
		}
		else {
			finish();
		}
	}
}
