/*
 * Base class for gamepad input handling: the constructor chooses a sink for remote input, builds a
 * GamepadLayout from the session config when one is found, and starts a one-thread executor, while
 * subclasses supply the four abstract event methods. routeKeyEvent passes key events to onKey or
 * onGamepadKey by input source, and tapBackKey uses onKey and the executor to send a timed Escape
 * press and release.
 */
package app.torlalia;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.dialog.InputEventSink;
import app.dialog.NullInputEventSink;

import com.melbero.cgxlib.CGXSession;
import com.melbero.cgxlib.Config;
import com.melbero.cgxlib.RemoteInputsUDP;
import com.melbero.logs.LogsManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public abstract class GamepadInputHandler implements InputManager.InputDeviceListener
{
	public static String[] noArgs = new String[0];
	public InputManager inputManager = null;
	public int padState = 0;
	public GamepadLayout torlaLia = null;
	public View targetView = null;
	public InputEventSink remoteInputs = null;
	public CGXSession session = null;

    public ExecutorService executor = null;
    /**
     * Non-null from when a release is queued until that release has run; tapBackKey ignores taps
     * while it is set.
     */
    public volatile FutureTask<Integer> pendingRelease = null; //pending release of the tapped key

	public GamepadInputHandler(CGXSession session, long remotePtr, InputManager im)
	{
		// A zero remotePtr selects a NullInputEventSink, so remoteInputs is set on both paths.
		if  (remotePtr != 0)
			remoteInputs = new RemoteInputsUDP(remotePtr);
		else
			remoteInputs = new NullInputEventSink();
		this.session = session;
		this.inputManager = im;
		padState = 0;
		torlaLia = null;
		if (session != null)
		{
			String configurationId = session.config_.GetString(Config.BaseTypeString.TorlaLiaConfiguration);
			String logTxt = "TorlaLia layout to use ";
			Config config;
			// Lookup order is the configured id, then "touchscreen", then "normal". torlaLia
			// stays null when nothing is found or session is null.
			if (configurationId != null) //configuration id found
			{
				config = session.config_.getExtra(Config.BaseTypeExtra.TorlaLia, configurationId);
				logTxt += configurationId;
			}
			else //auto detect gamepad
			{
				config = session.config_.getExtra(Config.BaseTypeExtra.TorlaLia, "touchscreen");
				if (config == null)
				{
					config = session.config_.getExtra(Config.BaseTypeExtra.TorlaLia, "normal");
					logTxt += "normal v1";
				}
				else
					logTxt += "touchscreen v1";
			}

			if (config != null)
				logTxt += " found";
			else
				logTxt += " not found";

			// Example: with no configured id and a touchscreen entry present, this logs "TorlaLia
			// layout to use touchscreen v1 found".
			LogsManager.LogDebug(logTxt);
			if (config != null)
				torlaLia = new GamepadLayout(config, this);
		}

	    executor = Executors.newFixedThreadPool(1); //we want serialized exec
	}

	public abstract boolean onMotion(MotionEvent ev);
	public abstract boolean onMotionAxes(MotionEvent ev, int action, int axes);
	public abstract boolean onKey(int keyCode, KeyEvent event);
	public abstract boolean onGamepadKey(int keyCode, KeyEvent event);
	public void tapBackKey()
	{
		// Locking on executor makes the test of pendingRelease and the queueing of a release one
		// step, so two quick taps cannot both send a press.
		synchronized(executor)
		{
			if (pendingRelease == null)
			{
				// The press goes out at once on the caller's thread; only the release is deferred.
				onKey(KeyEvent.KEYCODE_ESCAPE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));

				//release the key 300 ms after pressing it
				Runnable task = new Runnable() {@Override public void run()
				{
					try {Thread.sleep(300);}
					catch (InterruptedException e) {e.printStackTrace();}

					onKey(KeyEvent.KEYCODE_ESCAPE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));

					// Clearing this last lets the next tap through only after the release has been
					// sent.
					pendingRelease = null;
				}};

				//execute release task
				pendingRelease = new FutureTask<Integer>(task, 0);
				executor.submit(pendingRelease);
			}
		}
	}

	public boolean isTorlaLiaReady()
	{
		if (torlaLia == null)
			return false;
		return torlaLia.visibility == View.VISIBLE;
	}

	public boolean routeKeyEvent(int keyCode, KeyEvent event)
	{
		// The first two tests need an exact source match, so a mouse or keyboard source combined
		// with other bits falls through to the gamepad and joystick bit tests.
		if (event.getSource() == InputDevice.SOURCE_MOUSE)  return true;
		if (event.getSource() == InputDevice.SOURCE_KEYBOARD) return onKey(keyCode, event);
        else if ((event.getSource() & InputDevice.SOURCE_GAMEPAD) != 0) //generic gamepad
            return onGamepadKey(keyCode, event);
		else if ((event.getSource() & InputDevice.SOURCE_JOYSTICK ) != 0)
            return onGamepadKey(keyCode, event);
		return false;
	}
}
