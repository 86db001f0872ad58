/*
 * Sends the app's analytics events and user-profile updates to Mixpanel through one MixpanelAPI
 * held by an eagerly created singleton. Each public static method reads that shared instance,
 * builds a HashMap of properties from Parse objects (object ids, French names, pseudos) and passes
 * it to trackMap, or sets values on the people profile. Favorite lists are fetched in the
 * background and then routed by object type to the add or remove helpers, so those events are sent
 * asynchronously and in completion order. When the app version goes up,
 * triggerFavoritesTrackingIfNeeded replays the current user's favorites as add events and saves
 * the new version on the Parse user. Profile setters act on the distinct id that identify last
 * set.
 */
package com.cydetia.sfc.Utils.Tools;

import android.content.pm.PackageManager;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.cydetia.sfc.Activity.ParseActivity;
import com.cydetia.sfc.Competition.Competition;
import com.cydetia.sfc.Event.Event;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.TVChannel.TVPackage;
import com.cydetia.sfc.Team.Team;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Venue.Venue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static facade over a single MixpanelAPI: callers never hold an instance and go through the
 * static methods, which all share ourInstance.
 */
public class MixpanelExtension {

    /**
     * Event names sent to trackMap or track; changing a string starts a separate event series in
     * the analytics data.
     */
    private static String EVENT_NAME_PAGE_OPENING = "PAGE OPENING";
    private static String EVENT_NAME_SESSION_DURATION = "SESSION DURATION";
    private static String EVENT_NAME_USER_FOLLOW = "USER FOLLOW";
    private static String EVENT_NAME_USER_UNFOLLOW = "USER UNFOLLOW";
    private static String EVENT_NAME_USER_REPORT_ABUSE = "USER REPORT ABUSE";
    private static String EVENT_NAME_CHAT_MESSAGE_SENDING = "CHAT MESSAGE SENDING";
    private static String EVENT_NAME_CHAT_GROUP_CREATION = "CHAT GROUP CREATION";
    private static String EVENT_NAME_FAVORITE_ADD_COMPETITION = "FAVORITE ADD COMPETITION";
    private static String EVENT_NAME_FAVORITE_ADD_TEAM = "FAVORITE ADD TEAM";
    private static String EVENT_NAME_FAVORITE_ADD_TV_CHANNEL = "FAVORITE ADD TV CHANNEL";
    private static String EVENT_NAME_FAVORITE_ADD_TV_PACKAGE = "FAVORITE ADD TV PACKAGE";
    private static String EVENT_NAME_FAVORITE_ADD_VENUE = "FAVORITE ADD VENUE";
    private static String EVENT_NAME_FAVORITE_REMOVE_COMPETITION = "FAVORITE REMOVE COMPETITION";
    private static String EVENT_NAME_FAVORITE_REMOVE_TEAM = "FAVORITE REMOVE TEAM";
    private static String EVENT_NAME_FAVORITE_REMOVE_TV_CHANNEL = "FAVORITE REMOVE TV CHANNEL";
    private static String EVENT_NAME_FAVORITE_REMOVE_TV_PACKAGE = "FAVORITE REMOVE TV PACKAGE";
    private static String EVENT_NAME_FAVORITE_REMOVE_VENUE = "FAVORITE REMOVE VENUE";
    private static String EVENT_NAME_EVENT_SUGGESTION_OPENING = "EVENT SUGGESTION OPENING";
    private static String EVENT_NAME_EVENT_ACTIVITY_OPENING = "EVENT ACTIVITY OPENING";
    private static String EVENT_NAME_EVENT_CREATION = "EVENT CREATION";
    private static String EVENT_NAME_EVENT_CANCELATION = "EVENT CANCELATION";
    private static String EVENT_NAME_EVENT_APPLICATION = "EVENT APPLICATION";
    private static String EVENT_NAME_EVENT_APPLICATION_ACCEPT = "EVENT APPLICATION ACCEPT";
    private static String EVENT_NAME_EVENT_APPLICATION_IGNORE = "EVENT APPLICATION IGNORE";
    private static String EVENT_NAME_EVENT_INVITE = "EVENT INVITE";
    private static String EVENT_NAME_EVENT_INVITE_ACCEPT = "EVENT INVITE ACCEPT";
    private static String EVENT_NAME_EVENT_INVITE_REFUSE = "EVENT INVITE REFUSE";

    private static String EVENT_NAME_USER_SKIP_ONBOARDING = "EVENT USER SKIP ONBOARDING";

    /**
     * Property keys used in event properties and in people-profile updates.
     * PROPERTY_NAME_USER_PARSE_ID and PROPERTY_NAME_ADDITIONAL serve both the profile and the
     * follow and unfollow events.
     */
    private static String PROPERTY_NAME_PAGE_NAME = "Page Name";

    private static String PROPERTY_NAME_ADDITIONAL = "Additional";
    private static String PROPERTY_NAME_SIGNUP_TYPE = "SignUp Type";
    private static String PROPERTY_NAME_USER_GENDER = "User Gender";
    private static String PROPERTY_NAME_USER_AGE_MIN = "User Age Min";
    private static String PROPERTY_NAME_USER_AGE_MAX = "User Age Max";
    private static String PROPERTY_NAME_USER_PARSE_ID = "User Parse ID";
    private static String PROPERTY_NAME_USER_FAVORITE_TEAMS = "Favorite teams";

    private static String PROPERTY_NAME_COMPETITION_PARSE_ID = "Competition Parse ID";
    private static String PROPERTY_NAME_COMPETITION_NAME = "Competition Name";
    private static String PROPERTY_NAME_TEAM_PARSE_ID = "Team Parse ID";
    private static String PROPERTY_NAME_TEAM_NAME = "Team Name";
    private static String PROPERTY_NAME_TV_CHANNEL_PARSE_ID = "TV Channel Parse ID";
    private static String PROPERTY_NAME_TV_CHANNEL_NAME = "TV Channel Name";
    private static String PROPERTY_NAME_TV_PACKAGE_PARSE_ID = "TV Package Parse ID";
    private static String PROPERTY_NAME_TV_PACKAGE_NAME = "TV Package Name";
    private static String PROPERTY_NAME_VENUE_PARSE_ID = "Venue Parse ID";
    private static String PROPERTY_NAME_VENUE_NAME = "Venue Name";
    private static String PROPERTY_NAME_EVENT_PARSE_ID = "Event Parse ID";
    private static String PROPERTY_NAME_EVENT_HAS_PARTICIPANTS = "Event Has Participants";

    private static String PROPERTY_NAME_EVENT_IS_PUBLIC = "Event Is Public";
    private static String PROPERTY_NAME_EVENT_MATCH = "Event Match";
    private static String PROPERTY_NAME_EVENT_TEAM1 = "Event Team 1";
    private static String PROPERTY_NAME_EVENT_TEAM2 = "Event Team 2";
    private static String PROPERTY_NAME_EVENT_TEAM1_PARSE_ID = "Event Team 1 Parse ID";
    private static String PROPERTY_NAME_EVENT_TEAM2_PARSE_ID = "Event Team 2 Parse ID";
    private static String PROPERTY_NAME_EVENT_COMPETITION = "Event Competition";

    private static String PROPERTY_NAME_EVENT_TV_CHANNELS = "Event TV Channels";

    private static String PROPERTY_NAME_EVENT_SUGGESTIONS_COUNT = "Event Suggestions Count";
    private static String PROPERTY_NAME_EVENT_SUGGESTION_POSITION = "Event Suggestion Position";

    private static String PROPERTY_NAME_ACTIVITY_PARSE_ID = "Activity Parse ID";

    private static String PROPERTY_NAME_TV_CHANNEL_PARSE_IDS = "TVChannels Parse ID's";

    private static String PROPERTY_NAME_MATCH_PARSE_ID = "Match Parse ID";

    private static String GOOGLE_SENDER_ID = "YOUR_GOOGLE_SENDER_ID";
    /**
     * Passed to initPushHandling in identify.
     */
    private static String GOOGLE_SENDER_TOKEN = "YOUR_GOOGLE_SENDER_TOKEN";

    /**
     * Created when the class is initialized, so the constructor runs the first time any member of
     * this class is used.
     */
    private static MixpanelExtension ourInstance = new MixpanelExtension();
    /**
     * The one Mixpanel client every method in this class goes through.
     */
    private MixpanelAPI mMixpanelAPI;

    public static MixpanelExtension getInstance() {
        return ourInstance;
    }

    /**
     * Needs SFC.getAppContext() to return the application context by the time this class is first
     * used, because the client is built here during class initialization.
     */
    private MixpanelExtension() {

        mMixpanelAPI = MixpanelAPI.getInstance(SFC.getAppContext(), "YOUR_MIXPANEL_TOKEN");
    }

    /**
     * Gives events and the people profile the same distinct id, so events and profile updates from
     * this device are linked to one user.
     */
    public static void identify(final String distinctId) {
        ourInstance.mMixpanelAPI.identify(distinctId);

        ourInstance.mMixpanelAPI.getPeople().identify(distinctId);
        // The people profile is identified with the same distinct id as the events before push
        // handling registers the device with the sender id, so the device's registration id is
        // attached to this profile.
        ourInstance.mMixpanelAPI.getPeople().initPushHandling(GOOGLE_SENDER_TOKEN);
    }

    public static void logout() {
    }

    /**
     * Track a favorite add if the user updated her application to the initial version of the 1.0.5 Android
     * or 1.0.5 iOS
     */
    public static void triggerFavoritesTrackingIfNeeded() {

        // Without a logged-in Parse user nothing is compared or saved.
        if (ParseUser.getCurrentUser() != null) {
            String newVersionName;
            try {
                // Reads the version of the running package from the PackageManager. If the lookup
                // fails, the method returns before touching the user, so the comparison runs again
                // on the next call.
                newVersionName = SFC.getAppContext().getPackageManager().getPackageInfo(SFC.getAppContext().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return;
            }
            String oldAndroidVersionName;
            String oldiOSVersionName;
            if (User.appVersion(ParseUser.getCurrentUser()) == null || User.appVersion(ParseUser.getCurrentUser()).isEmpty()) {
                oldAndroidVersionName = "0.0.0";
            } else {
                oldAndroidVersionName = User.appVersion(ParseUser.getCurrentUser());
            }
            if (User.iOSAppVersion(ParseUser.getCurrentUser()) == null || User.iOSAppVersion(ParseUser.getCurrentUser()).isEmpty()) {
                oldiOSVersionName = "0.0.0";
            } else {
                oldiOSVersionName = User.iOSAppVersion(ParseUser.getCurrentUser());
            }

            // Only the stored Android version is compared with the installed one. An unchanged or
            // higher stored value leaves the stored version and favorites alone.
            boolean hasAppUpdated = compareVersionNames(oldAndroidVersionName, newVersionName) < 0;

            if (hasAppUpdated) {
                /* Force tracking if the user update her app to this version 1.0.5 on Android or iOS */
                if (compareVersionNames(oldAndroidVersionName, "1.0.5") < 0 && compareVersionNames(oldiOSVersionName, "1.0.5") < 0) {
                    // Each call fetches its objects in the background, so these events may arrive
                    // after the version below has been saved.
                    MixpanelExtension.favoritesAdd(User.favoritesForClassName(ParseUser.getCurrentUser(), "Competition"));
                    MixpanelExtension.favoritesAdd(User.favoritesForClassName(ParseUser.getCurrentUser(), "Team"));
                    MixpanelExtension.favoritesAdd(User.favoritesForClassName(ParseUser.getCurrentUser(), "TVPackage"));
                    MixpanelExtension.favoritesAdd(User.favoritesForClassName(ParseUser.getCurrentUser(), "Venue"));
                    // "_User" favorites are ParseUser objects, which favoriteAdd turns into follow
                    // events rather than favorite events.
                    MixpanelExtension.favoritesAdd(User.favoritesForClassName(ParseUser.getCurrentUser(), "_User"));

                    /* Update the user with the new version */
                    User.updateAppVersion(ParseUser.getCurrentUser(), newVersionName);
                    // saveEventually queues the save, so it is kept and retried if the device is
                    // offline.
                    ParseUser.getCurrentUser().saveEventually();
                } else {

                    /* Update the user with the new version */
                    User.updateAppVersion(ParseUser.getCurrentUser(), newVersionName);
                    ParseUser.getCurrentUser().saveEventually();
                }
            }
        }
    }

    /**
     * Returns -1 if oldVersionName is smaller than newVersionName,
     * returns 0 if oldVersionName and newVersionName are equal,
     * return 1 if oldVersionName is bigger than newVersionName
     *
     * @return 1, 0, or -1
     */
    private static int compareVersionNames(String oldVersionName, String newVersionName) {
        // Compares dot-separated parts numerically and from left to right; the first part that
        // differs decides the result. Example: "1.0.4" vs "1.0.5" gives 4 < 5, so the result is
        // -1. Comparing "10.0" with "9.9" gives 1, unlike a string comparison.
        int res = 0;
        int iterationSize = 0;

        String[] oldNumbers = oldVersionName.split("\\.");
        String[] newNumbers = newVersionName.split("\\.");
        // Only the parts both strings have are compared in the loop; any extra parts are handled
        // after it.
        iterationSize = Math.min(oldNumbers.length, newNumbers.length);
        int oldVersionPart;
        int newVersionPart;
        for (int i = 0; i < iterationSize; i++) {
            //assumes the vName tokens will be integers separated by dots
            oldVersionPart = Integer.valueOf(oldNumbers[i]);
            newVersionPart = Integer.valueOf(newNumbers[i]);

            if (oldVersionPart < newVersionPart) {
                res = -1;
                break;
            } else if (oldVersionPart > newVersionPart) {
                res = 1;
                break;
            }
        }

        //the versions are equal in the loop, but oldv has an extra subversion -> oldv is newer
        if (res == 0 && oldNumbers.length != newNumbers.length) {
            // Any extra part counts, even a zero one: "1.0.0" vs "1.0" gives 1, and "1.0" vs
            // "1.0.5" gives -1.
            if (oldNumbers.length > newNumbers.length)
                res = 1;
            else
                res = -1;
        }

        return res;
    }

    /**
     * Facebook is checked first, so a user linked to both Facebook and anonymous login is recorded
     * as "Facebook". Any user linked to neither is recorded as "Email".
     */
    public static void updateUserConnectionType() {

        if (ParseUser.getCurrentUser() != null) {

            if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
                ourInstance.mMixpanelAPI.getPeople().set(PROPERTY_NAME_SIGNUP_TYPE, "Facebook");
            } else if (ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                ourInstance.mMixpanelAPI.getPeople().set(PROPERTY_NAME_SIGNUP_TYPE, "Anonymous");
            } else {
                ourInstance.mMixpanelAPI.getPeople().set(PROPERTY_NAME_SIGNUP_TYPE, "Email");
            }
        }
    }

    public static void updateUserProfileInfo() {
        if (ParseUser.getCurrentUser() != null) {

            // Both values go in a single setMap call, so they reach the profile in one update.
            HashMap<String, Object> properties = new HashMap<>(2);
            // The user's pseudo is stored under the generic "Additional" key, the same key that
            // follow events use for a pseudo.
            properties.put(PROPERTY_NAME_ADDITIONAL, User.pseudo(ParseUser.getCurrentUser()));
            properties.put(PROPERTY_NAME_USER_PARSE_ID, ParseUser.getCurrentUser().getObjectId());
            ourInstance.mMixpanelAPI.getPeople().setMap(properties);
        }
    }

    /**
     * Each argument is optional: a null argument sends nothing, so that profile property keeps its
     * earlier value.
     */
    public static void updateUserFbInfo(String gender, Integer minAge, Integer maxAge) {

        if (gender != null) {
            ourInstance.mMixpanelAPI.getPeople().set(PROPERTY_NAME_USER_GENDER, gender);
        }

        if (minAge != null) {
            ourInstance.mMixpanelAPI.getPeople().set(PROPERTY_NAME_USER_AGE_MIN, minAge);
        }

        if (maxAge != null) {
            ourInstance.mMixpanelAPI.getPeople().set(PROPERTY_NAME_USER_AGE_MAX, maxAge);
        }
    }

    /**
     * Sends the object ids of all favorite teams as a list. Setting the property replaces the
     * whole stored list, and no favorites gives an empty list.
     */
    public static void updateUserFavoriteTeams() {
        if (ParseUser.getCurrentUser() != null) {

            ArrayList<String> pTeams = new ArrayList<>();
            for (ParseObject team : User.favoritesForClassName(ParseUser.getCurrentUser(), "Team")) {
                pTeams.add(team.getObjectId());
            }

            ourInstance.mMixpanelAPI.getPeople().set(PROPERTY_NAME_USER_FAVORITE_TEAMS, pTeams);
        }
    }

    /**
     * Every screen shares one event name and is told apart only by the "Page Name" property.
     */
    public static void pageOpening(String pageName) {
        HashMap<String, Object> properties = new HashMap<>(1);
        properties.put(PROPERTY_NAME_PAGE_NAME, pageName);
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_PAGE_OPENING, properties);
    }

    /**
     * timeEvent starts a timer for this event name, and the next track of the same name in
     * stopSessionTiming attaches the elapsed time. Calling stop without a prior start sends the
     * event with no duration.
     */
    public static void startSessionTiming() {
        ourInstance.mMixpanelAPI.timeEvent(EVENT_NAME_SESSION_DURATION);
    }

    public static void stopSessionTiming() {
        ourInstance.mMixpanelAPI.track(EVENT_NAME_SESSION_DURATION);
    }

    /**
     * Uses the followed user's id and pseudo. favoriteAdd also calls it for ParseUser favorites.
     */
    public static void userFollow(ParseUser user) {
        HashMap<String, Object> properties = new HashMap<>(2);
        properties.put(PROPERTY_NAME_USER_PARSE_ID, user.getObjectId());
        properties.put(PROPERTY_NAME_ADDITIONAL, User.pseudo(user));
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_USER_FOLLOW, properties);
    }

    /**
     * Takes the pseudo as a separate argument, so the caller chooses which name is recorded.
     * favoriteRemove passes User.pseudo of the same user.
     */
    public static void userUnfollow(ParseUser user, String pseudo) {
        HashMap<String, Object> properties = new HashMap<>(2);
        properties.put(PROPERTY_NAME_USER_PARSE_ID, user.getObjectId());
        properties.put(PROPERTY_NAME_ADDITIONAL, pseudo);
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_USER_UNFOLLOW, properties);
    }

    /**
     * The events from here to chatGroupCreation carry no properties; only their count and time are
     * recorded.
     */
    public static void userReportAbuse() {
        ourInstance.mMixpanelAPI.track(EVENT_NAME_USER_REPORT_ABUSE);
    }

    public static void userSkipOnBoarding() {
        ourInstance.mMixpanelAPI.track(EVENT_NAME_USER_SKIP_ONBOARDING);
    }

    public static void chatMessageSending() {
        ourInstance.mMixpanelAPI.track(EVENT_NAME_CHAT_MESSAGE_SENDING);
    }

    public static void chatGroupCreation() {
        ourInstance.mMixpanelAPI.track(EVENT_NAME_CHAT_GROUP_CREATION);
    }

    /**
     * Each object is fetched in the background only if its data is not loaded yet, and the event
     * is sent from the callback. Fetch errors are dropped silently, and an empty list sends
     * nothing.
     */
    public static void favoritesAdd(List<ParseObject> parseObjects) {
        for (ParseObject object : parseObjects) {

            object.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {
                        // Uses the callback's fetched object, whose fields are loaded, so the name
                        // properties can be read.
                        MixpanelExtension.favoriteAdd(object);
                    }
                }
            });
        }
    }

    /**
     * Works like favoritesAdd, but routes each object to favoriteRemove.
     */
    public static void favoritesRemove(List<ParseObject> parseObjects) {
        for (ParseObject object : parseObjects) {

            object.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (e == null) {
                        MixpanelExtension.favoriteRemove(object);
                    }
                }
            });
        }
    }

    /**
     * Picks the event from the runtime type of the object. Objects of any other type, including TV
     * channels, produce no event.
     */
    public static void favoriteAdd(ParseObject object) {

        if (object instanceof Competition) {
            favoriteAddCompetition((Competition) object);
        } else if (object instanceof Team) {
            favoriteAddTeam((Team) object);
        } else if (object instanceof TVPackage) {
            favoriteAddTVPackage((TVPackage) object);
        } else if (object instanceof Venue) {
            favoriteAddVenue((Venue) object);
        } else if (object instanceof ParseUser) {
            userFollow((ParseUser) object);
        }
    }

    /**
     * Mirror of favoriteAdd: a ParseUser here becomes an unfollow event that carries that user's
     * own pseudo.
     */
    public static void favoriteRemove(ParseObject object) {

        if (object instanceof Competition) {
            favoriteRemoveCompetition((Competition) object);
        } else if (object instanceof Team) {
            favoriteRemoveTeam((Team) object);
        } else if (object instanceof TVPackage) {
            favoriteRemoveTVPackage((TVPackage) object);
        } else if (object instanceof Venue) {
            favoriteRemoveVenue((Venue) object);
        } else if (object instanceof ParseUser) {
            userUnfollow((ParseUser) object, User.pseudo((ParseUser) object));
        }
    }

    private static void favoriteAddCompetition(Competition competition) {
        HashMap<String, Object> properties = new HashMap<>(2);
        properties.put(PROPERTY_NAME_COMPETITION_PARSE_ID, competition.getObjectId());
        // A null French name is sent as an empty string, so the property key is always present.
        // The helpers below follow the same rule.
        properties.put(PROPERTY_NAME_COMPETITION_NAME, competition.nameFR() != null ? competition.nameFR() : "");
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_FAVORITE_ADD_COMPETITION, properties);
    }

    private static void favoriteAddTeam(Team team) {
        HashMap<String, Object> properties = new HashMap<>(2);
        properties.put(PROPERTY_NAME_TEAM_PARSE_ID, team.getObjectId());
        properties.put(PROPERTY_NAME_TEAM_NAME, team.nameFR() != null ? team.nameFR() : "");
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_FAVORITE_ADD_TEAM, properties);
    }

    private static void favoriteAddTVPackage(TVPackage tvPackage) {
        HashMap<String, Object> properties = new HashMap<>(2);
        properties.put(PROPERTY_NAME_TV_PACKAGE_PARSE_ID, tvPackage.getObjectId());
        properties.put(PROPERTY_NAME_TV_PACKAGE_NAME, tvPackage.nameFR() != null ? tvPackage.nameFR() : "");
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_FAVORITE_ADD_TV_PACKAGE, properties);
    }

    private static void favoriteAddVenue(Venue venue) {
        HashMap<String, Object> properties = new HashMap<>(2);
        properties.put(PROPERTY_NAME_VENUE_PARSE_ID, venue.getObjectId());
        // Venues use name() rather than a French name field.
        properties.put(PROPERTY_NAME_VENUE_NAME, venue.name() != null ? venue.name() : "");
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_FAVORITE_ADD_VENUE, properties);
    }

    private static void favoriteRemoveCompetition(Competition competition) {
        HashMap<String, Object> properties = new HashMap<>(2);
        properties.put(PROPERTY_NAME_COMPETITION_PARSE_ID, competition.getObjectId());
        properties.put(PROPERTY_NAME_COMPETITION_NAME, competition.nameFR() != null ? competition.nameFR() : "");
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_FAVORITE_REMOVE_COMPETITION, properties);
    }

    private static void favoriteRemoveTeam(Team team) {
        HashMap<String, Object> properties = new HashMap<>(2);
        properties.put(PROPERTY_NAME_TEAM_PARSE_ID, team.getObjectId());
        properties.put(PROPERTY_NAME_TEAM_NAME, team.nameFR() != null ? team.nameFR() : "");
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_FAVORITE_REMOVE_TEAM, properties);
    }

    private static void favoriteRemoveTVPackage(TVPackage tvPackage) {
        HashMap<String, Object> properties = new HashMap<>(2);
        properties.put(PROPERTY_NAME_TV_PACKAGE_PARSE_ID, tvPackage.getObjectId());
        properties.put(PROPERTY_NAME_TV_PACKAGE_NAME, tvPackage.nameFR() != null ? tvPackage.nameFR() : "");
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_FAVORITE_REMOVE_TV_PACKAGE, properties);
    }

    private static void favoriteRemoveVenue(Venue venue) {
        HashMap<String, Object> properties = new HashMap<>(2);
        properties.put(PROPERTY_NAME_VENUE_PARSE_ID, venue.getObjectId());
        properties.put(PROPERTY_NAME_VENUE_NAME, venue.name() != null ? venue.name() : "");
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_FAVORITE_REMOVE_VENUE, properties);
    }

    /**
     * Records which suggestion was opened and where it sat in the list. For example, the third of
     * five suggestions gives count 5 and a position of whatever index the caller passes.
     */
    public static void eventSuggestionOpening(Event event, int eventSuggestionsCount, int eventSuggestionPosition) {

        HashMap<String, Object> properties = new HashMap<>(3);
        properties.put(PROPERTY_NAME_EVENT_SUGGESTIONS_COUNT, eventSuggestionsCount);
        properties.put(PROPERTY_NAME_EVENT_SUGGESTION_POSITION, eventSuggestionPosition);
        properties.put(PROPERTY_NAME_EVENT_PARSE_ID, event.getObjectId());
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_EVENT_SUGGESTION_OPENING, properties);
    }

    public static void eventActivityOpening(ParseActivity parseActivity) {

        HashMap<String, Object> properties = new HashMap<>(2);
        properties.put(PROPERTY_NAME_ACTIVITY_PARSE_ID, parseActivity.getObjectId());

        // Both the event and its object id are checked, so an activity whose event has no id yet
        // is reported like one with no event.
        if (parseActivity.event() != null && parseActivity.event().getObjectId() != null) {
            properties.put(PROPERTY_NAME_EVENT_PARSE_ID, parseActivity.event().getObjectId());
        } else {

            /* Fall back to an empty id when the activity has no event */
            properties.put(PROPERTY_NAME_EVENT_PARSE_ID, "");
        }
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_EVENT_ACTIVITY_OPENING, properties);
    }

    /**
     * Assumes the event has a match and a venue, and that the match has a competition and both
     * team objects; these are dereferenced without null checks. The TV channels are the only
     * optional parts.
     */
    public static void eventCreation(Event event) {

        String team1Name = event.match().team1NameFR();
        String team2Name = event.match().team2NameFR();

        String tvchannel1 = "";
        String tvchannel2 = "";

        String tvchannel1Id = "";
        String tvchannel2Id = "";

        // A missing channel object leaves both its name and id as "". The two arrays therefore
        // always have two entries, matched by position, with empty strings standing in for
        // channels that are not set.
        if (event.match().TVChannel1Object() != null) {

            // A channel object without a short name still sends its id, paired with an empty name.
            if (event.match().TVChannel1ShortName() != null) {
                tvchannel1 = event.match().TVChannel1ShortName();
            }

            tvchannel1Id = event.match().TVChannel1Object().getObjectId();
        }

        if (event.match().TVChannel2Object() != null) {

            if (event.match().TVChannel2ShortName() != null) {
                tvchannel2 = event.match().TVChannel2ShortName();
            }

            tvchannel2Id = event.match().TVChannel2Object().getObjectId();
        }

        String[] tvchannels = new String[]{tvchannel1, tvchannel2};
        String[] tvchannelIds = new String[]{tvchannel1Id, tvchannel2Id};

        // Initial capacity 12 holds the thirteen entries below after one resize; the capacity only
        // affects allocation.
        HashMap<String, Object> properties = new HashMap<>(12);
        properties.put(PROPERTY_NAME_EVENT_PARSE_ID, event.getObjectId());
        // An event is reported as public exactly when it has no host.
        properties.put(PROPERTY_NAME_EVENT_IS_PUBLIC, event.hasHost() ? false : true);
        // Joins the two team names, for example "Lyon" and "Nice" become "Lyon - Nice"; the two
        // names are also sent separately below.
        properties.put(PROPERTY_NAME_EVENT_MATCH, team1Name + " - " + team2Name);
        properties.put(PROPERTY_NAME_EVENT_TEAM1, team1Name);
        properties.put(PROPERTY_NAME_EVENT_TEAM2, team2Name);
        properties.put(PROPERTY_NAME_VENUE_NAME, event.venue().name() != null ? event.venue().name() : "");
        properties.put(PROPERTY_NAME_EVENT_COMPETITION, event.match().competitionNameFR());
        properties.put(PROPERTY_NAME_EVENT_TV_CHANNELS, tvchannels);
        properties.put(PROPERTY_NAME_TV_CHANNEL_PARSE_IDS, tvchannelIds);
        properties.put(PROPERTY_NAME_COMPETITION_PARSE_ID, event.match().competitionObject().getObjectId());
        properties.put(PROPERTY_NAME_MATCH_PARSE_ID, event.match().getObjectId());
        properties.put(PROPERTY_NAME_EVENT_TEAM1_PARSE_ID, event.match().team1Object().getObjectId());
        properties.put(PROPERTY_NAME_EVENT_TEAM2_PARSE_ID, event.match().team2Object().getObjectId());
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_EVENT_CREATION, properties);
    }

    public static void eventCancelation(Event event) {
        HashMap<String, Object> properties = new HashMap<>(2);
        properties.put(PROPERTY_NAME_EVENT_PARSE_ID, event.getObjectId());
        // True only with more than one participant: a list of size 1 gives false and size 2 gives
        // true.
        properties.put(PROPERTY_NAME_EVENT_HAS_PARTICIPANTS, event.participants().size() > 1);
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_EVENT_CANCELATION, properties);
    }

    public static void eventApplication(Event event) {
        HashMap<String, Object> properties = new HashMap<>(1);
        properties.put(PROPERTY_NAME_EVENT_PARSE_ID, event.getObjectId());
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_EVENT_APPLICATION, properties);
    }

    public static void eventApplicationAccept(Event event) {
        HashMap<String, Object> properties = new HashMap<>(1);
        properties.put(PROPERTY_NAME_EVENT_PARSE_ID, event.getObjectId());
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_EVENT_APPLICATION_ACCEPT, properties);
    }

    /**
     * Sends no event id, unlike accept.
     */
    public static void eventApplicationIgnore() {
        ourInstance.mMixpanelAPI.track(EVENT_NAME_EVENT_APPLICATION_IGNORE);
    }

    /**
     * Takes only the event id string, so the caller does not need a loaded Event object.
     */
    public static void eventInvite(String eventId) {
        HashMap<String, Object> properties = new HashMap<>(1);
        properties.put(PROPERTY_NAME_EVENT_PARSE_ID, eventId);
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_EVENT_INVITE, properties);
    }

    public static void eventInviteAccept(Event event) {
        HashMap<String, Object> properties = new HashMap<>(1);
        properties.put(PROPERTY_NAME_EVENT_PARSE_ID, event.getObjectId());
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_EVENT_INVITE_ACCEPT, properties);
    }

    public static void eventInviteRefuse(Event event) {
        HashMap<String, Object> properties = new HashMap<>(1);
        properties.put(PROPERTY_NAME_EVENT_PARSE_ID, event.getObjectId());
        ourInstance.mMixpanelAPI.trackMap(EVENT_NAME_EVENT_INVITE_REFUSE, properties);
    }

    /**
     * Sends the queued events and profile updates now, without waiting for the library's own
     * batching.
     */
    public static void flush() {
        ourInstance.mMixpanelAPI.flush();
    }
}
