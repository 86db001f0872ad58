/*
 * Shows the logged-in user's chat groups that match the current search term, and opens the chat
 * for a tapped row. The base fragment drives loading and display: this subclass supplies the
 * query, puts the results into one section and inflates one cell type. Two local broadcast
 * receivers are registered in onCreate and removed in onDestroy. Both of them call
 * refreshData(null) when a chat message or the chat list changes, so the list follows either
 * event.
 */
package com.cydetia.sfc.Chat;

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
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;

import java.util.ArrayList;

/*
 * Presentation du fil de messagerie
 */
public class UserChatGroupListFragment extends SNRecyclerFragment<UserChatGroup>
{
    //le Receiver du broadcast "LBChatMessage"
    private GroupChatChangedReceiver mGroupChatChangedReceiver;
    //le Receiver du broadcast "LBChatMessageList"
    private GroupChatListChangedReceiver mGroupChatListChangedReceiver;

    @Override
    public String getTitle() {
        return SFC.getAppContext().getString(R.string.chat_title_messages);
    }

    @Override
    protected String emptyMessage() {
        return getString(R.string.chat_no_chat_found);
    }

    @Override
    protected void onItemClicked(ParseObject object) {
        //ouvre le chat
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        // The chat screen receives only the group's objectId, so the tapped row passes no other
        // data.
        intent.putExtra("objectId", object.getObjectId());
        startActivity(intent);
        // This is called right after startActivity so that the slide animation replaces the
        // default transition.
        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    protected SNViewHolder getItemViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.user_chat_list_item, parent, false);
        // Passes false as the blackMode flag for every chat cell.
        return new UserChatGroupViewHolder(v, false);
    }

    //retourne le query qui recherche les UserChatGroup de l'utilisateur, avec le critere de recherche
    @Override
    protected ParseQuery<UserChatGroup> getParseQuery() {
        // The "All" filter is combined with the current user and mSearchTerm, so a new search term
        // changes the rows.
        return UserChatGroup.queryForTable("All", mSearchTerm, ParseUser.getCurrentUser());
    }

    @Override
    protected ArrayList<ArrayList<Object>> sortContentArray(ArrayList<UserChatGroup> contentArray) {
        ArrayList<ArrayList<Object>> result = new ArrayList<>();

        // Null or empty input gives zero sections rather than one section with no rows.
        if (contentArray == null || contentArray.size() == 0)
            return result;

        ArrayList<Object> userChatGroups = new ArrayList<>();
        for (UserChatGroup userChatGroup : contentArray)
            userChatGroups.add(userChatGroup);

        // Always exactly one section, kept in query order with no sorting: three groups give [[g1,
        // g2, g3]].
        result.add(userChatGroups);
        return result;
    }

    @Override
    protected int getCellType() {
        return ONLY_CELL;
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        //instancie le Receiver qui ecoute le broadcast
        if (mGroupChatChangedReceiver == null) {
            // The null checks keep a repeated onCreate on the same instance from registering a
            // duplicate receiver.
            mGroupChatChangedReceiver = new GroupChatChangedReceiver();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGroupChatChangedReceiver, new IntentFilter("LBChatMessage"));
        }

        //instancie le Receiver qui ecoute le broadcast
        if (mGroupChatListChangedReceiver == null) {
            mGroupChatListChangedReceiver = new GroupChatListChangedReceiver();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mGroupChatListChangedReceiver, new IntentFilter("LBChatMessageList"));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mGroupChatChangedReceiver != null)
        {
            try {
                // Any IllegalArgumentException is logged and ignored, so the second receiver is
                // still unregistered.
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGroupChatChangedReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (mGroupChatListChangedReceiver != null)
        {
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mGroupChatListChangedReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // Clearing both fields lets a later onCreate register fresh receivers.
        mGroupChatListChangedReceiver = null;
        mGroupChatChangedReceiver = null;
    }

    /*
     * Receiver qui recoit le broadcast de la liste des chats
     */
    public class GroupChatListChangedReceiver extends BroadcastReceiver
    {
        /**
         * The intent's contents are ignored, and any list broadcast triggers a full refresh.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //rafraichit l'affichage
            refreshData(null);
        }
    }

    /*
     * Receiver qui recoit le broadcast d'un message de chat
     */
    public class GroupChatChangedReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to a single message the same way as to a list change, because the last message
         * and unread state shown in the rows depend on it.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            //rafraichit l'affichage
            refreshData(null);
        }
    }
}
