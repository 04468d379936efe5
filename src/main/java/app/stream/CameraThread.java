/*
 * Runs a Looper thread that opens the first front-facing camera it is told about and streams it
 * into a given Surface. The availability callback picks the camera, the device callback opens a
 * capture session on the Surface, and the session callback starts a repeating record request if
 * streaming is set. startRepeating and stopRepeating may also be called from other threads, so the
 * session and repeating flag are guarded by sessionLock. interrupt() quits the looper, after which
 * run stops the session and closes the device.
 */
package app.stream;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Looper;
import android.view.Surface;

import com.melbero.logs.LogsManager;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CameraThread extends Thread {
		
	public CameraThread(StreamController owner, Surface surface) {
		
		looper = null;
		
		this.surface = surface;
		
		cameraManager = (CameraManager) owner.getContext().getSystemService(Context.CAMERA_SERVICE);
		cameraId = null;
		cameraDevice = null;
		captureSession = null;
		repeating = false;
		
		sessionLock = new ReentrantLock();
		streaming = false;
		
		// start() runs last so run sees every field already set.
		start();
	}
	
	
	// Kill the thread
	@Override
	public void interrupt() {
		
		LogsManager.LogError("interrupt ");
		
		// The looper is null until run() reaches prepare. Until then only the interrupt flag is
		// set, which run() checks before it loops.
		if(looper != null)		
			looper.quit();
					
		super.interrupt();
	}

	
	// Main thread loop
	@Override
	public void run() {
				
		Looper.prepare();
			
		looper = Looper.myLooper();
		
		CameraAvailabilityListener availabilityListener = new CameraAvailabilityListener();
		// A null handler delivers the callbacks on this thread's looper, so the listeners below
		// run here.
		cameraManager.registerAvailabilityCallback(availabilityListener, null);
				
		// Unless the thread was interrupted already, this blocks until interrupt() quits the looper.
		if(!isInterrupted())
			Looper.loop();
				
		// Reached once the looper quits; teardown goes in order: callback, session, then device.
		cameraManager.unregisterAvailabilityCallback(availabilityListener);
		
		// Stop the session
		
		sessionLock.lock();
		
		if(captureSession != null) {
			
			try {
				
				captureSession.stopRepeating();
				
			} catch (CameraAccessException e) {
				
				LogsManager.LogError("CameraAccessException " + e);
				
				e.printStackTrace();
			}
			
			// Cleared so a later startRepeating finds no session after shutdown.
			captureSession = null;
		}
		
		sessionLock.unlock();

		
		// Close the device
		
		if(cameraDevice != null) {
			
			cameraDevice.close();
			
			cameraDevice = null;
		}
		
		cameraId = null;
		
		LogsManager.LogError("CameraCapture thread done");
	}
	
		
	// Start session repeating
	public final void startRepeating(CameraCaptureSession session) {
		
		sessionLock.lock();
		
		// A null session keeps the stored one, which is how StreamController turns streaming back
		// on.
		if(session != null)
			captureSession = session;
		
		// Needs a session, no active repeat and streaming set; otherwise nothing happens, and
		// onConfigured calls in again once a session exists.
		if((session != null || captureSession != null) && !repeating) {
			if(streaming) {

				try {

					// Each start builds a fresh record request targeting the Surface with
					// continuous autofocus.
					CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

					builder.addTarget(surface);
					builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);

					CaptureRequest request = builder.build();	

					captureSession.setRepeatingRequest(request, new SessionCaptureListener(), null);
					
					repeating = true;

				} catch (CameraAccessException e) {
					
					LogsManager.LogError("CameraAccessException: " + e);
					
					e.printStackTrace();
				}
			}
		}
		
		sessionLock.unlock();
	}
	

	// Stop session repeating
	public void stopRepeating() {
		
		sessionLock.lock();
		
		try {
			
			if(captureSession != null) {
				// The stop is only sent while a repeat is active, so a second call does nothing.
				if(repeating) {
								
					captureSession.stopRepeating();
					
					repeating = false;
				}
			}
			
		} catch (CameraAccessException e) {
			
			e.printStackTrace();
		}
		
		sessionLock.unlock();
	}

	
	// Data members
	
	public volatile Looper looper;
	
	public Surface surface;
	
	public CameraManager cameraManager;
	public String cameraId;
	public CameraDevice cameraDevice;
	public CameraCaptureSession captureSession;
	public boolean streaming;
	
	public boolean repeating;	
	public Lock sessionLock;
	
	
	// Backend for camera updates
	
	public class CameraAvailabilityListener extends CameraManager.AvailabilityCallback {
		
		@Override
		public void onCameraAvailable(String cameraId) {
			
			LogsManager.LogError("onCameraAvailable " + cameraId);
			
			super.onCameraAvailable(cameraId);
									
			// Set default
			if(CameraThread.this.cameraId == null) {
				
			    try {
				    
			    	CameraCharacteristics cc = cameraManager.getCameraCharacteristics(cameraId);
			    					    
				    int cf = cc.get(CameraCharacteristics.LENS_FACING);
				    if(cf == CameraCharacteristics.LENS_FACING_FRONT)
				  
				    	CameraThread.this.cameraId = cameraId;
				    
			    } catch (CameraAccessException e) {
					
			    	LogsManager.LogError("CameraAccessException: " + e);
			    	
					e.printStackTrace();
				}							    
			}
			
			// Check for sampling id
			if(CameraThread.this.cameraId != null) {
			
				// Only the chosen id is opened, and each availability report for it opens it
				// again.
				if(cameraId.compareTo(CameraThread.this.cameraId) == 0) {
					
					LogsManager.LogError("onCameraAvailable will use " + cameraId);

					try {

						cameraManager.openCamera(cameraId, new CameraStateListener(), null);

					} catch (CameraAccessException e) {

						LogsManager.LogError("CameraAccessException: " + e);

						e.printStackTrace();
					}
				}
			}						
		}
		
		
		@Override
		public void onCameraUnavailable(String cameraId) {
			
			LogsManager.LogError("onCameraUnavailable " + cameraId);
			
			super.onCameraUnavailable(cameraId);			
		}
	}
	
		
	// Backend for camera state changes	
	
	public class CameraStateListener extends CameraDevice.StateCallback {
		
		@Override
		public void onOpened(CameraDevice camera) {
			
			LogsManager.LogError("onOpened " + camera.getId());
			
			// Kept so run can close it and startRepeating can build requests from it.
			cameraDevice = camera;
			
			try {
				
				ArrayList<Surface> surfaces = new ArrayList<Surface>();
				surfaces.add(surface);
				    
			    // The session has the one output Surface that the capture requests target.
			    cameraDevice.createCaptureSession(surfaces, new SessionStateListener(), null);
				 
			} catch (CameraAccessException e) {
				
				LogsManager.LogError("CameraAccessException: " + e);
			    	
				e.printStackTrace();
			}			
		}
		
		@Override
		public void onDisconnected(CameraDevice camera) {
			
			LogsManager.LogError("onDisconnected " + camera.getId());			
		}
		
		@Override
		public void onError(CameraDevice camera, int error) {
			
			LogsManager.LogError("CameraState onError " + camera.getId() + " => " + error);
		}
				
	}

	
	// Backend for session state changes
	
	public class SessionStateListener extends CameraCaptureSession.StateCallback {
		
		@Override
		public void onConfigured(CameraCaptureSession session) {
			
			LogsManager.LogError("onConfigured " + session);
			
			// Stores the session and starts repeating if streaming is already on.
			startRepeating(session);			
		}

		@Override
		public void onConfigureFailed(CameraCaptureSession session) {
			
			LogsManager.LogError("onConfigureFailed " + session);		
		}		
	}
	
	public class SessionCaptureListener extends CameraCaptureSession.CaptureCallback {
		
	}
	
}
