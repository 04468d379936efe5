package app.torlalia;

import android.view.KeyEvent;
import android.view.MotionEvent;

import app.dialog.InputEventSink;

/**
 * Base of the controller mappers: the pad state of one controller (buttons bits, sticks and
 * triggers) and the slot it is sent under.
 */
public abstract class ControllerMap {
    public int deviceId;
    public int slot = 0;
    public int buttons = 0;
    public float leftX = 0, leftY = 0, rightX = 0, rightY = 0;
    public float leftTrigger = 0, rightTrigger = 0;

    public ControllerMap(int deviceId) {
        this.deviceId = deviceId;
    }

    public abstract boolean onKey(int keyCode, KeyEvent event);
    public abstract int translateKeyCode(int keyCode);
    public abstract boolean onMotion(MotionEvent ev);

    // Sends the state in RemoteInputsUDP's order: slot, buttons, triggers, thumbs.
    public void sendTo(InputEventSink sink) {
        sink.SendXinput(slot, buttons, (int) leftTrigger, (int) rightTrigger,
                (int) leftX, (int) leftY, (int) rightX, (int) rightY);
    }
}
