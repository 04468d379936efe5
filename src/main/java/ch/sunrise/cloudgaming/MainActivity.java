/*
 * Qt-hosted main activity that keeps the screen on, records whether the device is in TV mode, and
 * on creation schedules the same two daily notification alarms as BootReceiver. It starts clients
 * through VIEW intents, launches the benchmark activity and forwards its results to native code.
 * Static helpers return build properties and memory figures in MiB. displaymode is taken from the
 * launch intent in onCreate and passed to every client started later.
 */
package ch.sunrise.cloudgaming;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;

import com.melbero.cgxlib.bench.ActivityBench;
import com.melbero.cgxlib.bench.BenchmarkManager;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
	private static final String TAG = "Example Arcade"; 
	/**
	 * Static, so one value is shared by all instances; null until onCreate sees launch extras with
	 * this key.
	 */
	public static String displaymode;
    public static boolean isTv = false;
    
    /**
     * Base time for the daily alarms here and in BootReceiver: new games at 11:00 and expiring
     * offers three hours later, each plus the per-device delay.
     */
    public static final int HOUR_OF_DAY = 11;
    public static final int MINUTE = 0;
	private AlarmManager alarmMgr;
	
	@Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "Starting Activity");
        
		Window window = getWindow();
		window.getDecorView().findViewById(android.R.id.content).setKeepScreenOn(true);

		UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
		// Checked on every start, so isTv follows the current UI mode.
		if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
	        isTv = true;
        } else {
	        isTv = false;
        }
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			Log.i(TAG, "onActivityResult");
			// resultCode values 0, 1 and 2 are read as benchmark outcomes whatever the
			// requestCode.
			switch (resultCode) {
				case 0: {
					final JSONArray benchesResults = BenchmarkManager.BenchResults(this.getApplicationContext());
					for (int index = 0; index < benchesResults.length(); ++index) {
						final JSONObject benchResult = benchesResults.getJSONObject(index);
						final int width = benchResult.getInt("width");
						final int height = benchResult.getInt("height");
						final int freq = benchResult.getInt("freq");
						final String codec = benchResult.getString("codec");
						final int fps = benchResult.getInt("fps");
						final int videoDecoderLatency = benchResult.getInt("videodecoder-latency");
						// Each result is sent as one line, for example '1920x1080@60 h264 fps=60
						// videodecoder latency=12'.
						benchResult(width + "x" + height + "@" + freq + " " + codec + " fps=" + fps + " videodecoder latency=" + videoDecoderLatency + "\n");
					}
					break;
				}
				case 2: {
					Log.i(TAG, "Not all bench run");
					break;
				}
				case 1: {
					Log.i(TAG, "Unable to start bench");
					break;
				}
				default:
					break;
			}
		}
		catch (JSONException ex) {
			// A missing or mistyped field stops the loop, so results after that entry are not
			// forwarded.
			Log.e(TAG, "Malformed JSON data, aborting");
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Log.i(TAG, "Creating Activity");

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            displaymode = extras.getString("displaymode");
        }
        
        alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        String ANDROID_ID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.i(TAG, "ANDROID_ID: " + ANDROID_ID);
        int hash = Math.abs(ANDROID_ID.hashCode());
        Log.i(TAG, "hash: " + hash);
        // Same derivation as BootReceiver, so both compute the same delay on a given device.
        int minutes_delay = hash % 180;
        Log.i(TAG, "minutes delay: " + minutes_delay);

        // New games notifications
        Intent i_newgames = new Intent(this, NewGamesReceiver.class);
        // Matches the PendingIntent built by BootReceiver (same receiver, request code 0), so
        // setting the alarm again replaces the earlier one instead of adding a second.
        PendingIntent pendingIntent_newgames = PendingIntent.getBroadcast(this, 0, i_newgames, 0);

	    // Set the alarm to start at 11:00 + minutes_delay
	    Calendar calendar = Calendar.getInstance();
	    calendar.set(Calendar.HOUR_OF_DAY, HOUR_OF_DAY + minutes_delay / 60);
	    calendar.set(Calendar.MINUTE, MINUTE + minutes_delay % 60);
	    if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_MONTH, 1);

	    alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent_newgames);

        // Expirating discovery offers notifications
        Intent i_expiratingoffers = new Intent(this, ExpiratingDiscoveryOfferReceiver.class);
        PendingIntent pendingIntent_expiratingoffers = PendingIntent.getBroadcast(this, 0, i_expiratingoffers, 0);

	    // Set the alarm to start at 14:00 + minutes_delay
	    calendar = Calendar.getInstance();
	    calendar.set(Calendar.HOUR_OF_DAY, HOUR_OF_DAY + 3 + minutes_delay / 60);
	    calendar.set(Calendar.MINUTE, MINUTE + minutes_delay % 60);
	    if (calendar.before(Calendar.getInstance())) calendar.add(Calendar.DAY_OF_MONTH, 1);

	    alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent_expiratingoffers);
}

	public void startClient(final String url) {
		final Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// Carries the display mode from the launch intent, which may be null.
		intent.putExtra("displaymode", displaymode);
		startActivity(intent);
	}
   
	public void DoBench(final String config) {
		final Intent intent = new Intent(this, ActivityBench.class);
		intent.putExtra("config-json", config);
		// Uses request code 2; the outcome is handled in onActivityResult by its resultCode.
		startActivityForResult(intent, 2);
	}
	
	public static String displaymode() {
		return displaymode;
	}
	
	public static String model() {
		return Build.MODEL;
	}
	
	public static String device() {
		return Build.DEVICE;
	}
	
	public static String brand() {
		return Build.BRAND;
	}
	
	public static String hardware() {
		return Build.HARDWARE;
	}
	
	public static String product() {
		return Build.PRODUCT;
	}

	public static String manufacturer() {
		return Build.MANUFACTURER;
	}
	
	public static String version() {
		return Build.VERSION.RELEASE;
	}
	
	public static String fingerprint() {
		return Build.FINGERPRINT;
	}
	
	public static long availableMemory(final Context context) {
		final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memInfo);
		// Dividing bytes by 1048576 gives whole MiB, truncated: 3,221,225,472 bytes gives 3072.
		return memInfo.availMem / 1048576L;
	}
	
	public static long totalMemory(final Context context) {
		final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memInfo);
		return memInfo.totalMem / 1048576L;
	}
	
	public static long usedMemory(final Context context) {
		final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		final ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memInfo);
		// Used memory is total minus available, taken from one snapshot.
		return (memInfo.totalMem - memInfo.availMem) / 1048576L;
	}
	
	/**
	 * Implemented in native code; called once per benchmark result line.
	 */
	public static native void benchResult(String result);
	public static native String readGamesToStringArray(String json);
}
