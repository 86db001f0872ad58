/*
 * Calls server cloud functions end to end through LBParseCloud.callFunctionInBackground, then
 * reads the stored rows back with Backend's REST helpers. The call helper blocks until the
 * callback fires and leaves the outcome in the shared result and error fields, so each check on
 * error must follow its own call and come before the next one. args starts every parameter map
 * from LBParseCloud.defaultArgs. hostEvent signs in a host and creates an event at an upcoming
 * match, and three tests build on it. Backend.signIn switches the current user before each call
 * made on someone's behalf, so the order of sign-ins inside a test is part of what is checked.
 */
package com.cydetia.sfc.Utils.Parse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.cydetia.sfc.Backend;
import com.cydetia.sfc.Event.Event;
import com.cydetia.sfc.Utils.Tools.LBStringUtils;
import com.parse.FunctionCallback;
import com.parse.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The cloud functions the app's jobs rest on, called through LBParseCloud as the app calls them. */
@RunWith(RobolectricTestRunner.class)
public class CloudFunctionsTest {

    /**
     * Outcome of the latest call; call resets both first, so an error from an earlier call never
     * reaches a later assertion.
     */
    private Object result;
    private ParseException error;

    /**
     * Turns the asynchronous cloud call into a blocking one: the callback sets a one-element flag
     * and Backend.await polls it before the stored result is returned.
     */
    private Object call(String name, Map<String, Object> params) throws Exception {
        final boolean[] done = {false};
        result = null;
        error = null;
        LBParseCloud.callFunctionInBackground(name, params, null, new FunctionCallback<Object>() {
            @Override
            public void done(Object o, ParseException e) {
                result = o;
                error = e;
                done[0] = true;
            }
        }, false);
        Backend.await(() -> done[0]);
        return result;
    }

    /**
     * Arguments are read as key, value, key, value, and an odd count throws
     * ArrayIndexOutOfBoundsException on the last key. Caller values override defaults with the
     * same key; for example args("userId", "u1") gives the defaults plus userId=u1.
     */
    private static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> m = new HashMap<>(LBParseCloud.defaultArgs());
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    /**
     * Picks the first Match whose startAt is later than one hour (3,600,000 ms) from now, sent as
     * a Parse Date constraint under $gt, so the created event always has a future match.
     */
    private static String upcomingMatch() throws Exception {
        return Backend.first("Match", new JSONObject().put("startAt", new JSONObject().put("$gt",
                new JSONObject().put("__type", "Date").put("iso", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new java.util.Date(System.currentTimeMillis() + 3600000))))));
    }

    /**
     * Collects the objectId of each pointer in an array field. A field that is absent or not an
     * array gives an empty list instead of an exception.
     */
    private static List<String> ids(JSONObject object, String key) throws Exception {
        List<String> ids = new ArrayList<>();
        JSONArray list = object.optJSONArray(key);
        for (int i = 0; list != null && i < list.length(); i++) ids.add(list.getJSONObject(i).getString("objectId"));
        return ids;
    }

    /**
     * Signs the host in before createUserEvent with fixed coordinates 48.85, 2.35, no teams and
     * the upcoming match. The returned map's "event" entry is cast to Event to get its id, and the
     * test fails here if the call returned an error.
     */
    private String hostEvent(JSONObject host) throws Exception {
        Backend.signIn(host);
        Map<?, ?> created = (Map<?, ?>) call("createUserEvent", args("userId", host.getString("objectId"), "latitude", 48.85f, "longitude", 2.35f,
                "description", "Come over", "teamsIds", new ArrayList<String>(), "matchId", upcomingMatch()));
        assertNull(error);
        return ((Event) created.get("event")).getObjectId();
    }

    @Test
    public void hostedEventApplicationAccepted() throws Exception {
        JSONObject host = Backend.newUser("Host"), guest = Backend.newUser("Guest");
        // Records the action of each local broadcast matching "Event". It is registered before
        // hostEvent so the broadcast sent on creation cannot be missed.
        final List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("Event"));

        String eventId = hostEvent(host);
        JSONObject event = Backend.get("Event", eventId);
        // Right after creation the host is the only participant.
        assertEquals(Arrays.asList(host.getString("objectId")), ids(event, "participants"));
        assertEquals(48.85, event.getJSONObject("geoLoc").getDouble("latitude"), 1e-4);
        assertEquals("Come over", event.getString("tagLine"));
        JSONObject place = Backend.get("Venue", event.getJSONObject("venue").getString("objectId"));
        assertTrue(place.getBoolean("hostedByPersonnalUser"));
        // The venue created for a personal event takes its public address from the coordinates,
        // written as "latitude, longitude".
        assertEquals("48.85, 2.35", place.getString("publicAddress"));
        // matchDate must equal the match's startAt, compared through the ISO strings.
        assertEquals(Backend.get("Match", event.getJSONObject("match").getString("objectId")).getJSONObject("startAt").getString("iso"),
                event.getJSONObject("matchDate").getString("iso"));
        assertNotNull(Backend.first("Activity", new JSONObject().put("event", Backend.pointer("Event", eventId))));
        assertTrue(broadcasts.contains("Event"));

        // The guest applies; this adds them to applicationUsers and creates an EventApplication
        // with status 0.
        Backend.signIn(guest);
        call("participateIntoEvent", args("userId", guest.getString("objectId"), "eventId", eventId));
        assertNull(error);
        assertEquals(Arrays.asList(guest.getString("objectId")), ids(Backend.get("Event", eventId), "applicationUsers"));
        String applicationId = Backend.first("EventApplication", new JSONObject().put("event", Backend.pointer("Event", eventId)));
        assertEquals(0, Backend.get("EventApplication", applicationId).getInt("status"));

        // Only the host invites the applicant. The guest then joins participants and the
        // application's status moves from 0 to 1.
        Backend.signIn(host);
        call("inviteAnApplicantToEvent", args("fromUserId", host.getString("objectId"), "toUserId", guest.getString("objectId"),
                "eventId", eventId, "eventApplicationId", applicationId));
        assertNull(error);
        assertTrue(ids(Backend.get("Event", eventId), "participants").contains(guest.getString("objectId")));
        assertEquals(1, Backend.get("EventApplication", applicationId).getInt("status"));
    }

    @Test
    public void invitationsAcceptedAndDeclined() throws Exception {
        JSONObject host = Backend.newUser("Host"), yes = Backend.newUser("Yes"), no = Backend.newUser("No");
        String eventId = hostEvent(host);
        // Both invitees are listed in invitedUsers, so the count is 2.
        call("inviteUsersToEvent", args("fromUserId", host.getString("objectId"), "eventId", eventId,
                "toUsersIds", Arrays.asList(yes.getString("objectId"), no.getString("objectId"))));
        assertNull(error);
        assertEquals(2, ids(Backend.get("Event", eventId), "invitedUsers").size());

        Backend.signIn(no);
        // The invite row is found through its invite pointer to the invited user.
        String inviteId = Backend.first("EventInvite", new JSONObject().put("invite", Backend.pointer("_User", no.getString("objectId"))));
        // Ignoring the invite sets its status to 2 and lists the user in
        // invitedUsersThatHaveDeclined, while the other invitee's participateIntoEvent sets their
        // invite's status to 1.
        call("userIgnoredEventInvite", args("userId", no.getString("objectId"), "eventId", eventId, "eventInviteId", inviteId));
        assertNull(error);
        assertEquals(2, Backend.get("EventInvite", inviteId).getInt("status"));
        assertTrue(ids(Backend.get("Event", eventId), "invitedUsersThatHaveDeclined").contains(no.getString("objectId")));

        Backend.signIn(yes);
        call("participateIntoEvent", args("userId", yes.getString("objectId"), "eventId", eventId));
        assertNull(error);
        assertTrue(ids(Backend.get("Event", eventId), "participants").contains(yes.getString("objectId")));
        String acceptedId = Backend.first("EventInvite", new JSONObject().put("invite", Backend.pointer("_User", yes.getString("objectId"))));
        assertEquals(1, Backend.get("EventInvite", acceptedId).getInt("status"));
    }

    @Test
    public void onlyTheRightPeopleLeaveOrDelete() throws Exception {
        JSONObject host = Backend.newUser("Host"), guest = Backend.newUser("Guest");
        String eventId = hostEvent(host);
        // The host may not cancel participation in their own event. Only the message prefix is
        // checked; if the call succeeded, error would be null and the test would fail on
        // getMessage.
        call("cancelEventParticipation", args("userId", host.getString("objectId"), "eventId", eventId));
        assertTrue(error.getMessage().startsWith("SFCCloudCodeError-"));

        Backend.signIn(guest);
        // A user who is not the host may not cancel the event.
        call("cancelUserEvent", args("userId", guest.getString("objectId"), "eventId", eventId));
        assertTrue(error.getMessage().startsWith("SFCCloudCodeError-"));
        call("participateIntoEvent", args("userId", guest.getString("objectId"), "eventId", eventId));
        String applicationId = Backend.first("EventApplication", new JSONObject().put("event", Backend.pointer("Event", eventId)));

        Backend.signIn(host);
        // The host calls this with the applicant's id as userId. After that, the ignored guest's
        // new application is refused.
        call("ignoreAnEventApplicant", args("userId", guest.getString("objectId"), "eventId", eventId, "eventApplicationId", applicationId));
        assertNull(error);
        assertTrue(ids(Backend.get("Event", eventId), "applicationIgnoredUsers").contains(guest.getString("objectId")));
        Backend.signIn(guest);
        call("participateIntoEvent", args("userId", guest.getString("objectId"), "eventId", eventId));
        assertTrue(error.getMessage().startsWith("SFCCloudCodeError-"));

        JSONObject invitee = Backend.newUser("Invitee");
        // Backend.cloud calls the function directly, outside LBParseCloud, so result and error are
        // left as they were; the pending invite must exist before the event is cancelled.
        Backend.cloud("inviteUsersToEvent", new JSONObject().put("fromUserId", host.getString("objectId")).put("eventId", eventId)
                .put("toUsersIds", new org.json.JSONArray().put(invitee.getString("objectId"))));
        String inviteId = Backend.first("EventInvite", new JSONObject().put("invite", Backend.pointer("_User", invitee.getString("objectId"))));
        Backend.signIn(host);
        // Cancelling flags the event with hasBeenDeleted, and the row can still be read
        // afterwards.
        call("cancelUserEvent", args("userId", host.getString("objectId"), "eventId", eventId));
        assertNull(error);
        assertTrue(Backend.get("Event", eventId).getBoolean("hasBeenDeleted"));
        // the invitation waiting for an answer is closed with the event
        assertEquals(2, Backend.get("EventInvite", inviteId).getInt("status"));
    }

    @Test
    public void venueEventJoinedAndLeft() throws Exception {
        JSONObject fan = Backend.newUser("Fan");
        Backend.signIn(fan);
        // Uses an existing event whose hostedByPersonnalUser is false. The fan joins participants
        // directly, without going through an application.
        String eventId = Backend.first("Event", new JSONObject().put("hostedByPersonnalUser", false));
        call("participateIntoEvent", args("userId", fan.getString("objectId"), "eventId", eventId));
        assertNull(error);
        assertTrue(ids(Backend.get("Event", eventId), "participants").contains(fan.getString("objectId")));
        call("cancelEventParticipation", args("userId", fan.getString("objectId"), "eventId", eventId));
        assertNull(error);
        assertFalse(ids(Backend.get("Event", eventId), "participants").contains(fan.getString("objectId")));
    }

    @Test
    public void reportAbuseIsKept() throws Exception {
        JSONObject fan = Backend.newUser("Fan"), other = Backend.newUser("Rude");
        Backend.signIn(fan);
        // abuseClassName names the class of the reported object, here a user.
        call("reportAbuse", args("fromUserId", fan.getString("objectId"), "abuseObjectId", other.getString("objectId"), "abuseClassName", "_User", "comment", "insults"));
        assertNull(error);
        String abuseId = Backend.first("Abuse", new JSONObject().put("abuseObjectId", other.getString("objectId")));
        assertEquals("insults", Backend.get("Abuse", abuseId).getString("comment"));
    }

    @Test
    public void chatMessageUpdatesBothInboxRows() throws Exception {
        JSONObject me = Backend.newUser("Me"), you = Backend.newUser("You");
        // Builds a two-member chat group and one LBChatUserGroup row per member, each starting at
        // 0 unread and 0 total, so the counts after one message are exact.
        JSONObject group = Backend.create("LBChatGroup", new JSONObject().put("participant",
                new JSONArray().put(Backend.pointer("_User", me.getString("objectId"))).put(Backend.pointer("_User", you.getString("objectId")))));
        for (JSONObject u : new JSONObject[]{me, you}) {
            Backend.create("LBChatUserGroup", new JSONObject().put("user", Backend.pointer("_User", u.getString("objectId")))
                    .put("group", Backend.pointer("LBChatGroup", group.getString("objectId"))).put("unreadMessage", 0).put("totalNbMessage", 0));
        }
        Backend.signIn(me);
        // A plain map instead of args, so none of the default arguments are sent.
        Map<String, Object> params = new HashMap<>();
        params.put("userId", me.getString("objectId"));
        params.put("displayName", "Me");
        params.put("groupId", group.getString("objectId"));
        params.put("text", "See you at the bar");
        call("sendChatMessage", params);
        assertNull(error);
        // The function returns the saved message as a ParseObject.
        assertEquals("See you at the bar", ((com.parse.ParseObject) result).getString("text"));
        JSONObject yours = Backend.get("LBChatUserGroup", Backend.first("LBChatUserGroup", new JSONObject().put("user", Backend.pointer("_User", you.getString("objectId")))));
        JSONObject mine = Backend.get("LBChatUserGroup", Backend.first("LBChatUserGroup", new JSONObject().put("user", Backend.pointer("_User", me.getString("objectId")))));
        // After one message the recipient has 1 unread and the sender 0. The sender's total
        // becomes 1, and the recipient's row carries the text as lastMessage.
        assertEquals(1, yours.getInt("unreadMessage"));
        assertEquals(0, mine.getInt("unreadMessage"));
        assertEquals(1, mine.getInt("totalNbMessage"));
        assertEquals("See you at the bar", yours.getString("lastMessage"));
    }

    @Test
    public void serverKeptValuesFollowTheAppsRules() throws Exception {
        // The server builds searchString from name and shortName. The expected value applies the
        // app's own stringForSearch to the name (with its trailing space) and the short name
        // joined by one more space, so server and client must normalise the same way.
        JSONObject team = Backend.create("Team", new JSONObject().put("name", "  ÉSTAC Troyes ").put("shortName", "Troyes"));
        assertEquals(LBStringUtils.stringForSearch("  ÉSTAC Troyes  Troyes"), Backend.get("Team", team.getString("objectId")).getString("searchString"));

        JSONObject rated = Backend.newUser("Rated"), a = Backend.newUser("A"), b = Backend.newUser("B");
        // Two ratings of 4 and 2 for the same user give ratingsCount 2 and ratingsSum 4 + 2 = 6,
        // kept by the server as the ratings are created.
        for (Object[] r : new Object[][]{{a, 4}, {b, 2}}) {
            Backend.create("Rating", new JSONObject().put("fromUser", Backend.pointer("_User", ((JSONObject) r[0]).getString("objectId")))
                    .put("toUser", Backend.pointer("_User", rated.getString("objectId"))).put("rating", r[1]));
        }
        JSONObject after = Backend.get("_User", rated.getString("objectId"));
        assertEquals(2, after.getInt("ratingsCount"));
        assertEquals(6, after.getInt("ratingsSum"));
    }

    @Test
    public void facebookSignInAcceptsOnlyTheStandInsTokens() throws Exception {
        // Signs up through REST with Facebook authData carrying the token from
        // FacebookAccounts.tokenFor. The created user's fbid must equal the Facebook id.
        JSONObject account = com.facebook.FacebookAccounts.find("100002");
        JSONObject authData = new JSONObject().put("facebook", new JSONObject().put("id", "100002").put("access_token", com.facebook.FacebookAccounts.tokenFor(account)));
        JSONObject user = Backend.rest("POST", "/users", new JSONObject().put("authData", authData));
        assertEquals("100002", Backend.get("_User", user.getString("objectId")).getString("fbid"));
        try {
            // The same POST with a replaced token must fail. Backend.rest throws
            // IllegalStateException, whose message must contain 101. The AssertionError is not an
            // IllegalStateException, so if the POST is accepted it escapes the catch and fails the
            // test.
            authData.getJSONObject("facebook").put("access_token", "fbstub-forged");
            Backend.rest("POST", "/users", new JSONObject().put("authData", authData));
            throw new AssertionError("a forged token was accepted");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("101"));
        }
    }
}
