/*
 * Checks how the app reacts to the backend's maintenance config and store version. It covers the
 * status MaintenanceManager reports, the maintenance screen at launch, the check made when a
 * paused screen resumes, and the retry button. status() writes both files, asks for a status and
 * requires the callback to fire exactly once. The @After hook writes back the bytes captured when
 * the test instance was built; JUnit builds a new instance for each case.
 */
package com.cydetia.sfc.Maintenance;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.cydetia.sfc.Backend;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.LauncherActivity;
import com.cydetia.sfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The maintenance config and the store page are served by the backend; each case writes them, then puts them back. */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    /**
     * These relative paths resolve against the working directory, so the tests must run from the
     * directory that contains stubs.
     */
    private static final Path CONFIG = Paths.get("stubs/parse-server/public/jason/config.json");
    private static final Path STORE = Paths.get("stubs/parse-server/public/store-version.txt");
    /**
     * The original file contents are captured per instance, so each case restores the files as
     * they were when it started.
     */
    private final byte[] config = read(CONFIG);
    private final byte[] store = read(STORE);
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Checked exceptions are rethrown unchecked so read() can be used in field initializers.
     */
    private static byte[] read(Path p) {
        try {
            return Files.readAllBytes(p);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @After
    public void putBack() throws Exception {
        Files.write(CONFIG, config);
        Files.write(STORE, store);
    }

    /**
     * Builds the config JSON by concatenation. For example, status("2.0.0", false, "2.0.0") writes
     * a minimum of 2.0.0 with maintenance false and a store version of 2.0.0.
     */
    private int status(String minVersion, boolean maintenance, String storeVersion) throws Exception {
        Files.write(CONFIG, ("{\"min-version-Android\": \"" + minVersion + "\", \"maintenance\": " + maintenance + "}").getBytes(StandardCharsets.UTF_8));
        Files.write(STORE, storeVersion.getBytes(StandardCharsets.UTF_8));
        // status[0] holds the reported status and status[1] counts callbacks. A status of 0 means
        // nothing has been reported yet, so the wait below relies on every real status being
        // nonzero.
        final int[] status = {0, 0};
        MaintenanceManager.getInstance().checkApplicationMaintenance(app, s -> { status[0] = s; status[1]++; });
        Backend.await(() -> status[0] != 0);
        assertEquals("reported once", 1, status[1]);
        return status[0];
    }

    @Test
    public void statusFollowsTheConfigAndTheStore() throws Exception {
        // The four expected results follow the inputs. Equal minimum and store versions with
        // maintenance off give NORMAL, and maintenance on gives MAINTENANCE. A minimum of 2.0.0
        // gives NEED_UPDATE, while a store version of 1.1.0 with a minimum of 1.0.0 only gives
        // RECOMMEND_UPDATE.
        assertEquals(MaintenanceManager.STATUS_NORMAL, status("1.0.0", false, "1.0.0"));
        assertEquals(MaintenanceManager.STATUS_MAINTENANCE, status("1.0.0", true, "1.0.0"));
        assertEquals(MaintenanceManager.STATUS_NEED_UPDATE, status("2.0.0", false, "2.0.0"));
        assertEquals(MaintenanceManager.STATUS_RECOMMEND_UPDATE, status("1.0.0", false, "1.1.0"));
        // Storing 1.1.0 under doNotCheckThisVersion turns the same recommendation back into
        // NORMAL.
        app.getSharedPreferences("SFC", Context.MODE_PRIVATE).edit().putString("doNotCheckThisVersion", "1.1.0").commit();
        assertEquals(MaintenanceManager.STATUS_NORMAL, status("1.0.0", false, "1.1.0"));
    }

    @Test
    public void theStartShowsTheMaintenanceScreen() throws Exception {
        Files.write(CONFIG, "{\"min-version-Android\": \"1.0.0\", \"maintenance\": true}".getBytes(StandardCharsets.UTF_8));
        // the launcher finishes in onCreate: a device never starts or resumes it
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).create().get();
        // The launcher's target class is loaded by name, so the test follows whichever first
        // screen it picked. That screen must then start the maintenance screen.
        Intent first = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(first.getComponent().getClassName()).asSubclass(Activity.class), first).setup().get();
        Backend.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent shown = shadowOf(screen).getNextStartedActivity();
        assertEquals(MaintenanceActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(MaintenanceManager.STATUS_MAINTENANCE, shown.getIntExtra(MaintenanceActivity.EXTRA_MAINTENANCE_STATUS, 0));
        // the app's other screens go with it
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void backInTheForegroundTheScreenOnTopChecks() throws Exception {
        Files.write(CONFIG, "{\"min-version-Android\": \"1.0.0\", \"maintenance\": false}".getBytes(StandardCharsets.UTF_8));
        Backend.signIn(Backend.newUser("Ivo"));
        // Two Home screens are stacked, with the lower one paused and stopped as a covered
        // activity is. Only the top one is resumed later.
        ActivityController<HomeActivity> below = Robolectric.buildActivity(HomeActivity.class).setup();
        below.pause().stop();
        ActivityController<HomeActivity> top = Robolectric.buildActivity(HomeActivity.class).setup();
        // the app goes to the background while maintenance starts
        top.pause();
        // The paused state lasts at least two seconds of wall time before maintenance is switched
        // on in the config.
        long end = System.currentTimeMillis() + 2000;
        Backend.await(() -> System.currentTimeMillis() > end);
        Files.write(CONFIG, "{\"min-version-Android\": \"1.0.0\", \"maintenance\": true}".getBytes(StandardCharsets.UTF_8));
        top.resume();
        // On resume, the top screen must close for maintenance while the stopped screen below
        // stays open.
        Backend.await(top.get()::isFinishing);
        assertFalse(below.get().isFinishing());
    }

    @Test
    public void maintenanceScreenRetriesThenGoesHome() throws Exception {
        // Maintenance is already off when the screen opens, so the retry button's check finds the
        // normal state and the screen must start Home.
        Files.write(CONFIG, "{\"min-version-Android\": \"1.0.0\", \"maintenance\": false}".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(app, MaintenanceActivity.class).putExtra(MaintenanceActivity.EXTRA_MAINTENANCE_STATUS, MaintenanceManager.STATUS_MAINTENANCE);
        MaintenanceActivity screen = Robolectric.buildActivity(MaintenanceActivity.class, intent).setup().get();
        assertEquals(app.getString(R.string.common_error_service_unavailable), ((TextView) screen.findViewById(R.id.status_text)).getText().toString());
        screen.findViewById(R.id.maintenance_text_button).performClick();
        Backend.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
