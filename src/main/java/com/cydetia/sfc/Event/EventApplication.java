/*
 * Wraps the Parse "EventApplication" record, a user's application to an event, with typed getters,
 * and builds the query that lists these records. queryForTable starts from a network-then-cache
 * query and always adds the applicant and event includes through defaultIncludeKey. With the
 * "Actuality" filter it narrows the list to open applications addressed to the current user as
 * host.
 */
package com.cydetia.sfc.Event;

import com.parse.ParseClassName;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Tools.LBDateUtils;

import java.util.Date;

@ParseClassName("EventApplication")
public class EventApplication extends LBParseObject {
    /*****************************************************************************
     *                                Getters
     ****************************************************************************/
    public ParseUser applicant() {
        return getParseUser("applicant");
    }

    public Event event() {
        return (Event) getParseObject("event");
    }

    public Date expirationDate() {
        return getDate("expirationDate");
    }

    public ParseUser host() {
        return getParseUser("host");
    }

    /**
     * "status" is read as an int code: 0 waiting, 1 approved, 2 refused; status() returns the raw
     * code for any value.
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
    public static ParseQuery<EventApplication> queryForTable(String filterCriteria, String search) {
        ParseQuery<EventApplication> query = new ParseQuery<>(EventApplication.class);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        EventApplication.defaultIncludeKey(query, "", true, true);

        if (filterCriteria != null) {
            if (filterCriteria.equals("Actuality")) {
                query.whereGreaterThanOrEqualTo("expirationDate", LBDateUtils.dateMinusHours(2));
                query.whereEqualTo("host", ParseUser.getCurrentUser());
                // Less than or equal to 0 keeps waiting applications (and any negative code);
                // NETWORK_ONLY replaces the earlier cache policy, so this list is never served
                // from the cache.
                query.whereLessThanOrEqualTo("status", 0);
                query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
            }
        }

        return query;
    }

    /**
     * The prefix lets the includes nest under another query's pointer: with prefix "" the keys are
     * "applicant" and "event", and the applicant's own keys go under "applicant."; the same query
     * is returned for chaining.
     */
    public static ParseQuery defaultIncludeKey(ParseQuery parseQuery, String prefix, boolean includeUsers, boolean includeEvent) {
        if (includeUsers) {
            parseQuery.include(prefix + "applicant");
            User.defaultIncludeKey(parseQuery, prefix + "applicant.", false, false, false, false, false);
        }

        if (includeEvent) {
            parseQuery.include(prefix + "event");
            Event.defaultIncludeKey(parseQuery, prefix + "event.", true, false);
        }

        return parseQuery;
    }
}
