/*
 * Builds every notification through one builder helper, which first makes sure its channel exists
 * and then sets the app icon; plain, progress and foreground notices share one default channel,
 * and heads-up notices use a second, high-importance one.
 */
package com.cyvotor.igo.javaclient.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.R;

/** Builds the app's notifications, on its own channel. */
public final class NotificationCreator {

	private static final String CHANNEL_ID = "igo";
	private static final String CHANNEL_ID_HEADS_UP = "igo_heads_up";

	private NotificationCreator() {
	}

	public static Notification create(Context ctx, String title, String text, PendingIntent contentIntent) {
		return builder(ctx, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT).setContentTitle(title).setContentText(text)
				.setContentIntent(contentIntent).build();
	}

	/** The notice of the service running in the foreground; a tap opens the app. */
	public static Notification createForegroundNotification(Context ctx) {
		Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// A package without a launch intent gets a notice that opens nothing on tap.
		// FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an earlier pending intent
		// for the same launch intent.
		PendingIntent contentIntent = launch == null ? null
				: PendingIntent.getActivity(ctx, 0, launch, PendingIntent.FLAG_UPDATE_CURRENT);
		return builder(ctx, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT).setContentTitle(ctx.getString(R.string.app_name))
				.setContentIntent(contentIntent).setOngoing(true).build();
	}

	public static Notification createHeadsUpNotification(Context ctx, String text, PendingIntent contentIntent) {
		// setPriority(HIGH) makes the notice pop up before Android O, while on later versions the
		// channel's importance does it; a tap dismisses the notice.
		return builder(ctx, CHANNEL_ID_HEADS_UP, NotificationManager.IMPORTANCE_HIGH).setContentTitle(ctx.getString(R.string.app_name))
				.setContentText(text).setContentIntent(contentIntent).setPriority(NotificationCompat.PRIORITY_HIGH)
				.setAutoCancel(true).build();
	}

	public static Notification createWithProgressBar(Context ctx, String title, String text, PendingIntent contentIntent, int max, int progress) {
		// Shows a determinate bar at progress out of max, ongoing so the user cannot swipe it away
		// while it runs.
		return builder(ctx, CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT).setContentTitle(title).setContentText(text)
				.setContentIntent(contentIntent).setProgress(max, progress, false).setOngoing(true).build();
	}

	private static NotificationCompat.Builder builder(Context ctx, String channelId, int importance) {
		// Channels exist only from Android O; creating a channel whose id already exists does not
		// change its importance, so calling this for every notice is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(channelId, ctx.getString(R.string.app_name), importance));
		}
		return new NotificationCompat.Builder(ctx, channelId).setSmallIcon(Application.APPICON_ID);
	}
}
