/*
 * Connects to the configured host and port on its own thread, tunes the socket, hands it to the
 * owner, then waits until the peer sends a byte or closes before stopping all streaming.
 */
package app.stream;

import com.melbero.cgxlib.Config;
import com.melbero.logs.LogsManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class ConnectThread extends Thread {
	
	
	public ConnectThread(StreamController owner) {
		
		this.owner = owner;
		
		start();
	}
	
	
	@Override
	public void run() {
				
		SocketChannel socket = null;
		
		ByteBuffer statusBuffer = ByteBuffer.allocate(1);
		
		try {
			
			// Blocks until connected
			
			Config config = owner.config;
			
			socket = SocketChannel.open(new InetSocketAddress(
					config.GetString(Config.CameraTypeString.Host), 
					config.GetInt(Config.CameraTypeInt.Port)));
			
			// Disables Nagle so small frame headers go out without delay.
			socket.socket().setTcpNoDelay(true);
			
			int sendBuffer = config.GetInt(Config.CameraTypeInt.NetworkSendBuffer); 
			
			if(sendBuffer > 0)
				socket.socket().setSendBufferSize(sendBuffer);
			else
			if(sendBuffer == -1) {
				
				// Estimated average frame size in bytes
				int frameSize = config.GetInt(Config.CameraTypeInt.EncoderBitrate) / config.GetInt(Config.CameraTypeInt.FPS) / 8;
				
				// With sendBuffer -1 the size is three average frames: 4,000,000 bps at 30 fps
				// gives 16,666 bytes per frame and a 49,998-byte buffer.
				socket.socket().setSendBufferSize((frameSize * 3)); // Enough 3 frames  
			}
							
			owner.onConnected(socket);
			
			// Wait until the peer sends a byte or closes the socket
			
			statusBuffer.position(0);
			socket.read(statusBuffer);
			
			socket.close();
			
		} catch (IOException e) {
			
			LogsManager.LogError("IOException " + e);
			
			e.printStackTrace();
		}

		// Release socket when needed
		if(socket != null) {
			
			try {
				
				socket.close();
				
			} catch (IOException e) {
				
				LogsManager.LogError("IOException " + e);
				
				e.printStackTrace();
			}
		}
		
		// Cleared first so stopAll does not interrupt this thread, which ends right after.
		owner.connectThread = null;
		owner.stopAll();
	}
	
	
	// Data members
	public StreamController owner;
		
}
