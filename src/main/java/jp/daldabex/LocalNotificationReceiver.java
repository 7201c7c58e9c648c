/*
 * Turns a fired alarm into a status-bar notification: it reads the identifier and text extras and
 * posts a notification titled with the app's label. Tapping the notification opens
 * ActivityGroupActivity and dismisses it.
 */
package jp.daldabex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.galnetra.blackcloverinfiniteknightsww.R;

/**
 * Receives the alarm that MainFragment.setLocalNotification sets and shows its text as a
 * notification that opens the activity.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String identifier = intent.getStringExtra("identifier");
		Intent open = new Intent(context, ActivityGroupActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent, which is updated in place rather than duplicated.
		PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.notification_icon)
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText(intent.getStringExtra("text"))
				.setContentIntent(openPendingIntent)
				.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The identifier is the tag and 0 is the id, so different identifiers show side by side
		// and a repeated identifier replaces its earlier notification.
		manager.notify(identifier, 0, builder.getNotification());
	}
}
