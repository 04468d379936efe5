// Stands in for the bench part of libCGXLib, the native streaming engine: the natives of
// com.melbero.cgxlib.CGXBenchSession. ConnectC reads `bench-video-file` (records of a 4-byte little-endian
// length and that many frame bytes), creates the decoder with H26XDecoder.CreateDecoder into videoDecoder_
// and hands it the frames through a ShadowH26XDecoder Feed, frame k once k / `server-capture-rate`
// seconds (60 when 0) have gone by on the device clock, then closes the Feed; it returns 1 when the file
// cannot be read. DisconnectC stops the playback.
package stubs;

import android.os.SystemClock;

import com.melbero.cgxlib.CGXBenchSession;
import com.melbero.cgxlib.Config;
import com.melbero.cgxlib.H26XDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

@Implements(value = CGXBenchSession.class, isInAndroidSdk = false)
public class ShadowCGXBenchSession {

    @RealObject private CGXBenchSession session;
    private Thread player;

    @Implementation
    public final void Constructor(Config config) {
        session.thisC_ = ShadowH26XDecoder.newHandle();
    }

    @Implementation
    public final void Destructor() {
    }

    @Implementation
    protected int ConnectC() {
        String path = session.config_.GetString(Config.BaseTypeString.BenchVideoFile);
        List<byte[]> frames = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(String.valueOf(path))))) {
            byte[] length = new byte[4];
            while (in.read(length) == 4) {
                byte[] frame = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
                in.readFully(frame);
                frames.add(frame);
            }
        } catch (IOException e) {
            return 1;
        }
        int rate = session.config_.GetInt(Config.BaseTypeInt.ServerCaptureRate);
        long fps = rate == 0 ? 60 : rate;
        ShadowH26XDecoder.Feed feed = ShadowH26XDecoder.open(session.thisC_);
        session.videoDecoder_ = H26XDecoder.CreateDecoder(session.thisC_, session.config_, session);
        player = new Thread(() -> {
            long start = SystemClock.uptimeMillis();
            try {
                for (int k = 0; k < frames.size(); ) {
                    if (SystemClock.uptimeMillis() >= start + k * 1000L / fps) {
                        feed.frames.add(frames.get(k++));
                    } else {
                        Thread.sleep(1);
                    }
                }
            } catch (InterruptedException e) {
                // DisconnectC
            }
            feed.close();
        }, "bench-engine");
        player.start();
        return 0;
    }

    @Implementation
    protected void DisconnectC() {
        if (player != null) {
            player.interrupt();
        }
    }
}
