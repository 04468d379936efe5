/*
 * Routes Android gamepad, mouse and keyboard events to the remote session's inputs. findDevice
 * classifies an input device by its axes, buttons and sources into a ControllerMap and, under
 * lock, caches it in one of four player slots or in a spare list for keymap devices, so later
 * events reuse it; onInputDeviceRemoved drops the cached entry. Gamepad keys also track two
 * modifier buttons, and holding both for 3 s resends the display configuration. Pointer motion is
 * normalised by the view size and button changes become press or release codes.
 */
package app.torlalia;

import android.annotation.TargetApi;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.AppSettings;

import com.melbero.cgxlib.CGXSession;
import com.melbero.logs.LogsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class InputDeviceManager extends GamepadInputHandler
{
    public int[] slotIds = {-1, -1, -1, -1, -1};
    public float[] axisDefaults = {
            4, 0, 0, 4, 0, 0, 4, 0, 0,
            4, 0, 0, 4, 0, 0};

    /**
     * Four player slots; a mapper's slot field holds its index here. Guarded by lock together with
     * spareDevices.
     */
    public ControllerMap[] devices = {null,null,null,null};
    /**
     * Keymap mappers, kept apart so they never take a player slot.
     */
    public ArrayList<ControllerMap> spareDevices = new ArrayList<>();
    /**
     * Guards devices and spareDevices in findDevice and onInputDeviceRemoved.
     */
    public Lock lock = null;
    /**
     * Non-null while a two-button hold is being timed; set and cleared only under timerLock.
     */
    public volatile Timer timer = null;
    public ReentrantLock timerLock = new ReentrantLock();
    /**
     * Follows the down/up state of BACK or BUTTON_SELECT.
     */
    public boolean menuHeld = false;
    /**
     * Follows the down/up state of BUTTON_START.
     */
    public boolean selectHeld = false;

    /**
     * Last pointer position as a fraction of the view; scroll events send this stored position.
     */
    public float mouseX = 0;
    public float mouseY = 0;
    public float[] touchPoints = new float[15];
    public int[] touchCounters = new int[5];
    /**
     * Button mask of the previous pointer event, compared with the next one to find which button
     * changed.
     */
    public int lastButtons = 0;

    /**
     * Fires after the two modifier buttons are held together for 3 s. It ends and clears timer
     * first so a later hold can start a new one.
     */
    public class ModifierTimeoutTask extends TimerTask {
        @Override
        public void run() {
            timerLock.lock();
            if (timer != null) timer.cancel();
            timer = null;
            timerLock.unlock();
            session.sendDisplayConfig();
        }
    }

    /**
     * One worker thread, so queued delayed sends run one after another.
     */
    public ExecutorService delayedSendExecutor = null;
    /**
     * DelayedSendTask sets this back to null when it fires.
     */
    public FutureTask<Integer> pendingTask = null;

    public InputDeviceManager(CGXSession session, long remoteInputsHandle, InputManager inputManager)
    {
        super(session, remoteInputsHandle, inputManager);
        LogsManager.LogDebug("Using default inputs manager");
        lock = new ReentrantLock();
        delayedSendExecutor = Executors.newFixedThreadPool(1);
    }

    @TargetApi(19)
    public final ControllerMap findDevice(int deviceId)
    {
        // Every return below unlocks first; any new return path must do the same.
        lock.lock();
        // Id -1 gets no mapper and is never cached.
        if (deviceId == -1)
        {
            lock.unlock();
            return null;
        }
        // Cached mappers are checked first, so a device stored here is classified only once.
        for (int i=0; i < 4; i++)
        {
            if (devices[i] != null && devices[i].deviceId == deviceId)
            {
                lock.unlock();
                return devices[i];
            }
        }
        for (ControllerMap device : spareDevices) {
            if (device.deviceId == deviceId) {
                lock.unlock();
                return device;
            }
        }
        ControllerMap dev = null;
        // An id the system does not know (the on-screen pad's 255, or an unplugged device) gets a
        // RemappedGamepadMapper under that id instead of null.
        InputDevice device = inputManager.getInputDevice(deviceId);
        if (device == null) {
            LogsManager.LogDebug("ManageDevice device is null");
            dev = new RemappedGamepadMapper(deviceId);
        }
        else {
            int nbAxis = 0;
            LogsManager.LogDebug("Device " + device.getVendorId() + "/" + device.getProductId() + ": " + device.getName());

            List<InputDevice.MotionRange> mRanges = device.getMotionRanges();
            // First pass counts stick and trigger axes; a device with X, Y, Z, RZ and gas and
            // brake in place of trigger axes reaches 4 here and 6 after the next loop.
            for (InputDevice.MotionRange r : mRanges) {
                switch (r.getAxis()) {
                    case MotionEvent.AXIS_X:
                    case MotionEvent.AXIS_Y:
                    case MotionEvent.AXIS_Z:
                    case MotionEvent.AXIS_RZ:
                    case MotionEvent.AXIS_LTRIGGER:
                    case MotionEvent.AXIS_RTRIGGER:
                        ++nbAxis;
                        break;
                    default:
                        break;
                }
            }
            if (nbAxis == 4)
            {
                for (InputDevice.MotionRange r : mRanges) {
                    switch (r.getAxis()) {
                        case MotionEvent.AXIS_GAS:
                        case MotionEvent.AXIS_BRAKE:
                            ++nbAxis;
                            break;
                        default:
                            break;
                    }
                }
            }

            LogsManager.LogDebug("ManageDevice step1 nbAxis = " + nbAxis);

            // hasKeys returns one flag per code in order; hasKey needs, for each of ten buttons,
            // its named code or its numbered alternative, or MENU or BACK for the last two.
            boolean[] keys = device.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_2);
            boolean hasKey = keys[0] | keys[1];
            keys = device.hasKeys(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_3);
            hasKey = hasKey & (keys[0] | keys[1]);
            keys = device.hasKeys(KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_1);
            hasKey = hasKey & (keys[0] | keys[1]);
            keys = device.hasKeys(KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_4);
            hasKey = hasKey & (keys[0] | keys[1]);
            keys = device.hasKeys(KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_5);
            hasKey = hasKey & (keys[0] | keys[1]);
            keys = device.hasKeys(KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_6);
            hasKey = hasKey & (keys[0] | keys[1]);
            keys = device.hasKeys(KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_11);
            hasKey = hasKey & (keys[0] | keys[1]);
            keys = device.hasKeys(KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_BUTTON_12);
            hasKey = hasKey & (keys[0] | keys[1]);
            keys = device.hasKeys(KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_10,
                    KeyEvent.KEYCODE_MENU);
            hasKey = hasKey & (keys[0] | keys[1] | keys[2]);
            keys = device.hasKeys(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_9,
                    KeyEvent.KEYCODE_BACK);
            hasKey = hasKey & (keys[0] | keys[1] | keys[2]);
            LogsManager.LogDebug("ManageDevice step2 hasKey = " + (hasKey ? "true" : "false"));

            // Six axes from the first pass plus all ten buttons picks the remapped mapper.
            if (nbAxis == 6 && hasKey) {
                // target controller is Xpad
                LogsManager.LogDebug("ManageDevice return XPad");
                dev = new RemappedGamepadMapper(device.getId());
            }
            else {
                // Second pass counts six stick axes, with RX and RY instead of triggers, and the
                // two hat axes apart; the d-pad then has to come from both hat axes or all four
                // DPAD codes.
                nbAxis = 0;
                int optionalAxis = 0;
                for (InputDevice.MotionRange r : mRanges) {
                    switch (r.getAxis()) {
                        case MotionEvent.AXIS_X:
                        case MotionEvent.AXIS_Y:
                        case MotionEvent.AXIS_Z:
                        case MotionEvent.AXIS_RX:
                        case MotionEvent.AXIS_RY:
                        case MotionEvent.AXIS_RZ:
                            ++nbAxis;
                            break;
                        case MotionEvent.AXIS_HAT_X:
                        case MotionEvent.AXIS_HAT_Y:
                            ++optionalAxis;
                            break;
                        default:
                            break;
                    }
                }
                LogsManager.LogDebug("ManageDevice step3 nbAxis = " + nbAxis + " nbOptionalAxis = " + optionalAxis);

                boolean optionalKeys = true;
                for (boolean h : device.hasKeys(KeyEvent.KEYCODE_DPAD_UP,
                        KeyEvent.KEYCODE_DPAD_DOWN,KeyEvent.KEYCODE_DPAD_LEFT,KeyEvent.KEYCODE_DPAD_RIGHT))
                {
                    optionalKeys = optionalKeys && h;
                }
                LogsManager.LogDebug("ManageDevice step4 optionalKeys = " + (optionalKeys ? "true" : "false"));

                if (nbAxis == 6 && hasKey && (optionalAxis == 2 || optionalKeys)) {
                    // target controller is XBox One
                    LogsManager.LogDebug("ManageDevice return XBox One");
                    dev = new PlainGamepadMapper(device.getId());
                }
                else {
                    // This test needs all twelve listed buttons, C, Z, L2 and R2 included, each
                    // one present.
                    boolean hasKey2 = true;
                    for (boolean h : device.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
                            KeyEvent.KEYCODE_BUTTON_C, KeyEvent.KEYCODE_BUTTON_X,
                            KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_Z,
                            KeyEvent.KEYCODE_BUTTON_L1,KeyEvent.KEYCODE_BUTTON_R1,
                            KeyEvent.KEYCODE_BUTTON_SELECT,KeyEvent.KEYCODE_BUTTON_START,
                            KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2))
                    {
                        hasKey2 = hasKey2 && h;
                    }
                    LogsManager.LogDebug("ManageDevice step5 hasKey= " + (hasKey2 ? "true" : "false"));

                    if (nbAxis == 6 && hasKey2 && (optionalAxis == 2 || optionalKeys))
                    {
                        // target controller is PS4
                        LogsManager.LogDebug("ManageDevice return PS4");
                        dev = new HatGamepadMapper(device.getId());
                    }
                    else {
                        // Recounts the first pass's axes without the gas and brake extension, so a
                        // device with gas and brake in place of trigger axes counts 4 here and
                        // fails.
                        nbAxis = 0;
                        for (InputDevice.MotionRange r : mRanges) {
                            switch (r.getAxis()) {
                                case MotionEvent.AXIS_X:
                                case MotionEvent.AXIS_Y:
                                case MotionEvent.AXIS_Z:
                                case MotionEvent.AXIS_RZ:
                                case MotionEvent.AXIS_LTRIGGER:
                                case MotionEvent.AXIS_RTRIGGER:
                                    ++nbAxis;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // All nine codes, BUTTON_1 among them, must be present.
                        boolean hasKey3 = true;
                        for (boolean h : device.hasKeys(
                                KeyEvent.KEYCODE_BUTTON_X,KeyEvent.KEYCODE_BUTTON_A,
                                KeyEvent.KEYCODE_BUTTON_L1,KeyEvent.KEYCODE_BUTTON_Y,
                                KeyEvent.KEYCODE_BUTTON_THUMBR,KeyEvent.KEYCODE_BUTTON_THUMBL,
                                KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2,
                                KeyEvent.KEYCODE_BUTTON_1))
                        {
                            hasKey3 = hasKey3 && h;
                        }
                        LogsManager.LogDebug("ManageDevice step6 nbAxis= " + nbAxis + " hasKey= " + (hasKey3 ? "true" : "false"));

                        if (nbAxis == 6 && hasKey3)
                            dev = new ScaledGamepadMapper(device.getId());
                        else
                        {
                            // Last resort, only when the remote-controller setting is on: the
                            // device's sources must include both the keyboard and the d-pad bits,
                            // not just one.
                            if (AppSettings.remoteControllerEnabled &&
                                    ((device.getSources() & (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD))
                                            == (InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD))) {
                                LogsManager.LogDebug("ManageDevice return remoteController");
                                dev = new KeymapGamepadMapper(device.getId());
                            }
                            else {
                                LogsManager.LogDebug("ManageDevice fail :(");
                            }
                        }
                    }
                }
            }
        }
        // A device matching no test is not cached, so it is classified again on its next event.
        if (dev == null)
        {
            lock.unlock();
            return null;
        }
        // Other mappers take the lowest free slot; with all four full the mapper is returned
        // without being stored, so the next event builds another.
        if (!(dev instanceof KeymapGamepadMapper)) {
            for (int i = 0; i < 4; i++) {
                if (devices[i] == null) {
                    dev.slot = i;
                    devices[i] = dev;
                    lock.unlock();
                    // Looked up again only for the log line; null for an id the system does not
                    // know, which is logged as "Virtual Pad".
                    device = inputManager.getInputDevice(deviceId);
                    LogsManager.LogDebug("Registered as " + i + " device " + (device != null ? device.getName() : "Virtual Pad"));
                    return dev;
                }
            }
        }
        else {
            // Keymap mappers always report slot 0 and leave the player slots free.
            dev.slot = 0;
            spareDevices.add(dev);
        }
        lock.unlock();
        return dev;
    }

    @Override
    public boolean onGamepadKey(int keyCode, KeyEvent keyEvent)
    {
        ControllerMap device = findDevice(keyEvent.getDeviceId());
        // An unmapped device still updates the modifier flags, with the raw key code, and the key
        // is returned as unhandled.
        if (device == null)
        {
            updateModifierState(keyCode, keyEvent);
            return false;
        }
        // Modifiers are judged on the mapper's translated code, so a device's button can count as
        // SELECT or START even when it arrives under another code.
        updateModifierState(device.translateKeyCode(keyCode), keyEvent);
        boolean done = device.onKey(keyCode, keyEvent);
        // Only events the mapper accepted are sent to the remote inputs.
        if (done)
            device.sendTo(remoteInputs);

        return done;
    }

    public final void updateModifierState(int keyCode, KeyEvent keyEvent)
    {
        // Key repeats leave the held flags alone; only the first down and the up change them.
        if (keyEvent.getRepeatCount() == 0) {
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_SELECT)
                menuHeld = keyEvent.getAction() == KeyEvent.ACTION_DOWN;
            else if (keyCode == KeyEvent.KEYCODE_BUTTON_START)
                selectHeld = keyEvent.getAction() == KeyEvent.ACTION_DOWN;
        }

        // Runs on every event, so while both stay held the existing timer is kept, not restarted;
        // releasing either cancels it before its 3000 ms run out.
        if (menuHeld && selectHeld)
        {
            timerLock.lock();
            if (timer == null) {
                timer = new Timer();
                timer.schedule(new ModifierTimeoutTask(), 3000);
            }
            timerLock.unlock();
        }
        else {
            timerLock.lock();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            timerLock.unlock();
        }
    }

    @Override
    public void onInputDeviceAdded(int deviceId)
    {
        // Only logs; mappers are built lazily by findDevice on the device's first event.
        LogsManager.LogDebug("onInputDeviceAdded " + deviceId);
        InputDevice device = InputDevice.getDevice (deviceId);
        if (device != null)
            LogsManager.LogDebug(" device " + device.getVendorId() + "/" + device.getProductId() + ": " + device.getName());
    }

    @Override
    public void onInputDeviceChanged(int deviceId)
    {
        LogsManager.LogDebug("onInputDeviceChanged " + deviceId);
    }

    @Override
    public void onInputDeviceRemoved(int deviceId)
    {
        LogsManager.LogDebug("onInputDeviceRemoved " + deviceId);
        // Clears every slot holding this id, then at most one spare entry.
        lock.lock();
        for (int i=0; i < 4; i++)
        {
            if (devices[i] != null && devices[i].deviceId == deviceId)
                devices[i] = null;
        }
        for (ControllerMap device : spareDevices) {
            if (device.deviceId == deviceId) {
                spareDevices.remove(device);
                // break stops right after remove, since going on with an enhanced for loop over a
                // just-modified ArrayList can throw ConcurrentModificationException.
                break;
            }
        }
        lock.unlock();
    }

    @TargetApi(12)
    @Override
    public boolean onMotion(MotionEvent motionEvent)
    {
        final int action = motionEvent.getAction();
        // Cancelled events are left unhandled.
        if (action == MotionEvent.ACTION_CANCEL)
            return false;
        ControllerMap device = findDevice(motionEvent.getDeviceId());
        if (device == null) {
            return false;
        }
        boolean done = device.onMotion(motionEvent);
        if (done)
        {
            device.sendTo(remoteInputs);
        }
        // Events from a mapped device count as handled even when the mapper sent nothing.
        return true;
    }

    @Override
    public boolean onMotionAxes(MotionEvent motionEvent, int w, int h)
    {
        // Hover enter and exit are left unhandled and send nothing.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER
                || motionEvent.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT)
            return false;
        // Vertical scroll is scaled by 128 and truncated, so 1.0 sends 128 and -0.5 sends -64,
        // with button code 1024 at the stored position.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_SCROLL)
        {
            int offset = (int) (motionEvent.getAxisValue(MotionEvent.AXIS_VSCROLL) * 128);
            remoteInputs.SendMouseData(mouseX, mouseY, 1024, offset);
            return true;
        }
        int b = motionEvent.getButtonState();
        // Position becomes a fraction of the view size: x 540 in a width of 1080 gives 0.5.
        float x = motionEvent.getX() / w;
        float y = motionEvent.getY() / h;
        int delta = 0;
        int button = 0;

        mouseX = x;
        mouseY = y;
        // Subtracting the masks isolates one changed button: pressing primary from 0 gives -1, abs
        // 1, code 1; releasing it gives +1, code 1 doubled to 2.
        delta = lastButtons - b;
        if (delta != 0)
        {
            delta = Math.abs(delta);
            // When several buttons change at once the difference matches no case and button stays
            // 0, as it does for a button not listed.
            switch (delta)
            {
                case MotionEvent.BUTTON_PRIMARY:
                    button = 1;
                    break;
                case MotionEvent.BUTTON_SECONDARY:
                case MotionEvent.BUTTON_BACK:
                    button = 4;
                    break;
                case MotionEvent.BUTTON_TERTIARY:
                    button = 16;
                    break;
            }
            // A positive difference means a bit was cleared, so the doubled code marks a release:
            // secondary sends 4 on press and 8 on release.
            if (lastButtons - b > 0)
                button *= 2;
        }
        lastButtons = b;
        // Every other event, plain movement with button 0 included, sends the new position.
        remoteInputs.SendMouseData(mouseX,mouseY,button,0);
        return true;
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent keyEvent)
    {
        // BACK and the volume keys return false, so they are not sent and stay unhandled here.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            LogsManager.LogDebug("ManageKeyboard return false");
            return false;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
            return false;
        // The Android key code itself is sent, cast to char, with true for key down and false for
        // up or any other action.
        remoteInputs.SendKeyboard3((char)keyCode, keyEvent.getAction() == KeyEvent.ACTION_DOWN,  0);
        return true;
    }
}
