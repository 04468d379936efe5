// Stands in for the AudioPlayer part of libCGXLib, the native streaming engine: the PCM source of
// com.melbero.cgxlib.AudioPlayer. GetDataForAudioPlayer hands out the next 16-bit PCM packet of the
// session with the player's handle ('A' packets and the PCM that AudioDecoderSequentialAAC decoded),
// waiting up to the given milliseconds; 0 when none came.
package stubs;

import com.melbero.cgxlib.AudioPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = AudioPlayer.class, isInAndroidSdk = false)
public class ShadowAudioPlayer {

    @RealObject private AudioPlayer player;

    @Implementation
    protected int GetDataForAudioPlayer(byte[] receiveBuffer, int timeOut) {
        ShadowCGXSession session = ShadowCGXSession.of(player.thisC_);
        return session == null ? 0 : session.pcmInto(receiveBuffer, timeOut);
    }
}
