/*
 * Shows a list of Activity records in a single-section recycler, either the Activity entries of
 * the user in dataObject or a feed built from the current user's favourites. The forActuality flag
 * picks both the layout and the query filter passed to ParseActivity.queryForTable. Tapping an
 * item is logged, and items tied to an event open EventActivity.
 */
package com.cydetia.sfc.Activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.cydetia.sfc.Event.EventActivity;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

import java.util.ArrayList;

public class ActivityListFragment extends SNRecyclerFragment<ParseActivity> {

    /**
     * Read on every call to getLayout and getParseQuery, so it has to be set before those run.
     */
    public Boolean forActuality = false;

    @Override
    public String getTitle() {
        return SFC.getAppContext().getString(R.string.app_name);
    }


    @Override protected int getLayout() {
        return forActuality ? R.layout.fragment_recycler_refresh : R.layout.fragment_recycler ;
    }

    @Override
    protected String emptyMessage() {
        return this.getString(R.string.user_profil_no_recent_activity);
    }

    @Override
    protected SNViewHolder getItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.notification_list_item, parent, false);
        return new NotificationViewHolder(v);
    }

    /**
     * Every clicked item is a ParseActivity; one that has an event opens it, its objectId
     * travelling under the "objectId" extra. One without an event is ignored.
     */
    @Override protected void onItemClicked(ParseObject parseObject) {

        MixpanelExtension.eventActivityOpening((ParseActivity) parseObject);
        // Logging comes before this check, so taps on items without an event are still tracked.
        if (!((ParseActivity) parseObject).hasEvent()) return;
        Intent intent = new Intent(getActivity(), EventActivity.class);
        intent.putExtra("objectId", ((ParseActivity) parseObject).event().getObjectId());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    protected ParseQuery<ParseActivity> getParseQuery() {
        // "Actuality" builds the OR feed of favourites and ignores dataObject, while "User"
        // matches the user field against dataObject.
        return ParseActivity.queryForTable(forActuality ? "Actuality" : "User" , dataObject);
    }

    @Override
    protected ArrayList<ArrayList<Object>> sortContentArray(ArrayList<ParseActivity> contentArray) {

        ArrayList<ArrayList<Object>> result = new ArrayList<>();

        // Null or empty input returns no sections at all, rather than one empty section.
        if (contentArray == null || contentArray.size() == 0) { return result; }

        ArrayList<Object> notifications = new ArrayList<>();
        // All items go into one section in query order, newest first.
        for (ParseActivity lbParseObject : contentArray) {
            notifications.add(lbParseObject);
        }
        result.add(notifications);

        return result;
    }

    @Override
    protected int getCellType() {
        return ONLY_CELL;
    }
}
