/*
 * Base activity that subclasses extend to share lifecycle behaviour. Each instance records itself
 * as the application's current activity in onResume, and clears that record in onPause and
 * onDestroy only while the record still points at it. A foreground listener added in onCreate uses
 * that record, so that when the app returns to the foreground only the visible screen asks
 * MaintenanceManager for a status. The status can open MaintenanceActivity or an update dialog.
 * Location updates start in onStart and stop when the app goes to the background, and the soft
 * keyboard is hidden on resume and pause.
 */
package com.cydetia.sfc.Utils.Activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.solsanor.generic.Foreground;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.Maintenance.MaintenanceActivity;
import com.cydetia.sfc.Maintenance.MaintenanceManager;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.Utils.Tools.LBLocationManager;

public class LBActivity extends AppCompatActivity {

    /**
     * The application object cast to SFC, which holds the current-activity slot; it is set first
     * in onCreate, and every later lifecycle method relies on it.
     */
    protected SFC mSFC;

    /**
     * Kept in a field because onDestroy must remove the same instance that onCreate added.
     */
    Foreground.Listener mForegroundListener;
    /**
     * Subclasses can set this to false to skip the foreground maintenance check; it defaults to
     * true.
     */
    protected boolean isCheckingMaintenance = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //log current activity name
        Log.d("LBActivity", "onCreate " + getClass().getName());
        super.onCreate(savedInstanceState);
        mSFC = (SFC) getApplicationContext();

        // Check maintenance everytime app go in background//foreground cycle
        mForegroundListener = new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                // Every activity in the back stack hears this; only the one on screen checks. It
                // is known once its onResume has run, so the check waits for that.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (isCheckingMaintenance && LBActivity.this.equals(mSFC.getCurrentActivity())) {
                            MaintenanceManager.getInstance().checkApplicationMaintenance(LBActivity.this, new MaintenanceManager.OnCheckFinishedListener() {
                                @Override
                                public void done(int maintenanceStatus) {
                                    // Maintenance or a required update replaces the screen with
                                    // MaintenanceActivity, and a recommended update only offers it.
                                    // Any other status does nothing.
                                    if (maintenanceStatus == MaintenanceManager.STATUS_NEED_UPDATE || maintenanceStatus == MaintenanceManager.STATUS_MAINTENANCE) {
                                        showMaintenanceScreen(maintenanceStatus);
                                    } else if (maintenanceStatus == MaintenanceManager.STATUS_RECOMMEND_UPDATE) {
                                        showUpdatePopup();
                                    }
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onBecameBackground() {
                // Stops the shared location updates when the whole app leaves the foreground; the
                // next onStart of any subclass restarts them.
                LBLocationManager.getInstance(LBActivity.this).stopUpdatingLocation();
            }
        };
        Foreground.get().addListener(mForegroundListener);
    }


    @Override
    protected void onStart() {
        super.onStart();
        LBLocationManager.getInstance(this).startGettingLocation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recording the activity here means it counts as current only while it is resumed.
        mSFC.setCurrentActivity(this);
        hideSoftKeyboard();
    }

    @Override
    protected void onPause() {
        // When screen A opens screen B, A's onPause runs before B's onResume. A therefore clears
        // the slot first, and then B sets it.
        clearReferences();
        hideSoftKeyboard();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearReferences();

        if (mForegroundListener != null) {
            Foreground.get().removeListener(mForegroundListener);
        }
        super.onDestroy();
    }

    /**
     * Compares before clearing, so that destroying a screen that is no longer on top does not
     * erase the record of the screen that is.
     */
    private void clearReferences() {
        AppCompatActivity currActivity = mSFC.getCurrentActivity();
        if (this.equals(currActivity))
            mSFC.setCurrentActivity(null);
    }

    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Hiding the keyboard needs the focused view's window token, so nothing is done when no
        // view has focus.
        if (imm.isAcceptingText() && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    /**
     * This overload only forwards to super; the maintenance and listener setup lives in the
     * single-argument onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }


    /**
     * Opens HomeActivity and finishes the caller, so back does not return to it; the dim animation
     * replaces the default transition.
     */
    protected void launchMainActivity() {

        Intent i = new Intent(this, HomeActivity.class);
        startActivity(i);
        finish();
        overridePendingTransition(R.anim.dim_in, R.anim.dim_out);
    }

    protected void showMaintenanceScreen(int maintenanceStatus) {
        Intent intent = new Intent(this, MaintenanceActivity.class);
        intent.putExtra("EXTRA_MAINTENANCE_STATUS", maintenanceStatus);
        // removing all activities (history)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    protected void showUpdatePopup() {
        // The latest version is read when the dialog is built, so the cancel button stores the
        // version the user was shown.
        final String latestVersion = MaintenanceManager.getInstance().getLatestVersion();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.upgrade_title);
        builder.setMessage(R.string.upgrade_content);
        builder.setPositiveButton(R.string.upgrade_upgrade_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Opens this app's own store page through ACTION_VIEW; nothing is saved, so the
                // update offer can appear again.
                Intent openPlayStore = new Intent(Intent.ACTION_VIEW);
                openPlayStore.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
                startActivity(openPlayStore);
            }
        });
        builder.setNegativeButton(R.string.upgrade_cancel_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Saving the current version to avoid asking for this version again
                SharedPreferences.Editor editor = getSharedPreferences("SFC", MODE_PRIVATE).edit();
                editor.putString("doNotCheckThisVersion", latestVersion);
                // apply() writes asynchronously, so the dialog closes without waiting for the
                // preference to reach disk.
                editor.apply();

                dialog.dismiss();
            }
        });

        AlertDialog diag = builder.create();
        diag.show();
    }
}
