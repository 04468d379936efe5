/*
 * Feeds GPS fixes from the platform location service to the session's gamepad handler as a flags
 * word plus six doubles. The constructor subscribes only when the sensors config exists, a GPS
 * provider is present and the configured interval is set and non-zero. It then pushes the last
 * known fix, requests updates and starts the thread. onLocationChanged, called by the platform or
 * by run, fills the shared values_ array and clears notUpdated_. run sets notUpdated_ again after
 * each sleep and resends the last fix when nothing new came in.
 */
package app.sensors;

import app.torlalia.GamepadInputHandler;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.melbero.cgxlib.CGXSession;
import com.melbero.cgxlib.Config;
import com.melbero.cgxlib.Config.SensorsTypeBool;
import com.melbero.cgxlib.Config.SensorsTypeInt;
import com.melbero.logs.LogsManager;

public class GpsTracker extends Thread implements LocationListener
{
	public CGXSession session_=null;
	public LocationManager locationManager_=null;
	public int interval_=0;
	/**
	 * Slots hold latitude, longitude, altitude, speed, bearing and accuracy; a slot without data
	 * in the current fix is zero.
	 */
	public double[] values_=null;
	public boolean notUpdated_=false;
	public Location lastLocation_=null;
	public boolean forceFlags_=true;

	public GpsTracker(CGXSession session)
	{
		session_=session;
		values_=new double[6];		

		Config gps_config=session_.config_.getExtra(Config.BaseTypeExtra.Sensors);
		if(gps_config==null)	return;
		locationManager_= (LocationManager)session.getContext().getSystemService(Context.LOCATION_SERVICE);
		if(locationManager_.getProvider(LocationManager.GPS_PROVIDER)==null)	return;
		Integer interval_int=gps_config.GetInt(SensorsTypeInt.GPS);
		if(interval_int==null || interval_int==0)	return;
		interval_=interval_int;
		
		// Read before the last known fix is pushed, so that first dispatch already uses the
		// configured flag policy.
		Boolean forceFlags=gps_config.GetBool(SensorsTypeBool.GPSForceFlags);
		if(forceFlags!=null)
			forceFlags_=forceFlags;

		Location lastLoc=locationManager_.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(lastLoc!=null)
			onLocationChanged(lastLoc);
		
		// interval_ is the minimum time in milliseconds between updates, and a minimum distance of
		// 0 adds no distance filter.
		locationManager_.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval_, 0, this);
		start();
	}
	
	public synchronized void onLocationChanged(Location location)
	{
		lastLocation_=location;
		values_[0]=location.getLatitude();
		values_[1]=location.getLongitude();
		values_[2]=0;
		values_[3]=0;
		values_[4]=0;
		values_[5]=0;		
		// Bit 1 marks latitude and longitude, which are always set; each optional field adds its
		// own bit, so altitude plus accuracy gives 1+2+16=19.
		int flags=1;

		if(location.hasAltitude())
		{
			flags+=2;
			values_[2]=location.getAltitude();
		}
		if(location.hasSpeed())
		{
			flags+=4;
			values_[3]=location.getSpeed();
		}
		if(location.hasBearing())
		{
			flags+=8;
			values_[4]=location.getBearing();
		}
		if(location.hasAccuracy())
		{
			flags+=16;
			values_[5]=location.getAccuracy();
		}
					
		// When forced, the fixed flags value 25 (1+8+16) replaces whatever was computed from the fix.
		if(forceFlags_)		flags=25;
		GamepadInputHandler handler=session_.gamepadHandler;
		if(handler!=null)
			handler.remoteInputs.UpdateGPS((short)flags, values_, location.getTime());
		notUpdated_=false;
	}

	public void onProviderDisabled(String provider) {
		LogsManager.LogInfo("GPS onProviderDisabled "+provider);
	}

	public void onProviderEnabled(String provider) {
		LogsManager.LogInfo("GPS onProviderEnabled "+provider);
	}	
	
	//if the GPS signal is too weak for the set interval_, it send no event
	//this thread checks every interval_+1 second if there was updates
	//if not it send the last values
	public void run()
	{
		LogsManager.LogInfo("GPS started");
		try
		{		
			notUpdated_=true;
			while(!Thread.interrupted())
			{
				// With interval_ 5000, each check waits 6000 ms; a resent fix keeps its original
				// getTime() timestamp.
				Thread.sleep(interval_+1000);
				if(notUpdated_ && lastLocation_!=null)
					onLocationChanged(lastLocation_);
				notUpdated_=true;
			}
		}
		catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
