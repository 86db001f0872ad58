/*
 * Wraps the Parse "EventInvite" record, a host's invitation of a user to an event, with typed
 * getters, and builds its list queries. queryForTable adds host, invite and event includes through
 * defaultIncludeKey, then filters by criterion. "All" lists one event's invites sent by the
 * current user as host, and "Actuality" lists open invites received by the current user. Any other
 * criterion, or null, leaves the query unfiltered apart from the includes.
 */
package com.cydetia.sfc.Event;

import android.support.annotation.NonNull;

import com.parse.ParseClassName;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Tools.LBDateUtils;

import java.util.Date;

@ParseClassName("EventInvite")
public class EventInvite extends LBParseObject {
    /*****************************************************************************
     *                                Getters
     ****************************************************************************/
    public Event event() {
        return (Event) getParseObject("event");
    }

    public Date expirationDate() {
        return getDate("expirationDate");
    }

    public ParseUser host() {
        return getParseUser("host");
    }

    public ParseUser invite() {
        return getParseUser("invite");
    }

    /**
     * Same status codes as EventApplication: 0 waiting, 1 approved, 2 refused.
     */
    public Boolean isWaiting() {
        return getInt("status") == 0;
    }

    public Boolean isApproved() {
        return getInt("status") == 1;
    }

    public Boolean isRefused() {
        return getInt("status") == 2;
    }

    public int status() {
        return getInt("status");
    }

    public String date() {
        return LBDateUtils.relativeDateStyle(getCreatedAt());
    }

    /*****************************************************************************
     *                              Class Helpers
     ****************************************************************************/
    public static ParseQuery<EventInvite> queryForTable(String filterCriteria, String search, Event event) {
        ParseQuery<EventInvite> query = new ParseQuery<>(EventInvite.class);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        EventInvite.defaultIncludeKey(query, "", true, true);

        if (filterCriteria != null) {
            if (filterCriteria.equals("All")) {
                query.whereEqualTo("event", event);
                // status >= 0 keeps waiting, approved and refused invites and drops any negative
                // code; the event argument is only used by this branch.
                query.whereGreaterThanOrEqualTo("status", 0);
                query.whereEqualTo("host", ParseUser.getCurrentUser());
            } else if (filterCriteria.equals("Actuality")) {
                query.whereGreaterThanOrEqualTo("expirationDate", LBDateUtils.dateMinusHours(2));
                query.whereEqualTo("invite", ParseUser.getCurrentUser());
                // Only waiting (or negative) invites whose expirationDate is at or after the
                // LBDateUtils.dateMinusHours(2) cutoff are kept; NETWORK_ONLY overrides the
                // default so this list never comes from the cache.
                query.whereLessThanOrEqualTo("status", 0);
                query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
            }
        }

        return query;
    }

    /**
     * Both user pointers get their own nested includes: with prefix "" the keys are "host",
     * "invite" and "event", and each user's own keys go under "host." and "invite."; the
     * annotation marks prefix as non-null.
     */
    public static ParseQuery defaultIncludeKey(ParseQuery parseQuery, @NonNull String prefix, boolean includeUsers, boolean includeEvent) {
        if (includeUsers) {
            parseQuery.include(prefix + "host");
            parseQuery.include(prefix + "invite");
            User.defaultIncludeKey(parseQuery, prefix + "host.", false, false, false, false, false);
            User.defaultIncludeKey(parseQuery, prefix + "invite.", false, false, false, false, false);
        }

        if (includeEvent) {
            parseQuery.include(prefix + "event");
            Event.defaultIncludeKey(parseQuery, prefix + "event.", true, false);
        }

        return parseQuery;
    }
}
