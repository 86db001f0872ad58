/*
 * Turns Parse push payloads into either a system notification or an in-app dialog, depending on
 * whether the app is in front. onReceive reads the JSON from the intent and fires a local
 * broadcast for each class name the push lists as changed. It then builds a dialog intent from the
 * push type and hands it to showNotificationMessage, which the GCM listener also calls.
 * showNotificationMessage uses isAppIsInBackground to choose between the two displays.
 * sendBroadcast clears Parse's query cache before each broadcast.
 */
package com.cydetia.sfc.Notifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.cydetia.sfc.Chat.ChatActivity;
import com.cydetia.sfc.Chat.ChatGroup;
import com.cydetia.sfc.Event.EventActivity;
import com.cydetia.sfc.HomeActivity;
import com.cydetia.sfc.Login.ParseUserLoginManager;
import com.cydetia.sfc.R;
import com.cydetia.sfc.SFC;
import com.cydetia.sfc.User.UserActivity;
import com.cydetia.sfc.Utils.Activity.AlertDialogActivity;
import com.cydetia.sfc.Utils.Tools.LBStringUtils;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SFCPushBroadcastReceiver extends ParsePushBroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		// Nothing happens unless the push carries parsable data, a Parse user is signed in and
		// that user's private data is loaded.
		JSONObject data = getDataFromIntent(intent);
		//on vérifie qu'on est connecté
		if (data != null && ParseUser.getCurrentUser() != null && ParseUserLoginManager.userPrivateData() != null) {

			try {
				// A push without a type is handled as a plain alert. Types outside the lists below
				// get the broadcasts but no notification.
				final String type = data.optString("type", "alert");
				final String message = data.optString("alert");
				final Object associatedValue = data.opt("associatedValue");
				// Each listed name becomes a local broadcast action, so screens registered for
				// that class reload; a missing array sends none.
				JSONArray impactedClassNames = (JSONArray)data.opt("impactedClassNames");
				if (impactedClassNames != null) {
					for (int index = 0; index < impactedClassNames.length(); index++) {
						String parseName = impactedClassNames.getString(index);
						sendBroadcast(context, parseName);
					}
				}

				// Chat pushes carry the chat group id in associatedValue. The user's own
				// LBChatUserGroup row for that group is looked up, so the notification and dialog
				// point at that row's id.
				if (type.equals("newChatMessage")) {
					final String title = context.getString(R.string.notifications_new_message);
					//query pour récupérer l'info pour cette chatGroup
					ParseQuery<ParseObject> query = ParseQuery.getQuery("LBChatUserGroup");
					query.whereEqualTo("group", ChatGroup.createWithoutData("LBChatGroup", (String)associatedValue));
					query.whereEqualTo("user", ParseUser.getCurrentUser());
					query.include("otherUser");
					query.include("lastUser");

					// The message count is refreshed at once, without waiting for the query.
					UserActivity.refreshMessageCount(context, null);
					query.getFirstInBackground(new GetCallback<ParseObject>() {
						@Override
						public void done(ParseObject object, ParseException e) {
							// If no row matches, nothing is shown and nothing is logged.
							if (e == null && object != null) {
								Intent i = new Intent(context, AlertDialogActivity.class);
								i.putExtra("objectId", object.getObjectId());
								i.putExtra("class", "UserChatGroup");
								showNotificationMessage(title, message, type, i, context, object.getObjectId());

								sendBroadcast(context, "LBChatMessage");
							}
							else if (e != null) {
								e.printStackTrace();
							}
						}
					});
				}
				// These types lead to the home screen. newChatMessage matches neither this branch
				// nor the next, so only the query above handles it.
				if (type.equals("alert") || type.equals("invite") || type.equals("application") || type.equals("cancelEvent") || type.equals("leaveEvent")) {
					Intent i = new Intent(context, AlertDialogActivity.class);
					i.putExtra("class", "Home");
					showNotificationMessage(context.getString(R.string.notifications_title), message, type, i, context, null);
				}
				else if (type.equals("acceptInvite") || type.equals("ignoredApplication") || type.equals("ignoredInvite")) {
					// Event replies carry the event id in associatedValue. It becomes both the
					// dialog's objectId and the id that the background notification opens in
					// EventActivity.
					Intent i = new Intent(context, AlertDialogActivity.class);
					i.putExtra("objectId", (String) associatedValue);
					i.putExtra("class", "Event");
					showNotificationMessage(context.getString(R.string.notifications_title), message, type, i, context, (String)associatedValue);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the com.parse.Data extra is absent or is not a JSON object, which makes
	 * onReceive ignore the push.
	 */
	private JSONObject getDataFromIntent(Intent intent) {
		JSONObject data = null;
		try {
			data = new JSONObject(intent.getStringExtra("com.parse.Data"));
		} catch (JSONException e) {
		} catch (NullPointerException e) {
		}
		return data;
	}

	/**
	 * Does nothing for a null or empty message. In the background it posts a system notification
	 * whose tap target depends on type. In the foreground it starts the given intent as a dialog,
	 * adding title, converted message and button extras.
	 */
	public static void showNotificationMessage(String title, String message, String type, Intent intent, Context context, String objectId) {
		if (!TextUtils.isEmpty(message)) {
			//On veut gerer ce cas seulement quans d'appli n'est pas visible
			if (isAppIsInBackground(context)) {
				Intent i;
				if (type.equals("newChatMessage")) {
					i = new Intent(context, ChatActivity.class);
					i.putExtra("objectId", objectId);
				}
				else if (type.equals("alert") || type.equals("invite") || type.equals("application") || type.equals("cancelEvent") || type.equals("leaveEvent")) {
					i = new Intent(context, HomeActivity.class);
					i.putExtra("objectId", ParseUser.getCurrentUser().getObjectId());
					if (type.equals("alert")) {
						i.putExtra("title", title);
						i.putExtra("message", message);
					}
					i.putExtra("CurrentTabIndex", 0);
				}
				else {
					// Any other type, such as acceptInvite or ignoredInvite, opens the event named
					// by objectId.
					i = new Intent(context, EventActivity.class);
					i.putExtra("objectId", objectId);
				}
				// The id comes from the clock truncated to int, so notifications posted in
				// different milliseconds don't replace each other. It is also the request code,
				// so FLAG_CANCEL_CURRENT replaces no earlier notification's PendingIntent.
				int notificationId = (int) Calendar.getInstance().getTimeInMillis();
				PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notificationId, i,
						PendingIntent.FLAG_CANCEL_CURRENT);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
				// setGroup(type) bundles notifications of the same type. Both the collapsed and
				// the expanded text are the message after bbCodeToString.
				Notification mNotification = mBuilder
						.setTicker(title)
						.setWhen(0)
						.setAutoCancel(true)
						.setContentTitle(title)
						.setStyle(new NotificationCompat.BigTextStyle()
										.bigText(LBStringUtils.bbCodeToString(message))
						)
						.setSmallIcon(R.mipmap.notif)
						.setGroup(type)
						.setContentIntent(resultPendingIntent)
						.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
						.setContentText(LBStringUtils.bbCodeToString(message)).build();


				NotificationManager mNotificationManager =
						(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(notificationId, mNotification);
			}
			else {
				// While a chat screen is in front, a chat push shows a dialog only when its object
				// id differs from the one that screen has open. That dialog gets both buttons.
				if (((SFC)context.getApplicationContext()).getCurrentActivity() instanceof ChatActivity && type.equals("newChatMessage")) {
					ChatActivity chatActivity = (ChatActivity) ((SFC)context.getApplicationContext()).getCurrentActivity();
					if (!chatActivity.dataObject.getObjectId().equals(objectId)) {
						intent.putExtra("title", title);
						intent.putExtra("message", LBStringUtils.bbCodeToString(message));
						intent.putExtra("onlyOk", false);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				}
				else {
					intent.putExtra("title", title);
					intent.putExtra("message", LBStringUtils.bbCodeToString(message));
					// Invites offer dismiss as the negative button and other types offer later;
					// alert, cancelEvent and leaveEvent show only an OK button.
					intent.putExtra("negativeText", (type.equals("invite")) ? R.string.common_actions_dismiss : R.string.common_actions_later);
					intent.putExtra("onlyOk", type.equals("alert") || type.equals("cancelEvent") || type.equals("leaveEvent"));
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		}
	}

	public static boolean isAppIsInBackground(Context context) {
		// Starts at true, so the app counts as background unless a check below finds it in front.
		boolean isInBackground = true;
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// From Lollipop on, the app is in front if any process of foreground importance lists this
		// package. Earlier versions compare the package of the most recent task's top activity.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
			List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
			for(ActivityManager.RunningAppProcessInfo processInfo : runningProcesses){
				if(processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
					for(String activeProcess : processInfo.pkgList){
						if(activeProcess.equals(context.getPackageName())){
							isInBackground = false;
						}
					}
				}
			}
		}else{
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
			ComponentName componentInfo = taskInfo.get(0).topActivity;
			if(componentInfo.getPackageName().equals(context.getPackageName()) ) {
				isInBackground = false;
			}
		}
		return isInBackground;
	}

	public static void sendBroadcast(Context context, String parseName) {
		// Construct an Intent with this IntentFilter
		ParseQuery.clearAllCachedResults();
		// The class name is the action, so only receivers registered for that exact name get it,
		// and LocalBroadcastManager keeps it inside this process.
		Intent intent = new Intent(parseName);
		// Broadcaster to send an intent with a data bundle
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.sendBroadcast(intent);
	}
}
