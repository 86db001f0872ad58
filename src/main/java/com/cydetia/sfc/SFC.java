package com.cydetia.sfc;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.cydetia.sfc.Activity.ParseActivity;
import com.cydetia.sfc.Callback.Callback;
import com.cydetia.sfc.Chat.Chat;
import com.cydetia.sfc.Chat.ChatGroup;
import com.cydetia.sfc.Chat.UserChatGroup;
import com.cydetia.sfc.Competition.Competition;
import com.cydetia.sfc.Country.Country;
import com.cydetia.sfc.Editorial.Editorial;
import com.cydetia.sfc.Event.Event;
import com.cydetia.sfc.Event.EventApplication;
import com.cydetia.sfc.Event.EventInvite;
import com.cydetia.sfc.ImageLocalized.ImageLocalized;
import com.cydetia.sfc.Match.Match;
import com.cydetia.sfc.Rating.Rating;
import com.cydetia.sfc.TVChannel.TVChannel;
import com.cydetia.sfc.TVChannel.TVPackage;
import com.cydetia.sfc.Team.Team;
import com.cydetia.sfc.Utils.Parse.Config;
import com.cydetia.sfc.Venue.Venue;
import com.cydetia.sfc.Venue.VenueType;
import com.parse.ConfigCallback;
import com.parse.Parse;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.solsanor.generic.Foreground;

/**
 * The application: it sets up Parse (settings from the string resources, no local datastore, since
 * the lists use query cache policies), keeps a current user at all times (an automatic user until
 * sign-up or log-in), and tracks the activity on screen.
 */
public class SFC extends Application {

    public static SFC INSTANCE;
    private static Context appContext;
    private AppCompatActivity mCurrentActivity = null;

    @Override
    public void onCreate() {
        super.onCreate();
        INSTANCE = this;
        appContext = getApplicationContext();

        ParseObject.registerSubclass(ParseActivity.class);
        ParseObject.registerSubclass(Chat.class);
        ParseObject.registerSubclass(ChatGroup.class);
        ParseObject.registerSubclass(UserChatGroup.class);
        ParseObject.registerSubclass(Competition.class);
        ParseObject.registerSubclass(Country.class);
        ParseObject.registerSubclass(Editorial.class);
        ParseObject.registerSubclass(Event.class);
        ParseObject.registerSubclass(EventApplication.class);
        ParseObject.registerSubclass(EventInvite.class);
        ParseObject.registerSubclass(ImageLocalized.class);
        ParseObject.registerSubclass(Match.class);
        ParseObject.registerSubclass(Rating.class);
        ParseObject.registerSubclass(TVChannel.class);
        ParseObject.registerSubclass(TVPackage.class);
        ParseObject.registerSubclass(Team.class);
        ParseObject.registerSubclass(Venue.class);
        ParseObject.registerSubclass(VenueType.class);

        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        ParseUser.enableAutomaticUser();
        // the automatic user is created on the server at once, so every screen finds its objectId
        if (ParseUser.getCurrentUser().getObjectId() == null) ParseUser.getCurrentUser().saveInBackground();

        ParseFacebookUtils.initialize(this);
        Foreground.init(this);

        ParseConfig.getInBackground(new ConfigCallback() {
            @Override
            public void done(ParseConfig config, ParseException e) {
                if (e == null) Config.setParseConfig(config);
            }
        });
    }

    public static Context getAppContext() {
        return appContext;
    }

    public AppCompatActivity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(AppCompatActivity currentActivity) {
        mCurrentActivity = currentActivity;
    }

    public static void showError(Context context, String message) {
        showError(context, message, null);
    }

    /**
     * An error dialog on the given activity (or the one on screen when the context is not an
     * activity); the callback runs once it is closed. With no activity to show it on, a toast.
     */
    public static void showError(Context context, String message, final Callback callback) {
        Activity activity = context instanceof Activity ? (Activity) context : INSTANCE == null ? null : INSTANCE.getCurrentActivity();
        if (message == null) message = appContext.getString(R.string.common_error_message);
        if (activity == null || activity.isFinishing()) {
            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            if (callback != null) callback.done();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.common_error_title)
                .setMessage(message)
                .setPositiveButton(R.string.common_actions_ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (callback != null) callback.done();
                    }
                })
                .show();
    }
}
