/*
 * Runs the onboarding pager, with three pages named by string identifiers, each shown by an
 * ExplainationFragment. Opening it logs an "OnboardingStart" page event. Two public handlers
 * taking a View lead out of the flow: connexionClicked opens the login screen with its close
 * button enabled, and startClicked clears the stored current location before opening
 * NearMeActivity.
 */
package com.cydetia.sfc.Explaination;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.cydetia.sfc.Generic.GenericViewPagerActivity;
import com.cydetia.sfc.Generic.GenericViewPagerDetailFragment;
import com.cydetia.sfc.Login.LoginActivity;
import com.cydetia.sfc.OnBoarding.NearMeActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.Tools.LBLocationManager;
import com.cydetia.sfc.Utils.Tools.MixpanelExtension;

public class ExplainationActivity extends GenericViewPagerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MixpanelExtension.pageOpening("OnboardingStart");
    }

    @Override
    protected GenericViewPagerDetailFragment getFragmentInstance(String identifier) {
        // The identifier is not used here. Each page gets the same fragment class, and the
        // fragment picks its content from its dataObject.
        return new ExplainationFragment();
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_explaination;
    }

    @Override
    protected String[] getFragmentsIdentifier() {
        // These literal strings must match the ones ExplainationFragment compares against, or a
        // page gets the fallback layout and no content.
        return new String[] { "explainationWelcome", "explainationAway", "explainationHome"};
    }

    @Override
    protected void prepareDetailFragment(GenericViewPagerDetailFragment fragment) {

    }

    public void connexionClicked(View v) {
        Intent i = new Intent(this, LoginActivity.class);
        i.putExtra("showClose", true);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    public void startClicked(View v) {
        // The previously stored location is cleared first, so NearMeActivity does not start from a
        // stale position.
        LBLocationManager.getInstance(this).clearCurrentLocation();
        Intent i = new Intent(this, NearMeActivity.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }
}
