/*
 * Shows the messages of one chat group as a recycler list laid out from the bottom, split into one
 * section per calendar day. getParseQuery supplies the message query for the group held in
 * dataObject, and sortContentArray turns the fetched messages into per-day sublists.
 * getItemViewHolder and getHeaderViewHolder build the rows and section headers.
 * otherUserPictureURL must be set before rows are created, because each ChatViewHolder receives it
 * when it is built.
 */
package com.cydetia.sfc.Chat;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.cydetia.sfc.Generic.SNRecyclerFragment;
import com.cydetia.sfc.Generic.SNViewHolder;
import com.cydetia.sfc.R;

import java.util.ArrayList;
import java.util.Calendar;

//============================================================================================================================

public class ChatListFragment extends SNRecyclerFragment<Chat>
{
    /**
     * Avatar URL handed to every message row; when null, rows for the other user fall back to the
     * default avatar.
     */
    public String otherUserPictureURL;

    //============================================================================================================================
    // private part

    @Override
    protected Boolean invertHeader()
    {
        return true;
    }

    @Override
    public String getTitle()
    {
        return getString(R.string.chat_title_messages);
    }

    @Override
    protected void onItemClicked(ParseObject object)
    {

    }

    @Override
    protected String emptyMessage()
    {
        return getString(R.string.chat_no_chat_found);
    }

    @Override
    protected int getLayout()
    {
        return R.layout.fragment_recycler;
    }

    @Override
    protected RecyclerView.LayoutManager getLayoutManager(Context context)
    {
        LinearLayoutManager l = new LinearLayoutManager(context);
        // Reverse layout stacks items from the bottom of the view upward.
        l.setReverseLayout(true);
        return l;
    }

    @Override
    protected SNViewHolder getItemViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.chat_list_item, parent, false);
        // The hosting activity must be a ChatActivity, or this cast throws; rows use it to open
        // pictures.
        return new ChatViewHolder(v, (ChatActivity) getActivity(), otherUserPictureURL, false);
    }

    @Override
    protected SNViewHolder getHeaderViewHolder(ViewGroup parent)
    {
        View v = LayoutInflater.from(getContext()).inflate(R.layout.chat_list_header, parent, false);
        return new ChatHeaderHolder(v);
    }

    @Override
    protected ParseQuery<Chat> getParseQuery()
    {
        // dataObject must hold a ChatGroup for this cast to succeed.
        return Chat.queryForChat((ChatGroup) dataObject);
    }

    @Override
    protected ArrayList<ArrayList<Object>> sortContentArray(ArrayList<Chat> contentArray)
    {
        // split messages depending in day
        ArrayList<ArrayList<Object>> result = new ArrayList<>();
        // Null or empty input returns an empty list, so no section is produced.
        if (contentArray != null && contentArray.size() != 0)
        {
            Chat prevChat = null;
            for (Chat chat : contentArray)
            {
                // A new section starts for the first message and at every change of calendar day
                // between neighbours, e.g. Mon 10:00, Mon 18:00, Tue 09:00 gives [[Mon 10:00, Mon
                // 18:00], [Tue 09:00]].
                if (prevChat != null)
                {
                    // Days are taken from Calendar in the device's default time zone, so the
                    // section breaks follow local midnight.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(chat.date());

                    Calendar prevCal = Calendar.getInstance();
                    prevCal.setTime(prevChat.date());

                    // Year is compared as well, so day 5 of two different years still starts a new
                    // section; only neighbours are compared, so the input must already be in date
                    // order or one day can split into several sections.
                    if (cal.get(Calendar.DAY_OF_YEAR) != prevCal.get(Calendar.DAY_OF_YEAR) || cal.get(Calendar.YEAR) != prevCal.get(Calendar.YEAR))
                    {
                        result.add(new ArrayList<>());
                    }
                }
                else
                {
                    result.add(new ArrayList<>());
                }

                // Appends to the newest section, which always exists here because the first
                // message created one.
                result.get(result.size()-1).add(chat);
                prevChat = chat;
            }
        }

        return result;
    }

    @Override
    protected int getCellType()
    {
        return WITH_HEADER_EXCEPT_FIRST;
    }
}
