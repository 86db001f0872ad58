/*
 * Checks in the background whether the store lists a newer version of a package than the installed
 * one, and reports a MaintenanceManager status to a listener. Callers set the context and listener
 * before execute and pass the package name as the first parameter. doInBackground scrapes the
 * version text from the store page, then onPostExecute compares it on the UI thread with the
 * installed versionName. Every failure path ends in STATUS_NORMAL.
 */
package com.solsanor.generic;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.cydetia.sfc.Maintenance.MaintenanceManager;

import java.net.URLEncoder;

import org.jsoup.Jsoup;

/**
 * Async Task to get the App Version available in the Play Store and check if User installed the latest version
 */
public class VersionChecker extends AsyncTask<String, String, String> {

    static final boolean TEST_UPGRADE = false;

    String newVersion;

    Context mContext;

    MaintenanceManager.OnCheckFinishedListener mListener;

    public void setContext(Context context) {
        mContext = context;
    }

    public void setListener(MaintenanceManager.OnCheckFinishedListener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        // An empty parameter list throws here, before the try block.
        String packageName = params[0];
        try {
            // The package name is URL-encoded and appended to the store page address, with English
            // requested, under a 4 s timeout. If the page has no softwareVersion element, first()
            // yields null and ownText throws; the catch then returns null.
            newVersion = Jsoup.connect(mContext.getString(com.cydetia.sfc.R.string.store_page_url) + URLEncoder.encode(packageName, "UTF-8") + "&hl=en")
                    .timeout(4000)
                    .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                    .referrer("http://www.google.com")
                    .get()
                    .select("div[itemprop=softwareVersion]")
                    .first()
                    .ownText();
            return newVersion;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String s) {

        // STATUS_RECOMMEND_UPDATE is reported only for a newer store version the user has not
        // chosen to skip. Every other outcome, including errors, reports STATUS_NORMAL.
        if (s == null) {
            returnStatus(MaintenanceManager.STATUS_NORMAL);
            return;
        }

        try {
            Version currentVersion = new Version(mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionName);

            SharedPreferences settings = mContext.getSharedPreferences("SFC", Context.MODE_PRIVATE);
            // Version string the user chose to skip, compared case-insensitively with the scraped
            // one.
            String versionDoNotCheck = settings.getString("doNotCheckThisVersion", null);

            // Example: store "2.1.0" against installed "2.0.3" compares greater. If the user chose
            // to skip "2.1.0", the result is normal; otherwise the version is recorded and an
            // update is recommended. An equal or lower store version falls through to normal.
            if (new Version(s).compareTo(currentVersion) > 0) {
                if (versionDoNotCheck != null && versionDoNotCheck.equalsIgnoreCase(s)) {
                    returnStatus(MaintenanceManager.STATUS_NORMAL);
                    return;
                } else {
                    MaintenanceManager.getInstance().setLatestVersion(s);
                    returnStatus(MaintenanceManager.STATUS_RECOMMEND_UPDATE);
                    return;
                }
            }

            returnStatus(MaintenanceManager.STATUS_NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
            returnStatus(MaintenanceManager.STATUS_NORMAL);
        }
    }

    /**
     * With no listener set, the status is dropped.
     */
    private void returnStatus(int status) {
        if (mListener != null) {
            mListener.done(status);
        }
    }
}
