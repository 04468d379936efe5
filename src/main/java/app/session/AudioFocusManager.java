/*
 * Shares one audio focus among a list of playables: every player is started while focus is held
 * and stopped when focus is lost or abandoned. addPlayer requests focus after adding, removePlayer
 * abandons it once the list is empty, and focus changes from the platform arrive in
 * onAudioFocusChange. lock_ guards focusHeld_ and players_ for all these callers. On Android O and
 * later the prebuilt request object is used, and earlier versions call the listener-based API.
 */
package app.session;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import app.dialog.Playable;

import com.melbero.logs.LogsManager;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AudioFocusManager implements AudioManager.OnAudioFocusChangeListener
{
	public AudioManager audioManager_=null;
	public AudioFocusRequest audioFocusRequest_=null;
	public Lock lock_=null;
	public boolean focusHeld_=false;
	/**
	 * Generated by the platform on Lollipop and later, 0 otherwise.
	 */
	public int audioSessionId_=0;
	public ArrayList<Playable> players_=null;
	
	public AudioFocusManager(Context context)
	{
		audioManager_=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		audioFocusRequest_=null;
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O)
		{
			AudioAttributes.Builder attrBuilder=new AudioAttributes.Builder();
	        attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC);
	        attrBuilder.setUsage(AudioAttributes.USAGE_GAME);
	        AudioFocusRequest.Builder frbuilder=new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
	        // With delayed gain accepted, a request can be granted later; requestFocus then leaves
	        // focusHeld_ false, and the players start on the AUDIOFOCUS_GAIN callback.
	        frbuilder.setAcceptsDelayedFocusGain(true);
	        frbuilder.setAudioAttributes(attrBuilder.build());
	        frbuilder.setOnAudioFocusChangeListener(this);
	        frbuilder.setWillPauseWhenDucked(false);
	        audioFocusRequest_=frbuilder.build();
		}
		lock_=new ReentrantLock();
		focusHeld_=false;
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.LOLLIPOP) 	audioSessionId_ = audioManager_.generateAudioSessionId();
		else											audioSessionId_=0;
		players_=new ArrayList<Playable>();
	}

	public boolean addPlayer(Playable player)
	{
		boolean success;
		
		lock_.lock();
		success=players_.add(player);
		if(success)
		{
			// A player that joins while focus is already held starts at once, because requestFocus
			// below returns early without replaying the list.
			if(focusHeld_)	player.Play();
		}
		lock_.unlock();
		
		if(success)	requestFocus();
		else		LogsManager.LogError("AudioFocusManager unable to add AudioPlayer "+player);
		return success;
	}

	public boolean removePlayer(Playable player)
	{
		boolean success;
		
		lock_.lock();
		success=players_.remove(player);
		if(success)
		{
			if(focusHeld_)	player.Stop();
		}
		lock_.unlock();
		
		if(success)
		{
			if(players_.size()==0)	abandonFocus();
		}
		else	LogsManager.LogError("AudioFocusManager unable to remove AudioPlayer "+player);
		return success;
	}
	
	@Override
	public void onAudioFocusChange(int focusChange)
	{
		LogsManager.LogDebug("AudioFocusManager::onAudioFocusChange "+focusChange);
		lock_.lock();
		switch (focusChange)
		{
			case AudioManager.AUDIOFOCUS_GAIN:
				focusHeld_=true;
				for(Playable player : players_)
					player.Play();
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			// Each of these loss kinds, transient and duckable included, stops all players; other
			// codes are ignored.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				focusHeld_=false;
				for(Playable player : players_)
					player.Stop();
				break;
		}
		lock_.unlock();
	}
	
	/**
	 * Returns true when focus was not held; otherwise returns focusHeld_ after the platform call,
	 * which is false once the abandon is granted.
	 */
	public boolean abandonFocus()
	{
		lock_.lock();
		if(!focusHeld_)
		{
			lock_.unlock();
			return true;
		}
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O)	focusHeld_=audioManager_.abandonAudioFocusRequest(audioFocusRequest_)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		else																	focusHeld_=audioManager_.abandonAudioFocus(this)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		if(!focusHeld_)
		{
			for(Playable player : players_)
				player.Stop();
		}
		lock_.unlock();
		return focusHeld_;
	}

	/**
	 * Returns whether focus is held afterwards; a granted request starts every player in the list.
	 */
	public boolean requestFocus()
	{
		lock_.lock();
		if(focusHeld_)
		{
			lock_.unlock();
			return true;
		}
		
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.O)			focusHeld_=(audioManager_.requestAudioFocus(audioFocusRequest_)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		else																			focusHeld_=(audioManager_.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)==AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
		if(focusHeld_)
		{
			for(Playable player : players_)
				player.Play();
		}
		lock_.unlock();
		return focusHeld_;		
	}	
	
}
