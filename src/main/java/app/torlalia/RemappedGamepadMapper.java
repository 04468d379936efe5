/*
 * Maps a controller whose right stick is on Z/RZ into the inherited pad state. Triggers come from
 * LTRIGGER/RTRIGGER or, when those read exactly 0, from BRAKE/GAS. onKey accepts the named button
 * code or its BUTTON_n alias for each bit and reports every key as handled, while translateKeyCode
 * returns codes unchanged. onMotion reads the hat for the d-pad bits only until a d-pad key sets
 * dpadActive.
 */
package app.torlalia;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class RemappedGamepadMapper extends ControllerMap {

    /**
     * Set by any d-pad key event and not reset here.
     */
    public boolean dpadActive;

    public RemappedGamepadMapper(int controllerId) {
        super(controllerId);
        dpadActive = false;
    }

    @Override
    public boolean onKey(int deviceId, KeyEvent event) {
        int keyCode = event.getKeyCode();
        int mask = 0; // bit of the pad state driven by this key

        switch(keyCode) {
            // BACK, SELECT and BUTTON_9 share bit 32, so a release of any one of them clears the
            // bit for all of them.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_SELECT:
            case KeyEvent.KEYCODE_BUTTON_9: mask = 32; break;
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_BUTTON_START:
            case KeyEvent.KEYCODE_BUTTON_10: mask = 16; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBL:
            case KeyEvent.KEYCODE_BUTTON_11: mask = 64; break;
            case KeyEvent.KEYCODE_BUTTON_THUMBR:
            case KeyEvent.KEYCODE_BUTTON_12: mask = 128; break;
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
            default: mask = 0;
        }
        if(event.getAction() == KeyEvent.ACTION_DOWN) buttons |= mask;
        else buttons &= (~mask);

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
        // Stick readings under 0.125 in magnitude count as 0. Others scale to ±32767, and the Y
        // axes are then negated.
        if(Math.abs(leftX) < 0.125)
            leftX = 0;
        leftX *= 32767;
        leftY = ev.getAxisValue(MotionEvent.AXIS_Y);
        if(Math.abs(leftY) < 0.125)
            leftY = 0;
        leftY *= 32767;
        leftY = -leftY;

        rightX = ev.getAxisValue(MotionEvent.AXIS_Z);
        if(Math.abs(rightX) < 0.125)
            rightX = 0;
        rightX *= 32767;

        rightY = ev.getAxisValue(MotionEvent.AXIS_RZ);
        if(Math.abs(rightY) < 0.125)
            rightY = 0;
        rightY *= 32767;
        rightY = -rightY;

        // read the brake / gas axes when the trigger axes report nothing
        leftTrigger = ev.getAxisValue(ev.getAxisValue(MotionEvent.AXIS_LTRIGGER) == 0 ? MotionEvent.AXIS_BRAKE : MotionEvent.AXIS_LTRIGGER);
        if(leftTrigger < 0.125)
            leftTrigger = 0;
        leftTrigger *= 255;

        rightTrigger = ev.getAxisValue(ev.getAxisValue(MotionEvent.AXIS_RTRIGGER) == 0 ? MotionEvent.AXIS_GAS : MotionEvent.AXIS_RTRIGGER);
        if(rightTrigger < 0.125)
            rightTrigger = 0;
        rightTrigger *= 255;

        // the hat drives the d-pad bits until a d-pad key has been seen
        if(!dpadActive) {
            double hatX = ev.getAxisValue(MotionEvent.AXIS_HAT_X);
            // Here each hat direction only ORs in its own bit without clearing the opposite one.
            // Both bits drop together when the hat lies within ±0.99.
            if (hatX < -0.99) buttons |= 4;
            else if (hatX > 0.99) buttons |= 8;
            else buttons &= (~(8 | 4));

            double hatY = ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
            if (hatY < -0.99) buttons |= 1;
            else if (hatY > 0.99) buttons |= 2;
            else buttons &= (~(1 | 2));
        }

        // An event that repeats the previous axis readings with no hat change returns false.
        return !(oldLx == leftX && oldLy == leftY && oldRx == rightX && oldRy == rightY &&
                oldLt == leftTrigger && oldRt == rightTrigger && oldButtons == buttons);

    }

}
