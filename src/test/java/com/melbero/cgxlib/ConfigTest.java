/*
 * Tests Config.create on text documents of "key: value" lines and on JSON documents, and the typed
 * getters for base keys and extra sections. A section is reached through getExtra, and a named
 * sub-section such as "normal" through its second argument. The tests also cover defaults for
 * absent keys, the mapping of decoder names in SetString, null on unparsable JSON, and the video
 * codec being set by a debug content provider.
 */
package com.melbero.cgxlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsTypedValuesOfATextDocument() {
        // A dotted key such as camera.port fills the Camera extra, and torlalia.normal.* fills the
        // "normal" sub-config of TorlaLia.
        Config config = Config.create(context, Config.TypeConfig.Base, "host: 127.0.0.1\ncapture-port: 5000\n"
                + "audio-on: on\ndisplay-refresh-rate: 59.5\ncamera.port: 7000\n"
                + "torlalia.normal.pad-d: 10,20\ntorlalia.normal.bt-enter-scale: 1.5", null);
        assertEquals("127.0.0.1", config.GetString(Config.BaseTypeString.Host));
        assertEquals(5000, (int) config.GetInt(Config.BaseTypeInt.CapturePort));
        assertTrue(config.GetBool(Config.BaseTypeBool.AudioOn));
        assertEquals(59.5f, config.GetFloat(Config.BaseTypeFloat.DisplayRefreshRate), 0f);
        // No decoder key is given, so the default "x264" is returned; StorePath defaults to the
        // cache directory plus a slash.
        assertEquals("x264", config.GetString(Config.BaseTypeString.VideoDecoder));
        assertEquals(context.getCacheDir() + "/", config.GetString(Config.BaseTypeString.StorePath));
        // Setting "h265" reads back as "hevc", so the setter maps the name rather than storing the
        // raw text.
        config.SetString(Config.BaseTypeString.VideoDecoder, "h265");
        assertEquals("hevc", config.GetString(Config.BaseTypeString.VideoDecoder));
        assertEquals(7000, (int) config.getExtra(Config.BaseTypeExtra.Camera).GetInt(Config.CameraTypeInt.Port));
        Config pad = config.getExtra(Config.BaseTypeExtra.TorlaLia, "normal");
        assertArrayEquals(new Integer[] {10, 20}, pad.GetIntArray(Config.TorlaLiaTypeIntArray.PadD));
        assertEquals(1.5f, pad.GetFloat(Config.TorlaLiaTypeFloat.BtEnterScale), 0f);
        // Absent: null, but 0 where callers unbox without a check.
        assertNull(config.GetInt(Config.BaseTypeInt.BitRate));
        assertEquals(0, (int) config.GetInt(Config.BaseTypeInt.ServerCaptureRate));
        // No micro.* key appears, so no Micro extra exists at all.
        assertNull(config.getExtra(Config.BaseTypeExtra.Micro));
    }

    @Test
    public void readsTypedValuesOfAJsonDocument() {
        Config config = Config.create(context, Config.TypeConfig.Base, "{\"input-port\": 5001, \"force-video-tcp\": \"off\","
                + " \"micro\": {\"samples-per-sec\": 48000},"
                + " \"torlalia\": {\"touchscreen\": {\"virtual-grid\": [9, 16], \"visible\": true}}}", "json");
        assertEquals(5001, (int) config.GetInt(Config.BaseTypeInt.InputPort));
        // The JSON string "off" still reads as boolean false, not as a parse error.
        assertEquals(false, config.GetBool(Config.BaseTypeBool.ForceVideoUseTCP));
        assertEquals(48000, (int) config.getExtra(Config.BaseTypeExtra.Micro).GetInt(Config.MicroTypeInt.SamplesPerSec));
        Config pad = config.getExtra(Config.BaseTypeExtra.TorlaLia, "touchscreen");
        assertArrayEquals(new Integer[] {9, 16}, pad.GetIntArray(Config.TorlaLiaTypeIntArray.VirtualGrid));
        assertTrue(pad.GetBool(Config.TorlaLiaTypeBool.Visible));
    }

    @Test
    public void unparsableJsonGivesNull() {
        // Truncated JSON makes create return null rather than a partly filled Config.
        assertNull(Config.create(context, Config.TypeConfig.Base, "{\"host\": ", "json"));
    }

    /**
     * The cursor rows are loaded before the config is built, so each call sees the rows given to
     * it; the empty document leaves the decoder to default or provider.
     */
    private String codec(RoboCursor debug, Object[][] rows) {
        debug.setResults(rows);
        return Config.create(context, Config.TypeConfig.Base, "", null).GetString(Config.BaseTypeString.VideoDecoder);
    }

    @Test
    public void debugProviderSetsTheCodecAndAnEmptyOneOrNullValuesChangeNothing() {
        RoboCursor debug = new RoboCursor();
        debug.setColumnNames(Arrays.asList("enable", "videoStreamType", "videoTransport", "statistic", "remoteToolsServer", "remoteToolsServerPort", "remoteToolsTag"));
        // Content resolver queries on the debug provider's settings URI return this cursor's rows.
        shadowOf(context.getContentResolver()).setCursor(Uri.parse("content://com.melbero.cgxdebug.provider/settings"), debug);
        // An enabled row with h265 yields hevc; a row of nulls and an empty cursor both leave the
        // default x264.
        assertEquals("hevc", codec(debug, new Object[][] {{"true", "h265", "default", "false", "", "", ""}}));
        assertEquals("x264", codec(debug, new Object[][] {{"true", null, null, null, null, null, null}}));
        assertEquals("x264", codec(debug, new Object[0][]));
    }
}
