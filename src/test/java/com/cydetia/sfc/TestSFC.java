package com.cydetia.sfc;

import android.Manifest;

import com.parse.ParseTestReset;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app under Robolectric: a device grants the install-time permissions before the app starts,
 * which Robolectric does not, so they are granted here before SFC.onCreate.
 */
public class TestSFC extends SFC {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // each test is a new start of the app
        ParseTestReset.reset();
        super.onCreate();
    }
}
