// Stands in for the G.729 encoder of libCGXLib, the native engine behind com.melbero.cgxlib.mic.EncoderBCG729.
// The codec is not rebuilt: ProcessDataInternal leaves the samples as they are, so the 10-byte frame
// that EncoderBCG729.write cuts and hands on holds the first samples of the block.
package stubs.cgxlib;

import com.melbero.cgxlib.mic.EncoderBCG729;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(value = EncoderBCG729.class, isInAndroidSdk = false)
public class ShadowEncoderBCG729 {

	@Implementation
	public void ProcessDataInternal(ByteBuffer data) {
	}
}
