/*
 * Login choice screen built on the generic view pager, with one credentials page and signup, login
 * and Facebook buttons. Signup and login open LoginParseActivity for a result under ACTIVITY_KEY
 * and share one double-tap guard. A successful result links the current user to the installation
 * and closes this screen. Facebook login goes through ParseUserLoginManager, and other request
 * codes are forwarded to ParseFacebookUtils.
 */
package com.cydetia.sfc.Login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.cydetia.sfc.Generic.GenericViewPagerActivity;
import com.cydetia.sfc.Generic.GenericViewPagerDetailFragment;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.OnBoarding.FacebookFriendsActivity;
import com.cydetia.sfc.OnBoarding.FriendsManager;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Utils.Tools.LBImageUtils;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

public class LoginActivity extends GenericViewPagerActivity {

    /**
     * Request code for LoginParseActivity; onActivityResult uses it to tell those results apart
     * from the ones handed to ParseFacebookUtils.
     */
    public int ACTIVITY_KEY = 57392;
    /**
     * Shared by the signup and login buttons, so a tap on either blocks both until the 1000 ms
     * reset runs.
     */
    private Boolean alreadyClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The close button is shown only when the caller passes showClose as true, and its
        // drawable is recoloured with the action colour.
        if (getIntent().getBooleanExtra("showClose", false)) {
            ImageView i = (ImageView) findViewById(R.id.close);
            i.setVisibility(View.VISIBLE);
            Drawable drawable = LBImageUtils.changeDrawableColor(this, i.getDrawable(), R.color.action);
            i.setImageDrawable(drawable);
        }
        MixpanelExtension.pageOpening("ConnexionChoice");
    }

    @Override
    protected GenericViewPagerDetailFragment getFragmentInstance(String identifier) {
        return new LoginFragment();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_login;
    }

    @Override
    protected String[] getFragmentsIdentifier() {
        return new String[] { "loginCredential"};
    }

    @Override
    protected void prepareDetailFragment(GenericViewPagerDetailFragment fragment) {

    }

    /**
     * Opens LoginParseActivity in signup mode, sliding up from the bottom; further taps are
     * dropped until the posted runnable clears the guard 1000 ms later.
     */
    public void signupButtonClicked(View view) {
        if(!alreadyClicked) {
            alreadyClicked = true;
            Intent loginParse = new Intent(this, LoginParseActivity.class);
            Bundle b = new Bundle();
            b.putBoolean("signup", true);
            loginParse.putExtras(b);
            startActivityForResult(loginParse, ACTIVITY_KEY);
            overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

            // Re-enable the buttons after a short delay to block double taps
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    alreadyClicked = false;
                }
            }, 1000);
        }
    }

    public void facebookButtonClicked(View view) {
        // After a successful login, routing depends only on whether FriendsManager holds any
        // friend user ids.
        ParseUserLoginManager.sfcLoginWithFacebookInBackground(this, new ParseUserLoginManager.SucceedAndNewCallback() {

            @Override
            public void done(boolean succeed, ParseException e, boolean needOnboarding) {
                if (succeed) {
                    Intent myIntent;
                    // With no friend ids the user goes straight to home on tab 0, and the new-task
                    // and clear-task flags drop this screen and the rest of the back stack.
                    if (FriendsManager.getInstance().friendsUsersIds.size() == 0) {
                        myIntent = new Intent(LoginActivity.this, HomeActivity.class);
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        myIntent.putExtra("objectId", ParseUser.getCurrentUser().getObjectId());
                        myIntent.putExtra("CurrentTabIndex", 0);
                        startActivity(myIntent);
                    } else {
                        myIntent = new Intent(LoginActivity.this, FacebookFriendsActivity.class);
                        startActivity(myIntent);
                    }
                } else if (e != null && e.getCode() == 750) {
                    SFC.showError(LoginActivity.this, getString(R.string.common_already_owner));
                } else if (e != null) {
                    SFC.showError(LoginActivity.this, getString(R.string.common_error_message));
                }
            }
        });
    }

    /**
     * Same flow as signup but with the signup extra false, so LoginParseActivity opens in login
     * mode.
     */
    public void loginButtonClicked(View view) {
        if(!alreadyClicked) {
            alreadyClicked = true;
            Intent loginParse = new Intent(this, LoginParseActivity.class);
            Bundle b = new Bundle();
            b.putBoolean("signup", false);
            loginParse.putExtras(b);
            startActivityForResult(loginParse, ACTIVITY_KEY);
            overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    alreadyClicked = false;
                }
            }, 1000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTIVITY_KEY) {
            // A cancelled login leaves this screen open; on success the installation is linked to
            // the current user when there is one and saved in the background before the screen
            // finishes.
            if (resultCode == Activity.RESULT_OK) {
                ParseInstallation parseInstallation = ParseInstallation.getCurrentInstallation();
                if(ParseUser.getCurrentUser() != null) {
                    parseInstallation.put("user", ParseUser.getCurrentUser());
                }
                parseInstallation.saveInBackground();
                finish();
            }
        } else {
            ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Finishes with the slide-down exit animation while the screen behind stays in place.
     */
    public void closeActivity(View view) {
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }
}
