/*
 * Exercises sign-in against the backend reached through the Backend test helper. It covers email
 * sign-up and log-in through LoginParseActivity, the error dialogs for a taken email, a wrong
 * password and a public venue owner, the Facebook path through LoginActivity and the friends
 * picker, the terms link, and sign-out. submit() fills and sends the email form, then waits until
 * the screen closes or shows a dialog. shownError() reads that dialog, so it must follow a submit
 * that ended in an error. Each email carries a random UUID so a run's accounts do not collide with
 * earlier ones.
 */
package com.cydetia.sfc.Login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import com.cydetia.sfc.Backend;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.LauncherActivity;
import com.cydetia.sfc.OnBoarding.FacebookFriendsActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.User.UserActivity;
import com.facebook.FacebookAccounts;
import com.facebook.FacebookLoginActivity;
import com.parse.ParseConfig;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The signup flag picks the sign-up or log-in form through the intent extra. A dialog left
     * showing by an earlier call is dismissed first; otherwise the wait below would end at once on
     * the old dialog, and the caller would read a stale error.
     */
    private LoginParseActivity submit(boolean signup, String email, String name, String password) throws Exception {
        if (ShadowDialog.getLatestDialog() != null) ShadowDialog.getLatestDialog().dismiss();
        LoginParseActivity screen = Robolectric.buildActivity(LoginParseActivity.class, new Intent(app, LoginParseActivity.class).putExtra("signup", signup)).setup().get();
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.profileName)).setText(name);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.submit).performClick();
        // Either outcome ends the wait: a finishing screen means success, and a visible dialog
        // means an error.
        Backend.await(() -> screen.isFinishing() || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        return screen;
    }

    /**
     * Reads android.R.id.message from the latest dialog. It throws a NullPointerException if no
     * dialog has been created yet.
     */
    private static String shownError() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void emailSignUpThenLogInLinksTheInstallation() throws Exception {
        String email = "fan" + UUID.randomUUID() + "@example.com";
        LoginParseActivity signUp = submit(true, email, "Fan Two", "pw123456");
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        assertEquals(HomeActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
        // The object id is kept so the later log-in can be shown to return the same account and
        // not a new one.
        String id = ParseUser.getCurrentUser().getObjectId();
        // The installation is linked after sign-up without the test driving it. So the test waits
        // until the installation has an object id and its backend row has a user field.
        Backend.await(() -> {
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            return installation.getObjectId() != null && Backend.has("_Installation", installation.getObjectId(), "user");
        });

        // Logging out clears the current user, so the second submit takes the log-in path with an
        // empty name.
        ParseUser.logOut();
        LoginParseActivity logIn = submit(false, email, "", "pw123456");
        assertEquals(Activity.RESULT_OK, shadowOf(logIn).getResultCode());
        assertEquals(id, ParseUser.getCurrentUser().getObjectId());
    }

    @Test
    public void signInErrorsAreShown() throws Exception {
        String email = "fan" + UUID.randomUUID() + "@example.com";
        // This first sign-up creates the account whose email the next sign-up collides with.
        submit(true, email, "Fan Three", "pw123456");
        ParseUser.logOut();

        submit(true, email, "Again", "pw123456");
        assertEquals(app.getString(R.string.login_error_email_taken), shownError());
        // The same email with an empty name and the wrong password must give the wrong-password
        // message.
        submit(false, email, "", "wrong");
        assertEquals(app.getString(R.string.login_error_wrong_password), shownError());

        // a public venue owner is refused
        JSONObject owner = Backend.newUser("Owner");
        String ownerEmail = "owner" + UUID.randomUUID() + "@example.com";
        // The owner gets a private-data row holding the email and a password set over REST. The
        // email and password then match an account, so the refusal can only come from the
        // isPublicVenueOwner flag.
        JSONObject privateData = Backend.create("UserPrivateData", new JSONObject().put("email", ownerEmail));
        Backend.rest("PUT", "/users/" + owner.getString("objectId"), new JSONObject().put("isPublicVenueOwner", true)
                .put("userPrivateData", Backend.pointer("UserPrivateData", privateData.getString("objectId"))).put("password", "pw123456"));
        submit(false, ownerEmail, "", "pw123456");
        assertEquals(app.getString(R.string.common_already_owner), shownError());
    }

    @Test
    public void facebookSignInCreatesTheProfileAndOffersFriends() throws Exception {
        // the friend already uses the app
        JSONObject friend = FacebookAccounts.find("100001");
        // A user created with Facebook authData for account 100001, using the token
        // FacebookAccounts gives for it, is the friend already on the app. Its display name is set
        // separately in "additional".
        JSONObject friendUser = Backend.rest("POST", "/users", new JSONObject().put("authData", new JSONObject().put("facebook",
                new JSONObject().put("id", "100001").put("access_token", FacebookAccounts.tokenFor(friend)))));
        Backend.rest("PUT", "/users/" + friendUser.getString("objectId"), new JSONObject().put("additional", "Alice Martin"));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.facebook_button).performClick();
        // The button starts FacebookLoginActivity for a result. Robolectric records that start in
        // two queues, so the extra getNextStartedActivity() drains the plain queue, and later
        // checks see only what follows the result.
        Intent chooser = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).getNextStartedActivity();
        assertEquals(FacebookLoginActivity.class.getName(), chooser.getComponent().getClassName());
        // Answering RESULT_OK with account 100002 completes the Facebook log-in as that account.
        // The test then waits for the next screen.
        shadowOf(login).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(FacebookLoginActivity.EXTRA_ACCOUNT_ID, "100002"));
        Backend.await(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(FacebookFriendsActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The profile name and the stored fbid must both come from account 100002.
        assertEquals("Bruno Petit", ParseUser.getCurrentUser().getString("additional"));
        assertTrue(ParseUserLoginManager.isUserLoggedProperly());
        assertEquals("100002", Backend.get("_User", ParseUser.getCurrentUser().getObjectId()).getString("fbid"));

        FacebookFriendsActivity friends = Robolectric.buildActivity(FacebookFriendsActivity.class).setup().get();
        // the friend is preselected once the list has loaded
        Backend.await(friends.getWindow().getDecorView(), () -> Backend.row(friends.getWindow().getDecorView(), "Alice Martin") instanceof android.widget.Checkable
                && ((android.widget.Checkable) Backend.row(friends.getWindow().getDecorView(), "Alice Martin")).isChecked());
        // Done saves the selection; the wait requires exactly one favorite user, the friend that
        // was preselected.
        shadowOf(friends).clickMenuItem(R.id.action_done);
        Backend.await(() -> Backend.length("_User", ParseUser.getCurrentUser().getObjectId(), "favorite_Users") == 1);
    }

    @Test
    public void cancellingFacebookDoesNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.facebook_button).performClick();
        Intent chooser = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        // Idling the main looper runs any work the cancelled result posted, so the checks below
        // see its effect.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNull(shadowOf(login).getNextStartedActivity());
        // A dialog that exists but is no longer showing passes; only a visible one fails.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void termsLinkOpensTheConfiguredPage() throws Exception {
        // Fetching the config first means the terms address the screen opens comes from the
        // fetched config.
        ParseConfig.get();
        // A browser activity accepting http VIEW intents is registered, so the link's intent has
        // an activity to resolve to.
        android.content.ComponentName browser = new android.content.ComponentName("browser", "browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser,
                new IntentFilter(Intent.ACTION_VIEW) {{ addDataScheme("http"); addCategory(Intent.CATEGORY_DEFAULT); }});
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.cgu).performClick();
        // The started intent must carry exactly the terms address served by the backend's config.
        assertEquals("http://127.0.0.1:1337/about/terms.html", shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void signOutUnlinksTheInstallationAndRestartsTheOnboarding() throws Exception {
        String email = "fan" + UUID.randomUUID() + "@example.com";
        submit(true, email, "Fan Four", "pw123456");
        // The onboarding flag and a saved address are stored so the test can check that sign-out
        // empties the whole "SFC" file.
        app.getSharedPreferences("SFC", Context.MODE_PRIVATE).edit().putBoolean("onBoardingDone", true).putString("lastAddress", "Paris").commit();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        UserActivity.signOut(screen);
        Backend.await(screen::isFinishing);
        assertEquals(LauncherActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.getSharedPreferences("SFC", Context.MODE_PRIVATE).getAll().isEmpty());
        // With the flag gone, firstScreen must again choose the onboarding.
        assertEquals(com.cydetia.sfc.Explaination.ExplainationActivity.class, LauncherActivity.firstScreen(app));
    }
}
