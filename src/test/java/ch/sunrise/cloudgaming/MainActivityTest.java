/*
 * Robolectric tests for the launcher activities and their static helpers. The phone launcher is
 * started with a fixed ANDROID_ID and must leave exactly two daily alarms, one for
 * NewGamesReceiver and one for offers, which assertDailyAlarms checks. inTheEvening reruns that
 * start with the default time zone shifted so that both alarm times have already passed today.
 * Further tests check that the TV launcher keeps its displaymode extra and reports a TV, and that
 * memory figures come back in MiB.
 */
package ch.sunrise.cloudgaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startsAsLauncherAndSchedulesDailyAlarms() {
        // Set before setup, because the scheduling during setup depends on this id and a different
        // one would move the :26 minute the checks expect.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Robolectric.buildActivity(MainActivity.class).setup();
        // This static flag must stay false for the plain launcher.
        assertFalse(MainActivity.isTv);
        assertDailyAlarms(app);
    }

    /** "device-1" hashes to a 26 min delay: new games at the next 11:26, offers at the next 14:26, daily. */
    static void assertDailyAlarms(Context context) {
        List<ScheduledAlarm> alarms = shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Exactly two alarms are expected; the count check at the end then proves that one belongs
        // to NewGamesReceiver, so the other must be the offers alarm.
        assertEquals(2, alarms.size());
        for (ScheduledAlarm alarm : alarms) {
            // The two alarms are told apart by the receiver class in each PendingIntent's saved
            // intent.
            boolean newGames = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(NewGamesReceiver.class.getName());
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            // Hour and minute are compared as text in the default zone, e.g. "11:26".
            // Calendar.MINUTE is not zero-padded, which does not matter here because 26 has two
            // digits.
            assertEquals((newGames ? 11 : 14) + ":26", at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            long now = System.currentTimeMillis();
            // The trigger must be the next occurrence: strictly after now and at most one day
            // ahead, so a time already past today has to roll over to tomorrow.
            assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
        }
        assertEquals(1, alarms.stream().filter(a -> shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(NewGamesReceiver.class.getName())).count());
    }

    /** Runs the check where it is now 20:xx, past both alarm times of the day. */
    static void inTheEvening(Runnable check) {
        TimeZone zone = TimeZone.getDefault();
        // Picks an offset that makes local time 20:xx. With UTC at 10:xx, (44 - 10) % 24 = 10
        // gives GMT+10 and so 20:xx. With UTC at 03:xx the result is 17, which is above the +14
        // limit of real zones, so GMT-7 is used instead, giving 20:xx of the day before.
        int offset = (44 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(offset > 14 ? "GMT-" + (24 - offset) : "GMT+" + offset));
        try {
            check.run();
        } finally {
            // Restores the JVM-wide default so that later tests run in the original zone even when
            // the check fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void startedInTheEveningSchedulesFromTomorrow() {
        // Both 11:26 and 14:26 are past, so the one-day bound only holds if both alarms are moved
        // to tomorrow.
        inTheEvening(this::startsAsLauncherAndSchedulesDailyAlarms);
    }

    @Test
    public void tvLauncherTakesDisplaymodeAndTellsTv() {
        Intent intent = new Intent(app, MainActivityTv.class).putExtra("displaymode", "3840x2160@60");
        ActivityController<MainActivityTv> tv = Robolectric.buildActivity(MainActivityTv.class, intent).create();
        // Television mode is set between create and start, so it is already in place when the
        // activity starts.
        shadowOf(tv.get().getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        tv.start();
        assertEquals("3840x2160@60", MainActivityTv.displaymode());
        assertTrue(MainActivityTv.isTv);
    }

    @Test
    public void givesMemoryInMiB() {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 4096 MiB in total, and 1024 MiB plus 5 bytes free.
        info.totalMem = 4096L * 1048576L;
        info.availMem = 1024L * 1048576L + 5;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(info);
        assertEquals(1024, MainActivity.availableMemory(app));
        assertEquals(4096, MainActivity.totalMemory(app));
        // The 5 extra bytes tell apart two ways of getting the used figure: 4096 - 1024 would give
        // 3072, while subtracting in bytes gives 3221225467, and dividing that by 1048576
        // truncates to 3071.
        assertEquals(3071, MainActivity.usedMemory(app));
    }
}
