// Stands in for the CGXSession part of libCGXLib, the native streaming engine behind
// com.melbero.cgxlib.CGXSession's natives.
// Connect: TCP connect to the session Config's `host` : `capture-port` (2 s timeout). Failure calls
// SessionConnectError (1: no host or capture-port in the config, 2: the connection failed). Success
// creates the decoder with H26XDecoder.CreateDecoder into videoDecoder_ (frames of `video-width` x
// `video-height`, 1280x720 when unset), an AudioPlayer (44100 Hz, stereo) when `audio-on`, puts in
// remoteInputsUDPC_ the inputs stand-in's handle for `host` : `input-port` (left 0 without an
// input-port), calls SessionConnectSuccess and starts a reader thread.
// The reader takes packets [type byte][4-byte little-endian length][payload]:
//   'V' one video frame for the decoder's GetRawFrame (see ShadowH26XDecoder),
//   'A' 16-bit PCM for the AudioPlayer's GetDataForAudioPlayer,
//   'C' one AAC packet behind a 9-byte header (the decoder skips it): the first one starts
//       AudioDecoderSequentialAAC, whose decoded PCM goes where the AudioPlayer pulls it.
//   Other types are skipped. With `display-stats` each 'V' also calls UpdateGraph with the counters.
// The end of the stream closes the decoder's feed and, unless DisconnectC came first, calls
// ExitSession(false) (NETWORK_CUT). Pause, Resume and RequireVideoIDRFrame send the server the
// packets 'P', 'R' and 'I' (length 0); while paused, received packets are counted and dropped.
// AudioDecoderThreadedAAC is fed from native code only: this stand-in never starts it.
package stubs;

import com.melbero.cgxlib.AudioDecoderSequentialAAC;
import com.melbero.cgxlib.AudioPlayer;
import com.melbero.cgxlib.CGXSession;
import com.melbero.cgxlib.Config;
import com.melbero.cgxlib.H26XDecoder;

import stubs.cgxlib.ShadowRemoteInputsUDP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = CGXSession.class, isInAndroidSdk = false)
public class ShadowCGXSession {

    private static final Map<Long, ShadowCGXSession> sessions = new ConcurrentHashMap<>();

    /** The stand-in of the session with this handle (its thisC_), or null. */
    public static ShadowCGXSession of(long handle) {
        return sessions.get(handle);
    }

    @Resetter
    public static void reset() {
        for (ShadowCGXSession shadow : sessions.values()) {
            shadow.disconnect();
            H26XDecoder decoder = shadow.session.videoDecoder_;
            if (decoder != null) {
                decoder.interrupt();
                join(decoder);
            }
        }
        sessions.clear();
    }

    @RealObject private CGXSession session;
    private long handle;
    private volatile Socket socket;
    private volatile boolean disconnecting = false;
    private volatile boolean paused = false;
    private boolean graph = false;
    private Thread reader;
    private ShadowH26XDecoder.Feed feed;
    private AudioPlayer player;
    private AudioDecoderSequentialAAC aacDecoder;
    final LinkedBlockingQueue<byte[]> pcm = new LinkedBlockingQueue<>(256);
    final LinkedBlockingQueue<byte[]> aac = new LinkedBlockingQueue<>(256);
    private final AtomicLong videoFrames = new AtomicLong();
    private final AtomicLong videoBytes = new AtomicLong();
    private final AtomicLong audioPackets = new AtomicLong();
    private final AtomicLong audioBytes = new AtomicLong();
    private final AtomicLong aacPackets = new AtomicLong();

    @Implementation
    public final void Constructor() {
        handle = ShadowH26XDecoder.newHandle();
        session.thisC_ = handle;
        sessions.put(handle, this);
    }

    @Implementation
    public final void Destructor() {
        disconnect();
        sessions.remove(handle);
    }

    @Implementation
    public void Connect() {
        disconnect();
        Config config = session.config_;
        String host = config == null ? null : config.GetString(Config.BaseTypeString.Host);
        Integer port = config == null ? null : config.GetInt(Config.BaseTypeInt.CapturePort);
        if (host == null || port == null || port == 0) {
            session.SessionConnectError(1, "no host or capture-port in the config");
            return;
        }
        Socket s = new Socket();
        socket = s;
        disconnecting = false;
        paused = false;
        try {
            s.connect(new InetSocketAddress(host, port), 2000);
        } catch (IOException e) {
            close(s);
            session.SessionConnectError(2, "cannot connect to " + host + ":" + port + ": " + e.getMessage());
            return;
        }
        feed = ShadowH26XDecoder.open(handle);
        Integer width = config.GetInt(Config.BaseTypeInt.VideoWidth);
        Integer height = config.GetInt(Config.BaseTypeInt.VideoHeight);
        if (width != null && width > 0 && height != null && height > 0) {
            feed.width = width;
            feed.height = height;
        }
        graph = Boolean.TRUE.equals(config.GetBool(Config.BaseTypeBool.DisplayStats));
        session.videoDecoder_ = H26XDecoder.CreateDecoder(handle, config, session);
        if (Boolean.TRUE.equals(config.GetBool(Config.BaseTypeBool.AudioOn))) {
            player = new AudioPlayer(handle, session, 44100, 2);
            player.start();
        }
        Integer inputPort = config.GetInt(Config.BaseTypeInt.InputPort);
        if (inputPort != null && inputPort > 0) {
            session.remoteInputsUDPC_ = ShadowRemoteInputsUDP.register(host, inputPort);
        }
        final ShadowH26XDecoder.Feed readerFeed = feed;
        reader = new Thread(() -> read(s, readerFeed), "stand-in engine reader " + handle);
        reader.start();
        session.SessionConnectSuccess();
    }

    private void read(Socket s, ShadowH26XDecoder.Feed readerFeed) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] header = new byte[4];
            int type;
            while ((type = in.read()) >= 0) {
                in.readFully(header);
                byte[] payload = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                in.readFully(payload);
                packet(type, payload, readerFeed);
            }
        } catch (IOException e) {
            // end of the stream
        }
        readerFeed.close();
        if (!disconnecting) {
            session.ExitSession(false);
        }
    }

    private void packet(int type, byte[] payload, ShadowH26XDecoder.Feed readerFeed) {
        if (type == 'V') {
            videoFrames.incrementAndGet();
            videoBytes.addAndGet(payload.length);
            if (!paused) {
                readerFeed.frames.add(payload);
            }
            if (graph) {
                session.UpdateGraph(videoBytes.get(), System.currentTimeMillis() / 1000.0,
                    videoBytes.get() + audioBytes.get(), 0, readerFeed.frames.size(), 0,
                    (int)readerFeed.handedOut.get(), 0, 0, 0, 0);
            }
        } else if (type == 'A') {
            audioPackets.incrementAndGet();
            audioBytes.addAndGet(payload.length);
            if (!paused) {
                pcm.offer(payload);
            }
        } else if (type == 'C') {
            aacPackets.incrementAndGet();
            audioBytes.addAndGet(payload.length);
            if (!paused) {
                if (aacDecoder == null) {
                    aacDecoder = new AudioDecoderSequentialAAC(handle, session);
                    aacDecoder.Start();
                }
                aac.offer(payload);
            }
        }
    }

    private void disconnect() {
        disconnecting = true;
        close(socket);
        if (reader != null) {
            join(reader);
            reader = null;
        }
        if (feed != null) {
            feed.close();
            feed.frames.clear();
        }
        if (player != null) {
            player.interrupt();
            join(player);
            player = null;
        }
        if (aacDecoder != null) {
            aacDecoder.Stop();
            aacDecoder = null;
        }
        pcm.clear();
        aac.clear();
    }

    private void send(char type) {
        Socket s = socket;
        if (s == null || !s.isConnected()) {
            return;
        }
        synchronized (s) {
            try {
                OutputStream out = s.getOutputStream();
                out.write(new byte[] {(byte)type, 0, 0, 0, 0});
                out.flush();
            } catch (IOException e) {
                // the reader sees the cut
            }
        }
    }

    @Implementation
    public final void DisconnectC() {
        disconnect();
    }

    @Implementation
    public final void InterruptConnectC() {
        Socket s = socket;
        if (s != null && !s.isConnected()) {
            close(s);
        }
    }

    @Implementation
    public final void Pause() {
        paused = true;
        send('P');
    }

    @Implementation
    public final void Resume() {
        paused = false;
        send('R');
    }

    @Implementation
    public void RequireVideoIDRFrame() {
        send('I');
    }

    @Implementation
    public String StatisticsToStringC() {
        ShadowH26XDecoder.Feed f = feed;
        return "Video: " + videoFrames.get() + " frames, " + videoBytes.get() + " bytes received, "
            + (f == null ? 0 : f.decoded.get()) + " decoded, " + (f == null ? 0 : f.dropped.get()) + " dropped\n"
            + "Audio: " + audioPackets.get() + " PCM and " + aacPackets.get() + " AAC packets, "
            + audioBytes.get() + " bytes received";
    }

    /** GetDataForAudioPlayer: next PCM packet into buffer within timeoutMs, its size or 0. */
    int pcmInto(byte[] buffer, int timeoutMs) {
        return Math.max(0, into(pcm, buffer, timeoutMs * 1000L));
    }

    /** GetDataForAudioDecoder: next AAC packet (with its header) within timeoutUs, its size or -1. */
    int aacInto(byte[] buffer, int timeoutUs) {
        return into(aac, buffer, timeoutUs);
    }

    /** The next packet of the queue, cut to the buffer, within timeoutUs: its size, or -1 when none came. */
    private static int into(BlockingQueue<byte[]> queue, byte[] buffer, long timeoutUs) {
        byte[] data;
        try {
            data = queue.poll(timeoutUs, TimeUnit.MICROSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        if (data == null) {
            return -1;
        }
        int size = Math.min(data.length, buffer.length);
        System.arraycopy(data, 0, buffer, 0, size);
        return size;
    }

    private static void close(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private static void join(Thread thread) {
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
