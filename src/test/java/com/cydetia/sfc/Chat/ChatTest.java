/*
 * Drives the chat screens under Robolectric against the test backend. The tests cover opening a
 * conversation from a profile, reading and sending messages, sending pictures from the gallery or
 * camera, and reaching a conversation from the inbox and from search. Each test makes fresh users,
 * signs one in and gets to ChatActivity through the profile's message action, so the backend has
 * made the LBChatUserGroup rows. Other users' messages go through the sendChatMessage cloud
 * function. Assertions read the backend over REST and wait on the main looper through
 * Backend.await, since the app's callbacks are posted there.
 */
package com.cydetia.sfc.Chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.cydetia.sfc.Backend;
import com.cydetia.sfc.R;
import com.cydetia.sfc.User.UserActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Chat between two users, through the app's chat screens. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The application context, shared by the tests for intents, strings, the content resolver and
     * the package manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The conversation row of that user, as the app's Chat.startChatActivityBetween hands it to ChatActivity. */
    private Intent chatFromProfile(JSONObject other) throws Exception {
        // The profile is opened with the other user's objectId as its extra.
        UserActivity profile = Robolectric.buildActivity(UserActivity.class, new Intent(app, UserActivity.class).putExtra("objectId", other.getString("objectId"))).setup().get();
        // Waits for the profile's object to load before tapping the message action.
        Backend.await(() -> profile.dataObject != null);
        shadowOf(profile).clickMenuItem(R.id.action_message_to_user);
        // Backend.started skips chooser intents with no component and fails unless ChatActivity
        // comes next. The objectId extra of the returned intent is my LBChatUserGroup row, as the
        // first test checks.
        return Backend.started(profile, ChatActivity.class);
    }

    /** Where on the screen the text with these words is, from the top. */
    private static int top(View root, String text) {
        // Searches depth-first for the first TextView with exactly this text, shown or not, and
        // takes its y from getLocationOnScreen. A result of -1 means no such view, which is why a
        // child's answer counts only when it is 0 or more.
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
        // Posts as that user through the cloud function, with a constant displayName.
        Backend.cloud("sendChatMessage", new JSONObject().put("userId", from.getString("objectId")).put("displayName", "x").put("groupId", groupId).put("text", text));
    }

    @Test
    public void aChatIsCreatedOnceThenFound() throws Exception {
        JSONObject me = Backend.newUser("Cleo"), you = Backend.newUser("Dan");
        Backend.signIn(me);
        // Opening the profile chat twice must give the same row, so the second open finds the
        // conversation instead of creating one.
        Intent first = chatFromProfile(you);
        Intent again = chatFromProfile(you);
        assertEquals(first.getStringExtra("objectId"), again.getStringExtra("objectId"));
        JSONObject mine = Backend.get("LBChatUserGroup", first.getStringExtra("objectId"));
        // The row handed to the screen is mine, and its group must also hold the other user's row,
        // checked next.
        assertEquals(me.getString("objectId"), mine.getJSONObject("user").getString("objectId"));
        String group = mine.getJSONObject("group").getString("objectId");
        JSONObject where = new JSONObject().put("group", Backend.pointer("LBChatGroup", group)).put("user", Backend.pointer("_User", you.getString("objectId")));
        assertTrue(Backend.exists("LBChatUserGroup", where));
    }

    @Test
    public void conversationShowsTheMessagesClearsMyUnreadCountAndSendsMine() throws Exception {
        JSONObject me = Backend.newUser("Nina"), you = Backend.newUser("Omar");
        Backend.signIn(me);
        Intent open = chatFromProfile(you);
        String myRow = open.getStringExtra("objectId");
        String group = Backend.get("LBChatUserGroup", myRow).getJSONObject("group").getString("objectId");
        // Twelve messages from the other user each raise my unread count by one, hence 12 below.
        for (int i = 1; i <= 12; i++) say(you, group, "message " + i);
        assertEquals(12, Backend.get("LBChatUserGroup", myRow).getInt("unreadMessage"));

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // Waits, drawing frames, until the newest message shows.
        Backend.await(Backend.screen(chat), () -> Backend.texts(Backend.screen(chat)).contains("[message 12]"));
        // newest at the bottom
        assertTrue(top(Backend.screen(chat), "message 11") < top(Backend.screen(chat), "message 12"));
        // Opening the conversation must reset my unread count to 0. A failed request counts as not
        // yet, so the wait goes on.
        Backend.await(() -> {
            try {
                return Backend.get("LBChatUserGroup", myRow).getInt("unreadMessage") == 0;
            } catch (Exception e) {
                return false;
            }
        });

        ((EditText) chat.findViewById(R.id.edit_text)).setText("See you there");
        ((android.view.ViewGroup) chat.findViewById(R.id.sendMRL)).getChildAt(0).performClick();
        // After my send, the other user's row must hold my text as its last message and an unread
        // count of 1.
        JSONObject yours = new JSONObject().put("group", Backend.pointer("LBChatGroup", group)).put("user", Backend.pointer("_User", you.getString("objectId")))
                .put("lastMessage", "See you there").put("unreadMessage", 1);
        Backend.await(() -> Backend.exists("LBChatUserGroup", yours));

        // paging back to the older messages misses none, my sent one counted
        android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) chat.findViewById(R.id.recycler_view);
        // The first load does not show message 1, so paging back is what must bring it in.
        assertTrue(!Backend.texts(Backend.screen(chat)).contains("[message 1]"));
        // Each round reads the adapter's count again, since it grows as older pages arrive,
        // scrolls to its last position and draws a frame. The wait ends when both message 1 and
        // message 2 show.
        Backend.await(Backend.screen(chat), () -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return Backend.texts(Backend.screen(chat)).contains("[message 1]") && Backend.texts(Backend.screen(chat)).contains("[message 2]");
        });
    }

    @Test
    public void aPictureFromTheGalleryIsSentAsAMessage() throws Exception {
        JSONObject me = Backend.newUser("Rita"), you = Backend.newUser("Seb");
        Backend.signIn(me);
        Intent open = chatFromProfile(you);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // the empty conversation has loaded
        Backend.await(Backend.screen(chat), () -> Backend.text(Backend.screen(chat), app.getString(R.string.chat_no_chat_found)));
        // The storage permission is granted before the attach tap.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ((android.view.ViewGroup) chat.findViewById(R.id.attachMRL)).getChildAt(0).performClick();
        // The attach tap starts a chooser for a result. Robolectric records it both among results
        // and among plain starts, so the next line drops the plain copy and leaves the viewer as
        // the next start later.
        Intent chooser = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

        // A gallery content uri is registered with the shadow resolver to yield an 800 by 600 PNG,
        // so the app can open it as a picked image.
        android.net.Uri picked = android.net.Uri.parse("content://media/external/images/media/9");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(800, 600, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(png.toByteArray()));
        // Hands the chooser its result as the gallery would, with the picked uri as its data.
        shadowOf(chat).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        String group = Backend.get("LBChatUserGroup", open.getStringExtra("objectId")).getJSONObject("group").getString("objectId");
        // The $exists operator in the where clause matches any message of the group that has a
        // picture set.
        JSONObject withPicture = new JSONObject().put("group", Backend.pointer("LBChatGroup", group)).put("picture", new JSONObject().put("$exists", true));
        Backend.await(() -> Backend.exists("LBChatMessage", withPicture));
        // The other user's row must count the picture as one unread message.
        JSONObject yours = new JSONObject().put("group", Backend.pointer("LBChatGroup", group)).put("user", Backend.pointer("_User", you.getString("objectId")))
                .put("unreadMessage", 1);
        // the cloud function counts the message for the other side after saving it
        Backend.await(() -> Backend.exists("LBChatUserGroup", yours));

        // the picture in the conversation opens full screen in the device's image viewer
        Backend.await(Backend.screen(chat), () -> Backend.shown(Backend.screen(chat), R.id.meImageMRL) != null);
        ((android.view.ViewGroup) Backend.shown(Backend.screen(chat), R.id.meImageMRL)).getChildAt(0).performClick();
        // The tap starts the viewer through the main looper, so the start is awaited.
        Backend.await(() -> shadowOf(chat).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("content", viewer.getData().getScheme());
        // The viewer gets a content uri with read permission granted, so an outside app can open
        // it.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRebuiltIsSentOnceTheConversationLoads() throws Exception {
        JSONObject me = Backend.newUser("Tom"), you = Backend.newUser("Uma");
        Backend.signIn(me);
        Intent open = chatFromProfile(you);
        // a camera app on the device
        android.content.ComponentName camera = new android.content.ComponentName("camera", "camera.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        android.content.IntentFilter capture = new android.content.IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ActivityController<ChatActivity> before = Robolectric.buildActivity(ChatActivity.class, open).setup();
        Backend.await(Backend.screen(before.get()), () -> Backend.text(Backend.screen(before.get()), app.getString(R.string.chat_no_chat_found)));
        ((android.view.ViewGroup) before.get().findViewById(R.id.attachMRL)).getChildAt(0).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(before.get()).getNextStartedActivityForResult();
        // Takes the chooser's first initial intent as the capture one; its EXTRA_OUTPUT uri is
        // where the camera is to write the photo.
        android.net.Uri photo = ((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // the system reclaims the screen while the camera is open
        Bundle state = new Bundle();
        // The full teardown with saved state stands for the system reclaiming the screen while the
        // camera is open.
        before.pause().saveInstanceState(state).stop().destroy();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        android.graphics.Bitmap.createBitmap(800, 600, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        // Puts PNG bytes at the output uri, as the camera would write them.
        shadowOf(app.getContentResolver()).registerInputStream(photo, new java.io.ByteArrayInputStream(png.toByteArray()));
        // Rebuilds the screen from the saved state. The result is delivered after start and before
        // postCreate and resume, with null data since the photo sits at the output uri.
        ActivityController<ChatActivity> after = Robolectric.buildActivity(ChatActivity.class, open).create(state).start();
        after.get().onActivityResult(chooser.requestCode, Activity.RESULT_OK, null);
        after.postCreate(state).resume();
        // and the user leaves again before the conversation is back
        after.pause().saveInstanceState(new Bundle());

        String group = Backend.get("LBChatUserGroup", open.getStringExtra("objectId")).getJSONObject("group").getString("objectId");
        JSONObject withPicture = new JSONObject().put("group", Backend.pointer("LBChatGroup", group)).put("picture", new JSONObject().put("$exists", true));
        // The photo must still reach the backend, though the screen was paused and saved again
        // before its conversation came back.
        Backend.await(() -> Backend.exists("LBChatMessage", withPicture));
    }

    @Test
    public void inboxListsMyConversationsAndOpensOne() throws Exception {
        JSONObject me = Backend.newUser("Ines"), you = Backend.newUser("Paul");
        Backend.signIn(me);
        // My row of a new conversation with Paul; his message below gives it "Ready?" to show in
        // my inbox.
        String myRow = chatFromProfile(you).getStringExtra("objectId");
        say(you, Backend.get("LBChatUserGroup", myRow).getJSONObject("group").getString("objectId"), "Ready?");

        UserChatGroupActivity inbox = Robolectric.buildActivity(UserChatGroupActivity.class, new Intent(app, UserChatGroupActivity.class)).setup().get();
        // Backend.row needs the row on screen, and the wait also needs the last message text to
        // show.
        Backend.await(Backend.screen(inbox), () -> Backend.row(Backend.screen(inbox), "Paul") != null && Backend.text(Backend.screen(inbox), "Ready?"));
        // Lets a second of main-looper time pass before the tap.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Backend.row(Backend.screen(inbox), "Paul").performClick();
        // The inbox row must open ChatActivity on the same LBChatUserGroup row of mine.
        assertEquals(myRow, Backend.started(inbox, ChatActivity.class).getStringExtra("objectId"));

        // a new chat: the search finds the user and opens the conversation with him
        String name = "Zacharie " + Long.toString(System.nanoTime(), 36);
        // The name carries the nanosecond clock in base 36, so the search can match only this
        // user.
        JSONObject third = Backend.newUser(name);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        shadowOf(inbox).clickMenuItem(R.id.action_search);
        Intent search = Backend.started(inbox, com.cydetia.sfc.Search.SearchActivity.class);
        com.cydetia.sfc.Search.SearchActivity people = Robolectric.buildActivity(com.cydetia.sfc.Search.SearchActivity.class, search).setup().get();
        ((android.support.v7.widget.SearchView) people.findViewById(R.id.searchView)).setQuery(name, false);
        // The query is set without being submitted. Backend.listed matches the end of the row text
        // and finds the row whether or not it is scrolled into view.
        Backend.await(Backend.screen(people), () -> Backend.listed(Backend.screen(people), name) != null);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Backend.listed(Backend.screen(people), name).performClick();
        String newRow = Backend.started(people, ChatActivity.class).getStringExtra("objectId");
        // The new row's otherUser array must hold the searched user first.
        assertEquals(third.getString("objectId"), Backend.get("LBChatUserGroup", newRow).getJSONArray("otherUser").getJSONObject(0).getString("objectId"));
        // Picking a person must also finish the search screen.
        assertTrue(people.isFinishing());
    }
}
