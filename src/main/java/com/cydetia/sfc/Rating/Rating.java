/*
 * Models a rating one user gives another, reading its score, comment and creation date. It also
 * builds the query that lists the ratings a user received, with both linked users included in the
 * results.
 */
package com.cydetia.sfc.Rating;

import android.content.Context;
import android.support.annotation.NonNull;

import com.parse.ParseClassName;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Tools.LBDateUtils;

@ParseClassName("Rating")
public class Rating extends LBParseObject {

    public ParseUser fromUser () {
        return getParseUser("fromUser");
    }

    public ParseUser toUser () {
        return getParseUser("toUser");
    }

    public float rating () {
        // The stored score may come back as a Double or an Integer, so both are narrowed to float.
        // Any other type, or a missing value, yields 0; for example a stored 4 gives 4.0f.
        return get("rating") instanceof Double ? ((Double) get("rating")).floatValue() : get("rating") instanceof Integer ? ((Integer) get("rating")).floatValue() : 0;
    }

    public String comment () {
        return getString("comment");
    }

    public String date (Context context) {
        return LBDateUtils.dayStyle(context, getCreatedAt());
    }

    public static ParseQuery<Rating> queryForTable(String filterCriteria, String search, ParseUser user) {
        ParseQuery<Rating> query = new ParseQuery<>(Rating.class);
        Rating.defaultIncludeKey(query, "", true);
        query.whereEqualTo("toUser", user);

        return query;
    }

    /**
     * The prefix nests the includes under a pointer path: prefix "rating." gives "rating.fromUser"
     * and "rating.toUser.". With includeRelation false the query is returned unchanged.
     */
    public static ParseQuery defaultIncludeKey (ParseQuery query, @NonNull String prefix, boolean includeRelation) {
        if (includeRelation) {
            query.include(prefix + "fromUser");
            query.include(prefix + "toUser");
            User.defaultIncludeKey(query, prefix + "fromUser.", false, false, false, false, false);
            User.defaultIncludeKey(query, prefix + "toUser.", false, false, false, false, false);
        }

        return query;
    }
}
