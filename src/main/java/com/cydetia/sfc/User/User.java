/*
 * Static helpers that read and change Parse user records: profile fields, ratings, favorites of
 * any class, followed users, and queries that list users. Favorites live on the user under keys
 * built by favoriteTagForClassName, and followed users use the same scheme with the class name
 * "_User". setFavorite changes the matching list and saves it in the background, while follow and
 * unfollow change only the current user in memory. queryForTable builds a user query from a search
 * text and a criterion, then trims the returned fields with defaultSelectKey or adds nested
 * pointers with defaultIncludeKey.
 */
package com.cydetia.sfc.User;

import android.content.Context;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.cydetia.sfc.Competition.Competition;
import com.cydetia.sfc.Event.Event;
import com.cydetia.sfc.OnBoarding.FriendsManager;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.TVChannel.TVPackage;
import com.cydetia.sfc.Team.Team;
import com.cydetia.sfc.Utils.Parse.LBParseObjectUtils;
import com.cydetia.sfc.Utils.Tools.LBLocationManager;
import com.cydetia.sfc.Utils.Tools.LBStringUtils;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;
import com.cydetia.sfc.Venue.Venue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Manage the application user
 */
public class User {

    public static String appVersion(ParseUser user)
    {
        // With no user, the fixed default string is returned instead of a stored value.
        return user != null ? user.getString("androidVersion") : "1.0.5";
    }

    public static String iOSAppVersion(ParseUser user)
    {
        return user != null ? user.getString("iosVersion") : "1.0.5";
    }

    /**
     * Only puts the value on the object; nothing here saves the user, so the caller must save for
     * the change to persist.
     */
    public static void updateAppVersion(ParseUser user, String version)
    {
        if(user != null) {
            user.put("androidVersion",version);
        }
    }

    private static String getProfilPictureFromFacebook(ParseUser user)
    {
        // Stays empty when there is no user or no "fbid"; getProfilePicture only calls this for
        // users that have "fbid".
        String url = "";
        if (user != null) {
            String fb_id = user.getString("fbid");
            if (fb_id != null) {
                url = "https://graph.facebook.com/" + fb_id + "/picture?type=large&return_ssl_resources=1";
            }
        }
        return url;
    }

    public static Boolean isFaceBookUser(ParseUser user)
    {
        // Checks only that the key exists, not that its value is non-empty.
        return user != null && user.has("fbid");
    }

    public static boolean isDefaultProfilePicture(String imageName)
    {
        // Matches the '@' both percent-encoded as "%40" and raw, so either form of the stored file
        // name counts as the default avatar; a null name would throw.
        return imageName.contains("avatar%403x.png") || imageName.contains("avatar@3x.png");
    }

    public static String getProfilePicture(ParseUser user)
    {
        String url = null;
        if(user != null) {
            ParseFile img = user.has("imgProfil") ? user.getParseFile("imgProfil") : null;
            // Only the file name after the last '/' is tested. A missing or default avatar falls
            // back to the Facebook picture for Facebook users. Anyone else keeps the stored file
            // URL, or null when there is none.
            if(img == null || isDefaultProfilePicture(img.getUrl().substring(img.getUrl().lastIndexOf('/') + 1))) {
                if (isFaceBookUser(user)) {
                    return getProfilPictureFromFacebook(user);
                }
            }
            if(img != null){
                url = img.getUrl();
            }
        }
        return url;
    }

    /**
     * A missing field reads as false, so such users are not treated as public venue owners.
     */
    public static boolean isPublicVenueOwner(ParseUser user){
        return user != null && user.getBoolean("isPublicVenueOwner");
    }

    ///---------------------------------------------------------------------------------------------
    /// region Super Ajout method
    ///---------------------------------------------------------------------------------------------

    public static String pseudo(ParseUser user)
    {
        // Missing user or field gives an empty string rather than null, so callers can display the
        // result directly.
        return user != null && user.has("additional") ?  user.getString("additional") : "";
    }

    public static String tagline(ParseUser user)
    {
        return user != null && user.has("userTagLine") ?  user.getString("userTagLine") : "";
    }

    /**
     * Measures from the position last held by LBLocationManager to the given point. Below 1 km it
     * shows truncated metres, otherwise truncated kilometres: 0.427 km gives "427m", 3.9 km gives
     * "3km".
     */
    public static String distance(Context context, ParseGeoPoint location)
    {
        ParseGeoPoint myLocation = new ParseGeoPoint(LBLocationManager.getInstance().getCurrentLatitude(), LBLocationManager.getInstance().getCurrentLongitude());

        return  myLocation.distanceInKilometersTo(location) < 1 ? (int)(myLocation.distanceInKilometersTo(location)*1000) + "m" : (int)(myLocation.distanceInKilometersTo(location)) + "km";
    }

    ///---------------------------------------------------------------------------------------------
    /// region Favorite method
    ///---------------------------------------------------------------------------------------------

    public  static String favoriteTagForClassName(String className)
    {
        // Builds the user field name for favorites of a class: "Team" gives "favoriteTeams", and
        // "_User" gives "favorite_Users", the same field used by follow, unfollow and friends.
        return "favorite" + className + "s";
    }

    public  static List<ParseObject> favoritesForClassName(ParseUser user, String className) {
        String tagForClassName = favoriteTagForClassName(className);

        // Never returns null; with no user or no stored list a fresh empty list is returned, which
        // is not attached to the user.
        return (user != null) && (user.getList(tagForClassName) != null) ? user.getList(tagForClassName) : new ArrayList<ParseObject>();
    }

    public static String favoriteTagForObject(ParseObject object)
    {
        return User.favoriteTagForClassName(object.getClassName());
    }

    public static Boolean isFavorite(ParseUser user, ParseObject object)
    {
        String tagForObject = User.favoriteTagForObject(object);

        // Compares by objectId, so a different ParseObject instance of the same record still
        // counts as a favorite.
        if ((user != null) && (user.getList(tagForObject)) != null)
        {
            List<ParseObject> objects = user.getList(tagForObject);
            for (ParseObject obj : objects) {
                if (object.getObjectId().equals(obj.getObjectId()))
                    return true;
            }
        }

        return false;
    }

    public static void setFavorite(ParseUser user, final ParseObject object, final Boolean isFavorite, final SaveCallback saveCallback)
    {
        if ((user != null) && (object != null)) {

            // Snapshot of the favorites before any change, put back on the user if the save fails
            // so the local object matches the server again.
            final String tagForObject = User.favoriteTagForObject(object);

            final ArrayList<ParseObject> copyFavoriteObjects = new ArrayList();
            copyFavoriteObjects.addAll(favoritesForClassName(user, object.getClassName()));

            if (isFavorite) {
                // Adding an object that is already a favorite changes nothing, but the user is
                // still saved below and the callback still runs.
                if (!User.isFavorite(user, object))
                {
                    List<ParseObject> currentFavorites = favoritesForClassName(user, object.getClassName());
                    currentFavorites.add(object);
                    user.put(tagForObject, currentFavorites);
                    MixpanelExtension.favoriteAdd(object);
                }
            } else {

                List<ParseObject> currentFavorites = favoritesForClassName(user, object.getClassName());
                // Removal happens even if the object was not a favorite; the save below still
                // runs.
                LBParseObjectUtils.removeObjectFromArray(currentFavorites, object);
                user.put(tagForObject, currentFavorites);

                MixpanelExtension.favoriteRemove(object);
            }

            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {

                    // For this one error, identified by its code and exact message, the save
                    // result is not trusted. The user is read back from the server instead, and
                    // success is reported only if the stored favorite state equals the requested
                    // one. The local rollback below is skipped in this path.
                    if (e != null && (e.getCode() == ParseException.OTHER_CAUSE) && e.getMessage().equals("java.lang.ClassCastException: org.json.JSONObject$1 cannot be cast to java.util.Map")) {

                        ParseQuery<ParseUser> query = ParseUser.getQuery();
                        // Re-reads the current user, which is assumed to be the same user that was
                        // passed in.
                        query.getInBackground(ParseUser.getCurrentUser().getObjectId(), new GetCallback<ParseUser>() {
                            @Override
                            public void done(ParseUser parseUser, ParseException e) {
                                if (saveCallback != null) {
                                    if ((e == null) && (User.isFavorite(parseUser, object) == isFavorite)) {
                                        MixpanelExtension.updateUserFavoriteTeams();
                                        saveCallback.done(null);
                                    }
                                    else {
                                        saveCallback.done(new ParseException(ParseException.OTHER_CAUSE, SFC.getAppContext().getString(R.string.common_error_message)));
                                    } }
                            }
                        });
                    }
                    else {
                        // Any other failure restores the pre-change list locally; success leaves
                        // the new list in place.
                        if (e != null) {
                            user.put(tagForObject, copyFavoriteObjects);
                        }

                        if (saveCallback != null) {
                            saveCallback.done(e);
                        }
                    }
                }
            });
        }
    }


    public static void follow(ParseUser friend)
    {
        ParseUser me = ParseUser.getCurrentUser();
        if ((me != null) && (friend != null)) {
            // addUnique keeps the list free of duplicates; the change stays local until the
            // current user is saved elsewhere.
            me.addUnique("favorite_Users", friend);

            MixpanelExtension.userFollow(friend);
        }
    }

    public static void unfollow(ParseUser friend, String username)
    {
        ParseUser me = ParseUser.getCurrentUser();
        if ((me != null) && (friend != null)) {
            ArrayList<ParseObject> temp = new ArrayList<ParseObject>();
            temp.add(friend);
            // removeAll takes a collection, so the single friend is wrapped in a one-element list.
            // Nothing is saved here.
            me.removeAll("favorite_Users", temp);

            MixpanelExtension.userUnfollow(friend, username);
        }
    }

    public static Boolean amIfollowing(ParseUser friend)
    {
        ParseUser me = ParseUser.getCurrentUser();
        if ((me != null) && (friend != null)) {
            List<ParseUser> followings = me.getList("favorite_Users");

            if (followings != null) {
                for (ParseUser friendTmp : followings) {
                    // Matches by objectId, so an unfetched pointer to the same user still counts.
                    if (friendTmp.getObjectId().equals(friend.getObjectId()))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the current user's favorites; an absent user or list gives an empty list.
     */
    public static ArrayList<String> favoriteIdForClass(String className) {
        ArrayList<String> favoriteIdfor = new ArrayList<>();

        ParseUser user = ParseUser.getCurrentUser();

        if (user != null) {
            String tagForClassName = User.favoriteTagForClassName(className);

            if ((user.getList(tagForClassName) != null)) {
                for (ParseObject pob : user.<ParseObject>getList(tagForClassName)) {
                    favoriteIdfor.add(pob.getObjectId());
                }
            }
        }

        return favoriteIdfor;
    }

    public static ArrayList<String> arrayIdForList(List<ParseObject> objects)
    {
        ArrayList<String> arrayId = new ArrayList<>();

        if (objects != null) {
            for (ParseObject pob : objects) {
                arrayId.add(pob.getObjectId());
            }
        }

        return arrayId;
    }

    /**
     * Same loop as arrayIdForList; it is needed because a List<ParseUser> cannot be passed where a
     * List<ParseObject> is expected.
     */
    public static ArrayList<String> arrayIdForUserList(List<ParseUser> objects)
    {
        ArrayList<String> arrayId = new ArrayList<>();

        if (objects != null) {
            for (ParseObject pob : objects) {
                arrayId.add(pob.getObjectId());
            }
        }

        return arrayId;
    }

    public static int nbHost(ParseUser user){
        return (user != null) ? user.getInt("nbHost") : 0;
    }

    public static int ratingsCount(ParseUser user){
        return (user != null) ? user.getInt("ratingsCount") : 0;
    }

    public static int ratingsSum(ParseUser user){
        return (user != null) ? user.getInt("ratingsSum") : 0;
    }

    public static int ratingsAverage(ParseUser user){
        // Integer division truncates: a sum of 17 over 4 ratings gives 4. With no ratings the
        // default 4 is returned.
        return ratingsCount(user) >0 ? ratingsSum(user)/ratingsCount(user) : 4;
    }

    public static List<ParseUser> friends(ParseUser user)
    {
        return (user != null && user.getList("favorite_Users") != null) ? user.getList("favorite_Users") : new ArrayList<ParseUser>();
    }

    public static List<String> friendsIds(ParseUser user)
    {
        // With a stored list, its pointers are turned into objectIds; otherwise an empty list.
        return (user != null) && (user.getList("favorite_Users") != null)  ? arrayIdForList(user.getList("favorite_Users")) : new ArrayList<String>();
    }

    ///---------------------------------------------------------------------------------------------
    /// region Query method
    ///---------------------------------------------------------------------------------------------

    public static ParseQuery<ParseUser> queryForTable(String criterion, String query, ParseObject objectToCompare) {
        ParseQuery<ParseUser> parseQuery = new ParseQuery<ParseUser>("_User");

        // Users without a non-empty "additional" value and public venue owners are never listed,
        // whatever the criterion.
        parseQuery.whereExists("additional");
        parseQuery.whereNotEqualTo("additional", "");
        parseQuery.whereNotEqualTo("isPublicVenueOwner", true);

        // Search
        if ((query != null && !query.isEmpty())) {
            // The text is normalised by LBStringUtils.stringForSearch before matching the stored
            // "searchString" field, and results are sorted by "additional"; without search text
            // the most recently updated users come first.
            parseQuery.whereContains("searchString", LBStringUtils.stringForSearch(query));
            parseQuery.orderByAscending("additional");
        }
        else {
            parseQuery.orderByDescending("updatedAt");
        }

        // Criteria that read ParseUser.getCurrentUser() need a logged-in user, or getObjectId
        // throws. An unknown or null criterion leaves only the base filters.
        if (criterion != null) {
            if (criterion.equals("Favorite")) {
                parseQuery.whereContainedIn("objectId", User.favoriteIdForClass("_User"));
                // Only the followed-users pointers are expanded; field selection is not narrowed
                // for this criterion.
                User.defaultIncludeKey(parseQuery, "", true, false, false, false, false);
            }
            else if (criterion.equals("ExceptMe")) {
                parseQuery.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
                User.defaultSelectKey(parseQuery);
            }
            else if (criterion.equals("Followers")) {
                ArrayList<ParseObject> containsAll = new ArrayList<ParseObject>();
                containsAll.add(objectToCompare);
                // Finds users whose "favorite_Users" list contains objectToCompare, that is, the
                // users following it.
                parseQuery.whereContainsAll(User.favoriteTagForClassName("_User"), containsAll);
                User.defaultSelectKey(parseQuery);
            }
            else if (criterion.equals("Followings")) {
                // Leaves out everyone the current user already follows and the user themself.
                parseQuery.whereNotContainedIn("objectId", User.friendsIds(ParseUser.getCurrentUser()));
                parseQuery.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
                User.defaultSelectKey(parseQuery);
            }
            else if (criterion.equals("Invite")) {

                // Without search text only followed users are offered; with text any matching user
                // can appear, minus the exclusions below.
                if ((query == null || query.isEmpty()))
                    parseQuery.whereContainedIn("objectId", User.favoriteIdForClass("_User"));


                ArrayList<String> minusFavorites = new ArrayList<String>();
                minusFavorites.add(ParseUser.getCurrentUser().getObjectId());

                // objectToCompare must be non-null and should carry these list fields; a missing
                // list adds nothing because arrayIdForList treats null as empty.
                minusFavorites.addAll(arrayIdForList(objectToCompare.getList("applicationUsers")));
                minusFavorites.addAll(arrayIdForList(objectToCompare.getList("invitedUsers")));
                minusFavorites.addAll(arrayIdForList(objectToCompare.getList("invitedUsersThatHaveDeclined")));
                minusFavorites.addAll(arrayIdForList(objectToCompare.getList("participants")));
                minusFavorites.addAll(arrayIdForList(objectToCompare.getList("applicationIgnoredUsers")));

                parseQuery.whereNotContainedIn("objectId", minusFavorites);
                User.defaultSelectKey(parseQuery);
            }
            else if (criterion.equals("Facebook")) {
                parseQuery.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
                // Limits results to users whose "fbid" is among the ids held by FriendsManager.
                parseQuery.whereContainedIn("fbid", FriendsManager.getInstance().friendsUsersIds);
                User.defaultSelectKey(parseQuery);
            }
            else if (criterion.equals("Participants")) {
                // objectToCompare must be an Event here, or the cast fails.
                Event event = (Event) objectToCompare;
                parseQuery.whereContainedIn("objectId", User.arrayIdForUserList(event.participants()));
                User.defaultSelectKey(parseQuery);
            }
            else if(criterion.equals("Fans")){
                ArrayList<ParseObject> containsAll = new ArrayList<ParseObject>();
                containsAll.add(objectToCompare);
                // Finds users whose "favoriteTeams" list contains the team passed as
                // objectToCompare, excluding the current user.
                parseQuery.whereContainsAll(User.favoriteTagForClassName("Team"), containsAll);
                parseQuery.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
                parseQuery.orderByDescending("createdAt");
                User.defaultSelectKey(parseQuery);
            }
        }

        return parseQuery;
    }

    // Default key
    private static void defaultSelectKey(ParseQuery query) {
        // Returns only the fields the display helpers read: "additional" for pseudo, "fbid" and
        // "imgProfil" for getProfilePicture, "userTagLine" for tagline and the two rating counters
        // for ratingsAverage.
        query.selectKeys(Arrays.asList("additional", "fbid", "imgProfil", "username", "userTagLine", "ratingsCount", "ratingsSum"));
    }

    /**
     * The prefix allows these includes to hang below a pointer path: with an empty prefix the team
     * include is "favoriteTeams", and Team.defaultIncludeKey then receives "favoriteTeams." to add
     * its own nested keys. The query is returned so calls can be chained.
     */
    public static ParseQuery defaultIncludeKey(ParseQuery query, String prefix, boolean user, boolean competition, boolean tvPackage, boolean team, boolean venue) {
        if (user) {
            query.include(prefix + "favorite_Users");
        }
        if (competition) {
            query.include(prefix + "favoriteCompetitions");
            Competition.defaultIncludeKey(query, prefix + "favoriteCompetitions.", false);
        }
        if (tvPackage) {
            query.include(prefix + "favoriteTVPackages");
            TVPackage.defaultIncludeKey(query, prefix + "favoriteTVPackages.", false);
        }
        if (team) {
            query.include(prefix + "favoriteTeams");
            Team.defaultIncludeKey(query, prefix + "favoriteTeams.");
        }
        if (venue) {
            query.include(prefix + "favoriteVenues");
            Venue.defaultIncludeKey(query, prefix + "favoriteVenues.", true);
        }

        return query;
    }
    ///---------------------------------------------------------------------------------------------
    /// endregion
    ///---------------------------------------------------------------------------------------------

}
