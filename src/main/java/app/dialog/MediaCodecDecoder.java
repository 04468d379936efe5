/*
 * Runs a decoding thread that pulls raw H.264 or HEVC frames through GetRawFrame, queues them into
 * a MediaCodec bound to the shared surface, and releases decoded output to that surface while
 * reporting per-frame latency and periodic rates. run() owns the loop: it waits for a first frame,
 * then on each pass it checks the surface under surfaceLock, gets an input buffer, queues a frame,
 * drains one output buffer and sleeps 1 ms. recreateDecoder frees the previous codec with
 * freeCodec and builds a new one from createFormat, which carries the stored parameter sets; run()
 * calls it at start, on every surface change and on every resolution change. A frame already
 * pulled when the codec must be replaced is parked in a private buffer and fed first to the new
 * codec, whose presentation times start again at 0.
 */
package app.dialog;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;

import com.melbero.cgxlib.Config;
import com.melbero.cgxlib.H26XDecoder;
import com.melbero.cgxlib.IDecoderInfoCom;
import com.melbero.cgxlib.VideoStatistics;
import com.melbero.logs.LogsManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.locks.ReentrantLock;

/**
 * H.264/HEVC decoder that feeds raw frames directly into a {@link MediaCodec} rendering to a surface.
 */
public class MediaCodecDecoder extends H26XDecoder {
    /**
     * 0 below Android 5.0 (API 21), where input buffers come from the getInputBuffers array; 1
     * from API 21 on, where getInputBuffer(index) is used instead.
     */
    public int mediaMode = -1;
    /**
     * Cleared the first time creating the named low-latency AVC decoder throws, so later
     * recreations go straight to createDecoderByType.
     */
    public boolean lowLatencyEnabled = true;
    /**
     * Whether createFormat asks for KEY_LOW_LATENCY; cleared once configure fails with it and
     * succeeds without it, so later codecs skip the failing attempt.
     */
    public boolean lowLatencyFormat = true;

    public MediaCodecDecoder(long thisC, Config config, IDecoderInfoCom decoderInfo) {
        super(thisC, config, decoderInfo);
        mediaMode = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? 0 : 1;
        LogsManager.LogDebug("H26XDecoderDirect will use media mode " + mediaMode);
    }
    @Override
    public void onResume() {}

    @Override
    public void onPause() {}

    /**
     * Stops, resets (API 21+ only) and releases the codec, each step in its own try, so an
     * IllegalStateException from one step does not skip the release. A null codec is a no-op,
     * which lets recreateDecoder call this when there is no previous codec.
     */
    public final void freeCodec(MediaCodec mediaCodec)
    {
        LogsManager.LogDebug("H26XDecoderDirect::FreeDecoder");
        if (mediaCodec != null) {
            try {
                mediaCodec.stop();
            } catch (IllegalStateException e) {
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    mediaCodec.reset();
                } catch (IllegalStateException e) {
                }
            }
            try {
                mediaCodec.release();
            } catch (IllegalStateException e) {
            }
        }
    }

    @Override
    public void run() {

        long DRnextFrameTime;
        long DRlastStatusTime;
        long DRCurrentPresentationTimeUs;
        long DRNumFramesSent;
        long DRNumFramesDecoded;
        long DRtotalLatePresentationUs;
        int DRinputIndex;
        boolean DRnewFrame;
            LogsManager.LogDebug("H26XDecoderDirect thread start");
            ArrayDeque<VideoStatistics> adqStats = new ArrayDeque<>();
            ByteBuffer frameBuffer;
            H26XFrame mediaFrame;
            int currentWidth;
            int currentHeight;
            MediaCodec codecDirect = null;
            Surface newSurface;
            ByteBuffer[] buffers = null;
            Surface currentSurface;
            MediaCodec.BufferInfo info;
            int outindex;
            // frameBuffer is the thread's own 4 MiB copy area; mediaFrame.frameData points either
            // to it or to the current codec input buffer, and the copy code below tells the two
            // apart by reference.
            frameBuffer = ByteBuffer.allocateDirect(4194304);
            mediaFrame = new H26XFrame();
            // Parameter-set buffers of 256 bytes each; createFormat treats one as filled only when
            // its limit is below this capacity.
            mediaFrame.sps = ByteBuffer.allocateDirect(256);
            mediaFrame.pps = ByteBuffer.allocateDirect(256);
            mediaFrame.vps = ByteBuffer.allocateDirect(256);
            mediaFrame.frameData = frameBuffer;
            // Initial size for the first codec, made before any frame is known; the first frame
            // whose size differs, e.g. 1920x1080, takes the resolution branch and rebuilds the
            // codec at that size.
            currentWidth = 128;
            currentHeight = 128;
            DRnextFrameTime = 0;
            DRnewFrame = false;
            DRNumFramesSent = 0;
            DRNumFramesDecoded = 0;
            DRtotalLatePresentationUs = 0;
            DRCurrentPresentationTimeUs = 0;
            // -1 means no input buffer is held; a value >= 0 is a dequeued buffer index not yet
            // queued, which the switch paths below use to send end-of-stream before the codec is
            // dropped.
            DRinputIndex = -1;
        try {
            // Reading surface and building the codec under surfaceLock keeps the codec bound to
            // the same surface object that was read.
            surfaceLock.lock();
            currentSurface = surface;
            codecDirect = recreateDecoder(null,currentSurface,currentWidth,currentHeight,mediaFrame);
            surfaceLock.unlock();
            // Below API 21 the input buffer array is fetched once per codec and indexed by the
            // dequeueInputBuffer results.
            if (mediaMode == 0) {
                if (codecDirect != null) {
                    buffers = codecDirect.getInputBuffers();
                }
            }
            // wait for the first frame
            do {
                // GetRawFrame returns -1 when no frame is ready; a frame it does return stays
                // pending (DRnewFrame) with frameData still pointing at frameBuffer, for the main
                // loop to queue.
                DRnewFrame = (GetRawFrame(thisC_, mediaFrame) != -1);
                if (DRnewFrame) {
                    break;
                }
            } while (!Closed() && !Thread.interrupted());
            // Start of the first 5-second statistics window.
            DRlastStatusTime = SystemClock.uptimeMillis();



            do {
                // Closed() and an interrupt both end decoding; the finally block then frees the
                // codec.
                if (Closed() || Thread.interrupted()) break;
                surfaceLock.lock();
                newSurface = surface;
                // Reference comparison: any new surface object, including a change to or from
                // null, rebuilds the codec.
                if (currentSurface != newSurface) {
                    if (DRnewFrame && mediaFrame.frameData != frameBuffer) {
                        /* Surface changed: keep a copy of the pending frame in temp memory so it can be
                         * fed into the recreated codec.
                         */
                        frameBuffer.clear();
                        ByteBuffer fd = mediaFrame.frameData;
                        // The source limit is cut to mediaFrame.size so put copies only the frame
                        // bytes, then restored; frameBuffer is left at position 0 with limit equal
                        // to the size, e.g. limit 5000 for a 5000-byte frame.
                        int lim = fd.limit();
                        fd.limit(mediaFrame.size);
                        frameBuffer.put(fd);
                        frameBuffer.limit(mediaFrame.size);
                        frameBuffer.position(0);
                        fd.limit(lim);
                    }
                    // signal the end of the previous stream before switching the surface
                    if (DRinputIndex >= 0) {
                        try {
                            codecDirect.queueInputBuffer(DRinputIndex, 0, 0, DRCurrentPresentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                        // The next codec starts a fresh stream, so presentation time and the rate
                        // counters restart at 0 and the held index is given up.
                        DRCurrentPresentationTimeUs = 0;
                        DRNumFramesSent = 0;
                        DRNumFramesDecoded = 0;
                        DRtotalLatePresentationUs = 0;
                        DRnextFrameTime = 0;
                        DRinputIndex = -1;
                    }
                    // recreate codec and recall buffers (new codec probably)
                    currentSurface = surface;
                    // A pending frame's size is used for the new codec when it differs from the
                    // current one, so the resolution check further down does not trigger a second
                    // rebuild for that same frame.
                    if (mediaFrame.id != -1 && (currentWidth != mediaFrame.width || currentHeight != mediaFrame.height)) {
                        currentWidth = mediaFrame.width;
                        currentHeight = mediaFrame.height;
                        DRCurrentPresentationTimeUs = 0;
                        DRNumFramesSent = 0;
                        DRNumFramesDecoded = 0;
                        DRtotalLatePresentationUs = 0;
                        DRnextFrameTime = 0;
                    }
                    // recreateDecoder frees the old codec first and may return null, e.g. when the
                    // new surface is null and nullSurfaceDisableDecode is set, or configure fails.
                    codecDirect = recreateDecoder(codecDirect, currentSurface, currentWidth, currentHeight, mediaFrame);
                    if (mediaMode == 0) {
                        if (codecDirect != null) {
                            buffers = codecDirect.getInputBuffers();
                        }
                    }
                    // With no codec, frameData may still point into a buffer of the freed codec;
                    // pointing it back at frameBuffer gives later GetRawFrame calls memory that
                    // outlives the codec.
                    if (codecDirect == null) {
                        if (mediaFrame.frameData != frameBuffer) {
                            frameBuffer.clear();
                            mediaFrame.frameData = frameBuffer;
                        }
                    }

                    // The pending frame waits in frameBuffer until the new codec hands out an
                    // input buffer.
                    if (DRnewFrame) {
                        if (mediaFrame.frameData != frameBuffer) {
                            mediaFrame.frameData = frameBuffer;
                        }
                    }
                }
                surfaceLock.unlock();
                if (codecDirect != null) {
                    // Dequeue with a 1 µs timeout so the loop does not block; if no input buffer
                    // is free the index stays negative and the rest of this pass, including output
                    // draining, is skipped.
                    if (DRinputIndex == -1) {
                        DRinputIndex = codecDirect.dequeueInputBuffer(1);
                        if (DRinputIndex >= 0) {
                            if (mediaMode > 0) {
                                // From API 21 getInputBuffer hands back a cleared buffer for the
                                // index; the older path clears the array entry itself.
                                mediaFrame.frameData = codecDirect.getInputBuffer(DRinputIndex);
                            } else {
                                mediaFrame.frameData = buffers[DRinputIndex];
                                mediaFrame.frameData.clear();
                            }
                            // A pending frame waits in frameBuffer: it goes into the input buffer it is queued from.
                            if (DRnewFrame) {
                                // The pending bytes are copied through a duplicate, so the input
                                // buffer's own position and limit are left as they were;
                                // queueInputBuffer reads offset 0 up to mediaFrame.size.
                                frameBuffer.limit(mediaFrame.size);
                                frameBuffer.position(0);
                                mediaFrame.frameData.duplicate().put(frameBuffer);
                            }
                        }
                    }
                    if (DRinputIndex >= 0) {
                        if (!DRnewFrame) {
                            // A new frame is pulled only when none is pending;
                            // mediaFrame.frameData now points at the input buffer held in
                            // DRinputIndex.
                            DRnewFrame = (GetRawFrame(thisC_, mediaFrame) != -1);
                        }
                        if (DRnewFrame) {
                            DRNumFramesSent++;

                            // check for new resolution
                            if ((currentWidth != mediaFrame.width) || (currentHeight != mediaFrame.height)) {
                                /* New resolution: keep the frame in temp memory, signal the end of the stream,
                                 * recreate the codec and feed the frame back as the first of the new stream.
                                 */
                                if (mediaFrame.frameData != frameBuffer) {
                                    frameBuffer.clear();
                                    ByteBuffer fd = mediaFrame.frameData;
                                    int lim = fd.limit();
                                    fd.limit(mediaFrame.size);
                                    frameBuffer.put(fd);
                                    frameBuffer.limit(mediaFrame.size);
                                    frameBuffer.position(0);
                                    fd.limit(lim);
                                }
                                // End-of-stream goes out on the input buffer already held, with
                                // size 0; that codec is then freed inside recreateDecoder.
                                codecDirect.queueInputBuffer(DRinputIndex, 0, 0, DRCurrentPresentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                // The surface is read again under the lock so the rebuilt codec
                                // targets the latest surface.
                                surfaceLock.lock();
                                newSurface = surface;
                                if (currentSurface != newSurface) {
                                    currentSurface = newSurface;
                                }
                                currentWidth = mediaFrame.width;
                                currentHeight = mediaFrame.height;
                                codecDirect = recreateDecoder(codecDirect, currentSurface, currentWidth, currentHeight, mediaFrame);
                                surfaceLock.unlock();
                                // With no codec the frame waits in frameBuffer, as it does for the
                                // first frame, until a codec is made again.
                                if (codecDirect == null) {
                                    mediaFrame.frameData = frameBuffer;
                                    DRinputIndex = -1;
                                    continue;
                                }
                                if (mediaMode == 0) {
                                    buffers = codecDirect.getInputBuffers();
                                }
                                // Blocks until the new codec offers an input buffer (timeout -1),
                                // so the parked frame is queued in this same pass.
                                DRinputIndex = codecDirect.dequeueInputBuffer(-1);
                                if (mediaMode > 0) {
                                    mediaFrame.frameData = codecDirect.getInputBuffer(DRinputIndex);
                                } else {
                                    mediaFrame.frameData = buffers[DRinputIndex];
                                    mediaFrame.frameData.clear();
                                }
                                if (mediaFrame.frameData != frameBuffer) {
                                    // Copies the parked frame from frameBuffer into the new
                                    // codec's input buffer.
                                    mediaFrame.frameData.put(frameBuffer);
                                }
                                // The new codec's stream starts at presentation time 0 and the
                                // rate window restarts.
                                DRCurrentPresentationTimeUs = 0;
                                DRNumFramesSent = 0;
                                DRNumFramesDecoded = 0;
                                DRtotalLatePresentationUs = 0;
                                DRnextFrameTime = 0;
                            }
                            // Queues mediaFrame.size bytes from offset 0; presentation times run
                            // 0, 16666, 33332 and so on for a frameInterval of 16666.
                            codecDirect.queueInputBuffer(DRinputIndex, 0, mediaFrame.size, DRCurrentPresentationTimeUs, 0);

                            // Each queued frame's statistics are copied and keyed by its
                            // presentation time in idTimestamp, with the queue time in
                            // postDecoderTimestamp, so decoded outputs can be matched to them
                            // below in FIFO order.
                            VideoStatistics vs = new VideoStatistics(mediaFrame.statistics);
                            vs.idTimestamp = DRCurrentPresentationTimeUs;
                            vs.postDecoderTimestamp = SystemClock.elapsedRealtime();
                            adqStats.add(vs);

                            DRCurrentPresentationTimeUs += frameInterval;
                            // The input buffer now belongs to the codec and the pending frame is
                            // consumed; the next pass dequeues a fresh buffer.
                            DRinputIndex = -1;
                            DRnewFrame = false;
                        }
                        // read a completed frame from decoder
                        info = new MediaCodec.BufferInfo();
                        // Waits up to 1000 µs for one decoded buffer; at most one output buffer is
                        // released per pass.
                        outindex = codecDirect.dequeueOutputBuffer(info, 1000);
                        switch (outindex) {
                            // A changed buffer set needs no action because output is released by
                            // index and never read; no output yet just ends the pass.
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                break;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                LogsManager.LogDebug("H26XDecoderDirect output decoder changed " + codecDirect.getOutputFormat());
                                break;
                            default:
                                // render to the surface unless the frame comes too early
                                if (info.presentationTimeUs >= DRnextFrameTime) {
                                    codecDirect.releaseOutputBuffer(outindex, (currentSurface != null));
                                    // Frames are thinned to renderRate: with frameInterval 16000
                                    // and renderRate 32000, pts 0 renders and sets the next time
                                    // to 32000, pts 16000 is released unrendered, and pts 32000
                                    // renders. A null currentSurface releases without rendering.
                                    DRnextFrameTime = info.presentationTimeUs + renderRate;
                                } else {
                                    codecDirect.releaseOutputBuffer(outindex, false);
                                }
                                // send out local latency feedback on statuses up to and latest including the frame that was just rendered
                                VideoStatistics vs = adqStats.poll();
                                while (vs != null) {
                                    // Entries come out in queue order; those older than the output
                                    // pts are reported with decodeTime 0, and the first with
                                    // idTimestamp >= the output pts gets the time elapsed since
                                    // queuing and ends the scan, leaving later entries for later
                                    // outputs.
                                    if (vs.idTimestamp >= info.presentationTimeUs) {
                                        vs.decodeTime = (int)(SystemClock.elapsedRealtime() - vs.postDecoderTimestamp);
                                        UpdateStats(thisC_,
                                                vs.id,
                                                vs.eventTimestamp,
                                                vs.startTimestamp,
                                                vs.networkTimestamp,
                                                vs.availableTimestamp,
                                                vs.decoderGetTimestamp,
                                                vs.decoderForDisplayTimestamp,
                                                vs.displayGetTimestamp,
                                                vs.networkJitter,
                                                vs.decodeTime,
                                                vs.size
                                        );
                                        break;
                                    } else {
                                        vs.decodeTime = 0;
                                        UpdateStats(thisC_,
                                                vs.id,
                                                vs.eventTimestamp,
                                                vs.startTimestamp,
                                                vs.networkTimestamp,
                                                vs.availableTimestamp,
                                                vs.decoderGetTimestamp,
                                                vs.decoderForDisplayTimestamp,
                                                vs.displayGetTimestamp,
                                                vs.networkJitter,
                                                vs.decodeTime,
                                                vs.size
                                        );
                                    }
                                    vs = adqStats.poll();
                                }
                                // Counts frames still queued behind this output:
                                // DRCurrentPresentationTimeUs is already one interval past the
                                // last queued frame, so with frameInterval 16000, next pts 80000
                                // and output pts 32000, 48000 / 16000 - 1 = 2 frames.
                                DRtotalLatePresentationUs += (DRCurrentPresentationTimeUs - info.presentationTimeUs) / frameInterval - 1;
                                DRNumFramesDecoded = DRNumFramesDecoded + 1;
                                break;
                        }
                    }
                } else {
                    if (GetRawFrame(thisC_, mediaFrame) != -1) {
                        DRNumFramesSent++;
                    }
                }

                // update statistics
                double now = SystemClock.uptimeMillis();
                double deltaTime = now - DRlastStatusTime;
                // Every 5000 ms (10 * 500) the rates are reported and the window restarts; e.g.
                // 300 frames sent over 5002 ms gives 300 / 5.002 ≈ 60 frames per second.
                if (deltaTime > (10 * 500)) {
                    // Zero counts are raised to 1, so the average-late division below never
                    // divides by zero; a window with nothing decoded then reports one frame over
                    // the window.
                    if (DRNumFramesSent <= 0) {
                        DRNumFramesSent = 1;
                    }
                    if (DRNumFramesDecoded <= 0) {
                        DRNumFramesDecoded = 1;
                    }

                    double send = DRNumFramesSent / (deltaTime / 1000.0);
                    double dec = DRNumFramesDecoded / (deltaTime / 1000.0);
                    decoderInfo.UpdateDecoderStats(send, dec, (DRtotalLatePresentationUs / DRNumFramesDecoded));
                    // Moves the window start up to now.
                    DRlastStatusTime += deltaTime;
                    DRNumFramesSent = 0;
                    DRNumFramesDecoded = 0;
                    DRtotalLatePresentationUs = 0;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // Catching InterruptedException clears the interrupt flag; interrupting again
                    // lets Thread.interrupted() at the top of the loop see it and end decoding.
                    this.interrupt();
                    e.printStackTrace();
                }
            } while (true);
        } finally {
            // Runs however the loop ends, also when a codec call throws. It lets go of the surface
            // lock if the exception left it held, releases the codec, then signals the end of
            // decoding.
            if (((ReentrantLock) surfaceLock).isHeldByCurrentThread()) surfaceLock.unlock();
            freeCodec(codecDirect);
        // Reached after the codec is freed, also when decoding ended by an exception.
        decoderInfo.DecoderEnd();
        }
            LogsManager.LogDebug("H26XDecoderDirect thread exit");
        }

    /**
     * Builds the MediaFormat for mimeType at the given size, asking for low latency only on API
     * 30+ when lowLatency is true. A parameter set counts as present when its limit is below
     * capacity, e.g. a 24-byte SPS with limit 24 in a 256-byte buffer; csd entries are set only
     * when both SPS and PPS are present.
     */
    public final MediaFormat createFormat(int width, int height, H26XFrame mediaFrame, boolean lowLatency) {
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (lowLatency) {
                format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
            }
        }
        format.setString("playgiga", "yes");

        // Set pre-injected codec specific data
        if ((mediaFrame.sps.limit() != mediaFrame.sps.capacity()) &&
                (mediaFrame.pps.limit() != mediaFrame.pps.capacity())) {

            if (mediaFrame.vps.limit() != mediaFrame.vps.capacity()) {
                // HEVC: sps, pps and vps go together into csd-0
                ByteBuffer csd = ByteBuffer.allocate(mediaFrame.sps.limit() + mediaFrame.pps.limit() + mediaFrame.vps.limit());
                // Duplicates are read, so the source positions stay for the next format.
                csd.put(mediaFrame.sps.duplicate());
                csd.put(mediaFrame.pps.duplicate());
                csd.put(mediaFrame.vps.duplicate());
                // Rewinds the combined buffer so the codec reads every byte from 0; e.g. 24 + 8 +
                // 30 bytes make a 62-byte csd-0.
                csd.position(0);
                csd.limit(csd.capacity());
                format.setByteBuffer("csd-0", csd);
            } else {
                // With no VPS the SPS goes in csd-0 and the PPS in csd-1, the layout MediaCodec
                // expects for H.264.
                format.setByteBuffer("csd-0", mediaFrame.sps);
                format.setByteBuffer("csd-1", mediaFrame.pps);
            }
        }
        return format;
    }

    /**
     * Frees the given codec and returns a started codec bound to surface at width x height, or
     * null. Callers must replace their reference with the return value, since codecDirect is
     * released here even when building the new codec fails.
     */
    public final MediaCodec recreateDecoder(MediaCodec codecDirect, Surface surface, int width, int height, H26XFrame mediaFrame) {
        LogsManager.LogDebug("H26XDecoderDirect::RecreateDecoder start");
        MediaFormat format;
        MediaCodec codec;
        freeCodec(codecDirect);
        // With no surface and nullSurfaceDisableDecode set, no codec is made; run() then pulls and
        // discards frames.
        if (surface == null && nullSurfaceDisableDecode) return null;
        try {
            codec = null;
            if (mimeType == "video/avc") {
                // For AVC a low-latency decoder is tried by name first; any exception while
                // creating it turns this path off for the life of the object.
                if (lowLatencyEnabled) {
                    try {
                        codec = MediaCodec.createByCodecName("OMX.Nvidia.h264.decode.low.latency");
                    } catch (Exception e) {
                        lowLatencyEnabled = false;
                    }
                }
            }
            if (codec == null) {
                // Default decoder for mimeType; an IOException here is caught below and yields
                // null.
                codec = MediaCodec.createDecoderByType(mimeType);
            }
            format = createFormat(width, height, mediaFrame, lowLatencyFormat);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // MediaCodec.CodecException exists from API 21, so the retry without low latency
                // runs only there; on older releases an exception from configure propagates to the
                // caller.
                try {
                    codec.configure(format, surface, null ,0);
                } catch (MediaCodec.CodecException codeExcept) {
                    // Retry without low latency mode
                    try {
                        format = createFormat(width, height, mediaFrame, false);
                        codec.configure(format,surface,null, 0);
                        // Remembered so later recreations configure without low latency straight
                        // away.
                        lowLatencyFormat = false;
                    } catch (MediaCodec.CodecException codeExcept2) {
                        // The codec is released here because it was never returned and no caller
                        // could free it.
                        codec.release();
                        return null;
                    }
                }
            } else {
                codec.configure(format, surface, null ,0);
            }
            codec.start();
            // The new size is reported only after start succeeds.
            decoderInfo.UpdateVideoResolution(width, height);
            LogsManager.LogDebug("H26XDecoderDirect::RecreateDecoder done");
            return codec;
        } catch (IOException ex) {
            LogsManager.LogError("Exception in H26XDecoderDirect::RecreateDecoder " + ex);
        }
        return null;
    }
}
