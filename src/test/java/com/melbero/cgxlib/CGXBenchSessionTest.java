/*
 * Robolectric tests of the benchmark session, which plays a recorded video file through a
 * MediaCodec decoder and reports through broadcasts. The tests write bench files into the cache
 * directory as records of a 4-byte little-endian length followed by the frame bytes. They start
 * the session with Connect and read the next broadcast with next, which advances device time until
 * one arrives. The results bundle is also stored and can be read back with Results for the same
 * file.
 */
package com.melbero.cgxlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class CGXBenchSessionTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver that session registers; next reads from the position it finds when
     * called.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Test
    public void connectStoresAndBroadcastsResults() throws Exception {
        // A pass-through AVC decoder of up to 4096x4096 that copies each input to its output.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        File file = new File(context.getCacheDir(), "bench_30Hz_h264");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 360 frames: the first carries the header shown below, and the rest are small frames
            // that differ by i.
            for (int i = 0; i < 360; i++) {
                byte[] frame = i == 0 ? new byte[] {0, 0, 0, 1, 0x67, 0x64, 0, 0x1e, (byte) 0xad, (byte) 0x84, 0x40, 0x74, 0xa, (byte) 0x88, 0x38, (byte) 0x99, 0x50, // SPS: High, scaling list, fields, cropped to 320x240
                        0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80, 0, 0, 0, 1, 0x65, (byte) 0x88}
                        : new byte[] {0, 0, 0, 1, 0x41, (byte) 0x9a, (byte) i};
                // A little-endian length prefix comes before each frame.
                out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(frame.length).array());
                out.write(frame);
            }
        }
        CGXBenchSession session = session(file.getPath());
        session.Connect(false);
        Bundle results = next().getBundleExtra("results");
        assertEquals(30, results.getInt("videoFPS"));
        assertEquals("cod1", results.getString("decoder"));
        assertEquals("320x240", results.getString("resolution"));
        assertEquals(CGXBenchSession.SessionResults.SUCCESS, CGXBenchSession.Status(results));
        // The stored results for this file must match the broadcast ones.
        assertEquals(results.toString(), CGXBenchSession.Results(context, file.getPath()).toString());

        // Connecting again for the same file must broadcast the same timestamp as the first run.
        session.Connect(false);
        assertEquals(results.getString("timestamp"), next().getBundleExtra("results").getString("timestamp"));
    }

    @Test
    public void codecErrorStillEndsTheBench() throws Exception {
        // The decoder asked for by this name fails on every input.
        ShadowMediaCodec.addDecoder("OMX.Nvidia.h264.decode.low.latency", new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> {
            throw new IllegalStateException("codec error");
        }));
        File file = new File(context.getCacheDir(), "bench_30Hz_h264");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Ten records, each a length prefix of 6 followed by a 6-byte frame.
            for (int i = 0; i < 10; i++)
                out.write(new byte[] {6, 0, 0, 0, 0, 0, 0, 1, 0x65, (byte) 0x88});
        }
        session(file.getPath()).Connect(false);
        // The bench still ends and broadcasts results that name the decoder.
        assertEquals("cod1", next().getBundleExtra("results").getString("decoder"));
    }

    @Test
    public void missingFileCannotStart() throws Exception {
        session(new File(context.getCacheDir(), "none_60Hz_hevc").getPath()).Connect(false);
        // The file does not exist, so the session broadcasts that it cannot start instead of
        // sending results.
        assertEquals(CGXBenchSession.IntentAction.SESSION_CAN_NOT_START, next().getSerializableExtra("Action"));
    }

    private CGXBenchSession session(String file) {
        // Each call registers another receiver, so two calls in one test would record every
        // broadcast twice.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, CGXBenchSession.IntentFilter);
        // A Base config whose only line sets the bench file.
        return new CGXBenchSession(context, Config.create(context, Config.TypeConfig.Base, "bench-video-file: " + file, null), true);
    }

    /** Time goes by on the device until the session broadcasts. */
    private Intent next() throws InterruptedException {
        int seen = broadcasts.size();
        // Allows up to 60 s of wall time, advancing the looper by 5 ms after each 1 ms sleep so
        // that both the decoding threads and timed main-thread work move forward.
        for (long end = System.currentTimeMillis() + 60000; broadcasts.size() == seen && System.currentTimeMillis() < end; ) {
            Thread.sleep(1);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        }
        // If nothing arrived, this get throws IndexOutOfBoundsException and fails the test.
        return broadcasts.get(seen);
    }
}
