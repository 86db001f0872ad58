package com.cydetia.sfc.Venue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydetia.sfc.Backend;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.Activity.WebViewActivity;
import com.parse.ParseConfig;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VenuesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private JSONObject fan;

    @Before
    public void signIn() throws Exception {
        fan = Backend.newUser("Fan");
        ParseUser.become(fan.getString("sessionToken"));
        // the device is near the Sport Café
        app.getSharedPreferences("SFC", Context.MODE_PRIVATE).edit().putFloat("lastLatitude", 48.85f).putFloat("lastLongitude", 2.35f).commit();
    }

    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private HomeActivity around() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((TabLayout) home.findViewById(R.id.main_tab_layout)).getTabAt(2).select();
        Backend.await(root(home), () -> Backend.row(root(home), "The Kop Bar") != null);
        return home;
    }

    @Test
    public void aroundListsTheVenuesAndSearchesByName() throws Exception {
        HomeActivity home = around();
        ((SearchView) Backend.shown(root(home), R.id.searchView)).setQuery("kop", false);
        Backend.await(root(home), () -> Backend.row(root(home), "Le Sport Café") == null && Backend.row(root(home), "The Kop Bar") != null);
    }

    @Test
    public void messagingAVenueWithoutOwnerIsLogged() throws Exception {
        ParseConfig.get();
        HomeActivity home = around();
        ((ViewGroup) Backend.row(root(home), "The Kop Bar")).findViewById(R.id.otherMessage).performClick();
        Backend.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        String shown = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        assertEquals(ParseConfig.getCurrentConfig().getString("CCantJoinBarText_EN"), shown);
        Backend.await(() -> {
            try {
                return Backend.first("LogVenue", new JSONObject().put("user", Backend.pointer("_User", fan.getString("objectId")))) != null;
            } catch (Exception e) {
                return false;
            }
        });
    }

}
