/*
 * Shows a list of teams sorted by name. It works in two modes, chosen by whether competition is
 * set. Without a competition, rows come from Team.queryForTable with the current filter and search
 * term, and tapping a row opens TeamActivity. With a competition, rows come from
 * competition.teams() under a header cell, with no server query, and tapping a row toggles the
 * team as the user's favorite. After a successful toggle a "_User" broadcast is sent and the rows
 * are rebound.
 */
package com.cydetia.sfc.Team;

import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.cydetia.sfc.Competition.Competition;
import com.cydetia.sfc.Country.EmptyHeaderHolder;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.Notifications.SFCPushBroadcastReceiver;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.User.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TeamsListFragment extends SNRecyclerFragment<Team> {

    /**
     * Read by getTitle, onItemClicked, retrieveFirstData and getCellType, so it must be set before
     * the list loads.
     */
    public Competition competition;

    @Override
    public String getTitle() {
        return competition != null ? competition.name() : null;
    }

    @Override
    protected String emptyMessage() {
        return getResources().getString(R.string.common_no_content_found);
    }

    @Override
    protected void onItemClicked(final ParseObject item) {
        if (competition == null) {
            Intent intent = new Intent(getActivity(), TeamActivity.class);
            intent.putExtra("objectId", item.getObjectId());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_left);
        }
        else {
            // Indeterminate and not cancelable, so the user cannot tap again until the save
            // callback dismisses it.
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null,  getString(R.string.common_loading), true, false);
            Team team = (Team)item;
            // Saves the opposite of the team's current favorite state for the current user.
            User.setFavorite(ParseUser.getCurrentUser(), team, !User.isFavorite(ParseUser.getCurrentUser(), team), new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // The callback can arrive after the activity has gone; then nothing is
                    // touched, not even the dialog.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        progressDialog.dismiss();
                        if (e != null) {
                            SFC.showError(getActivity(), getString(R.string.common_error_message));
                        }
                        else {
                            // Tells listeners such as TeamFanListFragment to reload, then rebinds
                            // the rows so TeamViewHolder redraws the add/added markers.
                            SFCPushBroadcastReceiver.sendBroadcast(getActivity(), "_User");
                            mRecyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                }
            });

        }
    }

    @Override
    protected SNViewHolder getHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fav_list_header , parent, false );
        return new EmptyHeaderHolder(view);
    }

    @Override
    protected SNViewHolder getItemViewHolder(ViewGroup parent, int viewType) {
        // Selection mode uses its own item layout; both layouts are bound by TeamViewHolder.
        View view = LayoutInflater.from(getContext()).inflate(mSelectionMode ? R.layout.suggestion_list_item_selection : R.layout.list_item , parent, false );
        return new TeamViewHolder(view, mBlackMode);
    }

    @Override
    protected void retrieveFirstData() {
        if (competition == null) {
            super.retrieveFirstData();
        }
        else {
            // Competition mode uses the teams already held on the competition instead of the
            // server query.
            List<Team> teams = competition.teams();
            if (teams != null && teams.size() != 0) {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyLayout.setVisibility(View.GONE);
                mLoadingLayout.setVisibility(View.GONE);
                // No "load more" cell, because the competition's list is complete.
                mHasMoreCell = false;
                // Copied into a new list, so the in-place sort below does not reorder the
                // competition's own list.
                mContentArray = new ArrayList<>(teams);
                mContentSortedArray = sortContentArray(mContentArray);
                mRecyclerView.getAdapter().notifyDataSetChanged();
            } else {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyLayout.setVisibility(View.VISIBLE);
                mLoadingLayout.setVisibility(View.GONE);
                mHasMoreCell = false;
                mContentArray = new ArrayList<>();
            }
        }
    }

    @Override
    protected ParseQuery<Team> getParseQuery() {
        return Team.queryForTable(mFilterCriteria, mSearchTerm);
    }

    @Override
    protected ArrayList<ArrayList<Object>> sortContentArray(ArrayList<Team> contentArray) {
        ArrayList<ArrayList<Object>> retour = new ArrayList();
        if (contentArray != null && contentArray.size() != 0) {

            // Sorts in place by name, ignoring case; a team without a name is logged by id and
            // goes last.
            Collections.sort(contentArray, new Comparator<Team>() {

                @Override
                public int compare(Team lhs, Team rhs) {
                    // Example: "b" and "A" compare as A before b, since case is ignored.
                    int retour = -1;
                    if (lhs.name() != null && rhs.name() != null) {
                        retour = lhs.name().compareToIgnoreCase(rhs.name());
                    }
                    else {
                        Log.e("TeamListFragment", "Team id[" + lhs.getObjectId() + "] has no name !");
                        // Boolean.compare(true, false) is 1, so a nameless lhs sorts after a named
                        // rhs. A nameless rhs gives -1, and two nameless teams give 0.
                        retour = Boolean.compare(lhs.name() == null, rhs.name() == null);
                    }
                    return retour;
                }
            });

            ArrayList<Object> section = new ArrayList();
            section.addAll(contentArray);
            retour.add(section);
        }
        return retour;
    }

    @Override
    protected int getCellType() {
        // The header cell appears only in competition mode.
        return competition != null ? WITH_HEADER : ONLY_CELL;
    }
}
