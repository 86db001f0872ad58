/*
 * Seeds the test backend with a followed user's hosted events, an activity row with no event and
 * an invitation, signs a user in and checks the Explore tab of HomeActivity. It taps the feed's
 * rows and its load-more row, then follows load more to the full list in ParseActivityActivity.
 * The Backend helpers create the data over REST, and its await pumps the main looper until the
 * screen shows what is expected.
 */
package com.cydetia.sfc.Actuality;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydetia.sfc.Activity.ParseActivityActivity;
import com.cydetia.sfc.Backend;
import com.cydetia.sfc.Event.EventActivity;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The Explore tab's feed: what the people I follow did, its badge and where its rows lead. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    /** The tap target of the feed row whose text starts so. */
    private static View startingWith(View root, int id, String start) {
        // Searches depth-first over shown views, so a hidden view cuts off its whole subtree.
        // Unlike Backend.row it does not require the view to be on screen, so rows scrolled away
        // are found. It matches a prefix, so a description can be found by its opening words.
        if (!root.isShown()) return null;
        if (root instanceof TextView && root.getId() == id && ((TextView) root).getText().toString().startsWith(start)) {
            View row = root;
            while (row.getId() != R.id.materialLayout) row = (View) row.getParent();
            // The row's materialLayout hands its click listener to its first child, so that child
            // is what a tap must hit. The climb expects such an ancestor.
            return ((ViewGroup) row).getChildAt(0);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = startingWith(((ViewGroup) root).getChildAt(i), id, start);
                if (v != null) return v;
            }
        }
        return null;
    }

    /**
     * The h1600dp qualifier gives a tall screen, so more of the feed is laid out at once for the
     * shown-only searches.
     */
    @Test
    @Config(qualifiers = "h1600dp")
    public void feedShowsWhatMyFollowingsDidWithItsBadgeAndLoadMore() throws Exception {
        JSONObject me = Backend.newUser("Tess"), friend = Backend.newUser("Ugo"), inviter = Backend.newUser("Vic");
        // Storing the friend in my favorite_Users makes me follow him; the inviter stays
        // unfollowed.
        Backend.rest("PUT", "/users/" + me.getString("objectId"), new JSONObject().put("favorite_Users",
                new JSONArray().put(Backend.pointer("_User", friend.getString("objectId")))));
        // Four events hosted by the followed user give the feed its "Ugo hosts" rows.
        for (int i = 0; i < 4; i++) Backend.hostEvent(friend);
        // a row about the user alone, with no event
        Backend.create("Activity", new JSONObject().put("user", Backend.pointer("_User", friend.getString("objectId")))
                .put("text_en_US", "[b]Ugo[/b] joins").put("ACL", new JSONObject().put("*", new JSONObject().put("read", true))));
        String invitedTo = Backend.hostEvent(inviter);
        Backend.cloud("inviteUsersToEvent", new JSONObject().put("fromUserId", inviter.getString("objectId")).put("eventId", invitedTo)
                .put("toUsersIds", new JSONArray().put(me.getString("objectId"))));
        // Signing in after all the data exists makes the home screen load as this user with
        // everything in place.
        Backend.signIn(me);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabLayout tabs = (TabLayout) home.findViewById(R.id.main_tab_layout);
        tabs.getTabAt(0).select();
        View screen = home.getWindow().getDecorView();
        TextView badge = (TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.badge);
        // Waits, drawing frames, until the badge, a "Classic week" text, a hosts row and the
        // load-more row all show. On timeout the error lists every shown text.
        Backend.await(screen, () -> "1".contentEquals(badge.getText()) && Backend.text(screen, "Classic week")
                && startingWith(screen, R.id.description, "Ugo hosts") != null && Backend.text(screen, home.getString(R.string.common_load_more)));

        // Lets a second of main-looper time pass before the tap, so pending posts and animations
        // have run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        startingWith(screen, R.id.description, "Ugo hosts").performClick();
        assertEquals(EventActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // a row with no event opens nothing, on the feed and on the full list
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Clears earlier starts so the null check below sees only what this tap starts.
        shadowOf(home).clearNextStartedActivities();
        startingWith(screen, R.id.description, "Ugo joins").performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        startingWith(screen, R.id.loadMore, home.getString(R.string.common_load_more)).performClick();
        Intent more = shadowOf(home).getNextStartedActivity();
        assertEquals(ParseActivityActivity.class.getName(), more.getComponent().getClassName());
        // Builds the full list from the very intent the load-more tap started, as the system
        // would.
        ParseActivityActivity all = Robolectric.buildActivity(ParseActivityActivity.class, more).setup().get();
        Backend.await(Backend.screen(all), () -> startingWith(Backend.screen(all), R.id.description, "Ugo joins") != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(all).clearNextStartedActivities();
        startingWith(Backend.screen(all), R.id.description, "Ugo joins").performClick();
        assertNull(shadowOf(all).getNextStartedActivity());

        // the screen is put away before its user has loaded
        ActivityController<ParseActivityActivity> left = Robolectric.buildActivity(ParseActivityActivity.class, more).create();
        // Saves the state and stops the screen right after create, before its user has loaded.
        left.saveInstanceState(new Bundle()).stop();
        // Ends once the screen, though stopped after saving its state, has added a fragment.
        // Anything the main looper throws meanwhile fails the test.
        Backend.await(() -> !left.get().getSupportFragmentManager().getFragments().isEmpty());
    }
}
