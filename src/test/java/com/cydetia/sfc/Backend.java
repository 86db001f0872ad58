package com.cydetia.sfc;

import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** Test data through the backend's REST API with the master key, and waiting for the app's callbacks. */
public final class Backend {
    private static JSONObject settings;

    private Backend() {
    }

    private static JSONObject settings() throws Exception {
        if (settings == null) settings = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/parse-server/settings.json")), StandardCharsets.UTF_8));
        return settings;
    }

    public static JSONObject rest(String method, String route, JSONObject body) throws Exception {
        JSONObject s = settings();
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + s.getString("host") + ":" + s.getInt("port") + s.getString("mountPath") + route).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", s.getString("appId"));
        c.setRequestProperty("X-Parse-Master-Key", s.getString("masterKey"));
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        String text = bytes.toString(StandardCharsets.UTF_8);
        if (c.getResponseCode() >= 400) throw new IllegalStateException(method + " " + route + ": " + text);
        return new JSONObject(text);
    }

    public static JSONObject create(String className, JSONObject fields) throws Exception {
        return rest("POST", "/classes/" + className, fields);
    }

    public static JSONObject get(String className, String objectId) throws Exception {
        return rest("GET", "/classes/" + className + "/" + objectId, null);
    }

    /** A new user with a pseudo; the answer holds its objectId and sessionToken. */
    public static JSONObject newUser(String pseudo) throws Exception {
        return rest("POST", "/users", new JSONObject().put("username", "u" + UUID.randomUUID()).put("password", "secret").put("additional", pseudo));
    }

    public static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** Whether the stored object has that field (false while the backend does not answer). */
    public static boolean has(String className, String objectId, String key) {
        try {
            return get(className, objectId).has(key);
        } catch (Exception e) {
            return false;
        }
    }

    /** The length of a stored array field, -1 while it is absent or the backend does not answer. */
    public static int length(String className, String objectId, String key) {
        try {
            JSONObject o = get(className, objectId);
            return o.has(key) ? o.getJSONArray(key).length() : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    /** The objectId of the first object of a class that matches a where clause. */
    public static String first(String className, JSONObject where) throws Exception {
        JSONObject found = rest("GET", "/classes/" + className + "?limit=1&where=" + java.net.URLEncoder.encode(where.toString(), "UTF-8"), null);
        return found.getJSONArray("results").getJSONObject(0).getString("objectId");
    }

    /** The device's push service: takes the pushes the backend kept for this device's installation. */
    public static org.json.JSONArray keptPushes() throws Exception {
        JSONObject s = settings();
        URL url = new URL("http://" + s.getString("host") + ":" + s.getInt("port") + "/pushes/" + com.parse.ParseInstallation.getCurrentInstallation().getInstallationId());
        try (InputStream in = url.openStream()) {
            return new org.json.JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Hands pushes to the app as the push service does: com.parse.push.intent.RECEIVE with com.parse.Data. */
    public static void deliver(android.content.Context app, org.json.JSONArray pushes) throws org.json.JSONException {
        for (int i = 0; i < pushes.length(); i++) {
            app.sendBroadcast(new android.content.Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                    .putExtra("com.parse.Data", pushes.getJSONObject(i).toString()));
        }
    }

    /** Signs that user in on this device, as the app's sign-in screens end. */
    public static void signIn(JSONObject user) throws Exception {
        com.parse.ParseUser.become(user.getString("sessionToken"));
    }

    /** An activity's whole screen, dialogs of its own window included. */
    public static android.view.View screen(android.app.Activity a) {
        return a.getWindow().getDecorView();
    }

    /** An event that user hosts at his home, through the app's createUserEvent cloud function (the upcoming Arsenal match). */
    public static String hostEvent(JSONObject host) throws Exception {
        JSONObject params = new JSONObject().put("userId", host.getString("objectId")).put("latitude", 48.85).put("longitude", 2.35)
                .put("description", "Come over").put("teamsIds", new org.json.JSONArray())
                .put("matchId", first("Match", new JSONObject().put("matchTeam1ShortName_en_US", "Arsenal")));
        return rest("POST", "/functions/createUserEvent", params).getJSONObject("result").getJSONObject("event").getString("objectId");
    }

    /** Calls a cloud function as the app would for that user: the functions take the acting user's id among their parameters. */
    public static void cloud(String name, JSONObject params) throws Exception {
        rest("POST", "/functions/" + name, params);
    }

    /** Whether an object of a class matches a where clause (false while the backend does not answer). */
    public static boolean exists(String className, JSONObject where) {
        try {
            first(className, where);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The first shown view with that id under root whose item matches: list rows are found this way. */
    public static <V extends android.view.View> V shown(android.view.View root, int id) {
        if (!root.isShown() || !root.getGlobalVisibleRect(new android.graphics.Rect())) return null;
        if (root.getId() == id) return (V) root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                V v = shown(((android.view.ViewGroup) root).getChildAt(i), id);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The device's own apps: a browser, a dialer, a maps app and a mail app answer their intents. */
    public static void deviceApps() {
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        String[][] apps = {{"browser", android.content.Intent.ACTION_VIEW, "http"}, {"browser", android.content.Intent.ACTION_VIEW, "https"},
                {"dialer", android.content.Intent.ACTION_DIAL, "tel"}, {"maps", android.content.Intent.ACTION_VIEW, "geo"},
                {"mail", android.content.Intent.ACTION_SENDTO, "mailto"}};
        for (String[] app : apps) {
            android.content.ComponentName c = new android.content.ComponentName(app[0], app[0] + ".Main");
            pm.addActivityIfNotPresent(c);
            android.content.IntentFilter filter = new android.content.IntentFilter(app[1]);
            filter.addDataScheme(app[2]);
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(c, filter);
        }
    }

    /** Whether a shown view of the screen has this text, on screen or scrolled away. */
    public static boolean text(android.view.View root, String text) {
        if (!root.isShown()) return false;
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) return true;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                if (text(((android.view.ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The tap target of the list row on screen that shows this text: the ripple layout hands its click listener to its child. */
    public static android.view.View row(android.view.View root, String text) {
        android.view.View v = withText(root, text);
        while (v != null && v.getId() != com.cydetia.sfc.R.id.materialLayout) v = v.getParent() instanceof android.view.View ? (android.view.View) v.getParent() : null;
        return v == null ? null : ((android.view.ViewGroup) v).getChildAt(0);
    }

    /** The tap target of the list row with a text ending so, scrolled into view or not (Backend.row wants it on screen). */
    public static android.view.View listed(android.view.View root, String end) {
        if (!root.isShown()) return null;
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().endsWith(end)) {
            android.view.View row = root;
            while (row != null && row.getId() != R.id.materialLayout) row = row.getParent() instanceof android.view.View ? (android.view.View) row.getParent() : null;
            if (row != null) return ((android.view.ViewGroup) row).getChildAt(0);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View v = listed(((android.view.ViewGroup) root).getChildAt(i), end);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static android.view.View withText(android.view.View root, String text) {
        if (!root.isShown() || !root.getGlobalVisibleRect(new android.graphics.Rect())) return null;
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) return root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.view.View v = withText(((android.view.ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** Every shown text of the screen, in order, each in brackets. */
    public static String texts(android.view.View root) {
        if (!root.isShown()) return "";
        String own = root instanceof android.widget.TextView ? "[" + ((android.widget.TextView) root).getText() + "]" : "";
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) own += texts(((android.view.ViewGroup) root).getChildAt(i));
        }
        return own;
    }

    /** The next screen started, past the system's choosers. */
    public static android.content.Intent started(android.app.Activity a, Class<?> screen) throws InterruptedException {
        Backend.await(() -> {
            while (shadowOf(a).peekNextStartedActivity() != null && shadowOf(a).peekNextStartedActivity().getComponent() == null) shadowOf(a).getNextStartedActivity();
            return shadowOf(a).peekNextStartedActivity() != null;
        });
        android.content.Intent intent = shadowOf(a).getNextStartedActivity();
        if (!screen.getName().equals(intent.getComponent().getClassName())) throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + screen.getName());
        return intent;
    }

    /** The first text field on screen (a dialog's, for one). */
    public static android.widget.EditText editText(android.view.View root) {
        if (root instanceof android.widget.EditText) return (android.widget.EditText) root;
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.widget.EditText e = editText(((android.view.ViewGroup) root).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }


    /** Runs the main looper until the condition holds: Parse posts its callbacks there. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        await(null, done);
    }

    /** The same, drawing the screen's frames as a device does (animated scrolls move on drawn frames). */
    public static void await(android.view.View screen, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        android.graphics.Canvas frame = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888));
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out" + (screen == null ? "" : ", the screen shows " + texts(screen)));
            if (screen != null) screen.draw(frame);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}
