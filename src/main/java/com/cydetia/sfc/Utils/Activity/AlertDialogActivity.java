/*
 * Shows an alert dialog built from the launching intent's extras, and finishes itself however the
 * dialog closes: by a button, by back, or by a touch outside. With "onlyOk" unset or false, the
 * dialog has two buttons, and the positive one opens the chat, event or home screen chosen by the
 * "class" extra. With "onlyOk" true, it has a single OK button that only closes. In both cases the
 * message is treated as BB code, converted to HTML and shown as styled text.
 */
package com.cydetia.sfc.Utils.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;

import com.parse.ParseUser;
import com.cydetia.sfc.Chat.ChatActivity;
import com.cydetia.sfc.Event.EventActivity;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.Tools.LBStringUtils;

public class AlertDialogActivity extends Activity {

    /**
     * Chat group messages are cut to this many characters before they are shown. For example, a
     * 200-character message shows only its first 140 characters, and a 50-character message is
     * left whole.
     */
    public static final int MAX_NOTIFICATION_MESSAGE_LENGTH = 140;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (!getIntent().getBooleanExtra("onlyOk", false)) {

            // The "negativeText" and "positiveText" extras hold string resource IDs, not text;
            // when they are absent, the labels fall back to the "later" and "see" resources.
            final String negativeButtonText = getString(getIntent().getIntExtra("negativeText", R.string.common_actions_later));

            final String positiveButtonText = getString(getIntent().getIntExtra("positiveText", R.string.common_actions_see));

            String messageString = getIntent().getStringExtra("message");


            // Only "UserChatGroup" alerts are truncated; the same "class" extra also chooses the
            // target screen in the positive handler.
            if (getIntent().getStringExtra("class").equals("UserChatGroup")) {
                // Math.min keeps the end index inside the string, so a message shorter than the
                // limit is taken whole instead of running past its end.
                messageString = TextUtils.substring(messageString, 0, Math.min(messageString.length(), MAX_NOTIFICATION_MESSAGE_LENGTH));
            }

            // setCancelable(true) lets back or an outside touch close the dialog, which fires the
            // cancel listener set below.
            builder.setTitle(getIntent().getStringExtra("title"))
                    .setMessage(Html.fromHtml(LBStringUtils.bbCodeToHTML(messageString)))
                    .setCancelable(true)
                    .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                        // Builds an intent for the screen named by "class" and forwards the
                        // objectId, so that screen knows which object to open.
                        public void onClick(DialogInterface dialog, int id) {

                            Intent intent;
                            // Launch action if user clicked on see
                            if (getIntent().getStringExtra("class").equals("UserChatGroup")) {
                                intent = new Intent(AlertDialogActivity.this, ChatActivity.class);
                                String groupMessage = getIntent().getStringExtra("new_message");
                                // "new_message" is forwarded only when it is non-empty, so
                                // ChatActivity never receives a blank value under that key.
                                if (groupMessage != null && !groupMessage.isEmpty())
                                {
                                    intent.putExtra("new_message", groupMessage);
                                }
                                intent.putExtra("objectId", getIntent().getStringExtra("objectId"));
                            }
                            else if (getIntent().getStringExtra("class").equals("Event")) {
                                intent = new Intent(AlertDialogActivity.this, EventActivity.class);
                                intent.putExtra("objectId", getIntent().getStringExtra("objectId"));
                            }
                            else {
                                // Any other "class" value opens the home screen on tab 0, passing
                                // the current user's objectId instead of the alert's objectId.
                                intent = new Intent(AlertDialogActivity.this, HomeActivity.class);
                                intent.putExtra("objectId", ParseUser.getCurrentUser().getObjectId());
                                intent.putExtra("CurrentTabIndex", 0);
                            }

                            startActivity(intent);
                            dialog.dismiss();
                            // finish() removes this screen, so back from the opened screen does
                            // not return to the alert.
                            finish();
                        }
                    })
                    .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do not launch action
                            dialog.dismiss();
                            finish();
                        }
                    });
        }
        // Display one button only
        else {
            // This single-button variant skips truncation and navigation, so the message is shown
            // at its full length.
            builder.setTitle(getIntent().getStringExtra("title"))
                    .setMessage(Html.fromHtml(LBStringUtils.bbCodeToHTML(getIntent().getStringExtra("message"))))
                    .setCancelable(true)
                    .setPositiveButton(getString(R.string.common_actions_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Do not launch action
                            finish();
                        }
                    });
        }
        // Dismissed by back or a touch outside, the dialog closes its screen as a button does.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        // No content view is set, so the dialog is the only thing this screen shows.
        AlertDialog alert = builder.create();
        alert.show();
    }

}
