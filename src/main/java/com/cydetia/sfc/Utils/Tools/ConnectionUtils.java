package com.cydetia.sfc.Utils.Tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.List;

public class ConnectionUtils {
    /**
     * ConnectionUtils Constructor
     */
    public ConnectionUtils() {
    }

    /**
     * Cheks if the device is connected to internet
     * @return : true if connected
     */
    public static boolean hasInternetConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as offline. "Connecting" already counts as connected, so a
        // request may still fail right after this returns true.
        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }

    /**
     * Cheks if the device has facebook app installed
     * @return : true if has facebook application
     */
    public static boolean hasFacebookApp(Context context) {
        Uri uri = Uri.parse("fb://");
        Intent facebookAppIntent = new Intent(Intent.ACTION_VIEW, uri);

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(facebookAppIntent, 0);
        return list.size() > 0;
    }
}
