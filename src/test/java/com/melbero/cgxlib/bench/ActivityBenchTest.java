/*
 * Tests the video bench, run from MainActivity.DoBench or BenchmarkManager.StartBenchs.
 * ActivityBench receives a JSON list of benches, each naming an index and a bin file on a local
 * server, and the manager's player decodes and paces those frames onto a surface. setUp registers
 * an AVC decoder that copies input to output and serves two identical 30-frame files. play()
 * supplies a surface and advances the main looper clock as frames are shown. Tests check the
 * results JSON, the result codes (0 when all ran, 2 on a missing file or back), resuming at a
 * saved bench, and the report returned to the launcher.
 */
package com.melbero.cgxlib.bench;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;

import ch.sunrise.cloudgaming.MainActivity;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.ShadowMainActivity;
import stubs.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ActivityBenchTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // The shadow decoder copies each input buffer to the output, so decoding adds no work.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        server = StandInServer.start();
        ByteArrayOutputStream index = new ByteArrayOutputStream(), bin = new ByteArrayOutputStream();
        // The index starts with three little-endian ints, then holds one int per frame giving its
        // byte length. The bin file holds the frames back to back.
        index.write(le(0, 64, 64));
        for (int i = 0; i < 30; i++) {
            // The first frame's bytes differ from the rest, and each later frame ends with i, so
            // no two later frames are alike.
            byte[] frame = i == 0 ? new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80, 0, 0, 0, 1, 0x65, (byte) 0x88}
                    : new byte[] {0, 0, 0, 1, 0x41, (byte) 0x9a, (byte) i};
            index.write(le(frame.length));
            bin.write(frame);
        }
        // b0 and b1 get the same bytes, so both benches play the same 30 frames.
        for (String name : new String[] {"b0", "b1"}) {
            server.put("/bench/" + name + ".index", index.toByteArray());
            server.put("/bench/" + name + ".bin", bin.toByteArray());
        }
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void doBenchRunsEveryBenchAndReportsToLauncher() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ShadowMainActivity.benchResults.clear();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // DoBench starts the bench activity for a result; that request intent is then used to
        // build it.
        main.DoBench(config("b0", "b1"));
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityBench bench = Robolectric.buildActivity(ActivityBench.class, request).setup().get();
        // the first player ends on its own, then the surface changes again before the bench ends
        play(bench, () -> bench.benchmarkManager.player != null && bench.benchmarkManager.player.getState() == Thread.State.TERMINATED);
        play(bench);
        // Result code 0 means every bench ran to its end.
        assertEquals(0, shadowOf(bench).getResultCode());
        // cancel returns false, so the animation task had already ended or been cancelled.
        assertFalse(bench.animationTask.cancel());
        JSONArray results = BenchmarkManager.BenchResults(bench);
        for (int i = 0; i < 2; i++) {
            assertTrue(results.getJSONObject(i).getInt("fps") > 0);
            // With the copying decoder, each bench reports a decoder latency of 1.
            assertEquals(1, results.getJSONObject(i).getInt("videodecoder-latency"));
        }
        // Passing the result back to MainActivity makes the shadow record one line per bench, as
        // in "64x64@30 h264 fps=".
        shadowOf(main).receiveResult(request, 0, null);
        assertEquals(2, ShadowMainActivity.benchResults.size());
        assertTrue(ShadowMainActivity.benchResults.get(1).startsWith("64x64@30 h264 fps="));
    }

    @Test
    public void missingBenchFileEndsWithError() throws Exception {
        // No "gone" files are served, so the bench ends with result code 2.
        assertEquals(2, shadowOf(play(Robolectric.buildActivity(ActivityBench.class, BenchmarkManager.StartBenchs(RuntimeEnvironment.getApplication(), config("gone"))).setup().get())).getResultCode());
    }

    @Test
    public void resumedRunStartsAtSavedBench() throws Exception {
        ActivityController<ActivityBench> controller = Robolectric.buildActivity(ActivityBench.class, BenchmarkManager.StartBenchs(RuntimeEnvironment.getApplication(), config("b0", "b1"))).setup();
        // Plays until the second bench's bin has been requested and a player is running, then
        // pauses and waits up to 60 s for the manager thread. After resume, each file is requested
        // only once, so the finished first bench is not rerun and the second bench's data is not
        // fetched again.
        ActivityBench bench = play(controller.get(), () -> server.requests().contains("GET /bench/b1.bin") && controller.get().benchmarkManager.player != null);
        controller.pause();
        bench.benchmarkManager.join(60000);
        play(controller.resume().get());
        assertEquals(0, shadowOf(bench).getResultCode());
        assertEquals(1, Collections.frequency(server.requests(), "GET /bench/b0.index"));
        assertEquals(1, Collections.frequency(server.requests(), "GET /bench/b1.bin"));
        assertTrue(BenchmarkManager.BenchResults(bench).getJSONObject(1).has("fps"));
    }

    @Test
    public void backDuringABenchAnswersNotAllRun() throws Exception {
        ActivityController<ActivityBench> controller = Robolectric.buildActivity(ActivityBench.class, BenchmarkManager.StartBenchs(RuntimeEnvironment.getApplication(), config("b0"))).setup();
        // Back is pressed right after setup, before any surface exists, and the result is 2 since
        // not every bench ran.
        controller.get().onBackPressed();
        controller.pause();
        controller.get().benchmarkManager.join(2000);
        assertEquals(2, shadowOf(controller.get()).getResultCode());
    }

    private String config(String... files) throws Exception {
        JSONArray benchs = new JSONArray();
        for (String file : files)
            benchs.put(new JSONObject().put("file", file).put("codec", "h264").put("freq", 30).put("width", 64).put("height", 64));
        return new JSONObject().put("baseURL", server.httpUrl() + "/bench").put("username", "bench").put("password", "secret").put("benchs", benchs).toString();
    }

    private static void surfaceChanged(ActivityBench bench) {
        // A real Surface on a SurfaceTexture is returned by the fake holder, so the player has
        // something to draw on.
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // The callbacks are copied first, so the loop is unaffected if a callback changes the
        // list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(bench.surfaceView).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceChanged(holder, 0, 640, 360);
    }

    private static ActivityBench play(ActivityBench b) throws Exception {
        // By default, playing stops once the activity is finishing and the manager thread has
        // ended.
        return play(b, () -> b.isFinishing() && !b.benchmarkManager.isAlive());
    }

    /** The device's part: a video surface, then time: 35 ms (the player paces at 33) each time a frame is shown. */
    private static ActivityBench play(ActivityBench bench, BooleanSupplier done) throws Exception {
        surfaceChanged(bench);
        // Runs at most 60000 rounds of 1 ms. The clock moves 35 ms only when frameCount changed
        // since the last round. For example, a count going from 3 to 4 advances 35 ms, and a count
        // staying at 4 idles without moving time.
        for (long n = 0, shown = 0; !done.getAsBoolean() && n++ < 60000; Thread.sleep(1)) {
            var player = bench.benchmarkManager.player;
            long frame = player == null ? shown : player.frameCount;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(frame == shown ? 0 : 35));
            shown = frame;
        }
        return bench;
    }

    private static byte[] le(int... values) {
        // Four bytes per value, in little-endian order as the index reader takes them.
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values)
            buffer.putInt(value);
        return buffer.array();
    }
}
