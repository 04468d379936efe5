/*
 * Runs the whole client start-up inside Robolectric with native graphics. It sets a fixed device
 * ID and permissions, registers a pass-through video decoder, starts a local session server and
 * publishes a session config on it. Each activity is then built from the intent its predecessor
 * started. Between steps the main looper is idled, and await polls for work done on background
 * threads. Each screen is drawn to a PNG and summarised by its visible texts and image count. The
 * stream screen is captured only after 30 video frames are decoded, and the menu only once its
 * dialog exists.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.sunrise.cloudgaming.MainActivity;

import com.melbero.cgxlib.ActivityLogo;
import com.melbero.cgxlib.ActivitySplashscreen;
import com.melbero.cgxlib.ActivityStream;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;

import stubs.server.StandInServer;

/**
 * Starts the app as the host would: Android starts each activity in turn and the launcher's Qt UI
 * calls startClient with a deeplink to the stand-in session server. Saves a PNG of each screen
 * under target/screens/ and prints one line per screen. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h450dp-land-mdpi")
public class StartExample {
    /**
     * Robolectric's application for the test; its content resolver and shadow receive the device
     * setup before any activity is built.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        // Set before any activity is built, so code that reads Settings.Secure.ANDROID_ID gets
        // this fixed value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        // Granted up front so that permission checks for the network and the foreground service
        // pass during the run.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.FOREGROUND_SERVICE);
        // the device's hardware decoder: passes frames through
        ShadowMediaCodec.addDecoder("OMX.Nvidia.h264.decode.low.latency",
            new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));

        // The server is closed when the block ends, even if an await or a capture throws; its
        // ports feed the config below.
        try (StandInServer server = StandInServer.start()) {
            // On-screen pad layout: each control value is a comma-separated cell pair within the
            // virtual-grid size.
            JSONObject pad = new JSONObject().put("visible", "on").put("virtual-grid", "9,16")
                .put("pad-d", "1,5").put("pad-l", "4,6").put("pad-r", "10,6").put("bt-a", "14,6").put("bt-b", "15,5")
                .put("bt-x", "13,5").put("bt-y", "14,4").put("bt-l", "1,1").put("bt-r", "14,1").put("bt-l-tr", "1,0").put("bt-r-tr", "14,0")
                .put("bt-select", "6,0").put("bt-start", "9,0").put("bt-esc", "0,0").put("bt-enter", "15,0");
            // Session config that points capture and input at the server's ports on loopback, with
            // audio, stats and the on-screen pad switched on.
            JSONObject config = new JSONObject().put("host", "127.0.0.1").put("capture-port", server.streamPort())
                .put("input-port", server.inputPort()).put("audio-on", "on").put("display-stats", "on")
                .put("torlalia-enable", "on").put("display-torlalia", "on")
                .put("torlalia", new JSONObject().put("touchscreen", pad));
            // The server serves the config as JSON at this path.
            server.put("/cgx/sgx_files/json/example.sgx", config.toString());

            // setup() runs create, start and resume, so the launcher screen is laid out before it
            // is captured.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("displaymode", "1920x1080@60")).setup().get();
            screen("launcher", main, "Qt launcher UI (not rebuilt)");
            main.startClient("cgx://127.0.0.1:" + server.httpUrl().replaceAll(".*:", "") + "/cgx?protocol=http&language=english#example");

            // getNextStartedActivity returns the intent the previous activity passed to
            // startActivity, so each screen is built exactly as its predecessor requested.
            ActivitySplashscreen splash = Robolectric.buildActivity(ActivitySplashscreen.class, shadowOf(main).getNextStartedActivity()).setup().get();
            screen("splash", splash, "");
            ActivityLogo logo = Robolectric.buildActivity(ActivityLogo.class, shadowOf(splash).getNextStartedActivity()).setup().get();
            screen("logo", logo, "");

            // A one-slot array lets the lambda store the intent it found, since a lambda can only
            // capture effectively final locals.
            Intent[] next = new Intent[1];
            // The logo screen starts the stream screen only after work on other threads, so the
            // intent is polled rather than read once.
            await(() -> (next[0] = shadowOf(logo).getNextStartedActivity()) != null);
            ActivityStream stream = Robolectric.buildActivity(ActivityStream.class, next[0]).setup().get();
            // inputs is set only when the connection succeeds (onAction's success case), so no
            // packet is sent before the session is connected.
            await(() -> stream.inputs != null);
            // Thirty small video packets, each differing in its last byte; the registered decoder
            // copies each input to its output unchanged.
            for (int i = 0; i < 30; i++)
                server.sendPacket('V', new byte[]{0, 0, 0, 1, 0x65, (byte) i});
            // One 4000-byte all-zero audio packet, so the audio path also receives data.
            server.sendPacket('A', new byte[4000]);
            // Waits until the session statistics report all 30 frames as decoded.
            await(() -> stream.session.StatisticsToStringC().contains("30 decoded"));
            // Advances the main looper clock by one second, so delayed posts such as the
            // one-second stats refresh run before the capture.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            screen("stream", stream, stream.session.StatisticsToStringC().replace('\n', ' '));

            // The menu appears through the DISPLAY_CONFIG action, which shows a dialog under the
            // tag "config" that the wait below looks up.
            stream.session.sendDisplayConfig();
            DialogFragment[] menu = new DialogFragment[1];
            // Both the fragment and its dialog must exist, because the fragment can be found
            // before its dialog has been created.
            await(() -> (menu[0] = (DialogFragment) stream.getFragmentManager().findFragmentByTag("config")) != null
                && menu[0].getDialog() != null);
            // The dialog has its own window, so its decor view is drawn rather than the
            // activity's.
            screen("menu", menu[0].getDialog().getWindow().getDecorView(), "");
            // Ends the stream screen while the server is still open; the try block closes the
            // server afterwards.
            stream.finish();
        }
    }

    /**
     * Polls up to 200 times with 50 ms sleeps, about 10 seconds, and idles the main looper each
     * round so posted work runs. When time runs out it returns without error.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Captures the activity's whole window, decor included, not just its content view.
     */
    private void screen(String name, Activity activity, String note) throws Exception {
        screen(name, activity.getWindow().getDecorView(), note);
    }

    // Draws the view tree into target/screens/<name>.png and prints what it shows
    private void screen(String name, View root, String note) throws Exception {
        // Idles first, so pending layout and posted work are done before drawing.
        shadowOf(Looper.getMainLooper()).idle();
        // A view not yet laid out still gets a 1x1 bitmap, because createBitmap rejects a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // mkdirs returns false when the directory already exists; the result is not needed.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder texts = new StringBuilder();
        // One-element array used as a counter that the recursive describe can increment.
        int[] images = new int[1];
        describe(root, texts, images);
        System.out.println("screen " + name + " (" + root.getWidth() + "x" + root.getHeight() + "): texts ["
            + texts.toString().trim() + "] images shown " + images[0] + (note.isEmpty() ? "" : "; " + note));
    }

    /**
     * Walks the tree depth-first and skips a view that is not VISIBLE together with its whole
     * subtree. Each non-empty TextView, buttons included as subclasses, adds its text with
     * newlines flattened. Each ImageView counts once.
     */
    private static void describe(View view, StringBuilder texts, int[] images) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append(((TextView) view).getText().toString().replace('\n', ' ')).append(" | ");
        if (view instanceof ImageView)
            images[0]++;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                describe(((ViewGroup) view).getChildAt(i), texts, images);
    }
}
