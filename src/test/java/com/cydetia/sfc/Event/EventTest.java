/*
 * Robolectric tests that drive the event screens against a live backend reached through the
 * Backend helpers. Each test creates users and events with those helpers, signs one user in, opens
 * EventActivity through open, and acts on its menu, floating button, dialogs and broadcasts. It
 * then checks the outcome in two places: on screen through fab, menu and answer, and in the stored
 * Event record through among and Backend.get. Screens opened by the activity are rebuilt from the
 * intents it started, so control follows the app from screen to screen.
 */
package com.cydetia.sfc.Event;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cydetia.sfc.Backend;
import com.cydetia.sfc.Chat.ChatActivity;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.Host.HostActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Suggestion.SuggestionActivity;
import com.cydetia.sfc.Utils.RefreshLocation.RefreshLocationManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Hosting and joining events, through EventActivity and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class EventTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private EventActivity open(String eventId) throws Exception {
        // The event id goes in the "objectId" extra. setup() takes the activity through create,
        // start and resume before its data arrives.
        EventActivity screen = Robolectric.buildActivity(EventActivity.class, new Intent(app, EventActivity.class).putExtra("objectId", eventId)).setup().get();
        // Both conditions are needed: dataObject alone can be set while the progress view still
        // shows, and later assertions read views that are filled once loading ends.
        Backend.await(() -> screen.dataObject != null && screen.findViewById(R.id.progressEvent).getVisibility() == View.GONE);
        return screen;
    }

    /** The menu as the toolbar shows it. */
    private static Menu menu(EventActivity screen) {
        // A fresh MenuBuilder lets onCreateOptionsMenu inflate into a menu whose item visibility
        // can be read, including items the toolbar hides.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    private static String fab(EventActivity screen) {
        Button fab = (Button) screen.findViewById(R.id.fab);
        // Returns the button's label, or null when it is not visible; a hidden button therefore
        // compares equal to null, as for a cancelled event.
        return fab.getVisibility() == View.VISIBLE ? fab.getText().toString() : null;
    }

    private static Dialog shownDialog() throws InterruptedException {
        // A ProgressDialog can be the latest dialog while a backend call runs, so it is skipped.
        // The wait lasts until a prompt the test can answer is actually showing.
        Backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Body for the "inviteUsersToEvent" cloud call: sender id, event id and a one-element array
     * holding the guest's id.
     */
    private static JSONObject invite(JSONObject host, String eventId, JSONObject guest) throws Exception {
        return new JSONObject().put("fromUserId", host.getString("objectId")).put("eventId", eventId)
                .put("toUsersIds", new JSONArray().put(guest.getString("objectId")));
    }

    private static JSONObject join(JSONObject user, String eventId) throws Exception {
        // Body for the "participateIntoEvent" cloud call: one user and one event.
        return new JSONObject().put("userId", user.getString("objectId")).put("eventId", eventId);
    }

    private static boolean among(String eventId, String key, JSONObject user) {
        try {
            // Substring test on the array's JSON text, so it matches the id whether the array
            // holds plain ids or pointer objects. A missing key makes optJSONArray return null,
            // and the resulting exception is caught as false. That lets the check sit inside a
            // wait before the field exists.
            return Backend.get("Event", eventId).optJSONArray(key).toString().contains(user.getString("objectId"));
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void hostEditsHisEventAndTheScreenShowsTheChange() throws Exception {
        JSONObject host = Backend.newUser("Edith");
        Backend.signIn(host);
        String eventId = Backend.hostEvent(host);
        EventActivity screen = open(eventId);
        // Edit is offered because the signed-in user is the event's host.
        assertTrue(menu(screen).findItem(R.id.action_edit).isVisible());

        shadowOf(screen).clickMenuItem(R.id.action_edit);
        // The edit form is built from the intent the event screen started, so it receives exactly
        // the extras the app passed.
        HostActivity form = Robolectric.buildActivity(HostActivity.class, Backend.started(screen, HostActivity.class)).setup().get();
        EditText description = (EditText) form.findViewById(R.id.editDescription);
        // The form opens pre-filled with the description the event was hosted with.
        assertEquals("Come over", description.getText().toString());
        description.setText("Bring snacks");
        shadowOf(form).clickMenuItem(R.id.action_edit);

        // The screen must reload its own dataObject after the form saves; the record check below
        // alone would not prove the screen changed.
        Backend.await(() -> "Bring snacks".equals(screen.dataObject.tagline()));
        assertTrue(form.isFinishing());
        // The form's description is stored in the Event's "tagLine" field.
        assertEquals("Bring snacks", Backend.get("Event", eventId).getString("tagLine"));
        // the reload told the location manager that it is over, so later triggers can fire again
        assertFalse(RefreshLocationManager.entityForObserver(screen).reloadInProgress);
    }

    @Test
    public void eventScreenShowsItsPartsAndTabsForEachAndFollowsTheBroadcasts() throws Exception {
        JSONObject host = Backend.newUser("Hank"), guest = Backend.newUser("Gina");
        String eventId = Backend.hostEvent(host);

        Backend.signIn(host);
        EventActivity mine = open(eventId);
        // The screen shows the team name and the host's name somewhere in its view tree.
        assertTrue(Backend.text(Backend.screen(mine), "Arsenal"));
        assertTrue(Backend.text(Backend.screen(mine), "Hank"));
        TabLayout tabs = (TabLayout) mine.findViewById(R.id.tab_layout);
        // The host gets three tabs, the first labelled with the invitation count, here 0.
        assertEquals(3, tabs.getTabCount());
        assertEquals(app.getString(R.string.event_detail_invitations_number, 0), tabs.getTabAt(0).getText().toString());
        // A host's button invites people.
        assertEquals(app.getString(R.string.host_an_event_action_invite), fab(mine));

        Backend.signIn(guest);
        EventActivity theirs = open(eventId);
        // A guest sees the second tab bar instead, with two tabs, and a button to apply.
        assertEquals(View.VISIBLE, theirs.findViewById(R.id.tab_layout2).getVisibility());
        assertEquals(2, ((TabLayout) theirs.findViewById(R.id.tab_layout2)).getTabCount());
        assertEquals(app.getString(R.string.event_detail_actions_apply), fab(theirs));

        // the host invites her: the screen reloads on the broadcast and offers to accept
        Backend.cloud("inviteUsersToEvent", invite(host, eventId, guest));
        // The local "EventInvite" broadcast is what makes the open guest screen reload and pick up
        // the new invitation.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("EventInvite"));
        Backend.await(() -> app.getString(R.string.common_actions_accept).equals(fab(theirs)));

        // Sets the flag straight through REST, without the app, then reopens to see how a
        // cancelled event is shown.
        Backend.rest("PUT", "/classes/Event/" + eventId, new JSONObject().put("hasBeenDeleted", true));
        EventActivity cancelled = open(eventId);
        // The title gets the cancelled marker in brackets after the word for event.
        assertEquals(app.getString(R.string.common_titles_event) + " - [" + app.getString(R.string.common_canceled) + "]",
                ((TextView) cancelled.findViewById(R.id.toolbar_title)).getText().toString());
        // A cancelled event offers no button and no report action.
        assertEquals(null, fab(cancelled));
        assertFalse(menu(cancelled).findItem(R.id.action_report).isVisible());
    }

    @Test
    public void applyingToAHostedEventOffersToWriteToTheHost() throws Exception {
        JSONObject host = Backend.newUser("Hugo"), guest = Backend.newUser("Gabe");
        String eventId = Backend.hostEvent(host);
        Backend.signIn(guest);
        EventActivity screen = open(eventId);
        // For a guest the button applies to the event.
        screen.findViewById(R.id.fab).performClick();

        Dialog ask = shownDialog();
        // The application is already stored while the dialog is still up, so answering it does not
        // decide the application.
        assertTrue(among(eventId, "applicationUsers", guest));
        ((android.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent chat = Backend.started(screen, ChatActivity.class);
        // The chat's prefilled message names the host.
        assertTrue(chat.getStringExtra(ChatActivity.MESSAGE_EXTRA_KEY).contains("Hugo"));
        // A chat user group row ties the guest to the chat id the intent carries.
        assertTrue(Backend.exists("LBChatUserGroup", new JSONObject().put("user", Backend.pointer("_User", guest.getString("objectId")))
                .put("objectId", chat.getStringExtra("objectId"))));
    }

    @Test
    public void joiningAVenueEventThenSharingIt() throws Exception {
        JSONObject fan = Backend.newUser("Fanny");
        Backend.signIn(fan);
        // Takes an event not hosted by a personal user, that is a venue's event, which anyone can
        // join directly.
        String eventId = Backend.first("Event", new JSONObject().put("hostedByPersonnalUser", false));
        EventActivity screen = open(eventId);
        assertEquals(app.getString(R.string.event_detail_actions_join), fab(screen));
        screen.findViewById(R.id.fab).performClick();
        // Once joined, the same button turns into share.
        Backend.await(() -> app.getString(R.string.event_detail_actions_share).equals(fab(screen)));
        assertTrue(among(eventId, "participants", fan));

        // Runs one second of the main looper's pending work before the next click.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screen.findViewById(R.id.fab).performClick();
        Intent options = Backend.started(screen, ShareOptionsActivity.class);
        // The share text ends with the event link taken from resources.
        assertTrue(options.getStringExtra(Intent.EXTRA_TEXT).endsWith(app.getString(R.string.share_event_url)));
        ShareOptionsActivity share = Robolectric.buildActivity(ShareOptionsActivity.class, options).setup().get();
        ((android.view.ViewGroup) share.findViewById(R.id.noMRL)).getChildAt(0).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        // The share sheet is a chooser wrapping an ACTION_SEND that keeps the subject the event
        // screen put in its intent.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(options.getStringExtra(Intent.EXTRA_SUBJECT), sent.getStringExtra(Intent.EXTRA_SUBJECT));

        // "yes" invites people from the app instead
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((android.view.ViewGroup) share.findViewById(R.id.yesMRL)).getChildAt(0).performClick();
        // The suggestion screen is given the event id, so invitations go to this event.
        assertEquals(eventId, Backend.started(share, SuggestionActivity.class).getStringExtra("eventId"));
    }

    @Test
    public void leavingAndDeletingFollowTheirRules() throws Exception {
        // Two guests are invited and then join, so the event has participants when the host
        // deletes it.
        JSONObject host = Backend.newUser("Hera"), first = Backend.newUser("Finn"), second = Backend.newUser("Sara");
        String eventId = Backend.hostEvent(host);
        for (JSONObject guest : new JSONObject[]{first, second}) {
            Backend.cloud("inviteUsersToEvent", invite(host, eventId, guest));
            Backend.cloud("participateIntoEvent", join(guest, eventId));
        }

        Backend.signIn(first);
        EventActivity theirs = open(eventId);
        Menu guestMenu = menu(theirs);
        // A guest may leave but not delete.
        assertTrue(guestMenu.findItem(R.id.action_leave).isVisible());
        assertFalse(guestMenu.findItem(R.id.action_delete).isVisible());
        shadowOf(theirs).clickMenuItem(R.id.action_leave);
        // Leaving takes the guest out of the stored participants.
        Backend.await(() -> !among(eventId, "participants", first));

        Backend.signIn(host);
        EventActivity mine = open(eventId);
        Menu hostMenu = menu(mine);
        // The host may delete but not leave.
        assertFalse(hostMenu.findItem(R.id.action_leave).isVisible());
        assertTrue(hostMenu.findItem(R.id.action_delete).isVisible());
        shadowOf(mine).clickMenuItem(R.id.action_delete);
        // Delete asks first; the message is the cancel text formatted with the count 2.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) shownDialog();
        assertEquals(app.getString(R.string.event_detail_actions_cancel_message, 2),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming closes the screen. The event stays stored, flagged "hasBeenDeleted", rather
        // than removed.
        Backend.await(mine::isFinishing);
        assertTrue(Backend.get("Event", eventId).getBoolean("hasBeenDeleted"));
    }

    @Test
    public void hostInvitesHisFollowingsAndSeesThemInTheInvitations() throws Exception {
        JSONObject host = Backend.newUser("Hal"), friend = Backend.newUser("Fiona");
        // Makes the friend one of the host's favourite users before sign-in, so the picker has
        // someone to offer.
        Backend.rest("PUT", "/users/" + host.getString("objectId"), new JSONObject().put("favorite_Users",
                new JSONArray().put(Backend.pointer("_User", friend.getString("objectId")))));
        Backend.signIn(host);
        String eventId = Backend.hostEvent(host);
        EventActivity screen = open(eventId);
        screen.findViewById(R.id.fab).performClick();
        Intent invite = Backend.started(screen, SuggestionActivity.class);
        // The host's button opens the suggestion screen in "invite" mode.
        assertEquals("invite", invite.getStringExtra("action"));

        SuggestionActivity picker = Robolectric.buildActivity(SuggestionActivity.class, invite).setup().get();
        // The friend's row appears only once the picker has loaded its list.
        Backend.await(() -> Backend.row(Backend.screen(picker), "Fiona") != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Backend.row(Backend.screen(picker), "Fiona").performClick();
        // Saving the picker sends the invitation; the event's invitedUsers array must then hold
        // exactly one entry.
        shadowOf(picker).clickMenuItem(R.id.action_save);
        Backend.await(() -> Backend.length("Event", eventId, "invitedUsers") == 1);

        TabLayout tabs = (TabLayout) screen.findViewById(R.id.tab_layout);
        // The still-open event screen must refresh by itself: three tabs, the first now counting 1
        // invitation, and the friend's name shown.
        Backend.await(Backend.screen(screen), () -> tabs.getTabCount() == 3
                && app.getString(R.string.event_detail_invitations_number, 1).equals(tabs.getTabAt(0).getText().toString()));
        Backend.await(Backend.screen(screen), () -> Backend.text(Backend.screen(screen), "Fiona"));
    }

    @Test
    public void reportingTheEventAndWritingToItsHost() throws Exception {
        JSONObject host = Backend.newUser("Hope"), fan = Backend.newUser("Rex");
        String eventId = Backend.hostEvent(host);
        Backend.signIn(fan);
        EventActivity screen = open(eventId);

        shadowOf(screen).clickMenuItem(R.id.action_report);
        android.support.v7.app.AlertDialog report = (android.support.v7.app.AlertDialog) shownDialog();
        Backend.editText(report.getWindow().getDecorView()).setText("not a real bar");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        JSONObject kept = new JSONObject().put("abuseObjectId", eventId).put("abuseClassName", "Event").put("comment", "not a real bar");
        // The report becomes an "Abuse" row naming the event, its class and the typed comment.
        Backend.await(() -> Backend.exists("Abuse", kept));

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Writing to the host opens a chat and creates a chat group with the host as participant.
        shadowOf(screen).clickMenuItem(R.id.action_message_to_user);
        Intent chat = Backend.started(screen, ChatActivity.class);
        assertNotNull(chat.getStringExtra("objectId"));
        assertTrue(Backend.exists("LBChatGroup", new JSONObject().put("participant", Backend.pointer("_User", host.getString("objectId")))));
    }

    /** The accept or ignore button of the Explore row whose sentence starts with that pseudo. */
    private static View answer(View root, String pseudo, int button) {
        if (!root.isShown()) return null;
        if (root.getId() == R.id.description && ((TextView) root).getText().toString().startsWith(pseudo + " ")) {
            View row = root;
            while (row.findViewById(button) == null) row = (View) row.getParent();
            return row.findViewById(button);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                View v = answer(((android.view.ViewGroup) root).getChildAt(i), pseudo, button);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Home, then the Explore tab, as the user taps it. */
    private static HomeActivity explore() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.main_tab_layout)).getTabAt(0).select();
        return home;
    }

    @Test
    @Config(qualifiers = "h1600dp") // a tall screen holds every row of the feed
    public void answeringApplicationsAndInvitationsOnTheExploreTab() throws Exception {
        // Setup: Yann and Noah apply to Max's event. Olga and Dora each invite Max to their own
        // event.
        JSONObject me = Backend.newUser("Max"), yes = Backend.newUser("Yann"), no = Backend.newUser("Noah"), other = Backend.newUser("Olga");
        String mine = Backend.hostEvent(me);
        Backend.cloud("participateIntoEvent", join(yes, mine));
        Backend.cloud("participateIntoEvent", join(no, mine));
        String theirs = Backend.hostEvent(other), declined = Backend.hostEvent(Backend.newUser("Dora"));
        Backend.cloud("inviteUsersToEvent", invite(other, theirs, me));
        // The host is read back from the event's hostUser object, since invite only needs its
        // objectId.
        Backend.cloud("inviteUsersToEvent", invite(Backend.get("Event", declined).getJSONObject("hostUser"), declined, me));

        Backend.signIn(me);
        HomeActivity home = explore();
        // Both the Yann application row and the Olga invitation row must be on screen before any
        // answer.
        Backend.await(Backend.screen(home), () -> answer(Backend.screen(home), "Yann", R.id.accept) != null && answer(Backend.screen(home), "Olga", R.id.accept) != null);

        // Accepting an application adds the applicant to participants and takes the row off the
        // feed.
        answer(Backend.screen(home), "Yann", R.id.accept).performClick();
        Backend.await(() -> among(mine, "participants", yes));
        Backend.await(Backend.screen(home), () -> answer(Backend.screen(home), "Yann", R.id.accept) == null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Ignoring an application stores the user under applicationIgnoredUsers.
        answer(Backend.screen(home), "Noah", R.id.ignore).performClick();
        Backend.await(() -> among(mine, "applicationIgnoredUsers", no));

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Accepting an invitation makes the signed-in user a participant of that event.
        answer(Backend.screen(home), "Olga", R.id.accept).performClick();
        Backend.await(() -> among(theirs, "participants", me));
        Backend.await(Backend.screen(home), () -> answer(Backend.screen(home), "Dora", R.id.ignore) != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Ignoring an invitation stores the user under invitedUsersThatHaveDeclined.
        answer(Backend.screen(home), "Dora", R.id.ignore).performClick();
        Backend.await(() -> among(declined, "invitedUsersThatHaveDeclined", me));
        // Both answered invitations must leave the feed.
        Backend.await(Backend.screen(home), () -> answer(Backend.screen(home), "Dora", R.id.ignore) == null && answer(Backend.screen(home), "Olga", R.id.accept) == null);
    }

    @Test
    public void suggestionsNearMyFavouriteVenuesOpenTheEvent() throws Exception {
        JSONObject fan = Backend.newUser("Sue");
        // The fan's favourite venue is The Kop Bar; the suggestions should come from events there.
        String kop = Backend.first("Venue", new JSONObject().put("name", "The Kop Bar"));
        Backend.rest("PUT", "/users/" + fan.getString("objectId"), new JSONObject().put("favoriteVenues", new JSONArray().put(Backend.pointer("Venue", kop))));
        Backend.signIn(fan);
        HomeActivity home = explore();
        // A suggestion card counts once its date and hour view is visible.
        Backend.await(Backend.screen(home), () -> Backend.shown(Backend.screen(home), R.id.dateHour) != null);
        View card = Backend.shown(Backend.screen(home), R.id.dateHour);
        while (card.getId() != R.id.materialLayout) card = (View) card.getParent();
        ((android.view.ViewGroup) card).getChildAt(0).performClick();
        Intent opened = Backend.started(home, EventActivity.class);
        // The opened event must be held at the favourite venue.
        assertEquals(kop, Backend.get("Event", opened.getStringExtra("objectId")).getJSONObject("venue").getString("objectId"));
    }
}
