/*
 * Thread that pulls compressed AAC packets from native code, decodes them with a MediaCodec set up
 * for 44.1 kHz stereo, and passes each decoded buffer back to native code for playback. Start runs
 * the thread; Stop interrupts it and waits until the loop ends and releases the codec. Every ten
 * seconds the session receives the average gap between packets queued and buffers decoded.
 */
package com.melbero.cgxlib;

import static com.melbero.logs.LogsManager.LogDebug;
import static com.melbero.logs.LogsManager.LogError;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioDecoderSequentialAAC extends Thread
{
	public long thisC_ = 0;
	public CGXSession cgxSession_ = null;

	public AudioDecoderSequentialAAC(long thisC_, CGXSession cgxSession_)
	{
		this.thisC_ = thisC_;
		this.cgxSession_ = cgxSession_;
	}

	public void Start() { this.start(); }
	public void Stop()
	{
		// The loop checks the interrupt flag once per pass, so join returns only after the current
		// pass and the codec release.
		this.interrupt();
		try { this.join(); }
		catch (InterruptedException e) { e.printStackTrace(); }
	}

// implementation

	@Override
	public void run()
	{
		MediaCodec codec;
		MediaFormat format;
		LogDebug("AACSequentialDecoderPlayer thread start");

		// decoder configuration
		byte[] data = new byte[] { 0x12, 0x10 };
		ByteBuffer csd0 = ByteBuffer.wrap(data);

		format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
		format.setByteBuffer("csd-0", csd0);

		try
		{
			codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			LogError("AACSequentialDecoderPlayer fatal error, audio decoder initialisation fail, exiting sound thread");
			return;
		}

		codec.configure(format, null, null, 0);
		codec.start();
		ByteBuffer[] codecInputBuffers = null, codecOutputBuffers = null;
		// Before Lollipop, buffers are reached through these arrays instead of by index.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
		{
			codecInputBuffers = codec.getInputBuffers();
			codecOutputBuffers = codec.getOutputBuffers();
		}

		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		byte[] inputData = new byte[16 * 1024];
		// debug stats on sound activity
		long tb = System.currentTimeMillis();
		double queued = 0, amount = 0, decoded = 0, decodedFrequency = 0;
		long codecPTS = 0;
		// mainloop
		int bytesLen = -1, idx = -1;
		while (this.isInterrupted() == false)
		{
			// A packet fetched while no input buffer is free, or a free buffer with no packet yet,
			// is kept for the next pass, so neither is lost.
			if (bytesLen == -1)
				bytesLen = GetDataForAudioDecoder(inputData, 80000);
			if (idx == -1)
				idx = codec.dequeueInputBuffer(1);

			if (bytesLen != -1 && idx != -1)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					codec.getInputBuffer(idx).put(inputData, 9, bytesLen - 9);
				else
				{
					codecInputBuffers[idx].clear();
					codecInputBuffers[idx].put(inputData, 9, bytesLen - 9);
				}
				// The timestamp is a packet counter, not a time value.
				codec.queueInputBuffer(idx, 0, bytesLen - 9, codecPTS, 0);
				codecPTS++;

				bytesLen = -1;
				idx = -1;
				queued++;
			}

			// Drains all ready output before the next input, and breaks only on
			// INFO_TRY_AGAIN_LATER.
			while (true)
			{
				int bufferID = codec.dequeueOutputBuffer(bufferInfo, 1);
				if (bufferID == MediaCodec.INFO_TRY_AGAIN_LATER)
					break;
				if (bufferID == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
				{
					codecOutputBuffers = codec.getOutputBuffers();
				}
				else if (bufferID == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
				{
					LogDebug("AACSequentialDecoderPlayer warning change in data format in the middle of the stream !!! " + codec.getOutputFormat());
				}
				else if (bufferID >= 0)
				{
					if (bufferInfo.size != 0)
					{
						final ByteBuffer buffer;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						{
							buffer = codec.getOutputBuffer(bufferID);
							// Limit and position restrict the buffer to the valid decoded bytes
							// before it goes to native code.
							buffer.limit(bufferInfo.offset + bufferInfo.size);
							buffer.position(bufferInfo.offset);

						}
						else
						{
							codecOutputBuffers[bufferID].limit(bufferInfo.offset + bufferInfo.size);
							codecOutputBuffers[bufferID].position(bufferInfo.offset);
							buffer = codecOutputBuffers[bufferID];
						}
						SetDataForAudioPlayer(buffer);
					}

					// Released even when empty, so the codec gets its buffer back.
					codec.releaseOutputBuffer(bufferID, false);
					decoded++;
				}
			}

			decodedFrequency++;
			// queued and decoded are never reset, so this adds their running difference on each
			// pass; e.g. a gap of 2 over 500 passes gives 1000 / 500 = 2.0.
			amount += (queued - decoded);

			long t = System.currentTimeMillis();
			// it's a 10sec avg, reset
			if (t - tb > 10 * 1000)
			{
				double append = -1;
				if (decodedFrequency != 0)
					append = amount / decodedFrequency;

				cgxSession_.updateAudioStats(1, append);
				tb = t;
				amount = 0;
				decodedFrequency = 0;
			}
		}
		// Runs only after an interrupt ends the loop.
		codec.stop();
		codec.release();
		LogDebug("AACSequentialDecoderPlayer thread exit");
	}

	private native int GetDataForAudioDecoder(byte[] buffer, int timeout);
	private native void SetDataForAudioPlayer(ByteBuffer buffer);
}
