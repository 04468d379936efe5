/*
 * Holds one frame's timing and size figures, with fields matching the parameters of
 * H26XDecoder.UpdateStats, plus two extra timestamps.
 */
package com.melbero.cgxlib;

public class VideoStatistics {
    public long id = 0;
    public double eventTimestamp = 0;
    public long startTimestamp = 0;
    public int networkTimestamp = 0;
    public int availableTimestamp = 0;
    public int decoderGetTimestamp = 0;
    public int decoderForDisplayTimestamp = 0;
    public int displayGetTimestamp = 0;
    public int networkJitter = 0;
    public int decodeTime = 0;
	public long idTimestamp = 0;
	public long postDecoderTimestamp = 0;
    /**
     * Has no initializer, so it defaults to 0 like the other fields.
     */
    public int size;

    public VideoStatistics() {
    }

    /**
     * Copies every field except idTimestamp and postDecoderTimestamp, which restart at 0 in the
     * copy.
     */
    public VideoStatistics(final VideoStatistics stat) {
        id = stat.id;
        eventTimestamp = stat.eventTimestamp;
        startTimestamp = stat.startTimestamp;
        networkTimestamp = stat.networkTimestamp;
        availableTimestamp = stat.availableTimestamp;
        decoderGetTimestamp = stat.decoderGetTimestamp;
        decoderForDisplayTimestamp = stat.decoderForDisplayTimestamp;
        displayGetTimestamp = stat.displayGetTimestamp;
        networkJitter = stat.networkJitter;
        decodeTime = stat.decodeTime;
		idTimestamp = 0;
		postDecoderTimestamp = 0;
        size = stat.size;
    }
}
