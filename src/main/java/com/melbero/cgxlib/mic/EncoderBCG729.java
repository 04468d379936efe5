/*
 * Passes each buffer to the native CGXLib routine, then sends only its first 10 bytes to the
 * attached sink and restores the buffer's position and limit. Release finishes the native side
 * before releasing the downstream chain.
 */
package com.melbero.cgxlib.mic;

import app.session.BufferSink;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public class EncoderBCG729 implements BufferSink {
    // Buffer size is 10 bytes
	public long thisC_ = 0;
	public BufferSink next = null;

	static {
		System.loadLibrary("CGXLib");
	}

	@Override
	public boolean attach(BufferSink next) {
		this.next = next;
		return true;
	}

	@Override
	public void release() {
        FinishC();
		if (next != null) next.release();
	}

    /**
     * @param data ByteBuffer
     * @return boolean
     */
    @Override
	public boolean write(ByteBuffer data) {
		ProcessDataInternal(data);
		data.position(0);
		int saveLimit = data.limit();
		// With next unset, write and reset throw a NullPointerException, and a buffer whose
		// capacity is below 10 makes this call throw.
		data.limit(10);
		boolean rc = next.write(data);
		data.position(0);
		data.limit(saveLimit);
		return rc;
	}

    @Override
	public void reset() {
		next.reset();
	}

	// Native CGXLib interface routines
    public final native void ProcessDataInternal(ByteBuffer data);
    public native void FinishC();
}
