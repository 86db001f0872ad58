package com.cydetia.sfc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start: it launches the app's own launcher activity under Robolectric and
 * lets a person drive it with typed commands, one a line, from the file in -Dsfc.commands or from
 * the terminal. After each command it prints the texts on screen. An activity that the screen starts
 * is brought up in its place; a result it sets goes back to its caller. Commands:
 *   tap ID|TEXT        click the view with that id name, or whose text is TEXT
 *   type ID TEXT       put TEXT into the field with that id name
 *   menu ID            pick the menu item with that id name
 *   dialog TEXT        press the dialog button with that text
 *   back               press back
 *   grant              grant the permissions the screen last asked for (deny: refuse them)
 *   location LAT LNG [PLACE]  set the device location (and the place name the geocoder gives for it)
 *   push JSON          deliver a Parse push (com.parse.push.intent.RECEIVE with com.parse.Data)
 *   pushes             deliver the pushes the backend kept for this device's installation
 *   wait SECONDS       let the app work (network answers, timers)
 *   screen FILE.png    write a picture of the screen
 *   quit
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(shadows = DeviceGeocoder.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartDriver {

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Screen caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final List<Screen> stack = new ArrayList<>();
    /** The permission dialog on screen: which screen asked, with which request code. */
    private static class PermissionRequest {
        final Screen caller;
        final Intent intent;
        final int requestCode;

        PermissionRequest(Screen caller, Intent intent, int requestCode) {
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private PermissionRequest permissionRequest;
    /** Any activity: its shadow reads the app-wide queue of started activities. */
    private Activity lastActivity;
    private Context app;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(StartDriver.class);
        for (org.junit.runner.notification.Failure f : result.getFailures()) System.out.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void drive() throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (System.getProperty("sfc.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        start(new Intent(app, LauncherActivity.class), null, -1);
        settle(2);
        print();
        String file = System.getProperty("sfc.commands");
        BufferedReader in = new BufferedReader(file == null || file.isEmpty() ? new InputStreamReader(System.in) : new FileReader(file));
        String line;
        System.out.print("> ");
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            System.out.println(line);
            try {
                run(line);
            } catch (Exception e) {
                System.out.println("! " + e);
                if (System.getProperty("sfc.log") != null) e.printStackTrace(System.out);
            }
            settle(1);
            print();
            System.out.print("> ");
        }
    }

    private Screen top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    private void run(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        Activity a = top().activity();
        switch (w[0]) {
            case "tap": {
                View v = find(root(), line.substring(4).trim());
                if (v == null) throw new IllegalArgumentException("no view " + line.substring(4).trim());
                // the ripple layout hands its click listener to its one child
                if (v instanceof com.balysv.materialripple.MaterialRippleLayout) v = ((ViewGroup) v).getChildAt(0);
                while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                if (v instanceof com.balysv.materialripple.MaterialRippleLayout) v = ((ViewGroup) v).getChildAt(0);
                v.performClick();
                break;
            }
            case "type": {
                View v = find(root(), w[1]);
                if (v instanceof SearchView) ((SearchView) v).setQuery(w.length > 2 ? w[2] : "", false);
                else ((EditText) v).setText(w.length > 2 ? w[2] : "");
                break;
            }
            case "menu":
                shadowOf(a).clickMenuItem(id(w[1]));
                break;
            case "dialog":
                pressDialog(line.substring(7).trim());
                break;
            case "back":
                a.onBackPressed();
                break;
            case "grant":
            case "deny": {
                // the answer to the system's permission dialog, as the device hands it back
                if (permissionRequest == null) throw new IllegalStateException("no permission was asked");
                Screen asker = permissionRequest.caller;
                String[] names = permissionRequest.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                for (int i = 0; i < results.length; i++) results[i] = w[0].equals("grant") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                if (w[0].equals("grant")) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                int code = permissionRequest.requestCode;
                permissionRequest = null;
                java.lang.reflect.Method dispatch = Activity.class.getDeclaredMethod("dispatchActivityResult", String.class, int.class, int.class, Intent.class, String.class);
                dispatch.setAccessible(true);
                dispatch.invoke(asker.activity(), "@android:requestPermissions:", code, Activity.RESULT_OK, answer, "permission");
                break;
            }
            case "location": {
                LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
                for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                    shadowOf(lm).setProviderEnabled(provider, true);
                    Location l = new Location(provider);
                    l.setLatitude(Double.parseDouble(w[1]));
                    l.setLongitude(Double.parseDouble(w[2].split("\\s+")[0]));
                    l.setTime(System.currentTimeMillis());
                    l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    shadowOf(lm).simulateLocation(l);
                }
                // the device's geocoder answers with the place named after the coordinates
                String[] words = line.split("\\s+", 4);
                DeviceGeocoder.setPlace(words.length > 3 ? words[3] : null);
                break;
            }
            case "push": {
                Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName());
                push.putExtra("com.parse.Data", line.substring(5).trim());
                app.sendBroadcast(push);
                break;
            }
            case "pushes": {
                // the device's push service: the pushes the backend kept for this installation
                org.json.JSONArray pushes = Backend.keptPushes();
                System.out.println("(" + pushes.length() + " push(es))");
                Backend.deliver(app, pushes);
                break;
            }
            case "wait":
                settle(Double.parseDouble(w[1]));
                break;
            case "screen":
                screenshot(w[1]);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    private View root() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return top().activity().getWindow().getDecorView();
    }

    private View find(View root, String what) {
        int id = app.getResources().getIdentifier(what, "id", app.getPackageName());
        if (id != 0) {
            View v = findShown(root, id);
            if (v != null) return v;
        }
        return findText(root, what);
    }

    private View findShown(View v, int id) {
        if (!v.isShown()) return null;
        if (v.getId() == id) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findShown(((ViewGroup) v).getChildAt(i), id);
                if (f != null) return f;
            }
        }
        return null;
    }

    private View findText(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equalsIgnoreCase(((TextView) v).getText().toString().trim())) return v;
        if (v.getContentDescription() != null && text.equalsIgnoreCase(v.getContentDescription().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private void pressDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog) {
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button b = ((AlertDialog) d).getButton(which);
                if (b != null && b.getText().toString().equalsIgnoreCase(text)) {
                    b.performClick();
                    return;
                }
            }
        } else if (d instanceof android.support.v7.app.AlertDialog) {
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button b = ((android.support.v7.app.AlertDialog) d).getButton(which);
                if (b != null && b.getText().toString().equalsIgnoreCase(text)) {
                    b.performClick();
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no dialog button " + text);
    }

    /** Runs the main looper for a while, letting background work (network answers) reach it, and follows screen changes. */
    private void settle(double seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        // The app's clock moves with the real one, so frames, timers and network answers all come;
        // the screen is drawn on each frame, which moves animated scrolls on.
        Canvas frame = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (top() != null) top().activity().getWindow().getDecorView().draw(frame);
            follow();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Brings up the activities that were started, closes finished ones and hands their results back. */
    private void follow() {
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                Screen s = stack.get(i);
                if (s.activity().isFinishing() || s.activity().isDestroyed()) {
                    close(s);
                    changed = true;
                    break;
                }
            }
            // Every start is queued twice (with its request code, and as a plain start): both are taken.
            ShadowActivity.IntentForResult forResult = shadowOf(lastActivity).getNextStartedActivityForResult();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (forResult != null) {
                start(forResult.intent, top(), forResult.requestCode);
                changed = true;
            } else if (started != null) {
                start(started, top(), -1);
                changed = true;
            }
        }
    }

    private void start(Intent intent, Screen caller, int requestCode) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            permissionRequest = new PermissionRequest(caller, intent, requestCode);
            System.out.println("(permission asked: " + String.join(", ", intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " - grant or deny)");
            return;
        }
        ComponentName c = intent.resolveActivity(app.getPackageManager());
        if (c == null || !c.getPackageName().equals(app.getPackageName())) {
            System.out.println("(system) " + intent);
            if (caller != null && requestCode >= 0) shadowOf(caller.activity()).receiveResult(intent, Activity.RESULT_CANCELED, null);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) close(stack.get(0));
        }
        if (top() != null && !stack.isEmpty()) top().controller.pause();
        try {
            Class<? extends Activity> cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.add(new Screen(controller, caller, requestCode));
            lastActivity = controller.get();
            if (stack.size() > 1) stack.get(stack.size() - 2).controller.stop();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void close(Screen s) {
        boolean wasTop = s == top();
        stack.remove(s);
        Activity a = s.activity();
        if (s.caller != null && s.requestCode >= 0 && stack.contains(s.caller)) {
            shadowOf(s.caller.activity()).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        try {
            s.controller.pause().stop().destroy();
        } catch (RuntimeException e) {
            // already destroyed by the app
        }
        if (wasTop && top() != null) top().controller.restart().resume();
    }

    private void print() {
        Screen s = top();
        if (s == null) {
            System.out.println("== (no screen: the app left)");
            return;
        }
        System.out.println("== " + s.activity().getClass().getSimpleName());
        List<String> texts = new ArrayList<>();
        texts(s.activity().getWindow().getDecorView(), texts);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            texts.add("-- dialog:");
            texts(d.getWindow().getDecorView(), texts);
        }
        for (String t : texts) System.out.println("  " + t);
    }

    private void texts(View v, List<String> out) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (t.isEmpty() && v instanceof EditText && ((EditText) v).getHint() != null) t = "[" + ((EditText) v).getHint() + "]";
            String name = v.getId() > 0 ? idName(v.getId()) : null;
            if (!t.isEmpty()) out.add((name != null ? name + ": " : "") + t.replace('\n', ' '));
        } else if (v instanceof android.widget.ImageView && v.getId() > 0 && ((android.widget.ImageView) v).getDrawable() != null) {
            out.add("(" + idName(v.getId()) + ": image)");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private String idName(int id) {
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void screenshot(String file) throws Exception {
        View root = top().activity().getWindow().getDecorView();
        int w = Math.max(1, root.getWidth()), h = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            Canvas c = new Canvas(bitmap);
            c.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(wrote " + file + ")");
    }
}
