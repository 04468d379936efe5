/*
 * Wraps a native configuration object behind a Java handle and builds it from a text or JSON
 * document. create parses the input and, for the Base type, adjusts settings from device features,
 * a bench results provider and a debug settings provider. It then adds a cache store path and
 * hands the serialized document to one of two native constructors. Typed getters and setters take
 * marker-interface enum keys, and getExtra fetches nested Config objects and caches them per
 * instance. The native library is loaded when the class initializes, before any native call can
 * run.
 */
package com.melbero.cgxlib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import app.session.Document;
import app.session.GlUtils;
import app.session.JsonDocument;
import app.session.TextDocument;

import com.melbero.logs.LogsManager;

import java.util.HashMap;

import org.json.JSONException;

public class Config {

    /**
     * Native handle for this configuration; the constructors set it, and 0 means no native object
     * is attached.
     */
    public long thisC_ = 0;
    /**
     * Caches sub-configurations returned by getExtra, keyed by the key's Value() alone or by
     * Value(), "-" and a subkey.
     */
    public HashMap<String, Config> extraCache = null;

    /**
     * Chooses which kind of configuration create builds; only Base gets the device and provider
     * adjustments, and the value is passed as is to the native constructors.
     */
    public enum TypeConfig {
        Base,
        TorlaLia,
        Camera,
        Micro,
        Sensors
    }

    /**
     * These marker interfaces have no members; they group the enums below so that each typed
     * getter or setter accepts any enum of the matching value kind.
     */
    public interface BoolType { }
    public interface IntType { }
    public interface StringType { }
    public interface FloatType { }
    public interface IntArrayType { }

    /**
     * Unlike the other markers, ExtraType requires Value(), which getExtra uses to build its cache
     * keys.
     */
    public interface ExtraType {
        public int Value();
    }

    public static native long CreateConfigC(TypeConfig type, String configString);
    public static native long JSONCreateConfigC(TypeConfig type, String configString);

    /**
     * Each key enum's Value() is its ordinal, so the number depends on declaration order:
     * inserting or reordering constants shifts Value() for every later constant.
     */
    public enum CameraTypeInt implements  IntType {
        Port,
        VideoWidth,
        VideoHeight,
        EncoderBitrate,
        FPS,
        NetworkSendBuffer,
        Latency;

        public int Value() { return ordinal(); }
    }
    public enum CameraTypeString implements StringType {
        Host,
        VideoEncoder,
        CameraID;

        public int Value() { return ordinal(); }
    }

    public enum MicroTypeInt implements IntType {
        Port, SamplesPerSec, NbChannels, EncoderBitrate, CaptureDivisor, NbSockets, NetworkSendBuffer, VolumeScale,
        PlayerSamplesPerSec, PlayerNbChannels, PlayerSamplesPerPkt;

        public int Value() { return ordinal(); }
    }
    public enum MicroTypeFloat implements FloatType {
        VolumeDefault, VolumeMin, VolumeMax;

        public int Value() { return ordinal(); }
    }
    public enum MicroTypeString implements StringType {
        Host, Encoder;

        public int Value() { return ordinal(); }
    }

    public enum TorlaLiaTypeBool implements BoolType {
        Visible;

        public int Value() { return ordinal(); }
    }
    public enum TorlaLiaTypeFloat implements FloatType {
        PadDScale, PadLScale, PadRScale, BtAScale, BtBScale, BtXScale, BtYScale, BtLScale, BtRScale, BtLTrScale, BtRTrScale,
        BtSelectScale, BtStartScale, BtEnterScale, BtEscScale, BtL3Scale, BtR3Scale;

        public int Value() { return ordinal(); }
    }
    public enum TorlaLiaTypeIntArray implements IntArrayType {
        VirtualGrid,
        PadD, PadL, PadR, BtA, BtB, BtX, BtY, BtL, BtR, BtLTr, BtRTr, BtSelect, BtStart, BtEnter, BtEsc, BtL3, BtR3;

        public int Value() { return ordinal(); }
    }

    public enum SensorsTypeBool implements BoolType {
        GPSForceFlags;

        public int Value() { return ordinal(); }
    }
    public enum SensorsTypeInt implements IntType {
        Accelerometer, MagneticField, Orientation, LinearAcceleration, Gravity, Gyroscope, GameRotationVector,
        GeomagneticRotationVector, RotationVector, Proximity, Light, GPS;

        public int Value() { return ordinal(); }
    }

    public enum BaseTypeBool implements BoolType {
        VideoUseTCP, ForceVideoUseTCP, NetworkGameMode, NetworkIsWifi, FullScreen, MouseLocal,
        MouseAbsoluteMode, AudioOn, AskingCreds, DisableWarnings, ExitButtonVisible, RestoreServerResolution,
        AudioUseUDP, RemoteMousePointer, DisplayTorlalia, TorlaLiaEnabled, ExtendInfoInConfig, DisplayStats,
        DisplayDecodersStats, RecordStats, OrientationLandscape, OrientationPortrait, DisableOpenGLRender,
        NullSurfaceDisableDecode, NoTouchFeature, SkipVideoFramesAtBegin, SendBackEvent;

        public int Value() { return ordinal(); }
    }
    public enum BaseTypeInt implements IntType {
        CapturePort, InputPort, AudioPort, BitRate, CaptureRate, ConfigPort, VideoWidth, VideoHeight,
        UDPDiagPort, QueryFlags, ServerCaptureRate, MinGamepad, MaxGamepad,
        PipelineNetworkDecoderSize, PipelineDecoderDisplaySize, PipelineAudioSize,
        RecordStatsMaxSize, RecordStatsNbSessions, RecordStatsServerPort,
        RecordLogsServerPort, RecordLogsLevel;

        public int Value() { return ordinal(); }
    }
    public enum BaseTypeFloat implements FloatType {
        DisplayRefreshRate;

        public int Value() { return ordinal(); }
    }
    public enum BaseTypeString implements StringType {
        Host, User, Password, Domain, PadConfig, VideoDecoder, Device, StorePath, TorlaLiaConfiguration,
        Language, RecordStatsPath, RecordStatsServer, RecordLogsServer, RecordLogsTag, BenchVideoFile,
        GamepadManualURL;

        public int Value() { return ordinal(); }
    }
    public enum BaseTypeExtra implements ExtraType {
        AskCreds, TorlaLia, Camera, Micro, Sensors;

        @Override
        public int Value() { return ordinal(); }
    }

    /**
     * These five enums declare no constants, so no non-null key of these types exists.
     */
    public enum TypeBool implements BoolType {
        ;

        public int Value() { return ordinal(); }
    }
    public enum TypeInt implements IntType {
        ;

        public int Value() { return ordinal(); }
    }
    public enum TypeString implements StringType {
        ;

        public int Value() { return ordinal(); }
    }
    public enum TypeFloat implements FloatType {
        ;

        public int Value() { return ordinal(); }
    }
    public enum TypeExtra implements ExtraType {
        ;

        @Override
        public int Value() { return ordinal(); }
    }

    /**
     * The typed accessors are native and take the marker-interface keys above; only int, bool and
     * string have setters.
     */
    public native String     GetString(StringType key);
    public native Integer    GetInt(IntType key);
    public native Boolean    GetBool(BoolType key);
    public native Float      GetFloat(FloatType key);
    public native Integer[]    GetIntArray(IntArrayType key);
    /**
     * getExtra wraps this native lookup with per-instance caching.
     */
    public final  native Config GetExtraC(ExtraType key, String subKey);
    public native void       SetInt(IntType key, int value);
    public native void       SetBool(BoolType key, boolean value);
    public native void       SetString(StringType key, String value);

    /**
     * Creates a Config with no native object and an empty extra cache.
     */
    public Config() {
        thisC_ = 0;
        extraCache = new HashMap<String, Config>();
    }

    /**
     * Returns null when the format is neither null nor "json", when JSON parsing throws, or when
     * the native constructor returns 0; a null format means plain text. The context supplies the
     * package manager, two content providers and the cache directory.
     */
    public static Config create(final Context context, TypeConfig type, String configString, String configStringFormat) {
        Document document = null;
        if (configStringFormat != null) {
            if (configStringFormat.compareTo("json") == 0) {
                try {
                    document = new JsonDocument(configString);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        } else {
            document = new TextDocument(configString);
        }
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the brand: model "Acme X1" with manufacturer "acme" uses the model
        // alone, while model "X1" gives the manufacturer, a space and "X1"; both forms go through
        // GlUtils.capitalize. The result is later compared against one specific device name.
        String deviceName = "";
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            deviceName = GlUtils.capitalize(model);
        } else {
            deviceName = GlUtils.capitalize(manufacturer) + " " + model;
        }
        if (type == TypeConfig.Base) {
            // Every exception here is caught, so a missing or unreadable bench provider never
            // stops config creation. On an empty cursor getInt throws and ends up in the catch.
            // The cursor is closed on every path.
            try (Cursor cursorBench = context.getContentResolver().query(Uri.parse("content://com.melbero.cgxbench.provider/results"), null, null, null, null)) {
                if (cursorBench != null) {
                    String codecToRequire = "";
                    // Walks rows until the first one whose Result is 0, logs its codec, size and
                    // frequency, and stops; if no row matches, the loop ends when moveToNext
                    // returns false.
                    cursorBench.moveToFirst();
                    while (true) {
                        Integer isDone = cursorBench.getInt(cursorBench.getColumnIndex("Result"));
                        if (isDone == 0) {
                            codecToRequire = cursorBench.getString(cursorBench.getColumnIndex("Codec"));
                            Integer width = cursorBench.getInt(cursorBench.getColumnIndex("Width"));
                            Integer height = cursorBench.getInt(cursorBench.getColumnIndex("Height"));
                            Integer freq = cursorBench.getInt(cursorBench.getColumnIndex("Freq"));
                            LogsManager.LogDebug("Bench result require: " + codecToRequire + " " + width + "x" + height +"@"+freq);
                            break;
                        } else if (!cursorBench.moveToNext()) {
                            break;
                        }
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        // Touch counts as present if any of the four touchscreen features is declared; without it
        // the overlay settings are turned off and no-touch-feature is turned on.
        if (type == TypeConfig.Base) {
            PackageManager pm = context.getPackageManager();
            Boolean hasTouchScreen = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) || pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) ||
                    pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT) || pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND);
            if (!hasTouchScreen) {
                document.setValue("", "display-torlalia", "off");
                document.setValue("", "torlalia-enable", "off");
                document.setValue("", "no-touch-feature", "on");
            }
            // Leanback devices get no-touch-feature on even when a touchscreen feature is
            // reported.
            if (pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY)) {
                document.setValue("", "no-touch-feature", "on");
            }
            // x264 unless the device fix or a debug override below sets another codec.
            document.setValue("", "video-codec", "x264");
            // One named device gets "h264" in place of the default; the debug overrides below can
            // still replace it.
            if (deviceName.compareTo("Arcadyan BouygtelTV") == 0) {
                document.setValue("", "video-codec", "h264");
            }

            // Read only when the debug provider answers with a cursor; the overrides come from its
            // first row.
            Cursor c = context.getContentResolver().query(Uri.parse("content://com.melbero.cgxdebug.provider/settings"), null, null, null, null);
            if (c != null) {
                // parseBoolean is true only for "true" in any case. Any other value, null, or an
                // empty cursor turns the overrides off.
                Boolean enabled = c.moveToFirst() && Boolean.parseBoolean(c.getString(c.getColumnIndex("enable")));
                if (enabled) {

                    String videoStreamType = c.getString(c.getColumnIndex("videoStreamType"));
                    // "default" or null keeps the document's codec. "h264" and "H265" in any case
                    // become "x264" and "hevc". Any other value is written as given.
                    if (videoStreamType != null && videoStreamType.compareTo("default") != 0) {
                        if (videoStreamType.toUpperCase().compareTo("H264") == 0) {
                            videoStreamType = "x264";
                        } else if (videoStreamType.toUpperCase().compareTo("H265") == 0) {
                            videoStreamType = "hevc";
                        }
                        document.setValue("", "video-codec", videoStreamType);
                    }
                    String videoTransport = c.getString(c.getColumnIndex("videoTransport"));
                    // The comparison is case-sensitive: "TCP" gives "true", while "tcp" or "UDP"
                    // gives "false"; "default" or null leaves the setting alone.
                    if (videoTransport != null && videoTransport.compareTo("default") != 0) {
                        document.setValue("", "force-video-tcp", videoTransport.compareTo("TCP") == 0 ? "true" : "false");
                    }
                    // Written whenever overrides are on, so a missing or non-"true" value sets
                    // both keys to "false" rather than keeping the document's values.
                    Boolean videoStatistic = Boolean.parseBoolean(c.getString(c.getColumnIndex("statistic")));
                    document.setValue("", "display-stats", videoStatistic ? "true" : "false");
                    document.setValue("", "extended-info-in-config", videoStatistic ? "true" : "false");

                    String videoRemoteToolsServer = c.getString(c.getColumnIndex("remoteToolsServer"));
                    String videoRemoteToolsServerPort = c.getString(c.getColumnIndex("remoteToolsServerPort"));
                    // Both server and port are needed, null counting as empty. The same pair feeds
                    // both stats and logs, with the log level forced to 0.
                    if (!TextUtils.isEmpty(videoRemoteToolsServer) && !TextUtils.isEmpty(videoRemoteToolsServerPort)) {
                        document.setValue("", "record-stats-server", videoRemoteToolsServer);
                        document.setValue("", "record-stats-serverport", videoRemoteToolsServerPort);
                        document.setValue("", "record-logs-server", videoRemoteToolsServer);
                        document.setValue("", "record-logs-serverport", videoRemoteToolsServerPort);
                        document.setValue("", "record-logs-level", "0");
                        document.setValue("", "record-stats", "true");
                    }

                    // The tag is written when the server is non-empty, independently of the port
                    // check above.
                    String videoTag = c.getString(c.getColumnIndex("remoteToolsTag"));
                    if (!TextUtils.isEmpty(videoRemoteToolsServer)) {
                        document.setValue("", "record-tag", videoTag);
                    }
                }
                c.close();
            }
        }
        // The cache path, with a trailing slash, is set for every config type after all overrides.
        String storePath = context.getCacheDir().getAbsolutePath() + "/";
        document.setValue("", "sgx_extra_store-path", storePath);
        long newConfigC = 0;
        // Exact class comparison: only a JsonDocument itself goes to the JSON native constructor;
        // a TextDocument or any other class goes to CreateConfigC.
        if (document.getClass() == JsonDocument.class) {
            String serializedDoc = document.serialize();
            newConfigC = JSONCreateConfigC(type, serializedDoc);
        } else {
            String serializedDoc = document.serialize();
            newConfigC = CreateConfigC(type, serializedDoc);
        }
        if (newConfigC != 0) {
            Config newConfig = new Config(newConfigC);
            // The device check repeats here against the decoder value the native config resolved,
            // not the document key, and enables SkipVideoFramesAtBegin only when that value is
            // "x264".
            if (type == TypeConfig.Base) {
                String videoDecoder = newConfig.GetString(Config.BaseTypeString.VideoDecoder);
                if (deviceName.compareTo("Arcadyan BouygtelTV") == 0) {
                    if (videoDecoder.compareTo("x264") == 0) {
                        newConfig.SetBool(Config.BaseTypeBool.SkipVideoFramesAtBegin, true);
                    }
                }
            }
            return newConfig;
        }
        return null;
    }
    /**
     * Wraps an existing native handle; create uses this after a non-zero result.
     */
    public Config(long config) {
        thisC_ = config;
        extraCache = new HashMap<String, Config>();
    }

    /**
     * Looks up the cache by the key's Value() string, e.g. "2" for BaseTypeExtra.Camera, and asks
     * native code with an empty subkey on a miss. Null results are not cached, so a later call
     * queries again.
     */
    public Config getExtra(ExtraType key) {
        Config extra = extraCache.get(Integer.toString(key.Value()));
        if (extra == null) {
            extra = GetExtraC(key, "");
            if (extra != null) {
                extraCache.put(Integer.toString(key.Value()), extra);
            }
        }
        return extra;
    }
    /**
     * The cache key appends "-" and the subkey, so BaseTypeExtra.Camera with subkey "x" is stored
     * as "2-x"; subkey "" is cached as "2-", separately from the entry getExtra(key) makes.
     */
    public Config getExtra(ExtraType key, String subkey) {
        Config extra = extraCache.get(Integer.toString(key.Value()) + "-" + subkey);
        if (extra == null) {
            extra = GetExtraC(key, subkey);
            if (extra != null) {
                extraCache.put(Integer.toString(key.Value()) + "-" + subkey, extra);
            }
        }
        return extra;
    }

    static { System.loadLibrary("CGXLib"); }
}
