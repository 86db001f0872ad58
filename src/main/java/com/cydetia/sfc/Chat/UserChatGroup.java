/*
 * Parse record of class "LBChatUserGroup" that ties a user to a chat group and carries that user's
 * inbox data: unread count, last message, time of last action and the other members. Instance
 * accessors read these fields, and clearMessageCounter resets the unread count and then refreshes
 * the app's message count. queryForTable builds the inbox query for one user, and
 * defaultIncludeKey adds the otherUser include so that list's users arrive with the query results.
 */
package com.cydetia.sfc.Chat;

import android.content.Context;
import android.text.format.DateUtils;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.User.UserActivity;

import java.util.Date;
import java.util.List;

//============================================================================================================================

@ParseClassName("LBChatUserGroup")
public class UserChatGroup extends LBParseObject
{
    public static String USER = "user";
    public static String GROUP = "group";
    public static String LASTUSER = "lastUser";
    public static String LASTMESSAGE = "lastMessage";
    public static String UNREAD_MESSAGE = "unreadMessage";
    public static String UPDATEDACTION = "updatedAction";


    public Boolean hasUnreadMessage()
    {
        // Parse returns 0 for a missing number, so a record with no counter reads as having no
        // unread messages.
        return getInt(UNREAD_MESSAGE) > 0;
    }

    public String lastUpdateTimeDesc()
    {
        Date d = getDate(UPDATEDACTION);
        if (d != null)
        {
            // Relative time with minute resolution; a date five minutes ago gives a string such as
            // "5 minutes ago". A missing date gives null.
            return DateUtils.getRelativeTimeSpanString(d.getTime(), new Date().getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
        }
        return null;
    }

    public String lastMessage()
    {
        return getString(LASTMESSAGE);
    }

    public ChatGroup group()
    {
        return (ChatGroup) getParseObject(GROUP);
    }

    public List<ParseUser> otherUser()
    {
        return getList("otherUser");
    }

    public void clearMessageCounter(final Context context)
    {
        // The zero is set locally first; the server copy changes only when the background save
        // completes.
        put(UNREAD_MESSAGE, 0);
        saveInBackground(new SaveCallback()
        {
            @Override
            public void done(ParseException e)
            {
                // The refresh runs whether or not the save succeeded, because the error is not
                // checked.
                UserActivity.refreshMessageCount(context, null);
            }
        });
    }

    //============================================================================================================================
    // class part

    public static ParseQuery<UserChatGroup> queryForTable(String filterCriteria, String search, ParseObject parseObject)
    {
        ParseQuery<UserChatGroup> query = new ParseQuery<>(UserChatGroup.class);
        // Tries the network first and falls back to cached results when the network request fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        defaultIncludeKey(query, "");
        query.whereEqualTo("user", parseObject);
        // Groups with no messages are left out of the inbox.
        query.whereGreaterThan("totalNbMessage", 0);
        // Most recently active groups come first.
        query.orderByDescending("updatedAction");
        if (filterCriteria != null)
        {
            // Only the exact filter "Count" narrows the list to groups with unread messages; null
            // or any other value keeps all groups.
            if (filterCriteria.equals("Count"))
            {
                query.whereGreaterThan("unreadMessage", 0);
            }
        }
        return query;
    }

    public static ParseQuery defaultIncludeKey(ParseQuery query, String prefix)
    {
        // The prefix lets a query over another class include the same users through a pointer
        // path, e.g. prefix "group." includes "group.otherUser"; an empty prefix includes
        // "otherUser" directly.
        query.include(prefix + "otherUser");
        return query;
    }
}
