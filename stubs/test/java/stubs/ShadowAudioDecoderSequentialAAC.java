// Stands in for the AudioDecoderSequentialAAC part of libCGXLib, the native streaming engine:
// GetDataForAudioDecoder hands out the next 'C' packet of the session with the decoder's handle, whole
// (9-byte header included: the decoder skips it), waiting up to the given microseconds; -1 when none
// came. SetDataForAudioPlayer queues the decoded PCM (from the buffer's position to its limit) where
// the session's AudioPlayer pulls it.
package stubs;

import com.melbero.cgxlib.AudioDecoderSequentialAAC;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;

@Implements(value = AudioDecoderSequentialAAC.class, isInAndroidSdk = false)
public class ShadowAudioDecoderSequentialAAC {

    @RealObject private AudioDecoderSequentialAAC decoder;

    @Implementation
    protected int GetDataForAudioDecoder(byte[] buffer, int timeout) {
        ShadowCGXSession session = ShadowCGXSession.of(decoder.thisC_);
        return session == null ? -1 : session.aacInto(buffer, timeout);
    }

    @Implementation
    protected void SetDataForAudioPlayer(ByteBuffer buffer) {
        ShadowCGXSession session = ShadowCGXSession.of(decoder.thisC_);
        if (session != null) {
            byte[] data = new byte[buffer.remaining()];
            buffer.duplicate().get(data);
            session.pcm.offer(data);
        }
    }
}
