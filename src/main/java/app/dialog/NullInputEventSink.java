/*
 * Implements InputEventSink with bodies that do nothing: every send method ignores its arguments
 * and returns 0, and Stop has no effect.
 */
package app.dialog;

public class NullInputEventSink implements InputEventSink{
    @Override
    public int SendTouchEvent(float[] touchData, int touchDataLength) {
        // The array is never read, so a null touchData is accepted here.
        return 0;
    }

    @Override
    public int SendXinput(int slot, int buttonFlags, int leftTrigger, int rightTrigger, int thumbLX, int thumbLY, int thumbRX, int thumbRY) {
        return 0;
    }

    @Override
    public int UpdateSensors(float[] sensorData, int sensorDataLength) {
        return 0;
    }

    @Override
    public int UpdateGPS(short flags, double[] gpsData, long timestamp) {
        return 0;
    }

    @Override
    public int SendKeyboard3(char TextCode, boolean PressedOK, int Modifier) {
        return 0;
    }

    @Override
    public int SendMouseData(float XPx, float YPx, int ButtonDown, int scrollDelta) {
        return 0;
    }

    @Override
    public void Stop() {

    }
}
