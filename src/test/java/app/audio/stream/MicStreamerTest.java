/*
 * Runs a capture session against a loopback TCP server to check the microphone upstream and the
 * return-audio path. start fakes the microphone and speaker with Robolectric shadows, builds the
 * session from an inline config, starts capture and accepts the session's connection; packet then
 * reads one length-prefixed message from that connection. start must run first in each test,
 * because packet and tearDown use the stream, session and server it sets. tearDown ends the
 * session and removes the static shadow hooks before the next test.
 */
package app.audio.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Bundle;

import com.melbero.cgxlib.ActivityStream;
import com.melbero.cgxlib.CGXSession;
import com.melbero.cgxlib.Config;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class MicStreamerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<byte[]> played = new ArrayBlockingQueue<>(100);
    /**
     * The same instance is added in start and removed in tearDown, since the listener list is
     * static shadow state that would otherwise carry into later tests.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> played.add(data);
    private ServerSocket server;
    private CGXSession session;
    private DataInputStream in;

    /** The microphone gives 10 ms blocks of samples of 1000; a session with the micro extra starts. */
    private Socket start(String encoder) throws Exception {
        // Each read fills the whole request with the sample 1000 in native byte order and sleeps
        // 10 ms, so blocks arrive at roughly real capture pace rather than in a tight loop.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                for (int i = 0; i < size; i += 2) buffer.order(ByteOrder.nativeOrder()).putShort(i, (short) 1000);
                try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(player);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // 8000 samples per second divided by 100 gives 80 samples per block, which is 160 bytes;
        // the 1.5 default volume turns each 1000 into 1500.
        session = new CGXSession(app, Config.create(app, Config.TypeConfig.Base, "micro.host: 127.0.0.1\nmicro.port: "
                + server.getLocalPort() + "\nmicro.encoder: " + encoder + "\nmicro.samples-per-sec: 8000\nmicro.nb-channels: 1\n"
                + "micro.capture-divisor: 100\nmicro.volume-default: 1.5\nmicro.player-samples-per-sec: 8000\n"
                + "micro.player-nb-channels: 1\nmicro.player-samples-per-pkt: 80", null), null);
        // The session opens the connection itself once capture starts, so accept can only follow
        // this call.
        session.startCapture();
        Socket client = server.accept();
        client.setSoTimeout(2000);
        in = new DataInputStream(client.getInputStream());
        return client;
    }

    /** The next packet the server receives: [4-byte LE length][payload]. */
    private ByteBuffer packet() throws Exception {
        byte[] length = new byte[4];
        in.readFully(length);
        // The length prefix is little-endian on every platform, while the payload is read back in
        // native order, the order the fake microphone wrote its samples in.
        byte[] payload = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
        in.readFully(payload);
        return ByteBuffer.wrap(payload).order(ByteOrder.nativeOrder());
    }

    @After
    public void tearDown() throws Exception {
        session.ExitSession(true);
        ShadowAudioTrack.removeAudioDataListener(player);
        ShadowAudioRecord.clearSource();
        server.close();
    }

    @Test
    public void sendsMicrophoneAtGainAndPlaysReturnAudio() throws Exception {
        Socket client = start("opus");
        ByteBuffer audio = packet();
        // 80 samples of 2 bytes each; offsets 0 and 158 are the first and last sample.
        assertEquals(160, audio.limit());
        assertEquals(1500, audio.getShort(0));
        assertEquals(1500, audio.getShort(158));

        // The menu's switch, as the stream screen applies it: off stops the upstream, on starts it again.
        ActivityStream screen = Robolectric.buildActivity(ActivityStream.class).get();
        // The activity is built but not created, so its session is set by hand.
        screen.session = session;
        Bundle menu = new Bundle();
        menu.putBoolean("MicroStream", false);
        screen.updateConfig(menu);
        // Lets packets already in flight arrive, then drops them so only audio sent after the
        // switch can be read below.
        Thread.sleep(100);
        in.skip(in.available());
        // Several 10 ms blocks fit into 300 ms, so reaching the AssertionError means the upstream
        // kept running.
        client.setSoTimeout(300);
        try {
            packet();
            throw new AssertionError("sent while off");
        } catch (SocketTimeoutException expected) {
        }
        menu.putBoolean("MicroStream", true);
        menu.putFloat("MicrophoneVolume", 0.5f);
        // Turning the stream back on also applies the new volume: 1000 × 0.5 = 500.
        screen.updateConfig(menu);
        client.setSoTimeout(2000);
        assertEquals(500, packet().getShort(0));

        OutputStream out = client.getOutputStream();
        // Return audio uses the same framing: a little-endian length of 4, then four bytes that
        // must reach the speaker unchanged.
        out.write(new byte[] {4, 0, 0, 0, 1, 2, 3, 4});
        assertArrayEquals(new byte[] {1, 2, 3, 4}, played.poll(2, TimeUnit.SECONDS));
    }

    @Test
    public void g729SendsTenByteFrames() throws Exception {
        start("g729");
        // With g729 each packet is a 10-byte frame rather than 160 bytes of samples.
        assertEquals(10, packet().limit());
    }
}
