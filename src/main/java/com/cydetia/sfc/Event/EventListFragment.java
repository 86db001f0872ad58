/*
 * Lists events in a recycler fragment in one of two modes, chosen by the public forVenue flag that
 * getLayout, the holder factory, the query and the grouping all read. Venue mode shows match rows
 * grouped into one section per calendar day, with match headers and footers. The other mode shows
 * a single section of event rows and shows or hides the hosting MatchActivity's floating button
 * depending on whether the current user already hosts one of them. Both modes query
 * Event.queryForTable with the current location and the activity intent's "objectId", and a local
 * "Event" broadcast triggers refreshData.
 */
package com.cydetia.sfc.Event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.Generic.SNCellHolder;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.Match.MatchActivity;
import com.cydetia.sfc.Match.MatchFooterHolder;
import com.cydetia.sfc.Match.MatchHeaderHolder;
import com.cydetia.sfc.Match.MatchViewHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Utils.Tools.LBLocationManager;

import java.util.ArrayList;
import java.util.Calendar;

public class EventListFragment extends SNRecyclerFragment<Event> {
    public Boolean forVenue = false;
    private EventChangedReceiver mEventChangedReceiver;

    @Override
    public String getTitle() {
        return SFC.getAppContext().getString(R.string.common_titles_events);
    }

    @Override
    protected int getLayout() {
        return this.forVenue ? R.layout.fragment_recycler : R.layout.event_recycler;
    }

    @Override
    protected SNCellHolder<? extends LBParseObject> getItemViewHolder(ViewGroup parent, int viewType) {
        if (this.forVenue) {
            View v = LayoutInflater.from(this.getContext()).inflate(R.layout.match_list_item, parent, false);

            return new MatchViewHolder(v);
        } else {
            // In selection mode the row uses the suggestion selection layout; both layouts bind
            // through EventViewHolder.
            View v = LayoutInflater.from(this.getContext()).inflate(mSelectionMode ? R.layout.suggestion_list_item_selection : R.layout.event_list_item, parent, false);

            return new EventViewHolder(v);
        }
    }

    @Override
    protected SNViewHolder getHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(this.getContext()).inflate(R.layout.match_list_header, parent, false);

        return new MatchHeaderHolder(v);
    }

    @Override
    protected SNViewHolder getFooterViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(this.getContext()).inflate(R.layout.match_list_footer, parent, false);

        return new MatchFooterHolder(v);
    }

    @Override
    protected void onItemClicked(ParseObject parseObject) {
        // Opens EventActivity with the tapped object's id; the slide animation is set right after
        // startActivity so it applies to that transition.
        Intent detailsIntent = new Intent(this.getActivity(), EventActivity.class);
        detailsIntent.putExtra("objectId", parseObject.getObjectId());
        startActivity(detailsIntent);
        this.getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    protected String emptyMessage() {
        return getResources().getString(R.string.match_details_no_venue_near_you_host_this_match);
    }

    @Override
    protected ParseQuery<Event> getParseQuery() {
        if (this.forVenue) {
            // The criterion string picks the filter inside Event.queryForTable; the hosting
            // activity's "objectId" extra is passed through unchanged.
            return Event.queryForTable("Venue", mSearchTerm, LBLocationManager.getInstance().getCurrentLatitude(), LBLocationManager.getInstance().getCurrentLongitude(), this.getActivity().getIntent().getStringExtra("objectId"));
        } else {
            return Event.queryForTable("Match", mSearchTerm, LBLocationManager.getInstance().getCurrentLatitude(), LBLocationManager.getInstance().getCurrentLongitude(), this.getActivity().getIntent().getStringExtra("objectId"));
        }
    }

    @Override
    protected ArrayList<ArrayList<Object>> sortContentArray(ArrayList<Event> contentArray) {
        ArrayList<ArrayList<Object>> array = new ArrayList<>();

        // Null or empty results show the floating button, when the host is a MatchActivity, and
        // return no sections.
        if (contentArray == null || contentArray.size() == 0) {
            if (this.getActivity() instanceof MatchActivity) {
                ((MatchActivity) this.getActivity()).showFab(true);
            }

            return array;
        }

        // A new section starts wherever consecutive events fall on different days, so the input
        // must already be ordered by match date: Mon, Mon, Tue gives [[e1, e2], [e3]], but Mon,
        // Tue, Mon gives three sections. Comparing both DAY_OF_YEAR and YEAR keeps the same day
        // number in two different years apart.
        if (this.forVenue) {
            Event previous = null;
            for (Event event : contentArray) {
                if (previous != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(event.match().date());
                    Calendar previousCalendar = Calendar.getInstance();
                    previousCalendar.setTime(previous.match().date());

                    if (calendar.get(Calendar.DAY_OF_YEAR) != previousCalendar.get(Calendar.DAY_OF_YEAR) || calendar.get(Calendar.YEAR) != previousCalendar.get(Calendar.YEAR)) {
                        array.add(new ArrayList<>());
                    }
                } else {
                    // The first event always opens the first section.
                    array.add(new ArrayList<>());
                }

                array.get(array.size() - 1).add(event);
                previous = event;
            }
        } else {
            Boolean alreadyHost = false;
            ArrayList<Object> events = new ArrayList<>();
            for (Event event : contentArray) {
                // Checks stop once a hosted event is found; hasHost guards the host() dereference,
                // and the current user must be logged in.
                if (alreadyHost == false && event.hasHost()) {
                    if (event.host().getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))
                        alreadyHost = true;
                }

                events.add(event);
            }

            // The floating button is shown only when the current user hosts none of the listed
            // events.
            if (this.getActivity() instanceof MatchActivity) {
                ((MatchActivity) this.getActivity()).showFab(!alreadyHost);
            }

            array.add(events);
        }

        return array;
    }

    @Override
    protected int getCellType() {
        return this.forVenue ? WITH_HEADER_AND_FOOTER_EXCEPT_LAST : ONLY_CELL;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check keeps a single registration for the "Event" action; onDestroy unregisters
        // it and clears the field, so a later onCreate registers anew.
        if (mEventChangedReceiver == null) {
            mEventChangedReceiver = new EventChangedReceiver();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mEventChangedReceiver, new IntentFilter("Event"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mEventChangedReceiver != null) {
            // An unregistration error is only logged; the field is cleared either way.
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mEventChangedReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        mEventChangedReceiver = null;
    }

    public class EventChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The floating button is hidden before refreshData(null) reloads the list.
            if (getActivity() instanceof MatchActivity) {
                ((MatchActivity)getActivity()).showFab(false);
            }
            refreshData(null);
        }
    }
}
