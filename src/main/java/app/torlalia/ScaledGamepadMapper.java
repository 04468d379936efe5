/*
 * Maps a controller that reports its right stick on the LTRIGGER/RTRIGGER axes and its triggers as
 * -1 to 1 on Z/RZ into the inherited pad state. The d-pad bits come only from the hat axes, on
 * every motion event, so onKey ignores d-pad keys; other keys set or clear one bit each.
 * translateKeyCode renames this pad's codes, KEYCODE_UNKNOWN included, to standard gamepad
 * buttons.
 */
package app.torlalia;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class ScaledGamepadMapper extends ControllerMap {

    public ScaledGamepadMapper(int controllerId) {
        super(controllerId);
    }

    @Override
    public boolean onKey(int deviceId, KeyEvent event) {
        int keyCode = event.getKeyCode();
        int mask = 0; // bit of the pad state driven by this key

        switch(keyCode) {
            // KEYCODE_UNKNOWN gets its own bit, 128, so a key the system cannot name still
            // registers as a button.
            case KeyEvent.KEYCODE_UNKNOWN: mask = 128; break;
            case KeyEvent.KEYCODE_BACK: mask = 32; break;
            case KeyEvent.KEYCODE_BUTTON_A: mask = 8192; break;
            case KeyEvent.KEYCODE_BUTTON_L1: mask = 16384; break;
            case KeyEvent.KEYCODE_BUTTON_1: mask = 64; break;
            case KeyEvent.KEYCODE_BUTTON_X: mask = 4096; break;
            case KeyEvent.KEYCODE_BUTTON_Y: mask = 32768; break;
            // the d-pad bits come from the hat axes in onMotion
            case KeyEvent.KEYCODE_DPAD_LEFT: return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return true;
            case KeyEvent.KEYCODE_DPAD_DOWN: return true;
            case KeyEvent.KEYCODE_DPAD_UP: return true;
            case KeyEvent.KEYCODE_BUTTON_L2: mask = 256; break;
            case KeyEvent.KEYCODE_BUTTON_R2: mask = 512; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: mask = 32; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: mask = 16; break;
            // Other codes get mask 0 and still return true.
            default: mask = 0;
        }
        if(event.getAction() == KeyEvent.ACTION_DOWN) buttons |= mask;
        else buttons &= ~mask;

        return true;
    }

    @Override public int translateKeyCode(int keyCode)
    {
        switch (keyCode) {
            case KeyEvent.KEYCODE_UNKNOWN: return KeyEvent.KEYCODE_BUTTON_THUMBR;
            case KeyEvent.KEYCODE_BUTTON_A: return KeyEvent.KEYCODE_BUTTON_B;
            case KeyEvent.KEYCODE_BUTTON_L1: return KeyEvent.KEYCODE_BUTTON_X;
            case KeyEvent.KEYCODE_BUTTON_1: return KeyEvent.KEYCODE_BUTTON_THUMBL;
            case KeyEvent.KEYCODE_BUTTON_X: return KeyEvent.KEYCODE_BUTTON_A;
            case KeyEvent.KEYCODE_BUTTON_Y: return KeyEvent.KEYCODE_BUTTON_Y;
            case KeyEvent.KEYCODE_BUTTON_L2: return KeyEvent.KEYCODE_BUTTON_L1;
            case KeyEvent.KEYCODE_BUTTON_R2: return KeyEvent.KEYCODE_BUTTON_R1;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return KeyEvent.KEYCODE_BUTTON_SELECT;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return KeyEvent.KEYCODE_BUTTON_START;
        }

        return keyCode;
    }

    @Override public boolean onMotion(MotionEvent ev)
    {
        float oldLx = leftX;
        float oldLy = leftY;
        float oldRx = rightX;
        float oldRy = rightY;
        float oldLt = leftTrigger;
        float oldRt = rightTrigger;
        int oldButtons = buttons;

        leftX = ev.getAxisValue(MotionEvent.AXIS_X);
        if(Math.abs(leftX) < 0.125)
            leftX = 0;
        leftX *= 32767;
        leftY = ev.getAxisValue(MotionEvent.AXIS_Y);
        if(Math.abs(leftY) < 0.125)
            leftY = 0;
        leftY *= 32767;
        leftY = -leftY;

        rightX = ev.getAxisValue(MotionEvent.AXIS_LTRIGGER);
        // After the 0.125 dead zone, v maps to v*65537 - 32767 and is clamped to ±32766. A reading
        // of 0 gives -32767 and then -32766, 0.5 gives 1.5, and 1 gives 32770 and then 32766.
        if(Math.abs(rightX) < 0.125)
            rightX = 0;
        rightX = rightX*65537 - 32767;
        if(rightX > 32766) rightX = 32766;
        if(rightX < -32766) rightX = -32766;

        // The reading is negated first and then shifted up. A reading of 1 gives -32770 and is
        // clamped to -32766, while 0 gives 32767 and is clamped to 32766.
        rightY = -ev.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        if(Math.abs(rightY) < 0.125)
            rightY = 0;
        rightY = rightY*65537 + 32767;
        if(rightY > 32766) rightY = 32766;
        if(rightY < -32766) rightY = -32766;

        // Triggers shift -1..1 to 0..1 before the dead zone, so a reading of 0 becomes 0.5 and
        // then 127.5.
        leftTrigger = (ev.getAxisValue(MotionEvent.AXIS_Z)+1)/2;
        if(leftTrigger < 0.125)
            leftTrigger = 0;
        leftTrigger *= 255;

        rightTrigger = (ev.getAxisValue(MotionEvent.AXIS_RZ)+1)/2;
        if(rightTrigger < 0.125)
            rightTrigger = 0;
        rightTrigger *= 255;

        // With no dpadActive flag, the hat is applied on every event. Below -0.99 it sets left (4)
        // and clears right (8), above 0.99 it does the reverse, and otherwise both bits clear.
        double hatX = ev.getAxisValue(MotionEvent.AXIS_HAT_X);
        if(hatX < -0.99) buttons = buttons & ~8 | 4;
        else if(hatX > 0.99) buttons = buttons & ~4 | 8;
        else buttons &= ~(8 | 4);

        double hatY = ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
        if(hatY < -0.99) buttons = buttons & ~2 | 1;
        else if(hatY > 0.99) buttons = buttons & ~1 | 2;
        else buttons &= ~(1 | 2);

        // Returns true only when at least one of the seven tracked values changed.
        return !(oldLx == leftX && oldLy == leftY && oldRx == rightX && oldRy == rightY &&
                oldLt == leftTrigger && oldRt == rightTrigger && oldButtons == buttons);

    }

}
