/*
 * Builds an ongoing notification and promotes the service to the foreground with it through
 * startForeground. addNotification derives a channel from the title, attaches a close action that
 * sends a stopallexit request back to the service, and on Android 8.0 and later creates the
 * channel before posting. Every pending intent it makes is kept in pendingIntents, so
 * cancelPendingIntents can first drop the foreground state and then cancel them.
 * randomizeNotificationId sets the id that startForeground uses, and that id stays 0 until it
 * runs.
 */
package com.seldetra.serversultimate.packf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.seldetra.serversultimate.R;
import com.seldetra.serversultimate.serviceAll;

import java.util.ArrayList;
import java.util.Random;

/*
 * Shows the service's foreground notification with a close action
 */

public class ForegroundNotifier {

	private int notificationId = 0;
	public serviceAll service;
	/**
	 * Grows by up to two entries on each addNotification call and is not emptied in this class, so
	 * cancelPendingIntents also cancels intents from all earlier calls.
	 */
	ArrayList<PendingIntent> pendingIntents = new ArrayList<PendingIntent>();

	public ForegroundNotifier(serviceAll service) {
		super();
		this.service = service;
	}

	public void cancelPendingIntents() {
		stopForegroundService();
		try {
			for (PendingIntent pendingIntent : pendingIntents) {
				if (pendingIntent == null)
					continue;
				try {
					pendingIntent.cancel();
				} catch (Exception ee) {
				}
			}
		} catch (Exception ee) {

		}
	}

	public void randomizeNotificationId() {
		try {
			// nextInt(40753636) yields 0 to 40753635, so the id falls between 5753636 and 46507271
			// and is always above zero.
			this.notificationId = new Random().nextInt(40753636) + 5753636;
		} catch (Exception ee) {

		}
	}

	public void stopForegroundService() {
		try {
			this.service.stopForeground(true);
		} catch (Exception ee) {

		}
	}

	public void addNotification(String title, String text, boolean vibrate) {
		try {

			// There is one channel per distinct title: for the title "Web Server" the id is the
			// package_name string followed by ".webserver".
			String channelId = service.getString(R.string.package_name) + "." + (title.toLowerCase().replace(" ", ""));

			Intent notificationIntent = new Intent();

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, channelId);
			notificationBuilder.setContentTitle(title);
			if (!text.equals("")) {
				notificationBuilder.setContentText(text);
			}
			notificationBuilder.setSmallIcon(R.drawable.ic_launcher_white);
			notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
			notificationBuilder.setChannelId(channelId);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
			notificationBuilder.setWhen(System.currentTimeMillis() + 500);
			notificationBuilder.setOnlyAlertOnce(true);

			try {
				Intent buttonintent = new Intent(service, service.getClass());
				buttonintent.putExtra("type", "server");
				buttonintent.putExtra("what", "stopallexit");
				// Uses request code 60 with no flags, and the service receives this intent as a
				// start command with type server and what stopallexit.
				PendingIntent pendingIntent = PendingIntent.getService(service, 60, buttonintent, 0);
				pendingIntents.add(pendingIntent);
				notificationBuilder.addAction(R.drawable.ic_close_black_24dp, service.getString(R.string.close), pendingIntent);
			} catch (Exception e) {
			}

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(service);
			stackBuilder.addNextIntent(notificationIntent);
			PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			pendingIntents.add(pendingIntent);

			notificationBuilder.setContentIntent(pendingIntent);

			Notification notification = notificationBuilder.build();

			// Vibration is OR-ed into the built notification's defaults rather than set on the
			// builder.
			if (vibrate) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

				NotificationChannel channel = new NotificationChannel(channelId, title,
						NotificationManager.IMPORTANCE_DEFAULT);
				channel.setShowBadge(false);
				// The channel has no sound and no badge. It is created before startForeground
				// because on Android 8.0 and later the notification must name an existing channel.
				channel.setSound(null, null);
				notificationManager.createNotificationChannel(channel);
			}

			service.startForeground(notificationId, notification);
		} catch (Exception ee) {
			try {
				Log.e("notifico", "addNotification err", ee);
			} catch (Exception eee) {
				Log.e("notifico", "addNotification err", eee);
			}
		}
	}

}
