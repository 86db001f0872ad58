/*
 * Robolectric tests for HostActivity, the form that creates an event. One test presses create on
 * an empty form and expects a prompt. The other fills the address and the match by faking the
 * results of the screens the form starts, then creates the event. It checks the stored Event
 * through the Backend helpers. The match must be handed over through ActivityObjectPasserManager
 * before the result arrives.
 */
package com.cydetia.sfc.Host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cydetia.sfc.Backend;
import com.cydetia.sfc.Event.EventActivity;
import com.cydetia.sfc.Match.Match;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.Cache.ActivityObjectPasserManager;
import com.parse.ParseQuery;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HostTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void creatingWithoutAddressOrMatchAsksForEverything() {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        // With no address, match or description, create shows the "fill everything" prompt instead
        // of saving.
        shadowOf(host).clickMenuItem(R.id.action_create);
        assertEquals(app.getString(R.string.host_an_event_please_fill_everything),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void hostingAMatchOpensTheNewEvent() throws Exception {
        JSONObject fan = Backend.newUser("Host Fan");
        Backend.signIn(fan);
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();

        // the address, from the places picker
        ((android.view.ViewGroup) host.findViewById(R.id.addressMRL)).getChildAt(0).performClick();
        // The address row starts the places picker for a result; the test answers it itself.
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        // Also takes that start off the plain started queue, so the next getNextStartedActivity
        // call returns the event screen.
        shadowOf(host).getNextStartedActivity();
        // The picker's reply carries name, address, latitude and longitude extras, and the form
        // shows the address.
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("place_name", "Home")
                .putExtra("place_address", "5 Rue de Rivoli, Paris").putExtra("place_latitude", 48.856).putExtra("place_longitude", 2.352));
        assertEquals("5 Rue de Rivoli, Paris", ((TextView) host.findViewById(R.id.address)).getText().toString());

        // the match, from the search screen, which hands it over as SearchActivity's list does
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        ((android.view.ViewGroup) host.findViewById(R.id.noMatchMRL)).getChildAt(0).performClick();
        Intent search = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).getNextStartedActivity();
        // The search screen is asked for matches.
        assertEquals("match", search.getStringExtra("parseObjectToSearch"));
        // Loads an Arsenal match with both teams included.
        Match match = new ParseQuery<>(Match.class).include("team1").include("team2")
                .get(Backend.first("Match", new JSONObject().put("matchTeam1ShortName_en_US", "Arsenal")));
        // Set before receiveResult, so the object is already in place when the form handles the
        // returned id.
        ActivityObjectPasserManager.getInstance().setParseObject(match);
        shadowOf(host).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("objectId", match.getObjectId()));

        ((EditText) host.findViewById(R.id.editDescription)).setText("Come and watch");
        shadowOf(host).clickMenuItem(R.id.action_create);
        // Creation is asynchronous; the event screen is started once the save completes.
        Backend.await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(EventActivity.class.getName(), opened.getComponent().getClassName());
        JSONObject event = Backend.get("Event", opened.getStringExtra("objectId"));
        assertEquals("Come and watch", event.getString("tagLine"));
        assertEquals(match.getObjectId(), event.getJSONObject("match").getString("objectId"));
        // The stored event carries the typed description, the chosen match and the signed-in fan
        // as host.
        assertEquals(fan.getString("objectId"), event.getJSONObject("hostUser").getString("objectId"));
    }
}
