/*
 * Parse model for the "Match" class. Its getters mostly read denormalized copies of team,
 * competition and TV channel data kept on the match row, through the localized lookup in
 * LBParseObject, so lists can show a match without fetching the related objects. The static
 * methods build list queries: queryForTableWithObject filters by a related object's type, and
 * queryForTable filters by a criterion string and a search text, limits results by date and
 * narrows the fields returned. defaultIncludeKey adds pointer includes for either query.
 */
package com.cydetia.sfc.Match;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.view.View;

import com.parse.ParseClassName;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Competition.Competition;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.TVChannel.TVChannel;
import com.cydetia.sfc.TVChannel.TVPackage;
import com.cydetia.sfc.Team.Team;
import com.cydetia.sfc.User.User;
import com.cydetia.sfc.Utils.Tools.LBDateUtils;
import com.cydetia.sfc.Utils.Tools.LBStringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@ParseClassName("Match")
public class Match extends LBParseObject {

	/**
	 * Ordering test that returns true when this match sorts first: earlier startAt wins, and equal
	 * start times are broken by objectId string order. For example, with the same start, ids "a1"
	 * and "b2" give true.
	 */
	public Boolean compareWithMatch(Match match) {
		if (date().compareTo(match.date()) < 0)
			return true;
		if (date().compareTo(match.date()) > 0)
			return false;
		return getObjectId().compareTo(match.getObjectId()) < 0;
	}

    public String dayDescription(Context context) {
        return LBDateUtils.dayWithHourStyle(context, date());
    }

    public String dateDescription(Context context) {
        return LBDateUtils.dayStyle(context, date());
    }

    public String hourDescription() {
        return LBDateUtils.hourStyle(date());
    }

    public String description() {
        return bestValueForString("matchDescription");
    }

    /**
     * Missing names become empty strings, so a match with only team1 set gives "A vs  " with the
     * localized "vs". Every result ends with a trailing space.
     */
    public String teamNames() {
        String team1Name = "";
        if (team1Name() != null)
            team1Name = team1Name();

        String team2Name = "";
        if (team2Name() != null)
            team2Name = team2Name();

        if (team1Name != null && team2Name != null)
            return team1Name + " " + SFC.getAppContext().getString(R.string.common_vs) + " " + team2Name + " ";
        return "????";
    }

    /**
     * Relative span at hour granularity. For example, a start three hours ahead gives "in 3 hours"
     * in an English locale.
     */
    public String countDown() {
        return DateUtils.getRelativeTimeSpanString(date().getTime(), new Date().getTime(), DateUtils.HOUR_IN_MILLIS).toString();
    }

    /**
     * Every date-based description reads "startAt", so all of them depend on that field being
     * present.
     */
    public Date date() {
        return getDate("startAt");
    }

    public Competition competitionObject() {
        return (Competition) getParseObject("competition");
    }

    public String competitionName() {
        return bestValueForString("matchCompetitionName");
    }

    /**
     * The _fr_FR getters read that fixed key directly and return "" rather than null when it is
     * missing.
     */
    public String competitionNameFR() {
        if (getString("matchCompetitionName_fr_FR") != null)
            return getString("matchCompetitionName_fr_FR");
        return "";
    }

    /**
     * Short names fall back to the long name, which can itself be null.
     */
    public String competitionShortName() {
        if (bestValueForString("matchCompetitionShortName") != null)
            return bestValueForString("matchCompetitionShortName");
        return competitionName();
    }

    /**
     * The colour is stored as hex without a leading '#'; for example, "FF0000" becomes
     * parseColor("#FF0000"). An empty or unparsable value falls back to black, using
     * Context.getColor from API 23 and Resources.getColor before that.
     */
    public int competitionColor(Context context) {
        String colorString = getString("matchCompetitionBgColor");

        if (colorString != null && colorString.length() > 0) {
            try {
                return Color.parseColor("#" + colorString);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(android.R.color.black);
        }
        return context.getResources().getColor(android.R.color.black);
    }

    public ParseFile logo(View sender) {
        return bestParseFile("mainPicture", sender, false);
    }

    /**
     * Reads the localized "tagLine" field, whereas tagLine reads the denormalized "matchTagline".
     */
    public String tagLineObject() {
        return localizedTextForKey("tagLine");
    }

    public String tagLine() {
        return bestValueForString("matchTagline");
    }

    public TVChannel TVChannel1Object() {
        return (TVChannel) getParseObject("TVChannel1");
    }

    /**
     * The has() check makes an absent key return null, and the short-name getter then falls back
     * to this full name.
     */
    public String TVChannel1Name() {
        if (has("matchTvChannel1Name"))
            return getString("matchTvChannel1Name");
        return null;
    }

    public String TVChannel1ShortName() {
        if (has("matchTvChannel1ShortName"))
            return getString("matchTvChannel1ShortName");
        return TVChannel1Name();
    }

    public TVChannel TVChannel2Object() {
        return (TVChannel) getParseObject("TVChannel2");
    }

    public String TVChannel2Name() {
        if (has("matchTvChannel2Name"))
            return getString("matchTvChannel2Name");
        return null;
    }

    public String TVChannel2ShortName() {
        if (has("matchTvChannel2ShortName"))
            return getString("matchTvChannel2ShortName");
        return TVChannel2Name();
    }

    public Team team1Object() {
        return (Team) getParseObject("team1");
    }

    /**
     * The picture getters return null when the key is absent, rather than failing.
     */
    public ParseFile team1SmallPicture() {
        if (has("matchTeam1SmallPicture"))
            return getParseFile("matchTeam1SmallPicture");
        return null;
    }

    public ParseFile team1LargePicture() {
        if (has("matchTeam1LargePicture"))
            return getParseFile("matchTeam1LargePicture");
        return null;
    }

    public String team1Name() {
        return bestValueForString("matchTeam1LongName");
    }

    public String team1ShortName() {
        if (bestValueForString("matchTeam1ShortName") != null)
            return bestValueForString("matchTeam1ShortName");
        return team1Name();
    }

    public String team1NameFR() {
        if (getString("matchTeam1LongName_fr_FR") != null)
            return getString("matchTeam1LongName_fr_FR");
        return "";
    }

    public String team1ShortNameFR() {
        if (getString("matchTeam1ShortName_fr_FR") != null)
            return getString("matchTeam1ShortName_fr_FR");
        return "";
    }

    public Team team2Object() {
        return (Team) getParseObject("team2");
    }

    public ParseFile team2SmallPicture() {
        if (has("matchTeam2SmallPicture"))
            return getParseFile("matchTeam2SmallPicture");
        return null;
    }

    public ParseFile team2LargePicture() {
        if (has("matchTeam2LargePicture"))
            return getParseFile("matchTeam2LargePicture");
        return null;
    }

    public String team2Name() {
        return bestValueForString("matchTeam2LongName");
    }

    public String team2NameFR() {
        if (getString("matchTeam2LongName_fr_FR") != null)
            return getString("matchTeam2LongName_fr_FR");
        return "";
    }

    public String team2ShortNameFR() {
        if (getString("matchTeam2ShortName_fr_FR") != null)
            return getString("matchTeam2ShortName_fr_FR");
        return "";
    }

    public String team2ShortName() {
        if (bestValueForString("matchTeam2ShortName") != null)
            return bestValueForString("matchTeam2ShortName");
        return team2Name();
    }

    /**
     * Builds a query for matches linked to a Team (on either side), a TVChannel (either channel
     * slot) or a Competition. Any other object type leaves the query unfiltered. Unlike
     * queryForTable, it sets no date limit and no key selection.
     */
    public static ParseQuery<Match> queryForTableWithObject(ParseObject object) {
        ParseQuery<Match> query = new ParseQuery<Match>(Match.class);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        if (object instanceof Team) {
            ParseQuery<Match> query1 = new ParseQuery<>(Match.class).whereEqualTo("team1", object);
            ParseQuery<Match> query2 = new ParseQuery<>(Match.class).whereEqualTo("team2", object);
            List<ParseQuery<Match>> queries = new ArrayList<>();
            queries.add(query1);queries.add(query2);
            query = ParseQuery.or(queries);
        } else if (object instanceof TVChannel) {
            List<ParseQuery<Match>> queries = new ArrayList<>();
            queries.add(new ParseQuery<>(Match.class).whereEqualTo("TVChannel1", object));
            queries.add(new ParseQuery<>(Match.class).whereEqualTo("TVChannel2", object));
            query = ParseQuery.or(queries);
        }
        else if (object instanceof Competition) {
            query.whereEqualTo("competition", object);
        }
        // An OR query above replaced the first one, so its policy is set on the final query.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        query.orderByAscending("startAt");

        // All include flags are false, so this call adds no includes and pointer fields stay
        // unfetched.
        defaultIncludeKey(query, "", false, false, false);
        return query;
    }

    /**
     * The prefix lets a query rooted at another class include a match's pointers; for example,
     * "match." gives "match.team1". Each group of pointers is included only when its flag is set,
     * and the nested defaultIncludeKey calls then add that class's own includes under the longer
     * prefix.
     */
    public static ParseQuery defaultIncludeKey(ParseQuery query, @NonNull String prefix, boolean includeCompetition, boolean includeTVChannel, boolean includeTeam) {
        if (includeCompetition) {
            query.include(prefix + "competition");

            Competition.defaultIncludeKey(query, prefix + "competition.", false);
        }

        if (includeTVChannel) {
            query.include(prefix + "TVChannel1");
            query.include(prefix + "TVChannel2");

            TVChannel.defaultIncludeKey(query, prefix + "TVChannel1.");
            TVChannel.defaultIncludeKey(query, prefix + "TVChannel2.");
        }

        if (includeTeam) {
            query.include(prefix + "team1");
            query.include(prefix + "team2");

			Team.defaultIncludeKey(query, prefix + "team1.");
			Team.defaultIncludeKey(query, prefix + "team2.");
        }

        return query;
    }
	

	/**
	 * Projection used by queryForTable. Localized keys get the current locale suffix, so if
	 * selectedKeyForCurrentLocal returned "fr_FR", the key would be "matchTeam1LongName_fr_FR".
	 * Fields not listed here are not fetched.
	 */
	private static List<String> defaultSelectedKeys()
	{
		return Arrays.asList("startAt", "matchCompetitionBgColor", "matchCompetitionName_" + LBParseObject.selectedKeyForCurrentLocal(), "matchCompetitionShortName_" + LBParseObject.selectedKeyForCurrentLocal(),
                "matchTeam1SmallPicture", "matchTeam1ShortName_" + LBParseObject.selectedKeyForCurrentLocal(), "matchTeam1LongName_" + LBParseObject.selectedKeyForCurrentLocal(),
                "matchTeam2SmallPicture", "matchTeam2ShortName_" + LBParseObject.selectedKeyForCurrentLocal(), "matchTeam2LongName_" + LBParseObject.selectedKeyForCurrentLocal(),
                "matchTvChannel1Name", "matchTvChannel1ShortName", "matchTvChannel2Name", "matchTvChannel2ShortName",
				"matchTagline_" + LBParseObject.selectedKeyForCurrentLocal(), "mainPicture", "mainPicture_image",
				"matchDescription_" + LBParseObject.selectedKeyForCurrentLocal(),
				// pointers
				"team1", "team2");
	}

    /**
     * filterCriteria applies only when a user is logged in; an unknown value leaves the match set
     * unfiltered. searchCriteria is normalized and matched as a substring of "searchString". Every
     * result starts at or after dateLimitForDisplayingEvents and is sorted by start time.
     */
    static public ParseQuery<Match> queryForTable(String filterCriteria, String searchCriteria, ParseObject objectFilter) {
        ParseQuery<Match> query = new ParseQuery<Match>(Match.class);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);

        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null && filterCriteria != null) {
            if (filterCriteria.equals("Favorite")) {
                // A user without favorites gets an empty list, and an empty contained-in list
                // matches no rows.
                List<ParseObject> favoriteTeams = currentUser.getList("favoriteTeams");
				if (favoriteTeams == null)
					favoriteTeams = new ArrayList<>();

                ParseQuery<Match> query1 = new ParseQuery<>(Match.class).whereContainedIn("team1", favoriteTeams);
                ParseQuery<Match> query2 = new ParseQuery<>(Match.class).whereContainedIn("team2", favoriteTeams);
                List<ParseQuery<Match>> queries = new ArrayList<>();
                queries.add(query1);queries.add(query2);query = ParseQuery.or(queries);
            }
            else if (filterCriteria.equals("TVChannel")) {
                ParseQuery<Match> query1 = new ParseQuery<>(Match.class).whereEqualTo("TVChannel1", objectFilter);
                ParseQuery<Match> query2 = new ParseQuery<>(Match.class).whereEqualTo("TVChannel2", objectFilter);
                List<ParseQuery<Match>> queries = new ArrayList<>();
                queries.add(query1);queries.add(query2);query = ParseQuery.or(queries);
            }
            else if (filterCriteria.equals("TVPackage")) {
                // objectFilter must be a TVPackage here; any other type throws a
                // ClassCastException.
                List<TVChannel> tvChannels = ((TVPackage) objectFilter).tvchannels();
                if (tvChannels == null)
                    tvChannels = new ArrayList<>();

                ParseQuery<Match> query1 = new ParseQuery<>(Match.class).whereContainedIn("TVChannel1", tvChannels);
                ParseQuery<Match> query2 = new ParseQuery<>(Match.class).whereContainedIn("TVChannel2", tvChannels);
                List<ParseQuery<Match>> queries = new ArrayList<>();
                queries.add(query1);queries.add(query2);query = ParseQuery.or(queries);
            }
            else if (filterCriteria.equals("Competition")) {
                query.whereEqualTo("competition", objectFilter);
            }
            else if (filterCriteria.equals("Team")) {
                ParseQuery<Match> query1 = new ParseQuery<>(Match.class).whereEqualTo("team1", objectFilter);
                ParseQuery<Match> query2 = new ParseQuery<>(Match.class).whereEqualTo("team2", objectFilter);
                List<ParseQuery<Match>> queries = new ArrayList<>();
                queries.add(query1);queries.add(query2);query = ParseQuery.or(queries);
            }
			else if (filterCriteria.equals("Editorial")) {
				// Restricts the results to the ids found in objectFilter's "matchs" list.
				query.whereContainedIn("objectId", User.arrayIdForList(objectFilter.getList("matchs")));
			}
            // An OR query above replaced the first one, so its policy is set on the final query.
            query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        }

        if (searchCriteria != null)
            query.whereContains("searchString", LBStringUtils.stringForSearch(searchCriteria));

        query.orderByAscending("startAt");

		query.whereGreaterThanOrEqualTo("startAt", LBDateUtils.dateLimitForDisplayingEvents());

        defaultIncludeKey(query, "", false, false, false);
		// Applied last, to whichever query the filter branches produced.
		query.selectKeys(defaultSelectedKeys());
        return query;
    }
}
