/*
 * Drives the home screen and the match lists behind it against the backend's sample data, with a
 * new user created and signed in before each case. Cases cover the tab pager, the badges, the
 * floating button and the back key, a pushed alert and the chat-unread broadcast, and opening on a
 * requested tab. Further cases cover the upcoming list with its day headers, the favourites tab,
 * search, the match screen's host button, and the team, competition and TV package screens, whose
 * lists must hold only their own matches. The lists load asynchronously, so each check first waits
 * for a row or view to appear.
 */
package com.cydetia.sfc.Match;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.cydetia.sfc.Backend;
import com.cydetia.sfc.Competition.CompetitionActivity;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.Host.HostActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Search.SearchActivity;
import com.cydetia.sfc.TVChannel.TVPackageActivity;
import com.cydetia.sfc.Team.TeamActivity;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeAndMatchesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by signIn() before each case. Later cases use its objectId to update this user over
     * REST.
     */
    private JSONObject fan;

    @Before
    public void signIn() throws Exception {
        fan = Backend.newUser("Fan");
        Backend.signIn(fan);
    }

    @Test
    public void homeTabsBadgesFabAndBack() throws Exception {
        // The stored count of 2 is what the first tab's badge must show.
        app.getSharedPreferences("SFC", Context.MODE_PRIVATE).edit().putInt("lastNotificationsCount", 2).commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.view_pager);
        TabLayout tabs = (TabLayout) home.findViewById(R.id.main_tab_layout);
        // With no tab requested, Home opens on index 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2", ((TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.badge)).getText().toString());
        tabs.getTabAt(2).select();
        assertEquals(2, pager.getCurrentItem());

        home.findViewById(R.id.fab).performClick();
        assertEquals(HostActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The first back press only shows the quit warning as a toast, and the activity keeps
        // running.
        home.onBackPressed();
        assertEquals(app.getString(R.string.android_again_to_quit), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
    }

    @Test
    public void unreadBadgeFollowsTheChatBroadcastAndAPushedAlertShows() throws Exception {
        app.getSharedPreferences("SFC", Context.MODE_PRIVATE).edit().putInt("lastUnreadMessageCount", 5).commit();
        // Title and message extras make Home show an alert as a pushed one would. The [b] tags are
        // removed, so the alert's message is "Kick-off soon".
        Intent pushed = new Intent(app, HomeActivity.class).putExtra("title", "SFC").putExtra("message", "[b]Kick-off[/b] soon");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, pushed).setup().get();
        Intent alert = shadowOf(home).getNextStartedActivity();
        assertEquals(com.cydetia.sfc.Utils.Activity.AlertDialogActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("Kick-off soon", alert.getStringExtra("message"));

        // The fourth tab's badge starts from the stored count of 5.
        TextView meBadge = (TextView) ((TabLayout) home.findViewById(R.id.main_tab_layout)).getTabAt(3).getCustomView().findViewById(R.id.badge);
        // The chat broadcast must hide the badge and reset the stored count to 0. Reading with a
        // default of -1 proves the key was written and not just absent.
        android.support.v4.content.LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("LBChatMessage"));
        Backend.await(() -> meBadge.getVisibility() == View.GONE);
        assertEquals(0, app.getSharedPreferences("SFC", Context.MODE_PRIVATE).getInt("lastUnreadMessageCount", -1));
    }

    @Test
    public void homeOpensOnTheAskedTab() {
        // CurrentTabIndex 0 overrides the default start on index 1.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("CurrentTabIndex", 0)).setup().get();
        assertEquals(0, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void upcomingMatchesUnderDayHeaders() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Backend.await(() -> Backend.row(Backend.screen(home), "PSG") != null);
        // the first day header is the live match's day (it began an hour before the sample was made: yesterday just after midnight)
        java.util.Calendar start = java.util.Calendar.getInstance();
        // Taking an hour off the current time picks today or yesterday. For example, at 00:30 the
        // match started on the previous day, so the header must start with the yesterday word.
        start.add(java.util.Calendar.HOUR_OF_DAY, -1);
        String day = app.getString(start.get(java.util.Calendar.DAY_OF_YEAR) == java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_YEAR) ? R.string.common_dates_today : R.string.common_dates_yesterday);
        View header = Backend.shown(Backend.screen(home), R.id.title);
        // Only the first letter, upper-cased, is compared, since the header must start with the
        // capitalised day word.
        assertTrue(((TextView) header).getText().toString().startsWith(day.substring(0, 1).toUpperCase()));
        assertNotNull(Backend.shown(Backend.screen(home), R.id.team1Title));
    }

    @Test
    public void favouriteMatchesFollowTheFavouriteTeams() throws Exception {
        // The user's favourites are set to one team over REST, then fetched, so the local current
        // user carries the new list when Home loads.
        String liverpool = Backend.first("Team", new JSONObject().put("name", "Liverpool"));
        Backend.rest("PUT", "/users/" + fan.getString("objectId"), new JSONObject().put("favoriteTeams", new JSONArray().put(Backend.pointer("Team", liverpool))));
        ParseUser.getCurrentUser().fetch();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Backend.await(() -> Backend.row(Backend.screen(home), "PSG") != null);
        TabLayout tabs = (TabLayout) Backend.shown(Backend.screen(home), R.id.tab_layout);
        // Index 1 of the inner tabs is the favourites list. A match of the favourite team must
        // appear, and a match without it must not.
        tabs.getTabAt(1).select();
        Backend.await(Backend.screen(home), () -> Backend.row(Backend.screen(home), "Liverpool") != null);
        assertNull(Backend.row(Backend.screen(home), "OM"));
    }

    @Test
    public void searchFiltersMatchesAndOpensOne() throws Exception {
        Intent intent = new Intent(app, SearchActivity.class).putExtra("parseObjectToSearch", "match").putExtra("goNext", true);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // the first rows come before the user types, as on a device
        Backend.await(() -> Backend.text(Backend.screen(search), "OL"));
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("liverpool", false);
        // setQuery with submit false filters as typing does. The wait needs the matching row to
        // appear and a non-matching row that showed before typing to disappear.
        Backend.await(() -> Backend.row(Backend.screen(search), "Liverpool") != null && Backend.row(Backend.screen(search), "OL") == null);
        Backend.row(Backend.screen(search), "Liverpool").performClick();
        assertEquals(MatchActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void matchScreenShowsItsMatchAndHostsIt() throws Exception {
        String match = Backend.first("Match", new JSONObject().put("matchTeam1ShortName_en_US", "Arsenal"));
        MatchActivity screen = Robolectric.buildActivity(MatchActivity.class, new Intent(app, MatchActivity.class).putExtra("objectId", match)).setup().get();
        // The screen loads the match from its objectId. The wait ends once team1Title shows the
        // first team's short name.
        Backend.await(() -> Backend.shown(Backend.screen(screen), R.id.team1Title) != null && "Arsenal".contentEquals(((TextView) Backend.shown(Backend.screen(screen), R.id.team1Title)).getText()));
        // The floating button passes the same match objectId on to HostActivity.
        screen.findViewById(R.id.fab).performClick();
        Intent host = shadowOf(screen).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), host.getComponent().getClassName());
        assertEquals(match, host.getStringExtra("objectId"));
    }

    @Test
    public void teamCompetitionAndPackageScreensListTheirMatchesAndFollow() throws Exception {
        // The team screen must list only that team's matches. Its add-favourite menu item must
        // then leave exactly one favourite team on the user.
        String psg = Backend.first("Team", new JSONObject().put("name", "Paris Saint-Germain"));
        TeamActivity team = Robolectric.buildActivity(TeamActivity.class, new Intent(app, TeamActivity.class).putExtra("objectId", psg)).setup().get();
        Backend.await(() -> Backend.row(Backend.screen(team), "OM") != null);
        assertNull(Backend.row(Backend.screen(team), "Arsenal"));
        shadowOf(team).clickMenuItem(R.id.action_add_fav);
        Backend.await(() -> Backend.length("_User", ParseUser.getCurrentUser().getObjectId(), "favoriteTeams") == 1);

        // The competition screen must likewise hold a match of its own competition and omit one
        // from another.
        String premierLeague = Backend.first("Competition", new JSONObject().put("name", "Premier League"));
        CompetitionActivity competition = Robolectric.buildActivity(CompetitionActivity.class, new Intent(app, CompetitionActivity.class).putExtra("objectId", premierLeague)).setup().get();
        Backend.await(() -> Backend.row(Backend.screen(competition), "Arsenal") != null);
        assertNull(Backend.row(Backend.screen(competition), "PSG"));

        // RMC Sport shows its channel as the first or the second channel of a match
        String rmc = Backend.first("TVPackage", new JSONObject().put("name", "RMC Sport"));
        // The package screen must show a match that lists the package's channel and omit one that
        // does not.
        TVPackageActivity tvPackage = Robolectric.buildActivity(TVPackageActivity.class, new Intent(app, TVPackageActivity.class).putExtra("objectId", rmc)).setup().get();
        Backend.await(() -> Backend.row(Backend.screen(tvPackage), "Liverpool") != null);
        assertNull(Backend.row(Backend.screen(tvPackage), "OL"));
    }
}
