/*
 * Maps a controller whose right stick is on RX/RY and whose triggers read 0 to 1 on Z/RZ into the
 * inherited pad state. onKey accepts either the named button code or its numbered BUTTON_n alias
 * for each bit, and translateKeyCode returns codes unchanged. onMotion rereads the sticks and
 * triggers, and reads the hat too until a d-pad key is seen.
 */
package app.torlalia;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class PlainGamepadMapper extends ControllerMap {

    /**
     * Becomes true at the first d-pad key event and stays true; after that, onMotion no longer
     * touches the d-pad bits.
     */
    public boolean dpadActive;

    public PlainGamepadMapper (int controllerId )
    {
        super(controllerId);
        dpadActive = false;
    }
    @Override
    public boolean onKey(int deviceId, KeyEvent event) {
        int keyCode = event.getKeyCode();
        int mask = 0; // bit of the pad state driven by this key

        switch(keyCode) {
            // Each bit has several codes: BACK, SELECT and BUTTON_9 all drive bit 32, so releasing
            // any one of them clears the bit while the others may still be held.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BUTTON_9: mask = 32; break;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_10: mask = 16; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: mask = 4; dpadActive = true; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: mask = 8; dpadActive = true; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: mask = 2; dpadActive = true; break;
            case KeyEvent.KEYCODE_DPAD_UP: mask = 1; dpadActive = true; break;
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_2: mask = 4096; break;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_3: mask = 8192; break;
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_1: mask = 16384; break;
            case KeyEvent.KEYCODE_BUTTON_Y:
            case KeyEvent.KEYCODE_BUTTON_4: mask = 32768; break;
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_5: mask = 256; break;
            case KeyEvent.KEYCODE_BUTTON_R1:
            case KeyEvent.KEYCODE_BUTTON_6: mask = 512; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
            case KeyEvent.KEYCODE_BUTTON_11: mask = 64; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
            case KeyEvent.KEYCODE_BUTTON_12: mask = 128; break;
            default: mask = 0;
        }
        // Unmapped keys give mask 0 and leave buttons unchanged, but the event is still reported
        // as handled.
        if(event.getAction() == KeyEvent.ACTION_DOWN) buttons |= mask;
        else buttons &= ~mask;

        return true;
    }

    @Override public int translateKeyCode(int keyCode)
    {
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
        // Readings under 0.125 in magnitude are zeroed before scaling to ±32767, so 0.5 becomes
        // 16383.5.
        if(Math.abs(leftX) < 0.125)
            leftX = 0;
        leftX *= 32767;
        leftY = ev.getAxisValue(MotionEvent.AXIS_Y);
        if(Math.abs(leftY) < 0.125)
            leftY = 0;
        leftY *= 32767;
        leftY = -leftY;

        rightX = ev.getAxisValue(MotionEvent.AXIS_RX);
        if(Math.abs(rightX) < 0.125)
            rightX = 0;
        rightX *= 32767;

        rightY = ev.getAxisValue(MotionEvent.AXIS_RY);
        if(Math.abs(rightY) < 0.125)
            rightY = 0;
        rightY *= 32767;
        rightY = -rightY;

        // Unlike the sticks, the trigger value is used as read, with no shift. Anything under
        // 0.125, negatives included, becomes 0, and 1.0 becomes 255.
        leftTrigger = ev.getAxisValue(MotionEvent.AXIS_Z);
        if(leftTrigger < 0.125)
            leftTrigger = 0;
        leftTrigger *= 255;

        rightTrigger = ev.getAxisValue(MotionEvent.AXIS_RZ);
        if(rightTrigger < 0.125)
            rightTrigger = 0;
        rightTrigger *= 255;

        // the hat drives the d-pad bits until a d-pad key has been seen
        if(!dpadActive) {
            double hatX = ev.getAxisValue(MotionEvent.AXIS_HAT_X);
            // A hatX below -0.99 clears bit 8 and sets bit 4, a hatX above 0.99 does the reverse,
            // and anything between clears both bits.
            if (hatX < -0.99) buttons = buttons & ~8 | 4;
            else if (hatX > 0.99) buttons = buttons & ~4 | 8;
            else buttons &= ~(8 | 4);

            double hatY = ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
            if (hatY < -0.99) buttons = buttons & ~2 | 1;
            else if (hatY > 0.99) buttons = buttons & ~1 | 2;
            else buttons &= ~(1 | 2);
        }

        // True when any stick, trigger or the button mask differs from its value before this
        // event.
        return !(oldLx == leftX && oldLy == leftY && oldRx == rightX && oldRy == rightY &&
                oldLt == leftTrigger && oldRt == rightTrigger && oldButtons == buttons);

    }

}
