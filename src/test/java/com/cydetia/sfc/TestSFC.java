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
        // each test is a new start of the app: Parse and the maintenance check start afresh, as
        // they do in a new process (a check left running by an earlier test never answers)
        ParseTestReset.reset();
        try {
            java.lang.reflect.Field checking = com.cydetia.sfc.Maintenance.MaintenanceManager.class.getDeclaredField("isChecking");
            checking.setAccessible(true);
            checking.set(com.cydetia.sfc.Maintenance.MaintenanceManager.getInstance(), false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        try {
            // local broadcasts start with no receivers, as in a new process
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            // the foreground watch is this start's, registered on this Application
            java.lang.reflect.Field foreground = com.solsanor.generic.Foreground.class.getDeclaredField("instance");
            foreground.setAccessible(true);
            foreground.set(null, null);
            // the file provider's folders are this start's (it keeps them in a static cache)
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        // the start saves the automatic user; a test signs in once that is done, as a user does (the
        // save would otherwise make the automatic user current again after the test's sign-in)
        long end = System.currentTimeMillis() + 10000;
        while (com.parse.ParseUser.getCurrentUser().getObjectId() == null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
