/*
 * Logo screen shown while a streaming session starts. It animates the logo, checks permissions and
 * starts ServiceCGX once. It then either runs a SessionLauncher thread for deep-link data or
 * broadcasts a START action carrying the intent extras as config. Its receiver waits for a START
 * callback, opens ActivityStream with the callback's extras and finishes. The receiver is
 * registered in onResume and unregistered in onPause, and pausing finishes the activity unless a
 * permission prompt is open.
 */
package com.melbero.cgxlib;

import static com.melbero.logs.LogsManager.LogDebug;

import app.session.LocaleHelper;
import app.session.SessionLauncher;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melbero.cgxlib.utils.AnimateView;
import com.melbero.cgxlib.utils.Permissions;

import java.util.ArrayList;

public class ActivityLogo extends AppCompatActivity
{
	public Permissions permissions = null;
	public AnimateView logoView = null;
	public BroadcastReceiver actionReceiver = null;
	/**
	 * Keeps onResume from starting the service and the session again when the activity resumes
	 * after a permission dialog.
	 */
	public boolean serviceStarted = false;
	public Bundle extras = null;
	public Uri data = null;

	/**
	 * Non-null while a launch thread may be running, so onDestroy can interrupt it; it is cleared
	 * once the session reports START.
	 */
	public SessionLauncher worker = null;

	public ActivityLogo()
	{
		actionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				final CGXSession.CallbackAction action = (CGXSession.CallbackAction) intent.getSerializableExtra("Action");
				// Broadcasts without an Action extra are ignored.
				if (action == null) {
					return;
				}

				// session is running: switch to the stream activity
				if (action == CGXSession.CallbackAction.START) {
					serviceStarted = false;
					worker = null;
					Intent intentStream = new Intent(getApplicationContext(), ActivityStream.class);
					// All of the callback's extras are forwarded, so ActivityStream receives the
					// session data.
					intentStream.putExtras(intent);
					startActivity(intentStream);
					finish();
				}
			}
		};
	}

	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.wrap(base));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		LogDebug("ActivityLogo::onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cgxlib_activity_logo);

		// display setup
		logoView = (AnimateView) findViewById(R.id.logo_ivLogo);
		final TextView tvConnecting = (TextView) findViewById(R.id.tvConnecting);

		// build permissions
		ArrayList<Pair<String, Boolean > > cgxPermissions = new ArrayList<>(0);
		cgxPermissions.add(new Pair<>(Manifest.permission.INTERNET, true));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			cgxPermissions.add(new Pair<>(Manifest.permission.FOREGROUND_SERVICE, true));
		}

		permissions = new Permissions(this, cgxPermissions);

		// get data from intent
		final Intent intent = this.getIntent();
		// Read once here and used in onResume, where the data decides between the deep-link path
		// and the in-app path.
		data = intent.getData();
		extras = intent.getExtras();
	}

	@Override
	public void onDestroy() {
		LogDebug("ActivityLogo::onDestroy");
		if (worker != null) {
			worker.interrupt();
		}
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		LogDebug("ActivityLogo::onPause");
		logoView.Stop();		// stop logo animation
		// Pairs with the registration in onResume; the two must stay in matching lifecycle
		// methods, or the receiver is registered twice or left registered.
		this.unregisterReceiver(actionReceiver);
		// A permission dialog pauses this activity; not finishing then lets onResume run again and
		// continue the launch once the user answers.
		if (permissions.IsAskingUser() == false)
			finish();
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] result) {
		this.permissions.CheckPermissions(permissions, result);
		super.onRequestPermissionsResult(requestCode, permissions, result);
	}

	@Override
	public void onResume()
	{
		LogDebug("ActivityLogo::onResume");
		super.onResume();

		logoView.Start();		// start logo animation
		this.registerReceiver(actionReceiver, CGXSession.callbackIntentFilter);

		// verify necessary permissions

		if (permissions.SetupPermissions() == false)
			return;
		else
			permissions.Agreed(true);

		// Reached only when SetupPermissions returned true.
		if (serviceStarted == false) {
			// start service
			Intent service = new Intent(this, ServiceCGX.class);
			startService(service);
			serviceStarted = true;

			// start client
			if (data != null) {
				// session started by a deeplink: launch it from a worker thread
				worker = new SessionLauncher(getApplicationContext(), data, extras);
				worker.start();
			}
			else {
				// session started from the app itself: pass the extras as config
				Intent launchIntent = new Intent("actioncallbackcgxsession_key");
				launchIntent.putExtra("Action", CGXSession.CallbackAction.START);
				ArrayList<String> config = new ArrayList<>();
				for (String key : extras.keySet())
				{
					// Each extra is flattened to text, e.g. key "display" with value 1 becomes
					// "display: 1".
					String entry = key + ": " + extras.get(key);
					config.add(entry);
				}
				launchIntent.putExtra("Config", config);
				sendBroadcast(launchIntent);
			}
		}
	}


}
