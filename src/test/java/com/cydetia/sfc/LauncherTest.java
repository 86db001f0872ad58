/*
 * Checks, under Robolectric, where the launcher sends a user. The launcher always finishes at
 * once, and the screen it starts depends on the "onBoardingDone" flag in the "SFC" preferences.
 * The launch() helper runs the launcher and returns the one intent it fired. The new-user case
 * then builds the onboarding screen from that intent and inspects its pages, buttons and state
 * after recreation. The returning-user case only checks the target class.
 */
package com.cydetia.sfc;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydetia.sfc.Explaination.ExplainationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Runs the launcher's full lifecycle and requires it to be finishing before reading the intent
     * it started, so a launcher that stayed open fails here in both cases.
     */
    private Intent launch() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void newUserGetsTheOnboardingPages() {
        Intent next = launch();
        assertEquals(ExplainationActivity.class.getName(), next.getComponent().getClassName());

        // The onboarding screen is built from the launcher's own intent rather than a fresh one,
        // so it opens as the launcher asked.
        ActivityController<ExplainationActivity> onboarding = Robolectric.buildActivity(ExplainationActivity.class, next).setup();
        ViewPager pager = (ViewPager) onboarding.get().findViewById(R.id.view_pager);
        // Three onboarding pages are expected. The first title and description found under the
        // pager must be the welcome page's texts.
        assertEquals(3, pager.getAdapter().getCount());
        TextView title = (TextView) pager.findViewById(R.id.title);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.onboarding_welcome_title), title.getText().toString());
        TextView description = (TextView) pager.findViewById(R.id.description);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.onboarding_welcome_description), description.getText().toString());
        assertTrue(pager.findViewById(R.id.image) instanceof ImageView);
        assertNotNull(onboarding.get().findViewById(R.id.connexion));
        assertNotNull(onboarding.get().findViewById(R.id.start));

        // turned, the screen keeps its pages
        onboarding.recreate();
        assertFalse(onboarding.get().isFinishing());
        // The pager is looked up again because after recreate the controller holds a new activity
        // instance with new views.
        ViewPager turned = (ViewPager) onboarding.get().findViewById(R.id.view_pager);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.onboarding_welcome_title), ((TextView) turned.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void finishedOnboardingGoesHome() {
        // commit() stores the flag before the launcher reads it, which selects HomeActivity
        // instead of the onboarding.
        RuntimeEnvironment.getApplication().getSharedPreferences("SFC", Context.MODE_PRIVATE).edit().putBoolean("onBoardingDone", true).commit();
        assertEquals(HomeActivity.class.getName(), launch().getComponent().getClassName());
    }
}
