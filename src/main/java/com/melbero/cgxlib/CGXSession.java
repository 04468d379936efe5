/*
 * Connects a native streaming library to Android. The static initializer loads that library. The
 * constructor sets up Java state and then calls the native Constructor, and finalize calls
 * Destructor. Connection results, decoder and audio statistics, graph values and video resolution
 * turn into broadcasts that all carry one action string and a CallbackAction "Action" extra.
 * startCapture creates camera, microphone, GPS and sensor helpers. suspendInputs and resumeInputs
 * pause and restart them, and release tears everything down before the native disconnect.
 * onGlobalLayout and updateSurfaceSize compute the letterboxed surface size and offsets, which the
 * touch and mouse handlers use to map events into surface coordinates.
 */
package com.melbero.cgxlib;

import app.dialog.GamepadManual;
import app.audio.stream.MicStreamer;
import app.download.DownloadManager;
import app.sensors.GpsTracker;
import app.sensors.SensorTracker;
import app.session.AudioFocusManager;
import app.session.ObjectBinder;
import app.stream.ConnectThread;
import app.stream.StreamController;
import app.torlalia.GamepadInputHandler;
import app.torlalia.InputDeviceManager;

import android.Manifest;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.location.LocationManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.melbero.logs.LogsManager;

import java.text.DecimalFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.Lock;

import lombok.SneakyThrows;

public class CGXSession implements
	SurfaceHolder.Callback, ViewTreeObserver.OnGlobalLayoutListener,
	IDecoderInfoCom, DisplayManager.DisplayListener
{
	/**
	 * Formats with at most two fraction digits, so 1.2345 becomes "1.23" and 2.0 becomes "2". The
	 * decoder and audio stats strings both use it.
	 */
	public static DecimalFormat decimalFormat_;
	/**
	 * Matches the action string that every broadcast in this class uses, so a receiver registered
	 * with it gets every CallbackAction event.
	 */
	public static IntentFilter callbackIntentFilter;

	static {
		// Loading here, before any instance exists, lets the native methods resolve when the
		// constructor calls Constructor().
		System.loadLibrary("CGXLib");
		decimalFormat_ = new DecimalFormat("#.##");
		callbackIntentFilter = new IntentFilter("actioncallbackcgxsession_key");
	}

	/**
	 * Sent as the "Action" extra of each broadcast. Receivers tell events apart by this value, not
	 * by the intent action.
	 */
	public enum CallbackAction {
		NONE,
		START,
		QUIT,
		CONNEXION_RESULT_ERROR,
		CONNEXION_RESULT_SUCCESS,
		VIDEO_RESOLUTION_INFO,
		VIDEO_RESOLUTION_UPDATE_VIEW,
		VIDEO_STATISTICS,
		DECODER_END,
		AUDIO_STATISTICS,
		UPDATE_CONFIG,
		DISPLAY_CONFIG,
		DISPLAY_KEYBOARD,
		STATISTICS,
		NETWORK_CUT,
		GRAPH_UPDATE,
	}

	public enum DeviceType {
		UNKNOWN,
		PHONE,
		TV,
	}

	public long thisC_ = 0;

	public Context context_ = null;
	public SharedPreferences sharedPreferences_ = null;
	public boolean connected_ = false;
	public DeviceType deviceType_ = DeviceType.UNKNOWN;

	public Config config_ = null;

	public WindowManager windowManager_ = null;
	public H26XDecoder videoDecoder_ = null;
	public AudioFocusManager audioFocus_ = null;

	public long remoteInputsUDPC_ = 0;
	public GamepadInputHandler gamepadHandler = null;
	public StreamController cameraStream_ = null;
	public MicStreamer audioThread_ = null;
	public SensorTracker sensorThread_ = null;
	public GpsTracker locationListener_ = null;
	public GamepadManual gamepadManual_ = null;

	public SurfaceView surfaceView_ = null;
	public GLSurfaceView glView_ = null;
	public ArrayBlockingQueue<H26XDecoder.DecodedFrame> decodedFrameQueue_ = null;
	public ArrayBlockingQueue<H26XDecoder.DecodedFrame> pendingFrameQueue_ = null;

	public Lock stateLock_ = null;
	public View rootView_ = null;
	/**
	 * Sizes start at 1 rather than 0, so the first real layout differs from them and triggers
	 * updateSurfaceSize, and the aspect divisions never see zero.
	 */
	public int surfaceWidth_ = 1;
	public int surfaceHeight_ = 1;
	public float videoAspect_ = 1.0f;
	public int screenWidth_ = 1;
	public int screenHeight_ = 1;
	public float screenAspect_ = 1.0f;
	/**
	 * Margins of the letterboxed surface inside the screen, from updateSurfaceSize. Touch and
	 * mouse handlers subtract them to get surface coordinates.
	 */
	public int offsetX_ = 0;
	public int offsetY_ = 0;

	public String videoResolutionInfo_ = "";
	public String decoderStats_ = "";
	public String audioStats_ = "";

	public CGXSession(Context context, Config config, Bundle savedInstanceState) {
		context_ = context;
		config_ = config;
		if(savedInstanceState != null) {
			// A saved instance state can carry the existing GamepadManual through a binder, so
			// recreation reuses it instead of creating a new one from the URL.
			ObjectBinder binder = (ObjectBinder)savedInstanceState.getBinder("gamepad-manual-picture");
			if(binder != null) {
				gamepadManual_ = (GamepadManual)binder.getValue();
			}
		}
		if(gamepadManual_ == null) {
			String gamepadManualURL = config_.GetString(Config.BaseTypeString.GamepadManualURL);
			// A null or empty URL leaves gamepadManual_ null, and HaveGamepadManual then returns
			// false.
			if(gamepadManualURL != null && !gamepadManualURL.isEmpty()) {
				gamepadManual_ = GamepadManual.create(context_, gamepadManualURL);
			}
		}

		sharedPreferences_ = context_.getSharedPreferences("settings",
			Context.MODE_PRIVATE);
		UiModeManager uiModeManager =
			(UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
		// Any UI mode other than television, not only phones, is classed as PHONE.
		if(uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION) {
			deviceType_ = DeviceType.PHONE;
			config_.SetString(Config.BaseTypeString.Device, "Phone");
		}
		else {
			deviceType_ = DeviceType.TV;
			config_.SetString(Config.BaseTypeString.Device, "TV");
		}

		audioFocus_ = new AudioFocusManager(context_);

		remoteInputsUDPC_ = 0;
		gamepadHandler = null;
		cameraStream_ = null;
		audioThread_ = null;
		sensorThread_ = null;

		// The native Constructor runs last, after every Java field it might read has been set.
		Constructor();
	}

	// Broadcasts NETWORK_CUT when normalExit is false, otherwise stops the capture threads and broadcasts QUIT
	public void ExitSession(boolean normalExit) {
		// On an abnormal exit only NETWORK_CUT is broadcast; camera and microphone threads are
		// left running and QUIT is not sent.
		if(!normalExit) {
			Intent intent = new Intent("actioncallbackcgxsession_key");
			intent.putExtra("Action", CallbackAction.NETWORK_CUT);
			context_.sendBroadcast(intent);
			return;
		}
		if(cameraStream_ != null)
		{
			cameraStream_.stopAll();
			cameraStream_ = null;
		}
		if(audioThread_ != null)
		{
			audioThread_.interrupt();
			// The streamer's lock is held while its recorder thread is interrupted and joined. The
			// streamer is interrupted again before unlocking. It is joined only after unlock, so
			// the wait is not on a thread that may itself need that lock.
			audioThread_.lock.lock();

			if(audioThread_.recorder != null) {
				if(audioThread_.recorder.isAlive()) {
					try {
						audioThread_.recorder.interrupt();
						audioThread_.recorder.join();
					} catch(InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}

			audioThread_.interrupt();
			audioThread_.lock.unlock();
			try {
				audioThread_.join();
			} catch(InterruptedException ex) {
				ex.printStackTrace();
			}
			audioThread_ = null;
		}

		Intent intent = new Intent("actioncallbackcgxsession_key");
		intent.putExtra("Action", CallbackAction.QUIT);
		context_.sendBroadcast(intent);
	}

	public Bitmap GamepadManual() {
		if(gamepadManual_ != null) {
			// Reads the bitmap under the manual's monitor. Returns null when there is no manual.
			synchronized(gamepadManual_) {
				return gamepadManual_.bitmap;
			}
		}
		return null;
	}
	public boolean HaveGamepadManual() {
		return gamepadManual_ != null;
	}
	public void SessionConnectError(int errorCode, String error) {
		connected_ = false;
		Intent intent = new Intent("actioncallbackcgxsession_key");
		intent.putExtra("Action", CallbackAction.CONNEXION_RESULT_ERROR);
		intent.putExtra("ErrorCode", errorCode);
		intent.putExtra("Error", error);
		context_.sendBroadcast(intent);
	}
	public void SessionConnectSuccess() {
		connected_ = true;
		Intent intent = new Intent("actioncallbackcgxsession_key");
		intent.putExtra("Action", CallbackAction.CONNEXION_RESULT_SUCCESS);
		context_.sendBroadcast(intent);
	}
	@Override
	public void UpdateDecoderStats(double totalTime, double avgProcessTime, double avgFrameStacked) {
		decoderStats_ = "Video Decoder: AvgFrameStacked: "+decimalFormat_.format(avgFrameStacked);
	}
	@Override
	public void DecoderEnd() {
	}

	public void UpdateGraph(long totalBytesDec, double eventTS, long totalAVBytesDec, int ackByteDec,
		int videoPipeSize, int waitNumArray, int lastFrameNumReadyToRender,
		int frameWaitingCounter, int averagePendingFrameCounter, int warningQualityDropCounter,
		int warningCatastrophicModeCounter)
	{
		// Receivers read this array by position: index 0 and 1 are the screen size, then the
		// counters in parameter order, widened to long.
		long[] values = new long[]{
			screenWidth_,
			screenHeight_,
			totalBytesDec,
			totalAVBytesDec,
			ackByteDec,
			videoPipeSize,
			waitNumArray,
			lastFrameNumReadyToRender,
			frameWaitingCounter,
			averagePendingFrameCounter,
			warningQualityDropCounter,
			warningCatastrophicModeCounter
		};

		Intent intent = new Intent("actioncallbackcgxsession_key");
		intent.putExtra("Action", CallbackAction.GRAPH_UPDATE);
		intent.putExtra("EventTS", eventTS);
		intent.putExtra("Values", values);
		context_.sendBroadcast(intent);
	}

	@Override
	public void UpdateVideoResolution(int width, int height) {
		// For 1920x1080 this gives about 1.778. The new aspect only takes effect on the next
		// updateSurfaceSize call, which this method does not make.
		videoAspect_ = (float)width / (float)height;
		videoResolutionInfo_ = "Resolution: "+width+"x"+height;

		Intent intent = new Intent("actioncallbackcgxsession_key");
		intent.putExtra("Action", CallbackAction.VIDEO_RESOLUTION_INFO);
		intent.putExtra("Width", width);
		intent.putExtra("Height", height);
		context_.sendBroadcast(intent);
	}

	public boolean handleGamepadMotion(MotionEvent event) {
		if(gamepadHandler == null)
			return false;
		// Mouse is tested as a bit mask because its source value can carry extra class bits.
		// Joystick below is compared exactly, so a source combining joystick with other bits is
		// not handled.
		if((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
			// Moved into surface coordinates like in handleTouchEvent, and back after.
			event.offsetLocation(-offsetX_, -offsetY_);
			boolean processed = gamepadHandler.onMotionAxes(event, surfaceWidth_, surfaceHeight_);
			event.offsetLocation(offsetX_, offsetY_);
			return processed;
		} else if(event.getSource() == InputDevice.SOURCE_JOYSTICK) {
			return gamepadHandler.onMotion(event);
		}
		return false;
	}

	public Context getContext() {
		return context_;
	}
	public void startCapture() {
		if(ContextCompat.checkSelfPermission(context_, Manifest.permission.CAMERA)
			== PackageManager.PERMISSION_GRANTED) {
			if(config_.getExtra(Config.BaseTypeExtra.Camera) != null) {
				// Each helper is created only when its field is null, so repeated calls never
				// start a second camera, microphone, GPS or sensor helper.
				if(cameraStream_ == null) {
					LogsManager.LogInfo("CGXSession starting video for webcam");
					cameraStream_ = new StreamController();
					// The stored preference defaults to enabled when it has never been set.
					boolean enabled = sharedPreferences_.getBoolean("cameraStream", true);
					cameraStream_.setEnabled(enabled);

					StreamController stream = cameraStream_;
					// Stops any threads already on the controller before a new session and config
					// are assigned to it.
					if(stream.connectThread != null || stream.encoderThread != null || stream.cameraThread != null) {
						stream.stopAll();
					}
					stream.session = this;
					stream.config = config_.getExtra(Config.BaseTypeExtra.Camera);
					// ConnectThread is created only on API 21 and above, so stream.connectThread
					// stays null on older devices.
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						stream.connectThread = new ConnectThread(stream);
					}
				}
			}
		}

		if(ContextCompat.checkSelfPermission(context_, Manifest.permission.RECORD_AUDIO)
			== PackageManager.PERMISSION_GRANTED) {
			if(config_.getExtra(Config.BaseTypeExtra.Micro) != null) {
				if(audioThread_ == null) {
					LogsManager.LogInfo("CGXSession starting micro for webcam");
					audioThread_ = new MicStreamer(this, config_.getExtra(Config.BaseTypeExtra.Micro));
					boolean enabled = sharedPreferences_.getBoolean("microStream", true);
					// The running flag and the recorder's recording state are both set before
					// start(), so the thread begins in the preferred state.
					audioThread_.running = enabled;
					if(audioThread_.recorder != null) {
						audioThread_.recorder.setRecording(enabled);
					}
					audioThread_.start();
				}
			}
		}

		if(ContextCompat.checkSelfPermission(context_, Manifest.permission.ACCESS_FINE_LOCATION)
			== PackageManager.PERMISSION_GRANTED) {
			if(locationListener_ == null) {
				locationListener_ = new GpsTracker(this);
			}
		}
		// Sensors need no runtime permission, so this helper is created whatever permission checks
		// failed above.
		if(sensorThread_ == null) {
			sensorThread_ = new SensorTracker(this);
		}
	}
	public native void Connect();
	public int getAudioSessionId() {
		return audioFocus_.audioSessionId_;
	}
	/**
	 * Stops everything in order and ends in the native disconnect. config_ is null afterwards, so
	 * methods that read config_ (isTorlaLiaEnabled, attachSurface with a surface) must not run
	 * after this.
	 */
	public void release() {
		connected_ = false;

		// Release GamepadManual
		if(gamepadManual_ != null) {
			// Download threads are interrupted but not joined; the list is cleared so no
			// references remain.
			DownloadManager downloadManager = gamepadManual_.loader;
			for(int i = 0; i < downloadManager.threads.size(); ++i) {
				downloadManager.threads.get(i).interrupt();
			}
			downloadManager.threads.clear();
			gamepadManual_ = null;
		}

		// Stop the sensor and video decoder threads
		if(sensorThread_ != null) {
			synchronized(sensorThread_) {
				sensorThread_.interrupt();
				try {
					sensorThread_.join();
				} catch(InterruptedException ex) {
				}

				// Slots are marked unregistered with period Integer.MAX_VALUE here. suspendInputs,
				// by contrast, leaves registered true so resumeInputs can register again with the
				// same period.
				for(SensorTracker.SensorSlot slot : sensorThread_.slots_) {
					if(slot.sensor != null && slot.registered) {
						sensorThread_.sensorManager_.unregisterListener(sensorThread_, slot.sensor);
						slot.registered = false;
						slot.periodUs = Integer.MAX_VALUE;
					}
				}
				sensorThread_.fastestSlot_ = null;
			}
			sensorThread_ = null;
		}

		// The decoder is interrupted and joined before the surface-related state below is dropped.
		if(videoDecoder_ != null) {
			videoDecoder_.interrupt();
			try {
				videoDecoder_.join();
			} catch(InterruptedException ex) {
				ex.printStackTrace();
			}
			videoDecoder_ = null;
		}

		DisplayManager dm = (DisplayManager)context_.getSystemService(Context.DISPLAY_SERVICE);
		dm.unregisterDisplayListener(this);
		windowManager_ = null;

		if(gamepadHandler != null) {
			gamepadHandler.inputManager.unregisterInputDeviceListener(gamepadHandler);
			gamepadHandler.remoteInputs.Stop();
			gamepadHandler = null;
		}

		if(audioFocus_ != null) {
			audioFocus_.abandonFocus();
		}

		// Cleared just before the native disconnect. Any later read of config_ throws a
		// NullPointerException.
		config_ = null;
		DisconnectC();
	}

	public void sendDisplayConfig() {
		Intent intent = new Intent("actioncallbackcgxsession_key");
		intent.putExtra("Action", CallbackAction.DISPLAY_CONFIG);
		context_.sendBroadcast(intent);
	}

	@Override
	@SneakyThrows
	public void finalize() {
		LogsManager.LogDebug("CGXSession::finalize");
		// The native Destructor runs before the superclass finalizer. @SneakyThrows lets the
		// Throwable from super.finalize pass without a throws clause.
		Destructor();
		super.finalize();
	}
	public void suspendInputs() { // Suspend VideoDecoder and CGXSession
		if(cameraStream_ != null && cameraStream_.cameraThread != null) {
			cameraStream_.cameraThread.stopRepeating();
		}
		if(audioThread_ != null && audioThread_.recorder != null) {
			audioThread_.recorder.audioRecord.stop();
		}
		// Listeners are unregistered but slot.registered stays true. resumeInputs uses that flag
		// to know which sensors to register again.
		if(sensorThread_ != null) {
			synchronized(sensorThread_) {
				for(SensorTracker.SensorSlot slot : sensorThread_.slots_) {
					if(slot.sensor != null && slot.registered) {
						sensorThread_.sensorManager_.unregisterListener(sensorThread_, slot.sensor);
					}
				}
			}
		}

		if(locationListener_ != null) {
			synchronized(locationListener_) {
				if(locationListener_.locationManager_ != null) {
					locationListener_.locationManager_.removeUpdates(locationListener_);
				}
			}
		}

		if(videoDecoder_ != null) {
			videoDecoder_.onPause();
		}

		if(glView_ != null) {
			glView_.onPause();
		}

		if(audioFocus_ != null) {
			audioFocus_.abandonFocus();
		}

		// The native Pause runs after every Java-side input and the renderer have been paused.
		Pause();
	}
	public void resumeInputs() {
		if(cameraStream_ != null && cameraStream_.cameraThread != null) {
			// Restarts the camera's repeating capture; null is passed as its only argument.
			cameraStream_.cameraThread.startRepeating(null);
		}
		if(audioThread_ != null && audioThread_.recorder != null) {
			// The microphone restarts only if the recorder was recording, so a user-disabled
			// microphone stays off after resume.
			if(audioThread_.recorder.recording) {
				audioThread_.recorder.audioRecord.startRecording();
			}
		}
		if(sensorThread_ != null) {
			synchronized(sensorThread_) {
				for(SensorTracker.SensorSlot slot : sensorThread_.slots_) {
					if(slot.sensor != null && slot.registered) {
						sensorThread_.sensorManager_.registerListener(sensorThread_, slot.sensor, slot.periodUs);
					}
				}
			}
		}

		if(locationListener_ != null) {
			synchronized(locationListener_) {
				// GPS updates are requested again only for a positive interval. The 0.0f minimum
				// distance means updates are not filtered by movement.
				if(locationListener_.interval_ > 0) {
					if(locationListener_.locationManager_ != null) {
						locationListener_.locationManager_.requestLocationUpdates(
							LocationManager.GPS_PROVIDER,
							locationListener_.interval_,
							0.0f,
							locationListener_);
					}
				}
			}
		}

		if(videoDecoder_ != null) {
			videoDecoder_.onResume();
		}

		if(glView_ != null) {
			glView_.onResume();
		}

		if(audioFocus_ != null) {
			audioFocus_.requestFocus();
		}

		// The native Resume runs last, mirroring suspendInputs.
		Resume();
	}

	public boolean isTorlaLiaEnabled() {
		// A TorlaLia configuration string alone enables it. Without one, the TorlaLiaEnabled flag
		// decides, and a missing flag (null) counts as false.
		Boolean enabled = config_.GetString(Config.BaseTypeString.TorlaLiaConfiguration) != null;
		if(!enabled) {
			enabled = config_.GetBool(Config.BaseTypeBool.TorlaLiaEnabled);
			if(enabled == null) enabled = false;
		}
		return enabled;
	}
	@Override
	public void onDisplayAdded(int displayId) {
		LogsManager.LogDebug("onDisplayAdded "+displayId);
	}
	@Override
	public void onDisplayChanged(int displayId) {
		LogsManager.LogDebug("onDisplayChanged "+displayId);
		// Only changes to the default display matter, because it alone sets the decoder's render
		// rate.
		if(displayId != Display.DEFAULT_DISPLAY)
			return;

		float renderRate = windowManager_.getDefaultDisplay().getRefreshRate();

		LogsManager.LogDebug("Display render rate = "+renderRate);
		if(videoDecoder_ != null)
			videoDecoder_.setRenderRate(renderRate);
	}
	@Override
	public void onDisplayRemoved(int displayId) {
		LogsManager.LogDebug("onDisplayRemoved "+displayId);
	}

	@Override
	public void onGlobalLayout()
	{
		int newScreenWidth_ = rootView_.getWidth();
		int newScreenHeight_ = rootView_.getHeight();
		// Global layout fires on every layout pass. Recomputing only when the size changes avoids
		// redundant setFixedSize calls; for example, 2400x1080 gives an aspect of about 2.22.
		if (newScreenWidth_ != screenWidth_ || newScreenHeight_ != screenHeight_)
		{
			screenWidth_ = newScreenWidth_;
			screenHeight_ = newScreenHeight_;

			screenAspect_ = (float)screenWidth_ / (float)screenHeight_;

			LogsManager.LogDebug("Screen size: " + screenWidth_ + "x" + screenHeight_ + " : " + screenAspect_);
			updateSurfaceSize();
		}
	}

	@Override
	public void surfaceCreated(@NonNull SurfaceHolder holder) {

	}

	@Override
	public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
		// Android calls surfaceChanged at least once after creation, so attaching here also covers
		// the first surface. This is why surfaceCreated is empty.
		attachSurface(holder.getSurface());
	}

	@Override
	public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
		attachSurface(null);
	}

	public boolean handleTouchEvent(MotionEvent event) {
		if(gamepadHandler == null)
			return false;

		boolean processed = false;
		// The offset is undone before returning because the same MotionEvent keeps travelling
		// through the view system in screen coordinates.
		event.offsetLocation(-offsetX_, -offsetY_);
		GamepadInputHandler handler = gamepadHandler;
		int width = surfaceWidth_;
		int height = surfaceHeight_;
		if((event.getSource() & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) {
			processed = handler.onMotionAxes(event, width, height);
		} else if(event.getSource() == InputDevice.SOURCE_TOUCHSCREEN) {
			// The virtual pad view gets the event first, unhandled touches go to the server
			View view = handler.targetView;
			if(view == null || !view.dispatchTouchEvent(event)) {
				processed = sendTouchEvent((InputDeviceManager)handler, event, width, height);
			} else {
				processed = true;
			}
		}
		event.offsetLocation(offsetX_, offsetY_);

		return processed;
	}

	// Fills up to 5 touch points (state, x, y) normalized to the surface size and sends them
	private static boolean sendTouchEvent(InputDeviceManager handler, MotionEvent event, int width, int height) {
		// touchPoints holds 5 slots of 3 floats each: packed state and counter, x, y. State 2 is
		// down, 1 is move, 0 is up, and 4 marks a slot left idle.
		int actionIndex = event.getActionIndex();
		int pointerId = event.getPointerId(actionIndex);
		float x = event.getX(actionIndex);
		float y = event.getY(actionIndex);

		for(int i = 0; i < 5; i++) {
			// A slot whose state bits were 0 (released on the last send) becomes 4. The server
			// then sees a release only once before the slot turns idle.
			if((0xF & (int)handler.touchPoints[i * 3]) == 0) {
				handler.touchPoints[i * 3] = 4.0f;
			}
		}

		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			// Pointer ids 5 and above have no slot and are ignored. For example, x=540 on a width
			// of 1080 is stored as 0.5.
			if(pointerId < 5) {
				setTouchPoint(handler.touchPoints, pointerId, 2.0f, x / width, y / height);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			if(pointerId < 5) {
				// The counter resets on release and is incremented to 1 later in this same call.
				handler.touchCounters[pointerId] = 0;
				setTouchPoint(handler.touchPoints, pointerId, 0.0f, x / width, y / height);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Only the first five pointer indices are scanned, so a low-id pointer at index five
			// or higher misses this move.
			for(int i = 0; i < Math.min(event.getPointerCount(), 5); i++) {
				int id = event.getPointerId(i);
				if(id < 5) {
					setTouchPoint(handler.touchPoints, id, 1.0f, event.getX(i) / width, event.getY(i) / height);
				}
			}
			break;
		default:
			LogsManager.LogDebug("Unknown touch action: " + event.getActionMasked() + " on "
				+ event.getActionIndex());
			// Unhandled actions, such as cancel, return false with nothing sent, but the idle
			// marking above has already changed touchPoints.
			return false;
		}

		for(int i = 0; i < 5; i++) {
			int[] counters = handler.touchCounters;
			// Each call increments every slot's counter, stopping at 15 so it fits in 4 bits.
			if(counters[i] < 15) {
				counters[i]++;
			}
			// Low 4 bits hold the touch state, the bits above hold the counter
			float[] points = handler.touchPoints;
			// State 1 with counter 3 packs to 1 + 48 = 49. On the next call, 0xF & 49 recovers the
			// state 1.
			points[i * 3] = (0xF & (int)points[i * 3]) + (handler.touchCounters[i] << 4);
		}
		handler.remoteInputs.SendTouchEvent(handler.touchPoints, 5);
		return true;
	}

	private static void setTouchPoint(float[] points, int id, float state, float x, float y) {
		points[id * 3] = state;
		points[id * 3 + 1] = clampUnit(x);
		points[id * 3 + 2] = clampUnit(y);
	}

	/**
	 * Events outside the surface, such as those in the letterbox margins, clamp to the nearest
	 * edge.
	 */
	private static float clampUnit(float value) {
		if(value < 0.0f) {
			return 0.0f;
		} else if(value > 1.0f) {
			return 1.0f;
		}
		return value;
	}

	public void attachSurface(Surface surface)
	{
		// Without a decoder, surface changes are dropped. Nothing stores the surface for later.
		if(videoDecoder_ == null)
			return;
		// A null surface leaves a render rate of 0, and that is what the decoder receives on
		// detach.
		Float renderRate = 0.0f;
		if (surface != null) {

			// Display frames at the server frame rate
			float serverCaptureRate = config_.GetInt(Config.BaseTypeInt.ServerCaptureRate);
			// Surface.setFrameRate exists only from API 30, so older devices keep the display's
			// default pacing.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

				LogsManager.LogDebug("Surface set frame rate to " + serverCaptureRate);

				surface.setFrameRate(serverCaptureRate, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
			}

			// Use the configured refresh rate, otherwise default to the display refresh rate.
			renderRate = config_.GetFloat(Config.BaseTypeFloat.DisplayRefreshRate);
			// A configured DisplayRefreshRate overrides the display's own rate; the display rate
			// is used only when the config value is null.
			if (renderRate == null) {
				renderRate = windowManager_.getDefaultDisplay().getRefreshRate();
			}
		}
		LogsManager.LogDebug("Display refresh rate is "+renderRate);
		// Surface and render rate are set under the decoder's surface lock, so the decoder never
		// sees one updated without the other.
		videoDecoder_.surfaceLock.lock();
		videoDecoder_.surface = surface;
		videoDecoder_.setRenderRate(renderRate);
		videoDecoder_.surfaceLock.unlock();
	}

	public void updateSurfaceSize() {
		surfaceWidth_ = screenWidth_;
		surfaceHeight_ = screenHeight_;
		// The wider ratio decides which side is reduced. For a 2400x1080 screen (2.22) and 16:9
		// video (1.778), the width becomes 1080 × 1.778 ≈ 1920, so offsetX_ = (2400 − 1920) / 2 =
		// 240 and offsetY_ = 0.
		if (videoAspect_ >= screenAspect_) {
			surfaceHeight_ = (int)((float)surfaceWidth_ / videoAspect_);
		} else {
			surfaceWidth_ = (int)((float)surfaceHeight_ * videoAspect_);
		}
		offsetX_ = (screenWidth_ - surfaceWidth_) / 2;
		offsetY_ = (screenHeight_ - surfaceHeight_) / 2;

		SurfaceView view = surfaceView_;

		// glView_ is dereferenced unconditionally, so both views must be set before layout calls
		// this method. A visible GL view takes the fixed size in place of surfaceView_.
		if(glView_.getVisibility() == View.VISIBLE)
			view = glView_;

		view.getHolder().setFixedSize(surfaceWidth_, surfaceHeight_);
	}
	public void updateAudioStats(int numThread, double avgFrameStacked) {
		// With 2 threads and 1.5 stacked frames this gives "Audio: NbThread: 2 AvgFrameStacked:
		// 1.5".
		audioStats_ = "Audio: NbThread: "+numThread+" AvgFrameStacked: "+decimalFormat_.format(avgFrameStacked);
	}
	public native void RequireVideoIDRFrame();
	public native String StatisticsToStringC();

	/**
	 * Constructor is called at the end of the Java constructor, Destructor from finalize, Pause
	 * and Resume at the end of suspendInputs and resumeInputs, and DisconnectC last in release.
	 */
	public final native void Constructor();
	public final native void Destructor();
	public final native void InterruptConnectC();
	public final native void Pause();
	public final native void Resume();
	public final native void DisconnectC();
}
