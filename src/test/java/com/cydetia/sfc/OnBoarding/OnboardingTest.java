/*
 * Robolectric tests of the onboarding flow: paging back through the explanation screens, opening
 * login or the near-me screen, counting events around a simulated GPS fix, and saving a favourite
 * team before Home opens. The nearMe helper prepares permission, GPS fix and geocoder place,
 * builds the screen, taps its permission button and waits through Backend.await until the title
 * shows. The tests then check the screen's texts and the values kept in the "SFC" shared
 * preferences. The team test signs in a new Backend user before choosing a team.
 */
package com.cydetia.sfc.OnBoarding;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.cydetia.sfc.Add.AddActivity;
import com.cydetia.sfc.Backend;
import com.cydetia.sfc.DeviceGeocoder;
import com.cydetia.sfc.Explaination.ExplainationActivity;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.Login.LoginActivity;
import com.cydetia.sfc.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceGeocoder.class)
public class OnboardingTest {

    /**
     * The application context, shared by all tests for string resources, system services and the
     * "SFC" preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void pagesSwipeBackAndLeadToLoginOrNearMe() {
        ExplainationActivity onboarding = Robolectric.buildActivity(ExplainationActivity.class).setup().get();
        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.view_pager);
        // From the third page, back moves one page back to index 1 rather than closing the
        // activity.
        pager.setCurrentItem(2);
        onboarding.onBackPressed();
        assertEquals(1, pager.getCurrentItem());

        onboarding.findViewById(R.id.connexion).performClick();
        // The click only queues an intent; the login screen is then built by hand from that same
        // intent so it sees its extras.
        Intent login = shadowOf(onboarding).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertEquals(View.VISIBLE, loginActivity.findViewById(R.id.close).getVisibility());
        loginActivity.findViewById(R.id.close).performClick();
        // Closing login finishes only that activity, so the onboarding buttons can still be
        // clicked below.
        assertTrue(loginActivity.isFinishing());

        onboarding.findViewById(R.id.start).performClick();
        assertEquals(NearMeActivity.class.getName(), shadowOf(onboarding).getNextStartedActivity().getComponent().getClassName());
    }

    private NearMeActivity nearMe(double latitude, double longitude) throws Exception {
        // Fine location is granted and GPS enabled before the activity exists, and the fix carries
        // the current time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        // The shadow geocoder answers any lookup with this place, which the first near-me test
        // expects in lastAddress.
        DeviceGeocoder.setPlace("Paris");
        NearMeActivity nearMe = Robolectric.buildActivity(NearMeActivity.class).setup().get();
        nearMe.findViewById(R.id.getPermission).performClick();
        final TextView title = (TextView) nearMe.findViewById(R.id.title);
        // The title shows only once the lookup finishes, so waiting for its visibility makes the
        // result readable.
        Backend.await(() -> title.getVisibility() == View.VISIBLE);
        return nearMe;
    }

    @Test
    public void nearMeCountsTheEventsAroundTheDevice() throws Exception {
        NearMeActivity nearMe = nearMe(48.85, 2.35);
        assertEquals(app.getString(R.string.onboarding_nearme_great_title), ((TextView) nearMe.findViewById(R.id.title)).getText().toString());
        // At least one event and no leading zero: "We found 12 events near you" passes, "We found
        // 0 events near you" fails.
        assertTrue(((TextView) nearMe.findViewById(R.id.description)).getText().toString().matches("We found [1-9][0-9]* events near you"));
        assertEquals("Paris", app.getSharedPreferences("SFC", Context.MODE_PRIVATE).getString("lastAddress", null));
        // The latitude is read back as a float, so 48.85 is compared within 1e-4 rather than
        // exactly.
        assertEquals(48.85f, app.getSharedPreferences("SFC", Context.MODE_PRIVATE).getFloat("lastLatitude", 0), 1e-4);

        nearMe.findViewById(R.id.continue_).performClick();
        assertEquals(ChooseFavoritesActivity.class.getName(), shadowOf(nearMe).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nearMeFarFromEveryEventShowsTheNoEventView() throws Exception {
        // These coordinates lie far from Paris, so the no-event title is expected instead of the
        // count.
        NearMeActivity nearMe = nearMe(-45.0, -140.0);
        assertEquals(app.getString(R.string.onboarding_nearme_no_event_near_you_title), ((TextView) nearMe.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void favouriteTeamsThenDoneOpensHome() throws Exception {
        JSONObject fan = Backend.newUser("Fan");
        Backend.signIn(fan);
        String ligue1 = Backend.first("Competition", new JSONObject().put("name", "Ligue 1"));
        Intent teams = new Intent(app, AddActivity.class).putExtra("parseObjectToAdd", "teams").putExtra("objectId", ligue1);
        AddActivity add = Robolectric.buildActivity(AddActivity.class, teams).setup().get();
        // The team list loads in the background; the row must exist before it can be clicked.
        Backend.await(() -> Backend.row(add.getWindow().getDecorView(), "LOSC Lille") != null);
        Backend.row(add.getWindow().getDecorView(), "LOSC Lille").performClick();
        // The click is confirmed only when the user's favoriteTeams list on the backend holds
        // exactly one entry.
        Backend.await(() -> Backend.length("_User", fan.optString("objectId"), "favoriteTeams") == 1);

        ChooseFavoritesActivity choose = Robolectric.buildActivity(ChooseFavoritesActivity.class).setup().get();
        // The done item must both mark onboarding done in preferences and start Home, as the two
        // checks below require.
        shadowOf(choose).clickMenuItem(R.id.action_done);
        assertTrue(app.getSharedPreferences("SFC", Context.MODE_PRIVATE).getBoolean("onBoardingDone", false));
        assertEquals(HomeActivity.class.getName(), shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
    }
}
