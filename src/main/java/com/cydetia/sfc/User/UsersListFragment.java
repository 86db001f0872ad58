/*
 * Shows a list of ParseUsers whose mode comes from public fields set before use: event invitees,
 * followings, followers, people to follow, Facebook friends, or all other users. The mode chooses
 * the title, empty message, layout, row layout, click action and server query. In followings mode,
 * data does not come from the paged query. Instead the displayed user (dataObject) is fetched and
 * their friends list becomes the whole content. A local receiver for the "_User" action,
 * registered in onCreate and removed in onDestroy, refreshes the list whenever a user change is
 * broadcast.
 */
package com.cydetia.sfc.User;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Callback.Callback;
import com.cydetia.sfc.Chat.Chat;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.OnBoarding.FacebookFriendsActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Suggestion.SuggestionActivity;
import com.cydetia.sfc.Utils.Activity.LBActivity;
import com.cydetia.sfc.Utils.Cache.Typefaces;
import com.cydetia.sfc.Utils.Tools.ScreenUtils;

import java.util.ArrayList;

public class UsersListFragment extends SNRecyclerFragment<ParseUser> {

    // Parameters
    public String eventId = null;       // If eventId != null, we want to invite people to the event
    public Boolean addFollowings = false;
    public Boolean followings = false;
    public Boolean followers = false;
    public Boolean forFacebook = false;
    /**
     * Created and registered once in onCreate, then set back to null in onDestroy so the fragment
     * never holds a stale registration.
     */
    private UserChangedReceiver mUserChangedReceiver;
    /**
     * Name of the displayed user, put into the titles and empty messages that speak about someone
     * other than the current user.
     */
    public String pseudo;

    // Return the title to be set in the activity
    @Override
    public String getTitle() {
        if(eventId != null) {
            return SFC.getAppContext().getString(R.string.host_an_event_invite_people_title);
        } else if(followings) {
            // dataObject is the user whose list is shown. Comparing its objectId with the
            // logged-in user's switches between "you follow" and "X follows" wording.
            if(dataObject.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                return SFC.getAppContext().getString(R.string.common_following_title_you_follow);
            }
            return SFC.getAppContext().getString(R.string.user_profil_following_followings_of, pseudo);
        } else if(followers) {
            if(dataObject.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                return SFC.getAppContext().getString(R.string.common_follower_you_are_follow_by);
            }
            return SFC.getAppContext().getString(R.string.user_profil_following_followers_of, pseudo);
        } else if(forFacebook) {
            return SFC.getAppContext().getString(R.string.facebook_friends_no_friends);
        } else {
            return SFC.getAppContext().getString(R.string.common_titles_users);
        }
    }

    // Header with Facebook friends and invite friend buttons
    @Override
    protected SNViewHolder getHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.users_list_header, parent, false);
        // The Facebook friends entry only applies when the displayed user is a Facebook user.
        // Otherwise it is hidden.
        if(!User.isFaceBookUser((ParseUser)dataObject)) {
            v.findViewById(R.id.facebookMaterialLayout).setVisibility(View.GONE);
        } else if(v.findViewById(R.id.facebookMaterialLayout) != null) {
            v.findViewById(R.id.facebookMaterialLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), FacebookFriendsActivity.class);
                    i.putExtra("FROM_LOGIN_EXTRA", false);
                    startActivity(i);
                }
            });
        }
        if(v.findViewById(R.id.inviteMaterialLayout) != null) {
            v.findViewById(R.id.inviteMaterialLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SuggestionActivity.class);
                    Bundle b = new Bundle();
                    // Both header and empty-state buttons open the suggestions screen on page 5.
                    b.putInt("pageToShow", 5);
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });
        }
        // The header reuses UserViewHolder. Its null-checked views let it bind a layout that holds
        // only the header buttons.
        return new UserViewHolder(v, (AppCompatActivity)getActivity());
    }

    // The message to display on empty screen
    @Override
    protected String emptyMessage() {
        if(eventId != null) {
            return getString(R.string.host_an_event_invite_people_look_for_someone_to_invite);
        } else if(followings) {
            if(dataObject.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                return getString(R.string.user_profil_following_me_no_followings);
            }
            return getString(R.string.user_profil_following_no_followings, pseudo);
        } else if(followers) {
            if(dataObject.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                return getString(R.string.user_profil_following_me_no_followers);
            }
            return getString(R.string.user_profil_following_no_followers, pseudo);
        }
        return getString(R.string.common_search_user_no_user_found);
    }

    // We want to display a lead to add friends
    @Override
    protected void customizeEmptyLayout(RelativeLayout emptyLayout) {
        // Only followings mode replaces the default empty view, adding a message plus an "add
        // friends" button. The other modes keep the base behavior.
        if(followings) {
            // Use custom code to add leads
            TextView textView = new TextView(getActivity());
            textView.setGravity(Gravity.CENTER);
            // The id is needed so the button below can be placed with a BELOW rule relative to
            // this text.
            textView.setId(R.id.empty_layout_message);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            // 30 is converted to a screen-density-based size, so the margin looks the same on
            // every screen density.
            int margin = ScreenUtils.valueToDpi(getResources(), 30);
            layoutParams.setMargins(margin, margin, margin, margin);
            textView.setLayoutParams(layoutParams);
            textView.setText(emptyMessage());
            // From API 23 (M), getColor takes a theme argument. Older versions fall back to the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView.setTextColor(getResources().getColor(R.color.no_result, null));
            } else {
                textView.setTextColor(getResources().getColor(R.color.no_result));
            }
            textView.setTypeface(Typefaces.get(getActivity(), "fonts/novaB.otf"));
            textView.setTextSize(15);
            emptyLayout.addView(textView, 0);
            Button buttonAdd = new Button(getActivity());
            RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            layoutParams2.setMargins(margin, margin, margin, margin);
            layoutParams2.addRule(RelativeLayout.BELOW, R.id.empty_layout_message);
            buttonAdd.setLayoutParams(layoutParams2);
            buttonAdd.setText(R.string.common_action_add_friends);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                buttonAdd.setTextColor(getResources().getColor(R.color.action, null));
            } else {
                buttonAdd.setTextColor(getResources().getColor(R.color.action));
            }
            buttonAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), SuggestionActivity.class);
                    Bundle b = new Bundle();
                    b.putInt("pageToShow", 5);
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });
            // Both views are inserted at index 0, so the button comes first in child order. Their
            // positions on screen come from the layout rules, not from that order.
            emptyLayout.addView(buttonAdd, 0);
        } else {
            super.customizeEmptyLayout(emptyLayout);
        }
    }

    // The search hint to set in edit text
    @Override
    protected String getSearchHint() { return getString(R.string.chat_search_a_user); }

    // The layout to use
    @Override
    protected int getLayout() {
        // Invite and add-following modes get a search field. Followers and followings get
        // pull-to-refresh only. Every other mode gets the plain list.
        if(eventId != null ||addFollowings) {
            return R.layout.fragment_recycler_refresh_search;
        }
        if(followers || followings) {
            return R.layout.fragment_recycler_refresh;
        }
        return R.layout.fragment_recycler;
    }

    // View to use for each item
    @Override
    protected UserViewHolder getItemViewHolder(ViewGroup parent, int viewType) {
        int layout;
        // Selection mode takes precedence over the friends layout, even in followers or followings
        // mode.
        if(mSelectionMode) {
            layout = R.layout.suggestion_user_list_item_selection;
        } else if(followings || followers) {
            layout = R.layout.friends_list_item;
        } else {
            layout = R.layout.users_list_item;
        }
        View v = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        return new UserViewHolder(v, (AppCompatActivity)getActivity());
    }

    // On item clicked
    @Override
    protected void onItemClicked(ParseObject parseObject) {
        // In follower and following lists a tap opens that user's profile. In every other mode it
        // starts a chat with them.
        if(followings || followers) {
            Intent intent = new Intent(getActivity(), UserActivity.class);
            intent.putExtra("objectId", parseObject.getObjectId());
            startActivity(intent);
            getActivity().overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_left );
        } else {
            // Start a chat discussion
            Chat.startChatActivityBetween((LBActivity) getActivity(), true, ParseUser.getCurrentUser(), (ParseUser)parseObject);
        }
    }

    // Parse query functions

    // Query the database for the first data
    @Override
    protected void retrieveFirstData() {
        // In followings mode the displayed user is fetched with User.defaultIncludeKey applied.
        // Their friends become the whole data set.
        if(followings) {
            // Query database for the displayed user
            ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery(dataObject.getClassName());
            User.defaultIncludeKey(parseQuery, "", true, false, false, false, false);
            parseQuery.getInBackground(dataObject.getObjectId(), new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    // Use the user's friends as content
                    processFirstData((parseObject != null ? User.friends((ParseUser)parseObject) : null), e);
                    // The whole friends list arrives in one fetch, so no "load more" cell is
                    // shown.
                    mHasMoreCell = false;
                }
            });

        } else {
            super.retrieveFirstData();
        }
    }

    // Query the database to refresh data
    @Override
    public void refreshData(final Callback callback) {
        // Same fetch as retrieveFirstData, but the result goes through the refresh path and the
        // caller's callback. The callback is null when a broadcast triggers the refresh.
        if(followings) {
            // Query database for the displayed user
            ParseQuery<ParseObject> parseQuery = ParseQuery.getQuery(dataObject.getClassName());
            User.defaultIncludeKey(parseQuery, "", true, false, false, false, false);
            parseQuery.getInBackground(dataObject.getObjectId(), new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {
                    // Use the user's friends as content
                    processRefreshedData((parseObject != null ? User.friends((ParseUser)parseObject) : null), e, callback);
                }
            });
        } else {
            super.refreshData(callback);
        }
    }

    // Query database for ParseUser's depending on the kind of list
    @Override
    protected ParseQuery<ParseUser> getParseQuery() {
        // Each mode maps to a query name that User.queryForTable handles, along with the current
        // search term. Followings mode shares the "Invite" query with event invites. With no mode
        // set, the default "ExceptMe" query is used.
        if(eventId != null || followings) {
            return User.queryForTable("Invite", mSearchTerm, dataObject);
        }
        if(followers) {
            return User.queryForTable("Followers", mSearchTerm, dataObject);
        }
        if(addFollowings) {
            return User.queryForTable("Followings", mSearchTerm, dataObject);
        }
        if(forFacebook) {
            return User.queryForTable("Facebook", mSearchTerm, dataObject);
        }
        return User.queryForTable("ExceptMe", mSearchTerm, dataObject);
    }

    // Put all parse users in one section
    @Override
    protected ArrayList<ArrayList<Object>> sortContentArray(ArrayList<ParseUser> contentArray) {
        ArrayList<ArrayList<Object>> result = new ArrayList<>();
        // Null or empty input gives zero sections rather than one empty section.
        if (contentArray == null || contentArray.size() == 0) {
            return result;
        }
        ArrayList<Object> users = new ArrayList<>();
        // Copies the users into one untyped section, which is the shape the base class expects.
        for (ParseUser user : contentArray) {
            users.add(user);
        }
        result.add(users);
        return result;
    }

    // The cell type differs when showing my own followings
    @Override
    protected int getCellType() {
        // Only your own followings list gets the header with the Facebook and invite buttons.
        // Every other list shows plain cells.
        if(followings && dataObject.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
            return WITH_HEADER;
        } else {
            return ONLY_CELL;
        }
    }

    // Lifecycle functions

    // Refresh data when a user change is broadcast
    public class UserChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Triggered by the "_User" broadcast, for example after a follow succeeds in
            // UserViewHolder. It reloads the list so follow state and counts are current.
            refreshData(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check keeps a second onCreate on the same instance from registering another
        // receiver.
        if(mUserChangedReceiver == null) {
            mUserChangedReceiver = new UsersListFragment.UserChangedReceiver();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUserChangedReceiver, new IntentFilter("_User"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mUserChangedReceiver != null) {
            // IllegalArgumentException from unregistering is caught and logged, so destroying the
            // fragment does not crash. The field is cleared whatever happens.
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUserChangedReceiver);
            } catch (IllegalArgumentException exception) {
                exception.printStackTrace();
            }
        }
        mUserChangedReceiver = null;
    }

}
