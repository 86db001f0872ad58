/*
 * Shows Mixpanel pushes, which carry their text in "mp_message", as app alerts through the same
 * path as Parse pushes. This happens only while a Parse user is signed in and that user's private
 * data is loaded.
 */
package com.cydetia.sfc.Notifications;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.parse.ParseUser;
import com.cydetia.sfc.Login.ParseUserLoginManager;
import com.cydetia.sfc.R;
import com.cydetia.sfc.Utils.Activity.AlertDialogActivity;

public class MyGcmListenerService extends com.google.android.gms.gcm.GcmListenerService {
	@Override
	public void onMessageReceived(String s, Bundle data) {
		super.onMessageReceived(s, data);

		//Si notification d ela part de mixpanel
		if (data.getString("mp_message") != null) {
			//on vérifie qu'on est connecté
			if (ParseUser.getCurrentUser() != null && ParseUserLoginManager.userPrivateData() != null) {

				Intent i = new Intent(getApplicationContext(), AlertDialogActivity.class);
				i.putExtra("class", "Home");
				// The "alert" type with class Home gives a home-screen notification in the
				// background and an OK-only dialog in the foreground.
				SFCPushBroadcastReceiver.showNotificationMessage(getApplicationContext().getString(R.string.notifications_title), data.getString("mp_message"), "alert", i, getApplicationContext(), null);
			}
		}
	}
}
