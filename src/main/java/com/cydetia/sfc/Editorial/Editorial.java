/*
 * A Parse-backed editorial with its localized name, long description and link title, a raw link
 * URL, a main picture, and checks for attached matches and venues. queryForTable returns published
 * editorials not flagged off for the app, always from the network. defaultIncludeKey adds the
 * label and picture includes under an optional key prefix.
 */
package com.cydetia.sfc.Editorial;

import android.support.annotation.NonNull;
import android.view.View;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.cydetia.sfc.Generic.LBParseObject;

import java.util.List;

@ParseClassName("Editorial")
public class Editorial extends LBParseObject {

    public String name() {
        return localizedTextForKey("name");
    }

    public String synopsis() {
        return this.localizedLongTextForKey("longDescription");
    }

    public String linkTitle() {
        // The title is the localized text of the "url" key, while linkUrl reads the same key as a
        // plain string.
        return localizedTextForKey("url");
    }

    public String linkUrl() {
        return getString("url");
    }

    public ParseFile mainPicture(View toView) {
        return bestParseFile("mainPicture", toView, false);
    }

    public Boolean hasMatchs() {
        // True only when the list exists and holds at least one entry; hasVenues follows the same
        // rule.
        return this.getList("matchs") != null && this.getList("matchs").size() > 0;
    }

    public Boolean hasVenues() {
        return this.getList("venues") != null && this.getList("venues").size()>0;
    }

    public static ParseQuery<Editorial> queryForTable(String category, String search) {
        ParseQuery<Editorial> query = new ParseQuery<Editorial>(Editorial.class);
        // No cache fallback here, unlike the detail screen, which uses NETWORK_ELSE_CACHE.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ONLY);

        defaultIncludeKey(query, "");
        query.whereEqualTo("isPublished", true);
        // A not-equal test keeps editorials whose isApp is true or missing; only an explicit false
        // excludes one.
        query.whereNotEqualTo("isApp", false);

        return query;
    }

    /**
     * toKeyPath is a prefix ending in a dot, or "" for a top-level editorial query.
     */
    public static ParseQuery defaultIncludeKey(ParseQuery query, @NonNull String toKeyPath) {
        query.include(toKeyPath + "name_label");
        query.include(toKeyPath + "url_label");
        query.include(toKeyPath + "synopsis_label");
        query.include(toKeyPath + "mainPicture_image");
        return query;
    }
}
