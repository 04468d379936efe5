/*
 * Runs a two-way voice link with the microphone host over one TCP socket. The constructor reads
 * rate, channels, frame size, gain and codec from the config, and wires recorder to encoder to
 * SocketSink and decoder to PlayerSink. run opens the socket, starts the Recorder thread and
 * playback, then reads framed packets until it is interrupted or the stream fails. The Recorder
 * thread writes onto the socket that this thread reads from; running and lock gate playback. On
 * exit the recorder is interrupted and joined before the codecs are released.
 */
package app.audio.stream;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import app.session.BufferSink;

import com.melbero.cgxlib.CGXSession;
import com.melbero.cgxlib.Config;
import com.melbero.cgxlib.mic.DecoderOpus;
import com.melbero.cgxlib.mic.EncoderBCG729;
import com.melbero.cgxlib.mic.EncoderOpus;
import com.melbero.logs.LogsManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Microphone upstream: records, applies the gain, encodes and sends to the micro host and port;
 * plays the return stream. Both ways a packet is [4-byte LE length][payload].
 * Chains: recorder -> encoder -> socket, socket -> decoder -> player.
 */
public class MicStreamer extends Thread {
	/**
	 * Held around each decoder write, so a caller that takes it knows no packet is being played
	 * while it changes state.
	 */
	public final ReentrantLock lock = new ReentrantLock();
	/** The return stream is played only while running (kept in step by setRecording). */
	public volatile boolean running = true;
	public Recorder recorder = null;
	public CGXSession session = null;
	public Config config = null;
	/**
	 * Volatile because the Recorder thread's SocketSink reads it while run sets it. It stays null
	 * until run connects, and until then SocketSink drops encoded frames.
	 */
	public volatile SocketChannel socket = null;
	public BufferSink encoder = null;
	public BufferSink decoder = null;
	public PlayerSink player = null;

	public class Recorder extends Thread {
		public AudioRecord audioRecord = null;
		/**
		 * Linear factor applied to every 16-bit sample before encoding; set from the config and
		 * from the menu.
		 */
		public float gain = 1.0f;
		public volatile boolean recording = false;
		public ByteBuffer samples = null;

		public Recorder(int rate, int channels, int frameSamples) {
			int mask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
			// One capture frame of 16-bit samples: frameSamples per channel times two bytes, so
			// 320 mono samples take 640 bytes. Native order matches the PCM that AudioRecord
			// writes into a direct buffer.
			samples = ByteBuffer.allocateDirect(frameSamples * channels * 2).order(ByteOrder.nativeOrder());
			// The record buffer holds at least four frames, or the platform minimum if that is
			// larger.
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, mask, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(AudioRecord.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT), samples.capacity() * 4));
		}

		/** The menu's switch: records and sends, and plays the return stream, only while on. */
		public void setRecording(boolean on) {
			recording = on;
			// running follows recording, so switching the mic off also silences the return stream
			// in MicStreamer.run.
			running = on;
			if (on)
				audioRecord.startRecording();
			else
				audioRecord.stop();
		}

		@Override
		public void run() {
			while (!isInterrupted()) {
				samples.clear();
				// While not recording, no read is made and the loop sleeps 10 ms; a negative read
				// error takes the same path.
				int n = recording ? audioRecord.read(samples, samples.capacity()) : 0;
				if (n <= 0) {
					try {
						sleep(10);
					} catch (InterruptedException e) {
						// An interrupt during sleep clears the interrupt flag, so the loop is left
						// here rather than through isInterrupted.
						break;
					}
					continue;
				}
				// n counts bytes, because this is the ByteBuffer form of read.
				samples.limit(n);
				// Scales each sample in place and clamps it to the 16-bit range: with gain 2, a
				// sample of 20000 becomes 40000 and then 32767. The i + 1 < n test skips a
				// trailing odd byte.
				for (int i = 0; i + 1 < n; i += 2)
					samples.putShort(i, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, samples.getShort(i) * gain)));
				samples.position(0);
				// The encoder's output is passed to the SocketSink attached in the constructor.
				encoder.write(samples);
			}
		}
	}

	/** Last sink of the upstream chain: frames each encoded packet onto the socket. */
	public class SocketSink implements BufferSink {
		/**
		 * Reused for every packet; only the Recorder thread writes through this sink.
		 */
		public ByteBuffer header = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);

		public void reset() {}
		public boolean attach(BufferSink parent) { return true; }
		public void release() {}

		public boolean write(ByteBuffer buffer) {
			// Reads the volatile field once, so the value checked for null is the one written to.
			SocketChannel s = socket;
			if (s == null)
				return false;
			header.clear();
			// The absolute put leaves position 0 and limit 4, so all four header bytes go ahead of
			// the payload; a 38-byte frame gets the header 26 00 00 00.
			header.putInt(0, buffer.remaining());
			try {
				// Gathering write that sends the header and the payload in one call.
				s.write(new ByteBuffer[] { header, buffer });
			} catch (IOException e) {
				return false;
			}
			return true;
		}
	}

	/** Last sink of the return chain: plays the decoded PCM. */
	public static class PlayerSink implements BufferSink {
		public AudioTrack track = null;

		public PlayerSink(int rate, int channels, int frameSamples) {
			int mask = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
			// Voice-call stream whose buffer holds at least four packets: frames times channels
			// times 2 bytes times 4, or the platform minimum if that is larger.
			track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, rate, mask, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT), frameSamples * channels * 8),
				AudioTrack.MODE_STREAM);
		}

		public void reset() { track.flush(); }
		public boolean attach(BufferSink parent) { return true; }
		public void release() { track.release(); }

		public boolean write(ByteBuffer buffer) {
			// Blocks until the whole packet is queued; a negative result is an AudioTrack error
			// code.
			return track.write(buffer, buffer.remaining(), AudioTrack.WRITE_BLOCKING) >= 0;
		}
	}

	public MicStreamer(CGXSession session, Config config) {
		this.session = session;
		this.config = config;

		int rate = config.GetInt(Config.MicroTypeInt.SamplesPerSec);
		int channels = config.GetInt(Config.MicroTypeInt.NbChannels);
		// The capture frame size in samples is the rate divided by CaptureDivisor: 16000 Hz with a
		// divisor of 50 gives 320 samples, which is 20 ms.
		recorder = new Recorder(rate, channels, rate / config.GetInt(Config.MicroTypeInt.CaptureDivisor));
		// The gain keeps its 1.0 default when the config has no value.
		Float gain = config.GetFloat(Config.MicroTypeFloat.VolumeDefault);
		if (gain != null)
			recorder.gain = gain;
		String name = config.GetString(Config.MicroTypeString.Encoder);
		// Any encoder name containing "729" selects EncoderBCG729; any other name, null included,
		// selects Opus.
		encoder = (name != null && name.contains("729")) ? new EncoderBCG729() : new EncoderOpus();
		encoder.attach(new SocketSink());

		int playerRate = config.GetInt(Config.MicroTypeInt.PlayerSamplesPerSec);
		int playerChannels = config.GetInt(Config.MicroTypeInt.PlayerNbChannels);
		int playerFrames = config.GetInt(Config.MicroTypeInt.PlayerSamplesPerPkt);
		// The return stream is always decoded as Opus, whatever the upstream encoder is.
		decoder = new DecoderOpus(playerRate, playerChannels, playerFrames);
		player = new PlayerSink(playerRate, playerChannels, playerFrames);
		decoder.attach(player);
	}

	@Override
	public void run() {
		try {
			// Blocking connect. A failure jumps to the IOException handler and then to the
			// cleanup; the recorder has not been started at that point.
			socket = SocketChannel.open(new InetSocketAddress(config.GetString(Config.MicroTypeString.Host),
				config.GetInt(Config.MicroTypeInt.Port)));
			// Nagle's algorithm is turned off so that small voice packets go out at once.
			socket.socket().setTcpNoDelay(true);
			// The recorder starts only after the socket exists, so its first frames can be sent.
			recorder.start();
			player.track.play();

			ByteBuffer header = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
			while (!isInterrupted()) {
				header.clear();
				readFully(header);
				// The payload buffer is sized from the little-endian length just read: a header of
				// 00 01 00 00 gives 256 bytes.
				ByteBuffer packet = ByteBuffer.allocateDirect(header.getInt(0));
				readFully(packet);
				// flip makes the filled buffer readable from 0 up to the packet length.
				packet.flip();
				// ExitSession holds the lock while it stops the recorder, so no packet is played then.
				lock.lock();
				try {
					// Packets that arrive while the mic is off are still read in full and then
					// dropped, which keeps the framing of the stream in step.
					if (running)
						decoder.write(packet);
				} finally {
					lock.unlock();
				}
			}
		} catch (IOException e) {
			// The end of stream reported by readFully also lands here and ends the loop.
			LogsManager.LogError("MicStreamer " + e);
		}
		// Stops the recorder loop at its next interrupt check.
		recorder.interrupt();
		// Clears this thread's interrupt so that the join waits until the recorder no longer encodes.
		interrupted();
		try {
			// Closing the socket makes a SocketSink write that is blocked fail, so the recorder
			// can reach its interrupt check and the join can return.
			if (socket != null)
				socket.close();
			recorder.join();
		} catch (InterruptedException | IOException e) {
			LogsManager.LogError("MicStreamer " + e);
		}
		// Capture stops only after the recorder thread has ended, and the codecs are released
		// last, when nothing writes into them any more.
		recorder.audioRecord.stop();
		encoder.release();
		decoder.release();
	}

	/**
	 * Reads until the buffer is full; a result of -1 from the channel means the peer closed the
	 * stream.
	 */
	public void readFully(ByteBuffer buffer) throws IOException {
		while (buffer.hasRemaining())
			if (socket.read(buffer) < 0)
				throw new IOException("micro stream closed");
	}
}
