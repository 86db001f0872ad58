package com.cydetia.sfc.Actuality;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Explore tab's feed: what the people I follow did, its badge and where its rows lead. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    /** The tap target of the feed row whose text starts so. */
    private static View startingWith(View root, int id, String start) {
        if (!root.isShown()) return null;
        if (root instanceof TextView && root.getId() == id && ((TextView) root).getText().toString().startsWith(start)) {
            View row = root;
            while (row.getId() != R.id.materialLayout) row = (View) row.getParent();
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

    @Test
    @Config(qualifiers = "h1600dp")
    public void feedShowsWhatMyFollowingsDidWithItsBadgeAndLoadMore() throws Exception {
        JSONObject me = Backend.newUser("Tess"), friend = Backend.newUser("Ugo"), inviter = Backend.newUser("Vic");
        Backend.rest("PUT", "/users/" + me.getString("objectId"), new JSONObject().put("favorite_Users",
                new JSONArray().put(Backend.pointer("_User", friend.getString("objectId")))));
        for (int i = 0; i < 4; i++) Backend.hostEvent(friend);
        String invitedTo = Backend.hostEvent(inviter);
        Backend.cloud("inviteUsersToEvent", new JSONObject().put("fromUserId", inviter.getString("objectId")).put("eventId", invitedTo)
                .put("toUsersIds", new JSONArray().put(me.getString("objectId"))));
        Backend.signIn(me);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabLayout tabs = (TabLayout) home.findViewById(R.id.main_tab_layout);
        tabs.getTabAt(0).select();
        View screen = home.getWindow().getDecorView();
        TextView badge = (TextView) tabs.getTabAt(0).getCustomView().findViewById(R.id.badge);
        Backend.await(screen, () -> "1".contentEquals(badge.getText()) && Backend.text(screen, "Classic week")
                && startingWith(screen, R.id.description, "Ugo hosts") != null && Backend.text(screen, home.getString(R.string.common_load_more)));

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        startingWith(screen, R.id.description, "Ugo hosts").performClick();
        assertEquals(EventActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        startingWith(screen, R.id.loadMore, home.getString(R.string.common_load_more)).performClick();
        assertEquals(ParseActivityActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
