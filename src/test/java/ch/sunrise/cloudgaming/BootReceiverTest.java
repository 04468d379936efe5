/*
 * Checks that the boot receiver schedules the daily alarms on boot, also in the evening, and
 * nothing for another action, reusing the activity test's alarm assertion and evening helper.
 */
package ch.sunrise.cloudgaming;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bootSchedulesDailyAlarms() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast reaches the receiver only once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivityTest.assertDailyAlarms(app);
    }

    @Test
    public void bootInTheEveningSchedulesFromTomorrow() {
        MainActivityTest.inTheEvening(this::bootSchedulesDailyAlarms);
    }

    @Test
    public void otherActionSchedulesNothing() {
        // The receiver is called directly with a non-boot action, so the alarm list must stay
        // empty.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }
}
