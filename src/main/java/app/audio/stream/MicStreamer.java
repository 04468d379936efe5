package app.audio.stream;

import android.media.AudioRecord;

import com.melbero.cgxlib.CGXSession;
import com.melbero.cgxlib.Config;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Microphone upstream: records, applies the gain, encodes and sends to the micro host and port;
 * plays the return stream. (Skeleton: the work is filled in by the upstream issue.)
 */
public class MicStreamer extends Thread {
	public final ReentrantLock lock = new ReentrantLock();
	public volatile boolean running = true;
	public Recorder recorder = null;
	public CGXSession session = null;
	public Config config = null;

	public class Recorder extends Thread {
		public AudioRecord audioRecord = null;
		public float gain = 1.0f;
		public volatile boolean recording = false;

		public void setRecording(boolean on) {
			recording = on;
		}
	}

	public MicStreamer(CGXSession session, Config config) {
		this.session = session;
		this.config = config;
	}
}
