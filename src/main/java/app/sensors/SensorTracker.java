/*
 * Collects readings from up to eleven platform sensors and forwards them to the session's gamepad
 * handler as one flat float array. The constructor looks up a default sensor for each slot,
 * registers those that have a positive period in the sensors config, and starts the thread.
 * onSensorChanged stores each event's values in its slot and releases wakeSignal_ at most about
 * once per period of the fastest configured slot. run waits on that semaphore, copies each
 * registered slot with data under the object's monitor, and dispatches the result. The type table,
 * the config table and the dispatched data all use the same slot indices.
 */
package app.sensors;

import app.torlalia.GamepadInputHandler;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Pair;

import com.melbero.cgxlib.CGXSession;
import com.melbero.cgxlib.Config;
import com.melbero.cgxlib.Config.SensorsTypeInt;
import com.melbero.logs.LogsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class SensorTracker extends Thread implements SensorEventListener
{
	public CGXSession session_=null;
	public SensorManager sensorManager_=null;
	public class SensorSlot
	{
		public Sensor sensor=null;
		public int periodUs=Integer.MAX_VALUE;
		public boolean registered=false;
		public float values_[]=null;
	}
	
	/**
	 * Index i holds the sensor for the i-th type in the constructor's table; a slot whose sensor
	 * is absent keeps a null sensor and is skipped.
	 */
	public SensorSlot[] slots_=null;
	/**
	 * Slot with the smallest configured period seen by registerSensors; that period sets the
	 * dispatch throttle.
	 */
	public SensorSlot fastestSlot_=null;
	public Semaphore wakeSignal_=null;
	public long lastDispatch_=0;		
	
	public SensorTracker(CGXSession session)
	{
		session_=session;
		slots_=new SensorSlot[11];

		//look up available sensors
		sensorManager_= (SensorManager)session.getContext().getSystemService(Context.SENSOR_SERVICE);
		int[] sensorTypes={Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION, Sensor.TYPE_LINEAR_ACCELERATION,
							Sensor.TYPE_GRAVITY, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GAME_ROTATION_VECTOR,
							Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR,Sensor.TYPE_ROTATION_VECTOR,Sensor.TYPE_PROXIMITY, Sensor.TYPE_LIGHT};
		for(int i=0; i<11; i++)
		{
			slots_[i]=new SensorSlot();
			slots_[i].sensor=sensorManager_.getDefaultSensor(sensorTypes[i]);
			if(slots_[i].sensor!=null)
				LogsManager.LogInfo("Sensor "+i+" "+slots_[i].sensor.getName());
		}
		wakeSignal_=new Semaphore(0);

		//register sensors listener
		registerSensors();
		start();
	}

	public void registerSensors()
	{
		synchronized (this) {
			Config sensors_config=session_.config_.getExtra(Config.BaseTypeExtra.Sensors);
			if(sensors_config==null)	return;
			List<Pair<SensorsTypeInt,Integer>> slots_cfg=new ArrayList<Pair<SensorsTypeInt,Integer>>()
			{{
				add(new Pair<SensorsTypeInt,Integer>(SensorsTypeInt.Accelerometer, 0));
				add(new Pair<SensorsTypeInt,Integer>(SensorsTypeInt.MagneticField, 1));
				add(new Pair<SensorsTypeInt,Integer>(SensorsTypeInt.Orientation, 2));
				add(new Pair<SensorsTypeInt,Integer>(SensorsTypeInt.LinearAcceleration, 3));
				add(new Pair<SensorsTypeInt,Integer>(SensorsTypeInt.Gravity, 4));
				add(new Pair<SensorsTypeInt,Integer>(SensorsTypeInt.Gyroscope, 5));

				add(new Pair<SensorsTypeInt,Integer>(SensorsTypeInt.GameRotationVector, 6));
				add(new Pair<SensorsTypeInt,Integer>(SensorsTypeInt.GeomagneticRotationVector, 7));
				add(new Pair<SensorsTypeInt,Integer>(SensorsTypeInt.RotationVector, 8));

				add(new Pair<SensorsTypeInt,Integer>(SensorsTypeInt.Proximity, 9));
				add(new Pair<SensorsTypeInt,Integer>(SensorsTypeInt.Light, 10));
			}};

			for(Pair<SensorsTypeInt,Integer> slot_cfg : slots_cfg)
			{
				// Values are sampling periods in microseconds; a missing, zero or negative entry
				// leaves that slot as it was.
				Integer configPeriodUs=sensors_config.GetInt(slot_cfg.first);
				if(configPeriodUs==null || configPeriodUs<=0)
					continue;
				synchronized(this)
				{
					SensorSlot slot=slots_[slot_cfg.second];
					if(slot.sensor==null) continue;
			
					// A sensor that is already registered is dropped first, so a new period from
					// the config takes effect.
					if(slot.registered)
					{
						sensorManager_.unregisterListener(this, slot.sensor);
						slot.registered=false;
					}
					if(sensorManager_.registerListener(this, slot.sensor, configPeriodUs))
					{
						slot.registered=true;
						slot.periodUs=configPeriodUs;
						LogsManager.LogInfo("Sensor "+slot_cfg.second+" registered at "+configPeriodUs);
					}
					if(fastestSlot_==null || fastestSlot_.periodUs > configPeriodUs)
						fastestSlot_=slot;
				}
			}
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	@Override
	public void onSensorChanged(SensorEvent event)
	{
		for(SensorSlot slot : slots_)
		{
			if(slot.sensor == event.sensor)
			{
				synchronized(this)
				{
					// The event's array is stored by reference; run reads it under the same
					// monitor.
					slot.values_=event.values;
				}
				long now=System.currentTimeMillis()*1000;	//wake the run thread at most once per period of the fastest slot (both in microseconds)
				// Events only come from sensors registered in registerSensors, which also sets
				// fastestSlot_, so it is non-null here. With a 20000 µs fastest period, events
				// within 20 ms of the last wake are stored but wake nothing.
				if((now-lastDispatch_)>fastestSlot_.periodUs)
				{
					lastDispatch_=now;
					wakeSignal_.release();
				}
			}
		}
	}
	
	public void run()
	{
		try
		{
			// Four floats per slot, the slot index and then up to three components, for eleven
			// slots.
			float[] flatValues=new float[44];
		
			while(!isInterrupted())
			{
				wakeSignal_.acquire();
				int flatIdx=0;
				synchronized(this)
				{
					for(int i=0; i<slots_.length; i++)
					{
						if(!slots_[i].registered || slots_[i].values_==null)
							continue;
	
						flatValues[flatIdx]=i;
						// Cases fall through: three components write v2, v1 and v0, then default
						// advances by four, and components beyond the third are dropped.
						// Accelerometer (3 values) then light (1 value) give 0,x,y,z,10,lux at
						// positions 0 to 5 and flatIdx 8.
						switch(Math.min(slots_[i].values_.length, 3))
						{
							case 3:	flatValues[flatIdx+3]=slots_[i].values_[2];
							case 2:	flatValues[flatIdx+2]=slots_[i].values_[1];
							case 1:	flatValues[flatIdx+1]=slots_[i].values_[0];
							default:	flatIdx+=4;
						}
					}
				}
		
				// flatIdx counts the floats filled; zero means no registered slot has data yet, so
				// nothing is sent.
				if(flatIdx>0)
				{
					GamepadInputHandler handler=session_.gamepadHandler;
					if(handler!=null)
						handler.remoteInputs.UpdateSensors(flatValues, flatIdx);
				}
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}	
}
