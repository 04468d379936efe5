/*
 * Tests how a streaming session starts, from a cgx deeplink through MainActivity, the splash and
 * the logo screen to ActivityStream, with the config fetched from a local server. startClient
 * replays the activity hops the system would make, and stream() idles the main looper until the
 * logo screen starts the stream screen. Other tests cover text config serialization, the
 * SessionLauncher keep-alive after a failed update, starts from intent extras alone, the logo
 * animation thread and the service notification. setUp starts the server and finds a closed port;
 * tearDown interrupts the launcher threads so no session outlives its test.
 */
package com.melbero.cgxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;

import app.session.LocaleHelper;
import app.session.ObjectBinder;
import app.session.SessionLauncher;
import app.session.TextDocument;

import ch.sunrise.cloudgaming.MainActivity;

import com.melbero.cgxlib.utils.AnimateView;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private int closedPort;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        // The socket is closed right away, so closedPort is a port with no listener, and configs
        // point capture-port at it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Grants internet and foreground-service permissions and fixes ANDROID_ID, so code reading
        // them finds set values.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.FOREGROUND_SERVICE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    }

    @After
    public void tearDown() {
        server.close();
        // The launchers keep the session alive until they are interrupted.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof SessionLauncher) thread.interrupt();
    }

    /** The launcher's startClient, the splash and the logo as the system starts them; returns the logo. */
    private ActivityLogo startClient(String url) {
        // The 60 in this display mode is the refresh rate that later appears in the session
        // config.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("displaymode", "1920x1080@60")).setup().get();
        main.startClient(url);
        Intent deeplink = shadowOf(main).getNextStartedActivity();
        // The deeplink is resolved through the package manager and given an explicit class, so
        // Robolectric can build the splash from it.
        deeplink.setClassName(app, app.getPackageManager().resolveActivity(deeplink, 0).activityInfo.name);
        ActivitySplashscreen splash = Robolectric.buildActivity(ActivitySplashscreen.class, deeplink).setup().get();
        return Robolectric.buildActivity(ActivityLogo.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** Idles the main looper until the logo's START receiver has started the stream screen. */
    private ActivityStream stream(ActivityLogo logo) throws InterruptedException {
        Intent intent = null;
        // Polls every 20 ms for up to 10 s, because the START receiver fires only after work off
        // the main looper. If nothing starts in time, intent stays null and the next line fails.
        for (long end = System.currentTimeMillis() + 10000; intent == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(logo).getNextStartedActivity();
        }
        assertEquals(ActivityStream.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityStream.class, intent).setup().get();
    }

    @Test
    public void deeplinkReachesStreamWithJsonConfigRefreshRateAndLanguage() throws Exception {
        server.put("/s/sgx_files/json/u1.sgx", "{\"host\": \"127.0.0.1\", \"capture-port\": " + closedPort + "}");
        // The server URL is rewritten to the cgx scheme, with protocol=http for fetching. The
        // fragment u1 names the config file, language=french becomes locale "fr", and gpURL
        // becomes GamepadManualURL.
        ActivityLogo logo = startClient(server.httpUrl().replace("http", "cgx") + "/s?protocol=http&language=french&gpURL=" + server.httpUrl() + "/manual.png#u1");
        assertEquals("fr", app.getSharedPreferences(LocaleHelper.PREFERENCES, Context.MODE_PRIVATE).getString(LocaleHelper.KEY, null));
        assertEquals("fr", logo.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(ServiceCGX.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ActivityStream stream = stream(logo);
        assertEquals("json", stream.getIntent().getStringExtra("ConfigHolderType"));
        // capture-port comes from the JSON file and the 60 Hz refresh rate from the display mode
        // extra.
        assertEquals(closedPort, (int) stream.session.config_.GetInt(Config.BaseTypeInt.CapturePort));
        assertEquals(60f, stream.session.config_.GetFloat(Config.BaseTypeFloat.DisplayRefreshRate), 0f);
        assertEquals(server.httpUrl() + "/manual.png", stream.session.config_.GetString(Config.BaseTypeString.GamepadManualURL));
        // The manual picture reaches the stream screen inside a binder extra, and the session
        // holds that very object.
        assertSame(((ObjectBinder) stream.getIntent().getExtras().getBinder("gamepad-manual-picture")).getValue(), stream.session.gamepadManual_);
    }

    @Test
    public void textConfigServesWhenThereIsNoJsonFileWithStatsAndOpenGLSettings() throws Exception {
        // Only the text file is served, yet the request log later shows the JSON path was also
        // asked for.
        server.put("/s/sgx_files/u2.sgx", "host: 127.0.0.1\ncapture-port: " + closedPort + "\n");
        // The 50 in the display mode becomes the refresh rate, and the two flags become
        // DisplayStats and DisableOpenGLRender.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(server.httpUrl().replace("http", "cgx") + "/s?protocol=http#u2"), app, ActivityLogo.class)
            .putExtra("displaymode", "1280x720@50").putExtra("displayStatistiques", true).putExtra("disableOpenGL", true);
        ActivityStream stream = stream(Robolectric.buildActivity(ActivityLogo.class, intent).setup().get());
        // The text path sets no ConfigHolderType extra, unlike the JSON path's "json".
        assertNull(stream.getIntent().getStringExtra("ConfigHolderType"));
        Config config = stream.session.config_;
        assertEquals(closedPort, (int) config.GetInt(Config.BaseTypeInt.CapturePort));
        assertEquals(50f, config.GetFloat(Config.BaseTypeFloat.DisplayRefreshRate), 0f);
        assertTrue(config.GetBool(Config.BaseTypeBool.DisplayStats) && config.GetBool(Config.BaseTypeBool.DisableOpenGLRender));
        assertTrue(server.requests().contains("GET /s/sgx_files/json/u2.sgx"));
    }

    @Test
    public void textConfigLinesAreTrimmed() {
        // The leading space and the CR line endings are dropped. setValue with an empty section
        // replaces the existing key in place, and serialize writes LF-ended lines.
        TextDocument config = new TextDocument(" display-refresh-rate: 30\r\nhost: 127.0.0.1\r\n");
        config.setValue("", "display-refresh-rate", "50");
        assertEquals("display-refresh-rate: 50\nhost: 127.0.0.1\n", config.serialize());
    }

    @Test
    public void keepAliveGoesOnAfterAFailedUpdate() throws Exception {
        AtomicInteger updates = new AtomicInteger();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Empty configs; the first keep-alive update fails.
        http.createContext("/", e -> {
            // Only the first updatettl request gets 503, and -1 sends no body. Waiting for a
            // second update shows the keep-alive loop survived the failure.
            e.sendResponseHeaders(e.getRequestURI().getPath().contains("/updatettl/") && updates.getAndIncrement() == 0 ? 503 : 200, -1);
            e.close();
        });
        http.start();
        SessionLauncher launcher = new SessionLauncher(app, Uri.parse("cgx://127.0.0.1:" + http.getAddress().getPort() + "/s?protocol=http#u3"), null);
        launcher.start();
        // Waits up to 8 s in 50 ms steps for the second update.
        for (long end = System.currentTimeMillis() + 8000; updates.get() < 2 && System.currentTimeMillis() < end; Thread.sleep(50)) { }
        http.stop(0);
        assertEquals(2, updates.get());
    }

    @Test
    public void extrasAloneStartTheStreamAsConfigLines() throws Exception {
        // With no data URI, each extra becomes a "key: value" line in the Config string list
        // handed to the stream screen.
        Intent intent = new Intent(app, ActivityLogo.class).putExtra("host", "127.0.0.1").putExtra("capture-port", closedPort);
        ActivityStream stream = stream(Robolectric.buildActivity(ActivityLogo.class, intent).setup().get());
        assertTrue(stream.getIntent().getStringArrayListExtra("Config").contains("host: 127.0.0.1"));
        assertEquals(closedPort, (int) stream.session.config_.GetInt(Config.BaseTypeInt.CapturePort));
    }

    @Test
    public void logoAnimationEndsWhenDetachedOrRedefined() {
        AnimateView logo = Robolectric.buildActivity(ActivityLogo.class, new Intent(app, ActivityLogo.class).putExtra("host", "127.0.0.1").putExtra("capture-port", closedPort)).setup().get().logoView;
        // Removing the view from its parent ends its animation thread. Start then makes a new
        // thread, and setDefinition(0) ends that one too.
        Thread animation = logo.animationThread_;
        ((ViewGroup) logo.getParent()).removeView(logo);
        assertFalse(animation.isAlive());
        logo.Start();
        animation = logo.animationThread_;
        logo.setDefinition(0);
        assertFalse(animation.isAlive());
    }

    @Test
    public void serviceShowsTheSessionNotification() {
        // Creating the service puts it in the foreground with a notification whose title and text
        // come from string resources.
        ServiceCGX service = Robolectric.buildService(ServiceCGX.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.notification_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_text), notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
