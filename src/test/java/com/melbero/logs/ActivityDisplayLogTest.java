package com.melbero.logs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.melbero.cgxlib.ActivitySplashscreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityDisplayLogTest {
    @Test
    public void logsDeeplinkShowsNewestLogFile() {
        // A plain splash start comes before LogError. The shown text then names log file 0 and
        // holds a version line and the error.
        Robolectric.buildActivity(ActivitySplashscreen.class).setup();
        LogsManager.LogError("decoder lost");
        String log = shownLog();
        assertTrue(log, log.startsWith("File: gamestreamclient-sunrise-0.log\n"));
        assertTrue(log, log.contains("version: ") && log.contains("ERROR decoder lost"));
    }

    @Test
    public void noLogFile() {
        // Nothing is logged in this test, so there is no file to show.
        assertEquals("No log found", shownLog());
    }

    private static String shownLog() {
        Intent deeplink = new Intent(Intent.ACTION_VIEW, Uri.parse("cgx://logs"));
        ActivitySplashscreen splash = Robolectric.buildActivity(ActivitySplashscreen.class, deeplink).setup().get();
        ActivityDisplayLog display = Robolectric.buildActivity(ActivityDisplayLog.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        return ((TextView) display.findViewById(R.id.log_textview)).getText().toString();
    }
}
