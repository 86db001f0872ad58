/*
 * Lists the invitations sent for the event shown by the host EventActivity, as a single-section
 * list in the generic SNRecyclerFragment. The base class calls getParseQuery to fetch the invites
 * and sortContentArray to group them, and builds rows through getItemViewHolder. A tapped row
 * opens the invited user's profile. A local broadcast receiver, registered in onCreate and removed
 * in onDestroy, reloads the list whenever an "EventInvite" or "EventApplication" broadcast is
 * sent.
 */
package com.cydetia.sfc.Event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.User.UserActivity;
import com.cydetia.sfc.Utils.Cache.Typefaces;
import com.cydetia.sfc.Utils.Tools.ScreenUtils;

import java.util.ArrayList;

public class InvitationsListFragment extends SNRecyclerFragment<EventInvite>
{
    private EventChangedReceiver mEventChangedReceiver;

    @Override
    public String getTitle()
    {
        return SFC.getAppContext().getString(R.string.event_detail_invitations);
    }

    @Override
    protected int getLayout()
    {
        return R.layout.fragment_recycler;
    }

    @Override
    protected EventInviteViewHolder getItemViewHolder(ViewGroup parent, int viewType)
    {

        // In selection mode rows use the suggestion layout with selection, otherwise the plain
        // invitation row.
        View v = LayoutInflater.from(getContext()).inflate(mSelectionMode ? R.layout.suggestion_list_item_selection : R.layout.invitation_list_item, parent, false);
        return new EventInviteViewHolder(v);
    }

    @Override
    protected String emptyMessage()
    {
        return  getResources().getString(R.string.event_detail_no_invitation_sent);
    }

    @Override
    protected void customizeEmptyLayout(RelativeLayout emptyLayout)
    {
        TextView textView = new TextView(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        // A 30 unit margin is converted through ScreenUtils.valueToDpi before being applied to all
        // four sides.
        int margins = ScreenUtils.valueToDpi(getResources(), 30);
        layoutParams.setMargins(margins, margins, margins, margins);

        textView.setLayoutParams(layoutParams);
        textView.setText(getResources().getString(R.string.event_detail_no_invitation_sent));
        // From Android M onward the color is read with the theme argument; older versions use the
        // overload without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            textView.setTextColor(getResources().getColor(R.color.primary, null));
        else textView.setTextColor(getResources().getColor(R.color.primary));
        textView.setTypeface(Typefaces.get(getActivity(), "fonts/novaB.otf"));
        textView.setTextSize(15);

        // Index 0 places the message before any views the empty layout already holds.
        emptyLayout.addView(textView, 0);

    }

    @Override
    protected void onItemClicked(ParseObject parseObject)
    {
        Intent intent = new Intent(getActivity(), UserActivity.class);
        // The profile opens for the invited user, identified by the objectId of the invite's
        // invite() object.
        intent.putExtra("objectId", ((EventInvite)parseObject).invite().getObjectId());
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    protected ParseQuery<EventInvite> getParseQuery()
    {
        // The host activity must be an EventActivity; its event and the current search term
        // restrict the query for all invites.
        return EventInvite.queryForTable("All", mSearchTerm, ((EventActivity)getActivity()).dataObject);
    }

    @Override
    protected ArrayList<ArrayList<Object>> sortContentArray(ArrayList<EventInvite> contentArray)
    {

        // All invites go into one section in their fetched order; a null or empty list gives no
        // sections at all.
        ArrayList<ArrayList<Object>> result = new ArrayList<ArrayList<Object>>();
        if(contentArray != null && contentArray.size() != 0) {

            ArrayList<Object> eventInvites = new ArrayList<Object>();

            for (EventInvite eventInvite : contentArray) eventInvites.add(eventInvite);

            result.add(eventInvites);
        }
        return result;
    }

    @Override
    protected int getCellType()
    {
        return ONLY_CELL;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The same receiver is registered under two filters, one per action, and only once per
        // fragment instance.
        if (mEventChangedReceiver == null) {

            mEventChangedReceiver = new EventChangedReceiver();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mEventChangedReceiver, new IntentFilter("EventInvite"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mEventChangedReceiver, new IntentFilter("EventApplication"));
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mEventChangedReceiver != null)
        {
            try {
                // One unregister call removes the receiver from both filters; an
                // IllegalArgumentException is caught and only printed.
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mEventChangedReceiver);
            }
            catch (IllegalArgumentException e)

            {
                e.printStackTrace();
            }
        }
        mEventChangedReceiver = null;
    }

    public class EventChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Either broadcast reloads the list the same way, with no data taken from the intent.
            refreshData(null);
        }
    }
}
