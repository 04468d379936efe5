// Stands in for the H26XDecoder part of libCGXLib, the native streaming engine: the frame source of
// com.melbero.cgxlib.H26XDecoder (and so of MediaCodecDecoder, which decodes through MediaCodec).
// A Feed, keyed by the engine handle given to H26XDecoder.CreateDecoder, holds the frames to decode;
// whoever plays the engine (ShadowCGXSession's reader, or a bench session) opens it and puts frames in.
// GetRawFrame writes the next frame at the start of the decoder's buffer the way native code writes
// through the buffer's address (position and limit untouched), with the Feed's width and height:
// those of the config (ShadowCGXSession), else 1280x720, until the stream gives an SPS (found by
// StreamParser, H.265 when the decoder's MIME type is video/hevc, else H.264); from then on those the
// latest SPS encodes, read by the syntax of ITU-T H.264 7.3.2.1.1 and H.265 7.3.2.2 with the cropping
// (conformance window) applied; an SPS cut short leaves them. A frame larger than that buffer is
// dropped and counted. Closed() is true once the Feed is closed and emptied, or the decoder thread
// interrupted. UpdateStats counts the frames reported decoded.
package stubs;

import android.util.Log;

import com.melbero.cgxlib.H26XDecoder;
import com.melbero.cgxlib.utils.StreamParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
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
    private StreamParser parser;
    private final ByteBuffer sps = ByteBuffer.allocate(4096);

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

    // The first argument is the decoder's handle; the wait is a short poll.
    @Implementation
    protected int GetRawFrame(long thisC, H26XDecoder.H26XFrame nextFrame) {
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
        boolean hevc = "video/hevc".equals(decoder.mimeType);
        if (parser == null) {
            parser = new StreamParser(hevc ? StreamParser.H26XType.H265 : StreamParser.H26XType.H264);
        }
        parser.ParseFrame(frame, frame.length);
        try {
            if (parser.GetParameters(sps, null, null) > 0) {
                int[] size = hevc ? hevcSize(new Bits(sps, 6)) : avcSize(new Bits(sps, 5));
                if (size[0] > 0 && size[1] > 0) {
                    feed.width = size[0];
                    feed.height = size[1];
                }
            }
        } catch (RuntimeException e) {
            // an SPS cut short: the size stays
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

    @Implementation
    protected void UpdateStats(long thisC, long frameId, double eventTimestamp, long startTimestamp,
            int networkTimestamp, int availableTimestamp, int decoderGetTimestamp, int decoderForDisplayTimestamp,
            int displayGetTimestamp, int networkJitter, int decodeTime, int frameSize) {
        feed.decoded.incrementAndGet();
        feed.decodeTimeMs.addAndGet(decodeTime);
    }

    private static final int[] HIGH_PROFILES = { 44, 83, 86, 100, 110, 118, 122, 128, 134, 135, 138, 139, 244 };

    /** H.264 7.3.2.1.1 up to the frame cropping; the crop units of 7.4.2.1.1. */
    private static int[] avcSize(Bits b) {
        int profile = b.u(8);
        b.skip(16);                                       // constraint flags, level_idc
        b.ue();                                           // seq_parameter_set_id
        int chroma = 1;
        int chromaArrayType = 1;
        if (Arrays.binarySearch(HIGH_PROFILES, profile) >= 0) {
            chroma = b.ue();
            chromaArrayType = chroma == 3 && b.u(1) == 1 ? 0 : chroma; // separate_colour_plane_flag
            b.ue();
            b.ue();                                       // bit_depth_luma/chroma_minus8
            b.skip(1);                                    // qpprime_y_zero_transform_bypass_flag
            if (b.u(1) == 1) {                            // seq_scaling_matrix_present_flag
                for (int i = 0; i < (chroma == 3 ? 12 : 8); i++) {
                    if (b.u(1) == 1) {                    // scaling_list: deltas until nextScale is 0
                        for (int j = 0, next = 8; j < (i < 6 ? 16 : 64) && next != 0; j++) {
                            next = (next + b.se() + 256) % 256;
                        }
                    }
                }
            }
        }
        b.ue();                                           // log2_max_frame_num_minus4
        int pocType = b.ue();
        if (pocType == 0) {
            b.ue();
        } else if (pocType == 1) {
            b.skip(1);
            b.se();
            b.se();
            for (int n = b.ue(); n > 0; n--) b.se();
        }
        b.ue();                                           // max_num_ref_frames
        b.skip(1);                                        // gaps_in_frame_num_value_allowed_flag
        int width = (b.ue() + 1) * 16;
        int mapUnits = b.ue() + 1;
        int fields = 2 - b.u(1);                          // 2 - frame_mbs_only_flag
        if (fields == 2) b.skip(1);                       // mb_adaptive_frame_field_flag
        b.skip(1);                                        // direct_8x8_inference_flag
        return crop(b, width, fields * mapUnits * 16, chromaArrayType, fields);
    }

    /** H.265 7.3.2.2 with profile_tier_level (7.3.3) up to the conformance window. */
    private static int[] hevcSize(Bits b) {
        b.skip(4);                                        // sps_video_parameter_set_id
        int subLayers = b.u(3);                           // sps_max_sub_layers_minus1
        b.skip(1 + 88 + 8);                               // temporal_id_nesting; general profile, level
        int[] present = new int[subLayers];
        for (int i = 0; i < subLayers; i++) present[i] = b.u(2);
        if (subLayers > 0) b.skip(2 * (8 - subLayers));
        for (int p : present) b.skip((p >> 1) * 88 + (p & 1) * 8);
        b.ue();                                           // sps_seq_parameter_set_id
        int chroma = b.ue();
        if (chroma == 3 && b.u(1) == 1) chroma = 0;       // separate_colour_plane_flag
        int width = b.ue();
        int height = b.ue();
        return crop(b, width, height, chroma, 1);
    }

    /** frame_cropping_flag / conformance_window_flag and the left, right, top, bottom offsets, in crop units. */
    private static int[] crop(Bits b, int width, int height, int chromaArrayType, int fields) {
        if (b.u(1) == 1) {
            width -= (chromaArrayType == 1 || chromaArrayType == 2 ? 2 : 1) * (b.ue() + b.ue());
            height -= (chromaArrayType == 1 ? 2 : 1) * fields * (b.ue() + b.ue());
        }
        return new int[] { width, height };
    }

    /** The RBSP of a NAL unit read bit by bit, its emulation-prevention bytes (00 00 03) removed. */
    private static final class Bits {
        private final byte[] rbsp;
        private int pos = 0;

        Bits(ByteBuffer unit, int from) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = from, zeros = 0; i < unit.limit(); i++) {
                byte b = unit.get(i);
                if (zeros < 2 || b != 3) out.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            rbsp = out.toByteArray();
        }

        int u(int n) {
            int v = 0;
            for (; n > 0; n--, pos++) v = (v << 1) | ((rbsp[pos >> 3] >> (7 - (pos & 7))) & 1);
            return v;
        }

        int ue() {
            int zeros = 0;
            while (u(1) == 0) zeros++;
            return (1 << zeros) - 1 + u(zeros);
        }

        int se() {
            int k = ue();
            return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
        }

        void skip(int n) {
            pos += n;
        }
    }
}
