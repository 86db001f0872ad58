package com.cydetia.sfc.Chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.cydetia.sfc.Backend;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.User.UserActivity;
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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat between two users and the pushes the backend sends, as the app and its device receive them. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private static void as(JSONObject user) throws Exception {
        ParseUser.become(user.getString("sessionToken"));
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static Intent started(Activity a, Class<?> screen) throws InterruptedException {
        Backend.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The conversation row of that user, as the app's Chat.startChatActivityBetween hands it to ChatActivity. */
    private Intent chatFromProfile(JSONObject other) throws Exception {
        UserActivity profile = Robolectric.buildActivity(UserActivity.class, new Intent(app, UserActivity.class).putExtra("objectId", other.getString("objectId"))).setup().get();
        Backend.await(() -> profile.dataObject != null);
        shadowOf(profile).clickMenuItem(R.id.action_message_to_user);
        return started(profile, ChatActivity.class);
    }

    /** Where on the screen the text with these words is, from the top. */
    private static int top(View root, String text) {
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) {
            int[] at = new int[2];
            root.getLocationOnScreen(at);
            return at[1];
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                int y = top(((android.view.ViewGroup) root).getChildAt(i), text);
                if (y >= 0) return y;
            }
        }
        return -1;
    }

    private static void say(JSONObject from, String groupId, String text) throws Exception {
        Backend.cloud("sendChatMessage", new JSONObject().put("userId", from.getString("objectId")).put("displayName", "x").put("groupId", groupId).put("text", text));
    }

    @Test
    public void aChatIsCreatedOnceThenFound() throws Exception {
        JSONObject me = Backend.newUser("Cleo"), you = Backend.newUser("Dan");
        as(me);
        Intent first = chatFromProfile(you);
        Intent again = chatFromProfile(you);
        assertEquals(first.getStringExtra("objectId"), again.getStringExtra("objectId"));
        JSONObject mine = Backend.get("LBChatUserGroup", first.getStringExtra("objectId"));
        assertEquals(me.getString("objectId"), mine.getJSONObject("user").getString("objectId"));
        String group = mine.getJSONObject("group").getString("objectId");
        JSONObject where = new JSONObject().put("group", Backend.pointer("LBChatGroup", group)).put("user", Backend.pointer("_User", you.getString("objectId")));
        assertTrue(Backend.exists("LBChatUserGroup", where));
    }

    @Test
    public void conversationShowsTheMessagesClearsMyUnreadCountAndSendsMine() throws Exception {
        JSONObject me = Backend.newUser("Nina"), you = Backend.newUser("Omar");
        as(me);
        Intent open = chatFromProfile(you);
        String myRow = open.getStringExtra("objectId");
        String group = Backend.get("LBChatUserGroup", myRow).getJSONObject("group").getString("objectId");
        for (int i = 1; i <= 12; i++) say(you, group, "message " + i);
        assertEquals(12, Backend.get("LBChatUserGroup", myRow).getInt("unreadMessage"));

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        Backend.await(root(chat), () -> Backend.texts(root(chat)).contains("[message 12]"));
        // newest at the bottom
        assertTrue(top(root(chat), "message 11") < top(root(chat), "message 12"));
        Backend.await(() -> {
            try {
                return Backend.get("LBChatUserGroup", myRow).getInt("unreadMessage") == 0;
            } catch (Exception e) {
                return false;
            }
        });

        ((EditText) chat.findViewById(R.id.edit_text)).setText("See you there");
        ((android.view.ViewGroup) chat.findViewById(R.id.sendMRL)).getChildAt(0).performClick();
        JSONObject yours = new JSONObject().put("group", Backend.pointer("LBChatGroup", group)).put("user", Backend.pointer("_User", you.getString("objectId")))
                .put("lastMessage", "See you there").put("unreadMessage", 1);
        Backend.await(() -> Backend.exists("LBChatUserGroup", yours));

        // paging back to the older messages misses none, my sent one counted
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) chat.findViewById(R.id.recycler_view);
        assertTrue(!Backend.texts(root(chat)).contains("[message 1]"));
        Backend.await(root(chat), () -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return Backend.texts(root(chat)).contains("[message 1]") && Backend.texts(root(chat)).contains("[message 2]");
        });
    }

    @Test
    public void inboxListsMyConversationsAndOpensOne() throws Exception {
        JSONObject me = Backend.newUser("Ines"), you = Backend.newUser("Paul");
        as(me);
        String myRow = chatFromProfile(you).getStringExtra("objectId");
        say(you, Backend.get("LBChatUserGroup", myRow).getJSONObject("group").getString("objectId"), "Ready?");

        UserChatGroupActivity inbox = Robolectric.buildActivity(UserChatGroupActivity.class, new Intent(app, UserChatGroupActivity.class)).setup().get();
        Backend.await(root(inbox), () -> Backend.row(root(inbox), "Paul") != null && Backend.text(root(inbox), "Ready?"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Backend.row(root(inbox), "Paul").performClick();
        assertEquals(myRow, started(inbox, ChatActivity.class).getStringExtra("objectId"));
    }

    @Test
    public void anInvitationReachesTheDeviceAsAPushAndShowsItsAlert() throws Exception {
        JSONObject me = Backend.newUser("Gus"), host = Backend.newUser("Hana");
        JSONObject privateData = Backend.create("UserPrivateData", new JSONObject().put("email", "gus@example.org"));
        Backend.rest("PUT", "/users/" + me.getString("objectId"), new JSONObject().put("userPrivateData", Backend.pointer("UserPrivateData", privateData.getString("objectId"))));
        as(me);
        // signing in ties the device's installation to the user (ParseUserLoginManager)
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("user", ParseUser.getCurrentUser());
        installation.save();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(home).getNextStartedActivity();

        String eventId = Backend.hostEvent(host);
        Backend.cloud("inviteUsersToEvent", new JSONObject().put("fromUserId", host.getString("objectId")).put("eventId", eventId)
                .put("toUsersIds", new JSONArray().put(me.getString("objectId"))));
        final List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter("EventInvite"));

        // the device's push service hands the kept pushes to the app
        JSONObject settings = new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/parse-server/settings.json")), StandardCharsets.UTF_8));
        URL kept = new URL("http://" + settings.getString("host") + ":" + settings.getInt("port") + "/pushes/" + installation.getInstallationId());
        JSONArray pushes = new JSONArray();
        long end = System.currentTimeMillis() + 10000;
        while (pushes.length() == 0 && System.currentTimeMillis() < end) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = kept.openStream()) {
                in.transferTo(body);
            }
            pushes = new JSONArray(body.toString(StandardCharsets.UTF_8));
            Thread.sleep(200);
        }
        assertEquals(1, pushes.length());
        assertEquals("invite", pushes.getJSONObject(0).getString("type"));
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("com.parse.Data", pushes.getJSONObject(0).toString()));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        Intent alert = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlertDialogActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("Hana invites you to watch Arsenal - Liverpool", alert.getStringExtra("message"));
        assertTrue(broadcasts.contains("EventInvite"));
    }
}
