package com.cydetia.sfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cydetia.sfc.Explaination.ExplainationActivity;
import com.cydetia.sfc.Login.ParseUserLoginManager;

/**
 * The app's start: the home screen once the user has signed in properly or has finished the
 * onboarding, the onboarding otherwise.
 */
public class LauncherActivity extends Activity {

    public static Class<? extends Activity> firstScreen(Context context) {
        boolean onBoardingDone = context.getSharedPreferences("SFC", Context.MODE_PRIVATE).getBoolean("onBoardingDone", false);
        return onBoardingDone || ParseUserLoginManager.isUserLoggedProperly() ? HomeActivity.class : ExplainationActivity.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, firstScreen(this)));
        finish();
    }
}
