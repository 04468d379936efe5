/*
 * Checks the camera upstream: a capture session connects to a loopback TCP server, configures a
 * shadow H.264 encoder from its config and writes each encoded frame behind a 16-byte
 * little-endian header. cameraSession builds a config that points at the test's server, and each
 * connection test accepts the session's socket after startCapture. The shadow encoder copies its
 * input to its output, so bytes queued into its input buffer come out on the socket as the frame.
 * The other tests cover an encoder that throws when configured and a camera thread stopped before
 * a camera appears.
 */
package app.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.melbero.cgxlib.CGXSession;
import com.melbero.cgxlib.Config;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class StreamControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void streamsEncodedCameraFramesToTheServer() throws Exception {
        BlockingQueue<MediaFormat> configured = new ArrayBlockingQueue<>(1);
        // Input and output buffers of 64 bytes; process copies the input straight across, so the
        // encoded frame equals the bytes queued in.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) { out.put(in); }
            // Captures the format the session configures the encoder with; the queue holds one
            // format, which the test polls below.
            public void onConfigured(MediaFormat format, android.view.Surface s, android.media.MediaCrypto c, int flags) { configured.add(format); }
        }));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // Port 0 on loopback with a backlog of 1; try-with-resources closes the server even when
        // an assertion fails.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CGXSession session = cameraSession(server);
            session.startCapture();
            Socket client = server.accept();
            client.setSoTimeout(3000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] codec = new byte[4];
            in.readFully(codec);
            // The stream opens with a 4-byte codec tag, X264 for the avc setting.
            assertEquals("X264", new String(codec));

            // Waits up to 3 s for the encoder to be configured; width, height, bitrate and frame
            // rate must match the config lines.
            MediaFormat format = configured.poll(3, TimeUnit.SECONDS);
            assertEquals(640, format.getInteger(MediaFormat.KEY_WIDTH));
            assertEquals(480, format.getInteger(MediaFormat.KEY_HEIGHT));
            assertEquals(800000, format.getInteger(MediaFormat.KEY_BIT_RATE));
            assertEquals(25, format.getInteger(MediaFormat.KEY_FRAME_RATE));

            // The device's part: a camera frame reaches the encoder, which hands out a buffer.
            while (session.cameraStream_.encoderThread == null) Thread.sleep(10);
            // The encoder thread only appears after the connection, so the loop above waits for it
            // before its codec is taken.
            MediaCodec encoder = session.cameraStream_.encoderThread.codec;
            encoder.getInputBuffer(0).put(new byte[] {0, 0, 0, 1, 0x65, 7});
            // Queues 6 bytes at offset 0 with timestamp 0 and no flags; the copying codec passes
            // them to its output unchanged.
            encoder.queueInputBuffer(0, 0, 6, 0, 0);
            byte[] header = new byte[16];
            in.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            // The first int is the length of everything after it: 12 bytes for the next three ints
            // plus the 6-byte frame gives 18; then come 1 and the 640 × 480 size.
            assertArrayEquals(new int[] {6 + 12, 1, 640, 480}, new int[] {h.getInt(), h.getInt(), h.getInt(), h.getInt()});
            byte[] frame = new byte[6];
            in.readFully(frame);
            assertArrayEquals(new byte[] {0, 0, 0, 1, 0x65, 7}, frame);
            session.ExitSession(true);
        }
    }

    /**
     * The avc setting selects the video/avc encoder each test registers, and the port is the test
     * server's own.
     */
    private CGXSession cameraSession(ServerSocket server) {
        return new CGXSession(app, Config.create(app, Config.TypeConfig.Base,
                "camera.host: 127.0.0.1\ncamera.port: " + server.getLocalPort() + "\ncamera.video-encoder: avc\n"
                + "camera.video-width: 640\ncamera.video-height: 480\ncamera.encoder-bitrate: 800000\ncamera.fps: 25", null), null);
    }

    @Test
    public void encoderRejectingItsFormatStillLetsTheConnectionGoOn() throws Exception {
        // Configuring this codec throws, which the session has to survive with its connection
        // still accepted.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64, 64, new ShadowMediaCodec.CodecConfig.Codec() {
            public void process(ByteBuffer in, ByteBuffer out) { }
            public void onConfigured(MediaFormat format, android.view.Surface s, android.media.MediaCrypto c, int flags) { throw new IllegalArgumentException(); }
        }));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CGXSession session = cameraSession(server);
            session.startCapture();
            Socket client = server.accept();
            // Polls up to 300 × 10 ms = 3 s for the encoder thread to appear.
            for (int i = 0; i < 300 && session.cameraStream_.encoderThread == null; i++) Thread.sleep(10);
            // The thread exists but holds no codec after the failed configure.
            assertEquals(null, session.cameraStream_.encoderThread.codec);
            session.ExitSession(true);
            client.close();
        }
    }

    @Test
    public void stoppedCameraThreadNoLongerFollowsTheCameras() throws Exception {
        StreamController owner = new StreamController();
        owner.session = new CGXSession(app, Config.create(app, Config.TypeConfig.Base, "", null), null);
        // The thread starts in its constructor and sets its looper once running; the next line
        // waits for that before it is interrupted.
        CameraThread camera = new CameraThread(owner, null);
        while (camera.looper == null) Thread.sleep(10);
        camera.interrupt();
        // Waits up to 2 s for the interrupted thread to end before any camera is added.
        camera.join(2000);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // A front camera added only after the stop must not be picked up, so cameraId stays null.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", front);
        assertEquals(null, camera.cameraId);
    }
}
