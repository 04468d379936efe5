package app.dialog;

/**
 * receiver of generic input events
 */
public interface InputEventSink {
    /**
     * Each call returns an int status whose meaning depends on the implementation; the null sink
     * always returns 0.
     */
    public int SendTouchEvent(float[] touchData, int touchDataLength);
    public int SendXinput(int left_thumb_x, int left_thumb_y, int right_thumb_x, int right_thumb_y, int vkey, int pressedb1, int pressedb2, int triggers);
    public int UpdateSensors(float[] sensorData, int sensorDataLength);
    public int UpdateGPS (short gpsDataLength, double[] gpsData, long timestamp);
    public int SendKeyboard3(char TextCode, boolean PressedOK, int Modifier);
    public int SendMouseData(float XPx, float YPx,int ButtonDown, int scrollDelta);
    public void Stop();
}
