/*
 * Lists the ratings received by the user held in dataObject, in one section with one cell type,
 * and decides how the host activity's add action appears. Building the query through getParseQuery
 * also runs checkCanRate. On the viewer's own profile, checkCanRate hides the action. Otherwise it
 * counts events shared with the viewed user, where one hosts and the other participates, and sets
 * or clears a cannot-rate message. A local broadcast receiver, registered in onCreate for "_User"
 * and unregistered in onDestroy, reloads the list whenever that broadcast arrives.
 */
package com.cydetia.sfc.Rating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Add.AddActivity;
import com.cydetia.sfc.Event.Event;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;

import java.util.ArrayList;

public class RatingsListFragment extends SNRecyclerFragment<Rating> {

    /**
     * Display name inserted into the title and the cannot-rate message; set it before either is
     * built.
     */
    public String pseudo;

    @Override
    public String getTitle() {
        // Compares object ids rather than references, so the viewer's own profile gets the
        // "myself" title even when dataObject is another instance of the current user. This
        // requires a logged-in user, since getObjectId is called on getCurrentUser().
        return dataObject.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()) ? SFC.getAppContext().getString(R.string.user_profil_ratings_title_myself) : SFC.getAppContext().getString(R.string.user_profil_ratings_title, this.pseudo);
    }

    @Override
    protected String emptyMessage() {
        return getString(R.string.user_profil_ratings_no_rating_found);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_recycler_refresh;
    }

    @Override
    protected RatingViewHolder getItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(getContext())
                .inflate(R.layout.ratings_list_item, parent, false);

        return new RatingViewHolder(v);
    }

    @Override
    protected void onItemClicked(ParseObject parseObject) {

    }

    @Override
    protected ParseQuery<Rating> getParseQuery() {
        checkCanRate();
        // dataObject is cast to ParseUser, so this fragment must be given a user as its data
        // object.
        return Rating.queryForTable("All", mSearchTerm, (ParseUser) dataObject);
    }

    @Override
    protected ArrayList<ArrayList<Object>> sortContentArray(ArrayList<Rating> contentArray) {
        ArrayList<ArrayList<Object>> newArray = new ArrayList<>();

        // A null or empty result gives an empty outer list rather than one empty section.
        // Otherwise all ratings go into a single section, in the order received.
        if (contentArray != null && contentArray.size() != 0) {
            ArrayList<Object> newSection = new ArrayList<>();
            for (Rating rs : contentArray) {
                newSection.add(rs);
            }
            newArray.add(newSection);
        }

        return newArray;
    }

    @Override
    protected int getCellType() {
        return ONLY_CELL;
    }

    protected void checkCanRate() {
        // The host must be an AddActivity. Casting a null activity succeeds, so the null check
        // below still guards every use of origin.
        final AddActivity origin = (AddActivity) getActivity();

        if (getActivity() != null) {
            // On one's own profile the add action is hidden and no server query runs.
            if (dataObject.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                origin.mAddVisible = false;
            } else {
                ArrayList<ParseUser> myId = new ArrayList<>();
                myId.add(ParseUser.getCurrentUser());
                // myEvent matches events the viewed user hosts and the viewer joined; otherEvent
                // matches the reverse. whereContainedIn matches when the participants array holds
                // any listed user.
                ParseQuery<Event> myEvent = ParseQuery.getQuery(Event.class);
                myEvent.whereEqualTo("hostUser", dataObject);
                myEvent.whereContainedIn("participants", myId);

                ArrayList<ParseUser> otherId = new ArrayList<>();
                otherId.add((ParseUser) dataObject);
                ParseQuery<Event> otherEvent = ParseQuery.getQuery(Event.class);
                otherEvent.whereEqualTo("hostUser", ParseUser.getCurrentUser());
                otherEvent.whereContainedIn("participants", otherId);

                ArrayList<ParseQuery<Event>> eventQueries = new ArrayList<>();
                eventQueries.add(myEvent);
                eventQueries.add(otherEvent);

                // The two queries are OR-ed and only counted, so a shared event in either
                // direction is enough to clear the error message.
                ParseQuery<Event> query = ParseQuery.or(eventQueries);
                // The message is resolved here, while the fragment is attached. The callback may
                // run after it detaches, when getString would throw.
                final String errorMessage = getString(R.string.user_profil_ratings_cannot_rate, this.pseudo);
                query.countInBackground(new CountCallback() {
                    @Override
                    public void done(int count, ParseException e) {
                        // The action stays visible even at count 0 or a failed count; it then
                        // carries the cannot-rate message instead.
                        origin.mAddVisible = true;
                        if (count == 0 || e != null) {
                            origin.mAddErrorMessage = errorMessage;
                        } else {
                            origin.mAddErrorMessage = null;
                        }
                        // Rebuilding the menu applies the new visibility and message.
                        origin.invalidateOptionsMenu();
                    }
                });
            }
        }
    }

    private UserChangedReceiver mUserChangedReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The null check keeps a repeated onCreate on the same instance from registering a second
        // receiver.
        if (mUserChangedReceiver == null) {
            mUserChangedReceiver = new UserChangedReceiver();

            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUserChangedReceiver,
                    new IntentFilter("_User"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An IllegalArgumentException from unregistering is only logged. The field is cleared
        // either way, so a later onCreate registers a fresh receiver.
        if (mUserChangedReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUserChangedReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        mUserChangedReceiver = null;
    }

    public class UserChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast with the "_User" action reloads the whole list, including the ones
            // SuggestionActivity sends after saving favorites or sending invitations.
            RatingsListFragment.this.refreshData(null);
        }
    }
}
