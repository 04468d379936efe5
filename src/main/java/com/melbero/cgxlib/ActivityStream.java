/*
 * Hosts one streaming session. onCreate parses the Config extra, builds the CGXSession around the
 * layout's views, picks GL or surface rendering, and connects on a background thread. The session
 * reports back through broadcasts that actionReceiver hands to onAction on the main thread.
 * Success starts inputs and capture; errors and quit finish the activity. Touch, motion and key
 * events go first to the session or InputDeviceManager and reach normal dispatch only when not
 * consumed. The pad root follows the video surface size through padFit. onDestroy stops the
 * broadcasts, exits the session if upstreams remain, and releases it.
 */
package com.melbero.cgxlib;

import static com.melbero.logs.LogsManager.LogDebug;

import app.dialog.ConfigDialog;
import app.dialog.ConfigMenu;
import app.dialog.VideoGLRenderer;
import app.AppSettings;
import app.session.GraphView;
import app.session.LocaleHelper;
import app.session.PlotTask;
import app.torlalia.DelayedSendTask;
import app.torlalia.GamepadLayout;
import app.torlalia.InputDeviceManager;
import app.torlalia.LayoutListener;
import app.torlalia.VirtualControl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;

/**
 * The streaming screen: builds the session from the START extras, connects it, shows the video,
 * the on-screen pad and the stats, routes the inputs and answers the session's broadcasts.
 */
public class ActivityStream extends AppCompatActivity
{
	/**
	 * Null when onCreate found no usable config and again after onDestroy; the receiver, stats,
	 * padFit and dispatch callbacks check it before use.
	 */
	public CGXSession session = null;
	/**
	 * Set only when the connection succeeds; until then key events go straight to the default
	 * dispatch.
	 */
	public InputDeviceManager inputs = null;
	public RelativeLayout padRoot = null;
	public TextView statsView = null;
	public GraphView graphView = null;
	/**
	 * The pad root size at the last layoutPad, or -1 before the first one. padFit lays the pad out
	 * again only after it was placed once and its size has since changed.
	 */
	public int padWidth = -1, padHeight = -1;
	/**
	 * Previous totalBytesDec value; -1 means there is no sample yet, so the first plot call only
	 * records it.
	 */
	public long lastBytes = -1;
	public double lastEventTS = 0;
	public float peakRate = 0;
	/**
	 * Main-looper handler for the stats loop and the display and input-device listeners; onDestroy
	 * removes everything posted to it.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());

	public final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Action is a Serializable enum extra. Intents without it, or that arrive once the
			// session is gone, are ignored.
			CGXSession.CallbackAction action = (CGXSession.CallbackAction) intent.getSerializableExtra("Action");
			if (action != null && session != null)
				onAction(action, intent);
		}
	};

	public final Runnable statsUpdate = new Runnable() {
		@Override
		public void run() {
			// The loop ends for good once the session or its config is gone; otherwise it reposts
			// itself every second.
			if (session == null || session.config_ == null)
				return;
			statsView.setText(session.videoResolutionInfo_ + "\n" + session.decoderStats_ + "\n"
				+ session.audioStats_ + "\n" + session.StatisticsToStringC());
			handler.postDelayed(this, 1000);
		}
	};

	// The pad root covers the video, where CGXSession.handleTouchEvent sends the touches; the pad is
	// laid out again when that size changes
	public final ViewTreeObserver.OnGlobalLayoutListener padFit = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if (session == null)
				return;
			ViewGroup.LayoutParams params = padRoot.getLayoutParams();
			// First makes the pad root match the video surface size, centred. The setLayoutParams
			// call causes another layout pass, where the else branch lays the pad out again if the
			// root's measured size differs from the last layoutPad.
			if (params.width != session.surfaceWidth_ || params.height != session.surfaceHeight_)
				padRoot.setLayoutParams(new FrameLayout.LayoutParams(session.surfaceWidth_, session.surfaceHeight_, Gravity.CENTER));
			else if (padWidth >= 0 && (padRoot.getWidth() != padWidth || padRoot.getHeight() != padHeight))
				layoutPad(inputs.torlaLia);
		}
	};

	@Override
	public void attachBaseContext(Context base) {
		// The locale is applied here, before any resource is loaded, so that layouts and toasts
		// use the saved session language.
		super.attachBaseContext(LocaleHelper.wrap(base));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		LogDebug("ActivityStream::onCreate");
		super.onCreate(savedInstanceState);
		// Keeps the screen on for as long as the stream is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.cgxlib_activity_stream);

		// the config comes as a document with its format, or as the logo's "key: value" lines
		Bundle extras = getIntent().getExtras();
		// The logo's ArrayList of lines is joined with newlines and parsed with a null format;
		// only the String form carries a ConfigHolderType.
		Object configExtra = extras != null ? extras.get("Config") : null;
		String configString = null;
		String format = null;
		if (configExtra instanceof ArrayList) {
			configString = String.join("\n", (ArrayList<String>) configExtra);
		} else if (configExtra instanceof String) {
			configString = (String) configExtra;
			format = extras.getString("ConfigHolderType");
		}
		// A null result from Config.create, like a missing extra, ends the activity before any
		// session exists.
		Config config = configString != null ? Config.create(this, Config.TypeConfig.Base, configString, format) : null;
		if (config == null) {
			LogDebug("ActivityStream: no usable config");
			finish();
			// Returning here leaves session null, so onDestroy skips the receiver and session
			// cleanup.
			return;
		}

		// The view fields are filled right after construction and before any listener that reads
		// them is registered.
		session = new CGXSession(this, config, extras);
		session.windowManager_ = getWindowManager();
		session.rootView_ = findViewById(R.id.streamRoot);
		session.surfaceView_ = (SurfaceView) findViewById(R.id.surfaceView);
		session.glView_ = (GLSurfaceView) findViewById(R.id.glView);
		padRoot = (RelativeLayout) findViewById(R.id.rlTorlaliaRoot);
		statsView = (TextView) findViewById(R.id.tvStats);

		// the session pauses and resumes the GL view in both modes; the setting picks the view shown
		session.glView_.setEGLContextClientVersion(2);
		session.glView_.setRenderer(new VideoGLRenderer(session));
		// A missing DisableOpenGLRender counts as false, so GL is the default and the SurfaceView
		// is removed from layout. Otherwise the GL view is left as laid out and the surface holder
		// callbacks go to the session.
		Boolean disableGL = config.GetBool(Config.BaseTypeBool.DisableOpenGLRender);
		if (disableGL == null || !disableGL) {
			session.glView_.setVisibility(View.VISIBLE);
			session.surfaceView_.setVisibility(View.GONE);
		} else {
			session.surfaceView_.getHolder().addCallback(session);
		}
		// Both listeners run on every layout pass of the root; padFit compares the pad root with
		// the session's surfaceWidth_ and surfaceHeight_.
		session.rootView_.getViewTreeObserver().addOnGlobalLayoutListener(session);
		session.rootView_.getViewTreeObserver().addOnGlobalLayoutListener(padFit);
		((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).registerDisplayListener(session, handler);

		// The stats stay hidden unless DisplayStats is explicitly true. The graph is a fixed 300
		// by 100 px box at the bottom centre, the same size as the bitmap that plot allocates.
		Boolean displayStats = config.GetBool(Config.BaseTypeBool.DisplayStats);
		if (displayStats != null && displayStats) {
			statsView.setVisibility(View.VISIBLE);
			graphView = new GraphView(this);
			((FrameLayout) session.rootView_).addView(graphView, new FrameLayout.LayoutParams(300, 100, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
			// Runs the first stats refresh at once; it then repeats every second.
			handler.post(statsUpdate);
		}

		// Registered before Connect starts, so a result broadcast cannot arrive unheard.
		registerReceiver(actionReceiver, CGXSession.callbackIntentFilter);
		// Copied into a final local because the thread needs an effectively final reference, and
		// the field can be set to null by onDestroy.
		final CGXSession connecting = session;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Connect runs off the main thread; its outcome comes back through actionReceiver
				// as a CONNEXION_RESULT action.
				connecting.Connect();
			}
		}).start();
	}

	public void onAction(CGXSession.CallbackAction action, Intent intent)
	{
		switch (action) {
			case CONNEXION_RESULT_SUCCESS:
				// Inputs are created only here, so on every other path inputs stays null and key
				// events use the default dispatch.
				startInputs();
				session.startCapture();
				break;
			case CONNEXION_RESULT_ERROR:
				// The error text from the broadcast fills the placeholder of the connection_error
				// string.
				Toast.makeText(this, getString(R.string.connection_error, intent.getStringExtra("Error")), Toast.LENGTH_LONG).show();
				finish();
				break;
			case NETWORK_CUT:
				Toast.makeText(this, R.string.network_cut, Toast.LENGTH_LONG).show();
				finish();
				break;
			case QUIT:
				finish();
				break;
			case VIDEO_RESOLUTION_INFO:
				// A new video size resizes the surface first, and padFit then runs at once instead
				// of waiting for the next layout pass.
				session.updateSurfaceSize();
				padFit.onGlobalLayout();
				break;
			case DISPLAY_CONFIG:
				// The menu kind depends on the device type; the "config" tag is how the fragment
				// can be found again.
				ConfigMenu menu = ConfigDialog.createConfigMenu(session.deviceType_);
				menu.setSession(session);
				menu.showDialog(getFragmentManager(), "config");
				break;
			case UPDATE_CONFIG:
				updateConfig(intent.getExtras());
				break;
			case GRAPH_UPDATE:
				// Graph updates are dropped when stats are off, because graphView is then null.
				if (graphView != null)
					plot(intent.getLongArrayExtra("Values"), intent.getDoubleExtra("EventTS", 0));
				break;
			default:
				break;
		}
	}

	// The input manager, then the on-screen pad attached to the stream layout
	public void startInputs()
	{
		InputManager inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
		// on a TV the remote is the controller
		AppSettings.remoteControllerEnabled = session.deviceType_ == CGXSession.DeviceType.TV;
		// Built on the session's UDP input sender. Registering with handler delivers device added
		// and removed events on the main thread.
		inputs = new InputDeviceManager(session, session.remoteInputsUDPC_, inputManager);
		inputManager.registerInputDeviceListener(inputs, handler);
		inputs.targetView = padRoot;
		// The session hands gamepad input to this manager through this field.
		session.gamepadHandler = inputs;

		final GamepadLayout pad = inputs.torlaLia;
		// Without a pad, or when the session has the pad disabled, no on-screen controls are
		// attached.
		if (pad == null || !session.isTorlaLiaEnabled())
			return;
		pad.rootView = padRoot;
		pad.context = this;
		Boolean display = session.config_.GetBool(Config.BaseTypeBool.DisplayTorlalia);
		// DisplayTorlalia overrides the pad's own visibility; when it is absent, the pad's
		// configured visibility decides.
		final boolean shown = display != null ? display : pad.visibility == View.VISIBLE;
		// Each control's view is added hidden, so nothing shows in the wrong place before the
		// first layout.
		for (VirtualControl control : pad.controls)
			control.attachView(this, padRoot, View.GONE);
		// placed once the root has its size, then synced and shown
		padRoot.post(new Runnable() {
			@Override
			public void run() {
				layoutPad(pad);
				// Size changes after this first placement are handled by LayoutListener.
				padRoot.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(pad, padRoot));
				pad.setVisibility(shown ? View.VISIBLE : View.GONE);
			}
		});
	}

	// Grid cells span the pad root; without a grid the controls keep their layout sizes
	public void layoutPad(GamepadLayout pad)
	{
		int width = padRoot.getWidth();
		int height = padRoot.getHeight();
		// A grid cell is the root size divided by the grid count: an 800 px wide root with 16
		// columns gives 50 px cells. With no grid the cell is 1.
		float cellWidth = pad.columns > 0 ? width / pad.columns : 1.0f;
		float cellHeight = pad.rows > 0 ? height / pad.rows : 1.0f;
		for (VirtualControl control : pad.controls)
			control.layout(width, height, cellWidth, cellHeight);
		// Recorded so that padFit can tell when the root's size has changed since this placement.
		padWidth = width;
		padHeight = height;
		padRoot.requestLayout();
	}

	public void updateConfig(Bundle b)
	{
		// Exit is handled on its own; any other keys in the same bundle are ignored.
		if (b.getBoolean("Exit", false)) {
			session.ExitSession(true);
			return;
		}
		if (b.containsKey("CameraStream")) {
			boolean on = b.getBoolean("CameraStream");
			// The choice is saved in the session preferences whether or not a camera upstream
			// exists.
			session.sharedPreferences_.edit().putBoolean("cameraStream", on).apply();
			if (session.cameraStream_ != null)
				session.cameraStream_.setEnabled(on);
		}
		if (b.containsKey("MicroStream")) {
			boolean on = b.getBoolean("MicroStream");
			session.sharedPreferences_.edit().putBoolean("microStream", on).apply();
			if (session.audioThread_ != null && session.audioThread_.recorder != null) {
				// The volume falls back to the current gain when the bundle has none. It is set
				// before recording changes, so the first frames already use it.
				session.audioThread_.recorder.gain = b.getFloat("MicrophoneVolume", session.audioThread_.recorder.gain);
				// This also sets MicStreamer.running, so the return voice plays only while the mic
				// is on.
				session.audioThread_.recorder.setRecording(on);
			}
		}
		// The pad is shown or hidden only once startInputs has attached it to a root view.
		if (b.containsKey("TorlaLiaVisible") && inputs != null && inputs.torlaLia != null && inputs.torlaLia.rootView != null) {
			inputs.torlaLia.setVisibility(b.getBoolean("TorlaLiaVisible") ? View.VISIBLE : View.GONE);
		}
	}

	// Adds the received video rate since the last update (totalBytesDec over EventTS, smoothed; full
	// height at the session's bit-rate, else at the largest rate seen) and replots off the UI thread
	public void plot(long[] values, double eventTS)
	{
		// The bitmap is created on first use, with the same 300 by 100 size as the graph view;
		// samples are kept up to rightEdge_ and scaled to baseline_.
		if (graphView.buffer_ == null) {
			graphView.buffer_ = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
			graphView.bufferCanvas_ = new Canvas(graphView.buffer_);
			graphView.rightEdge_ = 300;
			graphView.baseline_ = 100;
			graphView.drawX_ = 0;
			graphView.drawY_ = 0;
		}
		// Keeps the previous totals before they are overwritten below.
		long bytes = lastBytes;
		double seconds = eventTS - lastEventTS;
		// A repeated or older timestamp is skipped without updating the stored totals, so the next
		// valid event is measured from the last good one.
		if (bytes >= 0 && seconds <= 0)
			return;
		lastBytes = values[2];
		lastEventTS = eventTS;
		// The first event only seeds the totals.
		if (bytes < 0)
			return;
		// Bits per second from values[2]: 250000 more bytes over 0.5 s gives 4000000.
		float rate = (float) ((values[2] - bytes) * 8 / seconds);
		// A plain running mean over the first eight samples, then an exponential average that
		// weights each new rate by one eighth. The first sample sets the value; the second moves
		// it halfway.
		graphView.smoothing_ += (rate - graphView.smoothing_) / Math.min(++graphView.sampleCount_, 8);
		// peakRate only grows, so the fallback scale never shrinks.
		peakRate = Math.max(peakRate, graphView.smoothing_);
		Integer bitRate = session.config_.GetInt(Config.BaseTypeInt.BitRate);
		float full = bitRate != null && bitRate > 0 ? bitRate : peakRate;
		graphView.lock_.lock();
		// Stores a y position: 0 at or above full scale and baseline_ at zero rate, so half of
		// full gives 50 on the 100 px bitmap.
		graphView.samples_.add((int) (graphView.baseline_ * (1 - (full > 0 ? Math.min(1, graphView.smoothing_ / full) : 0))));
		// At most rightEdge_ samples (300) are kept, and the oldest is dropped first; the list
		// changes only while lock_ is held.
		if (graphView.samples_.size() > graphView.rightEdge_)
			graphView.samples_.remove(0);
		graphView.lock_.unlock();
		// Each update queues a redraw on the graph's executor; only the four most recent futures
		// are kept in the list.
		graphView.futures_.add(graphView.executor_.submit(new PlotTask(graphView)));
		if (graphView.futures_.size() > 4)
			graphView.futures_.remove(0);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Touches that the session takes are consumed here; the rest go through normal dispatch to
		// the views.
		if (session != null && session.handleTouchEvent(event))
			return true;
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		if (session != null && session.handleGamepadMotion(event))
			return true;
		return super.dispatchGenericMotionEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (inputs == null)
			return super.dispatchKeyEvent(event);
		// Mapped controller keys are consumed before BACK is looked at.
		if (inputs.routeKeyEvent(event.getKeyCode(), event))
			return true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// BACK opens the menu or taps Esc once the delay has passed
			if (event.getAction() == KeyEvent.ACTION_DOWN && inputs.pendingTask == null) {
				// Only an ACTION_DOWN starts a task. While pendingTask is set, further BACK
				// presses are consumed without a new task, and BACK is never passed on, so it does
				// not close the activity directly.
				inputs.pendingTask = new FutureTask<Integer>(new DelayedSendTask(inputs), 0);
				inputs.delayedSendExecutor.submit(inputs.pendingTask);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onPause() {
		// Inputs are suspended before the pause completes, and onResume turns them back on only
		// after the activity has resumed.
		if (session != null)
			session.suspendInputs();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (session != null)
			session.resumeInputs();
	}

	@Override
	public void onDestroy() {
		LogDebug("ActivityStream::onDestroy");
		// Drops the pending stats refresh and anything else posted to handler.
		handler.removeCallbacksAndMessages(null);
		if (session != null) {
			// The receiver is registered only after a session was created, so unregistering goes
			// with the session.
			unregisterReceiver(actionReceiver);
			// a close other than the menu's Quit leaves the upstreams running
			if (session.cameraStream_ != null || session.audioThread_ != null)
				session.ExitSession(true);
			// session is set to null after release, so that layout callbacks arriving later find
			// no session.
			session.release();
			session = null;
		}
		// The service is stopped even when no session was created.
		stopService(new Intent(this, ServiceCGX.class));
		super.onDestroy();
	}
}
