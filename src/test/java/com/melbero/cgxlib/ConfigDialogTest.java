/*
 * Tests the in-stream config menu and the download helper it relies on, under Robolectric. menu()
 * builds a CGXSession from a text config on a fresh activity and, when that config names a gamepad
 * manual, waits for the picture. It then opens the menu and idles the main looper so the menu's
 * views exist. The first two tests read the switch boxes' visibility and send a click or key to
 * see which broadcast, if any, leaves. The third drives DownloadManager and MemoryDownloader
 * against a local HttpServer.
 */
package com.melbero.cgxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import app.dialog.ConfigDialog;
import app.dialog.ConfigMenu;
import app.download.DownloadManager;
import app.download.MemoryDownloader;
import app.download.MemoryTarget;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The menu as the stream screen opens it on DISPLAY_CONFIG, on a session with this config. */
    private ConfigDialog menu(String config) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CGXSession session = new CGXSession(activity, Config.create(activity, Config.TypeConfig.Base, "host: 127.0.0.1\n" + config, null), null);
        // Spins for up to 10 s until the session holds the manual picture. When HaveGamepadManual
        // is false, the condition fails at once and nothing waits. Without this wait the menu
        // could open before the picture arrives, and manualView would have nothing to show.
        for (long end = System.currentTimeMillis() + 10000; session.HaveGamepadManual() && session.GamepadManual() == null && System.currentTimeMillis() < end; )
            Thread.yield();
        ConfigMenu menu = ConfigDialog.createConfigMenu(session.deviceType_);
        menu.setSession(session);
        menu.showDialog(activity.getFragmentManager(), "config");
        // Idling runs the posted fragment transaction, so the dialog and its boxes exist before
        // the tests read them.
        shadowOf(Looper.getMainLooper()).idle();
        return (ConfigDialog) menu;
    }

    /**
     * Counts every broadcast the application has sent so far; tests compare it before and after an
     * action.
     */
    private int broadcasts() {
        return shadowOf(app).getBroadcastIntents().size();
    }

    @Test
    public void menuShowsSwitchesAndManualAndQuitSendsExit() throws Exception {
        // The picture is 8 pixels wide, and the width check on manualView's drawable later proves
        // the shown image came from this served PNG.
        Bitmap picture = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (StandInServer server = StandInServer.start()) {
            server.put("/manual.png", png.toByteArray());
            // Each of the camera, micro and torlalia keys is expected to make its switch box
            // visible, and the manual URL points at the local server.
            ConfigDialog menu = menu("camera.width: 640\nmicro.volume-scale: 10\nmicro.volume-max: 2\ntorlalia-enable: on\n"
                + "sgx_extra_gamepad-manual-url: " + server.httpUrl() + "/manual.png\n");
            assertEquals(View.VISIBLE, menu.cameraBox.getVisibility());
            assertEquals(View.VISIBLE, menu.micBox.getVisibility());
            assertEquals(View.VISIBLE, menu.padBox.getVisibility());
            assertEquals(View.VISIBLE, menu.manualView.getVisibility());
            assertEquals(8, ((BitmapDrawable) menu.manualView.getDrawable()).getBitmap().getWidth());

            menu.quitButton.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Earlier broadcasts may come from the session, so only the last one, sent by the quit
            // click, is inspected.
            Intent update = sent.get(sent.size() - 1);
            assertEquals("actioncallbackcgxsession_key", update.getAction());
            assertEquals(CGXSession.CallbackAction.UPDATE_CONFIG, update.getSerializableExtra("Action"));
            assertTrue(update.getBooleanExtra("Exit", false));
            assertTrue(update.hasExtra("CameraStream") && update.hasExtra("MicroStream"));
        }
    }

    @Test
    public void menuWithoutExtrasHidesSwitchesAndBSendsNothing() {
        ConfigDialog menu = menu("");
        assertEquals(View.GONE, menu.cameraBox.getVisibility());
        assertEquals(View.GONE, menu.micBox.getVisibility());
        assertEquals(View.GONE, menu.padBox.getVisibility());
        int before = broadcasts();
        // onKey returns true on the B release, meaning the key is consumed, yet the broadcast
        // count stays the same.
        assertTrue(menu.onKey(menu.getDialog(), KeyEvent.KEYCODE_BUTTON_B, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, broadcasts());
    }

    @Test
    public void downloadSendsCredentialsTakesChunkedBodiesRunsTheCompletionAndFailsOnFileUrls() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // No Content-Length: the body, the Authorization header, comes chunked.
        http.createContext("/", e -> {
            e.sendResponseHeaders(200, 0);
            e.getResponseBody().write(String.valueOf(e.getRequestHeaders().getFirst("Authorization")).getBytes());
            e.close();
        });
        http.start();
        AtomicBoolean done = new AtomicBoolean();
        DownloadManager manager = new DownloadManager();
        // The completion runnable only sets done. The test joins the first download thread for up
        // to 5 s, then checks that the runnable ran.
        manager.startDownload("http://127.0.0.1:" + http.getAddress().getPort() + "/manual.png", -1, "user", "pw", false, null, () -> done.set(true));
        manager.threads.get(0).join(5000);
        http.stop(0);
        assertTrue(done.get());
        // The server echoes the Authorization header as the body, so the in-memory target must
        // hold the Basic header built from "user" and "pw".
        assertEquals("Basic dXNlcjpwdw==", ((MemoryTarget) manager.threads.get(0).downloader.target).getContent());
        // Downloading a file URL yields a result whose succeeded flag is false.
        assertFalse(new MemoryDownloader("file://" + app.getCacheDir(), -1, null, null, false).download(null, false).succeeded);
    }
}
