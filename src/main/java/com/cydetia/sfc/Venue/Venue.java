/*
 * Maps the Parse class "Venue" to typed getters that read fields by key, and builds the queries
 * that list venues. queryForTable adds filters for the grouping criterion, the user position and
 * the search text, and always restricts results to public venues that are not hosted by a personal
 * user. It then adds pointer includes through defaultIncludeKey and limits the fetched fields to
 * defaultSelectedKey, so the getters only find data for keys in that list. sendMessageToVenueOwner
 * looks up the owning user in the background, then either opens a chat with that user or shows an
 * error and logs the failed attempt.
 */
package com.cydetia.sfc.Venue;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Chat.Chat;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Parse.Config;
import com.cydetia.sfc.Utils.Tools.LBStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Binds this subclass to the server class named "Venue", so queries on Venue.class give back Venue
 * instances.
 */
@ParseClassName("Venue")
public class Venue extends LBParseObject {
    public String name() {
        return getString("name");
    }
    public String address() {
        return getString("address");
    }

    public String publicAddress() { return getString("publicAddress"); }
    public String postalCodeAddress() { return getString("postalCodeAddress");}
    public String streetAddress() { return getString("streetAddress"); }
    public String streetNumberAddress() { return getString("streetNumberAddress"); }
    public String localityAddress() { return getString("localityAddress"); }

    public ParseFile mainPicture(View parentView) {
        return bestParseFile("mainPicture", parentView, false);
    }
    public String email1() {
        return getString("contactEmail1");
    }
    public String email2() {
        return getString("contactEmail2");
    }
    public String website() {
        return getString("venueURL");
    }
    public String facebook() {
        return getString("facebookAccount");
    }
    public String twitter() {
        return getString("twitterAccount");
    }
    public String instagram() {
        return getString("instagramAccount");
    }
    public int capacity() {
        return getInt("capacity");
    }
    public Boolean hasWifi() {
        return getBoolean("hasWifi");
    }
    public Boolean isHandicapAccessible() {
        return getBoolean("isHandicapAccessible");
    }
    public List<ParseFile> secondaryPictures() {
        return getList("secondaryPicture");
    }
    public Boolean isHosted() {
        return getBoolean("hostedByPersonnalUser");
    }
    public Boolean isPublic() {
        return getBoolean("isPublic");
    }
    /**
     * The rating is stored as a string: "3.5" gives 3.5, a missing value gives 4.0, and a
     * non-numeric string makes Double.valueOf throw NumberFormatException.
     */
    public double avgRating() {
        String rating = getString("rating");
        return rating != null ? Double.valueOf(rating) : 4.0;
    }
    public int ratingCount() {
        return 0;
    }
    public ParseGeoPoint position() {
        return getParseGeoPoint("geoLoc");
    }
    public String phone() {
        return getString("phone");
    }
    public Boolean hostedByPersonnalUser() {
        return getBoolean("hostedByPersonnalUser");
    }
    /**
     * The venueType pointer is cast to VenueType; null is returned when the venue has no type set.
     */
    public String typeName() {
        VenueType type = (VenueType) getParseObject("venueType");
        return type != null ? type.name() : null;
    }
    public String tagLine() { return localizedTextForKey("tagLine"); }

    /**
     * Main picture first, then the secondary pictures in stored order; the result is empty when
     * neither exists, and mainPicture is evaluated twice.
     */
    public ArrayList<ParseFile> files(View parentView) {
        ArrayList<ParseFile> result =  new ArrayList<>();
        if(mainPicture(parentView) != null) {
            result.add(mainPicture(parentView));
        }
        if(secondaryPictures() != null) {
            result.addAll(secondaryPictures());
        }

        return result;
    }

    public String openingHours() {
       return localizedTextForKey("openingHours");
    }

    public void sendMessageToVenueOwner(final Context context, final AppCompatActivity activity) {
        // Indeterminate and not cancelable, so the user waits until the callback dismisses it
        // first thing, whatever the outcome.
        final ProgressDialog pd = ProgressDialog.show(context, null, context.getString(R.string.common_loading), true, false);

        ParseQuery<ParseUser> ownerQuery = ParseQuery.getQuery(ParseUser.class);
        // An owner is a user whose ownedVenue pointer equals this venue; if several match, only
        // the first in the results is used.
        ownerQuery.whereEqualTo("ownedVenue", this);
        ownerQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                pd.dismiss();
                if (e != null) {
                    // Text from the remote config replaces the string resource when present; a
                    // query error shows the same message as the no-owner case.
                    if (Config.getTextFromConfig("CantJoinBarText") == null) {
                        SFC.showError(context, context.getString(R.string.venue_detail_no_owner_yet));
                    } else {
                        SFC.showError(context, Config.getTextFromConfig("CantJoinBarText"));
                    }
                } else if(objects != null && objects.size() != 0) {
                    Chat.startChatActivityBetween(activity, false, ParseUser.getCurrentUser(), objects.get(0));
                } else {
                    // No owner found: a LogVenue entry records the user and the venue, and
                    // saveEventually queues the save when the device is offline.
                    ParseObject cantChat = ParseObject.create("LogVenue");
                    cantChat.put("user", ParseUser.getCurrentUser());
                    cantChat.put("venue", Venue.this);
                    cantChat.put("description", "This user want to contact this bar but it's not available");
                    cantChat.saveEventually();

                    if (Config.getTextFromConfig("CantJoinBarText") == null) {
                        SFC.showError(context, context.getString(R.string.venue_detail_no_owner_yet));
                    } else {
                        SFC.showError(context, Config.getTextFromConfig("CantJoinBarText"));
                    }
                }
            }
        });

    }

    public Location location() {
        Location result = null;

        ParseGeoPoint geoLoc = getParseGeoPoint("geoLoc");
        if(geoLoc != null) {
            // The provider name is set to the Parse class name, and only latitude and longitude
            // are filled; the result is null when geoLoc is missing.
            result = new Location(getClassName());
            result.setLatitude(geoLoc.getLatitude());
            result.setLongitude(geoLoc.getLongitude());
        }
        return result;
    }

    public static ParseQuery<Venue> queryForTable(String regroupmentCriteria, String searchContent, float userLatitude, float userLongitude, ParseObject editorial) {
        ParseQuery<Venue> venueQuery = new ParseQuery<Venue>(Venue.class);
        // Tries the network first and falls back to cached results when the request fails.
        venueQuery.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        venueQuery.whereNotEqualTo("hostedByPersonnalUser", true);

        // A null criterion or one not listed below adds no filter beyond the base ones.
        if(regroupmentCriteria != null) {
            if (regroupmentCriteria.equals("Favorite")) {
                venueQuery.whereContainedIn("objectId", User.favoriteIdForClass("Venue"));
                venueQuery.whereNotEqualTo("hostedByPersonnalUser", true);
            } else if (regroupmentCriteria.equals("ExceptPersonnalVenues")) {
                venueQuery.whereNotEqualTo("hostedByPersonnalUser", true);
            } else if (regroupmentCriteria.equals("ExceptFavorite")) {
                venueQuery.whereNotContainedIn("objectId", User.favoriteIdForClass("Venue"));
            } else if (regroupmentCriteria.equals("Editorial")) {
                // The Editorial criterion needs a non-null editorial, whose "venues" list is
                // turned into object ids.
                venueQuery.whereContainedIn("objectId", User.arrayIdForList(editorial.getList("venues")));
            }
        }

        // Both coordinates must be non-zero: the two-argument overload passes 0,0 and so gets no
        // distance ordering, and a user exactly on the equator is treated the same way.
        if(userLongitude != 0.0f && userLatitude != 0.0f) {
            ParseGeoPoint position = new ParseGeoPoint(userLatitude, userLongitude);
            venueQuery.whereNear("geoLoc", position);
        }

        if(searchContent != null) {
            // The search text is normalized by stringForSearch and matched as a substring of the
            // stored searchString field.
            venueQuery.whereContains("searchString", LBStringUtils.stringForSearch(searchContent));
        }

        venueQuery.whereEqualTo("isPublic", true);
        defaultIncludeKey(venueQuery, "", true);
        // Only the listed keys are fetched, so a getter for a new field also needs its key added
        // to defaultSelectedKey.
        venueQuery.selectKeys(defaultSelectedKey());

        return venueQuery;
    }

    public static ParseQuery<Venue> queryForTable(String regroupmentCriteria, String searchContent, ParseObject editorial) {
       // Passes 0,0 as the position, so the near filter in the full overload is skipped.
       return queryForTable(regroupmentCriteria, searchContent, 0.0f, 0.0f, editorial);
    }

    /**
     * A new list is built on each call; the last three keys append the current locale suffix, so
     * only that language's label sub-fields are fetched.
     */
    private static List<String> defaultSelectedKey() {
        return Arrays.asList("venueURL",
                "mainPicture_image",
                "tagLine_label",
                "mainPicture",
                "contactName1",
                "facebookAccount",
                "contactName2",
                "streetNumberAddress",
                "venueType",
                "secondaryPicture",
                "publicAddress",
                "name",
                "openingHours_label",
                "phone",
                "ratingSum",
                "hasWifi",
                "geoLoc",
                "state",
                "localityAddress",
                "hostedByPersonnalUser",
                "streetAddress",
                "ratingCount",
                "isPublic",
                "owner",
                "address",
                "contactEmail1",
                "contactEmail2",
                "isHandicapAccessible",
                "twitterAccount",
                "capacity",
                "instagramAccount",
                "postalCodeAddress",
                "rating",
                "countryAddress",
                "venueType.name_label",
                "nbOfScreens",
                "venueType.name_label." + selectedKeyForCurrentLocal(),
                "tagLine_label." + selectedKeyForCurrentLocal(),
                "openingHours_label." + selectedKeyForCurrentLocal());
    }

    /**
     * The prefix reaches these keys through a pointer, for example "venue." gives
     * "venue.venueType"; pass "" for a query on Venue itself. The same query is returned for
     * chaining.
     */
    public static ParseQuery defaultIncludeKey(ParseQuery queryVenue, @NonNull String prefix, boolean inclVenueType) {
        queryVenue.include(prefix + "venueType");
        queryVenue.include(prefix + "tagLine_label");
        queryVenue.include(prefix + "mainPicture_image");
        queryVenue.include(prefix + "openingHours_label");

        // Also adds VenueType's own includes under the "venueType." prefix, so nested fields of
        // the type are fetched too.
        if(inclVenueType) {
            queryVenue.include(prefix + "venueType");
            VenueType.defaultIncludeKey(queryVenue, prefix + "venueType.");
        }

        return queryVenue;
    }
}
