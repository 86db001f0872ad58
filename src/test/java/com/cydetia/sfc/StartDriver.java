package com.cydetia.sfc;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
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
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileInputStream;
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
 * A view is named by its id name or by its text (NAME#N: the Nth on screen so named); only what
 * is on screen can be reached, and a disabled view or a hidden menu item answers nothing.
 *   tap ID|TEXT        click the view
 *   type ID TEXT       put TEXT into the field with that id name
 *   input TEXT         put TEXT into the field that has the focus, else the first on screen (a
 *                      dialog's field without id)
 *   swipe ID up|down|left|right  drag a finger across the view: up scrolls a list on, left shows
 *                      a pager's next page, down at a list's top pulls it to refresh
 *   rate ID STARS      touch the rating bar at that star
 *   pick FILE          answer the gallery the screen opened with that picture (back: cancel it)
 *   menu ID            pick the menu item with that id name
 *   dialog TEXT        press the dialog button with that text
 *   back               press back
 *   grant              grant the permissions the screen last asked for (deny: refuse them)
 *   location LAT LNG [PLACE]  set the device location (and the place name the geocoder gives for it)
 *   push JSON          deliver a Parse push (com.parse.push.intent.RECEIVE with com.parse.Data)
 *   pushes             deliver the pushes the backend kept for this device's installation
 *   gcm JSON           deliver a GCM message (its fields as the intent's extras) to the app's listener service
 *   home               press the device's home button: the app goes to the background
 *   open               tap the app's icon: its screen comes back (or the app starts anew)
 *   notifications      list the notifications the app posted (notification N: tap the Nth)
 *   wait SECONDS       let the app work (network answers, timers)
 *   screen FILE.png    write a picture of the screen
 *   quit
 * A check box prints as "(ID: checked)" or "(ID: not checked)", a toast as "(toast) TEXT"; a screen of another app (browser, maps, dialer, mail, share
 * sheet, gallery) as "(system) INTENT".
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
        /** False for an activity that finished in onCreate: a device never starts or resumes it. */
        final boolean shown;

        Screen(ActivityController<? extends Activity> controller, Screen caller, int requestCode, boolean shown) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
            this.shown = shown;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final List<Screen> stack = new ArrayList<>();
    /** A system screen awaiting the user's answer (the permission dialog, the gallery): which screen asked, with which request code. */
    private static class Request {
        final Screen caller;
        final Intent intent;
        final int requestCode;

        Request(Screen caller, Intent intent, int requestCode) {
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private Request permissionRequest;
    private Request systemRequest;
    private int toasts;
    private int pictures;
    /** The home button was pressed: the top screen is stopped until the app comes back. */
    private boolean inBackground;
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
        Backend.deviceApps();
        // view animations run on the drawn frames and end with View.onAnimationEnd, as on a device
        // (Robolectric's own animation runner never calls it: a pull-to-refresh would never refresh)
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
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
                View v = view(line.substring(4).trim());
                // the ripple layout hands its click listener to its one child
                if (v instanceof com.balysv.materialripple.MaterialRippleLayout) v = ((ViewGroup) v).getChildAt(0);
                while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
                if (v instanceof com.balysv.materialripple.MaterialRippleLayout) v = ((ViewGroup) v).getChildAt(0);
                // a disabled ripple layout takes the touch itself and clicks nothing
                boolean rippleOff = v.getParent() instanceof com.balysv.materialripple.MaterialRippleLayout && !((View) v.getParent()).isEnabled();
                if (!v.isEnabled() || rippleOff) throw new IllegalStateException("disabled: " + line.substring(4).trim());
                v.performClick();
                break;
            }
            case "type": {
                View v = view(w[1]);
                if (v instanceof SearchView) ((SearchView) v).setQuery(w.length > 2 ? w[2] : "", false);
                else ((EditText) v).setText(w.length > 2 ? w[2] : "");
                break;
            }
            case "input": {
                List<View> fields = new ArrayList<>();
                collect(root(), v -> v instanceof EditText, fields);
                View v = root().findFocus() instanceof EditText ? root().findFocus() : fields.isEmpty() ? null : fields.get(0);
                if (v == null) throw new IllegalStateException("no text field on screen");
                ((EditText) v).setText(line.substring(6).trim());
                break;
            }
            case "swipe":
                swipe(view(w[1]), w[2]);
                break;
            case "rate": {
                // a touch on the bar where that star is drawn
                RatingBar bar = (RatingBar) view(w[1]);
                float star = Float.parseFloat(w[2]) - 0.25f;
                float x = bar.getPaddingLeft() + star * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / bar.getNumStars();
                int[] at = new int[2];
                bar.getLocationInWindow(at);
                long down = SystemClock.uptimeMillis();
                touch(bar.getRootView(), down, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + bar.getHeight() / 2f);
                touch(bar.getRootView(), down, MotionEvent.ACTION_UP, at[0] + x, at[1] + bar.getHeight() / 2f);
                break;
            }
            case "pick": {
                // the gallery hands back its picture as a content address
                if (systemRequest == null) throw new IllegalStateException("no gallery is open");
                Uri picture = Uri.parse("content://media/external/images/media/" + (++pictures));
                shadowOf(app.getContentResolver()).registerInputStream(picture, new FileInputStream(line.substring(5).trim()));
                answer(Activity.RESULT_OK, new Intent().setData(picture));
                break;
            }
            case "menu": {
                // the items of the screen's tool bars, as the bar shows them
                int id = id(w[1]);
                List<View> bars = new ArrayList<>();
                collect(root(), v -> v instanceof Toolbar && ((Toolbar) v).getMenu().findItem(id) != null, bars);
                Toolbar bar = bars.isEmpty() ? null : (Toolbar) bars.get(0);
                MenuItem item = bar == null ? null : bar.getMenu().findItem(id);
                if (item == null || !item.isVisible()) throw new IllegalArgumentException("no menu item " + w[1]);
                if (!item.isEnabled()) throw new IllegalStateException("disabled: " + w[1]);
                bar.getMenu().performIdentifierAction(id, 0);
                break;
            }
            case "dialog":
                pressDialog(line.substring(7).trim());
                break;
            case "back":
                if (systemRequest != null) answer(Activity.RESULT_CANCELED, null);
                else a.onBackPressed();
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
            case "gcm": {
                // the device's GCM service hands the message to the service that listens for it
                org.json.JSONObject fields = new org.json.JSONObject(line.substring(4).trim());
                Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
                for (java.util.Iterator<String> k = fields.keys(); k.hasNext(); ) {
                    String key = k.next();
                    message.putExtra(key, fields.getString(key));
                }
                String service = app.getPackageManager().resolveService(message, 0).serviceInfo.name;
                Robolectric.buildService(Class.forName(service).asSubclass(Service.class), message).create().startCommand(0, 1);
                break;
            }
            case "home":
                if (!inBackground) {
                    top().controller.pause().stop();
                    inBackground = true;
                    importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
                }
                break;
            case "open":
                if (top() == null) {
                    start(new Intent(app, LauncherActivity.class).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), null, -1);
                } else if (inBackground) {
                    top().controller.restart().resume();
                    inBackground = false;
                    importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                }
                break;
            case "notifications": {
                StatusBarNotification[] shown = notifications().getActiveNotifications();
                for (int i = 0; i < shown.length; i++) {
                    android.os.Bundle extras = shown[i].getNotification().extras;
                    System.out.println("  " + (i + 1) + ". " + extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + extras.getCharSequence(Notification.EXTRA_TEXT));
                }
                break;
            }
            case "notification": {
                StatusBarNotification n = notifications().getActiveNotifications()[Integer.parseInt(w[1]) - 1];
                if ((n.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) notifications().cancel(n.getTag(), n.getId());
                try {
                    n.getNotification().contentIntent.send();
                } catch (android.app.PendingIntent.CanceledException e) {
                    System.out.println("(nothing opens: a later notification cancelled its PendingIntent)");
                }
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

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** How the device ranks the app's process: foreground while a screen of it shows. */
    private void importance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), new String[]{app.getPackageName()});
        process.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(java.util.Collections.singletonList(process));
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) id = app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id " + name);
        return id;
    }

    private View root() {
        Dialog d = dialog();
        if (d != null) return d.getWindow().getDecorView();
        return top().activity().getWindow().getDecorView();
    }

    /** The dialog that the top screen shows, if any: a dialog belongs to the activity that made it. */
    private Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context c = shown.get(i).getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (shown.get(i).isShowing() && c == top().activity()) return shown.get(i);
        }
        return null;
    }

    /** Whether some part of the view is on the screen. */
    private static boolean onScreen(View v) {
        return v.isShown() && v.getGlobalVisibleRect(new android.graphics.Rect());
    }

    /** The view named ID or TEXT (NAME#N: the Nth on screen so named). */
    private View view(String what) {
        View v = find(root(), what);
        if (v == null) throw new IllegalArgumentException("no view " + what);
        return v;
    }

    private View find(View root, String what) {
        int n = 1;
        if (what.matches(".+#\\d+")) {
            n = Integer.parseInt(what.substring(what.lastIndexOf('#') + 1));
            what = what.substring(0, what.lastIndexOf('#'));
        }
        String name = what;
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        List<View> found = new ArrayList<>();
        if (id != 0) collect(root, v -> v.getId() == id, found);
        // the text a user reads first, a description (an image's) only where no text matches
        if (found.isEmpty()) collect(root, v -> v instanceof TextView && name.equalsIgnoreCase(((TextView) v).getText().toString().trim()), found);
        if (found.isEmpty()) collect(root, v -> v.getContentDescription() != null && name.equalsIgnoreCase(v.getContentDescription().toString()), found);
        return found.size() >= n ? found.get(n - 1) : null;
    }

    /** The views on screen that match, in the order of the screen's tree. */
    private static void collect(View v, java.util.function.Predicate<View> match, List<View> found) {
        if (!onScreen(v)) return;
        if (match.test(v)) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), match, found);
        }
    }

    /** A finger put down in the middle of the view and swept that way across seven tenths of the screen (up to its edge), then lifted. */
    private void swipe(View v, String direction) {
        float ux = direction.equals("left") ? -1 : direction.equals("right") ? 1 : 0;
        float uy = direction.equals("up") ? -1 : direction.equals("down") ? 1 : 0;
        if (ux == 0 && uy == 0) throw new IllegalArgumentException("no direction " + direction);
        View root = v.getRootView();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        float dx = Math.max(1, Math.min(root.getWidth() - 1, x + ux * root.getWidth() * 0.7f)) - x;
        float dy = Math.max(1, Math.min(root.getHeight() - 1, y + uy * root.getHeight() * 0.7f)) - y;
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            touch(root, down, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10);
        }
        touch(root, down, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private static void touch(View root, long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The user's answer on the system screen that the app opened for a result. */
    private void answer(int result, Intent data) {
        Request r = systemRequest;
        systemRequest = null;
        shadowOf(r.caller.activity()).receiveResult(r.intent, result, data);
    }

    private void pressDialog(String text) {
        Dialog d = dialog();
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
        // the whole screen is drawn on each frame, which moves animated scrolls on.
        Bitmap frame = null;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (top() != null) {
                View decor = top().activity().getWindow().getDecorView();
                int w = Math.max(1, decor.getWidth()), h = Math.max(1, decor.getHeight());
                if (frame == null || frame.getWidth() != w || frame.getHeight() != h) frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // each frame is drawn at its own time, which animations read
                try {
                    java.lang.reflect.Field attach = View.class.getDeclaredField("mAttachInfo");
                    attach.setAccessible(true);
                    Object info = attach.get(decor);
                    java.lang.reflect.Field time = Class.forName("android.view.View$AttachInfo").getDeclaredField("mDrawingTime");
                    time.setAccessible(true);
                    if (info != null) time.setLong(info, SystemClock.uptimeMillis());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                decor.draw(new Canvas(frame));
            }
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
            permissionRequest = new Request(caller, intent, requestCode);
            System.out.println("(permission asked: " + String.join(", ", intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + " - grant or deny)");
            return;
        }
        ComponentName c = intent.resolveActivity(app.getPackageManager());
        if (c == null || !c.getPackageName().equals(app.getPackageName())) {
            boolean answer = caller != null && requestCode >= 0;
            System.out.println("(system) " + intent + (intent.getData() != null ? " " + intent.getDataString() : "") + (answer ? " - pick FILE or back" : ""));
            if (answer) systemRequest = new Request(caller, intent, requestCode);
            return;
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) close(stack.get(0));
        }
        if (top() != null && !inBackground) top().controller.pause();
        try {
            Class<? extends Activity> cls = Class.forName(c.getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            boolean shown = !controller.get().isFinishing();
            if (shown) controller.start().postCreate(null).resume().visible().topActivityResumed(true);
            stack.add(new Screen(controller, caller, requestCode, shown));
            lastActivity = controller.get();
            if (shown && stack.size() > 1 && !inBackground) stack.get(stack.size() - 2).controller.stop();
            if (shown && inBackground) {
                inBackground = false;
                importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
            }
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
            if (s.shown) s.controller.pause().stop();
            s.controller.destroy();
        } catch (RuntimeException e) {
            // already destroyed by the app
        }
        if (wasTop && top() != null) {
            if (s.shown) top().controller.restart();
            top().controller.resume();
        }
    }

    private void print() {
        Screen s = top();
        if (s == null) {
            System.out.println("== (no screen: the app left)");
            return;
        }
        if (inBackground) {
            System.out.println("== (home screen; the app is in the background)");
            return;
        }
        System.out.println("== " + s.activity().getClass().getSimpleName());
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  (toast) " + ShadowToast.getTextOfLatestToast());
        }
        List<String> texts = new ArrayList<>();
        texts(s.activity().getWindow().getDecorView(), texts);
        Dialog d = dialog();
        if (d != null) {
            texts.add("-- dialog:");
            texts(d.getWindow().getDecorView(), texts);
        }
        for (String t : texts) System.out.println("  " + t);
    }

    private void texts(View v, List<String> out) {
        if (!onScreen(v)) return;
        if (v instanceof TextView) {
            String t = ((TextView) v).getText().toString().trim();
            if (t.isEmpty() && v instanceof EditText && ((EditText) v).getHint() != null) t = "[" + ((EditText) v).getHint() + "]";
            String name = v.getId() > 0 ? idName(v.getId()) : null;
            if (!t.isEmpty()) out.add((name != null ? name + ": " : "") + t.replace('\n', ' '));
            else if (v instanceof android.widget.CompoundButton) out.add("(" + idName(v.getId()) + ": " + (((android.widget.CompoundButton) v).isChecked() ? "checked" : "not checked") + ")");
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
        Dialog d = dialog();
        if (d != null) {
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
