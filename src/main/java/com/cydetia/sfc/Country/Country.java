/*
 * A Parse-backed country record that exposes its localized name, its logo file and its linked
 * national teams and competitions, plus static helpers that build country queries.
 * defaultIncludeKey adds include paths under a caller-supplied prefix, so the same includes work
 * for a top-level query or for a country nested inside another object. queryForTable builds a list
 * query with only the name label included, optionally filtered by a search term.
 */
package com.cydetia.sfc.Country;

import android.view.View;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.cydetia.sfc.Competition.Competition;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.Team.Team;
import com.cydetia.sfc.Utils.Tools.LBStringUtils;

import java.util.ArrayList;
import java.util.List;

@ParseClassName("Country")
public class Country extends LBParseObject<Country> {
    // region Setters & Getters

    public String name() {
        return this.localizedTextForKey("name");
    }
    /**
     * The file is chosen from "mainPicture" by bestParseFile, which receives the target view.
     */
    public ParseFile logo(View onViewPath) {
        return bestParseFile("mainPicture", onViewPath, false);
    }
    public List<Team> nationalTeams() {
        // Returns an empty list instead of null when the field is absent, so callers can iterate
        // without checking.
        return this.getList("nationalTeams") != null ? this.<Team>getList("nationalTeams") : new ArrayList<>();
    }

    /**
     * Same empty-list fallback as nationalTeams, so the result is never null.
     */
    public List<Competition> competitions() {
        return this.getList("competitions") != null ? this.<Competition>getList("competitions") : new ArrayList<>();
    }
    public List<Competition> allCompetitions() {
        return this.getList("allCompetitions") != null ? this.<Competition>getList("allCompetitions") : new ArrayList<>();
    }

    /**
     * Parse's getBoolean yields false when the field is absent, so a country without the flag
     * counts as a real one.
     */
    public Boolean isFakeCountry() {
        return this.getBoolean("isFakeCountry");
    }


    // endregion

    // region Static methods

    /**
     * Adds the include keys for the label and, optionally, the national teams and competitions.
     * @return Query with include key added inside
     */
    public static ParseQuery defaultIncludeKey(ParseQuery query, String keyPath, boolean withTeamNational, boolean withCompetition) {
        // A non-empty keyPath must end with a dot, e.g. "country." turns this into
        // "country.name_label"; the empty prefix includes "name_label" on the queried object
        // itself.
        query.include(keyPath + "name_label");
        if(withTeamNational) {
            query.include(keyPath + "nationalTeams");
            // Team includes are nested under the teams path, e.g. keyPath "" passes
            // "nationalTeams." so Team's keys become "nationalTeams.<key>".
            Team.defaultIncludeKey(query, keyPath + "nationalTeams.");
        }
        if(withCompetition) {
            query.include(keyPath + "competitions");
            query.include(keyPath + "allCompetitions");
            // Both competition lists get the same nested includes, each under its own path prefix.
            Competition.defaultIncludeKey(query, keyPath + "competitions.", false);
            Competition.defaultIncludeKey(query, keyPath + "allCompetitions.", false);
        }
        return query;
    }

    public static ParseQuery<Country> queryForTable(String category, String search) {
        ParseQuery<Country> query = new ParseQuery<>(Country.class);
        // Tries the network first and falls back to the local cache only if that request fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        defaultIncludeKey(query, "", false, false);
        // A null search returns every country; otherwise the term goes through
        // LBStringUtils.stringForSearch and must appear as a substring of the stored
        // "searchString" field.
        if(search != null){
            query.whereContains("searchString", LBStringUtils.stringForSearch(search));
        }
        return query;
    }

    // endregion
}
