/*
 * Shows one saved log as text, chosen by the launching intent: a "logName" extra reads the latest
 * file series through LogsManager.GetLastLog, otherwise a "logSharedPrefKey" extra reads that
 * entry from the "logs" shared preferences.
 */
package com.melbero.logs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ActivityDisplayLog extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        String logName = null, logSharedPrefKey = null, log = null;
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent == null) finish();

        logName = intent.getStringExtra("logName");
        logSharedPrefKey = intent.getStringExtra("logSharedPrefKey");

        // When both extras are present, logName wins; a preference key with no stored entry shows
        // "No log found" instead of leaving log null.
        if (logName != null) {
            log = LogsManager.GetLastLog(getApplicationContext(), logName);
        } else if (logSharedPrefKey != null) {
            SharedPreferences sharedPref = getSharedPreferences("logs", Context.MODE_PRIVATE);
            log = sharedPref.getString(logSharedPrefKey, "No log found");
        }

        if (log == null) finish();

        setContentView(R.layout.activity_displaylog);

        ((TextView) findViewById(R.id.log_textview)).setText(log);
    }
}
