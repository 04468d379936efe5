/*
 * Runs a surface-input video encoder on its own Looper thread and writes each encoded frame to the
 * socket. The constructor starts the thread and blocks until the codec is set up, then passes the
 * input Surface to owner.startCamera so the camera can draw into it. Output arrives through
 * EncoderCallback, which prefixes every frame with a 16-byte little-endian header. interrupt()
 * quits the looper, after which run releases the codec under codecLock.
 */
package app.stream;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.melbero.cgxlib.Config;
import com.melbero.logs.LogsManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class EncoderThread extends Thread {
	
	
	public EncoderThread(StreamController owner, SocketChannel socket) {
		
		this.owner = owner;
		this.socket = socket;
		
		this.ready = new Semaphore(0);
		
		start();

		// === Encoder has been inited
		try {

			// Waits for run to release the semaphore after codec setup; inputSurface is read only
			// after this.
			ready.acquire();

		} catch (InterruptedException e) {
			
			LogsManager.LogError("IOException " + e);
			
			e.printStackTrace();
		}

		// === Tell camera thread to start
		owner.startCamera(inputSurface);
	}
	
	
	// Kill the thread
	@Override
	public void interrupt() {
		
		LogsManager.LogError("interrupt ");

		if(looper != null)		
			looper.quit();
		
		super.interrupt();
	}
		
	
	// Thread body
	@Override
	public void run() {
		
		Looper.prepare();
		
		looper = Looper.myLooper();
		
		// === Retreive params
		
		Config config = owner.config;
		
		String encoder = config.GetString(Config.CameraTypeString.VideoEncoder);
				
		// The config name becomes the MIME type, e.g. avc gives video/avc.
		MediaFormat format = MediaFormat.createVideoFormat("video/" + encoder,
				config.GetInt(Config.CameraTypeInt.VideoWidth),
				config.GetInt(Config.CameraTypeInt.VideoHeight));
		
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		
		format.setInteger(MediaFormat.KEY_BIT_RATE, config.GetInt(Config.CameraTypeInt.EncoderBitrate));
		
		format.setInteger(MediaFormat.KEY_FRAME_RATE, config.GetInt(Config.CameraTypeInt.FPS));
		
		// I-Frame every 5 sec
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
		
		// Ask for low latency
		int latency = config.GetInt(Config.CameraTypeInt.Latency);		
		if(latency >= 0)
			format.setInteger("latency", latency);		
		
		LogsManager.LogError("Camera MediaEncoder format: " + format);
		
		// Init the MediaCodec instance
		try {
			
			codec = MediaCodec.createEncoderByType("video/" + encoder);
			
			// The callback is set before configure so the codec runs in asynchronous mode.
			codec.setCallback(new EncoderCallback(format));
		
			codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
			
			// An input surface can only be created between configure and start.
			inputSurface = codec.createInputSurface();
		
			codec.start();
			
		} catch (IOException | RuntimeException e) {
			
			// Failure at any step releases what was created and leaves codec null.
			if(inputSurface != null) {
				
				inputSurface.release();
				inputSurface = null;
			}
			
			if(codec != null)
				codec.release();
			
			codec = null;
						
			LogsManager.LogError("IOException: " + e);
			
			e.printStackTrace();
		}
		
		// === Unlocks the main thread			
		ready.release();

		if(codec == null)
		    return;
		
		Looper.loop();
		
		// Taken so an output callback in progress finishes before the codec is stopped and
		// released.
		codecLock.lock();
		
		// Release the codec
		if(codec != null) {
			
			codec.stop();
			
			codec.release();
			
			inputSurface.release();
			
			codec = null;
		}
				
		codecLock.unlock();
	}
	
	
	// Data members
	
	public Looper looper;
	
	public StreamController owner;
	public MediaCodec codec;
	public SocketChannel socket;

	public Semaphore ready;
	
	public Surface inputSurface;
	
	public Lock codecLock = new ReentrantLock();
	
	
	// Backend for encoder input/output
	
	public class EncoderCallback extends MediaCodec.Callback {
		
		// Constructor
		public EncoderCallback(MediaFormat format) {
			
			// Header layout: frame size, frame index, width, height, each a 4-byte little-endian
			// int; width and height are written once here.
			header = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
			frameIndex = 1;

			header.position(0);
			header.putInt(0);
			header.putInt(0);
			header.putInt(format.getInteger(MediaFormat.KEY_WIDTH));
			header.putInt(format.getInteger(MediaFormat.KEY_HEIGHT));
		}

		// Notify for frame buffers		
		@Override
		public void onInputBufferAvailable(MediaCodec codec, int index) {
			
			LogsManager.LogError("onInputBufferAvailable " + index);
			
		}
		
		// Got encoded frame data
		@Override
		public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
			
			codecLock.lock();
			
			if(EncoderThread.this.codec == null)
				return;

			ByteBuffer buffer = EncoderThread.this.codec.getOutputBuffer(index);
			
			try {					
												
				header.position(0);
				// Size counts the payload plus the 12 header bytes after this field, e.g. a
				// 1000-byte frame gives 1012.
				header.putInt(buffer.limit() - buffer.position() + 12);
				header.putInt(frameIndex);
				
				// Rewound so all 16 bytes, including the fixed size fields, are sent.
				header.position(0);				
				EncoderThread.this.socket.write(header);
								
				EncoderThread.this.socket.write(buffer);
										
			} catch (IOException e) {				
				
				LogsManager.LogError("IOException " + e);
				
				e.printStackTrace();
			}
						
			// Released without rendering since encoder output has no Surface.
			EncoderThread.this.codec.releaseOutputBuffer(index, false);
			
			frameIndex++;

			codecLock.unlock();
		}

		// For MediaCodec errors
		@Override
		public void onError(MediaCodec codec, MediaCodec.CodecException e) {
			
			LogsManager.LogError("EncoderOut onError " + e);
		}

		// Notify about format changes
		@Override
		public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
			
			LogsManager.LogError("onOutputFormatChanged " + format);
		}

		public ByteBuffer header;
		public int frameIndex;
	}		
}
