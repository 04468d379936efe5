/*
 * Declares a receiver for input events: touch and sensor arrays, per-slot gamepad state, GPS data,
 * keyboard characters with modifiers and mouse data, plus Stop. Each send returns an int.
 */
package app.dialog;

/**
 * receiver of generic input events
 */
public interface InputEventSink {
    public int SendTouchEvent(float[] touchData, int touchDataLength);
    public int SendXinput(int slot, int buttonFlags, int leftTrigger, int rightTrigger, int thumbLX, int thumbLY, int thumbRX, int thumbRY);
    public int UpdateSensors(float[] sensorData, int sensorDataLength);
    public int UpdateGPS(short flags, double[] gpsData, long timestamp);
    public int SendKeyboard3(char TextCode, boolean PressedOK, int Modifier);
    public int SendMouseData(float XPx, float YPx,int ButtonDown, int scrollDelta);
    public void Stop();
}
