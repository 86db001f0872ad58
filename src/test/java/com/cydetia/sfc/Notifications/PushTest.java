/*
 * Checks the path a push takes from a backend cloud function to the app. deviceUser() ties this
 * device's installation to a new user, and a cloud call triggers a push. deliverPushes() then
 * polls the backend for the pushes it kept and hands them to the app. Each case reads what
 * resulted: a started alert, a local broadcast, a refreshed chat or a system notification. Started
 * activities are queued on the application and on each screen, so cases clear those queues before
 * the push and read them with nextScreen() or see() afterwards.
 */
package com.cydetia.sfc.Notifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.cydetia.sfc.Backend;
import com.cydetia.sfc.Chat.Chat;
import com.cydetia.sfc.Chat.ChatActivity;
import com.cydetia.sfc.Event.EventActivity;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.Activity.AlertDialogActivity;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes the backend sends for another user's action, delivered to the app as the device's push service does. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** A signed-in user (with the private data sign-up gives) whose installation is this device's. */
    private static JSONObject deviceUser(String pseudo) throws Exception {
        // The private data's email is the pseudo lower-cased under the example domain, attached as
        // sign-up would attach it.
        JSONObject me = Backend.newUser(pseudo);
        JSONObject privateData = Backend.create("UserPrivateData", new JSONObject().put("email", pseudo.toLowerCase() + "@example.org"));
        Backend.rest("PUT", "/users/" + me.getString("objectId"), new JSONObject().put("userPrivateData", Backend.pointer("UserPrivateData", privateData.getString("objectId"))));
        Backend.signIn(me);
        // signing in ties the device's installation to the user (ParseUserLoginManager)
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("user", ParseUser.getCurrentUser());
        // save() blocks until the backend has stored the installation's user, so a push aimed at
        // this user can reach this installation.
        installation.save();
        return me;
    }

    /** The device's push service: the pushes the backend kept for this installation, handed to the app. */
    private JSONArray deliverPushes() throws Exception {
        JSONArray pushes = new JSONArray();
        // Polls every 200 ms for up to 10 seconds until at least one push is kept. If none
        // arrives, an empty array is delivered and returned.
        long end = System.currentTimeMillis() + 10000;
        while (pushes.length() == 0 && System.currentTimeMillis() < end) {
            pushes = Backend.keptPushes();
            Thread.sleep(200);
        }
        Backend.deliver(app, pushes);
        // Idling the main looper runs the handlers the delivery posted before the test looks at
        // the result.
        ShadowLooper.idleMainLooper();
        return pushes;
    }

    /**
     * Registers one local receiver per action. All of them append to the single returned list,
     * which keeps filling as later broadcasts arrive.
     */
    private List<String> broadcasts(String... actions) {
        final List<String> seen = new ArrayList<>();
        for (String action : actions) {
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    seen.add(intent.getAction());
                }
            }, new IntentFilter(action));
        }
        return seen;
    }

    /**
     * Waits until the application's started-activity queue is non-empty, then takes its first
     * intent.
     */
    private static Intent nextScreen() throws InterruptedException {
        Backend.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Answers "see" on the alert; the screen it opens. */
    private static Intent see(AlertDialogActivity dialog) throws InterruptedException {
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the latest dialog is the "see" answer. The test waits for the
        // alert activity to start its target.
        Backend.await(() -> shadowOf(dialog).peekNextStartedActivity() != null);
        return shadowOf(dialog).getNextStartedActivity();
    }

    /** A conversation between me and another user, through the app's Chat.startChatActivityBetween; my row's id. */
    private static String[] conversation(HomeActivity screen, JSONObject other) throws Exception {
        // The queue is cleared so the chat screen's intent is the next started one.
        shadowOf(screen).clearNextStartedActivities();
        Chat.startChatActivityBetween(screen, false, ParseUser.getCurrentUser(), ParseUser.createWithoutData(ParseUser.class, other.getString("objectId")));
        Backend.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        String myRow = shadowOf(screen).getNextStartedActivity().getStringExtra("objectId");
        // Returns my LBChatUserGroup row id, then the group id read from that row's group pointer,
        // which sendChatMessage needs.
        return new String[]{myRow, Backend.get("LBChatUserGroup", myRow).getJSONObject("group").getString("objectId")};
    }

    private static void say(JSONObject from, String group, String text) throws Exception {
        // Sends the message through the sendChatMessage cloud function as the other user. Its
        // fixed display name becomes the sender prefix in the alert.
        Backend.cloud("sendChatMessage", new JSONObject().put("userId", from.getString("objectId")).put("displayName", "Kim").put("groupId", group).put("text", text));
    }

    @Test
    public void anInvitationReachesTheDeviceAsAPushAndShowsItsAlert() throws Exception {
        JSONObject me = deviceUser("Gus"), host = Backend.newUser("Hana");
        // Home is set up so a screen is in front. Earlier starts are then cleared so only the
        // push's alert remains in the queue.
        Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        List<String> seen = broadcasts("EventInvite");

        String eventId = Backend.hostEvent(host);
        Backend.cloud("inviteUsersToEvent", new JSONObject().put("fromUserId", host.getString("objectId")).put("eventId", eventId)
                .put("toUsersIds", new JSONArray().put(me.getString("objectId"))));
        JSONArray pushes = deliverPushes();
        // The invitation must produce exactly one kept push, and its type must be "invite".
        assertEquals(1, pushes.length());
        assertEquals("invite", pushes.getJSONObject(0).getString("type"));

        Intent alert = nextScreen();
        assertEquals(AlertDialogActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("Hana invites you to watch Arsenal - Liverpool", alert.getStringExtra("message"));
        assertTrue(seen.contains("EventInvite"));
        // "see" opens the Explore tab, where the invitation waits
        AlertDialogActivity dialog = Robolectric.buildActivity(AlertDialogActivity.class, alert).setup().get();
        Intent home = see(dialog);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // The "see" answer must ask Home for tab index 0.
        assertEquals(0, home.getIntExtra("CurrentTabIndex", -1));
        HomeActivity explore = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // The wait ends when the host's pseudo shows in the Explore tab's texts.
        Backend.await(Backend.screen(explore), () -> Backend.texts(Backend.screen(explore)).contains("Hana"));
    }

    @Test
    public void aChatPushShowsTheAlertWhoseSeeOpensTheConversation() throws Exception {
        deviceUser("Lou");
        JSONObject other = Backend.newUser("Kim");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String[] chat = conversation(home, other);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        List<String> seen = broadcasts("LBChatMessage");

        say(other, chat[1], "On my way");
        deliverPushes();
        Intent alert = nextScreen();
        assertEquals(AlertDialogActivity.class.getName(), alert.getComponent().getClassName());
        // The alert carries the class "UserChatGroup" and a message formed as sender name, colon
        // and text.
        assertEquals("UserChatGroup", alert.getStringExtra("class"));
        assertEquals("Kim: On my way", alert.getStringExtra("message"));
        assertTrue(seen.contains("LBChatMessage"));

        Intent opened = see(Robolectric.buildActivity(AlertDialogActivity.class, alert).setup().get());
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        // "see" must open the conversation by my own row id, chat[0].
        assertEquals(chat[0], opened.getStringExtra("objectId"));
    }

    @Test
    public void aChatPushForTheOpenConversationOnlyRefreshesIt() throws Exception {
        deviceUser("Max");
        JSONObject other = Backend.newUser("Kim");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String[] chat = conversation(home, other);
        // The chat screen is open and its data loaded before the message is sent, so the push
        // arrives while this conversation is in front.
        ChatActivity open = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class).putExtra("objectId", chat[0])).setup().get();
        Backend.await(() -> open.dataObject != null);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        say(other, chat[1], "Kick-off in five");
        deliverPushes();
        // The new message must appear in the open chat's views, and no alert may be started.
        Backend.await(open.getWindow().getDecorView(), () -> Backend.texts(open.getWindow().getDecorView()).contains("[Kick-off in five]"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void inTheBackgroundAPushBecomesANotificationThatOpensTheEvent() throws Exception {
        JSONObject me = deviceUser("Nat"), host = Backend.newUser("Oren");
        String eventId = Backend.hostEvent(host);
        // The user applies to the host's event, and the host invites that applicant through the
        // cloud function, which pushes to this device.
        Backend.cloud("participateIntoEvent", new JSONObject().put("userId", me.getString("objectId")).put("eventId", eventId));
        String applicationId = Backend.first("EventApplication", new JSONObject().put("applicant", Backend.pointer("_User", me.getString("objectId"))));
        Backend.cloud("inviteAnApplicantToEvent", new JSONObject().put("fromUserId", host.getString("objectId")).put("toUserId", me.getString("objectId"))
                .put("eventId", eventId).put("eventApplicationId", applicationId));
        // the app is not on screen
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), new String[]{app.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));

        JSONArray pushes = deliverPushes();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // There must be exactly one notification, whose tap intent opens EventActivity on the
        // event, and no screen may be started directly.
        assertEquals(1, shown.size());
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(EventActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(eventId, tap.getStringExtra("objectId"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // a second notification leaves the first one's tap working
        Thread.sleep(5);
        // After the 5 ms pause the same pushes are delivered again. Both notifications must then
        // exist, and the first one's PendingIntent must still be live.
        Backend.deliver(app, pushes);
        ShadowLooper.idleMainLooper();
        assertEquals(2, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
        assertFalse(shadowOf(shown.get(0).contentIntent).isCanceled());
    }

    @Test
    public void aMixpanelMessageShowsLikeAnAlert() throws Exception {
        deviceUser("Quinn");
        Robolectric.buildActivity(HomeActivity.class).setup();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Bundle data = new Bundle();
        data.putString("mp_message", "New season, new bars");
        // The listener service is called directly with a bundle holding mp_message, without going
        // through the backend.
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived("mixpanel", data);
        Intent alert = nextScreen();
        assertEquals(AlertDialogActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("New season, new bars", alert.getStringExtra("message"));
        // Such alerts offer only an OK button and use the app's notifications title.
        assertTrue(alert.getBooleanExtra("onlyOk", false));
        assertEquals(app.getString(R.string.notifications_title), alert.getStringExtra("title"));
    }
}
