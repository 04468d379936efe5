/*
 * Coordinates the streaming threads: ConnectThread delivers a socket to onConnected, which sends a
 * codec tag and starts EncoderThread, whose constructor calls startCamera with the encoder's input
 * Surface. The enabled flag is kept here and mirrored onto the camera's streaming flag, and
 * stopAll interrupts every thread that is still set.
 */
package app.stream;

import android.content.Context;
import android.view.Surface;

import com.melbero.cgxlib.CGXSession;
import com.melbero.cgxlib.Config;
import com.melbero.logs.LogsManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class StreamController {

	public StreamController() {

		session = null;		
		config = null;
		
		connectThread = null;
		encoderThread = null;
		cameraThread = null;
		
		enabled = true;
	}
	
	// Start/Stop streaming
	public void setEnabled(boolean enabled) {
		
		this.enabled = enabled;
		
		// Before a camera exists only the flag is stored; startCamera applies it later.
		if(cameraThread != null)
			if(cameraThread.streaming != enabled) {
				
				cameraThread.streaming = enabled;

				if(enabled)
					cameraThread.startRepeating(null);
				else	
					cameraThread.stopRepeating();
			}
	}
	
	// Full stop
	public void stopAll() {
		
		if(cameraThread != null) {
			
			cameraThread.interrupt();
			cameraThread = null;
		}

		if(encoderThread != null) {
			
			encoderThread.interrupt();
			encoderThread = null;
		}

		if(connectThread != null) {
			
			connectThread.interrupt();
			connectThread = null;
		}
	}

	
	// Session context
	public Context getContext() {
		
		return(session.context_);
	}

	
	// Called when we are connected to the streaming server
	public void onConnected(SocketChannel socket) {

		// Send the sync header
		byte[] header = new byte[4];
		
		String encoder = config.GetString(Config.CameraTypeString.VideoEncoder);
		
		// Sends X264 for avc and HEVC for hevc; any other encoder name sends four zero bytes.
		switch(encoder) {

		case "avc": 
			header[0] = 'X';
			header[1] = '2';
			header[2] = '6';
			header[3] = '4'; 
			break;
		case "hevc": 
			header[0] = 'H';
			header[1] = 'E';
			header[2] = 'V';
			header[3] = 'C';
			break;
		}
		
		ByteBuffer statusBuffer = ByteBuffer.wrap(header);
		
		try {
			
			socket.write(statusBuffer);
			
		} catch (IOException e) {

			LogsManager.LogError("IOException " + e);
			
			e.printStackTrace();
		}

		// Blocks until the encoder is set up and the camera thread is started.
		encoderThread = new EncoderThread(this, socket);
	}

	
	// Called when camera input is ready
	public void startCamera(Surface surface) {

		cameraThread = new CameraThread(this, surface);

		// Sync with global status
		if(cameraThread.streaming != enabled) {
			
			cameraThread.streaming = enabled;

			if(enabled)
				cameraThread.startRepeating(null);
			else	
				cameraThread.stopRepeating();
		}		
	}

	
	public CGXSession session;
	public Config config;
	
	public ConnectThread connectThread;
	public EncoderThread encoderThread;
	public CameraThread cameraThread;

	public boolean enabled; 	
}
