// Stands in for the Opus decoder of libCGXLib, the native engine behind com.melbero.cgxlib.mic.DecoderOpus.
// The codec is not rebuilt: Decoder copies the received bytes (as many as fit) into the output buffer
// as the PCM, with the limit at the copied length.
package stubs.cgxlib;

import com.melbero.cgxlib.mic.DecoderOpus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(value = DecoderOpus.class, isInAndroidSdk = false)
public class ShadowDecoderOpus {

	@Implementation
	public void Decoder(ByteBuffer encodedData, ByteBuffer outdata) {
		ByteBuffer in = encodedData.duplicate();
		outdata.clear();
		in.limit(in.position() + Math.min(in.remaining(), outdata.remaining()));
		outdata.put(in).flip();
	}
}
