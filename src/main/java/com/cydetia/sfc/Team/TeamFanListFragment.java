/*
 * Lists the users returned by User.queryForTable with the "Fans" filter for the team in
 * dataObject, in a single section of plain cells. Tapping a user opens UserActivity. The fragment
 * listens for local broadcasts on the "_User" action and reloads on each one. TeamsListFragment
 * sends that action after a favorite is toggled, so the fan list follows favorite changes.
 */
package com.cydetia.sfc.Team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.User.UserActivity;
import com.cydetia.sfc.User.UserViewHolder;

import java.util.ArrayList;

public class TeamFanListFragment extends SNRecyclerFragment<ParseUser> {

    /**
     * Registered in onCreate and unregistered in onDestroy; both use the activity's
     * LocalBroadcastManager.
     */
    private UserChangedReceiver mUserChangedReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check keeps a second onCreate on the same instance from registering a second
        // receiver, which would refresh twice per broadcast.
        if (mUserChangedReceiver == null) {
            mUserChangedReceiver = new UserChangedReceiver();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUserChangedReceiver, new IntentFilter("_User"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mUserChangedReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUserChangedReceiver);
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.common_titles_fans);
    }

    @Override
    protected void onItemClicked(ParseObject item) {
        Intent intent = new Intent(getActivity(), UserActivity.class);
        // The tapped user's id travels in the "objectId" extra; the slide animation is applied
        // after startActivity.
        intent.putExtra("objectId", item.getObjectId());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
    }

    @Override
    protected String emptyMessage() {
        return getString(R.string.team_detail_no_fan_found);
    }

    @Override
    protected SNViewHolder getItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.friends_list_item , parent, false );
        return new UserViewHolder(view, (AppCompatActivity) getActivity());
    }

    @Override
    protected ArrayList<ArrayList<Object>> sortContentArray(ArrayList<ParseUser> contentArray) {
        // Null or empty input yields an empty outer list, with no section. Otherwise one section
        // holds every user in query order, e.g. 3 users give one section of 3 items.
        ArrayList<ArrayList<Object>> retour = new ArrayList();
        if (contentArray != null && contentArray.size() != 0) {
            ArrayList<Object> section = new ArrayList();
            for(ParseUser item : contentArray) {
                section.add(item);
            }
            retour.add(section);
        }
        return retour;
    }


    @Override
    protected int getCellType() {
        return ONLY_CELL;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_recycler;
    }

    @Override
    protected ParseQuery<ParseUser> getParseQuery() {
        // Passes the team itself and an empty search term.
        return User.queryForTable("Fans", "", dataObject);
    }

    public class UserChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any "_User" broadcast triggers a reload; the intent's contents are not read.
            refreshData(null);
        }
    }
}
