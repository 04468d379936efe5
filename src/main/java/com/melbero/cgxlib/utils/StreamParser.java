/*
 * Java front end to native H.264 and H.265 stream-parsing routines in CGXLib: the constructor sets
 * up native state for the chosen type and finalize tears it down.
 */
package com.melbero.cgxlib.utils;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public class StreamParser {
    public long thisC_ = 0;


    public enum H26XType {
        MIN_VALUE,
        H264,
        H265,
        MAX_VALUE
    }

    static {
        // The library loads once when the class is initialized, before any native call.
        System.loadLibrary("CGXLib");
    }


    public StreamParser(H26XType streamType) {
        thisC_ = 0;
        Constructor(streamType);
    }

    @Override
    public void finalize() throws Throwable {
        Destructor();
        super.finalize();
    }

    public final native void Constructor(H26XType streamType);
    public final native void Destructor();

    public native void SetFramerate(int fps);
    public native int ParseFrame(byte[] nal, int nalSize);
    public native int GetParameters(ByteBuffer outSps, ByteBuffer outPps, ByteBuffer outVps);
}
