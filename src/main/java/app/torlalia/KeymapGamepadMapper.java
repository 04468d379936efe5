/*
 * Maps a device that sends d-pad and number-row key codes onto pad-state bits. keyMap gives each
 * accepted code one bit and onKey sets or clears that bit. translateKeyCode renames DPAD_CENTER
 * and KEYCODE_1 to gamepad buttons, and onMotion never reports a change.
 */
package app.torlalia;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Hashtable;

public class KeymapGamepadMapper extends ControllerMap {

    // key code -> bit of the pad state
    public Hashtable<Integer, Integer> keyMap;

    public KeymapGamepadMapper(int controllerId) {
        super(controllerId);

        // Double-brace initialisation creates an anonymous Hashtable subclass that is filled when
        // the mapper is built.
        keyMap = new Hashtable<Integer, Integer>() {{
            put(KeyEvent.KEYCODE_DPAD_UP, 1);
            put(KeyEvent.KEYCODE_DPAD_DOWN, 2);
            put(KeyEvent.KEYCODE_DPAD_LEFT, 4);
            put(KeyEvent.KEYCODE_DPAD_RIGHT, 8);
            put(KeyEvent.KEYCODE_DPAD_CENTER, 4096);
            put(KeyEvent.KEYCODE_1, 8192);
            put(KeyEvent.KEYCODE_2, 16384);
            put(KeyEvent.KEYCODE_3, 32768);
            put(KeyEvent.KEYCODE_4, 16);
            put(KeyEvent.KEYCODE_5, 32);
        }};
    }

    @Override public boolean onKey(int keyCode, KeyEvent event)
    {
        // Codes absent from keyMap return false and leave buttons unchanged.
        Integer key = keyMap.get(keyCode);

        if (key == null) {
            return false;
        }
        int button = key.intValue();
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            buttons |= button;
        } else {
            buttons &= ~button;
        }
        return true;
    }
    @Override public int translateKeyCode(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) keyCode = KeyEvent.KEYCODE_BUTTON_A;
        else if (keyCode == KeyEvent.KEYCODE_1) keyCode = KeyEvent.KEYCODE_BUTTON_B;
        return keyCode;
    }

    @Override public boolean onMotion(MotionEvent ev) { return false; }
}
