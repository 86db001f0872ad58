/*
 * Maps the server's "Event" class to typed getters and builds the queries that load events. The
 * getters read pointers, dates and user lists from stored keys, and the helpers compare the
 * logged-in user's objectId with those lists or with the host pointer. queryForTable adds a filter
 * per criteria name and queryNear adds a radius and a date window; both use defaultIncludeKey so
 * the venue, host and match arrive with each event. tasksForSuggestions runs up to three
 * favorite-based queries in parallel, merges them without duplicates, sorts and caps the result,
 * and falls back to queryNear when nothing comes back.
 */
package com.cydetia.sfc.Event;

import android.support.annotation.NonNull;

import bolts.Continuation;
import bolts.Task;

import com.parse.ParseClassName;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.Match.Match;
import com.cydetia.sfc.Team.Team;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Parse.Config;
import com.cydetia.sfc.Utils.Tools.LBDateUtils;
import com.cydetia.sfc.Utils.Tools.LBLocationManager;
import com.cydetia.sfc.Utils.Tools.LBStringUtils;
import com.cydetia.sfc.Venue.Venue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The annotation binds this subclass to the "Event" class, so ParseQuery<Event> results come back
 * as Event instances.
 */
@ParseClassName("Event")
public class Event extends LBParseObject {

    // MARK: Fields

    public List<Team> comunities() {

        // Unlike the user lists further down, this returns null when the key is unset, with no
        // empty-list fallback.
        return getList("comunities");
    }

    public Venue venue () {

        // The cast needs the pointer to hold a Venue; its fields are only present when the query
        // included "venue", as defaultIncludeKey does.
        return (Venue)getParseObject("venue");
    }

    public ParseUser host() {

        return getParseUser("hostUser");
    }

    public Match match() {

        return (Match)getParseObject("match");
    }

    public Date matchDate() {

        return getDate("matchDate");
    }

    public Boolean hasHost() {

        if (getParseObject("hostUser") == null)
            return false;

        return true;
    }

    public String tagline() {

        return localizedTextForKey("tagLine");
    }

    public ParseGeoPoint geoLoc() {

        return getParseGeoPoint("geoLoc");
    }

    // MARK: Helpers

    public Boolean amIRegistered() {

        // Users are matched by objectId rather than by instance, because the list entries and the
        // current user can be separate objects for the same row. With nobody logged in, the answer
        // is false.
        ParseUser me = ParseUser.getCurrentUser();

        if (me != null) {

            for (ParseUser user : participants())
            {
                if (user.getObjectId().equals(me.getObjectId()))
                    return true;
            }
        }

        return false;
    }

    public Boolean amIHost() {

        ParseUser me = ParseUser.getCurrentUser();

        if (me != null) {

            // hasHost is checked first, so host() is never dereferenced when the event has no
            // host.
            return hasHost() && host().getObjectId().equals(me.getObjectId());
        }

        return false;
    }

    public Boolean amIInvited() {

        ParseUser me = ParseUser.getCurrentUser();

        if (me != null) {

            for (ParseUser user : invitedUsers()) {

                if (user.getObjectId().equals(me.getObjectId()))
                    return true;
            }
        }

        return false;
    }

    public boolean isPassed() {
        // Uses the match's own date, so the match pointer must be set. after() is strict, so a
        // match dated exactly at the display limit already counts as passed.
        return !match().date().after(LBDateUtils.dateLimitForDisplayingEvents());
    }

    public Boolean isCanceled() {

        // getBoolean yields false for an unset key, so events never flagged read as not canceled.
        return getBoolean("hasBeenDeleted");
    }

    public Boolean haveIApplied() {

        ParseUser me = ParseUser.getCurrentUser();

        if (me != null) {

            for (ParseUser user : applicationUsers()) {

                if (user.getObjectId().equals(me.getObjectId()))
                    return true;
            }
        }

        return false;
    }

    public Boolean haveIAppliedAndBeenIgnored() {

        ParseUser me = ParseUser.getCurrentUser();

        if (me != null) {

            for (ParseUser user : applicationUsersIgnored()) {

                if (user.getObjectId().equals(me.getObjectId()))
                    return true;
            }
        }

        return false;
    }

    // MARK: List of participants

    public List<ParseUser> participants() {

        List<ParseUser> participants = getList("participants");

        // A missing key gives a fresh empty list so callers can iterate without a null check. That
        // list is not stored on the event, so adding to it changes nothing saved.
        if (participants == null) {
            participants = new ArrayList<>();
        }

        return participants;
    }

    public List<ParseUser> invitedUsers() {

        List<ParseUser> invitedUsers = getList("invitedUsers");

        if (invitedUsers == null) {
            invitedUsers = new ArrayList<>();
        }

        return invitedUsers;
    }

    public List<ParseUser> invitedUsersThatHaveDeclined() {

        List<ParseUser> declinedUsers = getList("invitedUsersThatHaveDeclined");

        if (declinedUsers == null) {
            declinedUsers = new ArrayList<>();
        }

        return declinedUsers;
    }

    public int invitationCount() {

        // nbUsers removes the current user from the total when they are among the participants.
        int nbUsers = 0;

        for (ParseUser user : participants()) {
            // When participants is not empty a logged-in user is needed, as the current user is
            // dereferenced directly here.
            if (user.getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                nbUsers = 1;
                break;
            }
        }

        // Example: 3 invited, 4 participants including the current user and 1 declined give 3 + 4
        // + 1 - 1 = 7.
        return invitedUsers().size() + participants().size() + invitedUsersThatHaveDeclined().size() - nbUsers;
    }

    public List<ParseUser> applicationUsers() {

        List<ParseUser> applicationUsers = getList("applicationUsers");

        if (applicationUsers == null) {
            applicationUsers = new ArrayList<>();
        }

        return applicationUsers;
    }

    public List<ParseUser> applicationUsersIgnored() {

        // The stored key is "applicationIgnoredUsers", the same key notRelatedQuery filters on.
        List<ParseUser> ignoredUsers = getList("applicationIgnoredUsers");

        if (ignoredUsers == null) {
            ignoredUsers = new ArrayList<>();
        }

        return ignoredUsers;
    }

    // MARK: Query API

    static public ParseQuery<Event> queryForTable(String filterCriteria, String searchString, float latitude, float longitude, String filterId) {

        ParseQuery<Event> mainQuery = new ParseQuery<>(Event.class);
        // NETWORK_ELSE_CACHE asks the server first and only falls back to the local cache when the
        // network call fails.
        mainQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        if (filterCriteria != null && filterCriteria.equals("User")) {

            ArrayList<ParseQuery<Event>> listQueries = new ArrayList<>();

            // A pointer holding just the objectId is enough to compare against pointer and array
            // fields.
            ParseUser user = (ParseUser)ParseObject.createWithoutData("_User", filterId);

            // hosted
            ParseQuery<Event> query = ParseQuery.getQuery(Event.class);
            query.whereNotEqualTo("hasBeenDeleted", true);
            query.whereEqualTo("hostUser", user);
            listQueries.add(query);

            // away
            ArrayList<ParseUser> listUsers = new ArrayList<>();
            listUsers.add(user);
            query = ParseQuery.getQuery(Event.class);
            query.whereNotEqualTo("hasBeenDeleted", true);
            query.whereContainedIn("participants", listUsers);
            listQueries.add(query);

            // ParseQuery.or returns a new query, so the cache policy set on the first mainQuery is
            // gone and has to be applied again.
            mainQuery = ParseQuery.or(listQueries);
            mainQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
            mainQuery.orderByDescending("matchDate");
            defaultIncludeKey(mainQuery, "", true, true);
        }

        // filter
        if (filterCriteria != null) {

            // filter for Venue id
            if (filterCriteria.equals("Favorite")) {

                // Keeps events whose venue objectId appears among the results of the favorite
                // venues query.
                mainQuery.whereMatchesKeyInQuery("venue", "objectId", Venue.queryForTable("Favorite", null, null));
                // Only events from the display date limit onward are kept, oldest first.
                mainQuery.whereGreaterThanOrEqualTo("matchDate", LBDateUtils.dateLimitForDisplayingEvents());
                mainQuery.orderByAscending("matchDate");
                defaultIncludeKey(mainQuery, "", true, true);

            } else if (filterCriteria.equals("ExceptPersonnalVenues")) {

                mainQuery.whereNotEqualTo("hostedByPersonnalUser", true);
                mainQuery.whereGreaterThanOrEqualTo("matchDate", LBDateUtils.dateLimitForDisplayingEvents());
                mainQuery.orderByAscending("matchDate");
                defaultIncludeKey(mainQuery, "", true, true);
            }
            else if (filterCriteria.equals("Match")) {

                // This case sets no date limit and no explicit order, so past events of the match
                // are returned too.
                mainQuery.whereEqualTo("match", ParseObject.createWithoutData("Match", filterId));
                mainQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

                // Sort by distance only when a location is given
                if (longitude != 0 && latitude != 0) {
                    mainQuery.whereNear("geoLoc", new ParseGeoPoint(latitude, longitude));
                }

                defaultIncludeKey(mainQuery, "", false, true);
            }
            else if (filterCriteria.equals("Venue")) {

                mainQuery.whereEqualTo("venue", ParseObject.createWithoutData("Venue", filterId));
                mainQuery.whereGreaterThanOrEqualTo("matchDate", LBDateUtils.dateLimitForDisplayingEvents());
                mainQuery.orderByAscending("matchDate");
                defaultIncludeKey(mainQuery, "", true, false);
            }
            else {

                defaultIncludeKey(mainQuery, "", true, true);

            }
        } else {

            defaultIncludeKey(mainQuery, "", true, true);
        }

        // Applied on every path; whereNotEqualTo true also keeps events where the flag was never
        // set.
        mainQuery.whereNotEqualTo("hasBeenDeleted", true);

        if (searchString != null) {
            // The search text is normalized by stringForSearch before the substring match on the
            // stored searchString field.
            mainQuery.whereContains("searchString", LBStringUtils.stringForSearch(searchString));
        }

        return mainQuery;
    }

    static public ParseQuery<Event> queryNear(boolean forVenue, float latitude, float longitude, int nbMax, float radius, Date maxDate) {

        // "All" matches no named criteria, so this starts from the includes and deletion filter
        // only. The cache policy is then switched to NETWORK_ONLY, so nearby results are never
        // served from the cache.
        ParseQuery<Event> query = Event.queryForTable("All", null, latitude, longitude, null);

        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);

        // The radius is in kilometres around the given point; for example, radius 10 keeps events
        // whose geoLoc lies within 10 km.
        query.whereWithinKilometers("geoLoc", new ParseGeoPoint(latitude, longitude), radius);

        // exclude events the connected user is already related to
        if (ParseUser.getCurrentUser() != null && ParseUser.getCurrentUser().getObjectId() != null) {
            // The current user is placed inside the constraints, so it must exist and must have
            // been saved with an objectId.
            notRelatedQuery(query);
        }
        query.whereGreaterThanOrEqualTo("matchDate", LBDateUtils.dateLimitForDisplayingEvents());

        if (maxDate != null){
            // The bound is exclusive, so an event exactly at maxDate is left out.
            query.whereLessThan("matchDate", maxDate);
        }

        if (nbMax > 0) {
            // A zero or negative nbMax leaves the query's default limit in place.
            query.setLimit(nbMax);
        }

        if (forVenue) {
            defaultIncludeKey(query, "", true, true);
        }

        return query;
    }

    /**
     * Excludes events the current user hosts or appears in under any of the five user-list keys;
     * the current user must not be null.
     */
    private static void notRelatedQuery(ParseQuery<Event> eventQuery) {
        eventQuery.whereNotEqualTo("hostUser", ParseUser.getCurrentUser());
        ArrayList<ParseUser> listUser = new ArrayList<>();
        listUser.add(ParseUser.getCurrentUser());
        eventQuery.whereNotContainedIn("participants", listUser);
        eventQuery.whereNotContainedIn("invitedUsersThatHaveDeclined", listUser);
        eventQuery.whereNotContainedIn("applicationIgnoredUsers", listUser);
        eventQuery.whereNotContainedIn("invitedUsers", listUser);
        eventQuery.whereNotContainedIn("applicationUsers", listUser);
    }

    static public Task<List<Event>> tasksForSuggestions(float latitude, float longitude) {

        // One task is added for each favorite kind (venue, team, competition) that has at least
        // one entry, so the list holds zero to three tasks.
        ArrayList<Task<List<Event>>> tasks = new ArrayList<>(3);

        int nbMax = Config.getDefaultMaxFavoriteNb();

        // Venue favorites are matched with no distance limit. The team and competition queries
        // below also require the event to lie within the short radius of the given point.
        if (User.favoritesForClassName(ParseUser.getCurrentUser(), "Venue").size() > 0) {

            ParseQuery<Event> query = ParseQuery.getQuery(Event.class);
            query.whereNotEqualTo("hasBeenDeleted", true);
            notRelatedQuery(query);
            query.whereContainedIn("venue", User.favoritesForClassName(ParseUser.getCurrentUser(), "Venue"));
            query.whereGreaterThanOrEqualTo("matchDate", LBDateUtils.dateLimitForDisplayingEvents());
            // Events are limited to the window from the display limit up to the configured number
            // of days ahead.
            query.whereLessThan("matchDate", LBDateUtils.dateByAddingDays(Config.getDefaultSuggestionWithinDays()));
            query.setLimit(nbMax);
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
            defaultIncludeKey(query, "", true, true);
            tasks.add(query.findInBackground());
        }

        if (User.favoritesForClassName(ParseUser.getCurrentUser(), "Team").size() > 0) {

            ParseQuery<Event> query = ParseQuery.getQuery(Event.class);
            query.whereNotEqualTo("hasBeenDeleted", true);
            notRelatedQuery(query);
            query.whereContainedIn("teams", User.favoritesForClassName(ParseUser.getCurrentUser(), "Team"));
            query.whereWithinKilometers("geoLoc", new ParseGeoPoint(latitude, longitude), Config.getDefaultShortRadiusFromConfig());
            query.whereGreaterThanOrEqualTo("matchDate", LBDateUtils.dateLimitForDisplayingEvents());
            query.whereLessThan("matchDate", LBDateUtils.dateByAddingDays(Config.getDefaultSuggestionWithinDays()));
            query.setLimit(nbMax);
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
            defaultIncludeKey(query, "", true, true);
            tasks.add(query.findInBackground());
        }

        if (User.favoritesForClassName(ParseUser.getCurrentUser(), "Competition").size() > 0) {

            ParseQuery<Event> query = ParseQuery.getQuery(Event.class);
            query.whereNotEqualTo("hasBeenDeleted", true);
            notRelatedQuery(query);
            query.whereContainedIn("competition", User.favoritesForClassName(ParseUser.getCurrentUser(), "Competition"));
            query.whereWithinKilometers("geoLoc", new ParseGeoPoint(latitude, longitude), Config.getDefaultShortRadiusFromConfig());
            query.whereGreaterThanOrEqualTo("matchDate", LBDateUtils.dateLimitForDisplayingEvents());
            query.whereLessThan("matchDate", LBDateUtils.dateByAddingDays(Config.getDefaultSuggestionWithinDays()));
            query.setLimit(nbMax);
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);
            defaultIncludeKey(query, "", true, true);
            tasks.add(query.findInBackground());
        }

        // If any query fails, the combined task carries no result and an empty list goes on to the
        // fallback. With no tasks at all, it completes with an empty list and the fallback runs
        // too.
        return Task.whenAllResult(tasks).continueWith(new Continuation<List<List<Event>>, List<Event>>() {
            @Override
            public List<Event> then(Task<List<List<Event>>> task) throws Exception {

                List<Event> result = new ArrayList<>();

                if (task.getResult() != null) {

                    for (List<Event> resultList : task.getResult()) {

                        for (Event sfcObject : resultList) {

                            // Merging is by objectId and keeps the first copy seen. Tasks keep
                            // their order, so a venue match wins over the same event found through
                            // a team or competition.
                            boolean insert = true;

                            for (Event setObject : result)
                            {
                                if (sfcObject.getObjectId().equals(setObject.getObjectId()))
                                {
                                    insert = false;
                                    break;
                                }
                            }

                            if (insert)
                                result.add(sfcObject);
                        }
                    }

                    // Sort by event date, then my location distance
                    Collections.sort(result, new Comparator<Event>() {
                        @Override
                        public int compare(Event lhs, Event rhs) {

                            // Events are ordered by date, and events with the same date by
                            // distance to the current location. For example, of two events at the
                            // same time, the one 2 km away sorts before the one 5 km away.
                            int result = lhs.matchDate().compareTo(rhs.matchDate());
                            ParseGeoPoint myLocation = new ParseGeoPoint(LBLocationManager.getInstance().getCurrentLatitude(), LBLocationManager.getInstance().getCurrentLongitude());

                            if (result == 0) {

                                // geoLoc must be set on both events whenever their dates tie.
                                double lhs_km = lhs.geoLoc().distanceInKilometersTo(myLocation);
                                double rhs_km = rhs.geoLoc().distanceInKilometersTo(myLocation);

                                if (lhs_km == rhs_km)
                                    result = 0;
                                else if (lhs_km < rhs_km)
                                    result = -1;
                                else
                                    result = 1;
                            }

                            return result;
                        }
                    });

                    int nbMax = Config.getDefaultMaxFavoriteNb();

                    if (result.size() > nbMax) {

                        // Each query was already capped at nbMax, but the merged list can hold up
                        // to three times that. For example, with nbMax 5 and 8 merged events, the
                        // first 5 after sorting remain.
                        result = result.subList(0, nbMax);
                    }
                }

                return result;
            }
        }).continueWithTask(new Continuation<List<Event>, Task<List<Event>>>() {
            @Override
            public Task<List<Event>> then(Task<List<Event>> task) throws Exception {

                // When no result, fall back to the nearest upcoming events
                if (task.getResult() == null || task.getResult().size() <= 0) {

                    // The fallback uses the current location rather than the passed coordinates,
                    // along with the long radius, nbMax and the same upcoming-days window.
                    // forVenue is true, so the venue and match includes are added.
                    return queryNear(true,
                            LBLocationManager.getInstance().getCurrentLatitude(),
                            LBLocationManager.getInstance().getCurrentLongitude(),
                            Config.getDefaultMaxFavoriteNb(),
                            Config.getDefaultLongRadiusFromConfig(),
                            LBDateUtils.dateByAddingDays(Config.getDefaultSuggestionWithinDays())).findInBackground().continueWith(new Continuation<List<Event>, List<Event>>() {
                        @Override
                        public List<Event> then(Task<List<Event>> task) throws Exception {

                            List<Event> result = task.getResult();

                            // Sort by next occurring event
                            if (result != null) {

                                Collections.sort(result, new Comparator<Event>() {
                                    @Override
                                    public int compare(Event lhs, Event rhs) {

                                        return lhs.matchDate().compareTo(rhs.matchDate());
                                    }
                                });
                            }

                            return result;
                        }
                    });
                } else {

                    return task;
                }
            }
        });
    }

    /**
     * Adds include paths so pointers come back with their data. The prefix places the same keys
     * under a parent path; for example, prefix "match." turns "venue" into "match.venue". When
     * withMatch or withVenue is true, Match and Venue add their own keys under "match." or
     * "venue.". The same query is returned for chaining.
     */
    static public ParseQuery defaultIncludeKey(ParseQuery query, @NonNull String prefix, boolean withMatch, boolean withVenue) {

        query.include(prefix + "venue");
        query.include(prefix + "hostUser");
        query.include(prefix + "match");
        query.include(prefix + "tagLine_label");
        query.include(prefix + "comunities");

        if (withMatch) {
            query.include(prefix + "match");
            Match.defaultIncludeKey(query,prefix + "match.",false, false, false);
        }

        if (withVenue) {
            query.include(prefix + "venue");
            Venue.defaultIncludeKey(query,prefix + "venue.", false);
        }

        return query;
    }

}
