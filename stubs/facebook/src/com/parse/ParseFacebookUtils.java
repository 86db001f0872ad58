/* Stand-in for Facebook sign-in and the Graph API (a sign-in service not available here): only the members the app calls. */
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookAccounts;
import com.facebook.FacebookLoginActivity;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Facebook sign-in for Parse: the account chooser stands for the Facebook app; the chosen account
 * logs into Parse with "facebook" authData {id, access_token, expiration_date} through ParseUser's
 * own third-party login.
 */
public final class ParseFacebookUtils {
    static final int REQUEST_CODE = 64206;
    private static Context appContext;
    private static LogInCallback pending;
    private static Collection<String> pendingPermissions;

    private ParseFacebookUtils() {
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isLinked(ParseUser user) {
        return user != null && user.isLinked("facebook");
    }

    public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions, LogInCallback callback) {
        if (appContext == null) throw new IllegalStateException("ParseFacebookUtils.initialize was not called");
        pending = callback;
        pendingPermissions = permissions;
        activity.startActivityForResult(new Intent(activity, FacebookLoginActivity.class), REQUEST_CODE);
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pending == null) return false;
        final LogInCallback callback = pending;
        pending = null;
        String id = data == null ? null : data.getStringExtra(FacebookLoginActivity.EXTRA_ACCOUNT_ID);
        if (resultCode != Activity.RESULT_OK || id == null) {
            callback.done(null, null);
            return true;
        }
        try {
            JSONObject account = FacebookAccounts.find(id);
            if (account == null) throw new ParseException(ParseException.OBJECT_NOT_FOUND, "unknown Facebook account");
            // The token lasts a fixed 60 days in this stub, where the Facebook SDK takes the
            // expiry that Facebook issues.
            Date expires = new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000);
            // Every permission that was asked for is recorded as granted here, while the real SDK
            // holds only the ones the user granted.
            AccessToken token = new AccessToken(FacebookAccounts.tokenFor(account), id, new HashSet<>(pendingPermissions), expires);
            AccessToken.setCurrentAccessToken(token);
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            Map<String, String> authData = new HashMap<>();
            authData.put("id", id);
            authData.put("access_token", token.getToken());
            authData.put("expiration_date", iso.format(expires));
            ParseUser.logInWithInBackground("facebook", authData).continueWith(new bolts.Continuation<ParseUser, Void>() {
                @Override
                public Void then(bolts.Task<ParseUser> task) {
                    Exception e = task.getError();
                    callback.done(task.getResult(), e == null ? null : e instanceof ParseException ? (ParseException) e : new ParseException(e));
                    return null;
                }
            }, bolts.Task.UI_THREAD_EXECUTOR);
        } catch (Exception e) {
            callback.done(null, e instanceof ParseException ? (ParseException) e : new ParseException(e));
        }
        return true;
    }
}
