/*
 * Rebuilds the update-check alarm from the current preferences on each call, whether it comes from
 * the boot broadcast or from code that changed those settings.
 */
package de.renberel.app.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.renberel.app.RenbeRelApp;
import de.renberel.app.services.UpdateCheckService;

/**
 * Arms the background update check on boot and whenever its settings change: a repeating alarm
 * at the chosen interval that starts UpdateCheckService, or none while update notifications are
 * off.
 */
public class BootCompletedBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		setupAlarm(context);
	}

	public static void setupAlarm(Context context) {
		final RenbeRelApp app = (RenbeRelApp) context.getApplicationContext();
		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		final PendingIntent operation = PendingIntent.getService(app, 0, new Intent(app, UpdateCheckService.class), PendingIntent.FLAG_IMMUTABLE);
		// The PendingIntent matches any earlier one for the same service, so cancelling first
		// drops the old schedule before a new interval is set. When notifications are off, no
		// alarm is left.
		alarmManager.cancel(operation);
		if (app.mPreferences.mAppUpdateNotificationEnabled) {
			final long interval = app.mPreferences.mBackgroundUpdateCheckInterval;
			// The first check comes one interval from now, not at once. RTC does not wake a
			// sleeping device, so a check that falls due waits until the device wakes.
			alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, operation);
		}
	}
}
