package com.melbero.cgxlib.mic;

import app.session.BufferSink;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public class EncoderOpus implements BufferSink {
    public long thisC_ = 0;
    public BufferSink next = null;

    static {
        System.loadLibrary("CGXLib");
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
        // Release is passed down the chain; a null next ends it.
        if (next != null) next.release();
    }

    /**
     * Native state is torn down only when the object is finalized; release() does not free it.
     */
    @Override
    public void finalize() throws Throwable {
        Destructor();
        super.finalize();
    }

    // Native CGXLib interface routines
    public final native void Destructor();

    public final native void ProcessDataInternal(ByteBuffer data);

    /**
     * @param data ByteBuffer
     * @return boolean
     */
    @Override
    public boolean write(ByteBuffer data) {
        ProcessDataInternal(data);
        // The encoded data is passed on to the next sink, as EncoderBCG729 does
        data.position(0);
        return next.write(data);
    }

    @Override
    public void reset() {
        // reset() requires next to be attached, unlike release().
        next.reset();
    }
}
