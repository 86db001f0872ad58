/*
 * Exercises the user screens end to end under Robolectric: profiles, favourites, following,
 * ratings, events and About. All tests but the About one create users and data through Backend's
 * REST and cloud calls, sign one user in, and only then build an activity, because the screens
 * read the current ParseUser. Each activity gets the intent extras the app itself would send, and
 * is then driven by clicking views and menu items. The screens load asynchronously, so checks are
 * conditions handed to Backend.await rather than assertions right after setup.
 * ShadowLooper.idleMainLooper runs before list-row clicks so queued main-thread work settles
 * first.
 */
package com.cydetia.sfc.User;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.cydetia.sfc.Add.AddActivity;
import com.cydetia.sfc.Backend;
import com.cydetia.sfc.Chat.ChatActivity;
import com.cydetia.sfc.Competition.CompetitionActivity;
import com.cydetia.sfc.Event.EventActivity;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.LauncherActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Rating.RatingActivity;
import com.cydetia.sfc.Suggestion.SuggestionActivity;
import com.cydetia.sfc.TVChannel.TVPackageActivity;
import com.cydetia.sfc.Team.TeamActivity;
import com.cydetia.sfc.Utils.OverrideBehavior.ViewPagerAdapter;
import com.cydetia.sfc.Venue.VenueActivity;
import com.parse.ParseConfig;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profiles, favourites, following, ratings and About, through the screens the app opens. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The application Context, used to build intents, read string resources, and reach the content
     * resolver and LocalBroadcastManager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Opens UserActivity for the user's objectId and waits until dataObject is loaded and the
     * screen shows the user's "additional" value. Without that key the wait looks for "?", so
     * callers first put the name they expect, as in other.put("additional", "Otto").
     */
    private UserActivity profile(JSONObject user) throws Exception {
        UserActivity screen = Robolectric.buildActivity(UserActivity.class, new Intent(app, UserActivity.class).putExtra("objectId", user.getString("objectId"))).setup().get();
        Backend.await(Backend.screen(screen), () -> screen.dataObject != null && Backend.text(Backend.screen(screen), user.optString("additional", "?")));
        return screen;
    }

    /**
     * A fresh MenuBuilder is inflated on every call, so item visibility reflects the activity's
     * state at that moment; after following, a new call shows the unfollow item (see the follow
     * test).
     */
    private static Menu menu(UserActivity screen) {
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Counts literal, non-overlapping matches. Pattern.quote keeps "[" in "[Quentin Beta]" from
     * being read as a regex class, and limit -1 keeps trailing empty pieces, so a match at the
     * very end still counts. Example: "[A][B][A]" split on "[A]" gives "", "[B]", "" → 3 pieces →
     * 2.
     */
    private static int occurrences(String text, String part) {
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /**
     * Skips a showing ProgressDialog, so a loading spinner shown before the real alert or input
     * dialog is not returned by mistake.
     */
    private static android.app.Dialog dialog() throws InterruptedException {
        Backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the dialog's text field and answers OK. */
    private static void answer(String text) throws InterruptedException {
        android.app.Dialog dialog = dialog();
        Backend.editText(dialog.getWindow().getDecorView()).setText(text);
        // button1 is the dialog's positive (OK) button.
        dialog.findViewById(android.R.id.button1).performClick();
    }

    /**
     * Reads the user's row from the backend on each call, so it can be polled inside await
     * conditions; a missing key or a failed read gives null instead of throwing. optString turns
     * numbers into text, so a ratingsSum of 4 reads as "4", and arrays into their JSON text, which
     * is why follows are checked with contains.
     */
    private static String field(JSONObject user, String key) {
        try {
            return Backend.get("_User", user.getString("objectId")).optString(key, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tab index 3 is the Me tab; the favourites test relies on the main pager's page 3 matching
     * it.
     */
    private static HomeActivity meTab() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.main_tab_layout)).getTabAt(3).select();
        return home;
    }

    /**
     * Builds one pointer per id, in the order given; with no ids the array is empty.
     */
    private static JSONArray pointers(String className, String... ids) throws Exception {
        JSONArray list = new JSONArray();
        for (String id : ids) list.put(Backend.pointer(className, id));
        return list;
    }

    @Test
    public void profilesShowTheUserAndFollowTheirChanges() throws Exception {
        JSONObject me = Backend.newUser("Mia"), other = Backend.newUser("Otto");
        // A ratingsSum of 6 over a ratingsCount of 2 gives the average of 3 stars checked on the
        // rating bar below.
        Backend.rest("PUT", "/users/" + other.getString("objectId"), new JSONObject().put("userTagLine", "Goal!").put("ratingsCount", 2).put("ratingsSum", 6));
        Backend.signIn(me);
        UserActivity theirs = profile(other.put("additional", "Otto"));
        assertTrue(Backend.text(Backend.screen(theirs), "Goal!"));
        assertEquals(3f, ((RatingBar) theirs.findViewById(R.id.userRatingBar)).getRating(), 0.01f);

        Backend.rest("PUT", "/users/" + other.getString("objectId"), new JSONObject().put("userTagLine", "Allez"));
        // The "_User" local broadcast makes the open profile reload; the wait passes only once
        // "Allez" has replaced "Goal!".
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("_User"));
        Backend.await(Backend.screen(theirs), () -> Backend.text(Backend.screen(theirs), "Allez"));
        // a change heard just as the user leaves a profile
        ActivityController<UserActivity> leaving = Robolectric.buildActivity(UserActivity.class, new Intent(app, UserActivity.class).putExtra("objectId", other.getString("objectId"))).setup();
        // The data is loaded before the broadcast, so the reload it triggers starts on a screen
        // that is then destroyed straight away.
        Backend.await(() -> leaving.get().dataObject != null);
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("_User"));
        leaving.pause().stop().destroy();
        // Two seconds of wall time let any reload started by that broadcast finish after destroy;
        // the test fails if that late completion throws.
        long end = System.currentTimeMillis() + 2000;
        Backend.await(() -> System.currentTimeMillis() > end);

        // The Me tab still shows the signed-in user after those broadcasts.
        HomeActivity home = meTab();
        Backend.await(Backend.screen(home), () -> Backend.text(Backend.screen(home), "Mia"));
    }

    @Test
    public void myProfileMenuChangesNameTaglineAndPictureAndSignsOut() throws Exception {
        // The "additional" value is the name profile() waits for on screen.
        JSONObject me = Backend.newUser("Lea").put("additional", "Lea");
        Backend.signIn(me);
        UserActivity mine = profile(me);
        Menu menu = menu(mine);
        // On one's own profile the picture action is offered and follow is hidden.
        assertTrue(menu.findItem(R.id.action_picture).isVisible());
        assertFalse(menu.findItem(R.id.action_follow).isVisible());

        shadowOf(mine).clickMenuItem(R.id.action_additional);
        answer("Lea B");
        // Each edit goes through an input dialog and is checked on the server, not on screen.
        Backend.await(() -> "Lea B".equals(field(me, "additional")));
        shadowOf(mine).clickMenuItem(R.id.action_tagline);
        answer("Always at the bar");
        Backend.await(() -> "Always at the bar".equals(field(me, "userTagLine")));

        // a picture from the gallery, once the storage permission is granted
        shadowOf(mine).clickMenuItem(R.id.action_picture);
        // Choosing a picture first asks for WRITE_EXTERNAL_STORAGE; the grant is delivered by
        // calling onRequestPermissionsResult with the activity's request code.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(mine).getLastRequestedPermission().requestedPermissions[0]);
        mine.onRequestPermissionsResult(UserActivity.REQUEST_PICTURE_PERMISSION, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent chooser = shadowOf(mine).getNextStartedActivityForResult().intent;
        // The chooser is also recorded as a plain started activity; taking it off that list means
        // the About check below sees the next start.
        shadowOf(mine).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Registers the PNG bytes of a 400×300 bitmap under the picked Uri, so reading the
        // returned Uri yields a decodable image.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // The result comes back as RESULT_OK with the Uri as data, as a gallery pick returns it;
        // the upload is done once imgProfil is set.
        shadowOf(mine).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        Backend.await(() -> field(me, "imgProfil") != null);

        shadowOf(mine).clickMenuItem(R.id.action_about);
        Backend.started(mine, AboutActivity.class);
        shadowOf(mine).clickMenuItem(R.id.action_logout);
        Backend.started(mine, LauncherActivity.class);
        // After logout there is either no current user or one without an objectId; the conditional
        // avoids calling getObjectId on null.
        assertNull(ParseUser.getCurrentUser() == null ? null : ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void anotherProfileMenuMessagesReportsFollowsAndUnfollows() throws Exception {
        JSONObject me = Backend.newUser("Ivy"), other = Backend.newUser("Rudy").put("additional", "Rudy");
        Backend.signIn(me);
        UserActivity theirs = profile(other);
        // Another user's profile offers follow and hides About.
        assertTrue(menu(theirs).findItem(R.id.action_follow).isVisible());
        assertFalse(menu(theirs).findItem(R.id.action_about).isVisible());

        shadowOf(theirs).clickMenuItem(R.id.action_report);
        answer("spam");
        // The report must be stored as an Abuse row with exactly these three fields.
        JSONObject report = new JSONObject().put("abuseObjectId", other.getString("objectId")).put("abuseClassName", "_User").put("comment", "spam");
        Backend.await(() -> Backend.exists("Abuse", report));

        shadowOf(theirs).clickMenuItem(R.id.action_follow);
        // String.valueOf turns an unset field into "null", so the check stays false until the
        // follow is saved.
        Backend.await(() -> String.valueOf(field(me, "favorite_Users")).contains(other.optString("objectId")));
        assertTrue(menu(theirs).findItem(R.id.action_unfollow).isVisible());

        shadowOf(theirs).clickMenuItem(R.id.action_unfollow);
        // Unfollowing goes through UnfollowConfirmationActivity; the first child of its yes layout
        // is the clickable part.
        Intent ask = Backend.started(theirs, UnfollowConfirmationActivity.class);
        UnfollowConfirmationActivity confirm = Robolectric.buildActivity(UnfollowConfirmationActivity.class, ask).setup().get();
        ((ViewGroup) confirm.findViewById(R.id.yesMRL)).getChildAt(0).performClick();
        // Both the removal on the server and the confirmation screen closing are required.
        Backend.await(() -> !String.valueOf(field(me, "favorite_Users")).contains(other.optString("objectId")) && confirm.isFinishing());

        shadowOf(theirs).clickMenuItem(R.id.action_message_to_user);
        // Messaging opens ChatActivity.
        Backend.started(theirs, ChatActivity.class);
    }

    @Test
    @Config(qualifiers = "h1600dp") // a tall screen holds every section
    public void favouritesTabListsOpensAndAddsFavourites() throws Exception {
        JSONObject me = Backend.newUser("Fay");
        // The four favourite lists point at objects already on the backend, found by name through
        // Backend.first.
        Backend.rest("PUT", "/users/" + me.getString("objectId"), new JSONObject()
                .put("favoriteTeams", pointers("Team", Backend.first("Team", new JSONObject().put("name", "Paris Saint-Germain"))))
                .put("favoriteCompetitions", pointers("Competition", Backend.first("Competition", new JSONObject().put("name", "Ligue 1"))))
                .put("favoriteTVPackages", pointers("TVPackage", Backend.first("TVPackage", new JSONObject().put("name", "beIN Sports"))))
                .put("favoriteVenues", pointers("Venue", Backend.first("Venue", new JSONObject().put("name", "The Kop Bar")))));
        Backend.signIn(me);
        HomeActivity home = meTab();
        Backend.await(Backend.screen(home), () -> Backend.row(Backend.screen(home), "Paris Saint-Germain") != null);

        String[][] opens = {{"Paris Saint-Germain", TeamActivity.class.getName()}, {"Ligue 1", CompetitionActivity.class.getName()},
                {"beIN Sports", TVPackageActivity.class.getName()}, {"The Kop Bar", VenueActivity.class.getName()}};
        for (String[] open : opens) {
            Backend.await(Backend.screen(home), () -> Backend.row(Backend.screen(home), open[0]) != null);
            // Advancing the main looper one second runs queued tasks due in that time, so the row
            // is ready for the click.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Backend.row(Backend.screen(home), open[0]).performClick();
            // Each favourite row opens its own type's screen, in the order of the table above.
            assertEquals(open[1], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }

        String[] sections = {app.getString(R.string.user_profil_my_favorite_teams), app.getString(R.string.user_profil_my_favorite_competitions),
                app.getString(R.string.user_profil_my_favorite_tvpackages), app.getString(R.string.user_profil_my_favorite_venues_title)};
        // Expected add flow per section: teams and competitions both start from the country
        // choice, TV packages from "tvpackage", and the venue section instead sends pageToShow 4
        // (null marks that case).
        String[] adds = {"country", "country", "tvpackage", null};
        for (int i = 0; i < sections.length; i++) {
            String title = sections[i];
            Backend.await(Backend.screen(home), () -> Backend.row(Backend.screen(home), title) != null);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Backend.row(Backend.screen(home), title).performClick();
            Intent add = shadowOf(home).getNextStartedActivity();
            if (adds[i] == null) assertEquals(4, add.getIntExtra("pageToShow", -1));
            else assertEquals(adds[i], add.getStringExtra("parseObjectToAdd"));
        }

        // "go to my favourites" from anywhere shows the favourites page, not the events one
        ViewPager main = (ViewPager) home.findViewById(R.id.view_pager);
        // The Me page's inner pager, reached through the fragment at adapter item 3.
        ViewPager pages = (ViewPager) ((ViewPagerAdapter) main.getAdapter()).getItem(3).getView().findViewById(R.id.view_pager);
        // Moving both the inner pager and the main tab away means goToFav must reset both.
        pages.setCurrentItem(1, false);
        ((TabLayout) home.findViewById(R.id.main_tab_layout)).getTabAt(1).select();
        home.goToFav();
        Backend.await(Backend.screen(home), () -> main.getCurrentItem() == 3);
        // goToFav selects main page 3 and inner page 0, the favourites.
        assertEquals(0, pages.getCurrentItem());
    }

    @Test
    public void addingATeamThroughCountryAndCompetition() throws Exception {
        JSONObject me = Backend.newUser("Ada");
        Backend.signIn(me);
        AddActivity countries = Robolectric.buildActivity(AddActivity.class, new Intent(app, AddActivity.class)
                .putExtra("parseObjectToAdd", "country").putExtra("forCompetition", false)).setup().get();
        // The countries list is loaded before the add button is checked.
        Backend.await(Backend.screen(countries), () -> Backend.row(Backend.screen(countries), "France") != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // While choosing a country the add button is hidden.
        assertEquals(View.GONE, countries.findViewById(R.id.add).getVisibility());
        Backend.row(Backend.screen(countries), "France").performClick();
        // Choosing a country opens another AddActivity, for that country's competitions.
        Intent next = Backend.started(countries, AddActivity.class);

        AddActivity competitions = Robolectric.buildActivity(AddActivity.class, next).setup().get();
        Backend.await(Backend.screen(competitions), () -> Backend.row(Backend.screen(competitions), "Ligue 1") != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Backend.row(Backend.screen(competitions), "Ligue 1").performClick();
        // Choosing a competition opens one more AddActivity, for its teams.
        AddActivity teams = Robolectric.buildActivity(AddActivity.class, Backend.started(competitions, AddActivity.class)).setup().get();
        Backend.await(Backend.screen(teams), () -> Backend.row(Backend.screen(teams), "Olympique Lyonnais") != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Backend.row(Backend.screen(teams), "Olympique Lyonnais").performClick();
        String lyon = Backend.first("Team", new JSONObject().put("name", "Olympique Lyonnais"));
        // Picking Olympique Lyonnais saves its objectId into favoriteTeams.
        Backend.await(() -> String.valueOf(field(me, "favoriteTeams")).contains(lyon));
    }

    @Test
    public void unknownObjectsCloseTheirScreenAfterTheError() throws Exception {
        Backend.signIn(Backend.newUser("Zoe"));
        AddActivity teams = Robolectric.buildActivity(AddActivity.class, new Intent(app, AddActivity.class)
                .putExtra("parseObjectToAdd", "teams").putExtra("objectId", "noSuchComp")).setup().get();
        dialog().findViewById(android.R.id.button1).performClick();
        Backend.await(teams::isFinishing);

        // Queued main-thread work left by the first screen runs before the second screen starts.
        ShadowLooper.idleMainLooper();
        UserEventsActivity events = Robolectric.buildActivity(UserEventsActivity.class, new Intent(app, UserEventsActivity.class).putExtra("objectId", "noSuchUser")).setup().get();
        dialog().findViewById(android.R.id.button1).performClick();
        // An unknown user id has the same effect on UserEventsActivity.
        Backend.await(events::isFinishing);
    }

    @Test
    @Config(qualifiers = "h1600dp")
    public void eventsTabSplitsMyEventsAndLoadsThePastOnes() throws Exception {
        JSONObject me = Backend.newUser("Eve"), host = Backend.newUser("Hal");
        // Eve hosts one event; Hal hosts another, invites Eve, and Eve joins, so she has both a
        // hosted and a joined event.
        String mine = Backend.hostEvent(me), theirs = Backend.hostEvent(host);
        Backend.cloud("inviteUsersToEvent", new JSONObject().put("fromUserId", host.getString("objectId")).put("eventId", theirs)
                .put("toUsersIds", new JSONArray().put(me.getString("objectId"))));
        Backend.cloud("participateIntoEvent", new JSONObject().put("userId", me.getString("objectId")).put("eventId", theirs));
        // The PSG–OM match gives the four extra events a real match and start time.
        JSONObject live = Backend.get("Match", Backend.first("Match", new JSONObject().put("matchTeam1ShortName_en_US", "PSG").put("matchTeam2ShortName_en_US", "OM")));
        // a bar of its own, so that the other tests' bars keep their events
        String bar = Backend.create("Venue", new JSONObject().put("name", "Eve's local")).getString("objectId");
        // Four events at Eve's own venue with Eve as participant; exactly four is what the past
        // list must count.
        for (int i = 0; i < 4; i++) {
            Backend.create("Event", new JSONObject().put("match", Backend.pointer("Match", live.getString("objectId"))).put("matchDate", live.get("startAt"))
                    .put("venue", Backend.pointer("Venue", bar))
                    .put("participants", pointers("_User", me.getString("objectId"))).put("hasBeenDeleted", false));
        }
        Backend.signIn(me);
        HomeActivity home = meTab();
        // Tab 1 of the Me page's inner tabs is the events tab.
        TabLayout tabs = (TabLayout) Backend.shown(Backend.screen(home), R.id.tab_layout);
        tabs.getTabAt(1).select();
        String more = app.getString(R.string.common_load_more);
        // Both section titles must be shown, and a row naming " Hal" listed, before anything is
        // clicked.
        Backend.await(Backend.screen(home), () -> Backend.text(Backend.screen(home), app.getString(R.string.user_profil_events_home_title))
                && Backend.text(Backend.screen(home), app.getString(R.string.user_profil_events_away_title)) && Backend.listed(Backend.screen(home), " Hal") != null);

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Backend.listed(Backend.screen(home), " Hal").performClick();
        // The clicked row opens the event Hal hosted.
        assertEquals(theirs, Backend.started(home, EventActivity.class).getStringExtra("objectId"));
        assertTrue(mine.length() > 0);

        // "Load more" opens UserEventsActivity for the signed-in user's own objectId.
        Backend.await(Backend.screen(home), () -> Backend.listed(Backend.screen(home), more) != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Backend.listed(Backend.screen(home), more).performClick();
        Intent all = Backend.started(home, UserEventsActivity.class);
        assertEquals(me.getString("objectId"), all.getStringExtra("objectId"));
        UserEventsActivity past = Robolectric.buildActivity(UserEventsActivity.class, all).setup().get();
        // The past list is ready when the venue text appears exactly four times, once per event
        // created above.
        Backend.await(Backend.screen(past), () -> occurrences(Backend.texts(Backend.screen(past)), "[At a venue Eve's local]") == 4);
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void followingSeveralPeopleThenListingAndUnfollowingThem() throws Exception {
        JSONObject me = Backend.newUser("Flo"), a = Backend.newUser("Quentin Alpha"), b = Backend.newUser("Quentin Beta");
        // Quentin Beta already follows Flo, which the followers tab checks later.
        Backend.rest("PUT", "/users/" + b.getString("objectId"), new JSONObject().put("favorite_Users", pointers("_User", me.getString("objectId"))));
        Backend.signIn(me);
        // Page 5 of SuggestionActivity is the people search; the query "quentin" must list both
        // users.
        SuggestionActivity people = Robolectric.buildActivity(SuggestionActivity.class, new Intent(app, SuggestionActivity.class).putExtra("pageToShow", 5)).setup().get();
        ((SearchView) Backend.shown(Backend.screen(people), R.id.searchView)).setQuery("quentin", false);
        Backend.await(Backend.screen(people), () -> Backend.row(Backend.screen(people), "Quentin Alpha") != null && Backend.row(Backend.screen(people), "Quentin Beta") != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Backend.row(Backend.screen(people), "Quentin Alpha").performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Backend.row(Backend.screen(people), "Quentin Beta").performClick();
        shadowOf(people).clickMenuItem(R.id.action_save);
        // After both picks and save, Flo follows exactly two users on the server.
        Backend.await(() -> Backend.length("_User", me.optString("objectId"), "favorite_Users") == 2);

        // The local current user is refreshed so FriendsActivity sees the two follows just saved.
        ParseUser.getCurrentUser().fetch();
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class, new Intent(app, FriendsActivity.class)
                .putExtra("objectId", me.getString("objectId")).putExtra("pseudo", "Flo")).setup().get();
        Backend.await(Backend.screen(friends), () -> Backend.listed(Backend.screen(friends), "Quentin Alpha") != null && Backend.listed(Backend.screen(friends), "Quentin Beta") != null);
        ((ViewGroup) Backend.shown(Backend.screen(friends), R.id.inviteMaterialLayout)).getChildAt(0).performClick();
        // The invite button opens the people search again at page 5.
        assertEquals(5, Backend.started(friends, SuggestionActivity.class).getIntExtra("pageToShow", -1));

        // the followers tab shows the one who follows me
        ((TabLayout) friends.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The texts of both tabs are counted, so Beta, followed by Flo and following Flo, appears
        // twice and Alpha once.
        Backend.await(Backend.screen(friends), () -> occurrences(Backend.texts(Backend.screen(friends)), "[Quentin Beta]") == 2
                && occurrences(Backend.texts(Backend.screen(friends)), "[Quentin Alpha]") == 1);

        ((TabLayout) friends.findViewById(R.id.tab_layout)).getTabAt(0).select();
        Backend.await(Backend.screen(friends), () -> Backend.listed(Backend.screen(friends), "Quentin Alpha") != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The follow toggle inside Alpha's row starts the unfollow confirmation.
        Backend.listed(Backend.screen(friends), "Quentin Alpha").findViewById(R.id.followClickable).performClick();
        UnfollowConfirmationActivity confirm = Robolectric.buildActivity(UnfollowConfirmationActivity.class, Backend.started(friends, UnfollowConfirmationActivity.class)).setup().get();
        ((ViewGroup) confirm.findViewById(R.id.yesMRL)).getChildAt(0).performClick();
        // Confirming leaves one follow, Beta, and closes the confirmation screen.
        Backend.await(() -> Backend.length("_User", me.optString("objectId"), "favorite_Users") == 1 && confirm.isFinishing());
    }

    @Test
    public void ratingSomeoneNeedsASharedEventAndUpdatesTheAverage() throws Exception {
        JSONObject me = Backend.newUser("Ron"), stranger = Backend.newUser("Sam"), host = Backend.newUser("Hugh");
        // Hugh hosts an event that Ron is invited to and joins; Sam shares no event with Ron.
        String eventId = Backend.hostEvent(host);
        Backend.cloud("inviteUsersToEvent", new JSONObject().put("fromUserId", host.getString("objectId")).put("eventId", eventId)
                .put("toUsersIds", new JSONArray().put(me.getString("objectId"))));
        Backend.cloud("participateIntoEvent", new JSONObject().put("userId", me.getString("objectId")).put("eventId", eventId));
        Backend.signIn(me);

        AddActivity strangers = ratings(stranger, "Sam");
        shadowOf(strangers).clickMenuItem(R.id.action_add);
        // Rating someone with no shared event shows the "cannot rate" message built with their
        // pseudo.
        assertEquals(app.getString(R.string.user_profil_ratings_cannot_rate, "Sam"),
                ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString());

        AddActivity hosts = ratings(host, "Hugh");
        shadowOf(hosts).clickMenuItem(R.id.action_add);
        RatingActivity rate = Robolectric.buildActivity(RatingActivity.class, Backend.started(hosts, RatingActivity.class)).setup().get();
        ((RatingBar) rate.findViewById(R.id.ratingBar)).setRating(4);
        rate.findViewById(R.id.submit).performClick();
        // A first rating of 4 makes ratingsSum "4" (field returns numbers as text).
        Backend.await(() -> "4".equals(field(host, "ratingsSum")));
        AddActivity rated = ratings(host, "Hugh");
        // Reopening Hugh's ratings lists the rater, Ron.
        Backend.await(Backend.screen(rated), () -> Backend.text(Backend.screen(rated), "Ron"));

        // rating again updates my rating instead of adding one
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(hosts).clickMenuItem(R.id.action_add);
        Intent again = Backend.started(hosts, RatingActivity.class);
        // The second attempt carries the earlier rating as prevRating, 4.
        assertEquals(4, again.getIntExtra("prevRating", 0));
        RatingActivity rerate = Robolectric.buildActivity(RatingActivity.class, again).setup().get();
        ((RatingBar) rerate.findViewById(R.id.ratingBar)).setRating(2);
        rerate.findViewById(R.id.submit).performClick();
        // Rerating with 2 replaces the earlier rating: the sum becomes 2 while the count stays 1,
        // instead of 6 over 2.
        Backend.await(() -> "2".equals(field(host, "ratingsSum")) && "1".equals(field(host, "ratingsCount")));
    }

    private AddActivity ratings(JSONObject user, String pseudo) throws Exception {
        // Opens the ratings list for one user with the add button hidden.
        AddActivity screen = Robolectric.buildActivity(AddActivity.class, new Intent(app, AddActivity.class).putExtra("parseObjectToAdd", "ratings")
                .putExtra("objectId", user.getString("objectId")).putExtra("pseudo", pseudo).putExtra("addVisible", false)).setup().get();
        // && binds tighter than ||, so the wait ends when the list is shown or when the empty
        // layout is shown, since a user may have no ratings yet.
        Backend.await(Backend.screen(screen), () -> screen.findViewById(R.id.recycler_view) != null && screen.findViewById(R.id.recycler_view).isShown()
                || Backend.shown(Backend.screen(screen), R.id.empty_layout) != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return screen;
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheConfiguredLinks() throws Exception {
        // Fetches the config first, so getCurrentConfig below holds the link keys.
        ParseConfig.get();
        Backend.deviceApps();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The version label must not be empty.
        assertTrue(((android.widget.TextView) about.findViewById(R.id.version)).getText().length() > 0);
        // Each link layout is paired with the config key whose URL it must open, index by index.
        int[] links = {R.id.facebookMRL, R.id.twitterMRL, R.id.cguMRL};
        String[] keys = {"LBAboutFacebookURL", "LBAboutTwitterURL", "LBAboutCGUURL"};
        for (int i = 0; i < links.length; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            ((ViewGroup) about.findViewById(links[i])).getChildAt(0).performClick();
            Intent opened = shadowOf(about).getNextStartedActivity();
            // A link opens either as intent data or through WebViewActivity's extra; either way
            // its URL must equal the configured one.
            String url = opened.getData() != null ? opened.getDataString() : opened.getStringExtra(com.cydetia.sfc.Utils.Activity.WebViewActivity.SETTINGS_ROOT_KEY_EXTRA);
            assertEquals(ParseConfig.getCurrentConfig().getString(keys[i]), url);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((ViewGroup) about.findViewById(R.id.emailMRL)).getChildAt(0).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        // The contact entry opens a mailto: Uri for the configured address.
        assertEquals("mailto:" + ParseConfig.getCurrentConfig().getString("LBAboutContactEmail"), mail.getDataString());
    }
}
