/*
 * Feeds touches, mouse events and controller keys and axes through an input manager wired to a
 * capture session, and checks each text message the session sends to a local UDP listener. setUp
 * builds the session from a config that points at that listener and describes an on-screen pad. It
 * then lays the stream layout out at 800 × 400 with 100 px cells, so every pad control sits at a
 * known pixel position. The helpers build Android events and read datagrams one at a time, so each
 * assertion consumes the next message in send order. displayConfigs counts the broadcasts that
 * open the menu.
 */
package app.torlalia;

import static android.view.MotionEvent.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import app.AppSettings;

import com.melbero.cgxlib.CGXSession;
import com.melbero.cgxlib.Config;
import com.melbero.cgxlib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import stubs.cgxlib.ShadowRemoteInputsUDP;

// Jobs 10-12: touches, the on-screen pad of the stream layout, controllers, mouse and keys reach the
// input port as the engine's datagrams.
@RunWith(RobolectricTestRunner.class)
public class InputsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DatagramSocket server;
    private CGXSession session;
    private InputDeviceManager inputs;

    @Before
    public void setUp() throws Exception {
        server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // Each read waits at most 2 s, so a message that is never sent fails the test instead of
        // hanging it.
        server.setSoTimeout(2000);
        // A, Esc and Enter sit in the top row and the right trigger at column 6; the d-pad and
        // left stick sit lower down; Esc and Enter carry scales of their own.
        String pad = "visible: on\nvirtual-grid: 4,8\nbt-a: 0,0\nbt-esc: 1,0\nbt-esc-scale: 0.5\nbt-enter: 2,0\n"
                + "bt-enter-scale: 2\nbt-r-tr: 6,0\npad-d: 0,2\npad-l: 6,2";
        // Every pad line gets the touchscreen prefix, the first one through the explicit prefix
        // written before it.
        Config config = Config.create(app, Config.TypeConfig.Base, "host: 127.0.0.1\ninput-port: " + server.getLocalPort()
                + "\ntorlalia.touchscreen." + pad.replace("\n", "\ntorlalia.touchscreen."), null);
        session = new CGXSession(app, config, null);
        // The sender targets the host and input port read back from the config, so messages reach
        // this test's listener.
        session.remoteInputsUDPC_ = ShadowRemoteInputsUDP.register(config.GetString(Config.BaseTypeString.Host),
                config.GetInt(Config.BaseTypeInt.InputPort));
        inputs = new InputDeviceManager(session, session.remoteInputsUDPC_, app.getSystemService(InputManager.class));
        session.gamepadHandler = inputs;
        // the stream screen's part: pad controls on the layout's views, 100 px grid cells
        View root = LayoutInflater.from(app).inflate(R.layout.cgxlib_activity_stream, null);
        // One root view serves both as the touch target and as the pad's root.
        inputs.targetView = inputs.torlaLia.rootView = root.findViewById(R.id.rlTorlaliaRoot);
        for (VirtualControl control : inputs.torlaLia.controls) {
            control.attachView(app, root, View.GONE);
            // Places each control for an 800 × 400 area with 100 px cells, the size the root is
            // measured and laid out at below.
            control.layout(800, 400, 100, 100);
        }
        inputs.torlaLia.setVisibility(View.VISIBLE);
        root.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 800, 400);
        // Touch and mouse positions are divided by this surface size; some tests narrow the width
        // and add an x offset to act like letterboxed video.
        session.surfaceWidth_ = 800;
        session.surfaceHeight_ = 400;
    }

    @After
    public void tearDown() {
        // A static flag that one test turns on; resetting it keeps it from reaching later tests.
        AppSettings.remoteControllerEnabled = false;
        server.close();
    }

    private String next() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        server.receive(packet);
        // Only the received length is decoded as UTF-8 text.
        return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
    }

    // x, y, then axis/value pairs
    private static MotionEvent event(int action, int source, int deviceId, int buttons, float x, float y, float... axes) {
        // A single pointer with id 0; the axes array alternates axis id and value, so it needs an
        // even length.
        PointerProperties[] properties = {new PointerProperties()};
        PointerCoords[] coords = {new PointerCoords()};
        properties[0].id = 0;
        coords[0].x = x;
        coords[0].y = y;
        for (int i = 0; i < axes.length; i += 2)
            coords[0].setAxisValue((int) axes[i], axes[i + 1]);
        // Times are 0, pointer count is 1, and meta state, precisions, edge flags and flags are
        // fixed; only action, buttons, device id and source vary.
        return MotionEvent.obtain(0, 0, action, 1, properties, coords, 0, buttons, 1, 1, deviceId, 0, source, 0);
    }

    private boolean touch(int action, float x, float y) {
        // Touches come from device 0 with no buttons and pass through the session's touch handler,
        // as on the stream screen.
        return session.handleTouchEvent(event(action, InputDevice.SOURCE_TOUCHSCREEN, 0, 0, x, y));
    }

    private void key(int deviceId, int keyCode, int action) {
        // Key events go straight to the input manager with a gamepad source, without passing
        // through the session.
        inputs.routeKeyEvent(keyCode, new KeyEvent(0, 0, action, keyCode, 0, 0, deviceId, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    private int displayConfigs() {
        int n = 0;
        // A menu opening shows up only as a broadcast whose Action extra is the display-config
        // action.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            n += intent.getSerializableExtra("Action") == CGXSession.CallbackAction.DISPLAY_CONFIG ? 1 : 0;
        return n;
    }

    @Test
    public void touchOnTheLetterboxedVideoSendsNormalisedPointsWithCounters() throws Exception {
        session.offsetX_ = 200;
        session.surfaceWidth_ = 400;
        // With offset 200 and width 400, x = (500 − 200) / 400 = 0.75 and y = 300 / 400 = 0.75.
        MotionEvent down = event(ACTION_DOWN, InputDevice.SOURCE_TOUCHSCREEN, 0, 0, 500, 300);
        session.handleTouchEvent(down);
        // state 2 (down) + counter 1 << 4; idle points 4 + counter
        assertEquals("SendTouchEvent 18 0.75 0.75 20 0 0 20 0 0 20 0 0 20 0 0", next());
        // The handler must leave the caller's event unshifted: its x is still the raw 500.
        assertEquals(500, down.getX(), 0);
        touch(ACTION_MOVE, 700, 400);
        // x would be (700 − 200) / 400 = 1.25 and y 400 / 400 = 1, and both go out as 1; the move
        // is 1 + 2 << 4 = 33 and the idle points 4 + 32 = 36.
        assertEquals("SendTouchEvent 33 1 1 36 0 0 36 0 0 36 0 0 36 0 0", next());
        touch(ACTION_UP, 700, 400);
        // On release the idle points carry counter 3: 4 + 48 = 52.
        assertEquals("SendTouchEvent 16 1 1 52 0 0 52 0 0 52 0 0 52 0 0", next());
    }

    @Test
    public void liftedPointIsIdleFromTheNextEventOn() throws Exception {
        touch(ACTION_DOWN, 400, 300);
        touch(ACTION_UP, 400, 300);
        PointerProperties[] second = {new PointerProperties()};
        second[0].id = 1;
        PointerCoords[] at = {new PointerCoords()};
        at[0].x = 400;
        at[0].y = 300;
        // A second pointer, id 1, goes down at the same spot after the first has been lifted.
        session.handleTouchEvent(MotionEvent.obtain(0, 0, ACTION_DOWN, 1, second, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        // These two reads skip the first pointer's down and up messages.
        next();
        next();
        // The first entry keeps its last position, 400 / 800 and 300 / 400, but is now idle at 4 +
        // 2 << 4 = 36; the new pointer takes the second entry as down, 2 + 48 = 50.
        assertEquals("SendTouchEvent 36 0.5 0.75 50 0.5 0.75 52 0 0 52 0 0 52 0 0", next());
    }

    @Test
    public void padButtonsStickAndTriggerSendThePadStateAndKeys() throws Exception {
        touch(ACTION_DOWN, 50, 50);
        // The cell at 0,0 is A, the XInput bit 4096 in the button field.
        assertEquals("SendXinput 0 4096 0 0 0 0 0 0", next());
        // a slide on a held button stays with it
        touch(ACTION_MOVE, 52, 50);
        // The small slide sends nothing, so the next message read is the release.
        touch(ACTION_UP, 50, 50);
        assertEquals("SendXinput 0 0 0 0 0 0 0 0", next());
        // Enter (scale 2) and Esc (scale 0.5) keep their own scales
        touch(ACTION_DOWN, 390, 190);
        assertEquals("SendKeyboard3 66 true 0", next());
        touch(ACTION_UP, 390, 190);
        assertEquals("SendKeyboard3 66 false 0", next());
        // 140, 40 still falls inside Esc at half scale; Esc goes out as key code 111.
        touch(ACTION_DOWN, 140, 40);
        assertEquals("SendKeyboard3 111 true 0", next());
        touch(ACTION_UP, 140, 40);
        assertEquals("SendKeyboard3 111 false 0", next());
        // left stick half right, then the right trigger half pressed
        touch(ACTION_DOWN, 750, 300);
        // 750, 300 deflects the left stick half right: half of 32767 truncates to 16383, in the
        // fifth field, left-stick x.
        assertEquals("SendXinput 0 0 0 0 16383 0 0 0", next());
        touch(ACTION_UP, 750, 300);
        assertEquals("SendXinput 0 0 0 0 0 0 0 0", next());
        touch(ACTION_DOWN, 700, 50);
        // The fourth field is the right trigger: 127 for a half press out of 255.
        assertEquals("SendXinput 0 0 0 127 0 0 0 0", next());
    }

    @Test
    public void cancelledGestureReleasesTheButtonStickTriggerAndDpad() throws Exception {
        touch(ACTION_DOWN, 50, 50);
        assertEquals("SendXinput 0 4096 0 0 0 0 0 0", next());
        touch(ACTION_CANCEL, 50, 50);
        // Cancel has to release the control just as an up would, or the button would stay held.
        assertEquals("SendXinput 0 0 0 0 0 0 0 0", next());
        touch(ACTION_DOWN, 750, 300);
        assertEquals("SendXinput 0 0 0 0 16383 0 0 0", next());
        touch(ACTION_CANCEL, 750, 300);
        assertEquals("SendXinput 0 0 0 0 0 0 0 0", next());
        touch(ACTION_DOWN, 700, 50);
        assertEquals("SendXinput 0 0 0 127 0 0 0 0", next());
        touch(ACTION_CANCEL, 700, 50);
        assertEquals("SendXinput 0 0 0 0 0 0 0 0", next());
        // On the d-pad a down only claims the pointer and a move sets the direction, so up (1)
        // appears only after the move.
        touch(ACTION_DOWN, 100, 300);
        touch(ACTION_MOVE, 100, 200);
        assertEquals("SendXinput 0 1 0 0 0 0 0 0", next());
        touch(ACTION_CANCEL, 100, 200);
        assertEquals("SendXinput 0 0 0 0 0 0 0 0", next());
    }

    @Test
    public void dpadMovingFromUpToRightReleasesUpAndPressesRight() throws Exception {
        // through the pad root: a new touch only claims the pointer; the moves then set the directions
        touch(ACTION_DOWN, 100, 300);
        touch(ACTION_MOVE, 100, 200);
        assertEquals("SendXinput 0 1 0 0 0 0 0 0", next());
        touch(ACTION_MOVE, 200, 300);
        // One move from up to right sends two messages: everything released, then right (8) alone.
        assertEquals("SendXinput 0 0 0 0 0 0 0 0", next());
        assertEquals("SendXinput 0 8 0 0 0 0 0 0", next());
    }

    private void controller(int id, int sources, int[] axes, int... keys) {
        // Each fake controller gets a name, its sources, the given axes over -1..1 and the keys it
        // reports; the classification checked below rests on these.
        InputDeviceBuilder builder = InputDeviceBuilder.newBuilder().setId(id).setName("pad" + id).setSources(sources);
        for (int axis : axes)
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(builder.build());
        shadowOf(app.getSystemService(InputManager.class)).addInputDeviceKeys(id, keys);
    }

    private String moved(int id, float... axes) throws Exception {
        // Joystick motion goes through the session's gamepad handler, and its message is read
        // right away.
        session.handleGamepadMotion(event(ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, id, 0, 0, 0, axes));
        return next();
    }

    @Test
    public void controllersClassifiedByFindDeviceMapTheirKeysAndAxes() throws Exception {
        // The two axis sets tell the layouts apart: one has dedicated trigger axes, the other
        // RX/RY and a hat.
        int[] triggers = {AXIS_X, AXIS_Y, AXIS_Z, AXIS_RZ, AXIS_LTRIGGER, AXIS_RTRIGGER};
        int[] sticks = {AXIS_X, AXIS_Y, AXIS_Z, AXIS_RX, AXIS_RY, AXIS_RZ, AXIS_HAT_X, AXIS_HAT_Y};
        int pad = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
        controller(1, pad, triggers, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
                KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_THUMBL,
                KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_SELECT);
        controller(2, pad, sticks, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
                KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_THUMBL,
                KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_SELECT);
        controller(3, pad, sticks, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_C,
                KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_BUTTON_L1,
                KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START,
                KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2);
        controller(4, pad, triggers, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_L1,
                KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_BUTTON_THUMBL,
                KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_BUTTON_1);
        // Keyboard and d-pad sources with no axes: a remote that only has keys.
        controller(5, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD, new int[0]);
        // Lets the key-only remote take part; tearDown turns it off again.
        AppSettings.remoteControllerEnabled = true;

        // Remapped (slot 0): triggers on LTRIGGER/RTRIGGER, right stick on Z/RZ
        key(1, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN);
        assertEquals("SendXinput 0 4096 0 0 0 0 0 0", next());
        // Fields are slot, buttons, left trigger, right trigger, left-stick x and y, right-stick x
        // and y; LTRIGGER 1 gives 255 and Z 1 gives right-stick x 32767.
        assertEquals("SendXinput 0 4096 255 0 0 0 32767 0", moved(1, AXIS_LTRIGGER, 1, AXIS_Z, 1));
        // Plain (slot 1): triggers on Z/RZ, right stick on RX/RY, hat as d-pad
        key(2, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.ACTION_DOWN);
        assertEquals("SendXinput 1 8192 0 0 0 0 0 0", next());
        // B is 8192 and hat x 1 adds d-pad right, 8: 8192 + 8 = 8200.
        assertEquals("SendXinput 1 8200 255 0 0 0 32767 0", moved(2, AXIS_Z, 1, AXIS_RX, 1, AXIS_HAT_X, 1));
        // Hat (slot 2): triggers on RX/RY shifted from -1..1, right stick on Z/RZ
        key(3, KeyEvent.KEYCODE_BUTTON_C, KeyEvent.ACTION_DOWN);
        assertEquals("SendXinput 2 8192 0 0 0 0 0 0", next());
        // Z 1 gives right-stick x; RX 1 gives left trigger 255, and RY at 0, halfway along -1..1,
        // gives right trigger 127.
        assertEquals("SendXinput 2 8192 255 127 0 0 32767 0", moved(3, AXIS_Z, 1, AXIS_RX, 1));
        // Scaled (slot 3): right stick from LTRIGGER/RTRIGGER, triggers on Z/RZ shifted
        key(4, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.ACTION_DOWN);
        // This layout sends its L1 key as 16384.
        assertEquals("SendXinput 3 16384 0 0 0 0 0 0", next());
        // Only LTRIGGER moved; Z and RZ at 0 shift to half, 127 each, and both right-stick fields
        // read 32766.
        assertEquals("SendXinput 3 16384 127 127 0 0 32766 32766", moved(4, AXIS_LTRIGGER, 1));
        // Keymap remote (spare, slot 0): keys only
        key(5, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.ACTION_DOWN);
        // The remote has no slot of its own and shares slot 0; its centre key presses A.
        assertEquals("SendXinput 0 4096 0 0 0 0 0 0", next());
        // a device removed again before its added callback runs
        inputs.onInputDeviceAdded(9);
    }

    @Test
    public void mouseMoveClickAndWheelSendMouseData() throws Exception {
        session.handleGamepadMotion(event(ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, 0, 0, 400, 100));
        // Hovering at 400, 100 on the 800 × 400 surface gives 0.5, 0.25 with no buttons.
        assertEquals("SendMouseData 0.5 0.25 0 0", next());
        // Mouse presses go through the touch handler, while hover and scroll go through the
        // gamepad handler; the down sends 1 and the up sends 2.
        session.handleTouchEvent(event(ACTION_DOWN, InputDevice.SOURCE_MOUSE, 0, BUTTON_PRIMARY, 400, 100));
        assertEquals("SendMouseData 0.5 0.25 1 0", next());
        session.handleTouchEvent(event(ACTION_UP, InputDevice.SOURCE_MOUSE, 0, 0, 400, 100));
        assertEquals("SendMouseData 0.5 0.25 2 0", next());
        session.handleGamepadMotion(event(ACTION_SCROLL, InputDevice.SOURCE_MOUSE, 0, 0, 400, 100, AXIS_VSCROLL, -1));
        // A wheel value of -1 comes out as 1024 in the button field and -128 in the last field.
        assertEquals("SendMouseData 0.5 0.25 1024 -128", next());
    }

    @Test
    public void mouseHoverOnTheLetterboxedVideoIsInSurfaceCoordinates() throws Exception {
        session.offsetX_ = 100;
        session.surfaceWidth_ = 600;
        // x = (400 − 100) / 600 = 0.5 and y = 200 / 400 = 0.5.
        session.handleGamepadMotion(event(ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, 0, 0, 400, 200));
        assertEquals("SendMouseData 0.5 0.5 0 0", next());
    }

    @Test
    public void startAndSelectHeldThreeSecondsSendTheDisplayConfig() throws Exception {
        // No controller is added in this test, so device 255 stands for an unknown device.
        key(255, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.ACTION_DOWN);
        key(255, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.ACTION_DOWN);
        // releasing one cancels the hold; holding both again starts a new one
        key(255, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.ACTION_UP);
        key(255, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.ACTION_DOWN);
        // The wait counts from the second select press: nothing by 2.9 s, and exactly one
        // broadcast by 3.3 s.
        Thread.sleep(2900);
        assertEquals(0, displayConfigs());
        Thread.sleep(400);
        assertEquals(1, displayConfigs());
    }

    @Test
    public void backOpensTheMenuOrTapsEscPerSendBackEvent() throws Exception {
        // The config leaves SendBackEvent unset, and the task then opens the menu.
        new DelayedSendTask(inputs).run();
        assertEquals(1, displayConfigs());
        session.config_.SetBool(Config.BaseTypeBool.SendBackEvent, true);
        new DelayedSendTask(inputs).run();
        // With SendBackEvent on, the task taps Esc instead: a press and a release of key 111.
        assertEquals("SendKeyboard3 111 true 0", next());
        assertEquals("SendKeyboard3 111 false 0", next());
    }
}
