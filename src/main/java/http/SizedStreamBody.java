package http;

import buffers.ByteBuffer;
import buffers.BufferSource;

public final class SizedStreamBody extends ChildListAdapter
{
	public final long length;
	public final ByteBuffer source;

	public SizedStreamBody(long len, ByteBuffer src)
	{
		this.length = len;
		this.source = src;
	}

	/**
	 * Reports the length given at construction, not one measured from the source.
	 */
	@Override public long getLength()
	{
		return length;
	}

	@Override public MediaType getContentType()
	{
		// No content type is reported; this always returns null.
		return null;
	}

	@Override public BufferSource getSource()
	{
		return source;
	}
}
