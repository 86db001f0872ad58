/*
 * Process-wide singleton that decides the app's status by fetching a JSON config from a URL kept
 * in a string resource and comparing it with the installed versionName. The isChecking flag allows
 * one check at a time, and a call made while a check is pending returns without calling its
 * listener. A maintenance flag yields STATUS_MAINTENANCE and a minimum version above the current
 * one yields STATUS_NEED_UPDATE. Otherwise the listener is handed to a VersionChecker. Parse
 * errors, HTTP failures and other exceptions all report STATUS_NORMAL, so the app goes on instead
 * of being blocked.
 */
package com.cydetia.sfc.Maintenance;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cydetia.sfc.R;
import com.solsanor.generic.Version;
import com.solsanor.generic.VersionChecker;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MaintenanceManager {

    public static final int STATUS_MAINTENANCE = 2;
    public static final int STATUS_NEED_UPDATE = 3;
    public static final int STATUS_NORMAL = 1;
    public static final int STATUS_RECOMMEND_UPDATE = 31;

    public interface OnCheckFinishedListener {
        void done(int status);
    }

    /**
     * Every path in checkApplicationMaintenance clears this flag. On the error paths it is cleared
     * after listener.done, so a new check started from inside that callback is ignored.
     */
    private boolean isChecking = false;
    private String latestVersion;

    private AsyncHttpClient client = null;

    /**
     * The HTTP client is created lazily on first use and then reused for every check.
     */
    private AsyncHttpClient getClient() {
        if (client == null)
            client = new AsyncHttpClient();
        return client;
    }

    private static MaintenanceManager ourInstance = new MaintenanceManager();

    public static MaintenanceManager getInstance() {
        return ourInstance;
    }

    private MaintenanceManager() {
    }

    public void checkApplicationMaintenance(final Context context, final OnCheckFinishedListener listener) {
        if (!isChecking) {
            isChecking = true;
            try {
                // If the package lookup fails, it throws a NameNotFoundException, which the outer
                // catch turns into STATUS_NORMAL.
                final Version currentVersion = new Version(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);

                AsyncHttpClient client = getClient();
                client.get(context.getString(R.string.maintenance_config_url), new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            // Expects a boolean "maintenance" and a string "min-version-Android".
                            // The minimum version is read first, so a response without it reports
                            // STATUS_NORMAL even when maintenance is true.
                            JSONObject response = new JSONObject(new String(responseBody));

                            Version minVersion = new Version(response.getString("min-version-Android"));
                            if (response.getBoolean("maintenance")) {
                                isChecking = false;
                                listener.done(STATUS_MAINTENANCE);
                            }
                            else if (minVersion.compareTo(currentVersion) > 0) {
                                isChecking = false;
                                listener.done(STATUS_NEED_UPDATE);
                            }
                            else {
                                // On this path the listener goes to VersionChecker and this method
                                // never calls it. The flag is cleared as soon as execute starts,
                                // so a new check can begin while VersionChecker is still running.
                                VersionChecker versionChecker = new VersionChecker();
                                versionChecker.setContext(context);
                                versionChecker.setListener(listener);
                                versionChecker.execute(context.getPackageName());
                                isChecking = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.done(STATUS_NORMAL);
                            isChecking = false;
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // A network or HTTP error counts as normal, so the app is not held on the
                        // maintenance screen.
                        listener.done(STATUS_NORMAL);
                        isChecking = false;
                    }
                });
            }
            catch (Exception e) {
                e.printStackTrace();
                listener.done(STATUS_NORMAL);
                isChecking = false;
            }
        }
    }

    /**
     * Only stored and returned here; the value comes from outside callers of setLatestVersion.
     */
    public String getLatestVersion() {
        return latestVersion;
    }

    public void setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
    }
}
