/*
 * Presents a BufferedSource as an okhttp ResponseBody, returning the content type string, length
 * and source fixed at construction.
 */
package app.http;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.BufferedSource;

public final class RealResponseBody extends ResponseBody
{
    public RealResponseBody(final String contentType, final long contentLength, final BufferedSource source) {
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.source = source;
    }

//----------------------------------------------------------------------------------------------------------------------
    public final String contentType;
    public final long contentLength;
    public final BufferedSource source;

//----------------------------------------------------------------------------------------------------------------------
    @Override
    public MediaType contentType() {
        // A null type string yields null; otherwise MediaType.parse decides, and it also returns
        // null for a string it cannot parse.
        if (contentType != null) {
            return MediaType.parse(contentType);
        }
        return null;
    }

    @Override
    public long contentLength() {
        // Returned unchecked; by ResponseBody convention, -1 means the length is unknown.
        return contentLength;
    }

    @Override
    public BufferedSource source() {
        // Every call returns the same source object, so all readers share one read position.
        return source;
    }
}
