/*
 * Exposes an okio buffer as an OkHttp response body whose length is given by the caller rather
 * than read from the buffer.
 */
package http;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

public final class SizedStreamBody extends ResponseBody
{
	public final long length;
	public final Buffer source;

	public SizedStreamBody(long len, Buffer src)
	{
		this.length = len;
		this.source = src;
	}

	@Override public long contentLength()
	{
		return length;
	}

	@Override public MediaType contentType()
	{
		// No media type is ever reported, so callers must handle null.
		return null;
	}

	@Override public BufferedSource source()
	{
		return source;
	}
}
