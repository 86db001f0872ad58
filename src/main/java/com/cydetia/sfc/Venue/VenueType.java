/*
 * Parse venue category whose name is read as localized text, plus a query helper for loading that
 * label.
 */
package com.cydetia.sfc.Venue;

import android.support.annotation.NonNull;

import com.parse.ParseClassName;
import com.parse.ParseQuery;
import com.cydetia.sfc.Generic.LBParseObject;

@ParseClassName("VenueType")
public class VenueType extends LBParseObject {
    public String name() {
        return localizedTextForKey("name");
    }

    /**
     * The prefix is placed directly before "name_label", so it must already end with whatever
     * separator the nested path needs.
     */
    public static ParseQuery defaultIncludeKey(ParseQuery query, @NonNull String keyPrefix) {
        query.include(keyPrefix + "name_label");
        return query;
    }
}
