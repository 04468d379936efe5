// Stands in for the H26XDecoder part of libCGXLib, the native streaming engine: the frame source of
// com.melbero.cgxlib.H26XDecoder (and so of MediaCodecDecoder, which decodes through MediaCodec).
// A Feed, keyed by the engine handle given to H26XDecoder.CreateDecoder, holds the frames to decode;
// whoever plays the engine (ShadowCGXSession's reader, or a bench session) opens it and puts frames in.
// GetRawFrame writes the next frame at the start of the decoder's buffer the way native code writes
// through the buffer's address (position and limit untouched), with the Feed's width and height;
// a frame larger than that buffer is dropped and counted. Closed() is true once the Feed is closed
// and emptied, or the decoder thread interrupted. UpdateStats counts the frames reported decoded.
package stubs;

import android.util.Log;

import com.melbero.cgxlib.H26XDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = H26XDecoder.class, isInAndroidSdk = false)
public class ShadowH26XDecoder {

    /** Frames waiting for one decoder, and what became of them. */
    public static class Feed {
        public final LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<>();
        public volatile boolean closed = false;
        public volatile int width = 1280;
        public volatile int height = 720;
        public final AtomicLong handedOut = new AtomicLong();
        public final AtomicLong dropped = new AtomicLong();
        public final AtomicLong decoded = new AtomicLong();
        public final AtomicLong decodeTimeMs = new AtomicLong();

        public void close() {
            closed = true;
        }
    }

    private static final AtomicLong handles = new AtomicLong();
    private static final Map<Long, Feed> feeds = new ConcurrentHashMap<>();

    /** A fresh non-zero engine handle. */
    public static long newHandle() {
        return handles.incrementAndGet();
    }

    /** Starts a new Feed for the decoders created with this handle from now on. */
    public static Feed open(long handle) {
        Feed feed = new Feed();
        feeds.put(handle, feed);
        return feed;
    }

    public static Feed feed(long handle) {
        return feeds.get(handle);
    }

    @Resetter
    public static void reset() {
        for (Feed feed : feeds.values()) {
            feed.close();
        }
        feeds.clear();
    }

    @RealObject private H26XDecoder decoder;
    private Feed feed;
    private long nextId = 0;

    @Implementation
    public final void InitJNI() {
        feed = feeds.get(decoder.thisC_);
        if (feed == null) {
            feed = open(decoder.thisC_);
        }
    }

    // An interrupted decoder thread also reads Closed(): MediaCodecDecoder's wait for the first frame
    // clears the interrupt flag, so a release() before any frame would otherwise never end the thread.
    @Implementation
    protected boolean Closed() {
        return (feed.closed && feed.frames.isEmpty()) || decoder.isInterrupted();
    }

    // The first argument is the handle MediaCodecDecoder passes; the wait is a short poll.
    @Implementation
    protected int GetRawFrame(long timeout, H26XDecoder.H26XFrame nextFrame) {
        byte[] frame;
        try {
            frame = feed.frames.poll(5, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        if (frame == null) {
            return -1;
        }
        ByteBuffer target = nextFrame.frameData.duplicate();
        target.clear();
        if (frame.length > target.capacity()) {
            feed.dropped.incrementAndGet();
            Log.w("ShadowH26XDecoder", "frame of " + frame.length + " bytes dropped: decoder buffer holds "
                + target.capacity());
            return -1;
        }
        target.put(frame);
        nextFrame.size = frame.length;
        nextFrame.id = nextId++;
        nextFrame.width = feed.width;
        nextFrame.height = feed.height;
        nextFrame.statistics.id = nextFrame.id;
        nextFrame.statistics.size = frame.length;
        feed.handedOut.incrementAndGet();
        return frame.length;
    }

    // MediaCodecDecoder passes its handle first and its own order after; the decode time is 11th either way.
    @Implementation
    protected void UpdateStats(long frameId, long idTimestamp, double eventTimestamp, long startTimestamp,
            int networkTimestamp, int availableTimestamp, int decoderInTimestamp, int decoderOutTimestamp,
            int decoderForDisplayTimestamp, int frameSize, int decodeTime, int displayTimestamp) {
        feed.decoded.incrementAndGet();
        feed.decodeTimeMs.addAndGet(decodeTime);
    }
}
