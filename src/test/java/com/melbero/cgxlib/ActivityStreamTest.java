/*
 * Robolectric tests that start ActivityStream against a StandInServer on the loopback address and
 * drive a whole streaming session. They cover video frames and audio packets sent by the server,
 * the statistics panel and bit-rate graph, and input sent back as datagrams. They also cover the
 * codec paths through registered ShadowMediaCodec decoders and the activity's lifecycle and error
 * endings. stream builds the activity from configuration lines, and await lets both real threads
 * and the main looper progress until a condition holds. Datagrams left over from startup are
 * drained before a key or touch is checked.
 */
package com.melbero.cgxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import app.session.GraphView;
import app.session.PlotTask;

import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import app.dialog.MediaCodecDecoder;
import stubs.ShadowH26XDecoder;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityStreamTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test gets its own server, started before and closed after the test.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The logo's START extras: "key: value" lines. */
    private ActivityController<ActivityStream> stream(int port, String... more) {
        ArrayList<String> lines = new ArrayList<>();
        // The host is always loopback. The capture port varies so that a test can point at a
        // closed port, while input always goes to the server.
        lines.add("host: 127.0.0.1");
        lines.add("capture-port: " + port);
        lines.add("input-port: " + server.inputPort());
        // OpenGL rendering is turned off for every stream built here.
        lines.add("disable-opengl-render: true");
        for (String line : more)
            lines.add(line);
        Intent intent = new Intent().putExtra("Config", lines);
        // setup takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(ActivityStream.class, intent).setup();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 turns of 50 ms real sleep, about 5 s in all, so background threads have time
        // to work between looper idles.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // with a frame's time for the layout passes
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checked once more so that a timeout fails with a plain assertion.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void sessionDecodesTheServerFramesAndPlaysItsAudio() throws Exception {
        AtomicInteger played = new AtomicInteger();
        // Counts the bytes written to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        ActivityStream activity = stream(server.streamPort(), "audio-on: on", "display-stats: on").get();
        // A non-null inputs field is the readiness signal that most tests here wait on before they
        // send anything.
        await(() -> activity.inputs != null);
        for (int i = 0; i < 10; i++)
            server.sendPacket('V', new byte[]{0, 0, 0, 1, 0x65, (byte) i});
        // One 400-byte audio packet; the wait below expects at least those 400 bytes to be played.
        server.sendPacket('A', new byte[400]);
        CGXSession session = activity.session;
        await(() -> played.get() >= 400 && session.StatisticsToStringC().contains("10 decoded"));
        // Moving the clock on by 6 s lets the next frame produce decoder statistics, which the
        // following wait checks for.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        server.sendPacket('V', new byte[]{0, 0, 0, 1, 0x65, 10});
        await(() -> !session.decoderStats_.isEmpty());
        // Runs the posted UI work so that the stats view and the graph hold their text and
        // samples.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((android.widget.TextView) activity.findViewById(R.id.tvStats)).getText().toString().contains("Video Decoder"));
        assertFalse(activity.graphView.samples_.isEmpty());
        int before = played.get();
        // A player built directly writes its whole buffer, exactly 400 more bytes.
        new AudioPlayer(session.thisC_, session, 44100, 2).PlayBuffer(2, new byte[400]);
        assertEquals(before + 400, played.get());
    }

    @Test
    public void firstFrameReachesTheCodec() throws Exception {
        byte[] frame = {0, 0, 0, 1, 0x65, 0x38};
        // Set to true the first time an input buffer equals the frame; compareAndSet from false
        // means a later input cannot reset it.
        AtomicBoolean queued = new AtomicBoolean();
        // the decoder is first asked for by this name, which Robolectric grants
        ShadowMediaCodec.addDecoder("OMX.Nvidia.h264.decode.low.latency", new ShadowMediaCodec.CodecConfig(64, 64,
            (in, out) -> queued.compareAndSet(false, in.equals(ByteBuffer.wrap(frame)))));
        ActivityStream activity = stream(server.streamPort()).get();
        await(() -> activity.inputs != null);
        server.sendPacket('V', frame);
        await(queued::get);
    }

    /** The decoder asks first for this name, which Robolectric grants with this codec. */
    private static void codec(ShadowMediaCodec.CodecConfig.Codec codec) {
        ShadowMediaCodec.addDecoder("OMX.Nvidia.h264.decode.low.latency", new ShadowMediaCodec.CodecConfig(64, 64, codec));
    }

    @Test
    public void frameSizeTheCodecRefusesLeavesTheDecoderRunning() throws Exception {
        // CodecException has no public constructor, so reflection builds the one the codec throws.
        Constructor<MediaCodec.CodecException> error = MediaCodec.CodecException.class.getDeclaredConstructor(int.class, int.class, String.class);
        error.setAccessible(true);
        MediaCodec.CodecException refused = error.newInstance(0, 0, "size refused");
        // the first codec is 128x128; the frame comes at 1280x720
        codec(new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) { }
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                if (format.getInteger(MediaFormat.KEY_WIDTH) > 128) throw refused;
            }
        });
        ActivityStream activity = stream(server.streamPort()).get();
        await(() -> activity.inputs != null);
        H26XDecoder decoder = activity.session.videoDecoder_;
        server.sendPacket('V', new byte[]{0, 0, 0, 1, 0x65, 0});
        // The stub's handed-out count reaching 1 means the frame was taken from the decoder's
        // feed.
        await(() -> ShadowH26XDecoder.feed(decoder.thisC_).handedOut.get() == 1);
        // The thread must still be running after 500 ms: a refused size must not end the decoder.
        decoder.join(500);
        assertTrue(decoder.isAlive());
    }

    @Test
    public void codecThatCannotBeConfiguredFreesTheSurfaceLock() throws Exception {
        codec(new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) { }
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalArgumentException("format refused");
            }
        });
        ActivityStream activity = stream(server.streamPort()).get();
        await(() -> activity.inputs != null);
        H26XDecoder decoder = activity.session.videoDecoder_;
        // Waits up to 2 s for the decoder thread after the failed configure; join returns either
        // way.
        decoder.join(2000);
        // tryLock from the test thread fails while another thread holds the lock, so success shows
        // the decoder let it go.
        assertTrue(decoder.surfaceLock.tryLock());
    }

    @Test
    public void everyHevcFormatCarriesTheParameterSets() throws Exception {
        ActivityStream activity = stream(server.streamPort()).get();
        await(() -> activity.inputs != null);
        MediaCodecDecoder decoder = (MediaCodecDecoder) activity.session.videoDecoder_;
        H26XDecoder.H26XFrame frame = decoder.new H26XFrame();
        // Each set is wrapped with a length of 2, so the trailing 0 lies beyond its limit and must
        // not reach the format.
        frame.sps = ByteBuffer.wrap(new byte[]{0x42, 1, 0}, 0, 2);
        frame.pps = ByteBuffer.wrap(new byte[]{0x44, 1, 0}, 0, 2);
        frame.vps = ByteBuffer.wrap(new byte[]{0x40, 1, 0}, 0, 2);
        // a refused low-latency configure builds the format again
        decoder.createFormat(64, 64, frame, true);
        // csd-0 must hold the two bytes of the SPS, the PPS and the VPS, in that order, even
        // though a first format was already built from the same frame.
        assertEquals(ByteBuffer.wrap(new byte[]{0x42, 1, 0x44, 1, 0x40, 1}), decoder.createFormat(64, 64, frame, false).getByteBuffer("csd-0"));
    }

    @Test
    public void networkCutShowsTheMessageAndClosesWithTheUpstreamsAndService() throws Exception {
        // Grants the microphone permission for the upstream configured below.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A local listener on a free port receives the microphone upstream.
        try (ServerSocket micro = new ServerSocket(0)) {
            // The micro lines point the microphone upstream at that listener, with 8000 Hz mono
            // settings for both capture and player.
            ActivityController<ActivityStream> controller = stream(server.streamPort(), "micro.host: 127.0.0.1",
                "micro.port: " + micro.getLocalPort(), "micro.samples-per-sec: 8000", "micro.nb-channels: 1",
                "micro.capture-divisor: 100", "micro.player-samples-per-sec: 8000", "micro.player-nb-channels: 1",
                "micro.player-samples-per-pkt: 80");
            ActivityStream activity = controller.get();
            await(() -> activity.inputs != null);
            // Kept from before the cut, so that after destroy the test can check that this thread
            // has stopped.
            Thread mic = activity.session.audioThread_;
            // Blocks until the activity's microphone upstream connects.
            Socket upstream = micro.accept();
            // Closing the server cuts the stream connection.
            server.close();
            await(activity::isFinishing);
            assertEquals("The connection to the game was lost", ShadowToast.getTextOfLatestToast());
            // Runs the rest of the lifecycle, which must stop the microphone thread and
            // ServiceCGX.
            controller.pause().stop().destroy();
            assertFalse(mic.isAlive());
            assertEquals(ServiceCGX.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
            upstream.close();
        }
    }

    @Test
    public void padTapOnTheLetterboxedVideoPressesTheButtonDrawnThere() throws Exception {
        // A 400x300 video with a visible touch grid of 4 by 4 and the Y button placed by bt-y.
        ActivityStream activity = stream(server.streamPort(), "video-width: 400", "video-height: 300", "torlalia-enable: on",
            "torlalia.touchscreen.visible: on", "torlalia.touchscreen.virtual-grid: 4,4", "torlalia.touchscreen.bt-y: 1,1").get();
        await(() -> activity.inputs != null);
        server.sendPacket('V', new byte[]{0, 0, 0, 1, 0x65, 0});
        // The aspect moves away from 1.0 once the first frame is handled, which letterboxes the
        // video.
        await(() -> activity.session.videoAspect_ != 1.0f);
        // Gives the looper 100 ms for the layout to place the buttons over the letterboxed video.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Drains the datagrams already sent, so the next one read is the one the tap produces.
        while (server.nextDatagram(100) != null) { }
        View y = activity.findViewById(R.id.ivBtY);
        int[] at = new int[2];
        y.getLocationInWindow(at);
        // Touches the centre of the Y button in window coordinates.
        MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + y.getWidth() / 2, at[1] + y.getHeight() / 2, 0);
        tap.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        activity.dispatchTouchEvent(tap);
        // The tap must reach the server as one controller datagram.
        assertEquals("SendXinput 0 32768 0 0 0 0 0 0", server.nextDatagram(2000));
    }

    @Test
    public void graphPlotsTheSmoothedVideoRateAgainstTheBitRate() throws Exception {
        ActivityStream activity = stream(server.streamPort(), "display-stats: on", "bit-rate: 8000").get();
        // 4000 then 8000 bit/s: half height, then the mean of the two
        for (int i = 0; i < 3; i++)
            activity.session.UpdateGraph(new long[] {0, 500, 1500}[i], i, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // With a bit rate of 8000, the two values are 50% and 75% of the scale; the expected 50
        // and 25 are 100 minus those percentages.
        assertEquals(Arrays.asList(50, 25), activity.graphView.samples_);
    }

    @Test
    public void plotWithoutItsCanvasLeavesTheGraphUnlocked() {
        GraphView graph = new GraphView(app);
        // Running a PlotTask on a GraphView that has no canvas throws NullPointerException.
        assertThrows(NullPointerException.class, new PlotTask(graph)::run);
        // The graph's lock must be released even when plotting throws.
        assertFalse(((ReentrantLock) graph.lock_).isLocked());
    }

    @Test
    public void tvRemoteIsTheControllerOnTv() throws Exception {
        // Television mode is set before the activity starts.
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        ActivityStream activity = stream(server.streamPort()).get();
        await(() -> activity.inputs != null);
        // Registers device 5 with keyboard and D-pad sources, the same id the key event below
        // carries.
        shadowOf(activity.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder.newBuilder().setId(5)
            .setName("remote").setSources(InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD).build());
        while (server.nextDatagram(100) != null) { }
        // DPAD_CENTER from device 5 must reach the server as a controller datagram, not as a
        // keyboard one.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 0, 0, 5, 0, 0, InputDevice.SOURCE_DPAD));
        assertEquals("SendXinput 0 4096 0 0 0 0 0 0", server.nextDatagram(2000));
    }

    @Test
    public void refusedConnectionShowsTheErrorAndCloses() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ActivityStream activity = stream(closedPort).get();
        await(activity::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to connect"));
    }

    @Test
    public void pauseResumeAndExitFromTheMenu() throws Exception {
        ActivityController<ActivityStream> controller = stream(server.streamPort());
        ActivityStream activity = controller.get();
        await(() -> activity.inputs != null);
        CGXSession session = activity.session;
        // Reads whatever arrived during startup, with a 200 ms limit, so the next message read is
        // the one from the pause.
        server.received(200);
        controller.pause();
        // Pausing sends a message starting with P, and resuming sends one starting with R.
        assertEquals('P', server.received(2000)[0]);
        controller.resume();
        assertEquals('R', server.received(2000)[0]);
        // An UPDATE_CONFIG callback with Exit set must finish the activity.
        activity.sendBroadcast(new Intent("actioncallbackcgxsession_key")
            .putExtra("Action", CGXSession.CallbackAction.UPDATE_CONFIG).putExtra("Exit", true));
        await(activity::isFinishing);
        controller.pause().stop().destroy();
        // After destroy, the session has dropped its config and is no longer connected.
        assertNull(session.config_);
        assertFalse(session.connected_);
    }

    @Test
    public void backOpensTheMenuOrTapsEscape() throws Exception {
        ActivityStream activity = stream(server.streamPort()).get();
        await(() -> activity.inputs != null);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Without send-back-event, back opens the config fragment.
        await(() -> activity.getFragmentManager().findFragmentByTag("config") != null);

        // A second activity with send-back-event on forwards back to the game instead.
        ActivityStream tapping = stream(server.streamPort(), "send-back-event: on").get();
        await(() -> tapping.inputs != null);
        while (server.nextDatagram(100) != null) { }
        tapping.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back becomes a key-down datagram followed by a key-up datagram.
        assertEquals("SendKeyboard3 111 true 0", server.nextDatagram(2000));
        assertEquals("SendKeyboard3 111 false 0", server.nextDatagram(2000));
    }
}
