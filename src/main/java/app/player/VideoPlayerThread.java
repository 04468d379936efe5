/*
 * Decodes FrameSource frames with MediaCodec onto a Surface, feeding one frame per tick at the
 * pace of source.fps. A parameters header releases the current decoder and builds a new one from
 * the stream size and codec config data. Every pass drains all ready output, with display limited
 * to one frame per 15 ms. The counters and times it sets are read by getFps and getQueueRatio,
 * also while the thread runs.
 */
package app.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;

import com.melbero.logs.LogsManager;

import java.nio.ByteBuffer;
import java.util.LinkedList;

public class VideoPlayerThread extends Thread {
				
	public FrameSource source = null;
	public Surface surface = null;
	
	public long queuedTotal = 0;
	public long frameCount = 0;
	
	public long startTime = 0;
	public long endTime = 0;
	
	// Retreive current FPS
	public int getFps() {
		
		long time = endTime != 0 ? endTime : SystemClock.elapsedRealtime();
		
		// Whole seconds only: 2500 ms with 75 frames gives 2 s and 37 fps, and under one second
		// gives 0.
		long elapsedSeconds = (time - startTime) / 1000;
 		
		LogsManager.LogDebug("Elapsed time = " + elapsedSeconds + " out= " + frameCount);
		
		if(elapsedSeconds != 0)
			return (int)(frameCount / elapsedSeconds);
		
		return (0);
	}
		
	// Retreive average queue ratio
	public float getQueueRatio() {
		
		if(frameCount != 0)
			return((float)queuedTotal / frameCount);
				
		return(255);
	}
	
	// Worker thread
	public void run() {
		
		LogsManager.LogDebug("VideoPlayer start " + this);
		
		ByteBuffer csd0 = ByteBuffer.allocateDirect(256);
		ByteBuffer csd1 = ByteBuffer.allocateDirect(256);
		ByteBuffer csd2 = ByteBuffer.allocateDirect(256);
						
		// Milliseconds between fed frames, e.g. 30 fps gives 33; above 1000 fps it is 0 and every
		// pass feeds a frame.
		long delay = 1000 / source.fps;
		long nextFrameTime = -1;
		
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();		
		MediaCodec codec = null;
		
		LinkedList<Long> queued = new LinkedList<Long>();
		
		frameCount = 0;
		startTime = SystemClock.elapsedRealtime();
						
		long lastRenderTime = 0;
		
		try {
			
			while(!Thread.interrupted()) {

				final long tickTime = SystemClock.elapsedRealtime();
				
				if(delay == 0 || tickTime > nextFrameTime) {
																				
					nextFrameTime = tickTime + delay;
										
					// A stream parameters header (re)creates the decoder
					if(source.readHeader()) {
					
						// The previous decoder is released before its replacement
						if(codec != null)
							codec.release();
						
						codec = MediaCodec.createDecoderByType(source.mimeType);
						
						MediaFormat format = MediaFormat.createVideoFormat(source.mimeType, source.width, source.height);
									
						// Ask for low latency output (Android 11+)
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
							format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
						
						format.setString("playgiga", "yes");
												
						// Setup the header type (avc/sps/pps or hevc/vps/sps/pps)					
						if(source.hasExtraData) {
							
							source.parser.GetParameters(csd0, csd1, csd2);
							
							// A buffer whose limit still equals its capacity is treated as not
							// filled; csd0 and csd1 must both be filled for any config data to be
							// set.
							if(csd0.limit() != csd0.capacity() && csd1.limit() != csd1.capacity()) {
								
								if(csd2.limit() == csd2.capacity()) {
									
									// AVC
									format.setByteBuffer("csd-0", csd0);
									format.setByteBuffer("csd-1", csd1);
								}
								else {
									
									// HEVC
									int totalSize = csd0.limit() + csd1.limit() + csd2.limit(); 
									
									// HEVC puts all three parameter sets one after another in a
									// single csd-0 buffer.
									ByteBuffer totalCSD = ByteBuffer.allocate(totalSize);
									
									totalCSD.put(csd0).put(csd1).put(csd2);
									
									// Rewound after the puts so the codec reads from the start.
									totalCSD.position(0);
									totalCSD.limit(totalSize);
									
									format.setByteBuffer("csd-0", totalCSD);
								}
							}
						}
						
						codec.configure(format, surface, null, 0);
						codec.start();
					}

					// Push next frame
					int inIndex = codec.dequeueInputBuffer(1);
					if (inIndex >= 0) {
						
						 ByteBuffer buffer = codec.getInputBuffer(inIndex);
						
						 int size = source.readFrame(buffer);
						 
						 // The tick time in milliseconds is the presentation time, and the same
						 // value is queued so the output side can match it.
						 codec.queueInputBuffer(inIndex, 0, size, tickTime, 0);
						 
						 queued.offer(tickTime);
					}
				}

				// Drain the decoder once it exists
				if(codec != null) {

					// Get all of the player frames out
					int outIndex = -1;
					do {
						outIndex = codec.dequeueOutputBuffer(info, 1);
						if (outIndex >= 0) {	

							long timeNow = SystemClock.elapsedRealtime();
							
							// Frames closer than 15 ms to the last shown one are released without
							// display, e.g. outputs at 100, 110 and 120 ms render only the first
							// and last.
							boolean render = timeNow > lastRenderTime + 15;
							
							if(render)
								lastRenderTime = timeNow;
																					
							codec.releaseOutputBuffer(outIndex, render);

							frameCount++;
							// Adds the count of frames still awaiting output, which getQueueRatio
							// averages over frameCount.
							queuedTotal += queued.size();

							// Trim times queued earlier than this one
							long refTime = queued.poll();
							while(refTime < info.presentationTimeUs)
								refTime = queued.poll();
						}

						}	while (outIndex != MediaCodec.INFO_TRY_AGAIN_LATER);
				}
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}

		
		endTime = SystemClock.elapsedRealtime();
	
		if(codec != null)
			codec.release();
		
		LogsManager.LogDebug("VideoPlayer done " + this);
	}

}
