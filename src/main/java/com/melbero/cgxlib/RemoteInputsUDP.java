/*
 * Forwards sensor, GPS, touch, mouse, keyboard and gamepad input to native code as an
 * InputEventSink, each send being a native call tied to the handle given at construction. Stop
 * delegates to the native StopC.
 */
package com.melbero.cgxlib;

import app.dialog.InputEventSink;

public class RemoteInputsUDP implements InputEventSink {
	@Override
	public native int UpdateSensors(float[] data,int length);
	@Override
	public native int UpdateGPS(short flags, double[] data, long time);
	@Override
	public native int SendTouchEvent(float[] touchData, int length);
	@Override
	public native int SendMouseData(float moveXrel, float moveYrel, int buttonFlags, int scrollDelta);
	@Override
	public native int SendKeyboard3(char value, boolean isPressed, int flags);
    @Override
    public native int SendXinput(int slot, int buttonFlags, int leftTrigger, int rightTrigger,
                                  int thumbLX, int thumbLY, int thumbRX, int thumbRY);
	public final native void StopC();
	
	/**
	 * Native handle, set once by the constructor.
	 */
	public long thisC_ = 0;
	
	public RemoteInputsUDP(long thisC)	{ thisC_ = thisC; }
	@Override
	public void Stop() { StopC(); }
	
	static { System.loadLibrary("CGXLib"); }
}
