/*
 * Entry activity: URLs whose host is "logs" or "logsfull" open a log viewer instead of the app.
 * Otherwise it resets the loggers, logs the build version, applies the "language" query parameter
 * and forwards its own intent to ActivityLogo.
 */
package com.melbero.cgxlib;

import static com.melbero.logs.LogsManager.LogDebug;
import static com.melbero.logs.LogsManager.LogError;

import app.dialog.DialogFlags;
import app.session.LocaleHelper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melbero.logs.ActivityDisplayLog;
import com.melbero.logs.ActivityLogcat;
import com.melbero.logs.LogsManager;

public class ActivitySplashscreen extends AppCompatActivity
{
	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(LocaleHelper.wrap(base));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		LogDebug("ActivitySplashscreen::onCreate");
		super.onCreate(savedInstanceState);
		final Intent intent = this.getIntent();

		// Check specific local urls with host "logs" or "logsfull"
		if (intent != null && intent.getAction() == "android.intent.action.VIEW")
		{
			Uri uri = intent.getData();
			String host = uri.getHost();
			if (host.compareTo("logs") == 0)
			{
				// run activity to view & send logs
				Intent intentLogs = new Intent(this, ActivityDisplayLog.class);
				intentLogs.putExtra("logName", "gamestreamclient-sunrise");
				startActivity(intentLogs);
				finish();
				return;
			}

			if (host.compareTo("logsfull") == 0)
			{
				// run activity to view & send logs
				Intent intentLogs = new Intent(this, ActivityLogcat.class);

				String keys[] = {"email", "uploadURL", "display"};
				// If the URL has any query parameter, all three keys are read from the URL and not
				// from extras, and useDecode64 tells the viewer which source was used.
				boolean fetchFromUrl = !uri.getQueryParameterNames().isEmpty();
				for (String key : keys) {
					String value = fetchFromUrl ? uri.getQueryParameter(key) : intent.getStringExtra(key);
					if (value != null) {
						intentLogs.putExtra(key, value);
					}
				}

				intentLogs.putExtra("useDecode64", fetchFromUrl);
				startActivity(intentLogs);
				finish();

				return;
			}
		}

		// adjust logs messages
		if (LogsManager.List().length != 0)
			LogsManager.RemoveAll();
		// Loggers left from an earlier launch in the same process are removed first, so they are
		// not registered twice.
		LogsManager.AddLogAndroid("Android", "GSSR");
		// The file log size is 32*1024, i.e. 32 KiB.
		LogsManager.AddLogFile("File", this.getCacheDir().getAbsolutePath(), "gamestreamclient-sunrise", 32 * 1024, 2);
		LogsManager.AddLogBufferLogs("RemoteLog", 1024 * 1024);
		LogsManager.MinLevel(DialogFlags.minLogLevel, "");

		// log application build data
		LogError("version: " + Version.Get());

		// set language
		Intent localeData = new Intent(intent);
		Uri data = localeData.getData();
		if (data != null) {
			String language = data.getQueryParameter("language");
			// A mapped language code is used when languageMap has one, otherwise the raw parameter
			// is used.
			language = LocaleHelper.languageMap.get(language) != null ? LocaleHelper.languageMap.get(language) : language;
			LocaleHelper.setLanguage(getApplicationContext(), language);
		}

		// run app main activity
		localeData.setClass(this, ActivityLogo.class);
		// A copy of the launch intent, so ActivityLogo gets the same data URI and extras.
		startActivity(localeData);
		finish();
	}
}
