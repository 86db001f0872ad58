/*
 * Wraps the Parse "Team" record: its readers return the localized name and short name, the logo
 * and banner files, city, country and next match from the record's fields. The static
 * queryForTable builds the team list query. It relies on defaultIncludeKey, which TeamActivity
 * also calls, to fetch the name label and image pointers along with each team.
 */
package com.cydetia.sfc.Team;

import android.support.annotation.NonNull;
import android.view.View;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.Match.Match;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Parse.Config;
import com.cydetia.sfc.Utils.Tools.LBStringUtils;

@ParseClassName("Team")
public class Team extends LBParseObject {

    public String shortName()
    {
        // Falls back to the localized full name when no localized short name is found.
        String retour = localizedTextForKey("shortName");
        if (retour == null) {
            retour = name();
        }
        return retour;
    }

    public String name()
    {
        return localizedTextForKey("name");
    }

    public String nameFR() {
        return frTextForKey("name");
    }

    public ParseFile logo(View view)
    {
        return Config.showLogo() ?  bestParseFile("mainPicture",view,false) : copyrightLogo(view);
    }

    public ParseFile copyrightLogo(View view)
    {
        return  bestParseFile("mainCopyrightPicture",view,false);
    }

    public ParseFile blurLogo(View view)
    {
        return  bestParseFile("mainPicture",view,true);
    }

    public ParseFile squareBanner()
    {
        // The has() check skips reading an absent key; a missing or null banner falls back to the
        // default banner from the config.
        ParseFile retour = has("squareBanner") ? getParseFile("squareBanner") : null;
        if (retour == null) {
            retour = Config.getDefaultBannerFromConfig();
        }
        return retour;
    }

    public String city()
    {
        return getString("city");
    }

    public String country()
    {
        return getString("country");
    }

    public Match nextMatch()
    {
        return (Match)getParseObject("nextMatch");
    }

    public static ParseQuery<Team> queryForTable(String filterCriterium, String searchKeyword)
    {
        ParseQuery<Team> query = new ParseQuery<Team>(Team.class);
        // NETWORK_ELSE_CACHE queries the server first and uses the local cache only if the network
        // call fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        defaultIncludeKey(query, "");
        // "Favorite" keeps only the current user's favorite team ids and "ExceptFavorite" drops
        // them; null or any other value adds no id filter.
        if (filterCriterium != null && filterCriterium.equals("Favorite")) {
            query.whereContainedIn("objectId", User.favoriteIdForClass("Team"));
        }
        else if (filterCriterium != null && filterCriterium.equals("ExceptFavorite")) {
            query.whereNotContainedIn("objectId", User.favoriteIdForClass("Team"));
        }

        if (searchKeyword != null) {
            // The keyword is normalized by stringForSearch and matched as a substring of the
            // stored searchString field.
            query.whereContains("searchString", LBStringUtils.stringForSearch(searchKeyword));
        }
        return query;
    }

    /**
     * The prefix lets the same keys be included through a pointer: with prefix "x." the first
     * include becomes "x.name_label". Pass "" for a query on Team itself.
     */
    public static ParseQuery defaultIncludeKey(ParseQuery query, @NonNull String prefix)
    {
        query.include(prefix + "name_label");
        query.include(prefix + "shortName_label");

        query.include(prefix + "mainPicture_image");
        query.include(prefix + "mainCopyrightPicture_image");
        return query;
    }
}
