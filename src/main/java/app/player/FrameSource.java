package app.player;

import android.media.MediaFormat;

import com.melbero.cgxlib.utils.StreamParser;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** @noinspection unused*/
public class FrameSource {
	
	public InputStream indexStream = null;
	public InputStream dataStream = null;

    public byte[] headerBuffer = null;
	public byte[] frameBuffer = null;
	
	public StreamParser parser = null;	

	public int fps = 0;
	
	public int width = 0;
	public int height = 0;
	
	public boolean hasExtraData = false;
	public int frameSize = 0;
	public boolean frameReady = false;
	
	public String mimeType = null;	
		
	/**
	 * Init buffers, parser and default data
	 */
	
	public final void init(StreamParser.H26XType type, int fps_) {

		headerBuffer = new byte[4];
						
		// One frame must fit in 3840*2160 bytes.
		frameBuffer = new byte[3840 * 2160];  // It is enough for 4K
								
		// Init the stream parser
		parser = new StreamParser(type);

		// Init with default data
		fps = fps_;
		
		width = 0;
		height = 0;		
		
		hasExtraData = false;
		frameSize = 0;
		frameReady = false;
		
		mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
		// H265 selects HEVC, and every other type stays AVC.
		if(type == StreamParser.H26XType.H265)
			mimeType = MediaFormat.MIMETYPE_VIDEO_HEVC;
		
	}
	

	/**
	 * Init source for player (file stream)
	 */
	
	public FrameSource(StreamParser.H26XType type, String indexFilename, String dataFilename, int fps_) {
		
		try {
			
			// indexStream holds only 4-byte little-endian sizes. The frame bytes come from
			// dataStream.
			indexStream = new BufferedInputStream(new FileInputStream(indexFilename), 1024);
			
			dataStream = new BufferedInputStream(new FileInputStream(dataFilename), 5 * 1024 * 1024);
			
			init(type, fps_);
			
		} catch (Throwable e) {
			
			// Checked exceptions are rethrown unchecked, so callers need no throws clause.
			throw sneakyThrow(e);
		}
	}

	
	/**
	 * Read header of the next file frame
	 */
	
	public boolean readHeader() {

		try {						

			// Last frame not read yet
			if(frameReady)
				return(false);

			hasExtraData = false;

			// === Read header size
			if(indexStream.read(headerBuffer) != 4)
				throw new Exception("Invalid size of index");

			// Little-endian, so bytes 10 00 00 00 give 16. A size of 0 marks a parameters record
			// followed by width and height.
			frameSize = ByteBuffer.wrap(headerBuffer).order(ByteOrder.LITTLE_ENDIAN).getInt();

			// Extra data
			if(frameSize == 0) {

				// === Read width
				if(indexStream.read(headerBuffer) != 4)
					throw new Exception("Invalid size of index");

				width = ByteBuffer.wrap(headerBuffer).order(ByteOrder.LITTLE_ENDIAN).getInt();

				// === Read height
				if(indexStream.read(headerBuffer) != 4)
					throw new Exception("Invalid size of index");

				height = ByteBuffer.wrap(headerBuffer).order(ByteOrder.LITTLE_ENDIAN).getInt();

				hasExtraData = true;

				// === Read next frame size and extract extra data from the stream
				indexStream.mark(0);

				if(indexStream.read(headerBuffer) != 4)
					throw new Exception("Invalid size of index");

				indexStream.reset();

				int nextSize = ByteBuffer.wrap(headerBuffer).order(ByteOrder.LITTLE_ENDIAN).getInt();

				dataStream.mark(0);
				dataStream.read(frameBuffer, 0, nextSize);

				parser.ParseFrame(frameBuffer, nextSize);

				dataStream.reset();				
			}
			
			frameReady = true;

			// True when the stream parameters were read
			return(frameSize == 0);
		}
		catch (Throwable e) {

			throw sneakyThrow(e);
		}
	}


	/**
	 * Read next file frame into the decoder
	 * @param buffer buffer to fill with the frame data
	 */
	
	public int readFrame(ByteBuffer buffer) {

		try {

			if(!frameReady)
				return(0);

			// After a parameters header, read the size of the actual frame
			if(frameSize == 0) {

				if(indexStream.read(headerBuffer) != 4)
					throw new Exception("Invalid size of index");

				frameSize = ByteBuffer.wrap(headerBuffer).order(ByteOrder.LITTLE_ENDIAN).getInt();
			}

			byte[] outBuffer = frameBuffer;

			// A codec buffer with a backing array is filled directly, which skips the copy below.
			if(buffer.hasArray())
				outBuffer = buffer.array();

			dataStream.read(outBuffer, 0, frameSize);

			// The parser may change the size, and its result is what gets queued.
			frameSize = parser.ParseFrame(outBuffer, frameSize);

			// Copy into the codec buffer when it has no backing array
			if(outBuffer == frameBuffer)
				buffer.put(outBuffer, 0, frameSize);

			frameReady = false;

			return(frameSize);
		}
		catch (Throwable e) {

			throw sneakyThrow(e);
		}
	}


	// Rethrows any exception as is, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {

		throw (T) e;
	}
}
