package app.http;

import http.MediaType;
import http.ResponseBody;

import media.MediaTypes;

import stream.BufferedSource;
import stream.BufferedSourceImpl;

import text.TextMatcher;

public final class RealResponseBody extends ResponseBody
{
    /**
     * All three values are stored as given; contentType may be null.
     */
    public RealResponseBody(final String contentType, final long contentLength, final BufferedSourceImpl source) {
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.source = source;
    }

//----------------------------------------------------------------------------------------------------------------------
    public final String contentType;
    public final long contentLength;
    public final BufferedSourceImpl source;

//----------------------------------------------------------------------------------------------------------------------
    @Override
    public MediaType getContentType() {
        // A null content type gives a null MediaType without attempting a parse.
        if (contentType != null) {
            final TextMatcher pattern = MediaType.TYPE_PATTERN;
            return MediaTypes.parse(contentType);
        }
        return null;
    }

    @Override
    public long getContentLength() {
        // Returns the length given at construction, whatever the source actually holds.
        return contentLength;
    }

    @Override
    public BufferedSource getSource() {
        // Every call returns the same source instance that was passed to the constructor.
        return source;
    }
}
