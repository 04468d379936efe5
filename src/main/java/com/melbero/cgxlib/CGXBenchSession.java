/*
 * Runs a video decoding benchmark and stores its scores in the private preferences file
 * "CGXBenchresults". The constructor derives the capture rate and decoder from the bench file
 * name, writes them into Config and calls the native Constructor. PrepareView attaches layout and
 * surface callbacks, and Connect either rebroadcasts a stored result or starts the native session.
 * The decoder reports through the IDecoderInfoCom callbacks: statistics are summed, and DecoderEnd
 * averages them, stores them under benchFile and broadcasts them. Static helpers read, delete and
 * score stored results.
 */
package com.melbero.cgxlib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.melbero.logs.LogsManager;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CGXBenchSession implements SurfaceHolder.Callback, ViewTreeObserver.OnGlobalLayoutListener, IDecoderInfoCom {
	public long thisC_ = 0;
	
	/**
	 * Sent as the "Action" extra on ACTION_CALLBACK broadcasts.
	 */
	public enum IntentAction { NONE, START_BENCH, SESSION_DONE, SESSION_CAN_NOT_START, INTERRUPT_SESSION, LAST }
	public static final String ACTION_CALLBACK = "actioncallbackcgxbenchsession_key";
	public static IntentFilter IntentFilter = new IntentFilter(ACTION_CALLBACK);
	public enum SessionResults { UNKNONW, SUCCESS, FAIL }
	
	public Context context = null;
	public Config config_ = null;
	public String benchFile = null;
	
	public View decorView = null;
	public SurfaceView surfaceView = null;
	
	public int screenWidth = 1;
	public int screenHeight = 1;
	public float aspectRatio = 1.0f;
	
	/**
	 * Sums filled by UpdateDecoderStats, and divided by sampleCount in DecoderEnd.
	 */
	public int videoFpsSum = 0;
	public long readFpsSum = 0;
	public long frameStackSum = 0;
	public long sampleCount = 0;
	
	public int captureRate = 0;
	public String decoderName = "";


		
	private static final String BENCH = "CGXBenchresults";
	
    /**
     * Returns one Bundle per stored key. Keys for which getStringSet gives null are skipped.
     */
    public static Map<String, Bundle> AllBenchResults(Context context) {
		Map<String, Bundle> results = new ArrayMap<String, Bundle>();
		
		SharedPreferences settings = context.getSharedPreferences(BENCH, Context.MODE_PRIVATE);
		
		Iterator<? extends Map.Entry<String, ?>> setIt = settings.getAll().entrySet().iterator();
		while (setIt.hasNext()) {
			Map.Entry<String, ?> e = setIt.next();
			String item = e.getKey();
			Set<String> i = settings.getStringSet(item, null);
			if (i == null)
				continue;
			results.put(item, Results(context, item));
		}
		
		return results;

    }
    
    /**
     * A null benchFile clears every stored result. commit() writes synchronously.
     */
    public static void DeleteResult(Context context, String benchFile) {
    	SharedPreferences settings = context.getSharedPreferences(BENCH, Context.MODE_PRIVATE);
    	if (benchFile == null)
    		settings.edit().clear().commit();
    	else
    		settings.edit().remove(benchFile).commit();
    }
    
    public static Bundle Results(Context context, String benchFile) {
		SharedPreferences settings = context.getSharedPreferences(BENCH, Context.MODE_PRIVATE);
		Set<String> i = settings.getStringSet(benchFile, null);
		if (i != null) {
			Bundle item = new Bundle();
    		Iterator<String> it = i.iterator();
    		while (it.hasNext()) {
    			String current = it.next();
    			String[] splitted = current.split("§§");
    			switch (splitted[1]) {
    			case "S":
    				item.putString(splitted[0], splitted[2]);
    				break;
    			case "I":
    				item.putInt(splitted[0], Integer.parseInt(splitted[2]));
    				break;
    			}
    		}
    		return item;
		}
		return null;
	}
	
	/**
	 * Missing keys read as -1. Example: videoFPS 60, readFPS 57, avgFPS 57 and avgFrameStack 1
	 * give videoDiff 5% and readDiff 0%, which is SUCCESS.
	 */
	public static SessionResults Status(Bundle item) {
		
		long videoFps = item.getInt("videoFPS", -1);
		long readFps = item.getInt("readFPS", -1);
		long averageFps = item.getInt("avgFPS", -1);
		long averageFrameStack = item.getInt("avgFrameStack", -1);
		
		double videoDiff = Math.abs(videoFps - readFps) / (double)videoFps * 100.0f;
		double readDiff = Math.abs(readFps - averageFps) / (double)readFps * 100.0f;
		
		SessionResults result = SessionResults.UNKNONW;

		// The threshold test runs before the -1 test. UNKNONW is returned only when no threshold
		// is exceeded and some value is missing.
		if (videoDiff > 8 /*percent*/ || readDiff > 2 /*percent*/ || averageFrameStack > 2)
			result = SessionResults.FAIL;
		else if (videoFps == -1 || readFps == -1 || averageFps == -1 || averageFrameStack == -1)
			result = SessionResults.UNKNONW;
		else
			result = SessionResults.SUCCESS;

		return result;
	}
	
    public CGXBenchSession(Context context, Config config, boolean realBench) {
		this.context = context;
		config_ = config;
		// Decoding stays enabled without a surface; PrepareView turns this flag back on.
		config_.SetBool(Config.BaseTypeBool.NullSurfaceDisableDecode, false);

		benchFile = config_.GetString(Config.BaseTypeString.BenchVideoFile);
        LogsManager.LogDebug("Bench with " + benchFile);
        
        // Setup benchmark parameters
        if (realBench) {
            // Example: "clip_60Hz_hevc_x" sets capture rate 60 and decoder "hevc". An element such
            // as "abcHz" makes parseInt throw NumberFormatException.
            String elements[] = benchFile.split("_");
            for (int i=0; i<elements.length; i++) {
            	if (elements[i].endsWith("Hz")) {
                    int freq = Integer.parseInt(elements[i].substring(0, elements[i].length() - 2));
                    config_.SetInt(Config.BaseTypeInt.ServerCaptureRate, freq);
            	}
            	else if (elements[i].compareToIgnoreCase("x264") == 0) {
            		config_.SetString(Config.BaseTypeString.VideoDecoder, "h264");
            	}
            	else if (elements[i].compareToIgnoreCase("h264") == 0) {
            		config_.SetString(Config.BaseTypeString.VideoDecoder, "h264");
            	}
            	else if (elements[i].compareToIgnoreCase("cod1") == 0) {
            		config_.SetString(Config.BaseTypeString.VideoDecoder, "h264");
            	}
            	else if (elements[i].compareToIgnoreCase("hevc") == 0) {
            		config_.SetString(Config.BaseTypeString.VideoDecoder, "hevc");
            	}
            	else if (elements[i].compareToIgnoreCase("h265") == 0) {
            		config_.SetString(Config.BaseTypeString.VideoDecoder, "hevc");
            	}
            	else if (elements[i].compareToIgnoreCase("cod2") == 0) {
            		config_.SetString(Config.BaseTypeString.VideoDecoder, "hevc");
            	}
            }
        }
        
        // Setup remaining static information
        captureRate = config_.GetInt(Config.BaseTypeInt.ServerCaptureRate);
        String decoder = config_.GetString(Config.BaseTypeString.VideoDecoder);
        
        // Only "x264" and "hevc", ignoring case, get a short name; every other decoder string is
        // reported as "unknown".
        if (decoder.compareToIgnoreCase("x264") == 0) {
        	decoderName = "cod1";
        }
        else if (decoder.compareToIgnoreCase("hevc") == 0) {
			decoderName = "cod2";
		}
        else {
			decoderName = "unknown";
		}
        
        // Called last so the native side receives the config after all of the changes above.
        Constructor(config);
		
	}
    
	public final native void Constructor(Config cc);
	/**
	 * Releases the native side when the object is collected, and always chains to
	 * super.finalize().
	 */
	@Override
	public void finalize() throws Throwable {
		try {
			LogsManager.LogDebug("CGXBenchSession::finalize");
	        Destructor();
	    } finally {
	        super.finalize();
	    }
	}
	public final native void Destructor();
	
	/**
	 * Disconnect removes both listeners registered here.
	 */
	public void PrepareView(Window window, SurfaceView surfaceView) {
    	config_.SetBool(Config.BaseTypeBool.NullSurfaceDisableDecode, true);
    	decorView = window.getDecorView();
    	ViewTreeObserver observer = decorView.getViewTreeObserver();
    	observer.addOnGlobalLayoutListener(this);

    	this.surfaceView = surfaceView;
    	this.surfaceView.getHolder().addCallback(this);
    }
    
    /**
     * Stores the size and aspect ratio only when the decor view's size changes.
     */
    public void onGlobalLayout() {
		int currentWidth = decorView.getWidth();
		int currentHeight = decorView.getHeight();
		if (currentWidth != screenWidth || currentHeight != screenHeight)
		{
			screenWidth = currentWidth;
			screenHeight = currentHeight;
			aspectRatio = (float)screenWidth / (float)screenHeight;
			LogsManager.LogDebug("Screen size: " + screenWidth + "x" + screenHeight + " : " + aspectRatio);
		}
    }
    
    /**
     * Disconnect interrupts, joins and clears it.
     */
    public H26XDecoder videoDecoder_ = null;
    
	/**
	 * A null holder passes a null surface and a refresh rate of 0; surfaceDestroyed uses this to
	 * detach the decoder. Nothing happens while no decoder exists.
	 */
	public final void applySurface(SurfaceHolder holder) {
		if (videoDecoder_ == null)
			return;
        
        Surface surface = null;
        float refreshRate = 0.0f;
        if (holder != null) {
            surface = holder.getSurface();
        	WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            refreshRate = windowManager.getDefaultDisplay().getRefreshRate();
        }
        videoDecoder_.setSurface(surface, refreshRate);
	}
    
    
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		LogsManager.LogDebug("CGXBenchSession::surfaceChanged");
		applySurface(holder);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		LogsManager.LogDebug("CGXBenchSession::surfaceCreated");
		applySurface(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		LogsManager.LogDebug("CGXBenchSession::surfaceDestroyed");
		applySurface(null);
	}

	/**
	 * The first call only increments sampleCount, and DecoderEnd subtracts it again. Example: four
	 * calls at readFps 60 sum three values, 180, and 180 / 3 gives 60.
	 */
	@Override
	public void UpdateDecoderStats(double videoFps, double readFps, double frameStackLength) {
		if (sampleCount > 0) {
			videoFpsSum += videoFps;
			readFpsSum += readFps;
			frameStackSum += frameStackLength;
		}
		++sampleCount;
		LogsManager.LogDebug("CGXBenchSession::UpdateDecoderStats " + readFps + " " + frameStackLength + " " + videoFps);
	}
	
	
	public int videoWidth = 0;
	public int videoHeight = 0;
	
	@Override
	public void UpdateVideoResolution(int width, int height) {
		LogsManager.LogDebug("CGXBenchSession::UpdateVideoResolution");
		videoWidth = width;
		videoHeight = height;		
	}
	
	/**
	 * The lower bound of 1 keeps the divisions below from dividing by zero.
	 */
	@Override
	public void DecoderEnd() {
		// The first sample is not accumulated
		if (--sampleCount <= 0)
			sampleCount = 1;
		Bundle item = null;
		int i = 0;
		// keys and values are parallel arrays. "videoFPS" stores the configured capture rate, not
		// a measured value.
		String[] keys = new String[] {"timestamp", "decoder", "resolution", "videoFPS", "readFPS", "avgFPS", "avgFrameStack" };
		Object[] values = new Object[] { Calendar.getInstance().getTime().toString(), decoderName, "" + videoWidth + "x" + videoHeight,
										captureRate, (int)(videoFpsSum / sampleCount),
										(int)(readFpsSum / sampleCount), (int)(frameStackSum / sampleCount) };
		
		LogsManager.LogDebug("CGXBenchSession::DecoderEnd " + values[1] + " " + values[2] + " " + values[3]);
		
		item = new Bundle();
    	SharedPreferences.Editor settings = context.getSharedPreferences(BENCH, Context.MODE_PRIVATE).edit();

    	Set<String> set = new TreeSet<String>();
    	for (i=0; i<keys.length; i++) {
    		// The switch dispatches on the runtime class name; the int values are autoboxed to
    		// Integer.
    		switch (values[i].getClass().getSimpleName()) {
    		case "String":
				set.add(keys[i] + "§§S§§" + values[i]);
    			item.putString(keys[i], (String)values[i]);
    			break;
    		case "Integer":
				set.add(keys[i] + "§§I§§" + values[i]);
    			item.putInt(keys[i], (Integer)values[i]);
    			break;
    		}
    	}
    	// Replaces any earlier result under the same bench file, and commit() writes it before the
    	// broadcast.
    	settings.putStringSet(benchFile, set);
    	settings.commit();
    	broadcastResults(item);
	}
	
	/**
	 * With a stored result and overwrite false, the stored result is rebroadcast and no session is
	 * started.
	 */
	public void Connect(boolean overwrite) {
    	// Check if already benched
    	if (context.getSharedPreferences(BENCH, Context.MODE_PRIVATE).contains(benchFile) && !overwrite) {
    		// Already done, don't redo, return as if done
    		broadcastResults(null);
    	}
    	else {
    		int status = ConnectC();
        	// A nonzero native status broadcasts SESSION_CAN_NOT_START.
        	if (status != 0) {
        		Intent intent = new Intent(ACTION_CALLBACK);
				intent.putExtra("Action", IntentAction.SESSION_CAN_NOT_START);
				context.sendBroadcast(intent);
        	}
        	else if (surfaceView != null) {
        		Surface surface = surfaceView.getHolder().getSurface();
        		if (surface.isValid()) {
        			// Ensures that you have the handle for the surface
        			videoDecoder_.surfaceLock.lock();
        			videoDecoder_.surface = surface;
        			videoDecoder_.setRenderRate(0.0f);
        			videoDecoder_.surfaceLock.unlock();
        		}
        	}
    	}
    }
    
    public final void broadcastResults(Bundle results) {
		Intent intent = new Intent(CGXBenchSession.ACTION_CALLBACK);
		intent.putExtra("Action", IntentAction.SESSION_DONE);
		// A null argument rebroadcasts the stored result for benchFile.
		intent.putExtra("results", results == null ? Results() : results);
		context.sendBroadcast(intent);
    }
    
    public Bundle Results() {
    	return Results(context, benchFile);
    }
    
	/**
	 * The decoder thread is joined before the callbacks are removed and before the native
	 * disconnect, so the thread cannot use them afterwards.
	 */
	public void Disconnect() {
		if (videoDecoder_ != null) {
			videoDecoder_.interrupt();
			try {
				videoDecoder_.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			videoDecoder_ = null;
		}
		if (surfaceView != null)
			surfaceView.getHolder().removeCallback(this);
		if (decorView != null)
			decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		
		DisconnectC();
	}	
	public native int ConnectC();
	public native void DisconnectC();
}
