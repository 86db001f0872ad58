/*
 * Parse model for a TV package, a named record holding a list of TVChannel objects. queryForTable
 * builds the list query. defaultIncludeKey can pull in the channels with their own label and
 * picture fields by delegating to TVChannel.defaultIncludeKey with a nested prefix.
 */
package com.cydetia.sfc.TVChannel;

import android.support.annotation.NonNull;
import android.view.View;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Parse.Config;
import com.cydetia.sfc.Utils.Tools.LBStringUtils;

import java.util.ArrayList;
import java.util.List;

@ParseClassName("TVPackage")
public class TVPackage extends LBParseObject {

    public String name(){ return localizedTextForKey("name");}
    public String nameFR(){ return frTextForKey("name");}

    public ParseFile logo(View view){
        if(Config.showLogo()) {
            return bestParseFile("mainPicture", view, false);
        } else {
            return null;
        }
    }

    /**
     * Never returns null: a missing tvchannels field yields a new empty list.
     */
    public List<TVChannel> tvchannels(){
        return getList("tvchannels") != null ? this.<TVChannel>getList("tvchannels") : new ArrayList<TVChannel>();
    }

    public static ParseQuery defaultIncludeKey(ParseQuery query, @NonNull String optionalPrefix, boolean includeTvchannels){
        query.include(optionalPrefix + "name_label");
        if (includeTvchannels) {
            query.include(optionalPrefix + "tvchannels");
            // With an empty prefix, this includes paths such as "tvchannels.name_label" and
            // "tvchannels.mainPicture_image".
            TVChannel.defaultIncludeKey(query, optionalPrefix + "tvchannels.");
        }
        return query;
    }

    public static ParseQuery<TVPackage> queryForTable(String filterCriteria, String search){
        ParseQuery<TVPackage> query = new ParseQuery<TVPackage>(TVPackage.class);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        TVPackage.defaultIncludeKey(query, "", true);
        // Favorite is the only filter value handled; unlike TVChannel there is no ExceptFavorite
        // case, so any other value leaves only the search term to narrow results.
        if (filterCriteria != null) {
            if (filterCriteria.equals("Favorite")) {
                query.whereContainedIn("objectId", User.favoriteIdForClass("TVPackage"));
            }
        }
        if (search != null) {
            query.whereContains("searchString", LBStringUtils.stringForSearch(search));
        }
        return query;
    }
}
