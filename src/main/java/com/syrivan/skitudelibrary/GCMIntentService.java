/*
 * Handles push messages through the Google Cloud Messaging client library, whose base service
 * calls getSenderIds to learn which sender to register with and then calls onMessage, onError,
 * onRegistered and onUnregistered as events arrive. The sender id is read from shared preferences
 * on each getSenderIds call and cached in a field. When a message has both a title and a message
 * extra, onMessage records a new-message flag and the push id in preferences, then posts a
 * notification whose tap opens the activity named in a string resource. The other callbacks only
 * log.
 */
package com.syrivan.skitudelibrary;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.syrivan.skitudelibrary.Helpers.SharedPreferencesHelper;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Last sender id read from preferences; empty until getSenderIds runs.
	 */
	String senderId = "";

	public GCMIntentService() {
		super();
		Log.i("PushAndroid", "super() ");
	}

	@Override
	protected String[] getSenderIds(Context context) {
		// If the preference lookup throws, the exception is swallowed and the field keeps its
		// earlier value, which starts out empty.
		try {
			senderId = SharedPreferencesHelper.getInstance(context)
					.getString("id_push_android", "");
		} catch (Exception e) {

		}
		Log.i("PushAndroid", "getSenderIds: " + senderId);

		// The base class expects an array of sender ids; only this one is returned.
		String[] ids = new String[1];
		ids[0] = senderId;
		return ids;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("PushAndroid", "Starting GCMIntentService");
	}

	@Override
	public void onError(Context context, String errorId) {
		Log.i("PushAndroid",
				"GCMIntentService   onError()     Error response from server with id: "
						+ errorId);
	}

	// Stores the push id and shows a notification that opens the splash screen.
	@Override
	public void onMessage(Context context, Intent intent) {

		Log.i("PushAndroid", "GCMIntentService  Message received");
		NotificationCompat.Builder mBuilder = null;
		NotificationManager notManager = null;
		Bitmap bm;
		Intent notIntent;
		PendingIntent pendingIntent;

		Bundle bundle = intent.getExtras();
		String message = bundle.getString("message");
		String title = bundle.getString("title");

		// The idpush value parsed as an int is both the PendingIntent request code and the
		// notification id, so a later push with the same id replaces the shown notification.
		int id = Integer.parseInt(bundle.getString("idpush"));

		// Without both a title and a message, nothing is stored and no notification is shown.
		if (title != null && message != null) {
			SharedPreferences.Editor prefEditor = SharedPreferencesHelper
					.getInstance(getApplicationContext()).getEditor();
			prefEditor.putBoolean("newMessage", true);
			prefEditor.putString("idPush", bundle.getString("idpush"));
			// commit writes synchronously, so the flag and id are saved before the notification is
			// built.
			prefEditor.commit();

			try {
				// If no class matches the name in the splash_screen resource, the exception is
				// caught below and no notification is posted, though the preferences above were
				// already written.
				Class<?> classopenpush = Class
						.forName(getString(R.string.splash_screen));
				notIntent = new Intent(context, classopenpush);
				// NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
				// reuses an existing instance in the task and drops activities above it.
				notIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
				notIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				notIntent.putExtra("notification", message);
				// FLAG_ONE_SHOT lets this pending intent be sent only once.
				pendingIntent = PendingIntent.getActivity(this, id,
						notIntent, PendingIntent.FLAG_ONE_SHOT);

				bm = BitmapFactory.decodeResource(getResources(),
						R.mipmap.ic_launcher);

				// BigTextStyle shows the full message when the notification is expanded, while
				// setContentText supplies the collapsed one-line text.
				mBuilder = new NotificationCompat.Builder(this)
						.setLargeIcon(bm)
						.setSmallIcon(R.drawable.icon_ff_notification)
						.setContentTitle(title)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
						.setContentText(message);

				mBuilder.setContentIntent(pendingIntent);
				// Auto-cancel removes the notification once the user taps it.
				mBuilder.setAutoCancel(true);
				String notificacionService = Context.NOTIFICATION_SERVICE;
				notManager = (NotificationManager) getSystemService(notificacionService);
				notManager.notify(id, mBuilder.build());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onRegistered(Context context, String regId) {
		// The registration id is only logged here and is not stored.
		Log.i("PushAndroid", "onRegistered() ");
	}

	@Override
	public void onUnregistered(Context context, String regId) {
		Log.i("PushAndroid", "Unregistered with id: " + regId);
		
	}

}
