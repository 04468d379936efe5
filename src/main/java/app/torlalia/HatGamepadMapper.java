/*
 * Maps a controller whose right stick is on Z/RZ and whose triggers read -1 to 1 on RX/RY into the
 * inherited pad state: button bits in buttons, sticks scaled to ±32767, and triggers scaled to
 * 0..255. translateKeyCode renames this pad's button codes to other standard ones. The hat axes
 * feed the d-pad bits only until a d-pad key event sets dpadActive.
 */
package app.torlalia;

import android.view.KeyEvent;
import android.view.MotionEvent;

public class HatGamepadMapper extends ControllerMap {

    /**
     * Set by any d-pad key event, down or up, and never cleared here.
     */
    public boolean dpadActive;

    public HatGamepadMapper(int controllerId)  {
        super(controllerId);
        dpadActive = false;
    }

    @Override
    public boolean onKey(int deviceId, KeyEvent event) {
        int keyCode = event.getKeyCode();
        int mask = 0; // bit of the pad state driven by this key

        switch(keyCode) {
            // BACK, L2 and THUMBL all drive bit 32, so releasing any one of them clears the bit
            // even while another is still held.
            case KeyEvent.KEYCODE_BACK: mask = 32; break;
            case KeyEvent.KEYCODE_BUTTON_START: mask = 128; break;
            case KeyEvent.KEYCODE_BUTTON_SELECT: mask = 64; break;
            case KeyEvent.KEYCODE_BUTTON_L2:
            case KeyEvent.KEYCODE_BUTTON_THUMBL: mask = 32; break;
            case KeyEvent.KEYCODE_BUTTON_R2: mask = 16; break;
            case KeyEvent.KEYCODE_BUTTON_A: mask = 16384; break;
            case KeyEvent.KEYCODE_BUTTON_B: mask = 4096; break;
            case KeyEvent.KEYCODE_BUTTON_C: mask = 8192; break;
            case KeyEvent.KEYCODE_BUTTON_X: mask = 32768; break;
            case KeyEvent.KEYCODE_BUTTON_Y: mask = 256; break;
            case KeyEvent.KEYCODE_BUTTON_Z: mask = 512; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: mask = 4; dpadActive = true; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: mask = 8; dpadActive = true; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: mask = 2; dpadActive = true; break;
            case KeyEvent.KEYCODE_DPAD_UP: mask = 1; dpadActive = true; break;
            default: mask = 0;
        }
        if(event.getAction() == KeyEvent.ACTION_DOWN) buttons |= mask;
        else buttons &= ~mask;

        return true;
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
        // Dead zone: readings under 0.125 in magnitude become 0 before scaling, so 0.1 gives 0 and
        // 0.5 gives 16383.5.
        if(Math.abs(leftX) < 0.125)
            leftX = 0;
        leftX *= 32767;
        leftY = ev.getAxisValue(MotionEvent.AXIS_Y);
        if(Math.abs(leftY) < 0.125)
            leftY = 0;
        leftY *= 32767;
        // Android reports down as positive Y, so negating makes up positive.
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

        // The trigger range -1..1 is shifted to 0..1 before the dead zone, so a reading of 0 gives
        // 0.5 and then 127.5, while -0.8 gives 0.1 and is zeroed.
        leftTrigger = (ev.getAxisValue(MotionEvent.AXIS_RX)+1)/2;
        if(leftTrigger < 0.125)
            leftTrigger = 0;
        leftTrigger *= 255;

        rightTrigger = (ev.getAxisValue(MotionEvent.AXIS_RY)+1)/2;
        if(rightTrigger < 0.125)
            rightTrigger = 0;
        rightTrigger *= 255;

        // the hat drives the d-pad bits until a d-pad key has been seen
        if(!dpadActive) {
            double hatX = ev.getAxisValue(MotionEvent.AXIS_HAT_X);
            // Java binds & before |, so this clears the right bit and sets the left one; with hatX
            // of -1, a buttons value of 8 becomes 4.
            if (hatX < -0.99) buttons = buttons & ~8 | 4;
            else if (hatX > 0.99) buttons = buttons & ~4 | 8;
            else buttons &= ~(8 | 4);

            double hatY = ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
            if (hatY < -0.99) buttons = buttons & ~2 | 1;
            else if (hatY > 0.99) buttons = buttons & ~1 | 2;
            else buttons &= ~(1 | 2);
        }

        // Returns false when all seven values match their state before this event.
        return !(oldLx == leftX && oldLy == leftY && oldRx == rightX && oldRy == rightY &&
                oldLt == leftTrigger && oldRt == rightTrigger && oldButtons == buttons);

    }

    @Override
    public int translateKeyCode(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A: return KeyEvent.KEYCODE_BUTTON_X;
            case KeyEvent.KEYCODE_BUTTON_B: return KeyEvent.KEYCODE_BUTTON_A;
            case KeyEvent.KEYCODE_BUTTON_C: return KeyEvent.KEYCODE_BUTTON_B;
            case KeyEvent.KEYCODE_BUTTON_X: return KeyEvent.KEYCODE_BUTTON_Y;
            case KeyEvent.KEYCODE_BUTTON_Y: return KeyEvent.KEYCODE_BUTTON_L1;
            case KeyEvent.KEYCODE_BUTTON_Z: return KeyEvent.KEYCODE_BUTTON_R1;
            case KeyEvent.KEYCODE_BUTTON_L2:
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return KeyEvent.KEYCODE_BUTTON_SELECT;
            case KeyEvent.KEYCODE_BUTTON_R2: return KeyEvent.KEYCODE_BUTTON_START;
            case KeyEvent.KEYCODE_BUTTON_START: return KeyEvent.KEYCODE_BUTTON_THUMBR;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return KeyEvent.KEYCODE_BUTTON_THUMBL;
        }
        return keyCode;
    }

}
