package http;

import buffers.BodySink;

public final class ByteArrayBody extends CheckClickListener {
	public final MediaType contentType;
	public final int length;
	public final byte[] bytes;

	public ByteArrayBody(MediaType mime, int len, byte[] bytes) {
		this.contentType = mime;
		this.length = len;
		this.bytes = bytes;
	}

	/**
	 * Reports the length passed in, not bytes.length.
	 */
	@Override public long getContentLength() {
		return length;
	}

	@Override public MediaType getContentType() {
		return contentType;
	}

	@Override
	public void writeTo(BodySink output) {
		// Writes using that same length, so reported and written sizes match.
		output.write(length, bytes);
	}
}
