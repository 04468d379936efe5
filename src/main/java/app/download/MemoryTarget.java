package app.download;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * An expectedSize of -1 means the capacity is taken from Content-Length, or grows with the body
 * when none is sent.
 */
public class MemoryTarget extends DownloadTarget
{
    public String content = null;
    public ByteBuffer buffer = null;
    public int expectedSize = 0;

    public MemoryTarget(String url, int expected)
    {
        super(url);
        this.expectedSize = expected;
    }

    public String getContent()
    {
        if (content == null) {
            // Decoded once and cached. buffer stays null until a successful download, and decoding
            // advances its position.
            content = StandardCharsets.UTF_8.decode(buffer).toString();
        }
        return content;
    }
}
