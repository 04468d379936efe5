/*
 * Robolectric tests for the two alarm receivers, run against a StandInServer whose HTTP address
 * reaches them through the backend.url system property. Each test writes a settings.ini with a
 * fresh refresh token and loads the server with apps or offers. It then fires a receiver through
 * receive, which idles the main looper until both of the receiver's Volley requests finish. The
 * resulting notifications are read from the shadow NotificationManager. Repeating a receive with
 * the same data checks that a title or an offer threshold already notified is not posted again.
 */
package ch.sunrise.cloudgaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.android.volley.RequestQueue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started fresh for each test, so requests and stored apps or offers do not carry over from
     * one test to the next.
     */
    private StandInServer server;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // Set before any receiver runs, and cleared in tearDown so that other test classes fall
        // back to their default backend.
        System.setProperty("backend.url", server.httpUrl());
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
    }

    @After
    public void tearDown() {
        server.close();
        System.clearProperty("backend.url");
    }

    private void writeSettings() throws Exception {
        File settings = new File(app.getFilesDir(), "settings/settings.ini");
        settings.getParentFile().mkdirs();
        // The receivers read these keys; without this file they send nothing, as
        // noSettingsNoRequest checks.
        Files.write(settings.toPath(), ("[General]\nLocale=en_GB\nrefresh_token=" + server.newRefreshToken() + "\nusername=ann\n").getBytes());
    }

    /** Fires the receiver as its alarm would, then runs the main looper until both backend requests are answered. */
    private void receive(INotificationReceiver receiver) throws Exception {
        receiver.onReceive(app, new Intent(app, receiver.getClass()));
        AtomicInteger finished = new AtomicInteger();
        // Counts finished requests; the loop below waits until there are two, the number of
        // backend requests each receiver makes in these tests.
        receiver.queue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.incrementAndGet();
        });
        // Polls every 10 ms for at most 10 s of wall time, idling the main looper on each turn so
        // that Volley can deliver its responses there.
        for (long end = System.currentTimeMillis() + 10000; finished.get() < 2 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if either request is still pending when the time limit runs out.
        assertEquals(2, finished.get());
    }

    private static JSONObject game(String title, int priority, String status) throws Exception {
        // Only English assets are given. icon_square names a file under Assets, which
        // newGamesNotifiedOnceByPriority creates for game A.
        JSONObject en = new JSONObject().put("title", title).put("icon_square", title + ".png");
        return new JSONObject().put("name", title).put("priority", priority).put("release_status", status)
            .put("assets", new JSONObject().put("en", en));
    }

    @Test
    public void newGamesNotifiedOnceByPriority() throws Exception {
        writeSettings();
        // The file matches game A's icon_square, so a large icon can be attached when A is listed
        // first.
        File icon = new File(app.getFilesDir(), "Assets/A.png");
        icon.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(icon)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Games with status new and up are listed and available ones are not. The text therefore
        // holds A(1), B(2), C(3) in ascending priority, and D(4), which falls beyond the first
        // three, becomes the trailing "...".
        server.setApps(new JSONArray().put(game("D", 4, "new")).put(game("B", 2, "up")).put(game("Old", 0, "available"))
            .put(game("A", 1, "new")).put(game("C", 3, "new")));
        receive(new NewGamesReceiver());
        Notification notification = notifications.getNotification(0);
        assertEquals("A, B, C, ...", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("New games available", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNotNull(notification.getLargeIcon());

        // Clearing the posted notifications makes the empty check below depend only on the second
        // receive.
        app.getSystemService(NotificationManager.class).cancelAll();
        receive(new NewGamesReceiver()); // next day, same titles
        // Nothing new is posted, because these titles were already notified.
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void gameWithoutTitleIsNotifiedByItsName() throws Exception {
        writeSettings();
        JSONObject game = game("Bowling Stars", 1, "new");
        // With no title in the asset, the notification falls back to the game's name.
        game.getJSONObject("assets").getJSONObject("en").remove("title");
        server.setApps(new JSONArray().put(game));
        receive(new NewGamesReceiver());
        assertEquals("Bowling Stars", notifications.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void noSettingsNoRequest() {
        new NewGamesReceiver().onReceive(app, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // No settings file exists here, so the receiver must not contact the backend at all.
        assertTrue(server.requests().isEmpty());
    }

    private void offerEndsIn(long millis, String offset) throws Exception {
        // The offset is written as literal text and the formatter uses the same GMT offset, so the
        // string gives the real end time as local time in that offset.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'" + offset + "'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT" + offset));
        String end = format.format(new Date(System.currentTimeMillis() + millis));
        // One discovery offer with a single pack; its end date comes in the second array under the
        // same alias.
        server.setOffers(new JSONArray().put(new JSONObject().put("alias", "disc").put("name", "Discovery")
                .put("is_discovery_offer", true).put("packs_aliases", new JSONArray().put("pack1"))),
            new JSONArray().put(new JSONObject().put("alias", "disc").put("endDate", end)),
            new JSONArray().put(new JSONObject().put("alias", "pack1")));
        receive(new ExpiratingDiscoveryOfferReceiver());
    }

    @Test
    public void expiringOfferNotifiedOncePerThreshold() throws Exception {
        writeSettings();
        long hour = 3600000L;
        offerEndsIn(5 * 24 * hour + hour, "+00:00");
        // 5 days and 1 hour left is reported as 5 whole days. The notification uses the offer name
        // as its tag and 1 as its id.
        assertEquals("Discovery: 5 days left", notifications.getNotification("Discovery", 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        app.getSystemService(NotificationManager.class).cancelAll();
        offerEndsIn(5 * 24 * hour + hour, "+00:00");
        // The same threshold comes again, so no new notification is posted.
        assertTrue(notifications.getAllNotifications().isEmpty());

        offerEndsIn(hour, "+00:00");
        // One hour left falls to 0 days, which is a new threshold, so it is notified even though
        // the same offer was notified before.
        assertEquals("Discovery: 0 days left", notifications.getNotification("Discovery", 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void offerEndDateReadInItsOffset() throws Exception {
        writeSettings();
        offerEndsIn((4 * 24 + 20) * 3600000L, "+05:00"); // read as UTC it would be 5 days 1 hour away
        // 4 days and 20 hours left counts as 4 whole days.
        assertEquals("Discovery: 4 days left", notifications.getNotification("Discovery", 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
