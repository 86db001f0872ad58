/* Stand-in for Facebook sign-in and the Graph API (a sign-in service not available here): only the members the app calls. */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** The device's Facebook app, as a plain account chooser: a tap on an account signs in with it, back cancels. */
public class FacebookLoginActivity extends Activity {
    public static final String EXTRA_ACCOUNT_ID = "facebook_account_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Facebook");
        layout.addView(title);
        try {
            JSONArray accounts = FacebookAccounts.all();
            for (int i = 0; i < accounts.length(); i++) {
                final JSONObject account = accounts.getJSONObject(i);
                Button b = new Button(this);
                b.setText(account.optString("first_name") + " " + account.optString("last_name"));
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT_ID, account.optString("id")));
                        finish();
                    }
                });
                layout.addView(b);
            }
        } catch (Exception e) {
            title.setText("Facebook: " + e.getMessage());
        }
        setContentView(layout);
    }
}
