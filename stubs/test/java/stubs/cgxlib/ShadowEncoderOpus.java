// Stands in for the Opus encoder of libCGXLib, the native engine behind com.melbero.cgxlib.mic.EncoderOpus.
// The codec is not rebuilt: ProcessDataInternal leaves the samples as they are, so they pass through.
package stubs.cgxlib;

import com.melbero.cgxlib.mic.EncoderOpus;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(value = EncoderOpus.class, isInAndroidSdk = false)
public class ShadowEncoderOpus {

	@Implementation
	public void ProcessDataInternal(ByteBuffer data) {
	}
}
