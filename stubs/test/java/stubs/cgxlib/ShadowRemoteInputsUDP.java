// Stands in for the input sender of libCGXLib, the native engine behind com.melbero.cgxlib.RemoteInputsUDP.
// Registry: the CGXSession stand-in calls ShadowRemoteInputsUDP.register(host, inputPort) when it
// connects and puts the handle it returns in remoteInputsUDPC_; RemoteInputsUDP(thisC_) then sends there.
// Each send is one UDP datagram, a text line: the method name and its values separated by spaces
// (whole floats without ".0", chars as their code, booleans true/false):
//   SendXinput connected buttons leftTrigger rightTrigger thumbLX thumbLY thumbRX thumbRY
//   SendTouchEvent state x y ... (3 values per touch point, `length` points)
//   SendMouseData x y buttons scroll      SendKeyboard3 code pressed flags
//   UpdateSensors v1 .. v<length>         UpdateGPS flags v1 .. v<n> time
// A send returns 0, or -1 when the handle is unknown or stopped or the datagram could not go.
// StopC closes the socket and forgets the handle.
package stubs.cgxlib;

import com.melbero.cgxlib.RemoteInputsUDP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = RemoteInputsUDP.class, isInAndroidSdk = false)
public class ShadowRemoteInputsUDP {

	private static final Map<Long, DatagramSocket> SOCKETS = new ConcurrentHashMap<>();
	private static final AtomicLong NEXT = new AtomicLong();

	@RealObject
	private RemoteInputsUDP self;

	/** A new non-zero handle whose sends go to host:port. */
	public static long register(String host, int port) {
		try {
			DatagramSocket socket = new DatagramSocket();
			socket.connect(new InetSocketAddress(host, port));
			long handle = NEXT.incrementAndGet();
			SOCKETS.put(handle, socket);
			return handle;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private int send(String name, List<Object> values) {
		DatagramSocket socket = SOCKETS.get(self.thisC_);
		if (socket == null) return -1;
		StringBuilder line = new StringBuilder(name);
		for (Object v : values) line.append(' ').append(String.valueOf(v).replaceAll("\\.0$", ""));
		byte[] data = line.toString().getBytes(StandardCharsets.UTF_8);
		try {
			socket.send(new DatagramPacket(data, data.length));
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	private static List<Object> floats(float[] data, int count) {
		List<Object> values = new ArrayList<>();
		for (int i = 0; i < Math.min(count, data.length); i++) values.add(data[i]);
		return values;
	}

	@Implementation
	public int SendXinput(int connected, int buttonFlags, int leftTrigger, int rightTrigger,
			int thumbLX, int thumbLY, int thumbRX, int thumbRY) {
		return send("SendXinput", List.of(connected, buttonFlags, leftTrigger, rightTrigger, thumbLX, thumbLY, thumbRX, thumbRY));
	}

	@Implementation
	public int SendTouchEvent(float[] touchData, int length) {
		return send("SendTouchEvent", floats(touchData, length * 3));
	}

	@Implementation
	public int SendMouseData(float moveX, float moveY, int buttonFlags, int scrollDelta) {
		return send("SendMouseData", List.of(moveX, moveY, buttonFlags, scrollDelta));
	}

	@Implementation
	public int SendKeyboard3(char value, boolean isPressed, int flags) {
		return send("SendKeyboard3", List.of((int) value, isPressed, flags));
	}

	@Implementation
	public int UpdateSensors(float[] data, int length) {
		return send("UpdateSensors", floats(data, length));
	}

	@Implementation
	public int UpdateGPS(short flags, double[] data, long time) {
		List<Object> values = new ArrayList<>();
		values.add(flags);
		for (double v : data) values.add(v);
		values.add(time);
		return send("UpdateGPS", values);
	}

	@Implementation
	public void StopC() {
		DatagramSocket socket = SOCKETS.remove(self.thisC_);
		if (socket != null) socket.close();
	}
}
