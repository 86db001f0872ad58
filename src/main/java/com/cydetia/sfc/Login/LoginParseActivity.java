package com.cydetia.sfc.Login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Utils.Activity.LBActivity;
import com.parse.ParseException;
import com.parse.SaveCallback;

/**
 * E-mail sign-up (address, profile name, password) or log-in (address, password), by the "signup"
 * extra. Success returns RESULT_OK to LoginActivity and opens the home screen.
 */
public class LoginParseActivity extends LBActivity {

    private boolean mSignup;
    private EditText mEmail;
    private EditText mProfileName;
    private EditText mPassword;
    private Button mSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_parse);
        mSignup = getIntent().getBooleanExtra("signup", false);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(null);
        }
        ((TextView) findViewById(R.id.toolbar_title)).setText(mSignup ? R.string.login_signup : R.string.login_login);

        mEmail = (EditText) findViewById(R.id.email);
        mProfileName = (EditText) findViewById(R.id.profileName);
        mPassword = (EditText) findViewById(R.id.password);
        mSubmit = (Button) findViewById(R.id.submit);
        mProfileName.setVisibility(mSignup ? View.VISIBLE : View.GONE);
        mSubmit.setText(mSignup ? R.string.login_signup : R.string.login_login);
        mSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        String email = mEmail.getText().toString().trim();
        String password = mPassword.getText().toString();
        String profileName = mProfileName.getText().toString().trim();
        if (email.isEmpty() || password.isEmpty() || (mSignup && profileName.isEmpty())) {
            SFC.showError(this, getString(R.string.login_fill_everything));
            return;
        }
        mSubmit.setEnabled(false);
        if (mSignup) {
            ParseUserLoginManager.sfcSignup(email, profileName, password, new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    finished(e);
                }
            });
        } else {
            ParseUserLoginManager.sfcLoginInBackground(email, password, new ParseUserLoginManager.SucceedAndNewCallback() {
                @Override
                public void done(boolean succeed, ParseException e, boolean isNew) {
                    finished(succeed ? null : e != null ? e : new ParseException(ParseException.OTHER_CAUSE, "login failed"));
                }
            });
        }
    }

    private void finished(ParseException e) {
        mSubmit.setEnabled(true);
        if (e == null) {
            setResult(RESULT_OK);
            Intent home = new Intent(this, HomeActivity.class);
            home.putExtra("CurrentTabIndex", 0);
            startActivity(home);
            finish();
            return;
        }
        int message;
        switch (e.getCode()) {
            case 710:
                message = R.string.login_error_email_taken;
                break;
            case 750:
                message = R.string.common_already_owner;
                break;
            case 715:
            case 100:
                message = R.string.login_error_unknown_email;
                break;
            case ParseException.OBJECT_NOT_FOUND:
                message = R.string.login_error_wrong_password;
                break;
            default:
                message = R.string.common_error_message;
        }
        SFC.showError(this, getString(message));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
    }
}
