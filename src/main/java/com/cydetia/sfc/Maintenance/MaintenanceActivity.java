/*
 * Shows a blocking screen while the app is under maintenance or needs an update, and leaves it for
 * the main activity once the status is normal. onCreate reads the starting status from the
 * launching intent and configureForStatus sets the text and the button action for it. checkStatus
 * asks the MaintenanceManager singleton again, either on a retry tap or each time the app comes
 * back to the foreground. The foreground listener is registered in onCreate and removed in
 * onDestroy.
 */
package com.cydetia.sfc.Maintenance;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solsanor.generic.Foreground;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.Activity.LBActivity;

public class MaintenanceActivity extends LBActivity {

	/**
	 * Intent extra holding a MaintenanceManager status int; if the extra is absent, onCreate uses
	 * STATUS_NORMAL and goes straight on to the main activity.
	 */
	public static final String EXTRA_MAINTENANCE_STATUS = "EXTRA_MAINTENANCE_STATUS";

    private TextView mStatusTextView;
    private TextView mUpdateButton;

    Foreground.Listener mForegroundListener;

    /**
     * Button action for the update state: opens the store listing built from this app's own
     * package name.
     */
    private View.OnClickListener mOpenStoreListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName()));
            startActivity(intent);
        }
    };

    private View.OnClickListener mMaintenanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            checkStatus();
        }
    };

    private void checkStatus() {
        // While the manager already has a check running, this call does nothing and the callback
        // never fires, so repeated retry taps during a check are dropped.
        MaintenanceManager.getInstance().checkApplicationMaintenance(MaintenanceActivity.this, new MaintenanceManager.OnCheckFinishedListener() {
            @Override
            public void done(int isMaintenance) {
                // A normal result leaves this screen; any other status redraws it, e.g. 3 switches
                // the text and button to the update message.
                if (isMaintenance == MaintenanceManager.STATUS_NORMAL)
                    launchMainActivity();
                else
                    configureForStatus(isMaintenance);
            }
        });
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maintenance);

        mUpdateButton = (TextView) findViewById(R.id.maintenance_text_button);
        mStatusTextView = (TextView) findViewById(R.id.status_text);

        isCheckingMaintenance = false;
        // The views must be found first, because configureForStatus writes to both of them.
        configureForStatus(getIntent().getIntExtra(EXTRA_MAINTENANCE_STATUS, MaintenanceManager.STATUS_NORMAL));

        // Each return to the foreground runs a new check, for instance after coming back from the
        // store page.
        mForegroundListener = new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                checkStatus();
            }
            @Override
            public void onBecameBackground() { }
        };

        Foreground.get().addListener(mForegroundListener);
	}

    /**
     * Only STATUS_MAINTENANCE (2) and STATUS_NEED_UPDATE (3) keep this screen; any other value,
     * including STATUS_RECOMMEND_UPDATE (31), launches the main activity.
     */
    private void configureForStatus(int status) {
        if (status == MaintenanceManager.STATUS_MAINTENANCE) {
            mStatusTextView.setText(R.string.common_error_service_unavailable);

            mUpdateButton.setText(R.string.common_actions_retry);
            mUpdateButton.setOnClickListener(mMaintenanceClickListener);
        }
        else if (status == MaintenanceManager.STATUS_NEED_UPDATE) {
            mUpdateButton.setText(R.string.common_update_button_text);
            mStatusTextView.setText(R.string.common_update_description);

            mUpdateButton.setOnClickListener(mOpenStoreListener);
        }
        else
            launchMainActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener so the Foreground singleton stops calling checkStatus on a
        // destroyed activity.
        if (mForegroundListener != null)
            Foreground.get().removeListener(mForegroundListener);
    }
}
