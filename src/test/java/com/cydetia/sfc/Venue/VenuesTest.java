/*
 * Drives the venue screens in Robolectric against the data Backend serves: the Around tab of
 * HomeActivity, VenueActivity, the editorial carousel, and the report and message actions. @Before
 * creates and signs in a fresh user and stores a last position of 48.85, 2.35 before any activity
 * is built, and the Around list shows the venues near that position. Screen states are reached by
 * polling the view tree with Backend.await rather than by fixed waits. The one exception is a test
 * that must show nothing happens.
 */
package com.cydetia.sfc.Venue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydetia.sfc.Backend;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.Activity.WebViewActivity;
import com.parse.ParseConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// a tall screen: the Around rows (type and tagline included) stay on it
@org.robolectric.annotation.Config(qualifiers = "h800dp")
public class VenuesTest {

    /**
     * Application context used for preference reads and string lookups.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private JSONObject fan;

    @Before
    public void signIn() throws Exception {
        fan = Backend.newUser("Fan");
        Backend.signIn(fan);
        // the device is near the Sport Café
        app.getSharedPreferences("SFC", Context.MODE_PRIVATE).edit().putFloat("lastLatitude", 48.85f).putFloat("lastLongitude", 2.35f).commit();
    }

    /**
     * Builds HomeActivity, selects the third tab (index 2) and waits for a venue row known in the
     * data, so callers start from a loaded list.
     */
    private HomeActivity around() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.main_tab_layout)).getTabAt(2).select();
        Backend.await(Backend.screen(home), () -> Backend.row(Backend.screen(home), "The Kop Bar") != null);
        return home;
    }

    @Test
    public void aroundListsTheVenuesAndSearchesByName() throws Exception {
        HomeActivity home = around();
        ((SearchView) Backend.shown(Backend.screen(home), R.id.searchView)).setQuery("kop", false);
        Backend.await(Backend.screen(home), () -> Backend.row(Backend.screen(home), "Le Sport Café") == null && Backend.row(Backend.screen(home), "The Kop Bar") != null);
    }

    @Test
    public void anotherPlaceReloadsTheListAroundIt() throws Exception {
        HomeActivity home = around();
        ((View) Backend.shown(Backend.screen(home), R.id.pin).getParent()).performClick();
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(com.schibstedspain.leku.LBLocationPickerActivity.class.getName(), picker.getComponent().getClassName());
        // Simulates the location picker returning a point. It is stored as choosedLatitude,
        // compared as a float within 1e-4, and the list reloads to show a venue near the new
        // point.
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("latitude", 48.8722).putExtra("longitude", 2.3652));
        assertEquals(48.8722f, app.getSharedPreferences("SFC", Context.MODE_PRIVATE).getFloat("choosedLatitude", 0), 1e-4);
        Backend.await(Backend.screen(home), () -> Backend.row(Backend.screen(home), "Canal Corner") != null);
    }

    @Test
    public void followAndUnfollowAVenueFromItsRow() throws Exception {
        HomeActivity home = around();
        View follow = ((ViewGroup) Backend.row(Backend.screen(home), "The Kop Bar")).findViewById(R.id.followClickable);
        follow.performClick();
        // The followed label is the picto string, two spaces, then the text.
        String following = app.getString(R.string.you_follow_picto) + "  " + app.getString(R.string.common_following_you_follow);
        Backend.await(Backend.screen(home), () -> following.equals(((TextView) follow.findViewById(R.id.follow)).getText().toString()));
        // The follow is saved on the server, so the user's favoriteVenues holds one entry.
        assertEquals(1, Backend.length("_User", fan.getString("objectId"), "favoriteVenues"));
        // a tap is taken once a second
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // The second tap unfollows, so the wait ends only when favoriteVenues is empty again.
        follow.performClick();
        Backend.await(() -> Backend.length("_User", fan.optString("objectId"), "favoriteVenues") == 0);
    }

    @Test
    public void venueScreenShowsItsEventsAndInformations() throws Exception {
        // Opens VenueActivity with the venue's objectId as an extra. The first tab lists its
        // events and is waited on through a team name in the data.
        String kop = Backend.first("Venue", new JSONObject().put("name", "The Kop Bar"));
        VenueActivity venue = Robolectric.buildActivity(VenueActivity.class, new Intent(app, VenueActivity.class).putExtra("objectId", kop)).setup().get();
        Backend.await(Backend.screen(venue), () -> Backend.text(Backend.screen(venue), "Arsenal"));
        assertEquals("The Kop Bar", ((TextView) venue.findViewById(R.id.venueName)).getText().toString());

        Backend.deviceApps();
        ((TabLayout) venue.findViewById(R.id.tab_layout)).getTabAt(1).select();
        Backend.await(Backend.screen(venue), () -> Backend.text(Backend.screen(venue), "+33 1 40 00 00 00"));
        ((ViewGroup) venue.findViewById(R.id.phone)).getChildAt(0).performClick();
        // Tapping the phone row starts an activity whose data is a tel: URI with the number as
        // shown, spaces kept.
        assertEquals("tel:+33 1 40 00 00 00", shadowOf(venue).getNextStartedActivity().getDataString());
        // Lets a second pass so the next tap counts, as with the follow button.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ((ViewGroup) venue.findViewById(R.id.facebook)).getChildAt(0).performClick();
        // The Facebook page is looked up asynchronously, so the test waits for a started activity.
        // It must be WebViewActivity, with the https page address in the SETTINGS_ROOT_KEY_EXTRA
        // extra.
        Backend.await(() -> shadowOf(venue).peekNextStartedActivity() != null);
        Intent facebook = shadowOf(venue).getNextStartedActivity();
        assertEquals(com.cydetia.sfc.Utils.Activity.WebViewActivity.class.getName(), facebook.getComponent().getClassName());
        assertEquals("https://www.facebook.com/thekopbar", facebook.getStringExtra("SETTINGS_ROOT_KEY_EXTRA"));

        // the user leaves while the Facebook page is looked up
        org.robolectric.android.controller.ActivityController<VenueActivity> left = Robolectric.buildActivity(VenueActivity.class, new Intent(app, VenueActivity.class).putExtra("objectId", kop)).setup();
        Backend.await(Backend.screen(left.get()), () -> Backend.text(Backend.screen(left.get()), "Arsenal"));
        ((TabLayout) left.get().findViewById(R.id.tab_layout)).getTabAt(1).select();
        Backend.await(Backend.screen(left.get()), () -> Backend.text(Backend.screen(left.get()), "+33 1 40 00 00 00"));
        ((ViewGroup) left.get().findViewById(R.id.facebook)).getChildAt(0).performClick();
        left.pause().stop().destroy();
        // A fixed two-second wait, because the check is that no activity starts after the screen
        // is destroyed, and polling for a condition cannot show that.
        long end = System.currentTimeMillis() + 2000;
        Backend.await(() -> System.currentTimeMillis() > end);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void editorialCarouselOpensTheEditorialWithItsMatchesAndVenues() throws Exception {
        // Tab 0 shows the editorial carousel. Tapping an item starts EditorialActivity, and that
        // intent is used to build the activity directly.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.main_tab_layout)).getTabAt(0).select();
        Backend.await(Backend.screen(home), () -> Backend.row(Backend.screen(home), "Classic week") != null);
        Backend.row(Backend.screen(home), "Classic week").performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(com.cydetia.sfc.Editorial.EditorialActivity.class.getName(), opened.getComponent().getClassName());

        com.cydetia.sfc.Editorial.EditorialActivity editorial = Robolectric.buildActivity(com.cydetia.sfc.Editorial.EditorialActivity.class, opened).setup().get();
        // The editorial is waited on through an address on the local server; its tabs must then
        // read matches first and venues second.
        Backend.await(Backend.screen(editorial), () -> Backend.text(Backend.screen(editorial), "http://127.0.0.1:1337/about/index.html"));
        TabLayout tabs = (TabLayout) editorial.findViewById(R.id.tab_layout);
        assertEquals(app.getString(R.string.common_titles_matchs), tabs.getTabAt(0).getText().toString());
        assertEquals(app.getString(R.string.common_titles_venues), tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void venueWithoutEventsShowsOnlyItsInformations() throws Exception {
        // A new public venue with no events, far from the rest of the data. Once loading ends (the
        // progress view is GONE), the tab strip must be hidden.
        JSONObject quiet = Backend.create("Venue", new JSONObject().put("name", "Quiet Bar").put("isPublic", true).put("address", "1 Quiet Street, Hobart")
                .put("geoLoc", new JSONObject().put("__type", "GeoPoint").put("latitude", -42.88).put("longitude", 147.33)));
        VenueActivity venue = Robolectric.buildActivity(VenueActivity.class, new Intent(app, VenueActivity.class).putExtra("objectId", quiet.getString("objectId"))).setup().get();
        TabLayout tabs = (TabLayout) venue.findViewById(R.id.tab_layout);
        Backend.await(Backend.screen(venue), () -> tabs.getTabCount() > 0 && venue.findViewById(R.id.progressVenue).getVisibility() == View.GONE);
        // the tabs are hidden and the pager stays on the informations page
        assertEquals(View.GONE, tabs.getVisibility());
        // Page index 1 is the informations page.
        assertEquals(1, ((android.support.v4.view.ViewPager) venue.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void reportingAVenueKeepsTheReport() throws Exception {
        String kop = Backend.first("Venue", new JSONObject().put("name", "The Kop Bar"));
        VenueActivity venue = Robolectric.buildActivity(VenueActivity.class, new Intent(app, VenueActivity.class).putExtra("objectId", kop)).setup().get();
        Backend.await(Backend.screen(venue), () -> Backend.text(Backend.screen(venue), "Arsenal"));
        // Taps the report menu item, types into the dialog's text field and confirms. The wait
        // swallows exceptions from Backend.first, so a failing query counts as not yet saved and
        // is retried.
        shadowOf(venue).clickMenuItem(R.id.action_report);
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        Backend.editText(dialog.getWindow().getDecorView()).setText("never shows the match");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> {
            try {
                return Backend.first("Abuse", new JSONObject().put("abuseObjectId", kop).put("comment", "never shows the match")) != null;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void messagingAVenueWithAnOwnerOpensTheChatWithHim() throws Exception {
        // A REST PUT of ownedVenue makes a new user the venue's owner before the Around list
        // loads, so the row's message button finds that owner.
        String sport = Backend.first("Venue", new JSONObject().put("name", "Le Sport Café"));
        JSONObject owner = Backend.newUser("Sport Café owner");
        Backend.rest("PUT", "/users/" + owner.getString("objectId"), new JSONObject().put("ownedVenue", Backend.pointer("Venue", sport)));
        HomeActivity home = around();
        Backend.await(Backend.screen(home), () -> Backend.row(Backend.screen(home), "Le Sport Café") != null);
        ((ViewGroup) Backend.row(Backend.screen(home), "Le Sport Café")).findViewById(R.id.otherMessage).performClick();
        // The chat that opens carries an LBChatUserGroup id, and the first entry of its otherUser
        // must be the owner.
        String mine = Backend.started(home, com.cydetia.sfc.Chat.ChatActivity.class).getStringExtra("objectId");
        assertEquals(owner.getString("objectId"), Backend.get("LBChatUserGroup", mine).getJSONArray("otherUser").getJSONObject(0).getString("objectId"));
    }

    @Test
    public void messagingAVenueWithoutOwnerIsLogged() throws Exception {
        // Fetches the config so that getCurrentConfig later returns the server value the dialog is
        // compared with.
        ParseConfig.get();
        HomeActivity home = around();
        ((ViewGroup) Backend.row(Backend.screen(home), "The Kop Bar")).findViewById(R.id.otherMessage).performClick();
        // For a venue with no owner the tap shows an AlertDialog with the config's
        // CCantJoinBarText_EN text, and a LogVenue row is saved for the user.
        Backend.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertEquals(ParseConfig.getCurrentConfig().getString("CCantJoinBarText_EN"), shown);
        Backend.await(() -> {
            try {
                return Backend.first("LogVenue", new JSONObject().put("user", Backend.pointer("_User", fan.getString("objectId")))) != null;
            } catch (Exception e) {
                return false;
            }
        });
    }

}
