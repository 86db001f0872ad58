/*
 * Parse model for a TV channel, with localized name accessors, logo lookup and the query used by
 * channel lists. queryForTable builds the list query and calls defaultIncludeKey so that the label
 * and picture pointers arrive with each channel. TVPackage reuses defaultIncludeKey with a path
 * prefix to fetch nested channels.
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

@ParseClassName("TVChannel")
public class TVChannel extends LBParseObject{

    public String name(){ return localizedTextForKey("name");}
    public String nameFR(){ return frTextForKey("name");}
    public String nameEN(){ return enTextForKey("name");}
    /**
     * Falls back to the full localized name when no short name is stored.
     */
    public String shortName(){ String shortName = localizedTextForKey("shortName"); if (shortName == null){shortName = name();} return shortName;}

    /**
     * Returns null whenever Config.showLogo() is false, and the view holders then clear the image.
     */
    public ParseFile logo(View view){
        if(Config.showLogo()) {
            return bestParseFile("mainPicture", view, false);
        } else {
            return null;
        }
    }

    /**
     * Unlike logo, ignores Config.showLogo() and passes true as the last bestParseFile argument.
     */
    public ParseFile blurLogo(View view){
            return bestParseFile("mainPicture", view, true);
    }

    public static ParseQuery<TVChannel> queryForTable(String filterCriteria, String search){
        ParseQuery<TVChannel> query = new ParseQuery<TVChannel>(TVChannel.class);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        TVChannel.defaultIncludeKey(query, "");
        // Favorite keeps only ids returned by User.favoriteIdForClass, and ExceptFavorite keeps
        // everything else. Null or any other value adds no filter.
        if (filterCriteria != null) {
            if (filterCriteria.equals("Favorite")) {
                query.whereContainedIn("objectId", User.favoriteIdForClass("TVChannel"));
            } else if (filterCriteria.equals("ExceptFavorite")) {
                query.whereNotContainedIn("objectId", User.favoriteIdForClass("TVChannel"));
            }
        }
        if (search != null) {
            query.whereContains("searchString", LBStringUtils.stringForSearch(search));
        }
        return query;
    }

    /**
     * The prefix lets a parent query include channel fields through a path; for example, the
     * prefix "tvchannels." includes "tvchannels.name_label".
     */
    public static ParseQuery defaultIncludeKey(ParseQuery query, @NonNull String optionalPrefix){
        query.include(optionalPrefix + "name_label");
        query.include(optionalPrefix + "shortName_label");
        query.include(optionalPrefix + "mainPicture_image");
        return query;
    }
}
