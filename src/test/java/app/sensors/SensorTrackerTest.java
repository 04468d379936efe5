/*
 * Checks that a capture session forwards device sensor readings and GPS fixes as text datagrams to
 * a local UDP listener. startCapture builds the session from the sensor config each test passes,
 * points its input sender at that listener and starts capture; received then reads one datagram as
 * a string. Sensors are added to the shadow SensorManager before startCapture, and the listener
 * checks run right after it. gpsFix feeds one simulated location through the shadow
 * LocationManager and returns the first message it causes.
 */
package app.sensors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.torlalia.InputDeviceManager;

import com.melbero.cgxlib.CGXSession;
import com.melbero.cgxlib.Config;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import stubs.cgxlib.ShadowRemoteInputsUDP;

@RunWith(RobolectricTestRunner.class)
public class SensorTrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private DatagramSocket server;
    private CGXSession session;

    /** A session as the stream screen has it once connected, inputs going to a local UDP listener. */
    private CGXSession startCapture(String sensors) throws Exception {
        server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // 6 s leaves room for the GPS fix to be sent a second time when no new fix arrives.
        server.setSoTimeout(6000);
        session = new CGXSession(app, Config.create(app, Config.TypeConfig.Base, sensors, null), null);
        // Wired by hand as the stream screen does once connected; the input manager shares this
        // same sender.
        session.remoteInputsUDPC_ = ShadowRemoteInputsUDP.register("127.0.0.1", server.getLocalPort());
        session.gamepadHandler = new InputDeviceManager(session, session.remoteInputsUDPC_, app.getSystemService(InputManager.class));
        session.startCapture();
        return session;
    }

    private String received() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        server.receive(packet);
        // Only the received length is decoded; the rest of the 512-byte buffer is ignored.
        return new String(packet.getData(), 0, packet.getLength());
    }

    @After
    public void tearDown() {
        session.release();
        server.close();
    }

    @Test
    public void sendsConfiguredSensorsAtTheirPeriod() throws Exception {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(manager).addSensor(accelerometer);
        shadowOf(manager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        startCapture("sensors.accelerometer: 20000");
        // The gyroscope exists but is absent from the config, so the accelerometer holds the only
        // listener and the first slot.
        assertTrue(shadowOf(manager).hasListener(session.sensorThread_, accelerometer));
        assertEquals(1, shadowOf(manager).getListeners().size());
        // The configured 20000 is kept in slot 0 as the period in microseconds.
        assertEquals(20000, session.sensorThread_.slots_[0].periodUs);

        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 3}).build());
        // The accelerometer is tagged 0, followed by its three values, printed without decimals
        // because they are whole numbers.
        assertEquals("UpdateSensors 0 1 2 3", received());
        // 50 ms later is past the 20000 us period: the next values go too.
        Thread.sleep(50);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {4, 5, 6}).build());
        assertEquals("UpdateSensors 0 4 5 6", received());
    }

    @Test
    public void rotationVectorSendsItsFirstThreeValues() throws Exception {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(manager).addSensor(rotation);
        startCapture("sensors.rotation-vector: 20000");
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] {1, 2, 3, 4, 5}).build());
        // Only the first three of the five values go out; the tag is 8 although this sensor holds
        // the only slot, so the tag names the sensor, not the slot.
        assertEquals("UpdateSensors 8 1 2 3", received());
    }

    private String gpsFix(String sensors) throws Exception {
        // Granted before startCapture, so the session starts with location access already in
        // place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startCapture(sensors);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(46.5);
        fix.setLongitude(6.25);
        fix.setAltitude(372);
        fix.setAccuracy(8);
        fix.setTime(1000);
        // The shadow hands the fix to its listeners through the main looper, so idling it is what
        // delivers the fix before received waits.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        return received();
    }

    @Test
    public void sendsGpsFixWithItsFlagsAndResendsItWhenNoneComes() throws Exception {
        String fix = gpsFix("sensors.gps: 100\nsensors.gps-force-flags: off");
        // After the flags come latitude 46.5, longitude 6.25, altitude 372, two zeros, accuracy 8
        // and time 1000; with forcing off the flags are 19.
        assertEquals("UpdateGPS 19 46.5 6.25 372 0 0 8 1000", fix);
        // No second fix is simulated, so this identical message shows the last fix being sent
        // again on its own.
        assertEquals(fix, received());
    }

    @Test
    public void forcedGpsFlagsAre25() throws Exception {
        // Without gps-force-flags in the config, the same fix goes out with flags 25 instead of
        // 19.
        assertEquals("UpdateGPS 25 46.5 6.25 372 0 0 8 1000", gpsFix("sensors.gps: 1000"));
    }
}
