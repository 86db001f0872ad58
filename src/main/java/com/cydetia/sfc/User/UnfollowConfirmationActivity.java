package com.cydetia.sfc.User;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.cydetia.sfc.Notifications.SFCPushBroadcastReceiver;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Utils.Tools.ScreenUtils;

/**
 * UnfollowConfirmationActivity is a dialog which appears to confirm the unfollowing of an user
 */
public class UnfollowConfirmationActivity extends AppCompatActivity {

    // boolean to make sure user doesnt tap twice on one of the buttons (to show two activities)
    private Boolean alreadyClicked = false;

    // the layout width
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        final View decor = this.getWindow().getDecorView();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) decor.getLayoutParams();
        // The confirmation sits at the bottom and spans the full screen width. The decor view's
        // layout params are only set up once the window is attached, which is why this runs here
        // and not in onCreate.
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.width = ScreenUtils.getScreenWidth(this);

        this.getWindowManager().updateViewLayout(decor, params);
    }

    // when the creation is done
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_unfollow);

        // we get the ParseUser user from the objectId, no need to put user in memory
        final ParseUser user = ParseUser.createWithoutData(ParseUser.class, getIntent().getStringExtra("objectId"));

        TextView unfollowTitle = (TextView) findViewById(R.id.unfollowTitle);
        // The same name is passed to User.unfollow.
        unfollowTitle.setText(getString(R.string.common_following_stop_following_with_name, getIntent().getStringExtra("pseudo")));

        MaterialRippleLayout yesMRL = (MaterialRippleLayout) findViewById(R.id.yesMRL);
        MaterialRippleLayout noMRL = (MaterialRippleLayout) findViewById(R.id.noMRL);


        if (yesMRL != null) {
            yesMRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!alreadyClicked) {
                        alreadyClicked = true;
                        // The dialog is indeterminate and cannot be cancelled, so it blocks the
                        // screen until the save callback dismisses it.
                        final ProgressDialog pd = ProgressDialog.show(UnfollowConfirmationActivity.this, null, getString(R.string.common_loading), true, false);
                        // we unfollow the user
                        User.unfollow(user, getIntent().getStringExtra("pseudo"));

                        // Saving the current user sends the unfollow to the server. The dialog
                        // only closes through onBackPressed once the save has succeeded.
                        ParseUser.getCurrentUser().saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // Only OTHER_CAUSE with this exact message is treated as a save that
                                // may still have succeeded. Every other error goes straight to the
                                // error message.
                                if (e != null && e.getCode() == ParseException.OTHER_CAUSE && e.getMessage().equals("java.lang.ClassCastException: org.json.JSONObject$1 cannot be cast to java.util.Map")) {
                                    // the save reported a parsing error, so reload the current user to check the unfollow
                                    ParseQuery<ParseUser> parseQuery = ParseUser.getQuery();
                                    parseQuery.getInBackground(ParseUser.getCurrentUser().getObjectId(), new GetCallback<ParseUser>() {
                                        @Override
                                        public void done(ParseUser sfcU, ParseException err) {
                                            pd.dismiss();
                                            // The unfollow counts as done only if the reloaded
                                            // user no longer has this user as a favorite. A failed
                                            // reload is shown as an error.
                                            if (err == null && !User.isFavorite(sfcU, user)) {
                                                // The broadcast is sent only after the unfollow is
                                                // confirmed.
                                                SFCPushBroadcastReceiver.sendBroadcast(UnfollowConfirmationActivity.this, "_User");
                                                onBackPressed();
                                            } else {
                                                SFC.showError(UnfollowConfirmationActivity.this, getString(R.string.common_error_message));
                                            }
                                        }
                                    });

                                } else {
                                    pd.dismiss();
                                    if (e == null) {
                                        SFCPushBroadcastReceiver.sendBroadcast(UnfollowConfirmationActivity.this, "_User");
                                        onBackPressed();
                                    } else {
                                        SFC.showError(UnfollowConfirmationActivity.this, getString(R.string.common_error_message));
                                    }
                                }
                            }
                        });

                        // The tap lock is released after 1000 ms even if the save is still
                        // running. The progress dialog still covers the buttons during that time.
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // we set alreadyClicked false, so we can tap again
                                alreadyClicked = false;
                            }
                        };
                        // added a delay of 1 second before user can tap again
                        handler.postDelayed(runnable, 1000);

                    }
                }
            });
        }

        if (noMRL != null) {
            noMRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!alreadyClicked) {
                        alreadyClicked = true;
                        // "No" just closes the dialog, with no server call.
                        onBackPressed();
                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // we set if false, so we can tap again
                                alreadyClicked = false;
                            }
                        };
                        // added a delay of 1 second before user can tap again
                        handler.postDelayed(runnable, 1000);
                    }
                }
            });
        }
    }

    // we overide the backpressed to add the custom animation
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Must come right after super.onBackPressed(), which finishes the activity, to replace the
        // default exit animation with the slide-out.
        overridePendingTransition(R.anim.stay, R.anim.slide_out_from_bottom);
    }
}
