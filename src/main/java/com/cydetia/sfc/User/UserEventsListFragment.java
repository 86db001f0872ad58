/*
 * List of a user's events that runs in two modes, chosen by the host activity. In UserActivity,
 * sortContentArray builds three sections: upcoming away events, upcoming hosted events, and at
 * most three past events plus a 'load more' row. In UserEventsActivity, it builds only the full
 * past section without a header. Empty sections get placeholder events that UserEventViewHolder
 * shows as messages. A local "Event" broadcast triggers a refresh.
 */
package com.cydetia.sfc.User;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Event.Event;
import com.cydetia.sfc.Event.EventActivity;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.Match.Match;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Utils.Tools.LBLocationManager;

import java.util.ArrayList;
import java.util.Date;

public class UserEventsListFragment extends SNRecyclerFragment<Event> {

    public String getTitle() {
        return SFC.getAppContext().getString(R.string.common_titles_events);
    }

    protected String emptyMessage() {
        return this.getResources().getString(R.string.common_no_content_found);
    }

    protected int getLayout() {
        return R.layout.fragment_recycler;
    }

    protected UserEventViewHolder getItemViewHolder(ViewGroup parent, int viewType) {
        // mSelectionMode picks the item layout. The holder gets a data-less user pointer, used
        // only to compare host ids.
        View v = LayoutInflater.from(this.getContext()).inflate(mSelectionMode ? R.layout.suggestion_list_item_selection : R.layout.user_event_list_item, parent, false);
        return new UserEventViewHolder(v, (ParseUser)ParseUser.createWithoutData("_User", this.dataObjectId()));
    }

    protected SNViewHolder getHeaderViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(this.getContext()).inflate(R.layout.fav_list_header, parent, false);
        return new UserHeaderHolder(v, this.dataObjectId());
    }

    /**
     * Uses the loaded profile user when set, otherwise the current user. Returns null when neither
     * exists.
     */
    private String dataObjectId() {
        String dataObjectId;
        if (this.dataObject != null) {
            dataObjectId = this.dataObject.getObjectId();
        } else {
            dataObjectId = (ParseUser.getCurrentUser() != null) ? ParseUser.getCurrentUser().getObjectId() : null;
        }
        return dataObjectId;
    }

    protected void onItemClicked(ParseObject postData) {
        // An event with no match is the 'load more' row, which opens UserEventsActivity for the
        // same user. Any other row opens that event.
        if (((Event)postData).match() == null) {
            Intent intent = new Intent(this.getActivity(), UserEventsActivity.class);
            intent.putExtra("objectId", this.dataObjectId());
            this.startActivity(intent);
            this.getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        } else {
            Intent intent = new Intent(this.getActivity(), EventActivity.class);
            intent.putExtra("objectId", postData.getObjectId());
            this.startActivity(intent);
            this.getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }

    protected ParseQuery<Event> getParseQuery() {
        return Event.queryForTable("User", mSearchTerm, LBLocationManager.getInstance().getCurrentLatitude(), LBLocationManager.getInstance().getCurrentLongitude(), this.dataObjectId());
    }

    /**
     * Splits events into sections by match date and host. Upcoming events hosted by the profile
     * user go to hostedEvent. Other upcoming events go to outsideEvent, and earlier ones go to
     * pastEvent.
     */
    protected ArrayList<ArrayList<Object>> sortContentArray(ArrayList<Event> contentArray) {

        ArrayList<ArrayList<Object>> sections = new ArrayList<>();

        ArrayList<Object> outsideEvent = new ArrayList<>();
        ArrayList<Object> hostedEvent = new ArrayList<>();
        ArrayList<Object> pastEvent = new ArrayList<>();

        if (contentArray != null) {
            for (Event event : contentArray) {
                if (event.match().date().after(new Date())) {
                    if (event.hasHost() && event.host().getObjectId().equals(this.dataObjectId())) {
                        hostedEvent.add(event);
                    } else {
                        outsideEvent.add(event);
                    }
                } else {
                    // Outside UserEventsActivity the past section keeps only the first three in
                    // list order. Given five past events, the first three are added and the other
                    // two are dropped.
                    if (pastEvent.size() < 3 || (this.getActivity() instanceof UserEventsActivity)) {
                        pastEvent.add(event);
                    }
                }
            }
        }

        // Each placeholder gets a match with only startAt set. A positive offset from now makes
        // date().after(now) true, so the holder picks the 'upcoming' message.
        if (outsideEvent.size() == 0) {
            Event event = new Event();
            Match match = new Match();
            match.put("startAt", new Date(new Date().getTime()+864000000));
            event.put("match", match);
            outsideEvent.add(event);
        }
        // The hosted placeholder names the profile user as host, so the holder shows the 'no
        // hosted match' text. It is built only when dataObject is known.
        if (hostedEvent.size() == 0 && this.dataObject != null) {
            Event event = new Event();
            Match match = new Match();
            match.put("startAt", new Date(new Date().getTime()+864000000));
            event.put("match", match);
            event.put("hostUser", this.dataObject);
            hostedEvent.add(event);
        }

        if (pastEvent.size() == 0) {
            Event event = new Event();
            Match match = new Match();
            // A start time slightly before now puts this placeholder in the past branch and gives
            // the 'no past match' text.
            match.put("startAt", new Date(new Date().getTime()-10000));
            event.put("match", match);
            pastEvent.add(event);
        } else if (pastEvent.size() == 3 && !(this.getActivity() instanceof UserEventsActivity)) {   // 3 correspond to the number of past event we want to show in user profil
            pastEvent.add(new Event());
            mHasMoreCell = false;
        }

        // Section order matters in profile mode: away, then hosted, then past. UserEventsActivity
        // gets only the past section.
        if (!(this.getActivity() instanceof UserEventsActivity)) {
            sections.add(outsideEvent);
            sections.add(hostedEvent);
        }
        sections.add(pastEvent);

        return sections;
    }

    protected int getCellType() {
        return (this.getActivity() instanceof UserEventsActivity) ? ONLY_CELL : WITH_HEADER;
    }

    private EventChangedReceiver mEventChangedReceiver;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered once per fragment instance; onDestroy nulls the field, so a new onCreate
        // registers again.
        if (mEventChangedReceiver == null) {
            mEventChangedReceiver = new EventChangedReceiver();
            LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mEventChangedReceiver, new IntentFilter("Event"));
        }

        // Takes the user from whichever known host activity carries it. In other activities
        // dataObject stays as it was.
        if (this.getActivity() instanceof UserEventsActivity) {
            this.dataObject = ((UserEventsActivity)this.getActivity()).dataObject;
        } else if (this.getActivity() instanceof UserActivity) {
            this.dataObject = ((UserActivity)this.getActivity()).dataObject;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mEventChangedReceiver != null) {
            // An IllegalArgumentException from unregistering is caught and printed, not thrown, so
            // teardown goes on.
            try {
                LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mEventChangedReceiver);
            } catch (java.lang.IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        mEventChangedReceiver = null;
    }

    /**
     * Any broadcast with the "Event" action reloads the whole list.
     */
    public class EventChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            UserEventsListFragment.this.refreshData(null);
        }

    }
}
