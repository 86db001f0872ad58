/*
 * Wraps ParseCloud function calls with a progress dialog, change broadcasts, automatic retries and
 * user-facing error dialogs. On success, any class names listed under "impactedClassNames" in a
 * map result are broadcast through SFCPushBroadcastReceiver before the caller's callback runs. On
 * failure, the call may be silently retried, or shown in an alert whose buttons either restart the
 * call or hand the error to the callback. defaultArgs builds the base parameter map that calls can
 * extend.
 */
package com.cydetia.sfc.Utils.Parse;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.support.v7.app.AlertDialog;

import com.parse.FunctionCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.cydetia.sfc.Notifications.SFCPushBroadcastReceiver;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Utils.Tools.ConnectionUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LBParseCloud {

    /**
     * Entry point for callers; it starts the retry counter at 0.
     */
    public static <T> void callFunctionInBackground(final @NonNull String name, final @Nullable Map<String, ?> params, final @Nullable ProgressDialog pd, final @Nullable FunctionCallback<T> callback, final boolean checkInternetAndErrorMsg) {
        LBParseCloud.callFunctionInBackground(name, params, pd, callback, checkInternetAndErrorMsg, 0);
    }

    public static <T> void callFunctionInBackground(final @NonNull String name, final @Nullable Map<String, ?> params, final @Nullable ProgressDialog pd, final @Nullable FunctionCallback<T> callback, final boolean checkInternetAndErrorMsg, int retryCount) {

        // The dialog is shown again on every automatic or user retry, because each retry comes
        // back through this method.
        if (pd != null) {
            pd.show();
        }

        ParseCloud.callFunctionInBackground(name, params, new FunctionCallback<T>() {
            @Override
            public void done(final T o, ParseException e) {
                // The dialog is dismissed before anything else, so it never stays up behind an
                // error alert.
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                }

                if (e == null) {

                    // Only map results are scanned for impacted class names. The callback still
                    // receives the original object either way.
                    if (o instanceof Map) {
                        Map<String, Object> mapResult = (Map<String, Object>) o;

                        if (mapResult != null) {
                            if (mapResult.get("impactedClassNames") != null) {
                                List<String> impactedClassNames = (List<String>) mapResult.get("impactedClassNames");
                                if (impactedClassNames != null) {
                                    for (String className : impactedClassNames) {
                                        // Each listed class name gets its own broadcast,
                                        // presumably so listeners can refresh that data.
                                        SFCPushBroadcastReceiver.sendBroadcast(SFC.getAppContext(), className);
                                    }
                                }
                            }
                        }

                        if (callback != null) {
                            callback.done(o, e);
                        }
                    }
                    else {
                        if (callback != null) {
                            callback.done(o, e);
                        }
                    }

                } else {
                    // Error dialogs need a visible activity. Without one, or when the caller opts
                    // out, the error goes straight to the callback with a null result.
                    if (checkInternetAndErrorMsg && SFC.INSTANCE.getCurrentActivity() != null) {
                        // With no user or an anonymous user, no dialog is shown and the callback
                        // gets the error directly.
                        if (ParseUser.getCurrentUser() == null || ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser())) {
                            if (callback != null) {
                                callback.done(null, e);
                            }
                        } else {

                            int errMsgRes = R.string.common_error_message;
                            String errDynamicMsg = null;

                            // A message such as "SFCCloudCodeError-Some text" is shown as "Some
                            // text" in an OK-only alert.
                            if (e.getMessage().startsWith("SFCCloudCodeError-")) {
                                errDynamicMsg = e.getMessage().replace("SFCCloudCodeError-", "");
                            }
                            else {

                                // Known numeric messages map to dedicated string resources and are
                                // never retried automatically.
                                switch (e.getMessage()) {
                                    case "700":
                                        errMsgRes = R.string.common_err_700;
                                        break;
                                    case "701":
                                        errMsgRes = R.string.common_err_701;
                                        break;
                                    case "702":
                                        errMsgRes = R.string.common_err_702;
                                        break;
                                    case "703":
                                        errMsgRes = R.string.common_err_703;
                                        break;
                                    case "704":
                                        errMsgRes = R.string.common_err_704;
                                        break;
                                    case "705":
                                        errMsgRes = R.string.common_err_705;
                                        break;
                                    default:
                                        errMsgRes = R.string.common_error_message;

                                        // For unrecognized errors with a connection, the call is
                                        // retried without a dialog. Trace: attempt at count 0
                                        // fails, then retry at 1, then retry at 2; once the count
                                        // reaches 2 the alert is shown. That makes three attempts
                                        // in all.
                                        int retry = 2;
                                        if (retryCount < retry && ConnectionUtils.hasInternetConnection(SFC.INSTANCE.getCurrentActivity())) {
                                            callFunctionInBackground(name, params, pd, callback, checkInternetAndErrorMsg, retryCount + 1);
                                            // Returning here keeps this failed attempt from
                                            // showing a dialog or calling back; the retried call
                                            // does that instead.
                                            return;
                                        }

                                        break;
                                }
                            }

                            // The server-provided message is shown as is. Pressing OK broadcasts a
                            // "_User" change and then passes the original result and error to the
                            // callback.
                            if (errDynamicMsg != null) {
                                new AlertDialog.Builder(SFC.INSTANCE.getCurrentActivity())
                                        .setTitle(R.string.common_error_title)
                                        .setMessage(errDynamicMsg)
                                        .setPositiveButton(R.string.common_actions_ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                SFCPushBroadcastReceiver.sendBroadcast(SFC.INSTANCE.getCurrentActivity(), "_User");

                                                dialog.dismiss();

                                                if (callback != null) {
                                                    callback.done(o, e);
                                                }
                                            }
                                        }).setCancelable(false).show();
                            }
                            else {
                                new AlertDialog.Builder(SFC.INSTANCE.getCurrentActivity())
                                        .setTitle(R.string.common_error_title)
                                        .setMessage(errMsgRes)
                                        .setPositiveButton(R.string.common_actions_retry, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                dialog.dismiss();

                                                // A user-requested retry goes through the 5-argument
                                                // overload, so the automatic retry budget starts
                                                // again at 0.
                                                LBParseCloud.callFunctionInBackground(name, params, pd, callback, checkInternetAndErrorMsg);

                                            }
                                        }).setNegativeButton(R.string.common_actions_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancelling broadcasts a "_User" change before handing
                                        // the error to the callback, just like the OK path above.
                                        SFCPushBroadcastReceiver.sendBroadcast(SFC.INSTANCE.getCurrentActivity(), "_User");

                                        dialog.dismiss();

                                        if (callback != null) {
                                            callback.done(o, e);
                                        }
                                    }
                                }).setCancelable(false).show();
                            }
                        }
                    }
                    else {
                        if (callback != null) {
                            callback.done(null, e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Base parameters for cloud calls: the full default locale string (for example "fr_FR") and a
     * fixed API version number. A fresh map is returned on each call, so callers may add entries
     * freely.
     */
    public static ArrayMap<String, Object> defaultArgs() {
        ArrayMap<String, Object> dic = new ArrayMap<>();
        dic.put("languageCode", Locale.getDefault().toString());
        dic.put("cloudCodeAPIVersion", 309);

        return dic;
    }

}
