package com.melbero.cgxlib.mic;

import app.session.BufferSink;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public class DecoderOpus implements BufferSink {
    public long thisC_ = 0;
    public ByteBuffer outputBuffer = null;
    public BufferSink next = null;

    public DecoderOpus(int samplingRate, int channelCount, int nbFrames) {
        Constructor(samplingRate, channelCount, nbFrames);
        // Two bytes per sample for every frame and channel; 960 frames in stereo gives 960 * 2 * 2
        // = 3840 bytes.
        outputBuffer = ByteBuffer.allocateDirect(nbFrames * channelCount * 2);
    }

    /**
     * @param next BufferSink
     * @return boolean
     */
    @Override
    public boolean attach(BufferSink next) {
        this.next = next;
        return true;
    }

    @Override
    public void release() {
        if (next != null) next.release();
    }

    @Override
    public void finalize() {
        Destructor();
    }

    // Native CGXLib interface routines
    public final native void Constructor(int SAMPLING_RATE, int CHANNEL_COUNT, int NB_FRAMES);
    public final native void Destructor();

    public final native void Decoder(ByteBuffer encodedData, ByteBuffer outdata);

    /**
     * @param encodedData ByteBuffer
     * @return boolean
     */
    @Override
    public boolean write(ByteBuffer encodedData) {
        // The same output buffer is reused on every call, so its contents are overwritten by the
        // following write.
        outputBuffer.position(0);
        Decoder(encodedData, outputBuffer);
        // Rewound after decoding so the next sink reads from the start.
        outputBuffer.position(0);
        next.write(outputBuffer);
        return true;
    }

    @Override
    public void reset() {
        next.reset();
    }
}
