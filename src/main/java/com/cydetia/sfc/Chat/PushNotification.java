/*
 * Links this device's Parse installation to the logged-in user and sends push notifications to
 * users through that link. parsePushUserAssign writes the current user into the installation's
 * "user" field and parsePushUserResign removes it. The two send methods query installations by
 * that field, so only devices that were assigned to a user and not resigned receive a push. Each
 * push carries the message as an alert plus a badge increment, and failures of any save or send
 * are only logged.
 */
package com.cydetia.sfc.Chat;

import android.util.Log;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SendCallback;
import com.cydetia.sfc.User.User;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

//============================================================================================================================

public class PushNotification
{
    /**
     * Installation field holding the user; the assign, resign and both send queries all depend on
     * this one key.
     */
    public static String USER = "user";

    //============================================================================================================================

    public static void parsePushUserAssign()
    {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put(USER, ParseUser.getCurrentUser());
        // The save runs in the background, so the link may not be stored yet when this method
        // returns.
        installation.saveInBackground(new SaveCallback()
        {
            @Override
            public void done(ParseException e)
            {
                if (e != null)
                {
                    Log.e("PushNotification", "parsePushUserAssign save error");
                }
            }
        });
    }

    public static void parsePushUserResign()
    {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // Removing the user stops pushes addressed to that user from reaching this device once the
        // save completes.
        installation.remove(USER);
        installation.saveInBackground(new SaveCallback()
        {
            @Override
            public void done(ParseException e)
            {
                if (e != null)
                {
                    Log.e("PushNotification", "parsePushUserResign save error");
                }
            }
        });
    }

    public static void sendPushNotificationToUser(User user, String content)
    {
        ParseQuery<ParseInstallation> query = new ParseQuery<ParseInstallation>(ParseInstallation.class);
        // Targets every installation linked to this user, so a user signed in on several devices
        // gets the push on each.
        query.whereEqualTo(USER, user);
        ParsePush push = new ParsePush();
        push.setQuery(query);
        JSONObject data = new JSONObject();
        try
        {
            data.put("alert", content);
            // Parse reads "Increment" as raising the app badge by one rather than setting a fixed
            // number.
            data.put("badge","Increment");
        }
        catch (JSONException e)
        {
            // A JSON error is only printed; the push is still sent with whatever data was built.
            e.printStackTrace();
        }
        push.setData(data);
        push.sendInBackground(new SendCallback()
        {
            @Override
            public void done(ParseException e)
            {
                if (e != null)
                {
                    Log.e("PushNotification", "sendPushNotificationToUser error");
                }
            }
        });
    }

    public static void sendPushNotification(ArrayList<UserChatGroup> userGroups, String content)
    {
        ParseQuery<ParseInstallation> query = new ParseQuery<ParseInstallation>(ParseInstallation.class);
        ArrayList<ParseUser> users = new ArrayList<>();

        for (UserChatGroup userChatGroup : userGroups)
        {
            // Every entry in userGroups is a recipient, so the caller must leave out anyone, such
            // as the sender, who should not be notified.
            users.add(userChatGroup.getParseUser(UserChatGroup.USER));
        }
        // Matches installations whose user is any one of the collected users, so one push reaches
        // all of them.
        query.whereContainedIn(USER, users);

        ParsePush push = new ParsePush();
        push.setQuery(query);
        JSONObject data = new JSONObject();
        try
        {
            data.put("alert", content);
            data.put("badge","Increment");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        push.setData(data);
        push.sendInBackground(new SendCallback()
        {
            @Override
            public void done(ParseException e)
            {
                if (e != null)
                {
                    Log.e("PushNotification", "sendPushNotification error");
                }
            }
        });
    }
}
