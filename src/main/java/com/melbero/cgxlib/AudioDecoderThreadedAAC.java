/*
 * Decodes AAC audio with MediaCodec and plays the PCM output through an AudioTrack, using two
 * threads. The outer thread creates, configures and starts the decoder, then starts the inner
 * player thread and loops collecting frame statistics that it reports to the session about every
 * ten seconds. The inner player thread owns the AudioTrack and the audio focus: it drains decoder
 * output buffers into the track and stops or restarts the track as focus changes. Both threads
 * share decoder_, and the player is started only after decoder_.start(), because it dequeues
 * output from that codec. Pause and Resume act on the player's track and focus from the caller's
 * thread, while Stop interrupts and joins the outer thread, which in turn shuts down the player
 * before releasing the codec.
 */
package com.melbero.cgxlib;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.melbero.logs.LogsManager;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Outer thread that owns the codec's lifetime; the nested player thread must be stopped and joined
 * before the codec is released.
 */
public class AudioDecoderThreadedAAC extends Thread
{
	/**
	 * Player thread that also serves as the focus listener, so focus callbacks and the playback
	 * loop act on the same audioTrack field.
	 */
	public class AudioFocusPlayer extends Thread implements AudioManager.OnAudioFocusChangeListener
    {
    	/**
    	 * Created in run() and released and set to null when run() ends, so callers must check for
    	 * null.
    	 */
    	public AudioTrack audioTrack = null;
		
		public boolean focusGranted = true;
		public AudioFocusRequest focusRequest = null;
		/**
		 * Counts only the output buffers that were actually written, and the outer thread reads it
		 * for its statistics.
		 */
		public double decodedFrames = 0;
		
		public AudioFocusPlayer() {
			
			audioTrack = null;
			focusGranted = true;
			decodedFrames = 0.0;
			focusRequest = null;
			
	    	// Create focus handling
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// On API 26 and above a focus request object is built with this listener. Below
				// that, requestFocus and abandonFocus use the older listener-based calls, so
				// focusRequest stays null there.
				AudioAttributes.Builder attrib = new AudioAttributes.Builder();
				attrib.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
				attrib.setUsage(AudioAttributes.USAGE_GAME);
				AudioFocusRequest.Builder focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
				focus.setAcceptsDelayedFocusGain(true);
				focus.setAudioAttributes(attrib.build());
				focus.setOnAudioFocusChangeListener(this);
				focus.setWillPauseWhenDucked(false);
				focusRequest = focus.build();
	        }
	        // Request audio focus
	        focusGranted = requestFocus();
		}
		

		/**
		 * Gives up focus through the call that matches the API level, stores the comparison result
		 * in focusGranted and returns it.
		 */
		public boolean abandonFocus() {
	    	AudioManager audioManager = (AudioManager)cgxSession_.context_.getSystemService(Context.AUDIO_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    		focusGranted = (audioManager.abandonAudioFocusRequest(focusRequest) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
	    	}
	    	else {
	    		// Unregister from receiving onAudioFocusChange
	    		focusGranted = (audioManager.abandonAudioFocus(this) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
	    	}
	    	return focusGranted;
	    }

		/**
		 * Only AUDIOFOCUS_REQUEST_GRANTED counts as granted, so a delayed grant (allowed by
		 * setAcceptsDelayedFocusGain) returns false. The track is then started later by the
		 * AUDIOFOCUS_GAIN callback.
		 */
		public boolean requestFocus() {
	    	AudioManager audioManager = (AudioManager)cgxSession_.context_.getSystemService(Context.AUDIO_SERVICE);
	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	    		focusGranted = (audioManager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
	    	}
	    	else {
	    		// Start listening for focus changes
	    		focusGranted = (audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
	    	}
	    	
	    	return focusGranted;
		}

		@Override
	    public void	onAudioFocusChange(int focusChange) {
	    	LogsManager.LogDebug("AACThreadedDecoderPlayer onAudioFocusChange" + " " + focusChange);

	        // Only gain restarts the track; all three loss kinds stop it, including the duckable
	        // one. Any other focusChange value is ignored.
	        switch (focusChange)
	        {
	        case AudioManager.AUDIOFOCUS_GAIN:
	        	focusGranted = true;
	            // resume playback
	            if (audioTrack != null)
	                audioTrack.play();
	        break;
	        case AudioManager.AUDIOFOCUS_LOSS:
	        	focusGranted = false;
	            // Lost focus for an unbounded amount of time: stop playback
	        	if (audioTrack != null) {
	        		audioTrack.stop();
	        	}
	        break;
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
	        	focusGranted = false;
	            // Lost focus for a short time: stop playback
	        	if (audioTrack != null) {
	        		audioTrack.stop();
	        	}
	        break;
	        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
	        	focusGranted = false;
	            // Lost focus for a short time with ducking allowed: stop playback as well
	        	if (audioTrack != null) {
	        		audioTrack.stop();
	        	}
	        break;
	        }
		}

		/**
		 * The track uses 44100 Hz, stereo and 16-bit PCM, which matches the format the outer
		 * thread configures on the decoder.
		 */
		public void run() {
	    	// Create the media player
	        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                        44100,
                        AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        32,
                        AudioTrack.MODE_STREAM);
			
	        LogsManager.LogDebug("AACThreadedDecoderPlayer audioFocus status = " + focusGranted);
	        
			// Start playing immediately if the audio focus is granted
			if (focusGranted)
				audioTrack.play();
			
	        // This array is indexed by the output buffer index and must be refetched when the
	        // codec reports INFO_OUTPUT_BUFFERS_CHANGED.
	        ByteBuffer[] outputBuffers = decoder_.getOutputBuffers();
        	MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
	        boolean skip = false; // Only every other output buffer is used
	        while (!isInterrupted()) {
				// The timeout is 2 microseconds, so the loop polls almost without waiting and
				// rechecks interruption on every pass.
				int outputIndex = decoder_.dequeueOutputBuffer(info, 2L);
				if (outputIndex >= 0) {
					// Select the valid region of the output buffer and play it
					if (info.size != 0 && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && !skip) {
						// The limit is set before the position so that the new position never
						// exceeds the old limit. WRITE_BLOCKING keeps this thread here until all
						// info.size bytes are queued.
						outputBuffers[outputIndex].limit(info.offset + info.size);
						outputBuffers[outputIndex].position(info.offset);
						audioTrack.write(outputBuffers[outputIndex], info.size, AudioTrack.WRITE_BLOCKING);
					}
					decoder_.releaseOutputBuffer(outputIndex, false);
					// Increment the counter
					if (!skip)
						decodedFrames += 1.0;
					// Trace: buffers 0, 1, 2 and 3 arrive; 0 and 2 are written and counted, 1 and
					// 3 are dropped, so decodedFrames ends at 2.
					skip = !skip;
				}
				else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
					outputBuffers = decoder_.getOutputBuffers();
				}
				else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
					LogsManager.LogDebug("AACThreadedDecoderPlayer warning change in audio data format in the middle of the stream !!! " + decoder_.getOutputFormat());
				}
			}
			
			// Close audio device
			abandonFocus();
	    	// Runs only after the loop ends, so the track is never stopped and released while a
	    	// write is in progress on this thread.
	    	audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
	    }
    }
	
	/**
	 * Supplies context_ for the focus calls and receives the audio statistics.
	 */
	public CGXSession cgxSession_ = null;
	/**
	 * Null until run() creates it, and stays null if creation fails.
	 */
	public MediaCodec decoder_ = null;
	public AudioFocusPlayer soundPlayer_ = null;
	
    public AudioDecoderThreadedAAC(CGXSession cgxSession) {
    	cgxSession_ = cgxSession;
    	decoder_ = null;
    	// cgxSession_ is assigned first because the player's constructor already requests focus
    	// through cgxSession_.context_.
    	soundPlayer_ = new AudioFocusPlayer();
    }
	
    /**
     * Stops the track but keeps it allocated, so Resume can call play() on it again.
     */
    public void Pause() {
    	if (soundPlayer_.audioTrack != null)
    	{
    		soundPlayer_.audioTrack.stop();
    	}

    	soundPlayer_.abandonFocus();
    }
    
    
    private native int GetDataForAudioDecoder(byte[] compressedData, int timeout);
    
	private native void SetDataForAudioPlayer(ByteBuffer rawData);
	
    /**
     * Restarts playback only if focus is granted immediately. Otherwise the player's
     * AUDIOFOCUS_GAIN callback starts it later.
     */
    public void Resume() {
    	boolean focus = soundPlayer_.requestFocus(); 
    	if(focus)
    	{
	       	if (soundPlayer_.audioTrack != null) {
	        	soundPlayer_.audioTrack.play();
	    	}
    	}
    }
    
    public void Start() {    	
    	start();
    }
   
	/**
	 * After join returns, run() has also interrupted and joined the player thread and released the
	 * codec. An InterruptedException during join is only printed.
	 */
	public void Stop() {
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	
    
    public void run() {
    	
    	// Create AAC configuration data buffer
    	byte aacConf[] = { 0x12, 0x10 };
		// The two bytes are passed to the codec unchanged as its "csd-0" setup data.
		final ByteBuffer aacConfBuffer = ByteBuffer.wrap(aacConf);
		
    	// Create the audio codec
		final MediaFormat mediaFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2);
		mediaFormat.setByteBuffer("csd-0", aacConfBuffer);
		
		// Create the decoder
		try {
			// On failure the thread returns before starting the player, so decoder_ stays null and
			// no statistics are reported.
			decoder_ = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
		}
		catch (IOException e) {
			// Codec not supported!!!
			e.printStackTrace();
			LogsManager.LogError("AACThreadedDecoderPlayer fatal error, audio decoder initialisation fail, exiting sound thread");
			return;
		}
        // No output surface, no crypto and flags 0 configure the codec as a decoder whose output
        // is read as ByteBuffers.
        decoder_.configure(mediaFormat, null, null, 0);
        decoder_.start();
        decoder_.getInputBuffers();

	    double sumDecodedFrames = 0.0;
	    double samplesT = 0.0;
	    long statsStartTimeStamp = System.currentTimeMillis();
    	// -1 means no input buffer is held; a zero-timeout dequeue returns a negative value when
    	// none is free, so it is retried on the next pass.
    	int decoderInputBufferIndex = -1;
        // Started only after decoder_.start(), because the player immediately dequeues output from
        // this codec.
        soundPlayer_.start();
    	
	    while (!isInterrupted()) {
    		double prevDecodedFrames = 0.0;
	    	// Dequeue an input buffer only when none is held
	    	if (decoderInputBufferIndex == -1)
	    		decoderInputBufferIndex = decoder_.dequeueInputBuffer(0L);

		    samplesT += 1.0;
		    // Each pass adds prevDecodedFrames minus the player's current counter. The sum is
		    // averaged over the passes in the window.
		    sumDecodedFrames += (prevDecodedFrames - soundPlayer_.decodedFrames);

	    	// The window is 10000 ms. The average is sent with type 2, and the counters and window
	    	// start are then reset.
	    	if ((System.currentTimeMillis() - statsStartTimeStamp) > 10000) {
	    		if (samplesT == 0)
	    			sumDecodedFrames = -1.0;
	    		else
	    			sumDecodedFrames = sumDecodedFrames / samplesT;
				cgxSession_.updateAudioStats(2, sumDecodedFrames);
				
				samplesT = 0.0;
				sumDecodedFrames = 0.0;
				statsStartTimeStamp = System.currentTimeMillis();
	    	}
		}
	    
	    // The player is joined before the codec is stopped, so it never dequeues from a stopped or
	    // released codec.
	    soundPlayer_.interrupt();
	    try {
			soundPlayer_.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	     
	    decoder_.stop();
	    decoder_.release();
	}
}
