/*
 * After the device boots, re-arms two daily inexact repeating alarms that wake NewGamesReceiver
 * and ExpiratingDiscoveryOfferReceiver, each shifted by a per-device delay in minutes equal to the
 * Android ID hash modulo 180.
 */
package ch.sunrise.cloudgaming;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import java.util.Calendar;

public class BootReceiver extends BroadcastReceiver {

	private static final String TAG = "Example Arcade";
	private AlarmManager alarmMgr;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "BootReceiver onReceive");
		// Broadcasts with any other action are ignored.
		if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			Log.i(TAG, "android.intent.action.BOOT_COMPLETED");

			alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

			String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			Log.i(TAG, "ANDROID_ID: " + ANDROID_ID);
			int hash = Math.abs(ANDROID_ID.hashCode());
			Log.i(TAG, "hash: " + hash);
			// A hash of 12345 gives 105 minutes, so the first alarm is set for 12:45 and the
			// second for 15:45.
			int minutes_delay = hash % 180;
			Log.i(TAG, "minutes delay: " + minutes_delay);
	
			// New games notifications
			Intent i_newgames = new Intent(context, NewGamesReceiver.class);
			// Both PendingIntents use request code 0 but target different receivers, so they stay
			// distinct and each alarm is kept.
			PendingIntent pendingIntent_newgames = PendingIntent.getBroadcast(context, 0, i_newgames, 0);
	
		    // Set the alarm to start at 11:00 + minutes_delay
		    Calendar calendar = Calendar.getInstance();
		    calendar.set(Calendar.HOUR_OF_DAY, MainActivity.HOUR_OF_DAY + minutes_delay / 60);
		    calendar.set(Calendar.MINUTE, MainActivity.MINUTE + minutes_delay % 60);
		    // If today's slot has already passed, start tomorrow; seconds and milliseconds keep
		    // their current values.
		    if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_MONTH, 1);

		    // setInexactRepeating lets the system move delivery, so the computed time is a target,
		    // not an exact moment.
		    alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent_newgames);

			// Expirating discovery offers notifications
			Intent i_expiratingoffers = new Intent(context, ExpiratingDiscoveryOfferReceiver.class);
			PendingIntent pendingIntent_expiratingoffers = PendingIntent.getBroadcast(context, 0, i_expiratingoffers, 0);
			
			// Set the alarm to start at 14:00 + minutes_delay
		    calendar = Calendar.getInstance();
		    // Three hours after the first alarm, with the same delay.
		    calendar.set(Calendar.HOUR_OF_DAY, MainActivity.HOUR_OF_DAY + 3 + minutes_delay / 60);
		    calendar.set(Calendar.MINUTE, MainActivity.MINUTE + minutes_delay % 60);
		    if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_MONTH, 1);

		    alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent_expiratingoffers);
		}
    }

}
