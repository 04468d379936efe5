package app.download;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Collects the body into a ByteBuffer sized by expectedSize and hands it to the MemoryTarget.
 */
public class MemoryDownloader extends Downloader
{
    public ByteBuffer buffer = null;

    public MemoryDownloader(String url, int expectedSize, String user, String password, boolean trustAllHosts)
    {
        super(new MemoryTarget(url,expectedSize), user, password, trustAllHosts);
    }

    @Override
    public boolean acceptLength(int length) {
        MemoryTarget mt = (MemoryTarget) target;

        // With -1 the announced length plus one becomes the capacity, so 1000 gives 1001 and the
        // check below passes. Without an announced length it stays -1 and the buffer grows.
        if (mt.expectedSize == -1 && length != -1)
            mt.expectedSize = length + 1;
        // The body must be strictly smaller than expectedSize.
        return mt.expectedSize == -1 || length < mt.expectedSize;
    }

    @Override
    public void writeData(byte[] buff, int read)
    {
        MemoryTarget mt = (MemoryTarget) target;

        // The buffer is allocated on the first chunk with capacity expectedSize. A longer body
        // makes put throw, and doDownload reports that as failure. With expectedSize -1 the
        // buffer is replaced by a larger copy whenever a chunk does not fit.
        if (buffer == null)
            buffer  = ByteBuffer.allocate(Math.max(mt.expectedSize, 0));
        if (mt.expectedSize == -1 && buffer.remaining() < read)
            buffer = ByteBuffer.allocate(2 * buffer.position() + read).put(buffer.array(), 0, buffer.position());
        buffer.put(buff, 0, read);
    }

    @Override
    public void updateStatus(boolean success)
    {
        MemoryTarget mt = (MemoryTarget) target;

        if (success)
        {
            // an empty body never reaches writeData
            if (buffer == null)
                buffer = ByteBuffer.allocate(0);
            ((Buffer) buffer).limit(buffer.position());
            ((Buffer) buffer).position(0);
            mt.buffer = buffer;
        }
        mt.succeeded = success;
        // Reset so a reused downloader allocates a fresh buffer.
        buffer = null;
    }
}
