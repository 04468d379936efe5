/*
 * Plays raw 16-bit PCM that native code delivers, through an AudioTrack bound to the session's
 * audio session id. run() registers the player with the session's focus handler, which drives it
 * through the Playable Play and Stop methods. run() then keeps pulling data until interrupted, and
 * finally unregisters the player and releases the track.
 */
package com.melbero.cgxlib;

import app.dialog.Playable;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayer extends Thread implements Playable {

	public long thisC_ = 0L;
	public CGXSession cgxSession_ = null;
	public AudioTrack player_ = null;
	
	/**
	 * channels equal to 1 selects mono; any other value selects stereo.
	 */
	public AudioPlayer(long thisC, CGXSession cgxSession, int sampleRate, int channels) {
		thisC_ = thisC;
		cgxSession_ = cgxSession;
		int audioSessionId = cgxSession_.getAudioSessionId();
		player_ = new AudioTrack(AudioManager.STREAM_MUSIC,
                                    sampleRate,
                                    (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                                    AudioFormat.ENCODING_PCM_16BIT,
                                    32,
                                    AudioTrack.MODE_STREAM,
                                    audioSessionId);
		
	}
	
	@Override
	public void run() {
		
		// Create receive data buffer
		int buffersSize = 3840 * 100;
		
		byte[] receiveBuffer = new byte[buffersSize];
		int timeOut = 2000;
		
		cgxSession_.audioFocus_.addPlayer(this);
		while (!isInterrupted()) {
			// The native call waits up to timeOut (2000) and returns the byte count. Zero or
			// negative counts are skipped, so the loop rechecks interruption.
			int bytes = GetDataForAudioPlayer(receiveBuffer, timeOut);
			if (bytes <= 0)
				continue;
			// Assume we need to write everything we get, don't try to resend or worry about errors
			if (player_.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
				player_.write(receiveBuffer, 0, bytes);
		}

		// Unregister first, so focus changes no longer reach the player, then destroy it
		cgxSession_.audioFocus_.removePlayer(this);
		
		// Runs after removePlayer, so the focus handler can no longer call Play or Stop on a
		// released track.
		player_.stop();
		player_.release();
		player_ = null;
	}

	@Override
	public void Stop() {
		if (player_ != null)
			player_.stop();
	}
	
	@Override
	public void Play() {
		if (player_ != null)
			player_.play();
	}
	
	private native int GetDataForAudioPlayer(byte[] receiveBuffer, int timeOut);

	/**
	 * Writes immediately whatever the play state is, and fails with a NullPointerException once
	 * run() has set player_ to null.
	 */
	public void PlayBuffer(int channels, byte[] data) {
		player_.write(data, 0, data.length);
	}
}
