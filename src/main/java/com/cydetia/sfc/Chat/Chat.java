/*
 * Parse subclass for "LBChatMessage" records, with typed getters for the sender, group, text,
 * optional picture and date, and a query for a group's messages with the newest first. The static
 * flow opens ChatActivity for a conversation between two users. It shows a blocking progress
 * dialog and looks for an "LBChatGroup" whose participants include both users. If one is found, it
 * fetches the current user's per-user record in that group. Otherwise it creates the group plus
 * one per-user record per participant and saves them together. Either way ChatActivity is launched
 * with the per-user record's objectId and an optional prefilled message.
 */
package com.cydetia.sfc.Chat;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.parse.GetCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.cydetia.sfc.Generic.LBParseObject;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Utils.Tools.LBDateUtils;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

import java.util.ArrayList;
import java.util.Date;

@ParseClassName("LBChatMessage")
public class Chat extends LBParseObject {

    //region BasicField
    public static String USER = "user";
    public static String GROUP = "group";
    public static String TEXT = "text";
    public static String PICTURE = "picture";
    //endregion

    //region BasicField
    public static String CREATEDAT = "createdAt";
    //endregion

    //region Getters
    public ParseUser user() { return this.getParseUser(USER); }

    public ChatGroup group() { return (ChatGroup)this.getParseObject(GROUP); }

    public String text() { return this.getString(TEXT); }

    /**
     * Returns null when the field is absent rather than calling getParseFile on a missing key.
     */
    public ParseFile picture() { return this.has(PICTURE) ? this.getParseFile(PICTURE) : null; }

    /**
     * createdAt stays null until the object is saved to the server, so unsaved messages fall back
     * to the "myCreatedAt" field.
     */
    public Date date() { return this.getCreatedAt() != null ? this.getCreatedAt(): this.getDate("myCreatedAt"); }

    public String dateDescription(Context context) {
        return LBDateUtils.dayStyle(context, this.date());
    }
    //endregion

    //region Query
    public static ParseQuery<Chat> queryForChat(ChatGroup inGroup) {
        ParseQuery<Chat> query = new ParseQuery<>(Chat.class);
        // NETWORK_ELSE_CACHE tries the network first and returns cached results only if the
        // network request fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.whereEqualTo(GROUP, inGroup);
        // Sorted newest first, so the first result is the most recent message in the group.
        query.orderByDescending(CREATEDAT);
        return query;
    }
    //endregion

    //region FindGroup
    public static void startChatActivityBetween(final AppCompatActivity activity, final Boolean dismissPrev, final ParseUser user1, final ParseUser user2, final String message) {
        // The dialog is indeterminate and not cancelable. Each callback below dismisses it only
        // while the activity is not finishing.
        final ProgressDialog pd = ProgressDialog.show(activity, null, activity.getString(R.string.common_loading), true, false);
        pd.show();
        final ParseQuery<ChatGroup> query = ParseQuery.getQuery("LBChatGroup");
        final ArrayList<ParseUser> arrayList = new ArrayList<>();
        arrayList.add(user1);
        arrayList.add(user2);
        // Matches any group whose participant array includes both users, including groups with
        // extra participants. getFirstInBackground then takes whichever match comes first.
        query.whereContainsAll("participant", arrayList);
        query.getFirstInBackground(new GetCallback<ChatGroup>() {
            @Override
            public void done(ChatGroup object, ParseException e) {
                // OBJECT_NOT_FOUND is the error reported when no group matches. It is not treated
                // as a failure: object is null then, so control reaches the creation branch below.
                if (e != null && e.getCode() != ParseException.OBJECT_NOT_FOUND) {
                    if (!activity.isFinishing()) {
                        pd.dismiss();
                        SFC.showError(activity, activity.getString(R.string.common_error_message));
                    }
                } else if (object != null) {

                    // Looks up the record of the current user, not of user1 or user2. The include
                    // calls fetch the related users in the same request.
                    final ParseQuery<UserChatGroup> query = ParseQuery.getQuery("LBChatUserGroup");
                    query.whereEqualTo("user", ParseUser.getCurrentUser());
                    query.whereEqualTo("group", object);
                    query.include("user");
                    query.include("lastUser");
                    query.include("otherUser");
                    query.getFirstInBackground(new GetCallback<UserChatGroup>() {
                        @Override
                        public void done(UserChatGroup userChatGroup, ParseException e) {
                            if (!activity.isFinishing()) {
                                pd.dismiss();
                                // Fails when the current user has no record in the found group,
                                // for example when the current user is neither user1 nor user2.
                                if (e == null && userChatGroup != null) {
                                    // Finishing the caller before starting the chat removes it
                                    // from the back stack.
                                    if (dismissPrev)
                                        activity.finish();
                                    Intent intent = new Intent(activity, ChatActivity.class);
                                    // ChatActivity receives the per-user record's id, not the chat
                                    // group's id.
                                    intent.putExtra("objectId", userChatGroup.getObjectId());
                                    // A null or empty message adds no extra.
                                    if (message != null && !message.isEmpty())
                                        intent.putExtra("new_message", message);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                                } else {
                                    SFC.showError(activity, activity.getString(R.string.common_error_message));
                                }
                            }
                        }
                    });

                } else {

                    // The new group stores its participants in the order user1, user2.
                    final ChatGroup chatGroup = new ChatGroup();
                    chatGroup.put("participant", arrayList);

                    ArrayList<UserChatGroup> userChatGroups = new ArrayList<>();
                    UserChatGroup uC = null;
                    // Builds one record per participant with both counters at zero. For example,
                    // with users A and B, A's record gets otherUser [B] and B's record gets
                    // otherUser [A].
                    for (ParseUser u : arrayList) {
                        UserChatGroup userGroup = new UserChatGroup();
                        userGroup.put("user", u);
                        userGroup.put("group", chatGroup);
                        userGroup.put("unreadMessage", 0);
                        userGroup.put("totalNbMessage", 0);

                        ArrayList<ParseUser> other = new ArrayList<>();
                        for (ParseUser o : arrayList) {
                            // Compares users by objectId, so if user1 and user2 are the same user,
                            // both records get an empty otherUser list.
                            if (!o.getObjectId().equals(u.getObjectId()))
                                other.add(o);
                        }
                        userGroup.put("otherUser", other);

                        userChatGroups.add(userGroup);

                        // If the current user is neither participant, uC stays null and the save
                        // callback shows an error even when the save succeeds.
                        if (u.getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))
                            uC = userGroup;
                    }

                    // The group and all its records go into one saveAllInBackground call, so the
                    // callback below fires once for the whole set.
                    ArrayList<ParseObject> toBeSaved = new ArrayList<>();
                    toBeSaved.add(chatGroup);
                    toBeSaved.addAll(userChatGroups);

                    // Copied to a final local so the anonymous SaveCallback can capture it.
                    final UserChatGroup finalU = uC;
                    ParseObject.saveAllInBackground(toBeSaved, new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (!activity.isFinishing()) {
                                pd.dismiss();
                                if (e == null && finalU != null) {
                                    // The analytics event fires only when a new group is created,
                                    // not when an existing group is reopened.
                                    MixpanelExtension.chatGroupCreation();
                                    if (dismissPrev)
                                        activity.finish();
                                    Intent intent = new Intent(activity, ChatActivity.class);
                                    intent.putExtra("objectId", finalU.getObjectId());
                                    if (message != null && !message.isEmpty())
                                        intent.putExtra("new_message", message);
                                    activity.startActivity(intent);
                                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                                } else {
                                    SFC.showError(activity, activity.getString(R.string.common_error_message));
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Same flow without a prefilled message.
     */
    public static void startChatActivityBetween(final AppCompatActivity activity, final Boolean dismissPrev, final ParseUser user1, final ParseUser user2) {
        startChatActivityBetween(activity, dismissPrev, user1, user2, null);
    }
    //endregion
}
