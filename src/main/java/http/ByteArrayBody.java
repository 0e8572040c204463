/*
 * Wraps a byte array as an OkHttp request body whose reported size and written bytes both come
 * from the caller-given length, not from the array.
 */
package http;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public final class ByteArrayBody extends RequestBody {
	public final MediaType contentType;
	public final int length;
	public final byte[] bytes;

	public ByteArrayBody(MediaType mime, int len, byte[] bytes) {
		this.contentType = mime;
		this.length = len;
		this.bytes = bytes;
	}

	@Override public long contentLength() {
		return length;
	}

	@Override public MediaType contentType() {
		return contentType;
	}

	@Override
	public void writeTo(BufferedSink output) throws java.io.IOException {
		// Only the first length bytes are sent, so length must not exceed the array size.
		output.write(bytes, 0, length);
	}
}
