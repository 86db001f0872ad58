/*
 * Parse subclass for the "Activity" class, giving typed reads of its fields and building the list
 * query. queryForTable("Actuality") ORs activities by favourited users with activities for
 * favourited teams not made by the current user, capped at 3. queryForTable("User") restricts to
 * one user. Both sort newest first and fetch only a few keys.
 */
package com.cydetia.sfc.Activity;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Event.Event;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Tools.LBDateUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

@ParseClassName("Activity")
public class ParseActivity extends LBParseObject {

    public boolean hasUser() {
        return has("user");
    }
    public boolean hasEvent() {
        return has("event");
    }
    public Event event() {
        return (Event) getParseObject("event");
    }

    public String text() {
        return bestValueForString("text");
    }
    public String imageURL() {
        return getString("activityImageUrl");
    }
    public String date() {
        Date date = getCreatedAt();
        // Null createdAt, as on an unsaved object, yields null instead of a formatted string.
        return (date != null) ? LBDateUtils.relativeDateStyle(getCreatedAt()) : null;
    }

    public static ParseQuery<ParseActivity> queryForTable(String filterCriteria, ParseObject parseObject) {

        ParseQuery<ParseActivity> parseQuery = new ParseQuery<>(ParseActivity.class);

        if (filterCriteria != null && filterCriteria.equals("Actuality")) {

            ArrayList<ParseQuery<ParseActivity>> queries = new ArrayList<>();

            ParseQuery<ParseActivity> activityUser = ParseQuery.getQuery(ParseActivity.class);
            activityUser.whereContainedIn("user", User.favoritesForClassName(ParseUser.getCurrentUser(), "_User"));

            ParseQuery<ParseActivity> activityTeam = ParseQuery.getQuery(ParseActivity.class);
            activityTeam.whereContainedIn("teams", User.favoritesForClassName(ParseUser.getCurrentUser(), "Team"));
            // Leaves out team activities made by the current user themself.
            activityTeam.whereNotEqualTo("user", ParseUser.getCurrentUser());

            queries.add(activityUser);
            queries.add(activityTeam);

            parseQuery = ParseQuery.or(queries);
            // The cap of 3 applies only to the feed; the per-user query has no limit set here.
            parseQuery.setLimit(3);
        }
        // Any other value, null included, leaves the query without a filter.
        if (filterCriteria != null && filterCriteria.equals("User")) {
            parseQuery.whereEqualTo("user", parseObject);
        }

        parseQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        parseQuery.orderByDescending("createdAt");

        // Only the text column for the current locale's suffix is fetched, along with the image
        // URL and the event and user pointers.
        parseQuery.selectKeys(Arrays.asList("text_" + selectedKeyForCurrentLocal(), "activityImageUrl", "event", "user"));

        return  parseQuery;
    }
}
