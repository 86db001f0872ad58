/*
 * Shows the users taking part in an event as a single-section recycler list, using a Parse query
 * on the "Participants" table, filtered by the current search term and the event held in
 * dataObject. Tapping a row opens that user's profile in UserActivity. In onCreate, one local
 * broadcast receiver is registered for the "EventApplication" and "Event" actions, and it is
 * unregistered in onDestroy. When either broadcast arrives, the receiver refetches the event from
 * the network, swaps it into dataObject and refreshes the list, so the participants stay current
 * after the event changes elsewhere.
 */
package com.cydetia.sfc.Event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.User.UserActivity;

import java.util.ArrayList;

public class ParticipantsListFragment extends SNRecyclerFragment<ParseUser> {
    private EventChangedReceiver mEventChangedReceiver;
    /**
     * Debounce flag for row taps. It is set on the first tap and cleared one second later, so a
     * quick double tap cannot open two profile screens.
     */
    private Boolean alreadyClicked = false ;
    @Override
    protected int getLayout() {
        return R.layout.fragment_recycler;
    }

    @Override
    protected String emptyMessage() {
        return getString(R.string.event_detail_no_participants);
    }

    @Override
    protected SNViewHolder getItemViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.participation_list_item, parent, false);
        return new EventParticipantViewHolder(v);
    }



    /**
     * Returns the String title of the Fragment
     *
     * @return title String
     */
    @Override
    public String getTitle() {
        return getString(R.string.event_detail_participants);
    }

    @Override
    protected void onItemClicked(ParseObject parseObject) {
        // Taps that arrive while the flag is still set are ignored.
        if (!alreadyClicked) {
            alreadyClicked = true ;
            Intent i = new Intent(getActivity(), UserActivity.class);
            i.putExtra("objectId", parseObject.getObjectId());
            startActivity(i);
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
            // The Handler is bound to the calling thread's looper, here the UI thread, so the
            // reset after 1000 ms runs on the same thread that reads the flag.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    alreadyClicked = false;
                }
            }, 1000);
        }
    }

    @Override
    protected ParseQuery<ParseUser> getParseQuery() {
        // The participant list depends on both mSearchTerm and dataObject, so replacing dataObject
        // in the receiver changes what the next query returns.
        return User.queryForTable("Participants", mSearchTerm, dataObject);
    }

    @Override
    protected ArrayList<ArrayList<Object>> sortContentArray(ArrayList<ParseUser> contentArray) {
        ArrayList<ArrayList<Object>> result = new ArrayList<>();

        // A null or empty input yields an empty outer list with no sections, not one section that
        // holds nothing.
        if (contentArray != null && contentArray.size() != 0){
            ArrayList<Object> eventParticipants = new ArrayList<>();
            // The users are copied one by one because the section type is ArrayList<Object>, which
            // cannot take the ArrayList<ParseUser> directly.
            for (ParseUser eventParticipant : contentArray) eventParticipants.add(eventParticipant);
            result.add(eventParticipants);
        }

        return result;
    }

    @Override
    protected int getCellType() {
        return ONLY_CELL;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check keeps this instance from registering twice. onDestroy resets the field to
        // null, so a later onCreate registers again.
        if (mEventChangedReceiver == null) {
            mEventChangedReceiver = new EventChangedReceiver();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mEventChangedReceiver,
                    new IntentFilter("EventApplication"));
            // The same receiver instance is registered under a second filter.
            // LocalBroadcastManager.unregisterReceiver removes every filter registered for that
            // receiver, so a single call in onDestroy covers both.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mEventChangedReceiver,
                    new IntentFilter("Event"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mEventChangedReceiver != null){
            // The IllegalArgumentException is caught and only logged, so a failed unregister does
            // not crash the teardown.
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mEventChangedReceiver);
            } catch (java.lang.IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        mEventChangedReceiver = null;
    }

    public class EventChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ParseQuery<Event> q = new ParseQuery<>(Event.class);
            // NETWORK_ONLY skips the local query cache, so a change broadcast always leads to a
            // fresh copy of the event.
            q.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);

            q.getInBackground(dataObject.getObjectId(), new GetCallback<Event>() {
                @Override
                public void done(Event upToDateEvent, ParseException e) {

                    // If the fetch fails, the event is null and the ParseException is ignored.
                    // dataObject and the list then stay as they were.
                    if (upToDateEvent != null) {
                        dataObject = upToDateEvent;
                        refreshData(null);
                    }
                }
            });
        }
    }
}
