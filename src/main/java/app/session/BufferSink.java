package app.session;

import java.nio.ByteBuffer;

//a sink of byte buffers that can be attached to another sink
public interface BufferSink
{
	public void reset();
	public boolean write(ByteBuffer buffer);
	public boolean attach(BufferSink parent);
	public void release();
}
