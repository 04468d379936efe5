/*
 * Base for a video decoder thread bound to a native handle. The constructor reads the capture
 * rate, the null-surface behaviour and the codec from a Config, derives frame timing in
 * microseconds and a MIME type, then starts the thread. Subclasses supply onResume and onPause.
 * setSurface swaps the output surface under a lock and recomputes the render interval through
 * setRenderRate. CreateDecoder always builds a MediaCodecDecoder.
 */
package com.melbero.cgxlib;

import app.dialog.MediaCodecDecoder;

import android.view.Surface;

import com.melbero.logs.LogsManager;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class H26XDecoder extends Thread {

    /**
     * Native handle, stored as given, for use with GetRawFrame and UpdateStats.
     */
    public long thisC_ = 0;
    public IDecoderInfoCom decoderInfo = null;
    /**
     * Microseconds between rendered frames; starts equal to frameInterval.
     */
    public long renderRate = 0;
    public String mimeType = "";
    public Surface surface = null;
    public long frameInterval = 0;
    public Lock surfaceLock = null;
    public boolean nullSurfaceDisableDecode = true;

    /**
     * One encoded frame: payload, size, dimensions, IDR flag, per-frame statistics and the VPS,
     * SPS and PPS parameter set buffers.
     */
    public class H26XFrame {
        public ByteBuffer frameData = null;
        public long id = -1;
        public int size = 0;
        public boolean frameFlags = false;
        public int width = 0;
        public int height = 0;
        public boolean idr = false;
        public VideoStatistics statistics = new VideoStatistics();
        public ByteBuffer sps = null;
        public ByteBuffer pps = null;
        public ByteBuffer vps = null;
    }

    /**
     * Layout of a decoded picture, including the format, offset and size of a separate UV plane.
     */
    public class DecodedFrameInfo {
        public int format = 0;
        public int width = 0;
        public int height = 0;
        public int uvFormat = 0;
        public int uvOffset = 0;
        public int uvWidth = 0;
        public int uvHeight = 0;
    }

    public class DecodedFrame {
        public ByteBuffer data = null;
        public int idBuffer = -1;
        public DecodedFrameInfo decodedFrameInfo = null;
        public VideoStatistics statistics = new VideoStatistics();
    }

    public final native void    InitJNI();

    public native boolean Closed();
    /**
     * The timing parameters line up with VideoStatistics fields, plus the handle and the frame
     * size.
     */
    public native void UpdateStats(long thisC, long frameId, double eventTimestamp, long startTimestamp
        , int networkTimestamp, int availableTimestamp, int decoderGetTimestamp, int decoderForDisplayTimestamp
        , int displayGetTimestamp, int networkJitter, int decodeTime, int frameSize);

    public native int   GetRawFrame(long thisC, final H26XFrame nextFrame);

    public abstract void    onResume();

    public static H26XDecoder CreateDecoder(long thisC, final Config config, IDecoderInfoCom _decoderInfo) {
        return new MediaCodecDecoder(thisC, config, _decoderInfo);
    }

    public H26XDecoder(long thisC, final Config config, IDecoderInfoCom _decoderInfo) {
        thisC_ = thisC;
        InitJNI();
        decoderInfo = _decoderInfo;
        int frameRate = config.GetInt(Config.BaseTypeInt.ServerCaptureRate);
        // A capture rate of 0 falls back to 60 fps, which also keeps the division below from
        // dividing by zero; 60 gives 16666 µs and 30 gives 33333.
        if (frameRate == 0) frameRate = 60;
        // interval between frames in microseconds
        frameInterval = (1000 * 1000) / frameRate;
        nullSurfaceDisableDecode = config.GetBool(Config.BaseTypeBool.NullSurfaceDisableDecode);
        renderRate = frameInterval;
        surface = null;
        surfaceLock = new ReentrantLock();

        String codec = config.GetString(Config.BaseTypeString.VideoDecoder);
        // Only exactly "hevc" or "x264" map to a MIME type,
        // and everything else, including a case mismatch, gives "video/none".
        switch (codec) {
            case "hevc":
                mimeType = "video/hevc";
                break;
            case "x264":
                mimeType = "video/avc";
                break;
            default:
                mimeType = "video/none";
                break;
        }
        LogsManager.LogDebug("Video codec set to " + mimeType);

        // The thread starts as the last step, after every field has been set.
        start();
    }

    /**
     * Holding surfaceLock over both steps changes the surface and its render rate together for any
     * other code that takes the same lock.
     */
    public void setSurface(Surface surface, float framerate) {
        surfaceLock.lock();
        this.surface = surface;
        setRenderRate(framerate);
        surfaceLock.unlock();
    }

    /**
     * A framerate of 0 keeps the capture interval. Otherwise the rate is truncated to int and
     * inverted: with 60 fps capture (16666 µs), 30 gives 33333 and is kept, while 120 gives 8333,
     * which is below the interval, so renderRate becomes 1.
     */
    public void setRenderRate(float framerate) {
        LogsManager.LogDebug("Render should be set to " + framerate);
        renderRate = frameInterval;
        if (framerate != 0.0f) {
            renderRate = (1000 * 1000) / (int)framerate;
            if (renderRate < frameInterval) {
                renderRate = 1;
            }
        }
        LogsManager.LogDebug("Render rate set to " + ((1000 * 1000) / renderRate));
    }

    public abstract void onPause();
}
